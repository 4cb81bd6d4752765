import java.math.BigInteger;
import java.util.Random;

/**
 * An immutable whole number of any size, handed on to BigInteger. magnitude holds the absolute
 * value as big-endian 32-bit words, as the prime sieve reads it.
 */
public final class FieldElement {
    public static final FieldElement ONE = new FieldElement(BigInteger.ONE);

    public final int[] magnitude;
    private final BigInteger value;

    private FieldElement(BigInteger value) {
        this.value = value;
        BigInteger abs = value.abs();
        // One word per 32 bits, rounded up: 33 bits give 2 words, and zero gives none.
        magnitude = new int[(abs.bitLength() + 31) / 32];
        // Filled from the last word back, taking the low 32 bits each time, so word 0 is the most
        // significant: 2^32 + 5 gives { 1, 5 }. A negative value stores its absolute value; the
        // sign lives only in value.
        for (int i = magnitude.length - 1; i >= 0; i--) {
            magnitude[i] = abs.intValue();
            abs = abs.shiftRight(32);
        }
    }

    public FieldElement(long value) {
        this(BigInteger.valueOf(value));
    }

    /**
     * The magnitude bytes (big-endian) with the given sign (-1, 0 or 1).
     */
    public FieldElement(int signum, byte[] magnitude) {
        // BigInteger throws NumberFormatException for a signum outside -1..1, or for 0 with a
        // non-zero magnitude.
        this(new BigInteger(signum, magnitude));
    }

    public FieldElement(NumberBase number, int sign) {
        this(sign < 0 ? number.toBig().negate() : number.toBig());
    }

    /**
     * A probable prime of exactly bits bits; certainty as in isProbablePrime.
     */
    public FieldElement(int bits, int certainty, Random random) {
        // Below 95 bits, BigInteger's own prime search is used.
        this(bits < 95 ? new BigInteger(bits, certainty, random) : largePrime(bits, certainty, random));
    }

    // the odd numbers above a random even base are sieved of small factors, the rest tested
    private static BigInteger largePrime(int bits, int certainty, Random random) {
        // 1024 bits give 51 * 64 = 3264.
        int searchLength = bits / 20 * 64;
        while (true) {
            // The top bit is set so the base has exactly bits bits, and bit 0 is cleared so it is
            // even.
            FieldElement base = new FieldElement(new BigInteger(bits, random).setBit(bits - 1).clearBit(0));
            FieldElement candidate = new PrimeSieve(base, searchLength).findMatch(base, certainty);
            // A match found above the base can carry into one more bit; then another base is
            // tried.
            if (candidate != null && candidate.bitLength() == bits) {
                return candidate.value;
            }
        }
    }

    public static FieldElement valueOf(long value) {
        return new FieldElement(BigInteger.valueOf(value));
    }

    public final FieldElement add(FieldElement other) {
        return new FieldElement(value.add(other.value));
    }

    public final FieldElement subtract(FieldElement other) {
        return new FieldElement(value.subtract(other.value));
    }

    public final FieldElement multiply(FieldElement other) {
        return new FieldElement(value.multiply(other.value));
    }

    public final FieldElement divide(FieldElement other) {
        // Rounds toward zero; a zero divisor throws ArithmeticException.
        return new FieldElement(value.divide(other.value));
    }

    /**
     * Remainder of the division, with the sign of this number.
     */
    public final FieldElement remainder(FieldElement other) {
        // -7 remainder 3 is -1, while -7 mod 3 is 2.
        return new FieldElement(value.remainder(other.value));
    }

    /**
     * This number modulo m, never negative.
     */
    public final FieldElement mod(FieldElement m) {
        return new FieldElement(value.mod(m.value));
    }

    public final FieldElement modPow(FieldElement exponent, FieldElement m) {
        return new FieldElement(value.modPow(exponent.value, m.value));
    }

    /**
     * The inverse of this number modulo m.
     */
    public final FieldElement invert(FieldElement m) {
        // Throws ArithmeticException when m is not positive or no inverse exists.
        return new FieldElement(value.modInverse(m.value));
    }

    public final FieldElement gcd(FieldElement other) {
        return new FieldElement(value.gcd(other.value));
    }

    /**
     * Bits in the shortest two's complement form, without the sign bit.
     */
    public final int bitLength() {
        return value.bitLength();
    }

    public final boolean isProbablePrime(int certainty) {
        return value.isProbablePrime(certainty);
    }

    /**
     * Two's complement bytes, big-endian, with a sign bit (so a leading zero byte may come first).
     */
    public final byte[] toBytes() {
        return value.toByteArray();
    }

    public final boolean equals(Object other) {
        return other instanceof FieldElement && value.equals(((FieldElement) other).value);
    }

    public final int hashCode() {
        return value.hashCode();
    }

    public final String toString() {
        return value.toString();
    }
}
