/**
 * Builds an RSA-style key pair from the bit count and the value held in rng.target. The first
 * factor gets half the bits rounded up and the second gets the rest, so a count of 1025 gives 513
 * and 512. Both factor draws must pass the same gcd check against r, and the second is drawn again
 * while it equals the first. If the product's bit length misses the count by more than tolerance,
 * the inner loop breaks and a fresh first factor is drawn. The accepted factors, their product, r
 * and values derived from them fill both returned keys. rng must also be a RandomSource2, because
 * it is cast to one.
 */
public final class CurveKeyGenerator {
    public static Pair generateKeyPair(RandomizedItem rng, int tolerance) {
        int f0 = (rng.count + 1) / 2;
        int f1 = rng.count - f0;
        FieldElement r = rng.target;
        while (true) {
            FieldElement f0v = new FieldElement(f0, rng.index, ((RandomSource2) rng).random);
            // A candidate is retried until it minus one shares no factor with r.
            if (!r.gcd(f0v.subtract(FieldElement.ONE)).equals(FieldElement.ONE)) {
                continue;
            } else {
                while (true) {
                    FieldElement f1v = new FieldElement(f1, rng.index, ((RandomSource2) rng).random);
                    if (r.gcd(f1v.subtract(FieldElement.ONE)).equals(FieldElement.ONE)) {
                        if (!f0v.equals(f1v)) {
                            FieldElement fMult = f0v.multiply(f1v);
                            // The product must land within tolerance of the target bit length;
                            // otherwise a new first factor is drawn and the search
                            // continues.
                            if (Math.abs(fMult.bitLength() - rng.count) <= tolerance) {
                                FieldElement fq0 = f0v.subtract(FieldElement.ONE);
                                FieldElement fq1 = f1v.subtract(FieldElement.ONE);
                                FieldElement fk = r.invert(fq0.multiply(fq1));
                                FieldElement fkPlus1 = fk.subtract(fq0);
                                FieldElement fkPlus2 = fk.subtract(fq1);
                                FieldElement fL = f1v.invert(f0v);
                                return new Pair(new RsaKey(false, fMult, r), new RsaCrtKey(fMult, r, fk, f0v, f1v, fkPlus1, fkPlus2, fL));
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
