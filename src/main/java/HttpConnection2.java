import java.util.Hashtable;

/**
 * A download job: runs one request of the application on its own thread, with a ConnectionTimeout
 * that hands the body or the error to the callback.
 */
public final class HttpConnection2 {
	public byte[] data; // request body; posted when set

	private ConnectionTimeout watchdog;

	public final void request(String url, ResourceCallback callback, boolean sendHeaders, Hashtable headers) {
		start(Application.getInstance().openConnection(url, data, headers, sendHeaders), callback);
	}

	/**
	 * Resumed download: only the last resumeLength bytes are asked for (-1 asks for everything).
	 * The user agent goes out with the registration headers of every later request.
	 */
	public final void open(String url, ResourceCallback callback, boolean sendHeaders, String userAgent,
			int resumeLength, int startOffset) {
		// The agent is set on Connection2 as a whole, so it stays for later requests too, not only
		// this one.
		if (userAgent != null)
			Connection2.setUserAgent(userAgent);
		// No extra headers go with a resumed download.
		Connection2 connection = Application.getInstance().openConnection(url, data, null, sendHeaders);
		connection.resumeOffset = resumeLength;
		start(connection, callback);
	}

	private void start(Connection2 connection, ResourceCallback callback) {
		// Starting a job cancels the one before, so at most one watchdog per object can still
		// reach a callback.
		close();
		watchdog = new ConnectionTimeout(connection, callback);
		// The connection and its watchdog run on threads of their own; the caller returns at once
		// and hears back only through the callback.
		new Thread(connection).start();
		new Thread(watchdog).start();
	}

	// Stops the job: no callback follows, and the connection and its stream are closed.
	public final void close() {
		if (watchdog != null) {
			watchdog.cancel();
			watchdog = null;
		}
	}
}
