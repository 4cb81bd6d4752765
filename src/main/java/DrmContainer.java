/*
 * Reads, builds and rewrites a protected media container laid out as a text header of key=value
 * lines, a zero byte, an optional watermark block whose size is drm.hash, an optional cover of
 * cover.length bytes, the rest of the container.length.java region treated as VM code, and then
 * the track data. The primary and secondary handlers are static and shared by every instance.
 * getHandler prefers the primary, and findHandler returns it only when its status text is one of
 * the container's public keys. Playback runs through openPlayer, then ContentInfo parsing, then
 * the subclass's prepareStream, then PlaybackMonitor.createPlayer. getSecretKey, getLicense and
 * decrypt turn the per-device key entries into a CodecStream, and decrypted non-subscription
 * licenses are cached in a static table keyed by server.date.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Player;

public abstract class DrmContainer extends MediaBase {
    /**
     * Preferred handler. Once it is set, later setPrimary calls must pass an instance of exactly
     * the same class.
     */
    private static MediaBase primary = null;
    /**
     * Fallback handler. writeContainer and the VM-code stream in addStreams cast it to VmLoader,
     * so any value set here must implement that type.
     */
    private static MediaBase secondary = null;
    /**
     * Set by the first getHandler call, so the banner prints once per class load.
     */
    private static boolean bannerShown = false;
    /**
     * Decrypted license bytes keyed by the text of server.date. The table is shared across all
     * instances and nothing here removes entries.
     */
    private static Hashtable hashCache = new Hashtable();
    /**
     * When false, decrypt stops reporting transform failures but still throws code 8.
     */
    public static boolean logErrors = true;
  
    /**
     * A replacement is accepted only if its class name equals the current handler's. For example,
     * a second instance of the same class succeeds and a different class throws 1002. A null
     * argument throws NullPointerException from getClass once a handler is set.
     */
    public static void setSecondary(MediaBase secondaryHandler) {
        if (secondary != null && !secondary.getClass().getName().equals(secondaryHandler.getClass().getName())) {
            throw new IllegalArgumentException("1002");
        }
        secondary = secondaryHandler;
    }

    public static MediaBase getSecondaryHandler() {
        return secondary;
    }

    /**
     * Uses the same same-class rule as setSecondary, with error 1001.
     */
    public static void setPrimary(MediaBase primaryHandler) {
        if (primary != null && !primary.getClass().getName().equals(primaryHandler.getClass().getName())) {
            throw new IllegalArgumentException("1001");
        }
        primary = primaryHandler;
    }

    public final MediaBase getHandler() {
        if (!bannerShown) {
            bannerShown = true;
            System.out.println(new StringBuffer().append("\nNorthwind Media Guard ").append(Version.getVersionString())
                            .append("\nCopyright (c) Northwind Media Ltd 2005, 2006, 2007\n")
                            .toString());
        }
        // Falls back to the secondary, and returns null when neither handler was set.
        return primary != null ? primary : secondary;
    }

    /**
     * Advances the stream past the container region that follows the header, optionally keeping
     * the cover bytes. cover.length is optional, because a missing or non-integer value leaves it
     * 0. container.length.java is required and throws when absent.
     */
    public final void readContainer(InputStream inputStream, Hashtable hashtable, Object[] coverHolder) throws Exception {
        int coverLength = 0;
        try {
            coverLength = getIntProperty("cover.length", hashtable);
        } catch (Exception exception) {
        }
        int containerSize = getIntProperty("container.length.java", hashtable);
        int containerLength = 0;
        // The cover is read in chunks of at most 4096 bytes until exactly coverLength bytes have
        // arrived. A stream that ends early throws "Cover EOF".
        if (coverLength > 0) {
            int remaining = coverLength;
            int currentPos = 0;
            ByteArrayOutputStream coverBuffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[Math.min(remaining, 4096)];

            int bytesRead;
            while (remaining > 0) {
                if ((bytesRead = inputStream.read(chunk, 0, Math.min(remaining, chunk.length))) == -1)
                    throw new IOException("Cover EOF");
                coverBuffer.write(chunk, 0, bytesRead);
                remaining -= bytesRead;
                currentPos += bytesRead;
            }

            // coverHolder is optional; when given, slot 0 receives the complete cover.
            if (coverHolder != null) {
                coverHolder[0] = coverBuffer.toByteArray();
            }
            containerLength += currentPos;
        }
        // The part of the container not taken by the cover goes to consumeStream. For example, a
        // 10000-byte container with a 3000-byte cover consumes 7000 more bytes. Subclasses can
        // override consumeStream to use those bytes rather than discard them.
        consumeStream(inputStream, containerSize - containerLength, hashtable);
    }

    public void consumeStream(InputStream inputStream, int size, Hashtable hashtable) throws Exception {
        BaseInputStream.discard(inputStream, size);
    }

    /**
     * Reads the watermark block whose byte count is the drm.hash property. Without that key the
     * result is an empty array, and any failure is reported as 3908 and also yields an empty
     * array.
     */
    public final byte[] readDrmHash(InputStream inputStream, Hashtable hashtable) throws Exception {
        byte[] drmHash = new byte[0];
        try {
            if (hashtable.get("drm.hash") != null) {
                drmHash = CodecUtil.readFully(inputStream, getIntProperty("drm.hash", hashtable));
            }
        } catch (Exception exception) {
            Diagnostics.report(3908, exception);
        }
        return drmHash;
    }

    /**
     * prepareStream is always called with required=false here.
     */
    public final Player createPlayer(Element element, Object[] args) throws Exception {
        Object decryptedStream = prepareStream(element, args, false);
        return PlaybackMonitor.createPlayer(element, decryptedStream);
    }

    /**
     * Parses the container header, checks its type, and builds a player over the prepared stream
     * while copying license details into mediaPlayer. If the request is local and the key or
     * license is missing (codes 10, 13 or 14), it instead falls back to a player over only the
     * public preview part of the track.
     */
    public final Player openPlayer(Element element, boolean isLocalRequest, MediaPlayer mediaPlayer) throws DrmException {
        ContentInfo contentInfo = null;
        InputStream inputStream = element.openStream();
        try {
            contentInfo = new ContentInfo();
            // The stream returned by open replaces the raw one and is used from here on, including
            // in the preview fallback.
            inputStream = contentInfo.open(inputStream, element.cached);
            int elementType = element.kind;
            // A kind of -1 accepts any content type. Otherwise a mismatch raises code 9 with both
            // ids in the message.
            if (elementType != -1 && elementType != contentInfo.getTypeId()) {
                throw new DrmException(9, new StringBuffer().append("is: ").append(elementType).append(" != expected: ").append(contentInfo.getTypeId()).toString());
            }
            element.setStream(inputStream);
            element.update(contentInfo.properties, contentInfo.getOffset(), contentInfo.getLength());
            new LicenseManager2();
            Player player = PlaybackMonitor.createPlayer(element, prepareStream(element, mediaPlayer.getResult(), false));
            String playCountStr = (String) contentInfo.properties.get("license.playCount");
            mediaPlayer.setContentType((String) contentInfo.properties.get("shop.getLicense.url"));
            // license.playCount must parse as a long when present. A malformed value raises
            // NumberFormatException, which the final catch turns into code 11.
            if (playCountStr != null) {
                mediaPlayer.setStartTime(Long.parseLong(playCountStr));
            }
            mediaPlayer.setDuration(LicenseManager2.instance().remainingTime());
            return player;
        } catch (DrmException drmException) {
            if (isLocalRequest) {
                int drmCode = drmException.code;
                // getSecretKey throws 10 when no key matches this device, and getLicense throws 14
                // for subscription failures. Code 13 takes the same path.
                if (drmCode == 10 || drmCode == 13 || drmCode == 14) {
                    try {
                        int streamingLen = contentInfo.getInt("track.len.public");
                        String contentUrl = (String) contentInfo.properties.get("shop.getLicense.url");
                        mediaPlayer.setContentType(contentUrl);
                        String licenseType = (String) contentInfo.properties.get("license.type");
                        boolean isSubscription = licenseType != null && licenseType.equals("subscriptionPlayback");
                        // A preview needs a positive public length and either a license URL or a
                        // subscription license. For example, track.len.public 480000 with
                        // track.playrate 16000 gives a start time of 30. A playrate of 0 throws
                        // ArithmeticException, which is reported before the original error is
                        // rethrown.
                        if (streamingLen > 0 && (contentUrl != null || isSubscription)) {
                            mediaPlayer.setStartTime(streamingLen / contentInfo.getInt("track.playrate"));
                            mediaPlayer.setPrefetched(true);
                            // The preview player reads at most streamingLen bytes from the same
                            // stream.
                            return PlaybackMonitor.createPlayer(element, new LimitedInputStream(inputStream, element.cached, streamingLen));
                        }
                    } catch (Exception e) {
                        Diagnostics.report(382321, e);
                    }
                }
                throw drmException;
            }
            throw drmException;
        } catch (IOException exception) {
            throw new DrmException(5, exception.getMessage());
        } catch (Exception e) {
            Diagnostics.report(649, e);
            throw new DrmException(11, e.getMessage());
        }
    }

    /**
     * Subclasses turn the element's stream into the object that PlaybackMonitor.createPlayer
     * takes.
     */
    public abstract Object prepareStream(Element element, Object[] args, boolean required) throws Exception;

    /**
     * Assembles a new container as a chain of streams: header text, zero separator, optional
     * watermark, cover, VM code, then the remainder of coverStream. lengths needs at least two
     * slots. On return, slot 1 is the byte count up to the end of the container region, and slot 0
     * adds the public and ciphered private track lengths to it.
     */
    public final InputStream buildContainer(InputStream coverStream, Hashtable properties, String contentType, boolean isEncrypted, int[] lengths, boolean addWatermark, String contentUrl, int contentLength) throws Exception {
        byte[] watermark = null;
        lengths[0] = 0;
        lengths[1] = 0;
        // A watermark under 500 bytes is reported and dropped. A usable one sets drm.version to 4
        // and drm.hash to its length, which readDrmHash and writeContainer later use to find it.
        if (addWatermark) {
            try {
                watermark = RegistrationFile.load();
                if (watermark.length < 500) {
                    Diagnostics.report(304, new StringBuffer().append("").append(watermark.length).toString());
                    watermark = null;
                } else {
                    properties.put("drm.version", "4");
                    properties.put("drm.hash", new StringBuffer().append("").append(watermark.length).toString());
                }
            } catch (Exception exception) {
                watermark = null;
                Diagnostics.report(305, exception);
            }
        }
        // contentUrl is appended as text, so a null URL is stored as the string "null".
        properties.put("content.url", new StringBuffer().append("").append(contentUrl).toString());
        properties.put("content.len", new StringBuffer().append("").append(contentLength).toString());
        String licenseType = (String) properties.get("license.type");
        boolean isSubscription = licenseType != null && licenseType.equals("subscriptionPlayback");

        String prefix;
        String s;

        // For subscription content, the first cipher.publicKey.N equal to this handler's status
        // text gets a cipher.imsi.N entry holding the device id, which getSecretKey matches later.
        // The scan stops at the first missing index, or after index 99.
        if (isSubscription) {
            for (int i = 1; i < 100; i++) {
                s = (String) properties.get(new StringBuffer().append("cipher.publicKey.").append(i).toString());
                if (s == null) {
                    break;
                } else if (s.equals(getStatusText())) {
                    properties.put(new StringBuffer().append("cipher.imsi.").append(i).toString(), getDeviceId());
                    break;
                }
            }
        }
        Vector parts = new Vector();
        prefix = "";
        // With no content type, no encoding line is written and the header is encoded as
        // ISO8859_1.
        if (contentType != null) {
            prefix = new StringBuffer().append("encoding=").append(contentType).append("\n").toString();
        }
        byte[] propertyBytes = (s = new StringBuffer().append(prefix).append(serializeProperties(properties)).toString()).getBytes(contentType == null ? "ISO8859_1" : contentType);
        parts.addElement(new ByteArrayInputStream(propertyBytes));
        lengths[0] += propertyBytes.length;
        // This single zero byte marks the end of the text header.
        byte[] separator = new byte[1];
        separator[0] = 0;
        parts.addElement(new ByteArrayInputStream(separator));
        lengths[0]++;
        if (watermark != null) {
            parts.addElement(new ByteArrayInputStream(watermark));
            lengths[0] += watermark.length;
        }
        addStreams(parts, coverStream, properties, isEncrypted);
        // container.length.java counts both the cover and the VM code, the two parts that
        // addStreams adds.
        lengths[0] += ContentInfo.getInt("container.length.java", properties);
        lengths[1] = lengths[0];
        // For example, a 200-byte header, 1 separator byte, a 600-byte watermark and a 5000-byte
        // container give lengths[1] = 5801. With 40000 public and 100000 ciphered track bytes,
        // lengths[0] becomes 145801.
        lengths[0] += ContentInfo.getInt("track.len.public", properties) + ContentInfo.getInt("track.len.private.ciphered", properties);
        InputStream[] streams = new InputStream[parts.size()];
        parts.copyInto(streams);
        return new ConcatenatedInputStream(streams, isEncrypted);
    }

    /**
     * Only track.len.public defaults to 0 when missing. Any other missing key throws a plain
     * Exception naming the key, and so does a value that isn't a decimal integer string, including
     * a non-String value that fails the cast.
     */
    public static int getIntProperty(String key, Hashtable properties) throws Exception {
        Object value = properties.get(key);
        if (value == null) {
            if (key.equals("track.len.public")) {
                return 0;
            }
            throw new Exception(new StringBuffer().append("Property ").append(key).append(" not found in container").toString());
        }
        try {
            return Integer.parseInt((String) value);
        } catch (Exception exception) {
            throw new Exception(new StringBuffer().append("Property ").append(key).append(" isn't an integer ").append(exception.toString()).toString());
        }
    }

    /**
     * Writes one key=value line per entry, in the Hashtable's enumeration order, with keys and
     * values written as is and no escaping.
     */
    public static String serializeProperties(Hashtable properties) {
        StringBuffer buffer = new StringBuffer();
        Enumeration keys = properties.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            String value = properties.get(key).toString();
            buffer.append(key).append('=').append(value).append('\n');
        }
        return buffer.toString();
    }

    public final InputStream wrapStream(InputStream inputStream, boolean isEncrypted, byte[] key) {
        return new XorInputStream(inputStream, isEncrypted, key);
    }

    /**
     * Scans cipher.publicKey.1 upward and stops at the first missing index, so entries after a gap
     * are never checked. At most 99 indices are examined.
     */
    public static boolean hasPublicKey(Hashtable properties, String targetKey) {
        int i = 1;
        while (i < 100) {
            String currentKey = (String) properties.get(new StringBuffer().append("cipher.publicKey.").append(i).toString());
            if (currentKey == null) {
                return false;
            }
            if (currentKey.equals(targetKey)) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Chooses this device's hex secret key in three tries. First it takes the index whose public
     * key equals getStatusText. Next it takes cipher.secretKey.1 when no public key exists at all.
     * Last, for subscriptions only, it takes the index whose cipher.imsi entry equals getDeviceId.
     * If none matches, it throws code 10.
     */
    public final byte[] getSecretKey(Hashtable properties) throws Exception {
        String inputKey = getStatusText();
        byte[] result = null;
        int i = 1;
        while (i < 100) {
            String privateKeyHex = (String) properties.get(new StringBuffer().append("cipher.secretKey.").append(i).toString());
            // The scan ends at the first missing secret key, so a matching public key beyond that
            // gap is ignored.
            if (privateKeyHex == null) {
                break;
            }
            String publicKey = (String) properties.get(new StringBuffer().append("cipher.publicKey.").append(i).toString());
            if (publicKey != null && inputKey.equals(publicKey)) {
                result = HexCodec.decodeHex(privateKeyHex);
                break;
            }
            i++;
        }
        // Content with a secret key but no public-key list uses its first key on every device.
        if (result == null && properties.get("cipher.publicKey.1") == null && properties.get("cipher.secretKey.1") != null) {
            result = HexCodec.decodeHex((String) properties.get("cipher.secretKey.1"));
        }
        String licenseType = (String) properties.get("license.type");
        boolean isSubscription = licenseType != null && licenseType.equals("subscriptionPlayback");

        if (result == null && isSubscription) {
            i = 1;
            while (i < 100) {
                String privateKeyHex = (String) properties.get(new StringBuffer().append("cipher.secretKey.").append(i).toString());
                if (privateKeyHex == null) {
                    break;
                }
                String imsi = (String) properties.get(new StringBuffer().append("cipher.imsi.").append(i).toString());
                if (imsi != null && getDeviceId().equals(imsi)) {
                    result = HexCodec.decodeHex(privateKeyHex);
                    break;
                }
                i++;
            }
        }
        if (result == null) {
            throw new DrmException(10);
        }
        return result;
    }

    /**
     * Supplies the key set that decrypt uses to unwrap the device's secret key.
     */
    public abstract KeySet getCipherKey();

    /**
     * Turns the device secret key into license bytes and wraps them in a CodecStream.
     * Non-subscription content is decrypted locally and cached by server.date. Subscription
     * content goes through Diagnostics.licenseProvider and is never stored, though an entry
     * already cached under the same date is reused before the type is checked.
     */
    public CodecStream getLicense(Hashtable properties, boolean bool) throws Exception {
        byte[] secretKey = getSecretKey(properties);
        // A missing server.date becomes the text "null", and licenses under that text are not
        // cached.
        String serverDate = new StringBuffer().append("").append(properties.get("server.date")).toString();
        byte[] license = (byte[]) hashCache.get(serverDate);
        if (license == null) {
            String licenseType = new StringBuffer().append("").append(properties.get("license.type")).toString();
            boolean isSubscription = licenseType.equals("subscriptionPlayback");
            if (isSubscription) {
                if (Diagnostics.licenseProvider == null)
                    throw new DrmException(14, "Configuration error");
                // A nonzero validate result becomes the message text for srl.<code> when such text
                // exists, or the bare code otherwise. For example, code 3 with no srl.3 text gives
                // "3". Either way the result is thrown as code 14.
                if (Diagnostics.licenseProvider.validate() != 0) {
                    String errorMessage;
                    if (Diagnostics.licenseProvider == null) {
                        errorMessage = "Configuration error";
                    } else {
                        int code = Diagnostics.licenseProvider.validate();
                        String key = new StringBuffer().append("srl.").append(code).toString();
                        if (Diagnostics.hasText(key))
                            errorMessage = Diagnostics.getText(key);
                        else
                            errorMessage = new StringBuffer().append("").append(code).toString();
                    }
                    throw new DrmException(14, errorMessage);
                }
                try {
                    // Any failure from the provider's cipher is reported and thrown as code 14
                    // with no message.
                    CodecStream codec = Diagnostics.licenseProvider.getCipher(properties);
                    license = codec.process(secretKey);
                } catch (Exception exception) {
                    Diagnostics.report(121212, exception);
                    throw new DrmException(14);
                }
            } else {
                license = decrypt(secretKey);
                if (!serverDate.equals("null")) {
                    hashCache.put(serverDate, license);
                }
            }
        }
        try {

            // A cipher.algorithm of exactly AES selects CodecStream's AES mode. Any other value,
            // or none, selects its other mode.
            boolean isAES = false;
            Object cipherAlgo = properties.get("cipher.algorithm");
            if (cipherAlgo != null && cipherAlgo.equals("AES")) {
                isAES = true;
            }
            return new CodecStream(license, isAES);
        } catch (Exception exception) {
            throw new DrmException(6, exception.toString());
        }
    }

    /**
     * Only the primary can be returned, and only when its status text appears among the
     * container's public keys.
     */
    public final MediaBase findHandler(Hashtable properties) {
        if (primary != null && hasPublicKey(properties, primary.getStatusText())) {
            return primary;
        } else {
            return null;
        }
    }

    /**
     * Building the KeyCipher and running it fail separately. A construction failure is always
     * reported and becomes code 7, while a transform failure becomes code 8 and is reported only
     * when logErrors is set.
     */
    public final byte[] decrypt(byte[] input) throws DrmException {
        KeySet keySet = getCipherKey();
        KeyCipher decryptor;
        try {
            decryptor = new KeyCipher(keySet);
        } catch (Exception exception) {
            Diagnostics.report(211, exception);
            throw new DrmException(7, exception.toString());
        }
        try {
            return decryptor.transform(input);
        } catch (Exception exception) {
            if (logErrors) {
                Diagnostics.report(212, exception);
            }
            throw new DrmException(8, exception.toString());
        }
    }

    /**
     * Rewrites an existing container under an updated header. It parses the source header and
     * checks that the track identity and lengths are unchanged, then writes the new header,
     * separator and watermark. It then copies the cover and VM code from coverStream and the track
     * data from the source.
     */
    public final void writeContainer(InputStream srcStream, Hashtable properties, OutputStream outputStream, InputStream coverStream, String contentType, boolean isEncrypted) throws Exception {
        ContentInfo contentInfo = new ContentInfo();
        InputStream inputStream = contentInfo.open(srcStream, isEncrypted);
        Hashtable infoTable = contentInfo.properties;
        // These four values must match between the old header and the new properties. They are
        // compared as text, so a key missing on both sides matches as "null", and a mismatch at
        // index i throws with that index and the old value.
        String keys[] = {
            "track.id", "track.len.public", "track.len.private.plain", "track.len.private.ciphered"
        };
        for (int i = 0; i < keys.length; i++) {
            String infoValue = new StringBuffer().append("").append(infoTable.get(keys[i])).toString();
            String propValue = new StringBuffer().append("").append(properties.get(keys[i])).toString();
            if (!infoValue.equals(propValue)) {
                Diagnostics.report(3873, new StringBuffer().append(infoValue).append(" != ").append(propValue).toString());
                throw new Exception(new StringBuffer().append(Diagnostics.getText("lic.invalidUpdate")).append(" (").append(i).append(" ").append(infoValue).append(")").toString());
            }
        }
        // The watermark rule is the same as in buildContainer: under 500 bytes it is dropped,
        // otherwise drm.version and drm.hash are set.
        byte[] watermark = null;
        try {
            watermark = RegistrationFile.load();
            if (watermark.length < 500) {
                Diagnostics.report(304, new StringBuffer().append("").append(watermark.length).toString());
                watermark = null;
            } else {
                properties.put("drm.version", "4");
                properties.put("drm.hash", new StringBuffer().append("").append(watermark.length).toString());
            }
        } catch (Exception exception) {
            watermark = null;
            Diagnostics.report(305, exception);
        }
        String s = serializeProperties(properties);
        if (contentType != null) {
            // The encoding line uses the platform default charset, while the properties themselves
            // are encoded with contentType.
            outputStream.write(new StringBuffer().append("encoding=").append(contentType).append("\n").toString().getBytes());
            outputStream.write(s.getBytes(contentType));
        } else {
            outputStream.write(s.getBytes("ISO8859_1"));
        }
        outputStream.write(0);
        if (watermark != null) {
            outputStream.write(watermark);
        }
        // The source's old container region plus its old watermark is skipped, leaving the source
        // at its track data. discard is used for encrypted sources and discardRaw for plain ones.
        int totalLength = getIntProperty("container.length.java", infoTable);
        if (infoTable.get("drm.hash") != null) {
            totalLength += getIntProperty("drm.hash", infoTable);
        }
        if (isEncrypted) {
            BaseInputStream.discard(inputStream, totalLength);
        } else {
            BaseInputStream.discardRaw(inputStream, totalLength);
        }
        // From here on, sizes come from the new properties, and the cover and VM code are read
        // from coverStream rather than from the source.
        totalLength = getIntProperty("container.length.java", properties);
        int coverLength = 0;
        try {
            coverLength = getIntProperty("cover.length", properties);
        } catch (Exception exception) {
        }
        int remaining = totalLength - coverLength;
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        // The cover is copied until the limited stream reports end of stream.
        if (coverLength != 0) {
            BaseInputStream baseStream = new LimitedInputStream(coverStream, isEncrypted, coverLength);
            do {
                if (bytesRead == -1) {
                    break;
                }
                if ((bytesRead = baseStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } while (true);
        }
        // The VM code must arrive in full. For example, a total of 5000 with a 3000-byte cover
        // needs exactly 2000 bytes, and fewer throws an IOException.
        if (remaining > 0) {
            ByteArrayOutputStream vmCopy = new ByteArrayOutputStream();
            int offset = 0;
            do {
                if (offset >= remaining) {
                    break;
                }
                if ((bytesRead = coverStream.read(buffer, 0, Math.min(buffer.length, remaining - offset))) == -1) {
                    break;
                }
                vmCopy.write(buffer, 0, bytesRead);
                offset += bytesRead;
            } while (true);
            if (offset != remaining) {
                throw new IOException("Unexpected EOF while reading VM code for copying!");
            }
            byte[] vmBuffer = vmCopy.toByteArray();
            outputStream.write(vmBuffer, 0, remaining);
            // When set, the secondary handler receives the copied VM code together with the new
            // properties.
            if (secondary != null) {
                ((VmLoader) secondary).load(vmBuffer, properties);
            }
        }
        // Everything left in the source, the track data, is copied through to the end.
        bytesRead = 0;
        do {
            if (bytesRead == -1) {
                break;
            }
            if ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } while (true);
    }

    /**
     * Queues the cover part, a VM-code part of container.length.java minus cover.length bytes, and
     * then srcStream itself, all reading srcStream in sequence.
     */
    private void addStreams(Vector streams, InputStream srcStream, Hashtable properties, boolean isEncrypted) throws Exception {
        int totalSize = getIntProperty("container.length.java", properties);
        int coverLength = 0;
        try {
            coverLength = getIntProperty("cover.length", properties);
        } catch (Exception exception) {
        }
        final int vmSize = totalSize - coverLength;

        if (coverLength > 0) {
            streams.addElement(new LimitedInputStream(srcStream, isEncrypted, coverLength));
        }
        // copies the VM code while it is read and hands it to the secondary handler at end of stream
        streams.addElement(new LimitedInputStream(srcStream, isEncrypted, vmSize) {
            private Hashtable props;
            private byte[] vmCode;
            // Number of VM-code bytes captured so far, which is also the next write position in
            // vmCode.
            private int filled = 0;

            {
                // This instance initializer captures vmSize and properties from the enclosing
                // method.
                vmCode = new byte[vmSize];
                props = properties;
            }


            // Each read that hits end of stream passes the captured code to the secondary handler,
            // and loader failures surface as IOException prefixed 8543. Other reads copy only the
            // bytes just returned.
            public final int read(byte[] s, int off, int len) throws IOException {
                int n;
                if ((n = super.read(s, off, len)) == -1) {
                    if (DrmContainer.getSecondary() != null) {
                        try {
                            ((VmLoader) DrmContainer.getSecondary()).load(vmCode, props);
                        } catch (Exception e) {
                            throw new IOException(new StringBuffer().append("8543 ").append(e.toString()).toString());
                        }
                    }
                } else {

                    System.arraycopy(s, off, vmCode, filled, n);
                    filled += n;
                }
                return n;
            }

        }
        );
        // The raw source comes last, so reads continue into the track data after the container
        // region.
        streams.addElement(srcStream);
    }

    /**
     * Static accessor that the anonymous VM-code stream uses to reach the secondary handler.
     */
    public static MediaBase getSecondary() {
        return secondary;
    }

}
