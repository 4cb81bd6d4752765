import java.io.IOException;
import java.io.InputStream;

/**
 * XorInputStream für verschleierte Streams.
 */
public final class XorInputStream extends BaseInputStream
{

	private byte[] key = null;
	private int keyPosition = 0;

	/**
	 * Konstruktor.
	 *
	 * @param in Zu dekorierender InputStream.
	 * @param autoClose Wird an den Basis-Stream weitergereicht.
	 * @param key Key fuer Xor.
	 */
	public XorInputStream(final InputStream in, final boolean autoClose, byte[] key)
	{
		super(in, autoClose);

		this.key = key;
	}

	/**
	 * Liest die angeforderte Datenmenge in den Puffer.
	 *
	 * @param b Puffer zum Schreiben des Datenblocks
	 * @param offset Startposition im Ziel-Array
	 * @param length Anzahl der zu lesenden Bytes
	 * @return Number of bytes read.
	 * @throws IOException, wenn etwas schief lief
	 */
	public final int read(final byte[] b, final int offset, final int length) throws IOException
	{
		// XORs each byte read with the key, cycling through it. keyPosition carries over between
		// calls: with a 3-byte key, reads of 5 and then 2 bytes use positions 0,1,2,0,1 and then
		// 2,0.
		int bytesRead = super.read(b, offset, length);

		// End of stream (-1) and empty reads leave the buffer and the key position unchanged.
		if(bytesRead > 0)
		{
			final int end = offset + bytesRead;
			for (int i = offset; i < end; i++)
			{
				b[i] ^= key[keyPosition];
				keyPosition = (keyPosition + 1) % key.length;
			}
		}

		return bytesRead;
	}

}
