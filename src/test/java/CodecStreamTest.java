import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Each engine that CodecStream picks, in its ECB mode with PKCS#7 padding, against the
 * published standard's vector: encrypting gives the standard's cipher blocks and one padding
 * block, and decrypting that gives the plain text back.
 */
public class CodecStreamTest {

    /**
     * Two hex digits per byte; an odd trailing digit is dropped by the halved length.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static void roundTrip(CodecStream encrypt, CodecStream decrypt, byte[] plain, byte[] cipher, int blockSize) {
        byte[] encrypted = encrypt.process(plain);
        // PKCS#7 always adds padding, so plain text that fills whole blocks gains a full block: 24
        // bytes become 32 with DES, 16 become 32 with AES.
        assertEquals(cipher.length + blockSize, encrypted.length);
        byte[] head = new byte[cipher.length];
        System.arraycopy(encrypted, 0, head, 0, head.length);
        assertArrayEquals(cipher, head);
        // Decrypting the whole output must remove the padding and give back the plain text byte
        // for byte.
        assertArrayEquals(plain, decrypt.process(encrypted));
    }

    /** FIPS 81, appendix B, ECB example: any type other than 0 and 2 is single DES on the first 8 key bytes. */
    @Test
    public void desMatchesFips81() throws Exception {
        // Only the first 8 bytes are used as the single DES key, so the second half must have no
        // effect on the result.
        byte[] key = hex("0123456789abcdef" + "fedcba9876543210");
        roundTrip(new CodecStream(1, true, key), new CodecStream(1, false, key),
                "Now is the time for all ".getBytes("ISO-8859-1"),
                hex("3fa40e8a984d4815" + "6a271787ab8883f9" + "893d51ec4b563b53"), 8);
    }

    /** SP 800-67, appendix B: type 2 is three-key triple DES. */
    @Test
    public void tripleDesMatchesSp80067() throws Exception {
        byte[] key = hex("0123456789abcdef" + "23456789abcdef01" + "456789abcdef0123");
        roundTrip(new CodecStream(2, true, key), new CodecStream(2, false, key),
                "The qufck brown fox jump".getBytes("ISO-8859-1"),
                hex("a826fd8ce53b855f" + "cce21c8112256fe6" + "68d5c05dd9b6b900"), 8);
    }

    /** FIPS-197, appendix C.1: a licence key with the AES flag set. */
    @Test
    public void aesMatchesFips197() {
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        roundTrip(new CodecStream(0, true, key), new CodecStream(key, true),
                hex("00112233445566778899aabbccddeeff"),
                hex("69c4e0d86a7b0430d8cdb78070b4c55a"), 16);
    }
}
