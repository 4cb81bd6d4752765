import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A few small tagged WAV files (and a video file) for the phone's music folder, made on the spot:
 * the tests use them, and run.sh writes them into the emulator's file system with
 * {@code java -cp target/test-classes MusicFiles <folder>}.
 */
public final class MusicFiles {

    /** title, artist, album, genre, track number, seconds, tone in Hz */
    static final String[][] TRACKS = {
        {"Morning Light", "Anna Berg", "First Steps", "Pop", "1", "8", "440"},
        {"Second Wind", "Anna Berg", "First Steps", "Pop", "2", "7", "523"},
        {"Low Tide", "Coastline", "Harbour", "Jazz", "1", "6", "330"},
        {"Night Bus", "Coastline", "Harbour", "Jazz", "2", "9", "392"},
    };

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        folder.mkdirs();
        for (int i = 0; i < TRACKS.length; i++) {
            write(new File(folder, fileName(i)), wave(i));
        }
        write(new File(folder, "clip.3gp"), video(6));
    }

    /** A 3GPP file with its headers only, "ftyp" and "moov"/"mvhd" giving the duration; no frames. */
    static byte[] video(int seconds) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Box size 20 covers the size field, "ftyp", the "3gp4" brand, the minor version and one
        // compatible brand, four bytes each.
        be(out, 20);
        out.write("ftyp3gp4".getBytes("ISO8859_1"));
        be(out, 0);
        out.write("3gp4".getBytes("ISO8859_1"));
        // The moov size is its own 8-byte header plus the whole mvhd box below it.
        be(out, 8 + 108);
        out.write("moov".getBytes("ISO8859_1"));
        // mvhd size 108 = 8 header + 12 + 4 time scale + 4 duration + 80 trailing bytes.
        be(out, 108);
        out.write("mvhd".getBytes("ISO8859_1"));
        out.write(new byte[12]);  // version 0, flags, creation and modification times
        be(out, 1000);            // time scale
        // In milliseconds, because the time scale is 1000 per second; for example, 6 seconds gives
        // 6000.
        be(out, seconds * 1000);  // duration
        out.write(new byte[80]);
        return out.toByteArray();
    }

    static String fileName(int i) {
        return TRACKS[i][1] + " - " + TRACKS[i][0] + ".wav";
    }

    /** 8 kHz mono 8-bit PCM tone with an "id3 " chunk holding an ID3v2.3 tag. */
    static byte[] wave(int i) throws IOException {
        String[] t = TRACKS[i];
        int rate = 8000;
        // One byte per sample, so 8 seconds gives 64000 data bytes.
        int samples = rate * Integer.parseInt(t[5]);
        int hz = Integer.parseInt(t[6]);
        byte[] tag = id3(new String[] {"TIT2", t[0], "TPE1", t[1], "TALB", t[2], "TCON", t[3], "TRCK", t[4], "TYER", "2009"});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes("ISO8859_1"));
        // The RIFF size counts everything after this field: "WAVE", the fmt chunk (8 + 16), the
        // data chunk (8 + samples) and the id3 chunk (8 + tag).
        le(out, 4 + 8 + 16 + 8 + samples + 8 + tag.length);
        out.write("WAVEfmt ".getBytes("ISO8859_1"));
        le(out, 16);
        // Two little-endian 16-bit fields in one int: format tag 1, then channel count 1.
        le(out, 1 | 1 << 16);  // PCM, mono
        le(out, rate);
        le(out, rate);         // byte rate
        le(out, 1 | 8 << 16);  // block align 1, 8 bits
        out.write("data".getBytes("ISO8859_1"));
        le(out, samples);
        for (int s = 0; s < samples; s++) {
            // 8-bit PCM is unsigned with silence at 128; an amplitude of 40 keeps samples within
            // 88 to 168.
            out.write(128 + (int) (40 * Math.sin(2 * Math.PI * hz * s / rate)));
        }
        out.write("id3 ".getBytes("ISO8859_1"));
        le(out, tag.length);
        out.write(tag);
        return out.toByteArray();
    }

    private static byte[] id3(String[] frames) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int f = 0; f < frames.length; f += 2) {
            byte[] text = frames[f + 1].getBytes("ISO8859_1");
            body.write(frames[f].getBytes("ISO8859_1"));
            // The frame size counts the encoding byte as well as the text, so "Pop" gives 4.
            be(body, text.length + 1);
            body.write(new byte[] {0, 0, 0});  // flags, encoding ISO-8859-1
            body.write(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "ID3", version 3.0, no flags.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0});
        int n = body.size();  // synchsafe size
        // Synchsafe: 7 bits per byte. A body of 200 bytes is written as 0, 0, 1, 72.
        out.write(new byte[] {(byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127)});
        body.writeTo(out);
        // Padded to an even length, so the id3 chunk needs no RIFF pad byte and the size written
        // in wave stays exact.
        if (out.size() % 2 == 1) {
            out.write(0);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so shifting alone picks each
        // byte.
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void be(ByteArrayOutputStream out, int v) {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
