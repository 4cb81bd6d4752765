/**
 * Watches a connection on its own thread and reports the outcome to a listener once. run polls
 * every 200 ms until the connection finishes, changes state, is cancelled or runs past the
 * deadline, and then hands on the loaded stream or reports an error code. cancel stops any report
 * and closes the connection.
 */
public final class ConnectionTimeout implements Runnable {
	public long timeoutMillis = 30000; // milliseconds
	private Connection2 connection = null;
	private ResourceCallback listener = null;
	private boolean cancelled = false;

	public ConnectionTimeout(Connection2 connection, ResourceCallback listener) {
		this.connection = connection;
		this.listener = listener;
	}

	public final void run() {
		try {
			long deadline = System.currentTimeMillis() + this.timeoutMillis;
			while (!cancelled && !connection.isFinished() && !connection.isStateChanged()
					&& System.currentTimeMillis() <= deadline) {
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
					Application.reportException(570, e);
					break;
				}
			}
			if (!cancelled) {
				if (connection.isFinished()) {
					// the third argument is the body's charset (null when the reply names none)
					listener.onStreamLoaded(connection.stream, connection.getContentLength(),
							connection.contentEncoding);
					return;
				}
				int statusCode = connection.statusCode;
				String message = connection.errorMessage;
				// A status still equal to the initial state means no reply came: -1 with a timeout
				// message if the deadline passed, otherwise -2.
				if (statusCode == connection.initialState) {
					if (System.currentTimeMillis() > deadline) {
						message = Application.getString("con.err.timeout");
						statusCode = -1;
					} else {
						message = Application.getString("con.err.unknown");
						statusCode = -2;
					}
				}
				// Checked again because cancel can run on another thread while the error is being
				// built.
				if (!cancelled)
					listener.onError(statusCode, message);
			}
		} catch (Exception e) {
		}
	}

	public final void cancel() {
		cancelled = true;
		listener = null;
		if (this.connection != null) {
			connection.close(true);
			connection = null;
		}
	}
}
