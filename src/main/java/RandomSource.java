import java.security.SecureRandom;

/**
 * Random bytes for padding, from the runtime's secure generator.
 */
public final class RandomSource {
    /**
     * One generator per instance, reused by every call.
     */
    private SecureRandom random = new SecureRandom();

    public final void fill(byte[] bytes) {
        random.nextBytes(bytes);
    }

    public final int nextInt() {
        return random.nextInt();
    }
}
