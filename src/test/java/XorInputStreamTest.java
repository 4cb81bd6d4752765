/*
 * Checks that XorInputStream decodes a stream coded with a repeating three-byte key, even when the
 * bytes are fetched in two separate reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class XorInputStreamTest {

    /** The key cycles on across reads of 5 and then 6 bytes, and the same key undoes it. */
    @Test
    public void keyPositionCarriesOverBetweenReads() throws Exception {
        byte[] key = { 1, 2, 3 };
        byte[] plain = "hello world".getBytes("ISO-8859-1");
        byte[] coded = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            // Byte i is coded with key[i % 3], so the second read, starting at offset 5, must
            // resume at key index 2.
            coded[i] = (byte) (plain[i] ^ key[i % 3]);
        }

        XorInputStream in = new XorInputStream(new ByteArrayInputStream(coded), true, key);
        byte[] out = new byte[plain.length];
        assertEquals(5, in.read(out, 0, 5));
        assertEquals(6, in.read(out, 5, 6));
        // After all 11 bytes, the stream reports its end.
        assertEquals(-1, in.read());
        assertArrayEquals(plain, out);
    }
}
