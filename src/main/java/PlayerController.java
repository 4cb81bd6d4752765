import java.util.Vector;

public abstract class PlayerController {
    /** Currently active task. */
    public MediaTask  session;
    private static PlayerController current;
    public           boolean       started;
    private boolean finished = false;

    /**
     * Releases the previous session only when a different one is set; setting the same session
     * again keeps it alive.
     */
    public final void setSession(final MediaTask sess) {
       if (session != sess) {
          if (session != null) session.release();
          session = sess;
       }
    }

    public static PlayerController current() {
       return current;
    }

    public static void setCurrent(final PlayerController value) {
       current = value;
    }

    public abstract void reset();

    public abstract void notifyProgress(final InputListener listener, final String file, final String type, final String id, final String caller, final int streamSize, final int position);

    public abstract void notifyList(final InputListener listener, final String caller, final String file, final String type, final String id, final String transferId, final int total, final int available, final Vector tracks);

    public abstract void notifyInfo(final InputListener listener, final String path, final String message, final String transferId, final String caller);

    public abstract void notifyFlag(final InputListener listener, final String path, final String transferId, final Boolean kind);

    /**
     * Handles command passed to player. By default only reports it as not handled.
     */
    public void handleCommand(final Object m, final MediaTask sender) {
       Application.reportMessage(8492, "command not handled: " + Command2.textOf(m) + " " + Command2.keyOf(m));
    }

    /**
     * Cleans up whatever it has
     */
    public void detach() {
       try {
          // still has a task?
          if (session != null) session.release();
          session = null;
       } catch (Exception e) {
       }
    }

    /**
     * Calls shutdown on every call, not only the first; finished only records that it ran.
     */
    public final void finish() {
       if (!finished) {
          finished = true;
       }
       shutdown();
    }

    public abstract void shutdown();

    public void openFile(final String file) {
       openPath(file, false);
    }

    public void openPath(final String file, final boolean probe) {
    }

    public static void playDownloadButton() {
       final BrowseEvent deploy = new BrowseEvent("btn.download", true, ServerAccess.getDefaultServer().url);
       deploy.source = "ingrace";
       // Relies on current() having been set; without it this throws NullPointerException.
       current().enqueueAndPlay(deploy);
    }

    /** Creates the task handling the given request. */
    public abstract ServerAccess createSession(final BrowseEvent ev);

    /** Starts playback of incoming request, or shuts down when there is none */
    public final void startPlayback(final BrowseEvent ev) {
       if (ev != null) {
          playInBackground(ev);
       } else {
          current().shutdown();
       }
    }

    /** Starts processing incoming request */
    public final void enqueueAndPlay(final BrowseEvent ev) {
       // Playback starts only after preparation has succeeded, now or on an earlier call;
       // otherwise the event is dropped.
       prepare(ev);

       if (started) {
          playInBackground(ev);
       }
    }

    /** Starts a task the same way: once preparation has succeeded, it becomes the session. */
    public final void enqueueAndPlay(final MediaTask task) {
       prepare(null);
       if (started) {
          setSessionAndStart(task);
       }
    }

    /** Preparation part, runs only until it has succeeded once. */
    public final void prepare(final BrowseEvent ev) {
       if (!started) {
          // begin is retried on each call until it returns true, then never again.
          started = new KeypairRegistration().begin(ev);
       }
    }

    /**
     * Creates the task for the request in a new thread and starts it.
     */
    public static void playInBackground(final BrowseEvent ev) {
       // Runs createSession on a new thread and uses whatever controller is current when the
       // thread runs, not necessarily this one.
       new Thread(new Runnable() {
          private BrowseEvent event;

          {
             event = ev;
          }

          public final void run() {
             final PlayerController lit = PlayerController.current();
             final ServerAccess sacc = lit.createSession(event);
             lit.setSessionAndStart(sacc);
          }
       }).start();
    }

    /** Starts the default server task */
    public final void playDefault() {
       setSessionAndStart(createSession(ServerAccess.getDefaultServer()));
    }

    /** Pauses the current task, if any. */
    public final void pausePlayback() {
       if (session != null) session.pause();
    }

    /**
     * Unlike setSession, this releases the old session even when value is the same object, and
     * value must be non-null since start is called on it.
     */
    public final void setSessionAndStart(MediaTask value) {
       if (session != null) session.release();
       session = value;
       onSessionReady();
       value.start();
    }

    /** called after the session is set and before it is started */
    public void onSessionReady() {
    }

    public void onResume() {
    }

    public boolean isReady() {
       return false;
    }

    public abstract String resolveName(final String type);

    public abstract void onError(final int msg, final String path);
}
