/**
 * Marks a task that takes a download's stream and errors (DownloadPlayer); nothing calls it
 * through this type.
 */
public interface DownloadHandler {
}
