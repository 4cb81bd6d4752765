import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The albums node of the library (kind 8): one row per album with its track count, such as
 * "Abbey Road [17]". An album opens as a list of kind 9, ordered by disc and track number.
 */
public final class ArtistsList extends SettingItem {
	private Hashtable albums = new Hashtable(); // lower-case album name -> Vector of tracks

	public ArtistsList() {
		super("pl.albums", true, 8);
	}

	public final void loadItems(DataSource2 library) {
		albums = new Hashtable();
		Hashtable names = new Hashtable();
		StoredRecord[] tracks = ((Playlist) library).items;
		for (int i = 0; i < tracks.length; i++) {
			String album = tracks[i].album;
			// Tracks with no album are left out of this list.
			if (album == null || album.length() == 0) {
				continue;
			}
			String key = album.toLowerCase();
			Vector bucket = (Vector) albums.get(key);
			if (bucket == null) {
				bucket = new Vector();
				albums.put(key, bucket);
			}
			bucket.addElement(tracks[i]);
			// The shown name is the last spelling seen for that lower-case key.
			names.put(key, album);
		}
		Vector rows = new Vector();
		// The rows come out in Hashtable order, not sorted.
		for (Enumeration e = albums.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			StoredRecord row = new StoredRecord("", "", "",
					(String) names.get(key) + " [" + ((Vector) albums.get(key)).size() + "]");
			row.kind = 8;
			rows.addElement(row);
		}
		StoredRecord[] list = new StoredRecord[rows.size()];
		rows.copyInto(list);
		items = list;
		applyMode(2);
	}

	/** The tracks of the album shown on a row (its " [n]" count may be left on); null if none. */
	public final SettingItem findArtist(String album) {
		Vector bucket = (Vector) albums.get(SettingItem.stripSuffix(album).toLowerCase());
		if (bucket == null) {
			return null;
		}
		StoredRecord[] tracks = new StoredRecord[bucket.size()];
		bucket.copyInto(tracks);
		// Insertion sort on disc number, then track number.
		for (int i = 1; i < tracks.length; i++) {
			StoredRecord track = tracks[i];
			int j = i;
			// The strict > keeps tracks with equal positions in library order.
			while (j > 0 && position(tracks[j - 1]) > position(track)) {
				tracks[j] = tracks[j - 1];
				j--;
			}
			tracks[j] = track;
		}
		SettingItem node = new SettingItem(SettingItem.stripSuffix(album), false, 9);
		node.items = tracks;
		return node;
	}

	private static int position(StoredRecord track) {
		// Negative numbers count as 0. For example, disc 2 track 5 gives 2005; track numbers of
		// 1000 or more run into the next disc.
		return Math.max(track.getAlbumNumber(), 0) * 1000 + Math.max(track.getTrackNumber(), 0);
	}

	public final boolean isEditable() {
		return false;
	}
}
