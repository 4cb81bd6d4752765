/**
 * Computes SHA-1 over data that the ByteBlockDigest base class feeds in four bytes at a time,
 * producing a 20-byte digest. processBlock packs each group into the next word of a 16-word block
 * and calls complete when the block fills. processLength places the 64-bit length in the last two
 * words. digestInto runs the base class's finish, writes the five state words big-endian and
 * resets for the next message.
 */
public final class Sha1Digest extends ByteBlockDigest {

    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    private int stateE;

    /**
     * Sixteen message words plus room for the 64 expanded ones; wordCount counts only the first
     * sixteen.
     */
    private int[] words = new int[80];
    private int wordCount;

    public Sha1Digest() {
        reset();
    }

    public static int getDigestLength() {
        return 20;
    }

    /**
     * Takes four bytes, big-endian: bytes 0x01 0x02 0x03 0x04 give word 0x01020304.
     */
    public final void processBlock(byte[] data, int offset) {
        words[wordCount++] = (data[offset] & 255) << 24
                         | (data[offset + 1] & 255) << 16
                         | (data[offset + 2] & 255) << 8
                         | data[offset + 3] & 255;
        if (wordCount == 16) {
            complete();
        }
    }

    private static void writeIntBigEndian(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    public final void processLength(long length) {
        // With 15 words already used, words 14 and 15 are not free, so that block is compressed
        // first and the length goes into a fresh block.
        if (wordCount > 14) {
            complete();
        }
        words[14] = (int) (length >>> 32);
        // The low 32 bits; the high word goes first, in big-endian order.
        words[15] = (int) (length & ~0);
    }

    public final int digestInto(byte[] out, int offset) {
        finish();
        writeIntBigEndian(stateA, out, offset);
        writeIntBigEndian(stateB, out, offset + 4);
        writeIntBigEndian(stateC, out, offset + 8);
        writeIntBigEndian(stateD, out, offset + 12);
        writeIntBigEndian(stateE, out, offset + 16);
        reset();
        return 20;
    }

    public final void reset() {
        super.reset();
        stateA = 1732584193;
        stateB = -271733879;
        stateC = -1732584194;
        stateD = 271733878;
        stateE = -1009589776;
        wordCount = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }

    private static int choose(int x, int y, int z) {
        return x & y | ~x & z;
    }

    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private static int majority(int x, int y, int z) {
        return x & y | x & z | y & z;
    }

    private static int rotateLeft(int value, int amount) {
        // Bits shifted out of the top come back at the bottom: rotating 0x80000001 left by 1 gives
        // 0x00000003.
        return value << amount | value >>> 32 - amount;
    }

    /**
     * Expands 16 words to 80, runs four groups of 20 steps using choose, parity, majority and
     * parity again, adds the result into the state, and clears the words for the next block.
     */
    public final void complete() {
        for (int i = 16; i <= 79; i++) {
            words[i] = rotateLeft(words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16], 1);
        }

        int a = stateA;
        int b = stateB;
        int c = stateC;
        int d = stateD;
        int e = stateE;
        int tmp;
        for (int i = 0; i <= 19; i++) {
            tmp = rotateLeft(a, 5) + choose(b, c, d) + e + words[i] + 1518500249;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = tmp;
        }

        for (int i = 20; i <= 39; i++) {
            tmp = rotateLeft(a, 5) + parity(b, c, d) + e + words[i] + 1859775393;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = tmp;
        }

        for (int i = 40; i <= 59; i++) {
            tmp = rotateLeft(a, 5) + majority(b, c, d) + e + words[i] - 1894007588;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = tmp;
        }

        for (int i = 60; i <= 79; i++) {
            tmp = rotateLeft(a, 5) + parity(b, c, d) + e + words[i] - 899497514;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = tmp;
        }

        // These additions wrap modulo 2^32, as Java int arithmetic does.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;
        stateE += e;
        wordCount = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }
}
