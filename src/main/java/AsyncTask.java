/*
 * Runs tasks on at most three worker threads that share static state guarded by lock. start2 takes
 * a free slot in running and starts a thread, unless a running worker already has the same key; in
 * that case, or with no free slot, the task waits in pending. Each worker executes its own task,
 * then keeps pulling from pending until nothing suitable is left, and then frees its slot.
 * cancelAll removes and cancels pending tasks that share a given cmds vector.
 */
import java.util.Vector;

public abstract class AsyncTask implements Runnable 
{
  public static AsyncTask running[];
  public static Vector pending;
  private int slot;
  private String runningKey;
  public ResourceResolver manager;
  public String title;
  public String key;
  public String description;
  public Vector cmds;
  public static final Object lock = new Object();

  public AsyncTask(ResourceResolver manager, String title, String key, String description, Vector cmds) {
    this.slot = -1;
    this.manager = manager;
    this.title = title;
    this.key = key;
    this.description = description;
    this.cmds = cmds;
  }

  public final void start2() {
    synchronized(lock) 
    {
      if(running == null) {
        running = new AsyncTask[3];
      }
      int slot = -1;
      for(int i = 0; i < running.length; i++) {
        if(running[i] != null) {
          if(running[i].matchesKey(key)) 
          {
            // A running worker with the same key sends this task to pending even when a slot is
            // free, so start2 does not start a second thread for a key already in progress.
            slot = -1;
            break;
          }
          continue;
        }
        if(slot == -1)
          slot = i;
      }

      if(slot != -1) 
      {
        runningKey = key;
        running[slot] = this;
        this.slot = slot;
        (new Thread(this)).start();
      } else {
        if(pending == null) {
          pending = new Vector();
        }
        pending.addElement(this);
      }
    }
  }

  private boolean matchesKey(String key) {
    return runningKey != null && runningKey.equals(key);
  }

  public void run() {

    // The worker executes itself first. runningKey belongs to the worker object, not to the task
    // it runs, so later tasks are matched against the slot running them.
    AsyncTask leh = this;
    do {
      synchronized(lock) {

        if(leh == null && pending != null) {

          int candidate = -1;

          outer:
          for(int idx = 0; idx < pending.size(); idx++) {

            AsyncTask leh2 = (AsyncTask)pending.elementAt(idx);

            // The first pending task whose canRun is true wins. Otherwise a task whose key no
            // other slot holds is taken at once if the cache has a non-busy entry for that key.
            if(leh2.canRun()) {

              leh = leh2;
              pending.removeElementAt(idx);

              break;
            } else {

              String k = leh2.key;

              for(int i = 0; i < running.length; i++) {

                if(running[i] == null) continue;

                if(running[i] == this) continue;

                if(running[i].matchesKey(k)) 

                  continue outer;

              }

              if(ResourceResolver.useCache)

                synchronized(ResourceResolver.cacheLock) {

                  CacheEntry entry = (CacheEntry)ResourceResolver.cache.get(k);

                  if(entry != null && !entry.isBusy(false)) {

                    leh = leh2;

                    pending.removeElementAt(idx);

                    break;
                  }
                }

              if(candidate == -1)
                candidate = idx;
            }
          }

          // With no runnable or cached match, the first pending task whose key no other slot holds
          // is taken. If none qualifies, the slot is cleared under lock and the thread ends.
          if(leh == null && candidate != -1) {
            leh = (AsyncTask)pending.elementAt(candidate);
            pending.removeElementAt(candidate); 
          }
        }
        if(leh != null) {
          runningKey = leh.key; 
        } 
        else {
          running[slot] = null;
          return;
        }
      }

      try {
        leh.execute();
      } catch(Throwable e) {
        // Any Throwable is reported with code 5015 and the task title, so the worker keeps
        // looping.
        Application.reportMessage(5015, e + " " + leh.title);
      }
      synchronized(lock) {
        runningKey = null;
        leh = null;
      }
    } while(true);
  }

  public abstract boolean canRun();
  public abstract void execute();
  public abstract void cancel();

  public static void cancelAll(Vector cmds) {
    if(cmds == null)
      return;
    synchronized(lock) {
      if(pending == null)
        return;
      for(int i = 0; i < pending.size(); i++) {
        AsyncTask leh;
        if((leh = (AsyncTask)pending.elementAt(i)).cmds == cmds) {
          // Stepping i back keeps the element that shifts into this index from being skipped.
          pending.removeElementAt(i--);
          leh.cancel();
        }
      }
    }
  }
}
