import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An RSA key pair made by KeyHolder (through CurveKeyGenerator) takes a block there and back:
 * the public key encrypts with PKCS#1 padding, the private key decrypts.
 */
public class KeyCipherTest {

    @Test
    public void generatedKeyPairDecryptsWhatItEncrypts() throws Exception {
        KeyHolder holder = new KeyHolder();
        // A 512-bit key gives 64-byte cipher blocks, and PKCS#1 padding leaves room for 64 - 11 =
        // 53 bytes of data.
        holder.keySize = 512;
        holder.variant = 20;
        holder.generateKeys();
        byte[] block = "A quick brown fox jumps over the lazy dog".getBytes("ISO-8859-1");

        byte[] encrypted = new KeyCipher(holder.getSecondaryKey()).transform(block);
        assertEquals(64, encrypted.length);
        // The private key must strip the padding and return exactly the 41 bytes given.
        assertArrayEquals(block, new KeyCipher(holder.getPrimaryKey()).transform(encrypted));
    }
}
