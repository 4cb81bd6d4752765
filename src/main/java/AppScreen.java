/*
 * Glue between the midlet and the media application. It starts the media task and, if configured,
 * the subscription launcher. initSettings applies the configured language, playlist mode, list
 * visibility and tag-parsing switches before the UI is used. isReady runs the SMS port check once.
 * Commands and errors go to the display field, which only shutdown creates, so before shutdown
 * both fall through to default handling or are ignored.
 */
import javax.microedition.midlet.MIDlet;

public class AppScreen extends BaseMidlet2 {
    public MainMenu display;
    private static boolean smsChecked;

    public AppScreen(BaseMidlet midlet) {
        super(midlet);
    }

    public void showSplash() {
        new SplashCanvas2().init(super.midlet);
    }

    public void initUi() {
        Preferences prefs;
        boolean meid;
        // The task kind is 11 when the MEID preference is true and 1 otherwise; the raw property
        // table and the default name go with it.
        MediaBase.startTask((meid = (prefs = Application.getInstance().config).getBoolean("MEID", false)) ? 11 : 1,
                            prefs.properties,
                            BaseMidlet2.getDefaultName());
        // The launcher starts only when the subscription preference is explicitly true; it
        // defaults to false.
        if (prefs.getBoolean("subscription", false)) {
            Launcher.launch();
        }
    }

    public final void shutdown() {
        // The menu is built on the first shutdown call and reused on later calls.
        if (this.display == null) {
            this.display = new MainMenu();
        }
        enqueueAndPlay(this.display);
    }

    public final ServerAccess createSession(BrowseEvent event) {
        // The highlight switch is turned on before each new FlowController is built for the event.
        AbstractMidpScreen.setHighlight(true);
        return new FlowController(event);
    }

    public void startServices() {
        new NetworkFactory(this, false).start(super.midlet);
    }
    
    public final void initSettings() {
        Preferences.setVerbose(false);
        startServices();
        Preferences prefs;
        String language;
        String property;
        // fall back to the device locale if it matches one of the configured languages
        if ((language = (String) (prefs = Application.getInstance().config).settings.get("language")) == null
            && (property = System.getProperty("microedition.locale")) != null && property.length() >= 2) {
            // Only the first two characters are compared, so a locale of "de-DE" is matched as
            // "de".
            String shortLocale = property.substring(0, 2);
            String candidate;
            // Checks keys language.1 to language.10 and stops at the first missing key, so a gap
            // in the numbering ends the search early.
            for (int i = 1; i <= 10 && (candidate = (String) prefs.properties.get(new StringBuffer().append("language.").append(i).toString())) != null; i++) {
                if (candidate.equals(shortLocale)) {
                    // The match is stored in settings, so later runs take the stored value and
                    // skip the locale scan.
                    prefs.settings.put("language", shortLocale);
                    language = shortLocale;
                    break;
                }
            }
        }
        // language can still be null here when nothing is stored and no configured language
        // matches the locale.
        prefs.setLanguage(language);
        boolean showTitleFirst;
        int mode;
        // mode is 1 when showTitleFirst is true and 2 otherwise, the default.
        Playlist.setMode(mode = (showTitleFirst = prefs.getBoolean("showTitleFirst", false)) ? 1 : 2);
        boolean hideNewLists;
        // This only switches the genre, artist and album lists off; nothing here switches them
        // back on when the flag is false.
        if (hideNewLists = prefs.getBoolean("hideNewLists", false)) {
            Config.showGenres = false;
            Config.showArtists = false;
            Config.showAlbums = false;
        }
        BaseEntry.setMetadataEnabled(prefs.getBoolean("parseID3v2", true));
        Id3Reader.setParseId3v1(prefs.getBoolean("parseID3v1", true));
    }

    public final boolean isReady() {
        // The static flag limits the SMS check to the first call in the class's lifetime; every
        // later call returns false, even if the first check succeeded.
        if (!smsChecked) {
            smsChecked = true;
            boolean supported = false;
            if (SmsSupport.isSupported()) {
                try {
                    supported = SmsSupport.checkPort(((MIDlet) super.midlet).getAppProperty("SMS-Port"));
                } catch (Exception e) {
                    // A failed port check is reported and treated as unsupported.
                    Application.reportException(326389, e);
                }
            }
            return supported;
        }
        return false;
    }

    public final void onResume() {
        super.onResume();
        // After the superclass runs, playback is closed only when this preference is set; it
        // defaults to false.
        if (Application.getInstance().config.getBoolean("stopPlaybackOnMidletPause", false)) {
            MediaPlayback.getInstance().close();
        }
    }

    public final void handleCommand(Object command, MediaTask task) {
        // Commands from any task other than the display are forwarded to the display, once it
        // exists. The cast requires display to be a PlaylistScreen2, or a ClassCastException is
        // thrown.
        if (task != this.display && this.display != null) {
            ((PlaylistScreen2) this.display).onCommand(command);
            return;
        }
        super.handleCommand(command, task);
    }

    public final void onError(int errorCode, String message) {
        if (this.display != null) {
            // With a display present, an active playlist screen rescans its files and any other
            // state gets the sync-playlist command. With no display the error is dropped.
            if (PlaylistScreen2.isActive()) {
                ((PlaylistScreen2) this.display).rescanFiles();
                return;
            }
            ((PlaylistScreen2) this.display).onCommand(MainMenu.cmdSyncPlaylist);
        }
    }

    public final String resolveName(String name) {
        return super.resolveName(name);
    }
}
