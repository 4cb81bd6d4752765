/**
 * Something the page's timer drives: ScheduledTask calls step with the id it was scheduled under,
 * and -1 stops the task.
 */
public interface Animatable {
    int step(int type);
}
