/**
 * Contract for a byte filter that reports input and output sizes, takes a listener with a flag,
 * and processes array slices.
 */
public interface StreamFilter {
    public abstract void setListener(boolean enabled, KeyParameters listener);

    public abstract int getInputSize();

    public abstract int getOutputSize();

    public abstract byte[] process(byte[] data, int offset, int length);
}
