/**
 * Receives start, current-of-total progress and stop notices from a long-running task.
 */
public interface ProgressListener {

    public void onStart();

    public boolean onEvent(int current, int total);

    public void onStop();
}
