import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts the underlying stream block by block with the given codec.
 */
public final class BlockCipherInputStream extends InputStream{
  private InputStream s = null;
  private int decodedPos = 0, decodedLimit = 0;
  private byte[] rawBuffer = null, decoded = null;
  private Codec cipher = null;
  private int position = 0;
  /** the final (padding) block has already been decoded */
  private boolean reached = false;
  private byte[] singleByteBuffer = new byte[1];
  private boolean padded = true;
  /** set once the underlying stream reported its end */
  private boolean noMoreReadingFromStream = false;
  /** set once the stream has been closed */
  private boolean aborted;
  
  /**
   * Wraps the given stream; rawBuffer is sized down to a whole number of codec blocks, so a
   * bufferSize below one block gives an empty buffer.
   */
  public BlockCipherInputStream(InputStream underlyingInputStream, Codec cipher, int bufferSize, boolean streamIsPadded){
    init(underlyingInputStream, cipher, bufferSize, streamIsPadded);
  }
  
  public BlockCipherInputStream(){}
  
  /**
   * With blockSize 16 and bufferSize 100, rawBuffer holds 96 bytes, so every chunk passed to
   * decode is block-aligned unless the stream ends mid-block.
   */
  private void init(InputStream inputStream, Codec cipher, int bufferSize, boolean streamIsPadded){
    this.s = inputStream;
    this.cipher = cipher;
    this.padded = streamIsPadded;
    // inputbuffer trimmed so length is multiple of blockSize
    rawBuffer = new byte[(bufferSize / cipher.blockSize()) * cipher.blockSize()];
  }
  
  /**
   * Sets aborted before closing the underlying stream, so a read loop running meanwhile stops
   * refilling and returns -1; repeated calls do nothing.
   */
  public final void close() throws IOException {
    if (aborted) return;
    aborted = true;
    s.close();
  }
  
  public final int available() throws IOException {
    // Counts decoded bytes still buffered plus raw bytes the underlying stream reports; the raw
    // part is ciphertext size, not decoded size.
    return (decodedLimit - decodedPos) + s.available();
  }
  
  /**
   * returns real skipped size
   */
  public final long skip(long skipSize) throws IOException {
    // Consumes buffered plaintext first, then, for unpadded streams only, whole ciphertext blocks
    // straight from the underlying stream, and reads and discards the rest.
    long skipped = 0;
    // first skip what is already decoded
    long buffered;
    if ((buffered = Math.min(decodedLimit - decodedPos, skipSize)) > 0){
      decodedPos += buffered;
      position += buffered;
      skipSize -= buffered;
      skipped += buffered;
    }

    // check if done
    if (skipSize <= 0) return skipped;

    // skip whole blocks directly in the underlying stream if not padded
    if (!padded){
      // Whole blocks are skipped only when unpadded, where ciphertext and plaintext lengths match
      // block for block; skipSize 40 with blockSize 16 skips 32 raw bytes and reads the last 8.
      long blocks;
      if ((blocks = skipSize / cipher.blockSize()) > 0){
        // number of bytes that has length multiple of blocks
        long bytesToSkip = blocks * cipher.blockSize();
        // try to skip it
        long skipCycle;
        do {
          // A zero-length skip ends the loop; the partial count is then returned rather than
          // falling back to reading.
          if ((skipCycle = s.skip(bytesToSkip)) == 0) break;
          position += skipCycle;
          skipSize -= skipCycle;
          bytesToSkip -= skipCycle;
          skipped += skipCycle;
          // ideal case - whole distance has been skipped
          if (bytesToSkip <= 0) break;
        } while (true);
        // check if whole distance has been skipped and can continue
        if (bytesToSkip > 0) return skipped;
      }
    }
    
    // skip remains by hand
    if (skipSize > 0){
      // The remainder under one block, or everything when padded, is read through this stream so
      // it is decoded and counted.
      skipped += BaseInputStream.discard(this, skipSize);
    }
    return skipped;
  }
  
