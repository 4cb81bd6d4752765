/**
 * Converts between byte arrays and hex strings that store each byte offset by 128. It also splits
 * a byte array into exactly ten newline-separated strings. Conversion failures are reported
 * through Diagnostics and return null.
 */
public final class HexCodec {
    // Each byte is stored offset by 128 as two uppercase hex digits.
    public static byte[] decodeHex(String hex) {
        try {
            byte[] raw = hex.getBytes("ISO8859_1");
            byte[] out = new byte[raw.length / 2];
            int outIdx = 0;
            for (int i = 0; i < raw.length; i += 2) {
                // Digits '0' to '9' map by subtracting 48 and 'A' to 'F' by subtracting 55, so
                // "7F" gives 127 - 128 = -1.
                int high = raw[i] >= 65 ? raw[i] - 7 - 48 : raw[i] - 48;
                int low = raw[i + 1] >= 65 ? raw[i + 1] - 7 - 48 : raw[i + 1] - 48;
                out[outIdx++] = (byte) (high * 16 + low - 128);
            }
            return out;
        } catch (Exception e) {
            MediaBase.getInstance();
            Diagnostics.report(43643634, e);
            return null;
        }
    }

    public static String encodeHex(byte[] data) {
        int outPos = 0;
        byte[] chars = new byte[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            int val = data[i] + 128;
            int div = 1;
            // For values 0 to 255 the loop runs exactly twice, because div keeps it going down to
            // 0. The low digit goes to outPos + 1 and the high digit to outPos, so byte 0 becomes
            // 128 and encodes as "80".
            while (val != 0 || div >= 0) {
                int rem = val % 16;
                val /= 16;
                chars[outPos + div] = (byte) (rem > 9 ? rem + 48 + 7 : rem + 48);
                --div;
            }
            outPos += 2;
        }
        try {
            return new String(chars, "ISO8859_1");
        } catch (Exception e) {
            MediaBase.getInstance();
            Diagnostics.report(43643635, e);
            return null;
        }
    }

    public static String[] splitLines(byte[] data) throws Exception {
        String[] result = new String[10];
        int start = 0;
        int len = data.length;
        int count = 0;
        // Splits only on byte 10 and decodes with the platform default charset. Reading stops
        // after the tenth line, and fewer than ten lines throws.
        while (start < len) {
            int end = start;
            while (end < len && data[end] != 10) {
                ++end;
            }
            result[count] = new String(data, start, end - start);
            start = end + 1;
            ++count;
            if (count == result.length) {
                break;
            }
        }
        if (count < result.length) {
            throw new Exception("ck");
        }
        return result;
    }
}
