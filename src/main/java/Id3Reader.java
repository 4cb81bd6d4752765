import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes of a tag from a file stream and counts the raw file position. With unsync set,
 * the ID3v2 unsynchronisation is undone on the way: a 0x00 that follows 0xFF is dropped.
 */
public final class Id3Reader {

    // whether the ID3v1 tag at the end of a file is read too
    static boolean parseId3v1 = true;

    private final InputStream in;
    public long position;
    // bytes handed out, after unsynchronisation is undone
    public long count;
    public boolean unsync;
    private int last = -1;

    public Id3Reader(InputStream in) {
        this.in = in;
    }

    public static void setParseId3v1(boolean enabled) {
        parseId3v1 = enabled;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        // position counts every raw byte, dropped ones included; count leaves the dropped ones
        // out.
        position++;
        // After FF 00 drops the 00, last is cleared, so FF 00 00 reads as FF 00 and the second 00
        // stays.
        if (unsync && last == 0xFF && b == 0) {
            last = -1;
            return read();
        }
        last = b;
        count++;
        return b;
    }

    public void readFully(byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            // Byte by byte under unsync, so a pair split across two reads is still caught.
            if (unsync) {
                buffer[done++] = (byte) read();
                continue;
            }
            // A stream may return fewer bytes than asked, so the loop runs until the buffer is
            // full.
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
            position += n;
            count += n;
        }
    }

    /** Undoes unsynchronisation in place and returns the new length: FF 00 becomes FF. */
    public static int resync(byte[] data, int length) {
        int n = 0;
        // previous starts at 0, so a leading 00 is kept; a FF at the end of an earlier buffer is
        // not seen.
        int previous = 0;
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            if (!(b == 0 && previous == 0xFF)) {
                // n never passes i, so writing in place overwrites only bytes already read.
                data[n++] = (byte) b;
            }
            previous = b;
        }
        return n;
    }

    /** Big-endian number of count bytes; synchsafe takes 7 bits a byte. */
    public int readInt(int count, boolean synchsafe) throws IOException {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Synchsafe example: 00 00 02 01 gives 2 * 128 + 1 = 257. Four synchsafe bytes fill 28
            // bits.
            value = synchsafe ? (value << 7) | (read() & 0x7F) : (value << 8) | read();
        }
        return value;
    }

    /** Little-endian 4-byte number, as in RIFF headers. */
    public long readLittleEndian() throws IOException {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            // Example: 01 02 00 00 gives 0x0201 = 513. Shifting as long keeps a top byte of FF
            // positive.
            value |= (long) read() << (8 * i);
        }
        return value;
    }

    /** Skips count raw bytes. */
    public void skip(long count) throws IOException {
        // Forgets the last byte, so a 00 after the skip is not taken as the second half of an FF
        // 00 pair.
        last = -1;
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 before the end; one read tells the end of the stream from a stall.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            // Skipped bytes move position but not count.
            position += skipped;
            count -= skipped;
        }
    }
}
