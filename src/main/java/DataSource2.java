import java.util.Vector;

/**
 * The whole music library: every track found on the phone, plus the paths of the playlist files
 * found beside them. Changes are kept in the playlist cache.
 */
public final class DataSource2 extends SettingItem {
	private Vector playlistPaths = new Vector();

	public DataSource2() {
		super("wp.cmd_mytracks", true, 1);
	}

	/**
	 * Called by the playlist cache for each file it lists: a playlist file is only noted, any
	 * other file becomes a track (or throws when its type is not supported).
	 */
	public final StoredRecord findTrack(String path) throws Exception {
		// A playlist file is only noted, and null tells the cache it is not a track.
		if (Playlist2.isPlaylistFile(path)) {
			addPath(path);
			return null;
		}
		return new StoredRecord(path);
	}

	private boolean addPath(String path) {
		for (int i = 0; i < playlistPaths.size(); i++) {
			// Paths are compared ignoring case, so one file is noted only once.
			if (((String) playlistPaths.elementAt(i)).equalsIgnoreCase(path)) {
				return false;
			}
		}
		playlistPaths.addElement(path);
		return true;
	}

	public final String[] getPlaylistPaths() {
		String[] paths = new String[playlistPaths.size()];
		playlistPaths.copyInto(paths);
		return paths;
	}

	public final void addPlaylistPath(String path) {
		// A cache entry is added only for a path that was not known.
		if (addPath(path)) {
			PlaylistCache.getInstance().addItem(new Playlist2("cached", path));
		}
	}

	public final void removePlaylistPath(String path) {
		// The loop walks backwards so removing an element does not skip the next one.
		for (int i = playlistPaths.size() - 1; i >= 0; i--) {
			if (((String) playlistPaths.elementAt(i)).equalsIgnoreCase(path)) {
				playlistPaths.removeElementAt(i);
			}
		}
		// The playlist is removed from the cache even when its path was not listed.
		PlaylistCache.getInstance().removeItem(new Playlist2("cached", path));
	}

	private StoredRecord findByPath(String path) {
		for (int i = 0; i < items.length; i++) {
			// The first track whose path matches, ignoring case, is the one used.
			if (items[i].source.equalsIgnoreCase(path)) {
				return items[i];
			}
		}
		return null;
	}

	/**
	 * Adds one track file. A track the filter does not take gives null; a track already in the
	 * library is kept unless replace is set.
	 */
	public final StoredRecord addFile(StoredRecord file, FileFilter filter, ProgressListener listener,
			boolean replace) {
		// A track the filter refuses returns before the listener hears anything.
		if (filter != null && !filter.acceptExtension(file.source)) {
			return null;
		}
		if (listener != null) {
			listener.onStart();
		}
		StoredRecord track = findByPath(file.source);
		if (track == null) {
			insertItem(file, true);
			track = file;
		} else if (replace) {
			track = replace(track, file);
		}
		// The cache gets the track even when an existing one is kept unchanged.
		PlaylistCache.getInstance().add(track);
		if (listener != null) {
			listener.onEvent(1, 1);
			listener.onStop();
		}
		return track;
	}

	public final void remove(StoredRecord track) {
		// The track is removed from the cache even when it is not in the library.
		if (indexOf(track) != -1) {
			removeItem(track, null);
		}
		PlaylistCache.getInstance().remove(track);
	}

	public final void removeAll(StoredRecord[] tracks) {
		PlaylistCache cache = PlaylistCache.getInstance();
		// The cache is suspended for the whole batch and resumed in finally, even if a removal
		// throws.
		cache.setSuspended(true);
		try {
			for (int i = 0; i < tracks.length; i++) {
				remove(tracks[i]);
			}
		} finally {
			cache.setSuspended(false);
		}
	}

	/** Puts the new track where the old one was; a track not in the library is added. */
	public final StoredRecord replace(StoredRecord removed, StoredRecord added) {
		int index = indexOf(removed);
		if (index == -1) {
			insertItem(added, true);
		} else {
			// The new track keeps the old one's position in the list.
			items[index] = added;
		}
		PlaylistCache cache = PlaylistCache.getInstance();
		cache.remove(removed);
		cache.add(added);
		return added;
	}

	/** Rereads a track whose file changed, for example when a licence was added to it. */
	public final void markChecked(String path) throws Exception {
		StoredRecord track = findByPath(path);
		// A path not in the library is ignored.
		if (track != null) {
			track.reload();
		}
	}

	public final boolean isEditable() {
		return false;
	}
}
