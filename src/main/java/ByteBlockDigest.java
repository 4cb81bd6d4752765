/**
 * Collects bytes into 4-byte blocks and hands each full block to processBlock while counting every
 * byte; finish pads the data, passes the bit length to processLength and then calls complete.
 */
public abstract class ByteBlockDigest {
	private byte[] buffer = new byte[4];
	private int bufferPos = 0;
	private long byteCount = 0;

	public final void writeByte(byte value) {
		this.buffer[this.bufferPos++] = value;
		if(this.bufferPos == this.buffer.length) {
			this.processBlock(this.buffer, 0);
			this.bufferPos = 0;
		}

		++this.byteCount;
	}

	public final void writeBytes(byte[] data, int offset, int length) {
		// Tops up a partly filled buffer one byte at a time, so later blocks can be read straight
		// from the caller's array.
		while(this.bufferPos != 0 && length > 0) {
			this.writeByte(data[offset]);
			++offset;
			--length;
		}

		// Uses > rather than >=, so a final exact block goes through writeByte, which still
		// processes it once the buffer fills.
		while(length > this.buffer.length) {
			this.processBlock(data, offset);
			offset += this.buffer.length;
			length -= this.buffer.length;
			this.byteCount += (long)this.buffer.length;
		}

		while(length > 0) {
			this.writeByte(data[offset]);
			++offset;
			--length;
		}
	}

	// Pads with 0x80 and zeros up to a block boundary, then appends the message length in bits.
	public final void finish() {
		// The length is taken before padding, so pad bytes are not counted; 5 bytes written gives
		// 40.
		long bitLength = this.byteCount << 3;
		this.writeByte((byte)-128);

		while(this.bufferPos != 0) {
			this.writeByte((byte)0);
		}

		this.processLength(bitLength);
		this.complete();
	}

	public void reset() {
		this.byteCount = 0L;
		this.bufferPos = 0;

		for(int i = 0; i < this.buffer.length; ++i) {
			this.buffer[i] = 0;
		}

	}

	public abstract void processBlock(byte[] block, int offset);

	public abstract void processLength(long bitLength);

	public abstract void complete();
}
