import java.util.Hashtable;

/**
 * The phone as the licence VM (ScriptInterpreter) sees it: identities, the engine's keys, a
 * scratch buffer and HTTP requests to the licence servers.
 */
public final class DeviceInfo {
	private byte[] data;

	private static byte[] bytesOf(String text) {
		// The VM always gets an array, an empty one when there is no text; the bytes use the
		// platform's default encoding.
		return text == null ? new byte[0] : text.getBytes();
	}

	/** IMEI of the phone, read from the system properties by the engine. */
	public static byte[] getImei() {
		MediaBase engine = MediaBase.getInstance();
		return bytesOf(engine == null ? null : engine.describe());
	}

	/** Subscriber identity (IMSI, or the id the platform has instead). */
	public static byte[] getImsi() {
		MediaBase engine = MediaBase.getInstance();
		return bytesOf(engine == null ? null : engine.getDeviceId());
	}

	/** Decrypts a key that was encrypted for this phone's public key (cipher.publicKey.N). */
	public static byte[] process(byte[] input, Hashtable properties) throws VmException {
		MediaBase engine = MediaBase.getInstance();
		// Only a DrmContainer engine can decrypt; any other engine, or none, gives 928.
		if (!(engine instanceof DrmContainer)) {
			throw new VmException(928);
		}
		try {
			return ((DrmContainer) engine).decrypt(input);
		} catch (DrmException e) {
			throw new VmException(929, e.toString());
		}
	}

	/** Decrypts data with the key the VM has produced so far. */
	public static byte[] getCustomData(byte[] input, byte[] key) throws Exception {
		return new CodecStream(key, true).process(input);
	}

	/** Name the content is bound to. */
	public static String getBinding() {
		return Diagnostics.binding == null ? "" : Diagnostics.binding;
	}

	/** RSA-decrypts data with the private key given as its eight parts. */
	public static byte[] getContentData(byte[][] keyParts, byte[] input) throws Exception {
		return new KeyCipher(new KeySet(keyParts)).transform(input);
	}

	public final void setData(byte[] value) {
		data = value;
	}

	public final byte[] getData() {
		return data;
	}

	/** Posts to the url and returns the body of the answer. */
	public final byte[] httpPost(byte[] body, byte[] url) throws VmException {
		Connection2 connection = Application.getInstance().openConnection(new String(url), body, null, true);
		try {
			connection.run();
			// An answer without a body fails with its status and message.
			if (!connection.hasStream()) {
				throw new VmException(930, connection.statusCode + " " + connection.errorMessage);
			}
			return CodecUtil.readFully(connection.stream, -1);
		} catch (VmException e) {
			// Passed on unchanged, so the 930 above keeps its status text.
			throw e;
		} catch (Exception e) {
			throw new VmException(930, e.toString());
		} finally {
			// The connection is closed on every path, success or failure.
			connection.close(false);
		}
	}

	/** Posts to the url in the background; the answer is not waited for. */
	public final byte[] ping(byte[] body, byte[] url) {
		final Connection2 connection = Application.getInstance().openConnection(new String(url), body, null, true);
		// The caller gets an empty array at once, while the request runs on its own thread.
		new Thread(connection).start();
		return new byte[0];
	}
}
