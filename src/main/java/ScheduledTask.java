/*
 * Wraps one Animatable step as a timer task tied to an owning page. A fixed task runs once and
 * removes itself from the owner's scheduler after its first run. Any other task repeats every
 * delay milliseconds until step returns -1.
 */
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public final class ScheduledTask extends TimerTask {
    private Animatable animatable;
    private int type;
    private long delay;
    private boolean fixed;
    private final HtmlPage owner;

    public ScheduledTask(HtmlPage owner, long delay, Animatable animatable, 
        int type, boolean fixed) 
    {
        this.owner = owner;
        this.delay = delay;
        this.animatable = animatable;
        this.type = type;
        this.fixed = fixed;
    }

    public final ScheduledTask copy() {
        return new ScheduledTask(owner, delay, animatable, type, fixed);
    }
    
    public final boolean matches(Animatable animatable2, int type2) {
        if (animatable == animatable2 && type == type2) {
            return true;
        }
        return false;
    }
    
    public final void run() {
        // Removal happens in finally, so a step that throws still unregisters the task when cancel
        // is set.
        boolean cancel = fixed;
        try {
            if (animatable.step(type) == -1) cancel = true;
        } finally {
            if (cancel) {
                owner.cancelScheduled(animatable, type);
            }
        }
    }
    
    /**
     * A fixed task gets a single run at the Date built from delay; any other task first runs after
     * delay and then repeats at the same period.
     */
    public final void schedule(Timer timer) {
        if (fixed) {
            timer.schedule(this, new Date(delay));
        } else {
            timer.schedule(this, delay, delay);
        }
    }
}
