import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Handles loading and saving of registration files
 */
public final class RegistrationFile {
  /**
   * static variables.
   */
  private static String productCode;
  /**
   * Files with a version below minimumVersion are rejected on load.
   */
  private static int writeVersion;
  private static int minimumVersion;

  /**
   * Initializes static variables.
   */
  static {
    productCode = "MMP";
    writeVersion = 811;
    minimumVersion = 811;
  }

  /**
   * Saves a registration code.
   * 
   * @param key
   *            A registration code.
   */
  public static final void save(byte[] key) throws Exception {
    // Layout: header fields each followed by a space, a zero byte, then the key bytes.
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      final String[] header = { "SDC", productCode,
          new Integer(writeVersion).toString(),
          new Long(System.currentTimeMillis()).toString() };
      writeHeader(header, output);
      output.write(key);
      output.flush();
      output.close();
      
      StorageUtil.getInstance().writeRecord(output.toByteArray(), 
                                            "registration.sdc");
    } catch (Exception e) {
      output.close();
      throw e;
    }
  }

  /**
   * Loads a registration key.
   * 
   * @exception DrmException
   *                if the stored registration header is invalid
   */
  public static final byte[] load() throws Exception {
    byte[] buffer = (byte[])StorageUtil.getInstance()
                                       .readRecord("registration.sdc", "not registered yet");
    final ByteArrayInputStream input = new ByteArrayInputStream(
        buffer);
    String[] header = null;
    try {
      header = readHeader(input);
    } catch (DrmException e) {
      throwRegError(2);
    }

    // The header must have exactly four fields with the "SDC" magic and this product code,
    // otherwise error 2. throwRegError always throws, so nothing after it runs.
    if (header.length != 4 || !header[0].equals("SDC")
        || !header[1].equals(productCode)) {
      MediaBase.getInstance();
      Diagnostics.log(7540, "");
      input.close();
      throwRegError(2);
    }

    // A stored version below the minimum gives error 3.
    if (Integer.parseInt(header[2]) < minimumVersion) {
      MediaBase.getInstance();
      Diagnostics.log(7541, "");
      input.close();
      throwRegError(3);
    }
    byte[] buf = (byte[])StorageUtil.getInstance().readStream(input);
    input.close();
    return buf;
  }
  
  /**
   * Internal helper that throws a registration error.
   * 
   * @param number
   *            Error number.
   * @exception DrmException
   *                always
   */
  private static final void throwRegError(final int number)
      throws DrmException {
    MediaBase.getInstance();
    throw new DrmException(
        1000, Diagnostics.getMessage
            ("err.reg." + number));
  }

  /**
   * Reads the header stuff.
   * 
   * @param stream
   *            The stream to read from.
   * @return The fields of the header.
   * @exception IOException
   *                If an I/O error occurs.
   * @exception DrmException
   *                If the header is invalid.
   */
  private static String[] readHeader(final InputStream stream)
      throws IOException, DrmException {
    String currentToken;
    final Vector vector = new Vector();
    // Reading stops at the first empty token. Example: "SDC MMP 811 123 \0" yields four fields,
    // then an empty token between the last space and the zero byte. A wrong first token returns an
    // empty array, which fails the length check.
    for (int i = 0; (currentToken = readToken(stream)).length() != 0; i++) {
      if (i == 0 && !currentToken.equals("SDC")) {
        return new String[0];
      }
      vector.addElement(currentToken);
    }

    final String[] array = new String[vector.size()];
    vector.copyInto(array);
    return array;
  }

  /**
   * Reads a token from a stream.
   * 
   * @param stream
   *            The stream to read from.
   * @return The next token from the stream.
   * @exception IOException
   *                If an I/O error occurs.
   * @exception DrmException
   *                If no valid token could be read.
   */
  private static final String readToken(final InputStream stream)
      throws IOException, DrmException {
    final StringBuffer buffer = new StringBuffer();
    int currentByte = 0;

    while (true) {
      // Reaching the end of the stream before a delimiter throws, so a header without its
      // terminator is rejected.
      if ((currentByte = stream.read()) == -1) {
        throw new DrmException(0, "ih");
      }
      // A space or a zero byte ends a token, and two delimiters in a row give an empty token.
      if (currentByte == 32 || currentByte == 0) {
        break;
      }

      buffer.append((char) currentByte);
    }

    return buffer.toString();
  }

  /**
   * Writes fields to a stream.
   * 
   * @param fields
   *            The fields to write.
   * @param stream
   *            The stream to write to.
   */
  private static void writeHeader(final String[] fields,
      final OutputStream stream) throws IOException {
    final StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < fields.length; ++i) {
      buffer.append(fields[i]).append(' ');
    }
    buffer.append('\0');
    stream.write(buffer.toString().getBytes("ISO8859_1"));
  }
}
