import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Tags of a music file: an ID3v2.3/2.4 tag at the start (or in the "id3 " chunk of a WAV file),
 * the ID3v1 tag at the end when Id3Reader.parseId3v1 is set (it fills only what ID3v2 left
 * null), and the duration of a WAV file from its header. sourceIndex and sourceCount give the
 * file offset and raw length of the cover picture; flagEnabled tells that those bytes are
 * unsynchronised.
 */
public final class FileMetadata {

    public boolean valid;
    public String artist;
    public String title;
    public String album;
    public String albumNumber;
    public long date = -1;
    public String genre;
    public String trackNumber;
    public long durationMs;
    public int sourceIndex = -1;
    public int sourceCount;
    public boolean flagEnabled;
    private int pictureType = -1;

    public FileMetadata(String path) {
        InputStream in = null;
        try {
            ResourceStore source = Application.getInstance().createSource(path);
            in = source.openInput();
            // The file size is fetched only when the ID3v1 tag is wanted.
            read(in, Id3Reader.parseId3v1 ? source.getSize() : -1);
        } catch (Exception e) {
            // On a failure, the fields read so far stay, and valid may still be false.
            Application.reportFailure(8101, e, path);
        } finally {
            close(in);
        }
    }

    // size is the file size, or -1 when the ID3v1 tag is not wanted
    FileMetadata(InputStream in, long size) throws IOException {
        read(in, size);
    }

