/*
 * Chooses between file connection storage and record store storage, depending on whether the
 * device has the FileConnection class. The check runs when an instance is built, and its result
 * sets the type of sources, the shared storage helper and where logs go.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Creates connections and storage, using the file connection API
 * when the device provides it.
 */
public class StorageManager extends Application {
	private static boolean fileApiAvailable = false;

	/**
	 * While true, each construction checks again; resetState clears it, so later instances keep
	 * file access off.
	 */
	private static boolean probePending = true;
	public static HttpHelper sharedStorage;

	public static void resetState() {
		fileApiAvailable = false;
		probePending = false;
		sharedStorage = null;
	}

	/**
	 * Checks the availability of a FileConnection implementation for this device.
	 */
	public StorageManager(PlayerController resolver) {
		super();
		
		if(probePending) {
			try {
				Class.forName("javax.microedition.io.file.FileConnection");
				fileApiAvailable = true;
				FileStore.setRootListener(resolver);
			} catch (Throwable e) {
				fileApiAvailable = false;
			}
		}
	}

	public final boolean isRunning() {
		return fileApiAvailable;
	}
	
	/**
	 * Initializes the state of this connection manager.
	 */
	public final void start(MIDlet parent) {
		init(this, Version.getVersionCode(), parent);
	}
	
	public final boolean isSupported(String url) {
		ResourceStore connection = createSource(url);
		return connection.isWritable();
	}
	
	public Connection2 openConnection(String url, byte[] excludeList, Hashtable manager, boolean type) {
		return new HttpRequest(url, excludeList, manager, type);
	}
	
	public final ResourceStore createSource(String uri) {
		if(uri.startsWith("@rms/")) {
			// The "@rms/" prefix forces a record store and is removed, so "@rms/cfg" opens "cfg".
			return new RecordStoreFile(uri.substring("@rms/".length(), uri.length()));
		}
		return isRunning() ? new FileStore(uri) : new RecordStoreFile(uri);
	}
	
	public HttpHelper createDisplay() {
		// Built once and reused until resetState clears it.
		if(sharedStorage != null) {
			return sharedStorage;
		}
		sharedStorage = isRunning() ? (HttpHelper)new JsrFileStorage() : new DefaultStorageNamer();
		return sharedStorage;
	}

	public final void log(String message) {
		// At log level 1 with file access, messages go to the file log; otherwise the inherited
		// logging is used.
		if(Application.logLevel == 1 && isRunning()) {
			new FileStore("");
			FileStore.writeLog(message);
			return;
		}
		super.log(message);
	}
}
