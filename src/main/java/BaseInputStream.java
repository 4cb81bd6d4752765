import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and hands reads on to it. skip() either reads the wrapped stream through
 * (for phones whose streams skip badly) or hands on to the wrapped stream's own skip().
 */
public class BaseInputStream extends InputStream {
	/** Whether streams the program opens skip by reading; a platform clears it with setBuffered. */
	private static boolean buffered = true;

	protected InputStream in;
	protected boolean skipByReading;
	private final byte[] single = new byte[1];

	public BaseInputStream(InputStream in, boolean skipByReading) {
		this.in = in;
		this.skipByReading = skipByReading;
	}

	public static boolean isBuffered() {
		return buffered;
	}

	public static void setBuffered(boolean value) {
		buffered = value;
	}

	/**
	 * Reads and drops up to n bytes of the stream; returns how many were dropped, fewer only at
	 * its end.
	 */
	public static long discard(InputStream stream, long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		// The buffer is at most 4096 bytes, and smaller when n is small.
		byte[] buffer = new byte[(int) Math.min(n, 4096)];
		long done = 0;
		while (done < n) {
			int count = stream.read(buffer, 0, (int) Math.min(n - done, buffer.length));
			if (count == -1) {
				break;
			}
			done += count;
		}
		return done;
	}

	/**
	 * Skips n bytes with the stream's own skip(); where it skips nothing, one byte is read to
	 * tell a slow stream from its end.
	 */
	public static long discardRaw(InputStream stream, long n) throws IOException {
		long done = 0;
		while (done < n) {
			long count = stream.skip(n - done);
			// A skip of 0 does not mean the end of the stream. Reading one byte tells the two
			// apart, and that byte counts as skipped.
			if (count <= 0) {
				if (stream.read() == -1) {
					break;
				}
				count = 1;
			}
			done += count;
		}
		return done;
	}

	/** Replaces the wrapped stream, closing the old one if asked. */
	protected void replaceStream(InputStream stream, boolean closeOld) throws IOException {
		InputStream old = in;
		in = stream;
		// Replacing a stream with itself never closes it.
		if (closeOld && old != null && old != stream) {
			old.close();
		}
	}

	// The single-byte and whole-array reads go through read(byte[], int, int), so a subclass
	// that overrides only that one sees every byte.
	public int read() throws IOException {
		int count;
		// This repeats while a subclass read gives 0, so callers get a byte 0..255 or -1, never a
		// 0 count.
		while ((count = read(single, 0, 1)) == 0) {
		}
		return count == -1 ? -1 : single[0] & 0xff;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		// A zero or negative n skips nothing, in either mode.
		return skipByReading ? discard(in, n) : in.skip(n);
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}
}
