/*
 * Checks the program's Sha1Digest against two known digests. sha1() feeds the text's bytes in one
 * write, fills a buffer sized by getDigestLength and turns it into lowercase hex with hex().
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Sha1DigestTest {

    static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // OR-ing with 256 always gives three hex digits, so substring(1) keeps two with a
            // leading zero. For example, 0x0a becomes 0x10a, then "10a", then "0a".
            sb.append(Integer.toHexString((b[i] & 255) | 256).substring(1));
        }
        return sb.toString();
    }

    static String sha1(String text) throws Exception {
        Sha1Digest digest = new Sha1Digest();
        byte[] data = text.getBytes("ISO-8859-1");
        digest.writeBytes(data, 0, data.length);
        byte[] out = new byte[Sha1Digest.getDigestLength()];
        digest.digestInto(out, 0);
        return hex(out);
    }

    /** FIPS 180 test vectors: one block, and a message whose length spills into a second block. */
    @Test
    public void digestMatchesPublishedVectors() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"));
        // The 56 bytes plus the padding byte and the 8-byte length exceed 64, which forces a
        // second block.
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                sha1("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
    }
}
