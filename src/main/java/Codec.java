/**
 * A block cipher over whole blocks with PKCS#7 padding (ECB): input is gathered in the buffer,
 * and when decrypting the last block is held back until decode(out, off) strips its padding.
 */
public final class Codec extends ByteBuffer {
    private Padding padding = new Padding();

    public Codec(ByteTransform engine) {
        this.engine = engine;
        // The buffer holds exactly one block of the engine's size.
        this.data = new byte[engine.isReady()];
        this.count = 0;
    }

    /**
     * Sets the direction (true encrypts) and the key.
     */
    public final void init(boolean encrypt, KeyParameters params) {
        reset();
        // dirty holds the direction: true while encrypting.
        this.dirty = encrypt;
        engine.respond(encrypt, params);
    }

    public final int blockSize() {
        return getSize();
    }

    public final void reset() {
        clear();
    }

    /**
     * The most bytes that decode calls give for length more input, the final block included.
     */
    public final int paddedSize(int length) {
        int total = length + count;
        int leftOver = total % data.length;
        if (leftOver == 0) {
            // A whole padding block is added only when encrypting. With 8-byte blocks and 16 bytes
            // in total, encrypting gives 24 and decrypting 16.
            return dirty ? total + data.length : total;
        }
        // With 8-byte blocks and 13 bytes in total, this gives 16.
        return total - leftOver + data.length;
    }

    /**
     * Processes the whole blocks that the input completes and keeps the rest (when decrypting, at
     * least one block) in the buffer. Returns the bytes written to out.
     */
    public final int decode(byte[] in, int inOff, int length, byte[] out, int outOff) {
        int blockSize = data.length;
        int written = 0;
        int gap = blockSize - count;
        // The > rather than >= keeps an exactly full block in the buffer, so when decrypting the
        // last block is still there for decode(out, off).
        if (length > gap) {
            System.arraycopy(in, inOff, data, count, gap);
            written += engine.transform(data, 0, out, outOff);
            count = 0;
            length -= gap;
            inOff += gap;
            while (length > blockSize) {
                written += engine.transform(in, inOff, out, outOff + written);
                length -= blockSize;
                inOff += blockSize;
            }
        }
        System.arraycopy(in, inOff, data, count, length);
        count += length;
        return written;
    }

    /**
     * Ends the data: encrypting pads and writes the last block(s); decrypting needs one whole
     * block held, decrypts it and drops its padding. Resets the buffer. Returns the bytes written.
     */
    public final int decode(byte[] out, int outOff) {
        int blockSize = data.length;
        int written = 0;
        try {
            if (dirty) {
                // A full buffer is written first, then a block made only of padding.
                if (count == blockSize) {
                    written = engine.transform(data, 0, out, outOff);
                    count = 0;
                }
                padding.fillPadding(data, count);
                written += engine.transform(data, 0, out, outOff + written);
            } else {
                if (count != blockSize) {
                    // Ciphertext that is not a whole number of blocks fails with code 81.
                    throw new CryptoException(81);
                }
                // The last block is decrypted in place, and the padding length read from it is
                // taken off.
                written = engine.transform(data, 0, data, 0) - padding.readPadLength(data);
                System.arraycopy(data, 0, out, outOff, written);
            }
        } finally {
            // The buffer is emptied even when this throws, so the codec can be used again.
            reset();
        }
        return written;
    }
}
