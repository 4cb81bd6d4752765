import org.bouncycastle.crypto.engines.DESEngine;

/**
 * DES on 8-byte blocks with an 8-byte key; the key schedule and the block function are the
 * crypto library's.
 */
public class BlockCipher implements ByteTransform {
    /**
     * One engine is shared by every instance; each call hands in its own subkeys.
     */
    private static final Des des = new Des();

    private int[] workingKey;

    public void respond(boolean encrypt, KeyParameters params) {
        if (!(params instanceof ByteSource)) {
            // Any other key type is refused with code 60.
            throw new CryptoException(60);
        }
        workingKey = prepareKey(encrypt, ((ByteSource) params).data);
    }

    public int isReady() {
        // DES block size in bytes.
        return 8;
    }

    public int transform(byte[] input, int inOff, byte[] output, int outOff) {
        process(workingKey, input, inOff, output, outOff);
        return 8;
    }

    /**
     * The 32 subkeys for one direction of an 8-byte key.
     */
    public static int[] prepareKey(boolean encrypt, byte[] key) {
        // DES decrypts with the same block function and the subkeys in reverse order, which
        // encrypt false gives.
        return des.workingKey(encrypt, key);
    }

    /**
     * Runs one 8-byte block through the subkeys.
     */
    public static void process(int[] key, byte[] input, int inOff, byte[] output, int outOff) {
        des.block(key, input, inOff, output, outOff);
    }

    // opens the library's key schedule and block function, which it keeps protected
    private static final class Des extends DESEngine {
        final int[] workingKey(boolean encrypt, byte[] key) {
            return generateWorkingKey(encrypt, key);
        }

        final void block(int[] key, byte[] input, int inOff, byte[] output, int outOff) {
            desFunc(key, input, inOff, output, outOff);
        }
    }
}
