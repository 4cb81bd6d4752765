import java.math.BigInteger;

/**
 * A changeable non-negative whole number: big-endian 32-bit words, the number filling
 * words[top] to words[top + length - 1]. The arithmetic is handed on to BigInteger.
 */
public class NumberBase {
    public int[] words;
    public int top;
    public int length;

    public NumberBase() {
        // Zero: one word and length 0, so toBig gives 0.
        words = new int[1];
    }

    public NumberBase(int value) {
        // The value is read as an unsigned word, so -1 stands for 2^32 - 1.
        words = new int[] { value };
        length = 1;
    }

    /**
     * Takes a copy of the magnitude words (most significant first).
     */
    public final void set(int[] magnitude) {
        words = new int[magnitude.length];
        System.arraycopy(magnitude, 0, words, 0, magnitude.length);
        top = 0;
        length = magnitude.length;
    }

    /**
     * Divides by an unsigned divisor: the quotient goes into quotient, the remainder stays here
     * (in words[top]) and is returned.
     */
    public final int mod(int divisor, NumberBase quotient) {
        // The divisor is read unsigned, so -1 divides by 2^32 - 1; a 0 divisor throws
        // ArithmeticException.
        BigInteger[] qr = toBig().divideAndRemainder(BigInteger.valueOf(divisor & 0xffffffffL));
        quotient.setBig(qr[0]);
        setBig(qr[1]);
        // A zero remainder has length 0, but words[0] is still 0, so 0 is returned.
        return words[top];
    }

    /**
     * Adds the other number to this one.
     */
    public final void combine(NumberBase other) {
        setBig(toBig().add(other.toBig()));
    }

    /**
     * Puts the difference of the two numbers here (the smaller taken from the larger) and
     * returns 1, 0 or -1 as this number was larger, equal or smaller.
     */
    public final int scaleFactor(NumberBase other) {
        BigInteger a = toBig();
        BigInteger b = other.toBig();
        // Only the magnitude is kept and the sign goes to the return value: 3 and 5 store 2 and
        // return -1.
        setBig(a.subtract(b).abs());
        return a.compareTo(b);
    }

    final BigInteger toBig() {
        BigInteger value = BigInteger.ZERO;
        for (int i = top; i < top + length; i++) {
            // Masking keeps each word unsigned, so 0x80000000 adds 2^31 rather than a negative.
            value = value.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xffffffffL));
        }
        return value;
    }

    final void setBig(BigInteger value) {
        // Words needed: 33 bits give 2; zero gives 0 but is still backed by one word.
        length = (value.bitLength() + 31) / 32;
        words = new int[Math.max(length, 1)];
        top = 0;
        for (int i = length - 1; i >= 0; i--) {
            // The low word is filled last, which keeps the order big-endian.
            words[i] = value.intValue();
            value = value.shiftRight(32);
        }
    }
}
