import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class LicenseManager3 extends DrmContainer {
	private KeyHolder keyStore = null;

	/**
	 * The authentication key.
	 */
	public static BytePair authKey = null;

	/**
	 * The KeySet used for content decryption.
	 */
	public static KeySet keyTable = null;

	/**
	 * The authentication error message, if the authentication
	 * has failed.
	 */
	public String authErrorMessage = "no authentication 214";
	
	/**
	 * Initializes the primary DRM container handler. 
	 */
	public void initialize2() {
		DrmContainer.setPrimary(this);
		Diagnostics.register(this);
	}

	/**
	 * Returns the status text of this container.
	 * 
	 * @return	The status text of this container.
	 */
	public final String getStatusText() {
		String errMsg = this.checkAuthentication();
		if(errMsg != null) {
			return errMsg;
		}
		if(authKey == null) {
			// This yields the text "null".
			return "" + (Object) null;
		}
		return authKey.toString();
	}
	
	/**
	 * Returns the KeySet used for license decryption.
	 * 
	 * @return	The KeySet used for license decryption.
	 */
	public final KeySet getCipherKey() {
		return keyTable;
	}
	
	/**
	 * Generates the keys.
	 */
	private final void loadKeys() throws DrmException {
		try {
			this.keyStore.generateKeys();
			keyTable = this.keyStore.getPrimaryKey();
			authKey = this.keyStore.getSecondaryKey();
		} catch (Exception e) {
			throw new DrmException(51, e.toString());
		}
	}
	
	/**
	 * Verifies the keys encrypt/decrypt some testdata properly.
	 * 
	 * @throws DrmException On failure, containing details
	 */
	private static void verifyKeys() throws DrmException {
		try {
			// check the decryption code works
			String verifyMsg = "A quick brown fox jumps over the lazy dog";
			byte bb[] = verifyMsg.getBytes();
			
			// The keys pass only if text encrypted with the auth key decrypts back with the key
			// table. On any failure both keys are cleared.
			KeyCipher enc = new KeyCipher(authKey);
			byte aenc[] = enc.transform(bb);
			KeyCipher dec = new KeyCipher(keyTable);
			byte adec[] = dec.transform(aenc);
			
			if(!(new String(adec).equals(verifyMsg))) {
				throw new Exception("KNC");
			}
		}
		catch (Exception e) {
			keyTable = null;
			authKey = null;
			throw new DrmException(52, e.toString());
		}
	}
	
	/**
	 * Exports the current keys as text.
	 * 
	 * @return	The key data.
	 */
	private static String exportKeys() {
		StringBuffer buffer = new StringBuffer(authKey.toString());
		buffer.append('\n');
		byte[][] keyArray = keyTable.getKeys();
		for(int i = 0; i < keyArray.length; i++) {
			buffer.append(HexCodec.encodeHex(keyArray[i]));
			buffer.append('\n');
		}
		return buffer.toString();
	}
	
	/**
	 * Encrypts a piece of text with the padded key. 
	 * 
	 * @param text		The text to encrypt.
	 * @return			The encrypted text.
	 */
	private final byte[] encryptText(String text) throws DrmException {
		try {
			byte encryptedKey[] = readKeyBytes();
			
			// The key is padded to 24 bytes, so the key data must hold at least 4 bytes but need
			// not hold 24.
			byte paddedKey[] = padKey(encryptedKey);
			CodecStream codec = new CodecStream(paddedKey, true, true);
			byte encData[] = codec.process(text.getBytes());
			
			return encData;
		}
		catch (Exception e) {
			Diagnostics.reportException(20034, e);
			throw new DrmException(54, e.toString());
		}
	}
	
	/**
	 * Authenticates the user for encrypted content and stores the keys
	 * in the registration file.
	 * @throws Exception 
	 */
	public final void authenticate() throws Exception {
		reset();
		
		// Load password
		readKeyBytes();

		// Create the keys from the identification data
		loadKeys();
		
		// Verify the keys
		verifyKeys();
		
		// The key table is written one hex line after each auth key line, following a placeholder
		// first line. parseAuthData reads these lines back from index 1 onward.
		byte[] paramData = encryptText("dummy\n" + exportKeys());
		
		RegistrationFile.save(paramData);
		
		// Read back what was stored
		byte[] storedParamData = RegistrationFile.load();
		
		// The file is read back to check the write. On a length or byte mismatch both keys are
		// cleared and the call fails.
		if(storedParamData.length != paramData.length) {
			keyTable = null;
			authKey = null;
			
			throw new IOException("KPWE a: " + storedParamData.length + "!=" + paramData.length);
		}
		
		for(int i = 0; i < paramData.length; i++) {
			if(paramData[i] != storedParamData[i]) {
				keyTable = null;
				authKey = null;

				throw new IOException("KPWE b");
			}
		}
	}
	
	/**
	 * Decrypts the new license data and 
	 * initializes the DRM container keys from it. 
	 * 
	 * @param licenseBytes	The encrypted license data.
	 * @return				The authentication error string, or null if no error occurred.
	 */
	private String parseAuthData(byte[] licenseBytes) {
		// Data that is null or shorter than 500 bytes is treated as no error, and the keys stay
		// unchanged.
		if(licenseBytes == null || licenseBytes.length < 500) {
			return null;
		}

		try {
			// Decrypt
			byte key[] = padKey(readKeyBytes());
			CodecStream codec = new CodecStream(key, false, true);
			byte[] temp = codec.process(licenseBytes);
			
			String[] licenseLines = HexCodec.splitLines(temp);
			
			authKey = new BytePair(licenseLines[1]);
	
			// Exactly eight key lines are expected after the auth line. Too few lines throw, and
			// the exception is returned as error text.
			byte[][] keys = new byte[8][];
			for(int i = 0; i < 8; i++) {
				keys[i] = HexCodec.decodeHex(licenseLines[i + 2]);
			}
			keyTable = new KeySet(keys);
			
			return null;
		}
		catch (IOException ioe) {
			return defaultErrorText();
		}
		catch (DrmException de) {
			String errMsg = de.message;
			return errMsg;
		}
		catch (Exception e) {
			return defaultErrorText() + "\n\nError: " + e;
		}
	}
	
	/** 
	 * Authenticates the currently supplied authentication information.
	 * On failure, returns an error message describing the problem. 
	 * 
	 * @return A string describing the encountered authentication problem, or 
	 * null if the authentication was successful.
	 */
	public final String checkAuthentication() {
		// Once both keys are loaded, the registration file is not read again.
		if(authKey != null && keyTable != null) {
			return null;
		}
		
		try {
			byte[] vitalData = RegistrationFile.load();
			
			return parseAuthData(vitalData);
		} catch (IOException ioe) {
			Diagnostics.reportException(215, ioe);
			return defaultErrorText();
		} catch (DrmException err) {
			Diagnostics.reportException(216, err);
			return err.message;
		} catch (Exception e) {
			Diagnostics.reportException(217, e);
			return defaultErrorText() + "\n\nError: " + e;
		}
	}
	
	private final String defaultErrorText() {
		return Diagnostics.getMessage("err.reg.1");
	}
	
	/**
	 * Decrypts and sets up an InputStream to receive decrypted
	 * content from the given Element.
	 */
	public final Object prepareStream(Element raw, Object[] licenseDataRef, boolean smilFriendly) throws Exception {
		// Get license information
		Hashtable licenseData = raw.attributes;

		InputStream in = raw.openStream();

		if(licenseData == null) {
			return in;
		}
		
		LicenseManager3 licenseReader = null;
		
		String licenseError = null;
		boolean wasAuthenticated = false;
		MediaBase bridge;

		// The secondary handler is used only when the license names a "vm.type".
		if(DrmContainer.getSecondaryHandler() != null && licenseData.get("vm.type") != null) {
			licenseReader = (LicenseManager3)DrmContainer.getSecondaryHandler();
			
			byte[] paramData = licenseReader.readDrmHash(in, licenseData);
			if(paramData.length != 0) {
				wasAuthenticated = true;
				licenseError = licenseReader.parseAuthData(paramData);
			}

			if(licenseError != null) {
				Diagnostics.reportMessage(209, licenseError);
				
				// The container is read before the throw, so the stream sits past the header even
				// when playback is refused.
				readContainer(in, licenseData, licenseDataRef);
				
				throw new DrmException(13, ""); // ignore output
			}
			
			((DrmContainer)DrmContainer.getSecondaryHandler()).readContainer(in, licenseData, licenseDataRef);
			
			bridge = DrmContainer.getSecondaryHandler();
		} else if(getHandler().getCipherKey() != null && DrmContainer.hasPublicKey(licenseData, getHandler().getStatusText())) {
			readDrmHash(in, licenseData); // just discard the value
			readContainer(in, licenseData, licenseDataRef);
			
			bridge = getHandler();
		} else {
			bridge = getHandler();
			if(bridge.getCipherKey() == null) {
				bridge.reset();
				bridge.checkAuthentication();
			}
		
			if(bridge instanceof LicenseManager3) {
				licenseReader = (LicenseManager3)bridge;

				byte[] paramData = readDrmHash(in, licenseData);

				// A subscription license always takes its keys from the registration file, never
				// from the embedded data.
				boolean subscription = "subscriptionPlayback".equals("" + licenseData.get("license.type"));
				if(!subscription && paramData != null && paramData.length > 100) {
					// parse drm password
					licenseError = licenseReader.parseAuthData(paramData);
					
					// If the embedded data fails or does not match the public key, the keys are
					// reset and reloaded from the registration file.
					if(licenseError != null || !DrmContainer.hasPublicKey(licenseData, bridge.getStatusText())) {
						bridge.reset();
						licenseError = licenseReader.parseAuthData(RegistrationFile.load()); // to refresh
					}
					
					if(licenseError != null) {
						Diagnostics.reportMessage(210, licenseError);

						readContainer(in, licenseData, licenseDataRef);

						throw new DrmException(13, ""); // ignore output
					}
					wasAuthenticated = true;
				} else {
					licenseError = licenseReader.parseAuthData(RegistrationFile.load());
					if(licenseError != null) {
						Diagnostics.reportMessage(219, licenseError);

						readContainer(in, licenseData, licenseDataRef);

						// ignore output
						throw new DrmException(13, "");
					}
				}
				readContainer(in, licenseData, licenseDataRef);
			}
		}
		
		licenseError = bridge.checkAuthentication();
		if(licenseError != null) {
			throw new DrmException(11, licenseError);
		}
		
		try {
			CodecStream codec = ((DrmContainer)bridge).getLicense(licenseData, smilFriendly);

			InputStream algo;

			int publicTrackSize = DrmContainer.getIntProperty("track.len.public", licenseData);
			// The first publicTrackSize bytes are passed through unencrypted; only the rest is
			// decrypted in blocks of 2048.
			if(publicTrackSize > 0) {
				LimitedInputStream py = new LimitedInputStream(in, raw.cached, publicTrackSize);
				InputStream rawPrivate = wrapStream(in, codec, 2048, raw.cached);
				algo = new ConcatenatedInputStream(new InputStream[] { py, rawPrivate }, raw.cached);
			} else {
				algo = wrapStream(in, codec, 2048, raw.cached);
			}
			
			// Keys taken from the stream's own data are cleared after one use, so the next stream
			// has to load them again.
			if(wasAuthenticated) {
				wasAuthenticated = false;
				// Invalidate so it's clear we need to authenticate again
				authKey = null;
				keyTable = null;
			}
			
			if(!raw.streaming) {
				return algo;
			}
			
			try {
				// A DataSource wrapper is returned only where the media API exists; otherwise the
				// plain stream is returned.
				Class.forName("javax.microedition.media.protocol.DataSource");
				return new StreamDataSource2(raw, algo, codec.codec);
			}
			catch(Throwable e) {
				return algo;
			}
		} catch (Exception e) {
			if(wasAuthenticated) {
				// Invalidate so it's clear we need to authenticate again
				authKey = null;
				keyTable = null;
			}
			throw e;
		}
	}
	
	/**
	 * Wraps an InputStream into a BlockCipherInputStream.  
	 * 
	 * @param in		The InputStream whose data to wrap.
	 * @param codec		The CodecStream whose cipher decrypts the data.
	 * @return			The wrapped input stream.
	 */
	private static InputStream wrapStream(InputStream in, CodecStream codec, int blockSize, boolean watch) {
		return new BlockCipherInputStream(in, codec.codec, blockSize, watch);
	}
	
	/**
	 * Returns the raw decryption key data.
	 */
	public abstract byte[] readKeyData() throws Exception;
	
	/**
	 * Pads the given byteArray to be 24 bytes long.
	 * 
	 * @param byteArray		The byte array to be padded.
	 * @return				The padded array.
	 */
	private static byte[] padKey(byte[] byteArray) {
		// Shorter keys are padded with 'A'. Longer keys are cut to 24 bytes unless they are
		// exactly 24.
		if(byteArray.length == 24) return byteArray;
		
		byte[] result = new byte[24];
		for(int i = 0; i < 24; i++) {
			if(i < byteArray.length)
				result[i] = byteArray[i];
			else
				result[i] = (byte)'A';
		}
		return result;
	}
	
	/**
	 * Reads the decryption key from the current key holder, and returns
	 * it as a byte array. The length of this byte array must be at least
	 * 4 bytes. Throws an appropriate exception if it can't be retrieved.
	 */
	private byte[] readKeyBytes() throws DrmException {
		byte[] collector = null;
		try {
			collector = readKeyData();
		} catch (Exception e) {
			errorMessage = "213 " + e.toString();
			Diagnostics.reportMessage(213, errorMessage);
			throw new DrmException(56, e.toString());
		} 
		
		// Data shorter than 4 bytes is rejected just like missing data.
		if(collector == null || collector.length < 4) {
			errorMessage = this.authErrorMessage;
			Diagnostics.reportMessage(214, errorMessage);
			throw new DrmException(11, errorMessage);
		}
		
		return collector;
	}
	
	public LicenseManager3(KeyHolder keyStore) {
		this.keyStore = keyStore;
	}
}
