import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The media types the player knows: file extension (with its dot, lower case) to MIME type, the
 * buffer size that suits each type, and the type protected (.sdc) content must carry. The
 * settings can add or replace entries: "mime.mp3=audio/mpeg", "buffer.audio/mpeg=16000",
 * "mime.protected=audio/mpeg". Video types count only while the phone can show video.
 */
public final class ContentTypes {
	private static ContentTypes instance;
	private static boolean videoSupported = true;

	private final Vector extensions = new Vector(); // in the order registered
	private final Hashtable types = new Hashtable(); // extension -> MIME type
	private final Hashtable bufferSizes = new Hashtable(); // MIME type -> Integer
	private String protectedType = "audio/mpeg";

	public ContentTypes() {
		add(".mp3", "audio/mpeg", 16000);
		add(".aac", "audio/aac", 16000);
		add(".m4a", "audio/mp4", 16000);
		add(".amr", "audio/amr", 1600);
		add(".wav", "audio/x-wav", 32000);
		add(".au", "audio/basic", 8000);
		add(".mid", "audio/midi", 4000);
		add(".midi", "audio/midi", 4000);
		add(".3gp", "video/3gpp", 16000);
		add(".mp4", "video/mp4", 32000);
		// Every new ContentTypes becomes the shared one, dropping the settings loaded into the old
		// one.
		instance = this;
	}

	public static ContentTypes getInstance() {
		if (instance == null)
			new ContentTypes();
		return instance;
	}

	public static void setVideoSupported(boolean supported) {
		videoSupported = supported;
	}

	private void add(String extension, String type, int bufferSize) {
		// Registering an extension again changes its type but keeps its place in the order.
		if (!types.containsKey(extension))
			extensions.addElement(extension);
		types.put(extension, type);
		// A size of 0, as load passes, keeps the type's existing buffer size.
		if (bufferSize > 0)
			bufferSizes.put(type, new Integer(bufferSize));
	}

	public final void load(Hashtable properties) {
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = properties.get(key).toString().trim();
			if (key.equals("mime.protected")) {
				protectedType = value;
			} else if (key.startsWith("mime.")) {
				// "mime.MP3" registers ".mp3", so the lower-casing lookup finds it.
				add("." + key.substring(5).toLowerCase(), value, 0);
			} else if (key.startsWith("buffer.")) {
				try {
					bufferSizes.put(key.substring(7), new Integer(Integer.parseInt(value)));
				} catch (NumberFormatException e) {
					// A bad number is reported, and the other keys are still applied.
					Application.reportMessage(660, key);
				}
			}
		}
	}

	private static boolean usable(String type) {
		// An unknown type is null; video types count only while video is supported.
		return type != null && (videoSupported || !type.startsWith("video"));
	}

	// ".MP3" and ".mp3" give the same type; null for an unknown extension.
	public final String getMimeType(String extension) {
		// The extension must include its dot, such as ".mp3".
		String type = (String) types.get(extension.toLowerCase());
		return usable(type) ? type : null;
	}

	// The first extension registered for the type, for instance ".mid" for "audio/midi".
	public final String extensionForMime(String type) {
		if (!usable(type))
			return null;
		// The search follows registration order, so ".mid" wins over ".midi".
		for (int i = 0; i < extensions.size(); i++) {
			String extension = (String) extensions.elementAt(i);
			if (type.equals(types.get(extension)))
				return extension;
		}
		return null;
	}

	public final String getProtectedMimeType() {
		return protectedType;
	}

	// The types for the Accept header of the shop: "audio/mpeg,audio/aac,...", each once.
	public final String getAcceptTypes() {
		StringBuffer accept = new StringBuffer();
		Vector listed = new Vector();
		for (int i = 0; i < extensions.size(); i++) {
			String type = (String) types.get(extensions.elementAt(i));
			if (usable(type) && !listed.contains(type)) {
				listed.addElement(type);
				if (accept.length() > 0)
					accept.append(',');
				accept.append(type);
			}
		}
		return accept.toString();
	}

	// Bytes to buffer before playing a stream of the type; 4000 when the type has no size.
	public static int getPreferredBufferSize(String type) {
		Integer size = (Integer) getInstance().bufferSizes.get(type);
		// A type with no size set falls back to 4000.
		return size != null ? size.intValue() : 4000;
	}
}
