/**
 * Finds a probable prime at or just above a large base number by sieving odd offsets. A shared
 * sieve of the small odd primes up to about 19200 is built once at class load, with bit i standing
 * for 2*i+1 and marked bits meaning composite. The public constructor takes each small prime p and
 * reduces base modulo p to get r. It then marks, in a new table of size bits, every offset where
 * base plus that offset is divisible by p, starting at p-r (made odd by adding p). findMatch walks
 * the unmarked bits in order, adding offset 2i+1 to base, and returns the first sum that passes
 * isProbablePrime at the given certainty, or null. For example, with p=3 and r=1 the start is 2,
 * made odd as 5, and base+5 is divisible by 3.
 */
public final class PrimeSieve {
    // bit i stands for the odd offset 2 * i + 1
    private long[] bits;
    private int limit;
    private static PrimeSieve sieve = new PrimeSieve();

    private PrimeSieve() {
        this.limit = 9600;
        this.bits = new long[wordIndex(this.limit - 1) + 1];
        this.mark(0);
        int index = 1;
        int step = 3;

        do {
            this.markMultiples(this.limit, index + step, step);
            index = this.nextUnmarked(this.limit, index + 1);
            step = 2 * index + 1;
        } while(index > 0 && step < this.limit);

    }

    public PrimeSieve(FieldElement base, int size) {
        this.bits = new long[wordIndex(size - 1) + 1];
        this.limit = size;
        int index;
        int prime = (index = sieve.nextUnmarked(sieve.limit, 0)) * 2 + 1;
        NumberBase remainder = new NumberBase();
        NumberBase scratch = new NumberBase();

        do {
            remainder.set(base.magnitude);
            remainder.mod(prime, scratch);
            int start;
            if ((start = prime - remainder.words[remainder.top]) % 2 == 0) {
                start += prime;
            }

            this.markMultiples(size, (start - 1) / 2, prime);
            prime = (index = sieve.nextUnmarked(sieve.limit, index + 1)) * 2 + 1;
        } while(index > 0);

    }

    private static int wordIndex(int bit) {
        return bit >>> 6;
    }

    private static long bitMask(int bit) {
        return 1L << (bit & 63);
    }

    private boolean isMarked(int bit) {
        int word = wordIndex(bit);
        return (this.bits[word] & bitMask(bit)) != 0L;
    }

    private void mark(int bit) {
        int word = wordIndex(bit);
        this.bits[word] |= bitMask(bit);
    }

    private int nextUnmarked(int end, int from) {
        if (from >= end) {
            return -1;
        } else {
            int bit = from;

            do {
                if (!this.isMarked(bit)) {
                    return bit;
                }

                ++bit;
            } while(bit < end - 1);

            return -1;
        }
    }

    private void markMultiples(int end, int start, int step) {
        for(; start < end; start += step) {
            this.mark(start);
        }

    }

    public final FieldElement findMatch(FieldElement base, int certainty) {
        int offset = 1;

        for(int word = 0; word < this.bits.length; ++word) {
            long free = ~this.bits[word];

            for(int bit = 0; bit < 64; ++bit) {
                FieldElement candidate;
                if ((free & 1L) == 1L && (candidate = base.add(FieldElement.valueOf((long)offset))).isProbablePrime(certainty)) {
                    return candidate;
                }

                free >>>= 1;
                offset += 2;
            }
        }

        return null;
    }
}
