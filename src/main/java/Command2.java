/**
 * Simple command with getter for the text.
 */
public class Command2
{
    /**
     * Commands are compared by identity, so constants with the same key, such as emptyCmd and
     * emptyCmd2, stay distinct.
     */
    public static final Command2 backCmd = new Command2("back");
    public static final Command2 emptyCmd = new Command2("");
    
    public static final Command2 myTracksCmd     = new Command2( "wp.cmd_mytracks" );
    public static final Command2 settingsCmd     = new Command2( "cmd.Settings" );
    public static final Command2 backToWheelPageCmd = new Command2("cmd.backToWheelPage");
    public static final Command2 backToWheelHomeCmd = new Command2("cmd.backToWheelHome", "cmd.backToWheelHomeShort");

    public static final Command2 nextSongCmd     = new Command2( "player.cmd.nextSong" );
    public static final Command2 previousSongCmd = new Command2("player.cmd.previousSong");
    public static final Command2 playerPlayCmd   = new Command2( "player.cmd.play" );
    public static final Command2 pauseCmd        = new Command2( "player.cmd.pause" );
    public static final Command2 stopCmd         = new Command2( "player.cmd.stop" );
    public static final Command2 emptyCmd2       = new Command2( "" );         

    public static final Command2 volumePlusCmd   = new Command2( "player.cmd.volumePlus" );
    public static final Command2 volumeMinusCmd  = new Command2( "player.cmd.volumeMinus" );
    
    public static final Command2 repeatOnCmd     = new Command2( "player.cmd.repeat.on" );
    public static final Command2 repeatOffCmd    = new Command2( "player.cmd.repeat.off" );
    public static final Command2 randomOnCmd     = new Command2( "player.cmd.random.on" );
    public static final Command2 randomOffCmd    = new Command2( "player.cmd.random.off" );

    /**
     * These instances are built and thrown away; their constructors run and nothing else happens
     * with them.
     */
    static
    {
        new Command2("buyconfirm.cmd.yes");
        new Command2("buyconfirm.cmd.no");
    }
    
    public static final Command2 msgCancelCmd    = new Command2("msg.cmd.cancel");
    public static final Command2 msgBackCmd      = new Command2("msg.cmd.back");
    /**
     * The number is the priority, read as in lcdui.Command; a lower value means more important,
     * and every command without one gets 8.
     */
    public static final Command2 msgOkCmd        = new Command2("msg.cmd.ok", 4);
    public static final Command2 msgExitCmd      = new Command2("msg.cmd.exit", 7);
    
    public static final Command2 jukeboxOptionsCmd  = new Command2("jukebox.cmd.options");
    public static final Command2 sortTitleCmd       = new Command2("jukebox.options.sort.title");
    public static final Command2 sortArtistCmd      = new Command2("jukebox.options.sort.artist");
    public static final Command2 randomOptionCmd    = new Command2("jukebox.options.random");
    public static final Command2 versionCmd         = new Command2("jukebox.options.version");
    
    public static final Command2 shopOptionsCmd  = new Command2("shop.cmd.options");
    public static final Command2 shopBackCmd     = new Command2("shop.cmd.back");

    static
    {
        new Command2("shop.options.player");
    }
        
    public static final Command2 optionsBackCmd  = new Command2("options.cmd.back");
    public static final Command2 optionsSelectCmd  = new Command2("options.cmd.select", 4);
    

    /**
     * This and streamingCancelAltCmd share a key and a priority but remain distinct by identity;
     * handlers match only the one they check for.
     */
    public static final Command2 streamingCancelCmd = new Command2("streaming.button.cancel", 3);
    public static final Command2 streamingCancelAltCmd = new Command2("streaming.button.cancel", 3);
    
    public static final Command2 downloadPlayerCmd   = new Command2("download.done.cmd.player");
    public static final Command2 downloadShopCmd = new Command2("download.done.cmd.shop");
    
	public static final Command2 errorOkCmd = new Command2("errorDlg.cmd.ok", 4);

    public static final Command2 lwShopCmd    = new Command2("lwMenu.shop");

    public static final Command2 shazamCmd = new Command2("cmd.shazam");
    
