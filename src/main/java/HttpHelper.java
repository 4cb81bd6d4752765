/**
 * Where downloads and the program's files are stored and how they are named. JsrFileStorage
 * keeps them in the phone's file system; DefaultStorageNamer keeps them in record stores.
 */
public abstract class HttpHelper {

	/**
	 * Returns the folder for music and the program's files, with at least minFreeSpace bytes
	 * free, or null when there is no usable one.
	 */
	public abstract String findMusicRoot(long minFreeSpace, int maxPaths, String osVersion);

	/** Resolves a configured path to a usable one; record stores have no folders. */
	public String resolvePath(String path) {
		return "";
	}

	/** Ending of the files that downloads are stored in. */
	public String getSuffix() {
		return ".sdc";
	}

	public int maxNameLength() {
		return 128;
	}

	/**
	 * Builds a file path in the folder from a title and an optional subtitle: "Title - Subtitle"
	 * plus the suffix, characters a file name cannot hold replaced by '_', cut to
	 * maxNameLength() with the suffix.
	 */
	public String buildPath(String folder, String title, String subtitle) {
		StringBuffer name = new StringBuffer();
		name.append(title);
		if (subtitle != null && subtitle.length() > 0) {
			name.append(" - ").append(subtitle);
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Control characters and the nine characters listed become '_', e.g. "AC/DC - Back?"
			// gives "AC_DC - Back_".
			if (c < ' ' || "\\/:*?\"<>|".indexOf(c) != -1) {
				name.setCharAt(i, '_');
			}
		}
		String suffix = getSuffix();
		// The limit counts the suffix: with 128 and ".sdc" the name is cut to 124 characters.
		int max = maxNameLength() - suffix.length();
		// A suffix longer than the limit leaves the name uncut.
		if (max >= 0 && name.length() > max) {
			name.setLength(max);
		}
		// The folder is joined as given, so it has to end in its separator; "" puts the name at
		// the top.
		return folder + name.toString() + suffix;
	}
}
