/**
 * Runs each 8-byte block through three BlockCipher.process stages with separate key schedules, the
 * middle one prepared with the opposite direction flag. respond must be called first: a 24-byte
 * key gives three 8-byte schedules, while any other length takes the first 16 bytes as two and
 * reuses the first schedule for the third stage, so a key shorter than 16 bytes makes arraycopy
 * throw. Decryption applies the schedules in reverse order, ks3, ks2, ks1, and transform and
 * isReady both report 8. Parameters that are not a ByteSource are rejected with a CryptoException.
 */
public final class InflateCodec extends BlockCipher {
	
	private int[] ks2 = null;
	private int[] ks3 = null;
	private int[] ks1 = null;
	private  boolean encrypt;
	@Override
	public final void respond(boolean encrypt, KeyParameters params) {
		byte[] keyMaterial;
		int keyLength;
		if (!(params instanceof ByteSource)) {
		    throw new CryptoException(60);
		} 
		keyMaterial = ((ByteSource) params).data;
		byte[] buffer1 = new byte[8];
		byte[] buffer2 = new byte[8];
		byte[] buffer3 = new byte[8];
		
		this.encrypt = encrypt;
		keyLength = keyMaterial.length;
		if (keyLength == 24) {
		    System.arraycopy(keyMaterial, 0, buffer1, 0, buffer1.length);
		    System.arraycopy(keyMaterial, 8, buffer2, 0, buffer2.length);
		    System.arraycopy(keyMaterial, 16, buffer3, 0, buffer3.length);
		    this.ks1 = BlockCipher.prepareKey(encrypt, buffer1);
		    this.ks2 = BlockCipher.prepareKey(!encrypt, buffer2);
		    this.ks3 = BlockCipher.prepareKey(encrypt, buffer3);
		} else {
		    // two-key form: the third stage reuses the first key schedule
		    System.arraycopy(keyMaterial, 0, buffer1, 0, buffer1.length);
		    System.arraycopy(keyMaterial, 8, buffer2, 0, buffer2.length);
		    this.ks1 = BlockCipher.prepareKey(encrypt, buffer1);
		    this.ks2 = BlockCipher.prepareKey(!encrypt, buffer2);
		    this.ks3 = this.ks1;
		}

	}
	
	@Override
	public final int isReady() {
		return 8;
	}
	
	@Override
	public final int transform(byte[] input, int inOff, byte[] output, int outOff) {
		if (this.encrypt) {
		    BlockCipher.process(this.ks1, input, inOff, output, outOff);
		    BlockCipher.process(this.ks2, output, outOff, output, outOff);
		    BlockCipher.process(this.ks3, output, outOff, output, outOff);
		} else {
		    BlockCipher.process(this.ks3, input, inOff, output, outOff);
		    BlockCipher.process(this.ks2, output, outOff, output, outOff);
		    BlockCipher.process(this.ks1, output, outOff, output, outOff);
		}

		return 8;
	}
}
