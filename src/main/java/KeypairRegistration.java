/**
 * KeypairRegistration
 *
 */
public final class KeypairRegistration implements Runnable, CommandListener2
{
    //
    // instance data
    //
    
    // the callback passed to begin(), resumed after the keypair has been generated
    private BrowseEvent callback;
    
    //
    // methods
    //
    
    // returns true if no keypair needs to be generated, false if generation has been started
    public final boolean begin(BrowseEvent callback)
    {
        // save the callback
        this.callback = callback;
        
        // reset the media base and examine its version
        MediaBase mediaBase = MediaBase.getInstance();
        // Resetting first means getVersion reports the state as it is after the reset.
        mediaBase.reset();
        String newVersion = mediaBase.getVersion();
        // Generation is skipped only when there is no version and no forced regeneration.
        // Returning true leaves the page switch to the caller.
        if (newVersion == null && !Application.getInstance().config.getBoolean("regenerateKeypair", false)) {
            return true;
        }
        
        // show the progress message and start generating
        showProgress();
        
        // true if the page switch has been handled here, false otherwise
        return false;
    }
    
    /**
     * Called when a command was selected.
     */
    public final void onCommand(Object command)
    {
        if (command == Command2.msgBackCmd) {
            // The back command is attached only to the error message, so choosing back after a
            // failure shuts the application down.
            PlayerController.current().shutdown();
        }
    }

    /**
     * Show a progress message to the user indicating that keypair genertion is underway.
     */
    private void showProgress()
    {
        // configure the display
        MediaPlayback.getInstance().close();
        AbstractMidpScreen.getInstance().postMessage(
                Application.getString("reg.title"), 
                Application.getString("reg.gen.2"),
                null, null, null);
        
        // set highlight and LCD enabled
        AbstractMidpScreen.setHighlight(true);
        AbstractMidpScreen.setHighlightLocked(false);
        
        // notify a state listener display of the timeout
        if (AbstractMidpScreen.getInstance().displayable instanceof StateListener) {
            ((StateListener)AbstractMidpScreen.getInstance().displayable).onTimeout(500L);
        }
        
        // generate the keypair on a high-priority thread
        Thread t = new Thread(this);
        // Runs at maximum priority, presumably so that the user-visible wait is short. The
        // callback then resumes from this worker thread, not from the thread that called begin.
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }
    
    /**
     * Generates the keypair and reports the result.
     */
    public final void run()
    {
        // make sure we don't get any unanticipated errors
        try {
            // notify the display
            AbstractMidpScreen.getInstance().onShow();
            
            // run generation of the keypair
            MediaBase.getInstance().runAuthentication();
            
            // show the completion message if one is defined
            if (Application.hasKey("reg.gen.4")) {
                AbstractMidpScreen.getInstance().postMessage(
                        Application.getString("reg.title"), 
                        Application.getString("reg.gen.4"),
                        null, null, null);
            }
            
            // continue with the saved callback
            PlayerController.current().startPlayback(callback);
        } catch (Throwable t) {
            // Any Throwable, including errors, ends up here; this object is registered as the
            // listener for the back command.
            AbstractMidpScreen.getInstance().postMessage(
                    Application.getString("reg.title.error"), 
                    Application.getString("reg.gen.err") + " " + t.toString(),
                    Command2.msgBackCmd, null, this);
        }
    }

} // end of class KeypairRegistration
