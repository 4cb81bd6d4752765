/**
 * This helper class assists in reading text with delimited fields.
 */
public final class DelimitedReader {
  /**
   * Current position.
   */
  private int i;
  /**
   * The record to be parsed.
   */
  private String record;
  /**
   * Length of the parsed string.
   */
  private int length;
  /**
   * Field delimiter.
   */
  private char delimiter;

  /**
   * Constructor.
   * 
   * @param record
   *          The record to be read.
   * @param delimiter
   *          The field delimiter.
   */
  public DelimitedReader(final String record, final char delimiter) {
    reset(record, delimiter);
  }

  /**
   * Resets the reader.
   * 
   * @param record
   *          The record to be read.
   * @param delimiter
   *          The field delimiter.
   */
  public final void reset(final String record, final char delimiter) {
    length = record.length();
    this.record = record;
    this.delimiter = delimiter;
    i = 0;
  }

  /**
   * Checks if there are more fields to be read.
   * 
   * @return <code>true</code> if there are more fields, <code>false</code>
   *         otherwise.
   */
  public final boolean hasNext() {
    // A trailing delimiter leaves no field after it. "a," yields "a", then hasNext is false.
    if (i < length) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the next field.
   * 
   * @return The next field.
   */
  public final String readField() throws Exception {
    // Example: "x;y" with ';' yields "x", then "y". Each call consumes the delimiter after the
    // field.
    final int next = record.indexOf(delimiter, i);
    if (next != -1) {
      final String field = record.substring(i, next);
      i = next + 1;
      return field;
    } else {
      final String field = record.substring(i);
      i = length;
      return field;
    }
  }

  /**
   * Returns the reaming part of the record.
   * 
   * @return The reaming part of the record.
   */
  public final String readRest() throws Exception {
    // Returns everything left, delimiters included, and ends reading.
    final String ret = record.substring(i, length);
    i = length;
    return ret;
  }
}
