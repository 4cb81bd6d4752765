/*
 * Filters names by extension: files and folders are all accepted, while acceptExtension accepts
 * everything when no extension table is set, and otherwise only lowercased suffixes that are keys
 * in the table, plus .sdc and .playlist.
 */
import java.util.Hashtable;

public class FileFilter {
	public Hashtable extensions = null;

	public FileFilter(Hashtable extensions) {
		this.extensions = extensions;
	}

	public boolean acceptFile(String filename) {
		return true;
	}

	public boolean acceptFolder(String filepath) {
		return true;
	}

	public boolean acceptExtension(String extension) {

		if (extensions == null) {
			return true;
		}
		int dotIndex = extension.lastIndexOf('.');
		// No dot, or a dot only at index 0 such as ".mp3", rejects the name before the table is
		// consulted.
		if (dotIndex < 1) {
			return false;
		}
		String suffix = extension.substring(dotIndex, extension.length());
		suffix = suffix.toLowerCase();

		if (suffix.equals(".sdc") || extensions.get(suffix) != null || suffix.equals(".playlist")) {
			return true;
		}

		return false;
	}
}
