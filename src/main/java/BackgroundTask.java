/**
 * Runs one listener callback with its argument on a worker thread, one run at a time: start stores
 * the pair and launches the thread, and run clears the worker afterwards.
 */
public final class BackgroundTask implements Runnable {
    private Object argument = null;
    private CommandListener2 callback = null;
    private Thread worker = null;
    
    public BackgroundTask() {
    }
    
    public final boolean start(CommandListener2 listener,
        Object argument)
    {
        boolean ok = false;
        synchronized(this) {
            // A run still in progress makes start return false without touching the stored
            // argument or callback.
            if (worker == null) {
                this.argument = argument;
                this.callback = listener;
                worker = new Thread(this);
                worker.start();
                ok = true;
            }
        }
        return ok;
    }
    
    public final void run() {
        try {
            callback.onCommand(argument);
        } catch (Exception e) {
            Application.reportException(650, e);
        } finally {
            synchronized(this) {
                // Cleared under the same lock that start checks, so start can succeed again once
                // the callback has finished or failed.
                worker = null;
            }
        }
    }
}
