/*
 * Facade over Diagnostics: its final instance methods each forward to an abstract or inherited
 * hook of the same object, while its static helpers act on the shared Diagnostics.instance and do
 * nothing, or return null or false, when that instance is unset. getInstance obtains an object
 * from Diagnostics.createInstance. startTask maps a format tag to a type code, then builds and
 * initializes a DeviceIdProvider with default key settings and afterwards a VmLoader with the
 * metadata and parameters, in that order.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.media.Player;

public abstract class MediaBase extends Diagnostics {

	public final void reset() {
		// Clears only the errorMessage inherited from Diagnostics; no other state is touched.
		errorMessage = null;
	}

	public static final MediaBase getInstance() {
		return Diagnostics.createInstance();
	}

	public final String getDescription() {
		return describe();
	}

	public abstract String describe();

	public final void writeContainerTo(InputStream bufferedin, Hashtable index, OutputStream sink, InputStream editableStream, String data, boolean eos) throws Exception {
		writeContainer(bufferedin, index, sink, editableStream, data, eos);
	}

	public final InputStream wrapStreamWith(InputStream in, boolean encryption, byte[] data) {
		return wrapStream(in, encryption, data);
	}

	public final void runAuthentication() throws Exception {
		authenticate();
	}

	public final String getStatus() {
		return getStatusText();
	}

	public final String getVersion() {
		// The returned text is whatever checkAuthentication yields; no separate version value is
		// read.
		return checkAuthentication();
	}

	public final String getAuthor() throws Exception {
		return readAuthor();
	}

	public final void validate() throws DrmException {
		verifyImsi();
	}

	public final boolean needsAccess() {
		return needsPermission();
	}

	public final Player createPlayerFrom(Element reader, Object[] info) throws Exception {
		return createPlayer(reader, info);
	}

	public final Player openPlayerFrom(Element descriptor, boolean isVideo, MediaPlayer audioControl) throws DrmException {
		return openPlayer(descriptor, isVideo, audioControl);
	}

	public final InputStream buildContainerFrom(InputStream data, Hashtable metadata, String pin, boolean authenticate, int[] error_flag_ref, boolean use_conversion_service, String mac_format, int encoding) throws Exception {
		return buildContainer(data, metadata, pin, authenticate, error_flag_ref, use_conversion_service, mac_format, encoding);
	}

	public static void resetMonitor() {
		PlaybackMonitor.reset();
	}

	public static void setTags(Hashtable tag_map, byte[] data) {

		// With no shared instance the tags are dropped silently.
		if (Diagnostics.instance != null) {
			instance.storeTags(tag_map, data);
		}

	}

	public final int getState() {
		return readState();
	}

	public final int getMode() {
		return readMode();
	}

	public static long[] getStats() {

		// Returns null when no shared instance exists, so callers must check before indexing the
		// result.
		if (Diagnostics.instance != null) {
			return instance.readStats();
		}

		return null;
	}

	public static boolean hasCore() {

		if (Diagnostics.instance != null) {
			return true;
		}

		return false;
	}

	public static java.util.Hashtable getProperties() {

		if (Diagnostics.instance != null) {
			return instance.readProperties();
		}

		return null;
	}

	public static byte[] getData() {

		if (Diagnostics.instance != null) {
			return instance.readData();
		}

		return null;
	}

	/**
	 * Translates a format tag into a type code; tags 9 and 10 share type 9, and any other tag,
	 * such as 4, leaves type at 0 and throws IllegalArgumentException with message "6345".
	 */
	public static int mapFormat(int format_tag) {
		int type = 0;

		switch (format_tag) {

		case 7:
			type = 4;
			break;

		case 11:
			type = 6;
			break;

		case 6:
			type = 8;
			break;

		case 10:
			type = 9;
			break;

		case 9:
			type = 9;
			break;

		case 3:
			type = 7;
			break;

		case 1:
			type = 5;
			break;

		case 2:
			type = 3;
			break;
		}

		if (type == 0) {
			throw new java.lang.IllegalArgumentException("6345");
		}

		return type;
	}

	public static void flush() {

		if (Diagnostics.instance != null) {
			instance.commit();
		}

	}

	public static final void startTask(int format_tag, Hashtable metadata, String parameters) {

		// prepareTags runs before mapFormat, so the metadata is prepared even when an unknown tag
		// then throws.
		prepareTags(metadata);

		int type = mapFormat(format_tag);

		DeviceIdProvider activator = new DeviceIdProvider(type, createDefaults());

		activator.initialize2();

		VmLoader initializer = new VmLoader(metadata, parameters, type, null);

		initializer.initialize2();
	}

	/**
	 * Each call returns a new KeyHolder with keySize 512 and variant 20; its other fields keep
	 * their defaults.
	 */
	public static KeyHolder createDefaults() {

		KeyHolder default_keypair = new KeyHolder();

		default_keypair.keySize = 512;
		default_keypair.variant = 20;

		return default_keypair;
	}

	public final Object[] readObjects(InputStream bufferedin) {
		return readTrackStatus(bufferedin);
	}

}
