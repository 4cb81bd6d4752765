/*
 * Decodes an HTTP chunked transfer body from an underlying stream and returns only the data bytes.
 * Both read methods call readChunkHeader whenever chunkRead has caught up with chunkSize. That
 * call parses the next hex size line and resets both counters. A zero size or any framing error
 * sets finished, so every later read returns -1.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream {
    private InputStream source;
    private int chunkSize = 0;
    private int chunkRead = 0;
    private boolean finished = false;
    /**
     * True until the first header has been parsed, because the first size line has no chunk data
     * before it and so no CRLF is expected ahead of it.
     */
    private boolean firstChunk = true;

    public ChunkedInputStream(SocketConnection2 connection, InputStream source) {
        this.source = source;
    }

    private void readChunkHeader() throws IOException {
        this.chunkSize = 0;
        this.chunkRead = 0;
        if (this.finished) {
            return;
        }

        // From the second chunk on, the CRLF that closes the previous chunk's data must come
        // first; anything else ends the stream with an error.
        if (!this.firstChunk) {
            if (this.source.read() != '\r' || this.source.read() != '\n') {
                this.finished = true;
                throw new IOException("invalid chunk end");
            }
        } else {
            this.firstChunk = false;
        }

        StringBuffer sizeStr = new StringBuffer();
        int ch;
        boolean carriageReturn = false;
        while ((ch = this.source.read()) != -1) {
            char c = (char) (ch & 255);
            // A carriage return is dropped and only sets a flag, so that a following newline ends
            // the line; a character other than newline after it is appended and leaves the flag
            // set.
            if (c == '\r') {
                carriageReturn = true;
                continue;
            }
            if (carriageReturn && c == '\n') {
                String sizeText = sizeStr.toString();
                // Chunk extensions after a semicolon are discarded before parsing, e.g. "1a;x=y"
                // parses "1a" as hex, giving a chunk of 26 bytes.
                int semicolon = sizeText.indexOf(59);
                if (semicolon != -1) {
                    sizeText = sizeText.substring(0, semicolon);
                }
                try {
                    this.chunkSize = Integer.parseInt(sizeText.trim(), 16);
                } catch (Exception ex) {
                    this.finished = true;
                    throw new IOException("invalid chunk size");
                }
                // A zero size marks the last chunk; any trailer lines after it are left unread.
                if (this.chunkSize == 0) {
                    this.finished = true;
                }
                return;
            }
            sizeStr.append(c);
        }

        // Reaching end of input before a complete size line ends the stream with an error.
        this.finished = true;
        throw new IOException("invalid chunk header");
    }

    public final void close() throws IOException {
        this.chunkRead = 0;
        this.chunkSize = 0;
        this.finished = true;
        this.source.close();
    }

    public final int read() throws IOException {
        if (this.chunkRead >= this.chunkSize) {
            this.readChunkHeader();
        }
        if (this.finished) {
            return -1;
        }
        int value = this.source.read();
        if (value == -1) {
            this.finished = true;
        } else {
            ++this.chunkRead;
        }
        return value;
    }

    public final int read(byte[] buf) throws IOException {
        return this.read(buf, 0, buf.length);
    }

    public final int read(byte[] buf, int offset, int length) throws IOException {
        if (this.chunkRead >= this.chunkSize) {
            this.readChunkHeader();
        }
        if (this.finished) {
            return -1;
        }
        // The request is capped at the bytes left in the current chunk, so one call never reads
        // into the CRLF that follows; with chunkSize 26 and chunkRead 20, at most 6 bytes are
        // read.
        int toRead = Math.min(length, this.chunkSize - this.chunkRead);
        int value = this.source.read(buf, offset, toRead);
        if (value == -1) {
            this.finished = true;
        } else {
            this.chunkRead += value;
        }
        return value;
    }

    public final int available() throws IOException {
        return this.source.available();
    }
}
