/*
 * Exposes a media element's input stream as a seekable MMAPI DataSource that is also its own
 * single SourceStream. An optional back buffer, sized to the element's height when the config flag
 * "datasource.use.backbuffer" is set, keeps the first bytes read so reads and seeks inside it are
 * served from memory. position is the caller's logical offset, highWater the offset reached in the
 * underlying stream, and bufferFill the count of buffered bytes. Seeking backward past the buffer
 * reopens the element and rebuilds the stream through a block cipher stream, optionally preceded
 * by a length-limited part.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

public final class StreamDataSource2 extends DataSource implements SourceStream {
	/**
	 * current read position.
	 */
	private long position = 0L;

	private Element media;

	private InputStream stream;

	private Codec buffered_inputstream;

	/**
	 * Offset reached in the underlying stream; the next stream read happens at this offset.
	 */
	private long highWater = 0L;

	/**
	 * Count of leading bytes held in buffer.
	 */
	private int bufferFill = 0;

	private final byte[] buffer;

	public StreamDataSource2(Element media_element, InputStream stream, Codec buffered_inputstream) {
		super(media_element.getLocator());
		this.media = media_element;
		this.stream = stream;
		this.buffered_inputstream = buffered_inputstream;

		boolean use_Buffer = Application.getInstance().config.getBoolean("datasource.use.backbuffer", false);

		int len = 0;

		if (use_Buffer) {
			// A negative height gives a zero-length buffer, which turns buffering off.
			len = Math.max(media_element.height, 0);
		}

		buffer = new byte[len];
	}

	public final String getContentType() {
		return media.displayName;
	}

	public final SourceStream[] getStreams() {
		return new SourceStream[] { this };
	}

	public final void connect() {
	}

	public final void disconnect() {

		try {

			if (stream != null) {
				stream.close();
				stream = null;
			}

		} catch (IOException _ex) {
		}

	}

	public final void start() {
	}

	public final void stop() throws IOException {
	}

	public final ContentDescriptor getContentDescriptor() {
		return new ContentDescriptor(getContentType());
	}

	public final long getContentLength() {
		// The element's height serves as the content length, the same value that sizes the back
		// buffer.
		return media.height;
	}

	public final int read(byte abyte0[], int i, int j) throws IOException {

		// When the request reaches past the buffered bytes, up to j more bytes are first read into
		// the buffer; end of stream here makes the read return -1.
		if (bufferFill < buffer.length - 1 && position + j > bufferFill && -1 == fillBuffer(bufferFill, Math.min(j, buffer.length - bufferFill))) {
			return -1;
		}

		// Inside the buffer the copy comes from memory: with a 100-byte buffer, bufferFill 60,
		// position 50 and j 20, the step above reads 20 more bytes to fill 80, and 20 are copied.
		if (position < buffer.length - 1) {
			int len = copyFromBuffer(buffer, (int) position, bufferFill, abyte0, i, j);
			position += len;
			return len;
		}

		// When the caller lags behind the stream, position is set to highWater so seek sees the
		// true stream offset and rewinds and skips to the requested one.
		if (highWater > position) {
			long target = position;
			position = highWater;
			seek(target);
		}

		int k;

		if ((k = stream.read(abyte0, i, j)) > 0)
			position += k;
		// After a direct stream read the caller's offset and the stream offset coincide.
		highWater = position;
		return k;
	}

	/**
	 * Reads up to j stream bytes into buffer at offset i, advances both bufferFill and highWater
	 * by the count read, and returns the stream's result, -1 at end.
	 */
	private int fillBuffer(int i, int j) throws IOException {
		int k;
		if ((k = stream.read(buffer, i, j)) > 0) {
			bufferFill += k;
			highWater += k;
		}

		return k;
	}

	private static int copyFromBuffer(byte abyte0[], int i, int j, byte abyte1[], int k, int l) {
		// Copies the smaller of the bytes available from i to j and the requested l, returning
		// that count.
		int i1 = Math.min(j - i, l);
		System.arraycopy(abyte0, i, abyte1, k, i1);
		return i1;
	}

	public final int getTransferSize() {
		return 2048;
	}

	public final long seek(long l) throws IOException {

		// Negative targets clamp to 0; targets inside the buffer or equal to highWater only move
		// position, while a target behind position rewinds to offset 0 before skipping forward.
		if (l < 0L) {
			l = 0L;
		}

		if (l == position) {
			return position;
		}

		if (l < bufferFill) {

			position = l;

			return position;
		}

		if (l == highWater) {

			position = highWater;

			return position;
		}

		if (l < position)
			rewind();
		else if (buffer.length > 0 && l > bufferFill) {

			// Forward seeks with a buffer enabled fill the buffer towards the target rather than
			// skipping, so those bytes stay available for replay; any remainder is skipped.
			while (l > bufferFill && bufferFill < buffer.length) {
				int len = Math.min((int) l - bufferFill, buffer.length - bufferFill);

				if (-1 == fillBuffer(bufferFill, len)) {
					position = bufferFill;
					return bufferFill;
				}

			}
			// With a 100-byte buffer and target 250, the buffer fills to 100, position becomes
			// 100, and 150 bytes are skipped below.
			position = Math.min(l, highWater);

		}
		for (long l1 = l - position; l1 > 0L;) {

			long l2 = stream.skip(l1);
			if (l2 <= 0L) {
				// A skip that makes no progress ends the seek with an IOException.
				throw new IOException("EOS");
			}
			position += l2;
			highWater += l2;
			l1 -= l2;
		}

		return position;
	}

	/**
	 * Reopens the element, rebuilds the stream and resets position and highWater to 0; bufferFill
	 * and the buffer contents are kept.
	 */
	private void rewind() throws IOException {

		if (!media.canRewind()) {
			throw new IOException("rewind is not supported");
		}

		stream = media.reopen();

		if (stream == null) {
			throw new IOException("rewind failed");
		}

		int len = 0;

		try {
			// A positive "track.len.public" attribute makes a prefix of that many bytes come
			// through LimitedInputStream ahead of the cipher stream; a missing or unparsable value
			// leaves len at 0.
			String i18n = (String) media.attributes.get("track.len.public");
			if (i18n != null) {
				len = Integer.parseInt(i18n);
			}
		} catch (Exception e) {
		}

		// The codec is reset before the new cipher stream is built on it.
		buffered_inputstream.reset();

		if (len > 0) {
			InputStream in[] = new InputStream[] {

			new LimitedInputStream(stream, media.cached, len),

			openBufferedStream(stream, buffered_inputstream, media.cached) };

			stream = new ConcatenatedInputStream(in, media.cached);
		} else {
			stream = openBufferedStream(stream, buffered_inputstream, media.cached);
		}

		position = highWater = 0L;
	}

	/**
	 * Wraps the stream in a BlockCipherInputStream over the given codec with size 2048 and the
	 * cached flag.
	 */
	private static InputStream openBufferedStream(InputStream instream, Codec buffered_inputstream, boolean offset) throws IOException {

		Object mBase = null;

		int buf_size = 2048;

		BlockCipherInputStream cipherStream = new BlockCipherInputStream(instream, buffered_inputstream, buf_size, offset);

		return cipherStream;
	}

	public final long tell() {
		return position;
	}

	public final int getSeekType() {
		// Returns 2 (RANDOM_ACCESSIBLE) when the element can rewind or a back buffer exists,
		// otherwise 0 (NOT_SEEKABLE).
		return !media.canRewind() && buffer.length <= 0 ? 0 : 2;
	}

	public final Control getControl(String s) {
		return null;
	}

	public final Control[] getControls() {
		return new Control[0];
	}
}
