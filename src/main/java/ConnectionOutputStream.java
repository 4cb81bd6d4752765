/*
 * Passes writes straight to the socket output stream of a SocketConnection2. Closing it flushes
 * and, while the owner is still in state 0, reads the response headers so the connection can be
 * queried afterwards.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class ConnectionOutputStream extends OutputStream {
    private OutputStream out;
    private final SocketConnection2 owner;

    public ConnectionOutputStream(SocketConnection2 owner, OutputStream out) {
        this.owner = owner;
        this.out = out;
    }

    public final void close() throws IOException {
        this.out.flush();
        // Any state other than 0 means the response was already read or the connection closed; the
        // underlying stream itself is left open here.
        if (SocketConnection2.stateOf(this.owner) != 0) {
            throw new IOException("output error");
        }
        SocketConnection2.readResponseOf(this.owner);
    }

    public final void write(int b) throws IOException {
        this.out.write(b);
    }

    public final void write(byte[] b) throws IOException {
        this.out.write(b);
    }

    public final void write(byte[] b, int offset, int length) throws IOException {
        this.out.write(b, offset, length);
    }

    public final void flush() throws IOException {
        this.out.flush();
    }
}
