import java.io.IOException;
import java.io.OutputStream;

/**
 * A base class for delegating output streams.
 */
public abstract class DelegatingOutputStream extends OutputStream {
    /** The OutputStream all calls are passed on to. */
    private OutputStream out = null;

    // CONSTRUCTORS

    /**
     * Create a new DelegatingOutputStream that talks to the specified OutputStream.
     * @param out The OutputStream we eventually want to write to.
     * @throws IOException If an I/O error occurs.
     */
    public DelegatingOutputStream(final OutputStream out) throws IOException {
        super();
        this.out = out;
    }

    // "PUBLIC" METHODS

    /**
     * Close the stream.
     * @see OutputStream#close
     */
    public void close() throws IOException {
        out.close();
    }

    /**
     * Flush the stream.
     * @see OutputStream#flush
     */
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Write to the stream.
     * @see OutputStream#write
     */
    public void write(byte[] obuf) throws IOException {
        out.write(obuf);
    }

    /**
     * Write to the stream.
     * @see OutputStream#write
     */
    public void write(byte[] obuf, int offset, int len) throws IOException {
        out.write(obuf, offset, len);
    }

    /**
     * Write to the stream.
     * @see OutputStream#write
     */
    public void write(int b) throws IOException {
        out.write(b);
    }

} // end class DelegatingOutputStream
