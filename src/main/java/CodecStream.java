/**
 * Processes byte arrays with a codec that is built on one of three engines
 * and initialized with a byte source.
 */
public final class CodecStream {
  
  /**
   * The codec used to process the data; not null.
   */
  public Codec codec = null;
  
  /* Private instance fields. */

  /**
   * Flag passed to the codec on initialization.
   */
  private boolean checksumEnabled;

  /**
   * True if the <code>InflateCodec</code> engine is used.
   */
  private boolean useZlib = true;  
  
  /**
   * True if the <code>ZipCodec</code> engine is used.
   */
  private boolean isTypeZero = false;
  
  /**
   * The bytes the codec is initialized with; not null.
   */
  private ByteSource input = null;

  /**
   * Creates a new codec stream.
   *
   * @param data
   * The initialization bytes. Without <code>zlib</code> only the first
   * 8 bytes are used.
   * @param checksum
   * Flag passed to the codec on initialization.
   * @param zlib
   * True to use the <code>InflateCodec</code> engine, false to use the
   * <code>BlockCipher</code> engine.
   */
  public CodecStream(byte[] data, boolean checksum, boolean zlib) {
    // Without zlib this constructor always selects the block cipher.
    useZlib = zlib;
    checksumEnabled = checksum;
    
    if (zlib) {
      input = new ByteSource(data);
    } else {
      /* Use only the first 8 bytes. */
      input = new ByteSource(CodecStream.copyPrefix(data, 8));
    }
    
    initCodec();
  }

  /**
   * Creates a new codec stream.
   *
   * @param transform
   * 0 selects the <code>ZipCodec</code> engine, 2 the <code>InflateCodec</code>
   * engine and any other value the <code>BlockCipher</code> engine.
   * @param checksum
   * Flag passed to the codec on initialization.
   * @param data
   * The initialization bytes. With the <code>BlockCipher</code> engine only
   * the first 8 bytes are used.
   */
  public CodecStream(int transform, boolean checksum, byte[] data) {
    
    checksumEnabled = checksum;

    if (transform == 0) {
      isTypeZero = true;
      useZlib = false;
    } else if (transform == 2) {
      isTypeZero = false;
      useZlib = true;
    } else {
      isTypeZero = false;
      useZlib = false;
    }
    
    // The zip and inflate engines receive all bytes; only the block cipher is cut to 8.
    if (useZlib || isTypeZero) {
      input = new ByteSource(data);
    } else {
      /* Use only the first 8 bytes. */
      input = new ByteSource(CodecStream.copyPrefix(data, 8));
    }
    
    initCodec();
  }

  /**
   * Creates a new codec stream that uses all of the given bytes.
   *
   * @param input
   * The initialization bytes.
   * @param isZip
   * True to use the <code>ZipCodec</code> engine, false to use the
   * <code>InflateCodec</code> engine.
   */
  public CodecStream(byte[] input, boolean isZip) {
    // With isZip false, useZlib keeps its default of true, so the inflate engine is used.
    isTypeZero = isZip;
    checksumEnabled = false;
    this.input = new ByteSource(input);

    initCodec();
  }
  
  /**
   * Process the given data and return a new array with the result.
   * 
   * @param input
   * The unprocessed data.
   * 
   * @return
   * An array with the processed data.
   */
  public final byte[] process(byte[] input) {
  
    // The buffer is sized for the worst case and trimmed afterwards.
    byte[] output = new byte[codec.paddedSize(input.length)];
    int processed = codec.decode(input, 0, input.length, output, 0);

    int codecFinalizeLength = 0;
    // Finalization runs only if the buffer has not been filled completely.
    if (processed != output.length) {
      codecFinalizeLength = codec.decode(output, processed);
    }
    
    processed += codecFinalizeLength;
    // Output shorter than the estimate is copied so that no trailing zero bytes are returned.
    if (processed < output.length) {
      /* Return only processed data, not a byte array filled with empty values. */
      output = CodecStream.copyPrefix(output, processed);
    }
    return output;
  }
  
  /**
   * Copies the beginning of a byte array into a new array.
   *
   * @param original
   *   The byte array to copy.
   * @param newLength
   *   The length of the copy.
   * @return
   *   A new array with the first <code>newLength</code> bytes of
   *   <code>original</code>.     
   */
  private static byte[] copyPrefix(byte[] original, int newLength)
  {
    byte[] copy = new byte[newLength];
    int index = 0;

    // newLength must not exceed the length of original, or the copy fails.
    while (index < newLength)
    {
      copy[index] = original[index];
      index++;
    }
    return copy;
  }
  
  /**
   * Create and set the codec for this codec stream.
   */
  private void initCodec() {
    
    /* BlockCipher is the default. */
    if (isTypeZero) {
      codec = new Codec(new ZipCodec());
    } else {
      if (useZlib) {
        codec = new Codec(new InflateCodec());  
      } else {
        codec = new Codec(new BlockCipher());
      }      
    }

   // Initialization must follow engine selection, as it uses the chosen codec.
   this.codec.init(checksumEnabled, input);
  }
}