    public static final Command2 debugLoggingCmd = new Command2("debug.logging");
    public static final Command2 debugLoggingClearCmd = new Command2("debug.logging.clear");
    public static final Command2 debugDeleteSrlCmd = new Command2("debug.deleteSRL");
    
    public static final Command2 downloadTracksCmd  = new Command2("cmd.downloadTracks");
    
    public static final Command2 pageHelpCmd = new Command2("pageHelp.cmd", 5);
    
    public static final Command2 showVolumeScreenCmd = new Command2("cmd.showVolumeScreen");

    /**
     * Same key as msgOkCmd but with the default priority 8 instead of 4.
     */
    public static final Command2 msgOkAltCmd    = new Command2("msg.cmd.ok");
    
    public static final Command2 showSubscriptionCmd = new Command2("cmd.showSubscriptionStatus");
    public static final Command2 renewSubscriptionCmd = new Command2("cmd.renewSubscription");
    
    /**
     * The key of the text for this command
     */
    public String textKey;
    
    /**
     * The key for the alternative shorter text for this command
     */
    public String shortTextKey;
    
    /**
     * The priority of the command in its context.
     */
    public int priority = 8;

    /**
     * Construct an cmd with the specified text key.
     * 
     * @param textKey
     */
    public Command2( String textKey )
    {
        this.textKey = textKey;
    }

    /**
     * Construct an cmd for the specified text key with the specified
     * priority.
     * 
     * @param textKey
     *            the command text
     * @param priority
     *            the priority (see {@link javax.microedition.lcdui.Command}).
     */
    public Command2(String textKey, int priority)
    {
        this.textKey = textKey;
        this.priority = priority;
    }

    /**
     * Construct an cmd with the specified text key and short text key.
     * 
     * @param textKey
     * @param shortTextKey
     */
    public Command2( String textKey, String shortTextKey )
    {
        this.textKey = textKey;
        this.shortTextKey = shortTextKey;
    }

    /**
     * Get the text of this cmd.
     * 
     * @return command text
     */
    public String getText()
    {
        return Application.getString(textKey);
    }

    /**
     * Get the text of the short alternative text of the command. Returns the
     * default text if the short text does not exist.
     * 
     * @return the short text or the default text
     */
    public String getShortOrText()
    {
        // Uses the short text only where a short key is set and the string table holds it;
        // otherwise it falls back to the full text.
        return shortTextKey != null && Application.hasKey(shortTextKey)
            ? Application.getString(shortTextKey)
            : getText();
    }

    /**
     * Get the text of an object, either the text of the command, or the string
     * of the key.
     * 
     * @param textOrKey
     *            Command2 or key
     * @return the text to be used for this key or command
     */
    public static final String textOf( Object textOrKey )
    {
        // Any argument other than a Command2 is cast to String, so other types throw
        // ClassCastException.
        return textOrKey instanceof Command2 ? ((Command2) textOrKey).getText() : 
            Application
                .getString((String) textOrKey);
    }

    /**
     * Get the text key of an object, either the text key of the command, or the
     * key itself.
     * 
     * @param textOrKey
     *            Command2 or key
     * @return the text key to be used for this key or command
     */
    public static final String keyOf( Object textOrKey )
    {
        return textOrKey instanceof Command2 ? ((Command2) textOrKey).textKey
            : (String) textOrKey;
    }

    /**
     * Get the short text of an object, either the short text of the command, or
     * the string of the key.
     * 
     * @param textOrKey
     *            Command2 or key
     * @return the short or text to be used for this key or command
     */
    public static final String textOrShortOf(Object textOrKey)
    {
        return textOrKey instanceof Command2 ? ((Command2) textOrKey).getShortOrText() : 
            Application
            .getString((String) textOrKey);
    }

    /**
     * Get the priority of a <code>Command2</code> or a key string.
     * 
     * @param o
     *            <code>Command2</code> or string
     * @return the priority of the command or the default priority
     */
    public static final int priorityOf( Object o )
    {
        // Anything other than a Command2, a key string included, gets the default priority 8.
        return o instanceof Command2 ? ((Command2)o).priority : 8;
    }
}
