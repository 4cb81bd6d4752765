/**
 * An RSA key: the modulus and one exponent (public, or private for a private key).
 */
public class RsaKey extends CipherParams {
    public FieldElement modulus;
    public FieldElement exponent;

    /**
     * isPrivate tells whether exponent is the public or the private exponent.
     */
    public RsaKey(boolean isPrivate, FieldElement modulus, FieldElement exponent) {
        super(isPrivate);
        this.modulus = modulus;
        this.exponent = exponent;
    }
}
