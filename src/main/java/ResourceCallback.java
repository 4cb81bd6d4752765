/*
 * Callback contract for a resource load, receiving either the stream with its length and type or
 * an error.
 */
import java.io.InputStream;

public interface ResourceCallback {
	void onStreamLoaded(InputStream stream, int length, String contentType);

	void onError(int code, String message);
}
