/**
 * An RSA private key with its Chinese remainder parts; exponent is the private exponent.
 */
public final class RsaCrtKey extends RsaKey {
    /**
     * Kept apart, because the inherited exponent holds the private one.
     */
    public FieldElement publicExponent;
    public FieldElement p;
    public FieldElement q;
    public FieldElement dP;
    public FieldElement dQ;
    public FieldElement qInv;

    public RsaCrtKey(FieldElement modulus, FieldElement publicExponent, FieldElement privateExponent,
            FieldElement p, FieldElement q, FieldElement dP, FieldElement dQ, FieldElement qInv) {
        // Always a private key, and the parent gets the private exponent.
        super(true, modulus, privateExponent);
        this.publicExponent = publicExponent;
        this.p = p;
        this.q = q;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }
}
