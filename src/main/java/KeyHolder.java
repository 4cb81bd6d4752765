/*
 * Generates a key pair on request. The private half is kept as eight byte arrays (modulus, public
 * exponent, private exponent, p, q, dP, dQ, qInv) and the public half as modulus and exponent.
 * Both getters return null until generateKeys has run.
 */
import java.security.SecureRandom;

public final class KeyHolder {
    private KeySet primaryKey = null;
    private BytePair secondaryKey = null;
    public int keySize = 1024;
    public int variant = 0;

    public final void generateKeys() throws Exception {
        // keySize and variant must be set before this call, since they are read only here.
        Pair keyPair = CurveKeyGenerator.generateKeyPair(new RandomizedItem(new FieldElement(17L), new SecureRandom(), this.keySize, 100), this.variant);
        RsaCrtKey priv = (RsaCrtKey) keyPair.second;
        RsaKey pub = (RsaKey) keyPair.first;
        this.primaryKey = new KeySet(new byte[][] { priv.modulus.toBytes(), priv.publicExponent.toBytes(), priv.exponent.toBytes(), priv.p.toBytes(), priv.q.toBytes(), priv.dP.toBytes(), priv.dQ.toBytes(), priv.qInv.toBytes() });
        this.secondaryKey = new BytePair(pub.modulus.toBytes(), pub.exponent.toBytes());
    }

    public final KeySet getPrimaryKey() {
        return this.primaryKey;
    }

    public final BytePair getSecondaryKey() {
        return this.secondaryKey;
    }
}
