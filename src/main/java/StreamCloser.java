/*
 * Closes a stream, ignoring IOException, and then calls the connection's onComplete;
 * Connection2.close runs it on its own thread.
 */
import java.io.InputStream;

public final class StreamCloser implements Runnable {
	private InputStream stream;
	private final Connection2 conn;

	public StreamCloser(Connection2 conn, InputStream stream) {
		this.conn=conn;
		this.stream=stream;
	}

	public final void run() {
		Connection2.closeQuietly(stream);
		conn.onComplete(); }}
