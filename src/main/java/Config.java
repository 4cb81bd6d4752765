/*
 * Builds and maintains the root menu of the music library: one row per category node (search
 * results, genres, each playlist, the playlists node, artists, albums, new tracks, all tracks).
 * Each row is a StoredRecord kept in the inherited items array, and the node it opens sits at the
 * same index in children. Every change to the library, hidden tracks or playlists funnels through
 * reloadAll or refreshAll. These refresh the filtered track cache, rebuild each category node from
 * getAllTracks, and then call refreshItems so the labels and counts match. Playlists are kept
 * sorted by title, and changes to them are written to disk before the in-memory state is updated.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Config extends SettingItem {
	
	/**
	 * Parallel to the inherited items array, index by index; refreshItems rebuilds both together,
	 * and getNodeFor depends on the two staying the same length and order.
	 */
	private SettingItem[] children = new SettingItem[0];
	public ArtistList playlistsNode;
	public DataSource2 library;
	/**
	 * Visible (not hidden) tracks, built on the first getAllTracks call; until then it stays null
	 * and refreshAllTracks leaves it alone.
	 */
	private DataSource2 allTracksCache;
	
	public NewTracksCommand newTracks;
	public Playlist2[] playlists;
	public PendingDownloadItem genres;
	public ArtistsList artists;
	public GenreListScreen albums;
	private ShopLinkItem searchResults;
	public HiddenTracks trackFilter;
	
	/**
	 * These static flags are shared by every instance and are read on each refreshItems call, so a
	 * change takes effect on the next refresh.
	 */
	public static String searchQuery = null;
	public static boolean libraryFirst = false;
	public static boolean showGenres = true;
	public static boolean showArtists = true;
	public static boolean showAlbums = true;
	public boolean showPlaylists;
	public boolean showNewTracks;
	
	public Config () {
		super("listlist", false, 5);
		
		playlistsNode = new ArtistList();
		library = new DataSource2();
		allTracksCache = null;
		newTracks = new NewTracksCommand();
		playlists = new Playlist2[0];
		genres = new PendingDownloadItem();
		artists = new ArtistsList();
		albums = new GenreListScreen();
		searchResults = new ShopLinkItem();
		trackFilter = new HiddenTracks();
		
		// Without the selection setting both lists are shown
		if (!Application.getInstance().config.getBoolean("showArtistAndNewTracksSelection", false)) {
			showPlaylists = true;
			showNewTracks = true;
		} else {
			// With the selection setting on, the saved values default to false, so both lists stay
			// hidden until the user has saved them as shown.
			showPlaylists = Application.getInstance().config.getSavedBoolean("showArtistList", false);
			showNewTracks = Application.getInstance().config.getSavedBoolean("showNewTracksList", false);
		}
	}
	
	/**
	 * Row order is library (when libraryFirst), search, genres, every playlist, playlists node,
	 * artists, albums, new tracks, library (otherwise). Category rows appear only when non-empty,
	 * each playlist always appears, and the library row always appears once. Labels carry counts,
	 * e.g. an artists node holding 12 gives "<text> [12]".
	 */
	public final void refreshItems () {
		Vector nodes = new Vector();
		Vector records = new Vector();
		
		if (libraryFirst) {
			addLibraryItem(nodes, records);
		}
		
		if (searchQuery != null && searchQuery.length() > 0) {
			nodes.addElement(searchResults);
			// The record's kind: search 12, genres 7,
			// playlists node 3, artists 8, albums 10, new tracks 6, library 1. createFilteredView
			// checks these values.
			StoredRecord record = new StoredRecord("", "", "", searchResults.getDisplayText());
			records.addElement(record);
			record.kind = 12;
		}
		
		if (showGenres && genres.size2() > 0) {
			nodes.addElement(genres);
			StoredRecord record = new StoredRecord("", "", "",
					genres.getDisplayText() + " [" + genres.size2() + "]");
			records.addElement(record);
			record.kind = 7;
		}
		
		// Playlist rows use PlaylistEntry records and get no kind here.
		for (int i = 0; i < playlists.length; i++) {
			nodes.addElement(playlists[i]);
			records.addElement(new PlaylistEntry(playlists[i]));
		}
		
		if (showPlaylists && playlistsNode.size2() > 0) {
			nodes.addElement(playlistsNode);
			StoredRecord record = new StoredRecord("", "", "",
					playlistsNode.getDisplayText() + " [" + playlistsNode.size2() + "]");
			records.addElement(record);
			record.kind = 3;
		}
		
		if (showArtists && artists.size2() > 0) {
			nodes.addElement(artists);
			StoredRecord record = new StoredRecord("", "", "",
					artists.getDisplayText() + " [" + artists.size2() + "]");
			records.addElement(record);
			record.kind = 8;
		}
		
		if (showAlbums && albums.size2() > 0) {
			nodes.addElement(albums);
			StoredRecord record = new StoredRecord("", "", "",
					albums.getDisplayText() + " [" + albums.size2() + "]");
			records.addElement(record);
			record.kind = 10;
		}
		
		if (showNewTracks && newTracks.size2() > 0) {
			nodes.addElement(newTracks);
			StoredRecord record = new StoredRecord("", "", "",
					newTracks.getDisplayText() + " [" + newTracks.size2() + "]");
			records.addElement(record);
			record.kind = 6;
		}
		
		if (!libraryFirst) {
			addLibraryItem(nodes, records);
		}
		
		// Both arrays are replaced wholesale at the end, so records from an earlier refresh no
		// longer map to any node.
		children = new SettingItem[nodes.size()];
		nodes.copyInto(children);
		
		StoredRecord[] list = new StoredRecord[records.size()];
		records.copyInto(list);
		items = list;
	}
	
	/**
	 * Appended even when the visible track set is empty, so the root list always has at least this
	 * one row.
	 */
	private void addLibraryItem (Vector nodes, Vector records) {
		DataSource2 lib = getAllTracks();
		nodes.addElement(lib);
		StoredRecord record = new StoredRecord("", "", "",
				lib.getDisplayText() + " [" + lib.size2() + "]");
		records.addElement(record);
		record.kind = 1;
	}
	
	/**
	 * Only albums are recomputed; the other category nodes keep their previous content.
	 */
	public final void reload2 () {
		updateAlbums();
		refreshItems();
	}
	
	// Find child node for track entry
	public final SettingItem getNodeFor (StoredRecord record) {
		// Matches by reference, not equals, so only records from the current items array resolve;
		// any other record gives null.
		StoredRecord[] all = items;
		
		for (int i = 0; i < all.length; i++) {
			if (all[i] == record) {
				return children[i];
			}
		}
		return null;
	}
	
	public final Playlist2 findPlaylist (String name) {
		for (int i = 0; i < playlists.length; i++) {
			// Exact, case-sensitive comparison; the first playlist in sorted order wins when
			// titles repeat.
			if (playlists[i].getDisplayText().equals(name)) {
				return playlists[i];
			}
		}
		return null;
	}
	
	/**
	 * Leading slashes are stripped from both sides and the comparison ignores case, so
	 * "/Music/a.m3u" finds a playlist whose path is "music/A.m3u".
	 */
	public final Playlist2 findPlaylistByPath (String name) {
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		String lowerName = name.toLowerCase();
		
		for (int i = 0; i < playlists.length; i++) {
			String path = playlists[i].path;
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			if (path.toLowerCase().equals(lowerName)) {
				return playlists[i];
			}
		}
		return null;
	}
	
	/**
	 * Merges the child records of every node behind the given rows into one list without
	 * duplicates. The Hashtable keys decide equality, so duplicates are judged by StoredRecord's
	 * equals and hashCode. The first node seen for a record is stored as its value, but only the
	 * keys are used.
	 */
	public final SettingItem createFilteredView (StoredRecord[] list) {
		Hashtable all = new Hashtable();
		for (int i = 0; i < list.length; i++) {
			SettingItem node = getNodeFor(list[i]);
			StoredRecord[] children = node.items;
			for (int j = 0; j < children.length; j++) {
				if (all.get(children[j]) == null) {
					all.put(children[j], node);
				}
			}
		}
		
		Vector vec = new Vector();
		Enumeration e = all.keys();
		while (e.hasMoreElements()) {
			vec.addElement((StoredRecord)e.nextElement());
		}
		
		StoredRecord[] uniques = new StoredRecord[vec.size()];
		vec.copyInto(uniques);
		
		SettingItem found;
		// Only the first collected record's kind picks the view type (3, 8 or 10). That
		// record is first in Hashtable enumeration order, not in input order.
		if (uniques.length > 0 && uniques[0].kind == 3) {
			found = new ArtistList();
		} else if (uniques.length > 0 && uniques[0].kind == 8) {
			found = new ArtistsList();
		} else if (uniques.length > 0 && uniques[0].kind == 10) {
			found = new GenreListScreen();
		} else {
			// An empty input, or a first record with any other kind, gives a plain list.
			found = new SettingItem("pl.ti.getFrom", true, 2);
		}
		
		found.items = uniques;
		// showTitleFirst selects mode 1; otherwise mode 2 is used.
		found.applyMode(Application.getInstance().config.getBoolean("showTitleFirst", false) ? 1 : 2);
		return found;
	}
	
	public final boolean isEditable () {
		return false;
	}
	
	/**
	 * The cache is refreshed first so playlists resolve against the visible tracks. Playlists are
	 * loaded before refreshAll because the new-tracks node is computed from them.
	 */
	private void reloadAll () {
		refreshAllTracks();
		
		// Load playlist(s)
		loadPlaylists();
		
		// Refresh
		refreshAll();
	}
	
	public final void loadLibrary (FileFilter filter, ProgressListener listener,
			boolean skipDuplicates) throws Exception {
		// If load throws, the exception propagates with library already replaced and reloadAll not
		// run.
		library = new DataSource2();
		library.load(filter, listener, skipDuplicates);
		reloadAll();
	}
	
	// Rescans the library (not this root list) and returns the track to select
	public final StoredRecord reload (StoredRecord current, FileFilter filter,
			ProgressListener listener, boolean ignoreCache) {
		StoredRecord selected = library.reload(current, filter, listener, ignoreCache);
		reloadAll();
		return selected;
	}
	
	public final StoredRecord addTrack (StoredRecord file, FileFilter filter,
			ProgressListener listener, boolean retry) {
		StoredRecord track = library.addFile(file, filter, listener, retry);
		reloadAll();
		return track;
	}
	
	/**
	 * The file is saved and its path registered with the library before the in-memory array
	 * changes. If either call throws, the playlist does not appear in the menu.
	 */
	public final void createPlaylist (String title, StoredRecord[] items) throws Exception {
		Playlist2 list = new Playlist2(title);
		list.items = items;
		list.save(); // Local save
		
		// Global save
		library.addPlaylistPath(list.path);
		
		// Add to in-memory list
		Playlist2[] lists = new Playlist2[playlists.length + 1];
		// The new playlist is placed first only for the moment; sortPlaylists then moves it to its
		// alphabetical slot.
		lists[0] = list;
		for (int i = 0; i < playlists.length; i++) {
			lists[i + 1] = playlists[i];
		}
		
		// Refresh
		playlists = lists;
		sortPlaylists();
		// New tracks depend on the playlist contents, so they are recomputed before the rows are
		// rebuilt.
		updateNewTracks();
		refreshItems();
	}
	
	public final void removePlaylist (Playlist2 playlist) throws Exception {
		// Local
		playlist.delete();
		
		// Global removal of playlist file (not the tracks of course)
		library.removePlaylistPath(playlist.path);
		
		// Remove from list
		Playlist2[] newLists = new Playlist2[playlists.length - 1];
		
		// Copies every playlist except the one that is the same object as the argument; pos
		// advances only for kept entries.
		for (int i = 0, pos = 0; i < playlists.length; i++) {
			if (playlists[i] == playlist) {
				continue;
			}
			newLists[pos++] = playlists[i];
		}
		
		playlists = newLists;
		updateNewTracks();
		refreshItems();
	}
	
	public final void renamePlaylist (PlaylistEntry entry, String name) throws Exception {
		Playlist2[] lists = playlists;
		
		// The playlist is found by reference; if the entry's playlist is not in the array, nothing
		// is renamed or saved. The array is re-sorted because the title changed.
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] == entry.playlist) {
				lists[i].rename(name, false);
				lists[i].save(); // Local-save
				sortPlaylists();
				refreshItems(); // Display-level
				break;
			}
		}
	}
	
	public final void setPlaylistSelection (Playlist2 playlist, StoredRecord[] items,
			boolean[] selection) throws Exception {
		// A change is detected only by comparing sizes, so a selection that leaves the count
		// unchanged is neither saved nor refreshed.
		int originalSize = playlist.size2();
		playlist.applySelection(items, selection);
		
		// Save only if it changed somehow
		if (originalSize != playlist.size2()) {
			playlist.save();
			updateNewTracks();
			refreshItems();
		}
	}
	
	public final void addTracksToPlaylist (Playlist2 playlist, StoredRecord[] items) throws Exception {
		playlist.addAll(items);
		playlist.save();
		updateNewTracks();
		refreshItems();
	}
	
	public final void removeTrack (StoredRecord item) {
		library.remove(item);
		refreshAllTracks(); // Required to update deletion
		refreshAll(); // Display-level
	}
	
	/**
	 * Each playlist is pruned before the library removal, and a playlist is only saved if its size
	 * changed. Any playlist save failure throws before the library is touched.
	 */
	public final void removeTracks (StoredRecord[] items) throws Exception {
		Playlist2[] lists = playlists;
		for (int i = 0; i < lists.length; i++) {
			setPlaylistSelection(lists[i], items, null);
		}
		
		library.removeAll(items);
		refreshAllTracks(); // Required to update deletion
		refreshAll(); // Display-level
	}
	
	public final StoredRecord replaceTrack (StoredRecord removedRecord, StoredRecord newRecord)
			throws Exception {
		// A one-element array lets the single track go through the same per-playlist pruning as
		// removeTracks.
		StoredRecord[] items = new StoredRecord[] {removedRecord};
		Playlist2[] lists = playlists;
		
		for (int i = 0; i < lists.length; i++) {
			setPlaylistSelection(lists[i], items, null);
		}
		
		StoredRecord newTrack = library.replace(removedRecord, newRecord);
		refreshAllTracks(); // Required to update replacement
		refreshAll(); // Display-level
		return newTrack;
	}
	
	public final SettingItem getSearchResults (String query) {
		return ArtistList.filterByName(library, query);
	}
	
	public final SettingItem getArtistNode (String pos) {
		return artists.findArtist(pos);
	}
	
	public final SettingItem getAlbumNode (Object record) {
		return albums.openGenre(record);
	}
	
	/**
	 * refreshItems runs last because the row labels read the sizes of the nodes updated just
	 * before it.
	 */
	public final void refreshAll () {
		// Refresh artists/albums/new tracks for current playlist selection
		updatePlaylists();
		updateArtists();
		updateAlbums();
		updateNewTracks();
		updateGenres();
		
		// Refresh entire view with selections
		refreshItems();
	}
	
	private void updateNewTracks () {
		newTracks.selectNewTracks(getAllTracks(), playlists);
	}
	
	/**
	 * Exceptions are reported and swallowed, so a failed album load leaves the previous albums and
	 * the refresh continues.
	 */
	private void updateAlbums () {
		try {
			albums.loadItems(getAllTracks());
		} catch (Exception e) {
			Application.reportException(64346364, e);
		}
	}
	
	private void updateArtists () {
		try {
			artists.loadItems(getAllTracks());
		} catch (Exception e) {
			Application.reportException(84364362, e);
		}
	}
	
	private void updateGenres () {
		genres.removeFinished(getAllTracks());
	}
	
	private void updatePlaylists () {
		playlistsNode.load(getAllTracks());
	}
	
	/**
	 * Each stored path is parsed against the visible tracks. A path that fails is reported and
	 * left out, so the remaining playlists still load.
	 */
	private void loadPlaylists () {
		String[] refs = library.getPlaylistPaths();
		Vector lists = new Vector();
		DataSource2 all = getAllTracks();
		
		for (int i = 0; i < refs.length; i++) {
			try {
				Playlist2 list = Playlist2.load(refs[i], all.items);
				lists.addElement(list);
			} catch (Exception e) {
				Application.reportFailure(323423, e, refs[i]);
			}
		}
		
		// Copy
		playlists = new Playlist2[lists.size()];
		lists.copyInto(playlists);
		
		// Sort
		sortPlaylists();
	}
	
	/**
	 * Insertion sort by lower-cased title: each playlist goes before the first existing title that
	 * is greater than or equal to it. Equal titles therefore end up in reverse input order; for
	 * input "b", "A", "a" the result is "a", "A", "b".
	 */
	private void sortPlaylists () {
		Vector sorted = new Vector();
		
		for (int i = 0; i < playlists.length; i++) {
			Playlist2 playlist = playlists[i];
			String title = playlist.getDisplayText().toLowerCase();
			int j;
			for (j = 0; j < sorted.size(); j++) {
				String existing = ((Playlist2)sorted.elementAt(j)).getDisplayText().toLowerCase();
				if (title.compareTo(existing) <= 0) {
					break;
				}
			}
			sorted.insertElementAt(playlist, j);
		}
		
		// Copy
		playlists = new Playlist2[sorted.size()];
		sorted.copyInto(playlists);
	}
	
	// Hide tracks
	public final void applyFilter (StoredRecord[] skipped, boolean[] selection) throws Exception {
		// Persist change
		trackFilter.saveHidden(skipped, selection);
		
		// Reload everything
		reloadAll();
	}
	
	/**
	 * Always returns the same object once it is built. refreshAllTracks updates its items in
	 * place, so nodes holding this object see later changes.
	 */
	public final DataSource2 getAllTracks () {
		if (allTracksCache == null) {
			allTracksCache = new DataSource2();
			allTracksCache.items = trackFilter.filterVisible(library.items);
		}
		return allTracksCache;
	}
	
	private void refreshAllTracks () {
		if (allTracksCache != null) {
			allTracksCache.items = trackFilter.filterVisible(library.items);
		}
	}
}
