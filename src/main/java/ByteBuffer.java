/**
 * A byte buffer with a variable number of actual data.
 *
 */
public class ByteBuffer {
	/**
	 * The buffer's data.
	 */
	public byte data[];
	
	/**
	 * The number of bytes in use.
	 */
	public int count;
	
	public boolean dirty;
	
	/**
	 * The transformation engine to use for this array.
	 */
	public ByteTransform engine;
	
	/**
	 * Returns the size reported by the engine.
	 * 
	 * @return	The size reported by the engine.
	 */
	public final int getSize() {
		// This returns whatever isReady reports, which need not be count.
		return this.engine.isReady();
	}
	
	/**
	 * Clears this byte array.
	 */
	public final void clear() {
		// The whole array is zeroed, not just the first count bytes.
		for (int i=0; i < this.data.length; i++) {
			this.data[i] = 0;
		}
		this.count = 0;
	}
}
