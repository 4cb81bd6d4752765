import java.io.IOException;

/**
 * Wireless messaging (JSR-120) support: the probe for the API and the listener on the
 * application's SMS port.
 */
public final class SmsSupport {

	private static SmsListener listener;

	private SmsSupport() {
	}

	public static boolean isSupported() {
		try {
			// Looked up by name so that this class still loads on a device without the API.
			// Throwable also catches the errors a missing class raises.
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (Throwable t) {
			// class not present on this device
		}
		return false;
	}

	/**
	 * Starts listening for messages on the port; false when no port is configured.
	 */
	public static boolean checkPort(String port) throws IOException {
		if (port == null || (port = port.trim()).length() == 0) {
			return false;
		}
		// Only the first port gets a listener; a later call with another port returns true without
		// listening on it.
		if (listener == null) {
			listener = new SmsListener(port);
		}
		return true;
	}
}
