public final class PaddedCipher implements StreamFilter {
	/**
	 * Minimum bytes taken by padding, so the largest plain input is the inner block size minus 10.
	 */
	private static int minPadLength = 10;

	private RandomSource random;
	private StreamFilter inner;
	private boolean encrypting;
	private boolean fixedPad;

	public PaddedCipher(StreamFilter cipher) {
		inner = cipher;
	}

	public final void setListener(boolean encrypt, KeyParameters params) {
		random = new RandomSource();
		CipherParams cp = (CipherParams)params;

		inner.setListener(encrypt, cp);

		fixedPad = cp.fixed;

		encrypting = encrypt;
	}

	public final int getInputSize() {
		int bodySize = inner.getInputSize();
		return encrypting ? (bodySize - minPadLength) : bodySize;
	}

	public final int getOutputSize() {
		int bodySize = inner.getOutputSize();
		return encrypting ? bodySize : (bodySize - minPadLength);
	}

	/**
	 * Pads and encrypts, or decrypts and removes the padding, depending on the mode.
	 *
	 * @param src data stream
	 * @param offset first valid byte in the src
	 * @param length number of valid bytes in the src
	 *
	 * @return the encrypted/decrypted buffer
	 */
	public final byte[] process(byte[] src, int offset, int length) {
		if(encrypting)
			return pad(src, offset, length);
		else
			return unpad(src, offset, length);
	}

	private byte[] pad(byte[] buff, int offset, int length)
	{
		// Block layout: type byte, padding, a zero byte, then the data right-aligned at the end of
		// the block.
		byte[] pb = new byte[inner.getInputSize()];

		if(fixedPad) {
			// Block type 1: 0xff padding
			pb[0] = 1;
			for( int i = 1; i != (pb.length - length - 1); ++i )
				pb[i] = (byte)0xff;
		}
		else {
			// Randomize
			random.fill(pb);

			// Block type 2: random non-zero padding
			pb[0] = 2;
			for( int i = 1; i != (pb.length - length - 1); ++i )
				while(pb[i] == 0)
					pb[i] = (byte)random.nextInt();
		}

		// ...XX PADDING 00
		pb[pb.length - length - 1] = 0;
		System.arraycopy(buff, offset, pb, pb.length - length, length);

		// Encrypt....
		return inner.process(pb, 0, pb.length);
	}

	private byte[] unpad(byte[] buff, int offset, int length)
	{
		byte[] pb;
		int i;

		// Decrypted blocks shorter than the expected output size are rejected.
		if((pb = inner.process(buff, offset, length)).length < getOutputSize())
			throw new CryptoException(70);

		if((pb[0] != 1) && (pb[0] != 2))
			throw new CryptoException(71);

		// Seek first 00 after the padding
		for(i = 1; i != pb.length; ++i)
			if(pb[i] == 0)
				break;

		// Skips the zero separator so that i points at the first data byte.
		if(i < pb.length) i++;

		// Fails when no separator is found or the padding is shorter than minPadLength.
		if((i == pb.length) || (i < minPadLength))
			throw new CryptoException(72);

		// Cut the padding part
		byte[] dec = new byte[pb.length - i];
		System.arraycopy(pb, i, dec, 0, dec.length);
		return dec;
	}
}