    /**
     * The cover picture stored at offset in the file, or null when it cannot be read.
     */
    public static DataEvent createEntry(String path, int offset, int length, boolean unsync) {
        InputStream in = null;
        try {
            in = Application.getInstance().createSource(path).openInput();
            Id3Reader reader = new Id3Reader(in);
            // offset and length count raw file bytes, as readPicture noted them in sourceIndex and
            // sourceCount.
            reader.skip(offset);
            byte[] data = new byte[length];
            reader.readFully(data);
            if (unsync) {
                // Removing the inserted zero bytes shortens the data; only the first length bytes
                // are the picture.
                length = Id3Reader.resync(data, length);
            }
            return new DataEvent(path, data, 0, length);
        } catch (Exception e) {
            Application.reportFailure(8103, e, path);
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    private void read(InputStream stream, long size) throws IOException {
        Id3Reader in = new Id3Reader(stream);
        String magic = readId(in, 3);
        if (magic.equals("ID3")) {
            readId3v2(in);
        } else if (magic.equals("RIF") && in.read() == 'F') {
            readWave(in);
            // a WAV file keeps its tags in chunks, not at the end
            size = -1;
        }
        // The ID3v1 tag is read only when the reader has not passed it; a 5000-byte file has it at
        // 4872.
        if (size >= 128 && size - 128 >= in.position) {
            in.skip(size - 128 - in.position);
            readId3v1(in);
        }
    }

    private static String readId(Id3Reader in, int length) throws IOException {
        StringBuffer id = new StringBuffer();
        for (int i = 0; i < length; i++) {
            id.append((char) in.read());
        }
        return id.toString();
    }

    /**
     * Reads an ID3v2 tag whose "ID3" has just been read. Version 2.2 tags are skipped.
     */
    private void readId3v2(Id3Reader in) throws IOException {
        int version = in.read();
        in.read();
        int flags = in.read();
        // The tag size is syncsafe in every version and excludes the 10-byte header, so end is the
        // first byte after the tag.
        int tagSize = in.readInt(4, true);
        long end = in.position + tagSize;
        // Any other version, 2.2 included, leaves valid false and is skipped by size.
        if (version == 3 || version == 4) {
            valid = true;
            // version 2.3 unsynchronises the whole tag, and its frame sizes count the decoded bytes
            in.unsync = version == 3 && (flags & 0x80) != 0;
            if ((flags & 0x40) != 0) {
                int extendedSize = in.readInt(4, version == 4);
                // The extended header size counts its own 4 bytes in 2.4 but not in 2.3.
                skipData(in, version == 4 ? extendedSize - 4 : extendedSize);
            }
            // A frame is read only when its 10-byte header fits inside the tag.
            while (in.position + 10 <= end) {
                String id = readId(in, 4);
                // Frame sizes are syncsafe only in 2.4.
                int frameSize = in.readInt(4, version == 4);
                int frameFlags = in.readInt(2, false);
                if (id.charAt(0) == 0 || frameSize <= 0) {
                    // padding
                    break;
                }
                readFrame(in, id, version, flags, frameFlags, frameSize);
            }
        }
        in.unsync = false;
        // Unsynchronisation is switched off first, so this skip counts raw bytes; it also steps
        // over padding and unread frames.
        in.skip(end - in.position);
    }

    private void readFrame(Id3Reader in, String id, int version, int tagFlags, int frameFlags, int size) throws IOException {
        boolean frameUnsync = false;
        int extra = 0;
        boolean skip;
        // 2.3 frame flags: 0x80 compression, 0x40 encryption, 0x20 a grouping byte.
        if (version == 3) {
            // compressed or encrypted frames are not read; grouping adds a byte
            skip = (frameFlags & 0xC0) != 0;
            extra = (frameFlags & 0x20) != 0 ? 1 : 0;
        } else {
            // 2.4 frame flags: 0x08 compression, 0x04 encryption, 0x40 a grouping byte, 0x01 a
            // 4-byte data length, 0x02 unsynchronisation; the tag flag 0x80 applies it to every
            // frame.
            skip = (frameFlags & 0x0C) != 0;
            extra = ((frameFlags & 0x40) != 0 ? 1 : 0) + ((frameFlags & 0x01) != 0 ? 4 : 0);
            frameUnsync = (tagFlags & 0x80) != 0 || (frameFlags & 0x02) != 0;
        }
        // A frame smaller than its extra bytes is skipped as a whole.
        if (skip || size < extra) {
            skipData(in, size);
            return;
        }
        skipData(in, extra);
        size -= extra;
        if (id.equals("APIC")) {
            readPicture(in, version, size, frameUnsync);
        } else if (id.charAt(0) == 'T' && size <= 4096) {
            byte[] data = new byte[size];
            in.readFully(data);
            setText(id, decodeText(data, frameUnsync ? Id3Reader.resync(data, size) : size));
        } else {
            skipData(in, size);
        }
    }

    // skips count bytes of tag data, decoded ones when the whole tag is unsynchronised
    private static void skipData(Id3Reader in, long count) throws IOException {
        if (in.unsync) {
            for (long i = 0; i < count; i++) {
                in.read();
            }
        } else {
            in.skip(count);
        }
    }

    /**
     * Notes where the picture bytes lie. A front cover (type 3) wins over other pictures, else
     * the first one is kept.
     */
    private void readPicture(Id3Reader in, int version, int size, boolean frameUnsync) throws IOException {
        // position counts raw file bytes and count the decoded ones; 2.4 sizes count raw bytes,
        // 2.3 sizes decoded ones.
        long start = in.position;
        long decodedStart = in.count;
        if (frameUnsync) {
            in.unsync = true;
        }
        int encoding = in.read();
        String mimeType = readLatin1(in);
        int type = in.read();
        boolean wide = encoding == 1 || encoding == 2;
        // the description ends with a zero byte, or two in UTF-16
        while (true) {
            int b = in.read();
            if (wide) {
                // In UTF-16, both bytes of a pair must be zero to end the description.
                b |= in.read();
            }
            if (b == 0) {
                break;
            }
        }
        long pictureStart = in.position;
        // In 2.4 the size counts raw bytes, so the rest of the frame is skipped by raw position.
        if (version == 4) {
            in.unsync = false;
            in.skip(start + size - in.position);
        } else {
            skipData(in, size - (in.count - decodedStart));
        }
        // A MIME type of "-->" marks a link to the picture, not its bytes. A front cover replaces
        // an earlier picture unless that one was a front cover too.
        if (!mimeType.equals("-->") && (sourceIndex == -1 || type == 3 && pictureType != 3)) {
            sourceIndex = (int) pictureStart;
            // A raw count, unsynchronisation bytes included, as createEntry reads it.
            sourceCount = (int) (in.position - pictureStart);
            flagEnabled = version == 4 ? frameUnsync : in.unsync;
            pictureType = type;
        }
    }

    private static String readLatin1(Id3Reader in) throws IOException {
        StringBuffer text = new StringBuffer();
        int b;
        while ((b = in.read()) != 0) {
            text.append((char) b);
        }
        return text.toString();
    }

    /**
     * Text of a frame up to its first terminator, with the encoding byte first: 0 ISO-8859-1,
     * 1 UTF-16 with byte order mark, 2 UTF-16BE, 3 UTF-8. Empty text gives null.
     */
    private static String decodeText(byte[] data, int length) throws IOException {
        if (length < 1) {
            return null;
        }
        int encoding = data[0];
        StringBuffer text = new StringBuffer();
        if (encoding == 1 || encoding == 2) {
            boolean littleEndian = false;
            int i = 1;
            // A byte order mark of FF FE means little-endian, and any other mark is taken as
            // big-endian; encoding 2 has no mark.
            if (encoding == 1 && length >= 3) {
                littleEndian = (data[1] & 0xFF) == 0xFF && (data[2] & 0xFF) == 0xFE;
                i = 3;
            }
            // A trailing odd byte is dropped, and a zero character ends the text.
            for (; i + 1 < length; i += 2) {
                int c = littleEndian ? (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8 : (data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF);
                if (c == 0) {
                    break;
                }
                text.append((char) c);
            }
        } else {
            int end = 1;
            while (end < length && data[end] != 0) {
                end++;
            }
            if (encoding == 3) {
                // end - 1 bytes, leaving out the encoding byte and the terminator.
                text.append(new String(data, 1, end - 1, "UTF-8"));
            } else {
                for (int i = 1; i < end; i++) {
                    text.append((char) (data[i] & 0xFF));
                }
            }
        }
        String value = text.toString().trim();
        // Empty or all-blank text gives null, so setText keeps the earlier value.
        return value.length() > 0 ? value : null;
    }

    private void setText(String id, String value) {
        if (value == null) {
            return;
        }
        if (id.equals("TIT2")) {
            title = value;
        } else if (id.equals("TPE1")) {
            artist = value;
        } else if (id.equals("TALB")) {
            album = value;
        } else if (id.equals("TRCK")) {
            trackNumber = value;
        } else if (id.equals("TPOS")) {
            albumNumber = value;
        } else if (id.equals("TYER") || id.equals("TDRC")) {
            // TYER is the year in 2.3, TDRC the date in 2.4.
            date = parseDate(value);
        } else if (id.equals("TCON")) {
            genre = toGenre(value);
        } else if (id.equals("TLEN")) {
            try {
                // TLEN is in milliseconds; a value that is not a number is reported, and
                // durationMs stays as it was.
                durationMs = Long.parseLong(value);
            } catch (Exception e) {
                Application.reportException(8104, e);
            }
        }
    }

    /**
     * A bare number, "RX" or "CR" (as ID3v2.4 and ID3v1 give them) is put in parentheses, the
     * form that BaseEntry.getGenreEntries reads, e.g. "17" gives "(17)".
     */
    private static String toGenre(String value) {
        // An empty value is not a number and comes back unchanged, as do "(17)" and "Rock".
        boolean number = value.length() > 0;
        for (int i = 0; i < value.length(); i++) {
            number &= value.charAt(i) >= '0' && value.charAt(i) <= '9';
        }
        if (number || value.equals("RX") || value.equals("CR")) {
            return "(" + value + ")";
        }
        return value;
    }

    /**
     * "2004" or "2004-05-17..." as milliseconds at midnight GMT, or -1.
     */
    private static long parseDate(String value) {
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Starting at the epoch in GMT, any field not given stays at January 1, 00:00, so
            // "2004" gives 1072915200000.
            calendar.setTime(new Date(0));
            // A value shorter than 4 characters, or with no digits there, is reported and gives
            // -1.
            calendar.set(Calendar.YEAR, Integer.parseInt(value.substring(0, 4)));
            if (value.length() >= 7) {
                calendar.set(Calendar.MONTH, Integer.parseInt(value.substring(5, 7)) - 1);
            }
            if (value.length() >= 10) {
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(value.substring(8, 10)));
            }
            return calendar.getTime().getTime();
        } catch (Exception e) {
            Application.reportException(8105, e);
            return -1;
        }
    }

    /**
     * The 128-byte ID3v1(.1) tag: title, artist, album (30 bytes each), year (4), comment (30,
     * whose last byte is the track number when the one before it is zero) and a genre number.
     */
    private void readId3v1(Id3Reader in) throws IOException {
        if (!readId(in, 3).equals("TAG")) {
            return;
        }
        // The 128 bytes less the 3 of "TAG"; the offsets below count from after them.
        byte[] tag = new byte[125];
        in.readFully(tag);
        valid = true;
        if (title == null) {
            title = latin1(tag, 0, 30);
        }
        if (artist == null) {
            artist = latin1(tag, 30, 30);
        }
        if (album == null) {
            album = latin1(tag, 60, 30);
        }
        String year;
        if (date == -1 && (year = latin1(tag, 90, 4)) != null) {
            date = parseDate(year);
        }
        // ID3v1.1: when comment byte 28 is zero and byte 29 is not, byte 29 is the track number.
        if (trackNumber == null && tag[122] == 0 && tag[123] != 0) {
            trackNumber = String.valueOf(tag[123] & 0xFF);
        }
        // A genre of 255 means none is set.
        if (genre == null && (tag[124] & 0xFF) != 255) {
            genre = "(" + (tag[124] & 0xFF) + ")";
        }
    }

    private static String latin1(byte[] data, int offset, int length) {
        StringBuffer text = new StringBuffer();
        // Stops at the first zero byte, since fields are zero-padded.
        for (int i = offset; i < offset + length && data[i] != 0; i++) {
            text.append((char) (data[i] & 0xFF));
        }
        String value = text.toString().trim();
        return value.length() > 0 ? value : null;
    }

    /**
     * Reads the chunks of a RIFF file whose "RIFF" has just been read: the byte rate from
     * "fmt ", the duration from the size of "data", and an ID3v2 tag from an "id3 " chunk.
     */
    private void readWave(Id3Reader in) throws IOException {
        // The RIFF size is read and not used.
        in.readLittleEndian();
        if (!readId(in, 4).equals("WAVE")) {
            return;
        }
        long byteRate = 0;
        try {
            // Only an exception ends this loop; an EOFException is taken as the end of the chunks,
            // and any other goes to the caller.
            while (true) {
                String id = readId(in, 4);
                long chunkSize = in.readLittleEndian();
                // chunks are padded to an even size
                long next = in.position + chunkSize + (chunkSize & 1);
                if (id.equals("fmt ") && chunkSize >= 12) {
                    // Audio format, channels and sample rate (2 + 2 + 4 bytes) come before the
                    // byte rate.
                    in.skip(8);
                    byteRate = in.readLittleEndian();
                } else if (id.equals("data") && byteRate > 0) {
                    // 1,764,000 bytes at 176,400 bytes per second give 10000 ms.
                    durationMs = chunkSize * 1000 / byteRate;
                    valid = true;
                } else if ((id.equals("id3 ") || id.equals("ID3 ")) && readId(in, 3).equals("ID3")) {
                    readId3v2(in);
                }
                // Goes on to the next chunk from wherever reading stopped inside this one.
                in.skip(next - in.position);
            }
        } catch (EOFException e) {
            // no more chunks
        }
    }
}
