/**
 * RSA with PKCS#1 padding on one block: a public key encrypts, a private key decrypts.
 */
public final class KeyCipher {
    private PaddedCipher cipher = new PaddedCipher(new RsaNoPaddingCipher());

    public KeyCipher(KeySet privateKey) {
        byte[][] k = privateKey.getKeys();
        // The eight parts go in the order KeySet lists them; false sets the cipher to decrypt.
        cipher.setListener(false, new RsaCrtKey(new FieldElement(1, k[0]), new FieldElement(1, k[1]),
                new FieldElement(1, k[2]), new FieldElement(1, k[3]), new FieldElement(1, k[4]),
                new FieldElement(1, k[5]), new FieldElement(1, k[6]), new FieldElement(1, k[7])));
    }

    /**
     * left holds the modulus, right the public exponent.
     */
    public KeyCipher(BytePair publicKey) {
        // true sets the cipher to encrypt; the key is built from the modulus and the public
        // exponent only.
        cipher.setListener(true, new RsaKey(false, new FieldElement(1, publicKey.left), new FieldElement(1, publicKey.right)));
    }

    public final byte[] transform(byte[] data) {
        // The whole array is handed over as a single block.
        return cipher.process(data, 0, data.length);
    }
}
