/*
 * Static helpers for the rest of the program: they read a stream into a byte array, turn property
 * tables into text and back, load a playlist through the application's source factory, build error
 * messages for the user, format byte sizes and dates with localized units and patterns, and
 * percent-encode and decode text as UTF-8. The only state is the static debug switch, which
 * changes how errorMessage renders a throwable. Localized text comes from Application.getString,
 * so the formatters need that lookup to be ready before they run.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

public final class CodecUtil {

  /**
   * Global switch; when true, errorMessage returns the full throwable text instead of the message
   * meant for the user.
   */
  private static boolean debug = false;

  public static void setDebug(boolean debug) {
    CodecUtil.debug = debug;
  }

  /**
   * With length -1 this reads to end of stream in 1024-byte chunks. Otherwise it loops until
   * exactly length bytes are in, because one read may return fewer bytes: length 3000 may take
   * reads of 1024, 1024 and 952. The stream is left open for the caller.
   */
  public static byte[] readFully(InputStream in, int length) throws IOException {
    byte[] result;
    if (length == -1) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];

      int readBytes;
      while((readBytes = in.read(buf)) != -1) {
        out.write(buf, 0, readBytes);
      }

      out.flush();
      result = out.toByteArray();
      return result;
    } else {
      result = new byte[length];

      int actualBytes;
      int actualOffset;
      // Each pass asks only for the bytes still missing, and the loop stops early when read
      // returns -1.
      for(actualOffset = 0; actualOffset < length && (actualBytes = in.read(result, actualOffset, length - actualOffset)) != -1; actualOffset += actualBytes) {

      }

      // A short stream ends the loop before the offset reaches length, and that is reported as an
      // IOException instead of returning a partly filled array.
      if (actualOffset != length) {
        throw new IOException("Unexpected EOF!");
      } else {
        return result;
      }
    }
  }

  /**
   * Writes one key=value line per entry, calling toString on both, in the order Hashtable
   * enumeration gives, which is not insertion order.
   */
  public static String toPropertyString(Hashtable table) {
    StringBuffer buf = new StringBuffer();

    String key;
    // The append in the loop update runs after the body has assigned key, so each pass emits the
    // entry it just read.
    for(Enumeration e = table.keys(); e.hasMoreElements(); buf.append(key).append('=').append(table.get(key).toString()).append('\n')) {
      key = e.nextElement().toString();
    }

    return buf.toString();
  }

  public static Hashtable loadProperties(InputStream propStream) throws Exception {
    // Decoding as ISO-8859-1 maps every byte to exactly one char before the text reaches
    // ContentInfo.parseProperties.
    return ContentInfo.parseProperties(new String(readFully(propStream, -1), "ISO8859_1"));
  }

  /**
   * Any exception while opening or parsing is swallowed and replaced by one IOException that
   * carries the localized corrupt-container message and the url. The stream is closed before that
   * exception is thrown, and the host flag goes unchanged to ContentInfo.open.
   */
  public static final ContentInfo loadPlaylist(String url, boolean host) throws Exception {
    InputStream stream = null;
    ContentInfo ret = null;

    try {
      stream = Application.getInstance().createSource(url).openInput();
      ret = new ContentInfo();
      ret.open(stream, host);
    } catch (Exception e) {
      // Dropping a partly opened ContentInfo makes the null check below the single failure signal.
      ret = null;
    }

    if (stream != null) {
      stream.close();
    }

    if (ret == null) {
      throw new IOException(Application.getString("playlist.err.containerCorrupt") + " " + url);
    } else {
      return ret;
    }
  }

  /**
   * In debug mode this returns the throwable text with the code appended. Otherwise it uses the
   * message, falls back to "Code n" when the message is null, empty or equal to toString, and puts
   * the class name first for Errors. An OutOfMemoryError with no message therefore reads as its
   * class name followed by Code n.
   */
  public static final String errorMessage(Throwable throwable, int errorCode) {
    if (debug) {
      return throwable.toString() + " Code " + errorCode;
    } else {
      String msg = throwable.getMessage();
      if (msg == null || msg.equals(throwable.toString()) || msg.length() == 0) {
        msg = "Code " + errorCode;
      }

      if (throwable instanceof Error) {
        msg = throwable.getClass().getName() + " " + msg;
      }

      return msg;
    }
  }

  /**
   * Returns value/base with three decimals, truncated rather than rounded, and drops the fraction
   * when the division is exact. For 1536 over 1024: dec 1, rest 512, 512*1000/1024 = 500, giving
   * 1.500. For 1025: rest 1, 1000/1024 = 0, giving 1.000.
   */
  private static String formatDecimal(long value, int base) {
    long dec = value / (long) base;
    long rest = value % (long) base;
    if (rest == 0L) {
      return dec + "";
    } else {
      rest = rest * 1000L / (long) base;
      String sub;
      // Pads to three digits, so a fraction of 50 thousandths prints as .050, not .50.
      if (rest < 10L) {
        sub = "00" + rest;
      } else if (rest < 100L) {
        sub = "0" + rest;
      } else {
        sub = rest + "";
      }

      return dec + "." + sub;
    }
  }

  /**
   * Below 1024 the raw byte count is printed. Otherwise the largest binary unit not above the
   * value is chosen (KB, MB or GB) and the number goes through formatDecimal. With exact, the byte
   * count is appended in parentheses: 2048 gives 2 with the kb unit, then 2048 with the bytes
   * unit.
   */
  public static String formatSize(long value, boolean exact) {
    String result;
    if (value < 1024L) {
      result = value + " " + Application.getString("unit.bytes");
    } else {
      String unit;
      int base;
      if (value < 1048576L) {
        unit = Application.getString("unit.kb");
        base = 1024;
      } else if (value < 1073741824L) {
        unit = Application.getString("unit.mb");
        base = 1048576;
      } else {
        unit = Application.getString("unit.gb");
        base = 1073741824;
      }

      result = formatDecimal(value, base) + " " + unit;
      if (exact) {
        result = result + " (" + value + " " + Application.getString("unit.bytes") + ")";
      }
    }

    return result;
  }

  /**
   * Renders a millisecond timestamp in the named time zone, or in the default zone when zoneName
   * is null, using the localized date.fmt and time.fmt patterns. When both parts are requested
   * they are joined by one space, and with neither flag the result is empty.
   */
  public static String formatDateTime(long value, String zoneName, boolean withDate, boolean withTime) {
    StringBuffer buf = new StringBuffer();
    Calendar cal;
    if (zoneName != null) {
      cal = Calendar.getInstance(TimeZone.getTimeZone(zoneName));
    } else {
      cal = Calendar.getInstance();
    }

    cal.setTime(new Date(value));
    String format;
    int i;
    if (withDate) {
      // Calendar fields 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR. MONTH is zero-based, hence
      // the +1.
      int day = cal.get(5);
      int month = cal.get(2) + 1;
      int year = cal.get(1);
      format = Application.getString("date.fmt");

      // Longer tokens are tested first so that yyyy is not read as two yy tokens, and each match
      // moves i past its extra letters. Any other character is copied as is, so dd/MM with day 5
      // of month 3 yields 05/03.
      for(i = 0; i < format.length(); ++i) {
        if (format.startsWith("yyyy", i)) {
          buf.append(year);
          i += 3;
        } else if (format.startsWith("yy", i)) {
          // The two-digit year is year % 100, zero-padded below 10.
          int shortYear = year % 100;
          buf.append(shortYear < 10 ? "0" + shortYear : shortYear + "");
          ++i;
        } else if (format.startsWith("MM", i)) {
          buf.append(month < 10 ? "0" + month : month + "");
          ++i;
        } else if (format.startsWith("M", i)) {
          buf.append(month);
        } else if (format.startsWith("dd", i)) {
          buf.append(day < 10 ? "0" + day : day + "");
          ++i;
        } else if (format.startsWith("d", i)) {
          buf.append(day);
        } else {
          buf.append(format.charAt(i));
        }
      }
    }

    if (withTime) {
      if (withDate) {
        buf.append(' ');
      }

      // Fields 10, 11, 12 and 9 are HOUR (0-11), HOUR_OF_DAY (0-23), MINUTE and AM_PM, where AM_PM
      // 0 means morning.
      int hour = cal.get(10);
      int hourOfDay = cal.get(11);
      int minute = cal.get(12);
      boolean am = cal.get(9) == 0;
      format = Application.getString("time.fmt");

      // Same token scan as for the date: hh and h give the 12-hour value, HH and H the 24-hour
      // one, mm and m the minutes, and a inserts the localized am or pm text.
      for(i = 0; i < format.length(); ++i) {
        if (format.startsWith("hh", i)) {
          buf.append(hour < 10 ? "0" + hour : hour + "");
          ++i;
        } else if (format.startsWith("h", i)) {
          buf.append(hour);
        } else if (format.startsWith("HH", i)) {
          buf.append(hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "");
          ++i;
        } else if (format.startsWith("H", i)) {
          buf.append(hourOfDay);
        } else if (format.startsWith("mm", i)) {
          buf.append(minute < 10 ? "0" + minute : minute + "");
          ++i;
        } else if (format.startsWith("m", i)) {
          buf.append(minute);
        } else if (format.startsWith("a", i)) {
          buf.append(Application.getString(am ? "time.am" : "time.pm"));
        } else {
          buf.append(format.charAt(i));
        }
      }
    }

    return buf.toString();
  }

  /**
   * Letters, digits, '.', '-' and '_' pass through unchanged; '*' also passes in query mode and
   * '~' outside it. In query mode a space becomes '+'. Every other character is UTF-8 encoded and
   * each byte is written as %XY in uppercase hex, so 'é' gives %C3%A9 and a space outside query
   * mode gives %20. Null input returns null.
   */
  public static String urlEncode(String str, boolean query) {
    if (str == null) {
      return null;
    } else {
      String urlEncoding = "UTF-8";
      StringBuffer buf = new StringBuffer();

      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // set after a plain character; the next escaped character then gets a fresh writer
        boolean dirty = false;
        OutputStreamWriter osw = new OutputStreamWriter(bytes, urlEncoding);
        int i = 0;

        int size;
        int j;
        for(size = str.length(); i < size; ++i) {
          char c = str.charAt(i);
          if (c < 'a' || c > 'z') {
            if (c < 'A' || c > 'Z') {
              if (c < '0' || c > '9') {
                // Only characters outside a-z, A-Z and 0-9 reach this test. It lets the remaining
                // unreserved characters fall through to the plain append below.
                if (c != '.' && c != '-' && (!query || c != '*') && c != '_' && (query || c != '~')) {
                  if (c == ' ' && query) {
                    dirty = true;
                    buf.append('+');
                    continue;
                  }

                  try {
                    if (dirty) {
                      dirty = false;
                      osw = new OutputStreamWriter(bytes, urlEncoding);
                    }

                    osw.write(c);
                    char c1;
                    // A high surrogate followed by a low surrogate is written as one pair, so the
                    // writer emits the four-byte UTF-8 form, and i skips the low half.
                    if (c >= '\ud800' && c <= '\udbff' && i + 1 < str.length() && (c1 = str.charAt(i + 1)) >= '\udc00' && c1 <= '\udfff') {
                      osw.write(c1);
                      ++i;
                    }

                    // The flush pushes the encoded bytes into the buffer, and the reset after the
                    // hex loop empties it so the next character starts fresh.
                    osw.flush();
                    byte[] ba = bytes.toByteArray();

                    for(j = 0; j < ba.length; ++j) {
                      buf.append('%');
                      // Masking after the shift removes the sign extension of negative bytes: byte
                      // 0xC3 gives 12 and 3, written as C3.
                      buf.append(hexDigit(ba[j] >> 4 & 15));
                      buf.append(hexDigit(ba[j] & 15));
                    }
                  } catch (Exception e) {
                    // If encoding one character fails, the failure is reported and the character
                    // becomes '+'.
                    Application.reportException(434233431, e);
                    buf.append('+');
                  }

                  bytes.reset();
                  continue;
                }
              }
            }
          }

          dirty = true;
          buf.append(c);
        }
      } catch (UnsupportedEncodingException e) {
        Application.reportException(3242323, e);
        return str;
      }

      return buf.toString();
    }
  }

  /**
   * In query mode '+' becomes a space. Runs of %XY escapes are collected as bytes and decoded
   * together as UTF-8 when a plain character or the end of input arrives, so %C3%A9 yields a
   * single 'é'. Each '%' must be followed by two hex digits, or substring or parseInt throws.
   */
  public static String urlDecode(String str, boolean query) {
    if (str == null) {
      return null;
    } else {
      StringBuffer buf = new StringBuffer();
      int i = 0;
      int size = str.length();
      String urlEncoding = "UTF-8";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();

      while(i < size) {
        char c = str.charAt(i);
        // The '+' test comes before the '%' test, so a decoded space counts as a plain character
        // and flushes any pending bytes.
        if (c == '+' && query) {
          c = ' ';
        }

        if (c != '%') {
          if (bytes.size() > 0) {
            try {
              String s = new String(bytes.toByteArray(), urlEncoding);
              buf.append(s);
            } catch (Exception e) {
              Application.reportException(434233432, e);
            }

            bytes.reset();
          }

          buf.append(c);
          ++i;
        } else {
          ++i;
          String hex = str.substring(i, i + 2);
          int n = Integer.parseInt(hex, 16);
          bytes.write(n);
          i += 2;
        }
      }

      // Flushes escapes at the very end of the string, such as a trailing %20.
      if (bytes.size() > 0) {
        try {
          String dbg = new String(bytes.toByteArray(), urlEncoding);
          buf.append(dbg);
        } catch (Exception e) {
          Application.reportException(434233433, e);
        }
      }

      return buf.toString();
    }
  }

  /**
   * Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'; callers pass a 4-bit value.
   */
  private static char hexDigit(int value) {
    return value < 10 ? (char)(48 + value) : (char)(65 + (value - 10));
  }

}
