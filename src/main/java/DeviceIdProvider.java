/*
 * Produces a device identifier from system properties and turns it into hashed key data for
 * licensing. The platform code passed to the constructor picks the source: coded property names
 * for platforms 3, 8, 5 and 6, and a list of vendor property names for 4, 7 and 9. Sony Ericsson
 * properties take over whenever microedition.platform starts with "SonyEricsson". getDeviceId
 * checks the raw value's length and digits per platform and caches it in cachedId. The inherited
 * errorMessage records a failure and makes later getDeviceId and readKeyData calls return null.
 * readKeyData decorates the identifier per platform and hashes it with Sha1Digest.
 */
import java.io.InputStream;

public class DeviceIdProvider extends LicenseManager3 {
    /**
     * Platform code chosen by the caller; the shown code branches on 3 through 9, and for any
     * other value readImsi finds no identifier.
     */
    private int platform = 0;
    /**
     * Validated identifier; once it is non-null and errorMessage is null, getDeviceId returns it
     * without reading properties again.
     */
    private String cachedId = null;
    /**
     * True when the platform property starts with "SonyEricsson"; it overrides the platform code
     * in getDeviceId, readImsi and describe.
     */
    private boolean sonyEricsson = false;
    /**
     * decodeString turns these byte arrays into property names: IMSI for platforms 3 and 8, IMEI
     * in describe, ESN for platform 5 and MEID for platform 6.
     */
    private static final byte[] imsiKey = {'I', 'M', 'S', 'I'};
    private static final byte[] imeiKey = {'I', 'M', 'E', 'I'};
    private static final byte[] snKey = {'E', 'S', 'N'};
    private static final byte[] midKey = {'M', 'E', 'I', 'D'};
    /**
     * Public and mutable; on platform 4 it is prepended to the identifier, so a 15-digit IMSI
     * becomes "MIDP-" followed by the digits.
     */
    public static String midpPrefix = "MIDP-";

    public DeviceIdProvider(int i, KeyHolder keyHolder) {
        super(keyHolder);
        platform = i;
        // A missing property is appended as the text "null", which fails the prefix test instead
        // of throwing.
        StringBuffer stringBuffer = new StringBuffer().append("");
        StorageUtil.getInstance();
        sonyEricsson = stringBuffer.append(StorageUtil.getProperty("microedition.platform")).toString().startsWith("SonyEricsson");
    }

    /**
     * Reads the Sony Ericsson IMEI property and keeps only its digits, accepting 15 or more:
     * "35-123456-789012-3" yields "351234567890123". If the property is absent or has too few
     * digits, it sets errorMessage to "no IMEI" and returns null.
     */
    private String loadKeys() {
        StorageUtil.getInstance();
        String imei = StorageUtil.getProperty("com.sonyericsson.imei");
        String cleanedImei = null;
        if (imei != null) {
            StringBuffer digits = new StringBuffer();
            for (int i = 0; i < imei.length(); i++) {
                if (Character.isDigit(imei.charAt(i))) {
                    digits.append(imei.charAt(i));
                }
            }
            if (digits.length() >= 15) {
                cleanedImei = digits.toString();
            }
        }
        if (cleanedImei == null) {
            errorMessage = new String("no IMEI");
        }
        return cleanedImei;
    }

    /**
     * Falls back from the SIM IMSI property to the subscriber number and then to the cleaned IMEI.
     * It stores the result in cachedId without checking its format, and platform 4 adds
     * midpPrefix.
     */
    private String verifyKeys() {
        StorageUtil.getInstance();
        String imsi = StorageUtil.getProperty("com.sonyericsson.sim.imsi");
        if (imsi == null) {
            StorageUtil.getInstance();
            imsi = StorageUtil.getProperty("com.sonyericsson.sim.subscribernumber");
        }
        if (imsi == null) {
            imsi = loadKeys();
        }
        if (platform == 4) {
            cachedId = new StringBuffer().append(midpPrefix).append(imsi).toString();
        } else {
            cachedId = imsi;
        }
        return cachedId;
    }

