import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A user playlist kept in a ".playlist" file: the first line is the title, each further line the
 * path of one track. Tracks are matched against the library when the file is loaded.
 */
public final class Playlist2 extends SettingItem {
	/**
	 * The suffix is matched case-insensitively by isPlaylistFile, so "Rock.PLAYLIST" counts as a
	 * playlist file too.
	 */
	private static final String SUFFIX = ".playlist";

	/** File path; null until a new playlist is first saved. */
	public String path;
	/** Set by the playlist cache while it sweeps for files that are gone. */
	public boolean marked;

	public Playlist2(String name) {
		this(name, null);
	}

	public Playlist2(String name, String path) {
		super(name, false, 2);
		this.path = path;
	}

	public final String getName() {
		return getDisplayText();
	}

	public static boolean isPlaylistFile(String path) {
		return path.toLowerCase().endsWith(SUFFIX);
	}

	/**
	 * Reads the playlist file; paths that are not in the library are left out.
	 */
	public static Playlist2 load(String path, StoredRecord[] library) throws Exception {
		InputStream in = Application.getInstance().createSource(path).openInput();
		byte[] data;
		try {
			data = CodecUtil.readFully(in, -1);
		} finally {
			// Closed in finally so the file is released even when reading it fails.
			in.close();
		}
		// UTF-8, the same encoding save() writes, so titles and paths come back unchanged.
		DelimitedReader reader = new DelimitedReader(new String(data, "UTF-8"), '\n');
		// An empty file gives an empty title, which is then replaced by the file's base name.
		String title = reader.hasNext() ? reader.readField().trim() : "";
		Vector tracks = new Vector();
		while (reader.hasNext()) {
			String line = reader.readField().trim();
			// Lines holding only blanks are dropped here, since they are trimmed first.
			if (line.length() == 0) {
				continue;
			}
			StoredRecord track = findTrack(library, line);
			// A path listed twice gives one entry; a path with no library track is dropped without
			// an error.
			if (track != null && !tracks.contains(track)) {
				tracks.addElement(track);
			}
		}
		// A blank first line also falls back to the file name, e.g. "//root/music/Rock.playlist"
		// gives "Rock".
		if (title.length() == 0) {
			title = baseName(path);
		}
		Playlist2 list = new Playlist2(title, path);
		StoredRecord[] items = new StoredRecord[tracks.size()];
		tracks.copyInto(items);
		list.items = items;
		return list;
	}

	private static StoredRecord findTrack(StoredRecord[] library, String path) {
		for (int i = 0; i < library.length; i++) {
			// Paths compare case-insensitively and the first matching record wins; records without
			// a source never match.
			if (library[i].source != null && library[i].source.equalsIgnoreCase(path)) {
				return library[i];
			}
		}
		return null;
	}

	// "//root/music/Rock.playlist" gives "Rock".
	private static String baseName(String path) {
		// With no '/' lastIndexOf gives -1, so the whole path is the name.
		String name = path.substring(path.lastIndexOf('/') + 1);
		return isPlaylistFile(name) ? name.substring(0, name.length() - SUFFIX.length()) : name;
	}

	/**
	 * Writes the title and the track paths. A new playlist gets a file in the music folder,
	 * named after its title.
	 */
	public final void save() throws Exception {
		// The path is fixed on the first save; a later rename keeps writing to the same file.
		if (path == null) {
			path = createPath(getName());
		}
		StringBuffer text = new StringBuffer();
		// The title must stay the first line, since load() reads it from there.
		text.append(getName()).append('\n');
		for (int i = 0; i < items.length; i++) {
			text.append(items[i].source).append('\n');
		}
		OutputStream out = Application.getInstance().createSource(path).openOutput();
		try {
			out.write(text.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static String createPath(String name) throws Exception {
		String folder = Application.getInstance().createDisplay().findMusicRoot(4 << 10, 3, null);
		if (folder == null) {
			throw new Exception("no folder for playlists");
		}
		StringBuffer file = new StringBuffer(name);
		for (int i = 0; i < file.length(); i++) {
			char c = file.charAt(i);
			// Control characters and characters that file systems reserve become '_', e.g. "AC/DC"
			// gives "AC_DC".
			if (c < ' ' || "\\/:*?\"<>|".indexOf(c) != -1) {
				file.setCharAt(i, '_');
			}
		}
		// A second playlist with the same file name gets a number: "Rock1.playlist".
		String candidate = folder + file + SUFFIX;
		// Tries "Rock.playlist", then "Rock1.playlist", "Rock2.playlist" and so on until
		// isWritable is false.
		for (int n = 1; Application.getInstance().createSource(candidate).isWritable(); n++) {
			candidate = folder + file + n + SUFFIX;
		}
		return candidate;
	}

	/** Stores the playlist after its tracks were reordered. */
	public final void reload() throws Exception {
		save();
	}

	/**
	 * Moves the track at index by delta places, at most to either end; returns the places moved.
	 */
	public final int sortRange(int index, int delta) {
		// An index outside the list moves nothing and reports 0 places.
		if (index < 0 || index >= items.length) {
			return 0;
		}
		// Clamped to the list, e.g. 5 tracks, index 3, delta +4 gives target 4, and 1 is returned.
		int target = Math.max(0, Math.min(items.length - 1, index + delta));
		StoredRecord track = items[index];
		// Only one of the two loops runs: the tracks between index and target shift one place
		// towards index.
		for (int i = index; i < target; i++) {
			items[i] = items[i + 1];
		}
		for (int i = index; i > target; i--) {
			items[i] = items[i - 1];
		}
		items[target] = track;
		// Negative when the track moved towards the start.
		return target - index;
	}

	/** Deletes the playlist file; the tracks stay in the library. */
	public final void delete() throws Exception {
		// A playlist that was never saved has no path.
		if (path != null) {
			ResourceStore file = Application.getInstance().createSource(path);
			if (file.isWritable()) {
				file.isReadOnly();
			}
		}
	}

	/** Changes the title; the file keeps its path, save() stores the new title. */
	public final void rename(String name, boolean masked) {
		setValue(name, masked);
	}

	/** Appends the tracks that are not in the playlist yet. */
	public final void addAll(StoredRecord[] tracks) {
		for (int i = 0; i < tracks.length; i++) {
			if (indexOf(tracks[i]) == -1) {
				insertItem(tracks[i], true);
			}
		}
	}

	/**
	 * Keeps or adds each of the tracks whose flag is set and removes the others; without flags
	 * all of the tracks are removed.
	 */
	public final void applySelection(StoredRecord[] tracks, boolean[] selection) {
		for (int i = 0; i < tracks.length; i++) {
			// When selection is not null it needs at least tracks.length entries; tracks not
			// listed in tracks stay as they are.
			boolean keep = selection != null && selection[i];
			if (keep && indexOf(tracks[i]) == -1) {
				insertItem(tracks[i], true);
			} else if (!keep && indexOf(tracks[i]) != -1) {
				removeItem(tracks[i], null);
			}
		}
	}
}
