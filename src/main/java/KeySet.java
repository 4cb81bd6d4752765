/**
 * The eight parts of an RSA private key as bytes: modulus, public exponent, private exponent,
 * p, q, dP, dQ, qInv.
 */
public final class KeySet {
    private byte[][] keys;

    public KeySet(byte[][] keys) {
        // The caller's array is kept itself, so changes to it later reach KeyCipher.
        this.keys = keys;
    }

    public final byte[][] getKeys() {
        return keys;
    }
}
