/*
 * Keeps one shared application object, set by init, that loads preferences, picks the UI language,
 * looks up localized texts, fills {n} placeholders and routes log and error messages. init must
 * run before any static lookup, because hasKey, getString and log all reach config through
 * getInstance(). At log level 2, messages go to an in-memory buffer that getLogText reads and
 * clearLog empties. At any other level, log prints them to standard output. Subclasses supply
 * connections, resource stores, type support and the display helper.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public abstract class Application {
	private static Application instance = null;
	public Preferences config;
	/**
	 * 0 turns logging off, 2 buffers messages in memory and any other value prints them; init
	 * reads it from "log.level".
	 */
	public static int logLevel = 0;
	private StringBuffer logBuffer = new StringBuffer();

	public static Application getInstance() {
		return instance;
	}

	public final String getLanguage() {
		String language;
		// A language chosen in the settings map wins; otherwise the first configured entry,
		// "language.1", is the default, and null if neither exists.
		if((language = (String)this.config.settings.get("language")) == null) {
			language = this.config.getString("language.1", null);
		}

		return language;
	}

	public final String[] getLanguages() {
		Vector languages = new Vector();
		int index = 1;

		String language;
		// Scans language.1 up to language.10 and stops at the first gap. With language.1 and
		// language.2 set but language.3 missing, only two are returned even if language.5 exists.
		while(index <= 10 && (language = (String)this.config.properties.get((new StringBuffer()).append("language.").append(index).toString())) != null) {
			languages.addElement(language);
			++index;
		}

		String[] result = new String[languages.size()];
		languages.copyInto(result);
		return result;
	}

	public static boolean hasKey(String key) {
		TextResources texts;
		return (texts = getInstance().config.texts) != null && texts.containsKey(key);
	}

	public static String getString(String key) {
		TextResources texts;
		if((texts = getInstance().config.texts) != null) {
			return texts.getString(key);
		} else {
			// With no text resources loaded, the key itself is shown as "ID: key" so missing texts
			// stay visible.
			StringBuffer buffer = new StringBuffer();
			return buffer.append("ID: ").append(key).toString();
		}
	}

	public static String getFormattedString(String key, Object[] args) {
		return formatMessage(getString(key), args);
	}

	// Replaces {n} placeholders with args[n]; stops at the first malformed placeholder.
	public static String formatMessage(String pattern, Object[] args) {
		int length = pattern.length();
		StringBuffer buffer = new StringBuffer();
		int pos = 0;

		// Example: "Hi {0}, {1}" with args {"A","B"} gives "Hi A, B". For "a{0" the text before
		// the brace, "a", is kept and the rest is dropped.
		while(pos < length) {
			int open;
			if((open = pattern.indexOf(123, pos)) == -1) {
				buffer.append(pattern.substring(pos));
				break;
			}

			buffer.append(pattern.substring(pos, open));
			int close;
			if((close = pattern.indexOf(125, open + 1)) == -1) {
				break;
			}

			pos = close + 1;
			String indexText;
			try {
				indexText = pattern.substring(open + 1, close);
				int argIndex = Integer.parseInt(indexText);
				// A non-numeric index or one outside args throws, and the loop ends with the
				// output built so far.
				buffer.append(args[argIndex]);
			} catch (Exception e) {
				break;
			}
		}

		return buffer.toString();
	}

	public final void init(Application app, int mode, MIDlet midlet) {
		// The static instance is set before the preferences load, so it is in place while load
		// runs.
		instance = app;
		this.config = new Preferences();
		this.config.load(this, mode, midlet);
		logLevel = this.config.getInt("log.level", 0);
	}

	public abstract Connection2 openConnection(String url, byte[] body, Hashtable headers, boolean post);

	public Connection2 openResource(String url, String method, Hashtable headers) {
		return null;
	}

	public abstract ResourceStore createSource(String name);

	public abstract boolean isSupported(String type);

	public abstract HttpHelper createDisplay();

	public final HttpHelper getStorage() {
		return createDisplay();
	}

	public void log(String message) {
		if(logLevel == 2) {
			int length = this.logBuffer.length();
			// Trims the oldest characters before appending. At length 10050 with the default
			// maximum of 10000, the first 50 go, and the new message may push the length past the
			// maximum again.
			int maxSize = getInstance().config.getInt("log.maxSize", 10000);
			if(length > maxSize) {
				this.logBuffer = this.logBuffer.delete(0, length - maxSize);
			}

			this.logBuffer.append(message).append('\n');
		} else {
			System.out.println(message);
		}

	}

	public static final void logInfo(String message) {
		Application app;
		if((app = getInstance()) != null) {
			app.log((new StringBuffer()).append("I ").append(message).toString());
		}

		// Prints the bare message in every case. At levels other than 2, log() also prints the "I
		// "-prefixed form.
		System.out.println(message);
	}

	public static final void reportError(int id) {
		reportFailure(id, null, null);
	}

	public static final void reportException(int id, Throwable error) {
		reportFailure(id, error, null);
	}

	public static final void reportMessage(int id, String message) {
		reportFailure(id, null, message);
	}

	public static final void reportFailure(int id, Throwable error, String message) {
		// Builds "ID: n: " only for a nonzero id, then the error text and a space, then the
		// message. For example, id 5 with message "x" logs "E ID: 5: x".
		StringBuffer buffer = new StringBuffer();
		if(id != 0) {
			buffer.append("ID: ").append(id).append(": ");
		}

		if(error != null) {
			buffer.append(error.toString()).append(' ');
		}

		if(message != null) {
			buffer.append(message);
		}

		Application app;
		if((app = getInstance()) != null) {
			app.log((new StringBuffer()).append("E ").append(buffer).toString());
		} else {
			System.err.println(buffer.toString());
		}
	}

	public abstract boolean isRunning();

	public final String getLogText() {
		return this.logBuffer.toString();
	}

	public final void clearLog() {
		this.logBuffer = new StringBuffer();
	}

	public static boolean isDebugLevel() {
		return logLevel == 2;
	}

	public static boolean isLoggingEnabled() {
		return logLevel != 0;
	}
}
