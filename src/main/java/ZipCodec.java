import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES on 16-byte blocks with the whole key (16, 24 or 32 bytes), handed on to the crypto
 * library's engine.
 */
public final class ZipCodec implements ByteTransform {
    private AESEngine aes = new AESEngine();

    public final void respond(boolean encrypt, KeyParameters params) {
        // Only a ByteSource carries raw key bytes; any other parameter type fails before the
        // engine is initialised.
        if (!(params instanceof ByteSource)) {
            throw new CryptoException(60);
        }
        aes.init(encrypt, new KeyParameter(((ByteSource) params).data));
    }

    /**
     * One transform call always handles exactly this many bytes.
     */
    public final int isReady() {
        return 16;
    }

    public final int transform(byte[] input, int inOff, byte[] output, int outOff) {
        // Returns the number of bytes processed, 16 for each AES block.
        return aes.processBlock(input, inOff, output, outOff);
    }
}
