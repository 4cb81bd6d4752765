import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * The settings store: the app config resource, overridden by the JAD's properties; the user's
 * saved settings in a record store; the texts of the current language; the server list.
 */
public final class Preferences {
	private static final String CONFIG_RESOURCE = "/config.properties";
	private static final String SETTINGS_STORE = "digicontProps";
	private static boolean verbose = false;

	/** The app config, with the JAD's value in place of a config value of the same key. */
	public Hashtable properties = new Hashtable();
	/** The user's saved settings (strings); written by save. */
	public Hashtable settings = new Hashtable();
	public TextResources texts;
	public ServerInfo[] servers;
	private MIDlet midlet;

	/** When set, load logs every value it reads. */
	public static void setVerbose(boolean on) {
		verbose = on;
	}

	/**
	 * Order matters: config first, then JAD overrides, then saved settings, then servers.
	 */
	public final void load(Application app, int version, MIDlet midlet) {
		this.midlet = midlet;
		Hashtable config = loadResource(CONFIG_RESOURCE);
		if (config == null) {
			Application.reportMessage(5420, CONFIG_RESOURCE);
		} else {
			// If the config is missing or unreadable, properties stays empty and getString falls
			// back to the JAD.
			this.properties = config;
		}
		// A JAD property replaces the config value of the same key; keys only in the JAD are
		// found by getString.
		if (midlet != null) {
			// Only keys already in the table are rewritten, so its key set stays the same while it
			// is enumerated.
			for (Enumeration e = this.properties.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = midlet.getAppProperty(key);
				if (value != null) {
					this.properties.put(key, value);
				}
			}
		}
		try {
			if (RecordStoreUtil.hasRecords(SETTINGS_STORE)) {
				// If there are no records or loading fails, settings stays the empty table.
				this.settings = CodecUtil.loadProperties(new ByteArrayInputStream(RecordStoreUtil.loadRecord(SETTINGS_STORE)));
			}
		} catch (Exception e) {
			Application.reportException(5421, e);
		}
		try {
			// This must run after the JAD loop so that JAD values reach the server list; on
			// failure servers stays null.
			this.servers = ServerInfo.parseServers(this.properties, version);
		} catch (Exception e) {
			Application.reportException(5422, e);
		}
		if (verbose) {
			Application.logInfo("config: " + CodecUtil.toPropertyString(this.properties));
			Application.logInfo("settings: " + CodecUtil.toPropertyString(this.settings));
		}
	}

	private Hashtable loadResource(String name) {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			return CodecUtil.loadProperties(in);
		} catch (Exception e) {
			Application.reportException(5424, e);
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/** Loads the texts of a language; null means the first configured language. */
	public final void setLanguage(String language) {
		if (language == null) {
			// This is read through getString, so the JAD can supply it.
			language = getString("language.1");
		}
		if (language == null) {
			return;
		}
		Hashtable table = loadResource("/texts_" + language + ".properties");
		if (table != null) {
			this.texts = new TextResources(table);
		} else {
			Application.reportMessage(5425, language);
		}
	}

	/** Keeps the user's choice of language and loads its texts. */
	public final void saveLanguage(String language) {
		this.settings.put("language", language);
		try {
			// A failed save is reported, but the texts still switch for this session.
			save();
		} catch (Exception e) {
			Application.reportException(5426, e);
		}
		setLanguage(language);
	}

	public final void save() throws Exception {
		// Characters beyond Latin-1 can't be stored in this encoding.
		RecordStoreUtil.saveRecord(SETTINGS_STORE, CodecUtil.toPropertyString(this.settings).getBytes("ISO8859_1"));
	}

	// The app's settings: config and JAD.

	public final String getString(String key) {
		String value = (String) this.properties.get(key);
		if (value == null && this.midlet != null) {
			value = this.midlet.getAppProperty(key);
		}
		return value;
	}

	/** Returns the default object itself when the key is not set. */
	public final String getString(String key, String defaultValue) {
		String value = getString(key);
		return value != null ? value : defaultValue;
	}

	public final int getInt(String key, int defaultValue) {
		return toInt(getString(key), defaultValue);
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		return toBoolean(getString(key), defaultValue);
	}

	// The user's saved settings.

	public final boolean getSavedBoolean(String key, boolean defaultValue) {
		return toBoolean((String) this.settings.get(key), defaultValue);
	}

	public final int getSavedInt(String key, int defaultValue) {
		return toInt((String) this.settings.get(key), defaultValue);
	}

	/** Stores the setting and saves all settings at once. */
	public final void setBoolean(String key, boolean value) throws Exception {
		// These are written as "true" or "false", which toBoolean reads back.
		this.settings.put(key, value ? "true" : "false");
		save();
	}

	public final void setStoredBoolean(String key, boolean value) throws Exception {
		setBoolean(key, value);
	}

	public final void setInt(String key, int value) throws Exception {
		this.settings.put(key, String.valueOf(value));
		save();
	}

	// A boolean is "true" or a number other than 0, so setInt(key, 0) reads back as false.
	private static boolean toBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		// Only an exact lowercase "true" or a nonzero integer counts: " 2 " is true, "TRUE" and
		// "yes" are false.
		return value.equals("true") || toInt(value, 0) != 0;
	}

	private static int toInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// A non-number or a value out of int range, such as "3000000000", gives the default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	// Static helpers for the download and preview code.

	/** Free bytes a download needs at least, "download.minFreeSpace". */
	public static long getMinimumStorage() {
		return Application.getInstance().config.getInt("download.minFreeSpace", 100000);
	}

	/**
	 * Extra request headers for downloads, licences and previews: "con.header.1" up to the first
	 * missing index, each "Name: value".
	 */
	public static Hashtable getConnectionOptions() {
		Hashtable headers = new Hashtable();
		Preferences config = Application.getInstance().config;
		String header;
		for (int i = 1; (header = config.getString("con.header." + i)) != null; i++) {
			int colon = header.indexOf(':');
			if (colon > 0) {
				headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	/** The preview's temporary file, under the root that "jsr75.preview.path" picks; null if none. */
	public static String createTempFilePath() {
		Application app = Application.getInstance();
		String root = app.getStorage().resolvePath(app.config.getString("jsr75.preview.path", "any"));
		return root != null ? root + "preview.tmp" : null;
	}

	/** The user agent that downloads announce: "con.user.agent", else the phone's platform name. */
	public static String getUserAgent() {
		// This is null when neither the key nor the platform property is set.
		return Application.getInstance().config.getString("con.user.agent", System.getProperty("microedition.platform"));
	}
}
