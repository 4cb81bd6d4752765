/*
 * Base for factories that build a playback event for a resource of the stored record in context,
 * with a static debug switch and a helper that normalises exceptions.
 */
import javax.microedition.media.PlayerListener;

public abstract class PlayerFactory {
    /**
     * The record given at construction, available to subclasses.
     */
    public StoredRecord context = null;
    public static boolean debug = false;

    public static void setDebug(boolean debug) {
        PlayerFactory.debug = debug;
    }

    public PlayerFactory(StoredRecord context) {
        this.context = context;
       
    }

    public abstract DataEvent createPlayer(ResourceStore store, String url, PlayerListener listener, int seekMs, String timeString) throws DrmException;

    public abstract void release();

    public abstract boolean isReady();

    /**
     * A DrmException passes through unchanged. Any other exception becomes code 5 carrying its
     * message, or its toString when the message is null or empty.
     */
    public static DrmException toMediaError(Exception exception) {
        DrmException mediaError;
        if (exception instanceof DrmException) {
            mediaError = (DrmException) exception;
        } else if (exception.getMessage() != null && exception.getMessage().length() != 0) {
            mediaError = new DrmException(5, exception.getMessage());
        } else {
            mediaError = new DrmException(5, exception.toString());
        }
        return mediaError;
    }
}
