/*
 * Checks FileMetadata against small audio files built byte by byte in memory: an MP3 that starts
 * with an ID3v2.3 tag, and a PCM WAV file. The static helpers build the pieces: frame and text
 * make tag frames, and le writes the WAV header fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FileMetadataTest {

    /**
     * Frame header: a 4-byte id, a 4-byte big-endian size with only the low two bytes set (so the
     * body must stay under 65536 bytes), then two zero flag bytes.
     */
    static void frame(ByteArrayOutputStream out, String id, byte[] body) throws Exception {
        out.write(id.getBytes("ISO-8859-1"));
        out.write(new byte[] {0, 0, (byte) (body.length >> 8), (byte) body.length, 0, 0});
        out.write(body);
    }

    /**
     * The first body byte is the ID3 text encoding: 0 for Latin-1, 1 for UTF-16. Java's "UTF-16"
     * charset puts a byte-order mark first.
     */
    static byte[] text(int encoding, String value, String charset) throws Exception {
        byte[] b = value.getBytes(charset);
        byte[] body = new byte[b.length + 1];
        body[0] = (byte) encoding;
        System.arraycopy(b, 0, body, 1, b.length);
        return body;
    }

    /**
     * Writes the low bytes first, as RIFF needs; out.write keeps only the low 8 bits of each
     * shift.
     */
    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** An MP3 with an ID3v2.3 tag: text frames in Latin-1 and UTF-16, and a front cover. */
    @Test
    public void readsId3v2Tag() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", text(0, "Bar", "ISO-8859-1"));
        frame(frames, "TPE1", text(1, "Fo\u00f6", "UTF-16"));
        frame(frames, "TRCK", text(0, "3/12", "ISO-8859-1"));
        frame(frames, "TYER", text(0, "2004", "ISO-8859-1"));
        frame(frames, "TCON", text(0, "17", "ISO-8859-1"));
        frame(frames, "TLEN", text(0, "185999", "ISO-8859-1"));
        frame(frames, "APIC", new byte[] {0, 'i', 'm', 'a', 'g', 'e', '/', 'p', 'n', 'g', 0, 3, 0, 1, 2, 3, 4});
        byte[] body = frames.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Tag header: "ID3", version 3.0, no flags, then a four-byte size with 7 bits per byte.
        // Only the last two bytes are filled, so the frames must stay under 16384 bytes; a
        // 200-byte body is written as 1, 72.
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (body.length >> 7), (byte) (body.length & 127)});
        file.write(body);
        // Four bytes after the tag; the last two asserts expect sourceIndex eight bytes before the
        // end of the data and sourceCount 4.
        file.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
        byte[] data = file.toByteArray();

        FileMetadata tags = new FileMetadata(new ByteArrayInputStream(data), -1);
        assertTrue(tags.valid);
        assertEquals("Bar", tags.title);
        assertEquals("Fo\u00f6", tags.artist);
        assertEquals("3/12", tags.trackNumber);
        assertEquals(1072915200000L, tags.date);
        // A numeric genre comes back wrapped in parentheses.
        assertEquals("(17)", tags.genre);
        // TLEN already holds milliseconds, so it comes back as it is.
        assertEquals(185999, tags.durationMs);
        assertEquals(data.length - 4 - 4, tags.sourceIndex);
        assertEquals(4, tags.sourceCount);
    }

    /** A WAV file's duration comes from its byte rate and the size of its data chunk. */
    @Test
    public void readsWaveDuration() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("RIFF".getBytes("ISO-8859-1"));
        // The RIFF size is the file length minus 8: a 36-byte header after it, plus 4000 data
        // bytes.
        le(file, 36 + 4000, 4);
        file.write("WAVEfmt ".getBytes("ISO-8859-1"));
        le(file, 16, 4);
        le(file, 1, 2);
        le(file, 1, 2);
        // PCM, mono, 8000 samples per second, 8000 bytes per second, 1-byte blocks, 8 bits per
        // sample.
        le(file, 8000, 4);
        le(file, 8000, 4);
        le(file, 1, 2);
        le(file, 8, 2);
        file.write("data".getBytes("ISO-8859-1"));
        le(file, 4000, 4);
        file.write(new byte[4000]);

        // Here the stream length is passed, where the MP3 test passes -1.
        FileMetadata tags = new FileMetadata(new ByteArrayInputStream(file.toByteArray()), file.size());
        assertTrue(tags.valid);
        // 4000 data bytes at 8000 bytes per second last 0.5 s, which is 500 ms.
        assertEquals(500, tags.durationMs);
    }
}
