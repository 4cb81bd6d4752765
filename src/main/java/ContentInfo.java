import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Header of a content container (.sdc, a licence file or a download stream): an optional
 * "encoding=..." line, then key=value lines in that encoding (ISO-8859-1 without one), ended by a
 * zero byte. After the header come the drm.hash bytes, the cover (cover.length) and VM code
 * (container.length.java together), then the public and the ciphered track bytes.
 */
public final class ContentInfo {
	public Hashtable properties = new Hashtable();

	/** Encoding named in the header, or null when the header has none. */
	public String encoding;

	/** Bytes the header takes, zero byte included. */
	private int headerLength;

	/**
	 * Reads the header and returns the stream positioned just after it.
	 */
	public final InputStream open(InputStream in, boolean skipByReading) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int b;
		// The header is read a byte at a time so the stream stops right after the zero byte.
		while ((b = in.read()) != 0) {
			if (b == -1) {
				throw new IOException("container header EOF");
			}
			header.write(b);
		}
		// The +1 counts the zero byte; a 120-byte header gives an offset of 121.
		headerLength = header.size() + 1;
		byte[] bytes = header.toByteArray();
		// ISO-8859-1 gives one char per byte, so the '\n' index found in text is also the byte
		// index used to slice bytes.
		String text = new String(bytes, "ISO8859_1");
		encoding = null;
		if (text.startsWith("encoding=")) {
			int end = text.indexOf('\n');
			encoding = text.substring(9, end < 0 ? text.length() : end).trim();
			// An encoding line with no '\n' after it leaves no properties.
			text = end < 0 ? "" : new String(bytes, end + 1, bytes.length - end - 1, encoding);
		}
		properties = parseProperties(text);
		return new BaseInputStream(in, skipByReading);
	}

	/** Parses key=value lines; the value is everything after the first '='. */
	public static Hashtable parseProperties(String text) {
		Hashtable table = new Hashtable();
		int start = 0;
		int length = text.length();
		while (start < length) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = length;
			}
			String line = text.substring(start, end);
			// Lines ended by "\r\n" lose their '\r'.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			int eq = line.indexOf('=');
			// Lines with no '=' or starting with '=' are skipped; a later duplicate key replaces
			// an earlier one.
			if (eq > 0) {
				table.put(line.substring(0, eq), line.substring(eq + 1));
			}
			start = end + 1;
		}
		return table;
	}

	/** An integer property; a missing track.len.public counts as 0, any other missing key throws. */
	public static int getInt(String key, Hashtable table) throws Exception {
		return DrmContainer.getIntProperty(key, table);
	}

	public final int getInt(String key) throws Exception {
		return getInt(key, properties);
	}

	private int getOptionalInt(String key) {
		try {
			// A missing or non-numeric value gives -1.
			return Integer.parseInt((String) properties.get(key));
		} catch (Exception e) {
			return -1;
		}
	}

	/** Content type number of the track, -1 when the header has none. */
	public final int getTypeId() {
		return getOptionalInt("track.type");
	}

	/** Where the data after the header starts. */
	public final int getOffset() {
		return headerLength;
	}

	/** Length of the playable track: the public part and the plain length of the ciphered part. */
	public final int getLength() throws Exception {
		return getInt("track.len.public") + getInt("track.len.private.plain");
	}

	/** Length of the whole container as stored. */
	public final int getSize() throws Exception {
		// For example, header 121, VM code 2000, public 50000 and ciphered 1000000 give 1052121,
		// plus drm.hash when it is set.
		int size = headerLength + getInt("container.length.java") + getInt("track.len.public")
				+ getInt("track.len.private.ciphered");
		if (properties.get("drm.hash") != null) {
			size += getInt("drm.hash");
		}
		return size;
	}

	/** Track bytes played per second. */
	public final int getRate() throws Exception {
		return getInt("track.playrate");
	}

	/** Duration in seconds, worked out from the track length and the play rate. */
	public final int getDuration() throws Exception {
		// Seconds are rounded down; a play rate of 0 throws ArithmeticException.
		return getLength() / getRate();
	}

	public final int getQuality() {
		return getOptionalInt("track.quality");
	}

	public final String getArtist() {
		return (String) properties.get("track.artist");
	}

	public final String getTitle() {
		return (String) properties.get("track.title");
	}

	public final String getMimeType() {
		return (String) properties.get("track.mime");
	}

	/** Position of the cover image in the container: after the header and the drm.hash bytes. */
	public final int getSourceIndex() throws Exception {
		int index = headerLength;
		if (properties.get("drm.hash") != null) {
			index += getInt("drm.hash");
		}
		return index;
	}

	/** Length of the cover image, 0 when there is none. */
	public final int getSourceCount() {
		int count = getOptionalInt("cover.length");
		// A missing, malformed or negative value gives 0.
		return count < 0 ? 0 : count;
	}
}
