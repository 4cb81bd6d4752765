public final class ByteSource implements KeyParameters {
    public byte[] data;

    public ByteSource(byte[] source) {
        this(source, 0, source.length);
    }

    private ByteSource(byte[] source, int offset, int length) {
        // Keeps its own copy, so later changes to the source array do not affect it.
        this.data = new byte[length];
        System.arraycopy(source, offset, this.data, 0, length);
    }
}
