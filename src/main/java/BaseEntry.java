/*
 * Describes one media track: its source path or URL, MIME type, tags, duration, quality, license
 * type and a set of state bits packed into one int. Constructors fill an entry in one of three
 * ways: from a "meta:" URL, from the ContentInfo header of a protected ".sdc" file, or from a
 * plain file. For a plain file, the extension gives the MIME type, and the file name and embedded
 * tags give the artist and title. writeFields and readFields store the persistent fields in one
 * fixed order, and reload reuses that pair to rebuild an entry from its source while keeping
 * download progress. Genre text is parsed lazily into Genre objects, and genre numbers map to
 * names from the application's "genres" string.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class BaseEntry {

    /**
     * Read only by parseFileName; when false, plain files get artist and title from the file name
     * alone and their other tag fields stay unset.
     */
    private static boolean metadataEnabled = true;

    public String sortKey;
    public String source;
    public String mimeType;
    public String title = "";
    public String artist = "";
    public String album;
    public String albumNumber;
    /**
     * -1 means no date is known; readFields may replace it, and applyLicense replaces it only when
     * the header has "track.date".
     */
    public long date = -1;
    private String genre;
    public String trackNumber;
    /**
     * Position of this track within a source holding several; -1, or a sourceCount of 0, means
     * none, which makes hasIndex false and createSource return null.
     */
    private int sourceIndex = -1;
    private int sourceCount;

    /**
     * Download progress; stored by writeFields and carried over unchanged by reload.
     */
    public long downloadedBytes;
    public long dataOffset;

    /**
     * Cache for getGenreName: genreNames is parsed from genresSource, and the cache is dropped
     * when the application returns a different String object for "genres".
     */
    private static String genresSource;
    private static String[] genreNames;
    /**
     * Result of getGenreEntries, or the single entry given to setGenreEntry; once set, it is
     * returned without reparsing genre.
     */
    private Genre[] genreEntries;

    /**
     * The low byte is the license type. Bit values used elsewhere are 256 (tag bit passed to
     * FileMetadata.createEntry), 512 (available), 1024 (meta URL), 65536 (artist first), 131072
     * (cached), 262144 (verified) and 524288 (refreshed).
     */
    private int flags;

    public int duration = 0;
    public int quality = -1;
    /**
     * -2 means the size has not been queried yet, and -1 means the query failed or the size is
     * unknown. Any other value is the size from ResourceStore.getSize, which applyLicense requires
     * to be at least 4000.
     */
    private int remoteStatus = -2;
    private long serverDate = 0;
    public int kind = 0;
    /**
     * While true, any ".sdc" file whose header loads counts as supported; otherwise its MIME type
     * must equal the protected MIME type from ContentTypes.
     */
    public static boolean offlineMode = true;

    public BaseEntry(String src) throws Exception {
        this(src, false);
    }

    /**
     * With metaPage set, src must be a "meta:" URL; otherwise the lowercase extension picks the
     * path. An unsupported source throws before the verified bit (262144) is set, so an entry
     * built here always starts verified.
     */
    public BaseEntry(String src, boolean metaPage) throws Exception {
        source = src;
        boolean supported;
        if (metaPage) {
            parseMetaUrl();
            supported = true;
        } else {
            String extension = "";
            int dotIndex;
            // The extension keeps its dot and needs one after index 0: "Song.MP3" gives ".mp3",
            // while ".hidden" and "noext" give an empty extension.
            if ((dotIndex = src.lastIndexOf('.')) > 0) {
                extension = src.substring(dotIndex, src.length()).toLowerCase();
            }
            if (extension.equals(".sdc")) {
                // Reads the file header, which sets tags, MIME type and license; a header that
                // fails to load, or a size below 4000, throws from here before the format check.
                loadLicense();
                if (offlineMode) {
                    supported = true;
                } else {
                    supported = ContentTypes.getInstance().getProtectedMimeType().equals(mimeType);
                }
            } else {
                mimeType = ContentTypes.getInstance().getMimeType(extension);
                if (mimeType != null) {
                    parseFileName();
                    supported = true;
                } else {
                    supported = false;
                }
            }
        }
        if (!supported) {
            throw new Exception("unsupported format");
        }
        setFlag(256 * 1024, true);
    }

    public BaseEntry() {
    }

    private void parseMetaUrl() throws Exception {
        if (!source.startsWith("http:") && !source.startsWith("rtsp:")) {
            throw new Exception("unknown protocol");
        }
        int spaceIndex;
        if ((spaceIndex = source.indexOf(' ')) == -1) {
            throw new Exception("metadata missing");
        }

        String meta;
        if (!(meta = source.substring(spaceIndex + 1)).startsWith("meta:")) {
            throw new Exception("invalid URL");
        }
        meta = meta.substring(5);
        DelimitedReader reader = new DelimitedReader(meta, '&');
        while (reader.hasNext()) {
            String field;
            try {
                field = reader.readField();
            } catch (Exception e) {
                break;
            }
            int equalIndex;
            if ((equalIndex = field.indexOf('=')) != -1) {
                String value = CodecUtil.urlDecode(field.substring(equalIndex + 1), true);
                String name;
                if ((name = field.substring(0, equalIndex)).equals("type")) {
                    mimeType = value;
                } else if (name.equals("title")) {
                    title = value;
                } else if (name.equals("artist")) {
                    artist = value;
                } else if (name.equals("album")) {
                    album = value;
                } else if (name.equals("track")) {
                    trackNumber = value;
                } else if (name.equals("duration")) {
                    try {
                        duration = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                } else if (name.equals("genre")) {
                    genre = value;
                }
            }
        }
        if (mimeType == null) {
            throw new Exception("type missing");
        }
        // Marks the entry as a meta URL, which isMetaUrl, getBaseUrl and isAvailable rely on.
        setFlag(1024, true);
    }

    /**
     * Takes the size from the header itself, so applyLicense skips the store query; the size must
     * still be at least 4000 or -1, or the constructor throws.
     */
    public BaseEntry(String remoteUrl, ContentInfo ci) throws Exception {
        source = remoteUrl;
        remoteStatus = ci.getSize();
        applyLicense(ci, false);
        setFlag(256 * 1024, true);
    }

    /**
     * Sets only the given fields, with no flags, license or size check, so the entry stays
     * unverified and remoteStatus stays -2 until getRemoteStatus is called.
     */
    public BaseEntry(String src, String type, String songTitle, String artistName) {
        source = src;
        mimeType = type;
        title = songTitle;
        artist = artistName;
    }

    /**
     * The stream must hold exactly the layout written by writeFields.
     */
    public BaseEntry(DataInputStream stream) throws IOException {
        readFields(stream);
    }

    public final void setFlag(int mask, boolean enabled) {
        if (enabled) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    /**
     * True only when every bit of mask is set, so a mask like 3 needs both low bits.
     */
    private boolean hasFlag(int mask) {
        if ((flags & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * Reads fields in the exact order writeFields writes them; a null string written as "" comes
     * back as "", not null.
     */
    private void readFields(DataInputStream stream) throws IOException {
        source = stream.readUTF();
        remoteStatus = stream.readInt();
        mimeType = stream.readUTF();
        title = stream.readUTF();
        artist = stream.readUTF();
        album = stream.readUTF();
        albumNumber = stream.readUTF();
        date = stream.readLong();
        genre = stream.readUTF();
        trackNumber = stream.readUTF();
        sourceIndex = stream.readInt();
        sourceCount = stream.readInt();
        // bits 16-23 hold runtime state and are not restored
        flags = stream.readInt() & ~(255 * 65536);
        duration = stream.readInt();
        quality = stream.readInt();
        serverDate = stream.readLong();
        downloadedBytes = stream.readLong();
        dataOffset = stream.readLong();
    }

    /**
     * Sets bit 131072; readFields clears it, so it does not survive storage.
     */
    public final void setCached() {
        setFlag(128 * 1024, true);
    }

    public final boolean isCached() {
        return hasFlag(128 * 1024);
    }

    // the low byte of the flags holds the license type
    public final int getLicenseType() {
        return flags & 255;
    }

    /**
     * Any non-zero type counts, including type 1, which isUnplayable reports.
     */
    public final boolean hasLicense() {
        if (getLicenseType() != 0) {
            return true;
        }
        return false;
    }

    public final boolean isPlayable() {
        return hasFlag(3);
    }

    /**
     * Mask 4 matches type 4, which applyLicense gives to both counter-limited and time-limited
     * licenses.
     */
    public final boolean isTimeLimited() {
        return hasFlag(4);
    }

    // licence type 1: the header names no known licence, so the track cannot be played
    public final boolean isUnplayable() {
        return getLicenseType() == 1;
    }

    public final boolean isSubscription() {
        return hasFlag(5);
    }

    public final boolean isVideo() {
        // Case-sensitive prefix test; a null MIME type gives false.
        if (mimeType != null && mimeType.startsWith("video")) {
            return true;
        }
        return false;
    }

    public final boolean isMetaUrl() {
        return hasFlag(1024);
    }

    /**
     * Bit 524288 is cleared by readFields; reload saves and restores it around its own readFields
     * call.
     */
    public final boolean isRefreshed() {
        return hasFlag(512 * 1024);
    }

    public final String getBaseUrl() {
        if (isMetaUrl()) {
            return source.substring(0, source.indexOf(' '));
        }
        return null;
    }

    /**
     * Marks the file available, then derives names from the path. "C:\\Music\\Band - Song.mp3"
     * loses ".mp3" and the folders, then splits at the first '-' into artist "Band" and title
     * "Song"; a name with no '-' gets an empty artist.
     */
    private void parseFileName() {
        setFlag(2 * 256, true);

        String value = source;
        int dotIndex;
        if ((dotIndex = value.lastIndexOf('.')) != -1) {
            value = value.substring(0, dotIndex);
        }

        int slashIndex;
        if ((slashIndex = value.lastIndexOf('\\')) == -1) {
            slashIndex = value.lastIndexOf('/');
        }
        if (slashIndex != -1) {
            value = value.substring(slashIndex + 1, value.length());
        }
        int separatorIndex;
        if ((separatorIndex = value.indexOf('-')) != -1) {
            artist = value.substring(0, separatorIndex).trim();
            title = value.substring(separatorIndex + 1, value.length()).trim();
        } else {
            artist = "";
            title = value.trim();
        }

        duration = 0;
        // Valid embedded tags override the name-based artist and title only when non-null, but
        // album, numbers, date, genre and index are overwritten even with null values.
        if (metadataEnabled) {
            FileMetadata metadata;
            if ((metadata = new FileMetadata(source)).valid) {
                String tag;
                if ((tag = metadata.artist) != null) {
                    artist = tag;
                }
                if ((tag = metadata.title) != null) {
                    title = tag;
                }
                long durationMs;
                if ((durationMs = metadata.durationMs) > 0) {
                    // Milliseconds become whole seconds by truncation: 215900 ms gives 215.
                    duration = (int) (durationMs / 1000);
                }
                album = metadata.album;
                albumNumber = metadata.albumNumber;
                date = metadata.date;
                genre = metadata.genre;
                trackNumber = metadata.trackNumber;
                sourceIndex = metadata.sourceIndex;
                sourceCount = metadata.sourceCount;
                // createSource later hands this bit to FileMetadata.createEntry.
                setFlag(256, metadata.flagEnabled);
            }
        }
    }

    /**
     * Bit 65536 chooses the order used by getDisplayName; readFields clears it.
     */
    public final void setArtistFirst(boolean artistFirst) {
        setFlag(256 * 256, artistFirst);
    }

    public final String getDisplayName() {
        return buildDisplayName(hasFlag(256 * 256));
    }

    /**
     * An empty title gives just the artist, and an empty artist just the title; otherwise the
     * result is "Band - Song" when artistFirst is set and "Song - Band" when it is not. Both
     * strings must be non-null.
     */
    public final String buildDisplayName(boolean artistFirst) {
        Object result = null;
        String displayName;
        if (title.length() == 0) {
            displayName = artist;
        } else if (artist.length() == 0) {
            displayName = title;
        } else {
            if (artistFirst) {
                displayName = artist + " - " + title;
            } else {
                displayName = title + " - " + artist;
            }
        }
        return displayName;
    }

    private void loadLicense() throws Exception {
        ContentInfo info = fetchLicense();
        applyLicense(info, true);
    }

    /**
     * Opens the source through the application's ResourceStore and lets ContentInfo read its
     * header. info.open may return a different stream, and that returned stream is the one closed,
     * before the caller receives the info.
     */
    private ContentInfo fetchLicense() throws Exception {
        InputStream stream = null;
        try {
            ResourceStore src = Application.getInstance().createSource(source);
            stream = src.openInput();
            ContentInfo info = new ContentInfo();
            stream = info.open(stream, BaseInputStream.isBuffered());
            return info;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Rereads the header on every call; returns null when the header has no "shop.getLicense.url"
     * property.
     */
    public final String getLicenseUrl() throws Exception {
        ContentInfo info = fetchLicense();
        return (String) info.properties.get("shop.getLicense.url");
    }

    /**
     * Copies the header's basic tags, then checks the size: with checkRemoteStatus the store is
     * asked for it, otherwise the value already in remoteStatus is used. A size under 4000 other
     * than -1 throws with the source and size in the message, after artist, title, MIME type,
     * duration and quality have already been overwritten.
     */
    private void applyLicense(ContentInfo ci, boolean checkRemoteStatus) throws Exception {
        String value;
        artist = ci.getArtist();
        title = ci.getTitle();
        mimeType = ci.getMimeType();
        duration = ci.getDuration();
        quality = ci.getQuality();
        if (checkRemoteStatus) {
            ResourceStore src = Application.getInstance().createSource(source);
            remoteStatus = (int) src.getSize();
        }
        if (remoteStatus >= 4000 || remoteStatus == -1) {
            // A missing or unrecognized "license.type" leaves type 1, which isUnplayable reports.
            int licenseType = 1;
            Hashtable info;
            if ((value = (String) (info = ci.properties).get("license.type")) != null) {
                if (value.equals("unlimitedPlayback")) {
                    licenseType = 2;
                } else if (value.equals("subscriptionPlayback")) {
                    licenseType = 3;
                } else if (value.equals("counterLimitedPlayback") || value.equals("timeLimitedPlayback")) {
                    licenseType = 4;
                }
            }
            // Replaces only the low byte, keeping every other flag bit.
            flags = (flags & ~255) | licenseType;

            album = (String) info.get("track.album.name");
            albumNumber = (String) info.get("track.album.number");
            genre = (String) info.get("track.genre");
            trackNumber = (String) info.get("track.number");
            if ((value = (String) info.get("track.date")) != null) {
                // A non-numeric "track.date" or "server.date" throws NumberFormatException out of
                // applyLicense.
                date = Long.parseLong(value);
            }
            sourceIndex = ci.getSourceIndex();
            sourceCount = ci.getSourceCount();
            // A count of 0 forces the index to -1 so hasIndex reports no index.
            if (sourceCount == 0) {
                sourceIndex = -1;
            }

            // The entry is available when the header size equals the store size (5000 and 5000),
            // not when they differ (5000 and 4800), and always when the store size is -1.
            setFlag(2 * 256, false);
            if (remoteStatus != -1) {
                setFlag(2 * 256, ci.getSize() == remoteStatus);
            } else {
                setFlag(2 * 256, true);
            }

            if ((value = (String) info.get("server.date")) != null) {
                serverDate = Long.parseLong(value);
            }
        } else {
            throw new Exception(source + " " + remoteStatus);
        }
    }

    /**
     * Queries the store size only while remoteStatus is -2. Success also marks the entry verified,
     * and failure stores -1 and reports the exception; neither outcome is queried again.
     */
    public final int getRemoteStatus() {
        if (remoteStatus == -2) {
            try {
                ResourceStore src = Application.getInstance().createSource(source);
                remoteStatus = (int) src.getSize();
                setFlag(256 * 1024, true);
            } catch (Exception e) {
                remoteStatus = -1;
                Application.reportException(870, e);
            }
        }
        return remoteStatus;
    }

    public final boolean isAvailable() {
        // Meta URLs and refreshed entries count as available even without the available bit.
        if (hasFlag(2 * 256) || isMetaUrl() || isRefreshed()) {
            return true;
        }
        return false;
    }

    /**
     * Affects only entries parsed after the call.
     */
    public static void setMetadataEnabled(boolean enabled) {
        BaseEntry.metadataEnabled = enabled;
    }

    /**
     * writeUTF rejects null, so null strings are stored as "".
     */
    private static void writeString(DataOutputStream stream, String value) throws IOException {
        if (value == null) {
            value = "";
        }
        stream.writeUTF(value);
    }

    /**
     * Writes every persistent field in the order readFields expects; changing one order without
     * the other misreads all later fields. Flags are written whole, but readFields drops bits
     * 16-23.
     */
    public final void writeFields(DataOutputStream stream) throws IOException {
        writeString(stream, source);
        stream.writeInt(remoteStatus);
        writeString(stream, mimeType);
        writeString(stream, title);
        writeString(stream, artist);
        writeString(stream, album);
        writeString(stream, albumNumber);
        stream.writeLong(date);
        writeString(stream, genre);
        writeString(stream, trackNumber);
        stream.writeInt(sourceIndex);
        stream.writeInt(sourceCount);
        stream.writeInt(flags);
        stream.writeInt(duration);
        stream.writeInt(quality);
        stream.writeLong(serverDate);
        stream.writeLong(downloadedBytes);
        stream.writeLong(dataOffset);
    }

    public final void setVerified(boolean verified) {
        setFlag(256 * 1024, verified);
    }

    public final boolean isVerified() {
        return hasFlag(256 * 1024);
    }

    /**
     * Builds a fresh entry from the source and copies it into this one through writeFields and
     * readFields, so every stored field is replaced in one place. If the source now fails, the
     * constructor throws before this entry changes. The template has no download progress and
     * readFields clears the refreshed bit, so both are saved first and put back; other cleared
     * bits, such as cached and verified, stay cleared.
     */
    public final void reload() throws Exception {
        BaseEntry template = new BaseEntry(source);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        template.writeFields(stream);
        byte[] data = buffer.toByteArray();
        stream.close();

        long cachedBytes = downloadedBytes;
        long cachedOffset = dataOffset;
        boolean wasRefreshed = isRefreshed();

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        readFields(input);
        input.close();

        downloadedBytes = cachedBytes;
        dataOffset = cachedOffset;
        setFlag(512 * 1024, wasRefreshed);
    }

    public final boolean hasIndex() {
        if (sourceIndex != -1 && sourceCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null unless hasIndex; otherwise passes source, index, count and bit 256 to
     * FileMetadata.createEntry.
     */
    public final DataEvent createSource() {
        if (hasIndex()) {
            return FileMetadata.createEntry(source, sourceIndex, sourceCount, hasFlag(256));
        }
        return null;
    }

    public final String getFormattedDate() {
        // Formats in GMT; date is passed as stored, including -1 when no date is known.
        return CodecUtil.formatDateTime(date, "GMT", true, false);
    }

    /**
     * -1 and -2 map to the "genre.remix" and "genre.cover" strings, or null when the key is
     * absent. Other values index the ';'-separated "genres" list: with "Blues;Classic
     * Rock;Country", 1 gives "Classic Rock", while negative or out-of-range values give null.
     */
    public static String getGenreName(int value) {
        String result = null;
        switch (value) {
            case -1:
                if (Application.hasKey("genre.remix")) {
                    result = Application.getString("genre.remix");
                }
                break;
            case -2:
                if (Application.hasKey("genre.cover")) {
                    result = Application.getString("genre.cover");
                }
                break;
            default:
                // Reference comparison: a new String object for "genres" forces a reparse, even
                // when its text is the same. If the key disappears, the old names stay in use.
                if (genreNames != null && Application.hasKey("genres") && Application.getString("genres") != genresSource) {
                    genreNames = null;
                    genresSource = null;
                }
                if (genreNames == null && Application.hasKey("genres")) {
                    genresSource = Application.getString("genres");
                    DelimitedReader reader = new DelimitedReader(genresSource, ';');
                    Vector names = new Vector();
                    try {
                        while (reader.hasNext()) {
                            names.addElement(reader.readField());
                        }
                    } catch (Exception e) {
                        // A failing readField keeps the names read before it.
                        Application.reportException(66236326, e);
                    }
                    genreNames = new String[names.size()];
                    names.copyInto(genreNames);
                }
                if (genreNames != null && value >= 0 && value < genreNames.length) {
                    result = genreNames[value];
                }
                break;
        }
        return result;
    }

    public final void setGenreEntry(Genre entry) {
        genreEntries = new Genre[1];
        genreEntries[0] = entry;
    }

    /**
     * Parses genre text where "(n)" is a numeric genre, "(RX)" is -1 and "(CR)" is -2, and text
     * after a number becomes that entry's label. "(17)Rock(RX)" gives Genre(17) labelled "Rock",
     * then Genre(-1); plain "Jazz" gives one text Genre; "((Live)" gives text "(Live)". The result
     * is cached in genreEntries, even when an error cuts parsing short.
     */
    public final Genre[] getGenreEntries() {
        if (genreEntries != null) {
            return genreEntries;
        }
        if (genre == null || genre.length() == 0) {
            return null;
        }
        int cursor = 0;
        Vector entries = new Vector();
        StringBuffer buffer = new StringBuffer();
        int length = genre.length();
        Genre previous = null;
        while (cursor < length) {
            int openIndex;
            if ((openIndex = genre.indexOf('(', cursor)) != -1) {
                // A '(' at the very end is treated as a number start and then fails the ')'
                // search.
                if (openIndex + 1 >= length || genre.charAt(openIndex + 1) != '(') {
                    // Text before a number becomes the label of the preceding number, or its own
                    // entry when no number came first; this inner text is trimmed, but trailing
                    // text is not.
                    buffer.append(genre.substring(cursor, openIndex));
                    String text = buffer.toString().trim();
                    buffer.setLength(0);
                    if (text.length() > 0) {
                        if (previous != null) {
                            previous.label = text;
                        } else {
                            entries.addElement(new Genre(text));
                        }
                    }
                    int closeIndex;
                    if ((closeIndex = genre.indexOf(')', openIndex + 1)) == -1) {
                        Application.logInfo("invalid genre number, missing ')'");
                        // Buffered text was already flushed, so entries found so far are kept and
                        // the rest of the string is dropped.
                        break;
                    }
                    String numberText;
                    int id;
                    if ((numberText = genre.substring(openIndex + 1, closeIndex).trim()).equals("RX")) {
                        id = -1;
                    } else if (numberText.equals("CR")) {
                        id = -2;
                    } else {
                        try {
                            id = Integer.parseInt(numberText);
                        } catch (Exception e) {
                            Application.logInfo("invalid genre number: " + numberText);
                            // As with a missing ')', earlier entries are kept and the remaining
                            // text is dropped.
                            break;
                        }
                    }
                    previous = new Genre(id);
                    entries.addElement(previous);
                    cursor = closeIndex + 1;
                    continue;
                } else {
                    // "((" is an escaped literal parenthesis
                    buffer.append(genre.substring(cursor, openIndex + 1));
                    cursor = openIndex + 2;
                    continue;
                }
            }
            buffer.append(genre.substring(cursor));
            break;
        }
        String trailing;
        if ((trailing = buffer.toString()).length() > 0) {
            if (previous != null) {
                previous.label = trailing;
            } else {
                entries.addElement(new Genre(trailing));
            }
        }
        genreEntries = new Genre[entries.size()];
        entries.copyInto(genreEntries);
        return genreEntries;
    }

    /**
     * Takes the part before '/', so "3/12" gives 3 and "7" gives 7; null, "" and non-numeric text
     * give -1, and non-numeric text is also reported.
     */
    private static int parseNumber(String value) {
        if (value == null || value.length() == 0) {
            return -1;
        }
        String numberText = value;
        int slashIndex;
        if ((slashIndex = value.indexOf('/')) != -1) {
            numberText = numberText.substring(0, slashIndex);
        }
        try {
            return Integer.parseInt(numberText);
        } catch (Exception e) {
            Application.reportException(63624638, e);
            return -1;
        }
    }

    /**
     * Takes the part after '/', so "3/12" gives 12; text with no '/' gives -1.
     */
    private static int parseTotal(String value) {
        if (value == null || value.length() == 0) {
            return -1;
        }
        int slashIndex;
        if ((slashIndex = value.indexOf('/')) == -1) {
            return -1;
        }
        try {
            return Integer.parseInt(value.substring(slashIndex + 1));
        } catch (Exception e) {
            Application.reportException(5853722, e);
            return -1;
        }
    }

    public final int getTrackNumber() {
        return parseNumber(trackNumber);
    }

    public final int getTrackTotal() {
        return parseTotal(trackNumber);
    }

    public final int getAlbumNumber() {
        return parseNumber(albumNumber);
    }

    public final int getAlbumTotal() {
        return parseTotal(albumNumber);
    }
}