  public final void mark(int readlimit) {
    // asi neni nutne
  }
  
  public final void reset() throws IOException {
    throw new IOException("mark n/a");
  }
  
  public final boolean markSupported() {
    return false;
  }
  
  public final int read() throws IOException {
    // Returns -1 unchanged at end; otherwise masks the byte so 0xFF comes back as 255, not -1.
    int bytes = read(singleByteBuffer);
    if (bytes < 1) return bytes;
    // this operation pulls byte into <0,255> range
    return 0xff & singleByteBuffer[0];
  }
  
  /**
   * Z rozhrani InputStream
   */
  public final int read(byte arrayToFill[]) throws IOException {
    return read(arrayToFill, 0, arrayToFill.length);
  }
  
  /**
   * Refills the decoded buffer once it has been consumed, reading and decoding
   * the next chunk of the underlying stream, or the final block after its end.
   */
  private void fillBuffer() throws Exception{
    // still has decoded data?
    if (decodedPos != decodedLimit) return;

    // Reads until rawBuffer is full, the stream ends, or the stream is closed; a read returning 0
    // simply retries.
    if (!noMoreReadingFromStream){
      // fill the raw buffer as far as possible
      int bytesIn = 0, readResponse;
      while (bytesIn != rawBuffer.length && !aborted) {
        if ((readResponse = s.read(rawBuffer, bytesIn, rawBuffer.length - bytesIn)) > 0){
          bytesIn += readResponse;
        } else if (readResponse == -1){
          noMoreReadingFromStream = true;
          break;
        }
      }
      // stream was closed meanwhile
      if (aborted) return;

      // decode the raw buffer into the decoded buffer
      int preparedSize = cipher.paddedSize(bytesIn);
      // Grows decoded only when too small and keeps 8 bytes of slack beyond paddedSize.
      if (null == decoded || decoded.length < preparedSize)
        decoded = new byte[preparedSize + 8];
      decodedLimit = cipher.decode(rawBuffer, 0, bytesIn, decoded, 0);
      decodedPos = 0;
    } else {
      // After the stream ended, decode(decoded, 0) is called once to flush the codec's final
      // block; reached stops further calls.
      if (reached) return;

      // end of stream: let the codec emit its final (padding) block
      int preparedSize = cipher.paddedSize(0);
      if (null == decoded || decoded.length < preparedSize)
        decoded = new byte[preparedSize + 8];
      decodedLimit = cipher.decode(decoded, 0);
      decodedPos = 0;
      reached = true;
    }
  }

  /**
   * Copies as many decoded bytes as available into the array, refilling the
   * decoded buffer as needed, until len bytes are copied or the stream ends.
   */
  public final int read(byte arrayToFill[], int start, int len) throws IOException {
    // Loops until len bytes are copied, the final block is drained, or the stream is closed.
    int bytesOut = 0;
    while (!aborted){
      try {
        fillBuffer();
      } catch (Exception e) {
          // A failure after close returns -1 without reporting; any other failure is reported and
          // rethrown as an IOException.
          if (!aborted){
              MediaBase.getInstance();
              Diagnostics.report(54620, e);
              if (e instanceof IOException) throw (IOException) e;
              throw new IOException(e.toString());
          }
          return -1;
      }
      // nothing more to read
      if (reached && decodedLimit == decodedPos) break;

      // copy what is available
      int moveCount = Math.min(len, decodedLimit - decodedPos);
      System.arraycopy(decoded, decodedPos, arrayToFill, start, moveCount);

      start += moveCount;
      len -= moveCount;
      bytesOut += moveCount;

      decodedPos += moveCount;

      // requested amount has been read
      if (0 == len) break;
    }

    // No bytes copied means end of stream, so a zero len request also returns -1; position
    // advances only by bytes actually delivered.
    if (bytesOut == 0 || aborted) return -1;
    position += bytesOut;
    return bytesOut;
  }
}