    /**
     * Returns the cached identifier, or reads one and checks it: 11 digits on platform 5, 18 on
     * platform 6, 15 elsewhere. A failed check leaves cachedId null and sets errorMessage, so
     * later calls here return null.
     */
    public final String getDeviceId() {
        if (errorMessage != null) {
            return null;
        }
        // Snapshot returned at the end when a cached value exists.
        Object obj = cachedId;
        if (cachedId == null) {
            if (sonyEricsson) {
                return verifyKeys();
            } else {
                // Set before reading, so a null read returns with "no IMEI" still recorded.
                errorMessage = new String("no IMEI");
                String imsi = readImsi();
                String str = imsi;
                if (imsi == null) {
                    return null;
                }
                Object obj2 = str;
                // Platform 5 values come from readImsi's ESN conversion, which yields 3 + 8 = 11
                // digits.
                if (platform == 5) {
                    reset();
                    boolean success = true;
                    if (((String) obj2).length() != 11) {
                        success = false;
                    } else {
                        for (int i = 0; i < ((String) obj2).length(); i++) {
                            char charAt = ((String) obj2).charAt(i);
                            if (charAt < '0' || charAt > '9') {
                                success = false;
                                break;
                            }
                        }
                    }
                    if (!success) {
                        // Appending a null String adds "null", so the message reads "FAIL (null)".
                        errorMessage = new StringBuffer().append(new String("FAIL")).append(" (").append((String) null).append(")").toString();
                        obj2 = null;
                    }
                    if (obj2 != null) {
                        cachedId = (String) obj2;
                    }
                    return (String) obj2;
                } else if (platform == 6) {
                    reset();
                    boolean success = true;
                    if (((String) obj2).length() != 18) {
                        success = false;
                    } else {
                        for (int i = 0; i < ((String) obj2).length(); i++) {
                            char charAt = ((String) obj2).charAt(i);
                            if (charAt < '0' || charAt > '9') {
                                success = false;
                                break;
                            }
                        }
                    }
                    if (!success) {
                        errorMessage = new StringBuffer().append(new String("FAIL")).append(" (").append((String) null).append(")").toString();
                        obj2 = null;
                    }
                    if (obj2 != null) {
                        cachedId = (String) obj2;
                    }
                    return (String) obj2;
                }
                boolean success = true;
                // Other platforms require 15 digits; here reset() and caching happen only after
                // the check passes, unlike in the two branches above.
                if (((String) obj2).length() != 15) {
                    success = false;
                } else {
                    for (int i = 0; i < ((String) obj2).length(); i++) {
                        char charAt = ((String) obj2).charAt(i);
                        if (charAt < '0' || charAt > '9') {
                            success = false;
                            break;
                        }
                    }
                }
                if (!success) {
                    errorMessage = new StringBuffer().append(new String("FAIL")).append(" (").append((String) null).append(")").toString();
                } else {
                    reset();
                    if (platform == 4) {
                        cachedId = new StringBuffer().append(midpPrefix).append((String) obj2).toString();
                    } else {
                        cachedId = (String) obj2;
                    }
                }
                // Null when the check failed, since cachedId was never assigned.
                return cachedId;
            }
        }
        return (String) obj;
    }

    /**
     * Reads the raw identifier for the platform without validating digits; Sony Ericsson devices
     * use the cleaned IMEI instead.
     */
    private String readImsi() {
        if (sonyEricsson) {
            return loadKeys();
        }
        String imsi = null;
        switch (platform) {
            case 3:
            case 8:
                StorageUtil storageUtil = StorageUtil.getInstance();
                imsi = storageUtil.decodeString(imsiKey);
                // Coded values of any length other than 15 are reported together with their length
                // and then dropped.
                if (imsi != null && imsi.length() != 15) {
                    Diagnostics.report(220, new StringBuffer().append(imsi).append(" ").append(imsi.length()).toString());
                    imsi = null;
                }
                break;
            case 4:
            case 7:
            case 9: {
                // Probed in order, and the first non-null value wins; if none is set, imsi stays
                // null.
                String[] imsiKeys = {"IMSI", "phone.imsi", "com.nokia.mid.imsi",
                        "com.siemens.mp.imei", "com.samsung.imsi",
                        "system.imsi", "com.lge.imsi",
                        "com.sagem.sim.IMSI", "com.huawei.properties.IMSI"};
                int i = 0;
                while (true) {
                    if (i >= imsiKeys.length) {
                        break;
                    }
                    StorageUtil.getInstance();
                    imsi = StorageUtil.getProperty(imsiKeys[i]);
                    if (imsi != null) {
                        break;
                    }
                    i++;
                }
                break;
            }
            case 5:
                StorageUtil storageUtil3 = StorageUtil.getInstance();
                String serialNumber = storageUtil3.decodeString(snKey);
                if (serialNumber != null) {
                    // A leading "0x" is dropped. An 8-character value is read as 2 hex digits
                    // padded to 3 decimal digits plus 6 hex digits padded to 8, so "0x1A00BC61"
                    // becomes "026" + "00048225" = "02600048225". Values of other lengths are
                    // returned as they are.
                    if (serialNumber.startsWith("0x")) {
                        serialNumber = serialNumber.substring(2);
                    }
                    imsi = serialNumber;
                    if (serialNumber.length() == 8) {
                        try {
                            int serial = Integer.parseInt(serialNumber.substring(0, 2), 16);
                            int i = Integer.parseInt(serialNumber.substring(2), 16);

                            String serialStr = new StringBuffer().append("").append(serial).toString();
                            while (serialStr.length() < 3) {
                                serialStr = new StringBuffer().append('0').append(serialStr).toString();
                            }
                            String iStr = new StringBuffer().append("").append(i).toString();
                            while (iStr.length() < 8) {
                                iStr = new StringBuffer().append('0').append(iStr).toString();
                            }
                            imsi = new StringBuffer().append(serialStr).append(iStr).toString();
                        } catch (Exception e) {
                            imsi = null;
                            Diagnostics.report(54251611, e);
                        }
                    }
                }
                break;
            case 6:
                imsi = StorageUtil.getInstance().decodeString(midKey);
                break;
        }
        return imsi;
    }

