/*
 * A Timer that keeps a list of tasks for one page, at most one for each animatable and type pair
 * added through add. Tasks are started on the timer only while the page's paused flag is true.
 * pause halts them but keeps them listed, and resume reschedules fresh copies. cancel drops the
 * list and stops the timer.
 */
import java.util.Timer;
import java.util.Vector;

public final class Scheduler extends Timer {
    private Vector tasks;
    private final HtmlPage page;

    Scheduler(HtmlPage page) {
        this.page = page;
        tasks = new Vector();
    }

    public final void add(long delay, Animatable animatable, int type,
        boolean fixed)
    {
        // Replaces any existing task for the same pair; a delay of zero or less only cancels.
        cancelTask(animatable, type);
        if (delay <= 0) return;
        
        ScheduledTask task = new ScheduledTask(
            page, delay, animatable, type, fixed);
        tasks.addElement(task);
        // When the flag is false, the task stays listed and is started by a later resume.
        if (HtmlPage.isPaused(page)) {
            task.schedule(this);
        }
    }
    
    public final void cancelTask(Animatable animatable, int type) {
        int count = tasks.size();
        for (int i = 0; i < count; i++) {
            ScheduledTask task;
            if ((task = (ScheduledTask)tasks.elementAt(i)).matches(animatable, type)) {
                tasks.removeElementAt(i);
                task.cancel();
                return;
            }
        }
    }
    
    public final synchronized void pause() {
        int count = tasks.size();
        for (int i = 0; i < count; i++) {
            ScheduledTask task;
            (task = (ScheduledTask)tasks.elementAt(i)).cancel();
        }
    }

    public final synchronized void resume() {
        int count;
        Vector oldTasks;
        if ((count = (oldTasks = tasks).size()) == 0) return;
        // Nothing is restarted unless the page flag is set, which suspend does before calling
        // this.
        if (!HtmlPage.isPaused(page)) return;
        
        tasks = new Vector();
        for (int i = 0; i < count; i++) {
            ScheduledTask task;
            (task = (ScheduledTask)oldTasks.elementAt(i)).cancel();

            // A cancelled TimerTask cannot be scheduled again on a java.util.Timer, so a fresh
            // copy is listed and scheduled in its place.
            task = task.copy();
            tasks.addElement(task);
            task.schedule(this);
        }
    }

    public final void cancel() {
        tasks = null;
        super.cancel();
    }
}
