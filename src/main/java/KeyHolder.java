import java.util.Random;

public final class KeyHolder {
    private KeySet primaryKey = null;
    private BytePair secondaryKey = null;
    public int keySize = 1024;
    public int variant = 0;

    public final void generateKeys() throws Exception {
        Pair keyPair = CurveKeyGenerator.generateKeyPair(new RandomizedItem(new FieldElement(17L), new Random(System.currentTimeMillis()), this.keySize, 100), this.variant);
        PrivateKeyParts priv = (PrivateKeyParts) keyPair.second;
        PublicKeyParts pub = (PublicKeyParts) keyPair.first;
        this.primaryKey = new KeySet(priv.prime.getValue(), priv.base.getValue(), priv.exponent.getValue(), priv.coeffA.getValue(), priv.coeffB.getValue(), priv.order.getValue(), priv.cofactor.getValue(), priv.seed.getValue());
        this.secondaryKey = new BytePair(pub.prime.getValue(), pub.base.getValue());
    }

    public final KeySet getPrimaryKey() {
        return this.primaryKey;
    }

    public final BytePair getSecondaryKey() {
        return this.secondaryKey;
    }
}
