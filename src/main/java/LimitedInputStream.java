import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes of the wrapped stream, then reports its end.
 */
public class LimitedInputStream extends BaseInputStream {
	private long remaining;

	public LimitedInputStream(InputStream in, boolean skipByReading, long limit) {
		super(in, skipByReading);
		this.remaining = limit;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		if (len > remaining) {
			// The cast cannot overflow, because remaining is below len, an int.
			len = (int) remaining;
		}
		int count = super.read(b, off, len);
		// A -1 from the wrapped stream leaves remaining unchanged.
		if (count > 0) {
			remaining -= count;
		}
		return count;
	}

	public long skip(long n) throws IOException {
		long count = super.skip(Math.min(n, remaining));
		remaining -= count;
		return count;
	}

	public int available() throws IOException {
		// Never reports more than the limit allows: 500 buffered bytes with 200 left gives 200.
		return (int) Math.min(super.available(), remaining);
	}
}
