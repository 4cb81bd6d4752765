import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * MD5, handed on to the crypto library's digest.
 */
public final class HashDigest {
    private MD5Digest md5 = new MD5Digest();

    public static int getDigestSize() {
        // MD5 always gives 16 bytes, so out needs that much room past the offset given to doFinal.
        return 16;
    }

    public final void update(byte[] data, int offset, int length) {
        md5.update(data, offset, length);
    }

    /**
     * Writes the 16-byte digest at offset and resets; returns the byte count.
     */
    public final int doFinal(byte[] out, int offset) {
        return md5.doFinal(out, offset);
    }
}