    /**
     * Platform 9 hashes the IMEI from describe, and the others hash the device identifier.
     * Platforms 5 and 6 wrap it as "1" + id + "s" and platform 7 as "1" + id + "7", so id "123" on
     * platform 7 hashes "11237".
     */
    public final byte[] readKeyData() {
        String data = platform != 9 ? getDeviceId() : describe();
        // Checked after reading, so a failure recorded inside getDeviceId or describe stops the
        // hashing.
        if (errorMessage != null) {
            return null;
        }
        switch (platform) {
            case 5:
            case 6:
                return encryptText(new StringBuffer().append(1).append(data).append('s').toString());
            case 7:
                return encryptText(new StringBuffer().append(1).append(data).append(7).toString());
            default:
                if (data != null) {
                    return encryptText(data);
                } else {
                    return null;
                }
        }
    }

    /**
     * Throws DrmException code 12 when readImsi finds nothing; it neither checks the format nor
     * fills cachedId.
     */
    public final void verifyImsi() throws DrmException {
        if (readImsi() == null) {
            throw new DrmException(12);
        }
    }

    /**
     * Despite the name, this feeds the text's default-charset bytes to Sha1Digest and returns a
     * digest of getDigestLength() bytes; the byte count passed is text.length().
     */
    private static byte[] encryptText(String text) {
        Sha1Digest encryptor = new Sha1Digest();
        encryptor.writeBytes(text.getBytes(), 0, text.length());
        byte[] output = new byte[Sha1Digest.getDigestLength()];
        encryptor.digestInto(output, 0);
        return output;
    }

    /**
     * Returns the IMEI. Platforms 3 and 8 read the coded property and cut a 17-character value to
     * its first 15 characters. Platforms 5 and 6 use the device identifier, and all others take
     * the first vendor property that is set.
     */
    public final String describe() {
        if (sonyEricsson) {
            return loadKeys();
        }
        if (platform == 3 || platform == 8) {
            StorageUtil storageUtil = StorageUtil.getInstance();
            String imei = storageUtil.decodeString(imeiKey);
            if (imei != null && imei.length() == 17) {
                return imei.substring(0, 15);
            }
            return imei;
        }
        if (platform == 5 || platform == 6) {
            return getDeviceId();
        }

        String[] imeiKeys = {"IMEI", "phone.imei", "com.nokia.mid.imei",
                "com.samsung.imei", "com.siemens.IMEI", "device.imei",
                "profiles.imei", "system.imei", "com.lge.imei",
                "com.sagem.mobile.IMEI", "com.huawei.properties.IMEI"};
        for (int i = 0; i < imeiKeys.length; i++) {
            StorageUtil.getInstance();
            String imei = StorageUtil.getProperty(imeiKeys[i]);
            if (imei != null) {
                return imei;
            }
        }
        return null;
    }

    public final boolean needsPermission() {
        return false;
    }

    /**
     * Loads a LicenseManager2 from the stream and prepares its configData. Success returns
     * buildErrorData(null), and any Throwable is printed and passed to buildErrorData. The stream
     * is closed in every case, and close errors are ignored.
     */
    public final Object[] readTrackStatus(InputStream source) {
        LicenseManager2 manager = null;
        try {
            manager = new LicenseManager2();
            manager.load(source);
            prepareStream(manager.configData, null, true);
            return manager.buildErrorData((Throwable) null);
        } catch (Throwable e) {
            System.err.println(new StringBuffer().append("error when getting VM track status: ").append(e).toString());
            return manager.buildErrorData(e);
        } finally {
            try {
                source.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Proxies the Diagnostics monitor and gives 0 when none is installed; getSignalQuality below
     * works the same way.
     */
    public final int getSignalStrength() {
        if (Diagnostics.monitor != null) {
            return Diagnostics.monitor.getSignalStrength();
        } else {
            return 0;
        }
    }

    public final int getSignalQuality() {
        if (Diagnostics.monitor != null) {
            return Diagnostics.monitor.getSignalQuality();
        } else {
            return 0;
        }
    }
}
