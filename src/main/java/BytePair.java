/**
 * Holds two byte arrays and converts them to and from a string of the form x, encoded right, x,
 * encoded left, using HexCodec.
 */
public final class BytePair {
	public byte[] left = null;
	public byte[] right = null;

	public BytePair(byte[] f, byte[] s) {
		left = f;
		right = s;
	}

	public final String toString() {
		return new StringBuffer().append('x').append(HexCodec.encodeHex(right)).append('x').append(HexCodec.encodeHex(left)).toString();
	}

	//constructor for deserialization.
	public BytePair(String left) {
		int ind = left.indexOf(left.charAt(0),1);

		//split at the second occurrence of the leading delimiter.
		String leftHash = left.substring(1,ind);
		String rightHash = left.substring(ind+1,left.length());

		// The first segment fills right and the second fills left, matching the order toString
		// writes them.
		right = HexCodec.decodeHex(leftHash);
		this.left = HexCodec.decodeHex(rightHash);
	}
}
