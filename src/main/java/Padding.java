/**
 * Writes and reads block padding in which each pad byte holds the number of pad bytes.
 */
public final class Padding {

	public final int fillPadding(byte buf[], int dataLen) {
		// For a 16-byte buffer holding 11 data bytes, five bytes of value 5 are written.
		byte pad = (byte)(buf.length - dataLen);
		for (int i = dataLen; i < buf.length; i++)
			buf[i] = pad;
		return pad;
	}

	public final int readPadLength(final byte buf[]) {
		int pad = buf[buf.length - 1] & 0xff;
		if (pad > buf.length) {
			throw new CryptoException(80);
		}
		return pad;
	}

}
