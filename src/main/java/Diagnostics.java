import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.media.Player;

/**
 * Root of the DRM engine. Holds the registry of the running engine (the primary handler, the
 * subscription licence manager, the application properties it was started with) and the report
 * and text helpers of the engine, which hand on to Application. The handlers below MediaBase
 * implement the abstract members; MediaBase wraps them.
 */
public abstract class Diagnostics {
	/** The engine: the handler registered first (see register and track). */
	public static MediaBase instance;

	/** The subscription licence, when subscriptions are switched on (see Launcher). */
	public static LicenseManager licenseProvider;

	/** Source of radio signal readings; none is installed on this platform. */
	public static DeviceIdProvider monitor;

	/** Application properties the engine was started with. */
	public static Hashtable settings;

	/** Name the content is bound to (the account id or MIDlet name given to the VM loader). */
	public static String binding;

	/** Text of the last failure of this handler; reset() clears it. */
	public String errorMessage;

	/**
	 * Only returns the engine registered so far, or null when there is none; nothing is created
	 * here.
	 */
	public static MediaBase createInstance() {
		return instance;
	}

	/** Registers the primary handler as the engine. */
	public static void register(LicenseManager3 handler) {
		// Replaces whatever is registered, including a VM loader.
		instance = handler;
	}

	public static void register(LicenseManager manager) {
		licenseProvider = manager;
	}

	/** Registers the VM loader; it is the engine only when no primary handler is registered. */
	public static void track(VmLoader loader) {
		// A loader never displaces a handler registered earlier, while register always replaces a
		// loader registered earlier.
		if (instance == null) {
			instance = loader;
		}
	}

	public static void init(Hashtable params, String name) {
		// Null parameters keep the settings already held; the binding is replaced even by null.
		if (params != null) {
			settings = params;
		}
		binding = name;
	}

	public static void prepareTags(Hashtable tags) {
		// Replaces the settings outright, even with null.
		settings = tags;
	}

	/**
	 * These report and text helpers pass their id or key on to Application unchanged.
	 */
	public static void report(int id, Throwable error) {
		Application.reportException(id, error);
	}

	public static void report(int id, String message) {
		Application.reportMessage(id, message);
	}

	public static void reportException(int id, Throwable error) {
		Application.reportException(id, error);
	}

	public static void reportMessage(int id, String message) {
		Application.reportMessage(id, message);
	}

	public static void log(int id, String message) {
		Application.reportMessage(id, message);
	}

	public static void logException(int id, Throwable error) {
		Application.reportException(id, error);
	}

	public static boolean hasText(String key) {
		return Application.hasKey(key);
	}

	public static String getText(String key) {
		return Application.getString(key);
	}

	public static String getMessage(String key) {
		return Application.getString(key);
	}

	// implemented by the handlers (DrmContainer, LicenseManager3, DeviceIdProvider)

	public abstract String describe();

	public abstract String getDeviceId();

	public abstract String getStatusText();

	public abstract String checkAuthentication();

	public abstract void authenticate() throws Exception;

	public abstract KeySet getCipherKey();

	public abstract boolean needsPermission();

	public abstract void verifyImsi() throws DrmException;

	public abstract Object[] readTrackStatus(InputStream source);

	public abstract InputStream wrapStream(InputStream in, boolean skipByReading, byte[] key);

	public abstract Player createPlayer(Element element, Object[] args) throws Exception;

	public abstract Player openPlayer(Element element, boolean isLocalRequest, MediaPlayer mediaPlayer) throws DrmException;

	public abstract void writeContainer(InputStream srcStream, Hashtable properties, OutputStream outputStream, InputStream coverStream, String contentType, boolean isEncrypted) throws Exception;

	public abstract InputStream buildContainer(InputStream coverStream, Hashtable properties, String contentType, boolean isEncrypted, int[] lengths, boolean addWatermark, String contentUrl, int contentLength) throws Exception;

	/** Hex MD5 of this handler's public key text, sent to the servers with each request. */
	public final String readAuthor() throws Exception {
		// The text's bytes are taken in the platform's default encoding; the MD5 digest is 16
		// bytes.
		byte[] text = getStatusText().getBytes();
		HashDigest md5 = new HashDigest();
		md5.update(text, 0, text.length);
		byte[] digest = new byte[HashDigest.getDigestSize()];
		md5.doFinal(digest, 0);
		return HexCodec.encodeHex(digest);
	}

	// the subscription licence, reached through the engine; 360 means no licence is stored

	public final int readState() {
		// Without a subscription licence, each read below has a fixed answer: state 360, mode 0,
		// and null properties and data.
		return licenseProvider == null ? 360 : licenseProvider.validate();
	}

	public final int readMode() {
		return licenseProvider == null ? 0 : licenseProvider.removeLicense();
	}

	public final void storeTags(Hashtable props, byte[] data) {
		// Without a subscription licence, storing and commit do nothing.
		if (licenseProvider != null) {
			licenseProvider.activate(props, data);
		}
	}

	/** Status, start, end, grace period and version; without a subscription licence only its status. */
	public final long[] readStats() {
		// Without a licence this gives { 360, 0, 0, 0, 0 }.
		return licenseProvider == null ? new long[] { readState(), 0, 0, 0, 0 } : licenseProvider.getLicenseInfo();
	}

	public final Hashtable readProperties() {
		return licenseProvider == null ? null : licenseProvider.getProperties();
	}

	public final byte[] readData() {
		return licenseProvider == null ? null : licenseProvider.readTrackingData();
	}

	public final void commit() {
		if (licenseProvider != null) {
			licenseProvider.requestRefresh();
		}
	}
}
