/*
 * Groups a playlist's tracks by genre into one summary row per genre, each labelled with its track
 * count. loadItems builds the genre-to-tracks table, and openGenre later reads it to build a
 * section that lists one genre's tracks. openGenre returns null until loadItems has run, or when
 * the genre has no bucket.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GenreListScreen extends SettingItem {
	private Hashtable genreMap;

	public GenreListScreen() {
		super("pl.genres", true, 10);
	}

	public final void loadItems(DataSource2 dataSource) {
		genreMap = new Hashtable();
		StoredRecord[] tracks = ((Playlist) dataSource).items;
		for (int i = 0; i < tracks.length; i++) {
			StoredRecord track = tracks[i];
			Genre[] genres = track.getGenreEntries();
			// Tracks with no genre entries go into no bucket, so they appear under no group.
			if (genres == null || genres.length <= 0) {
				continue;
			}

			for (int j = 0; j < genres.length; j++) {
				// A track tagged with several genres is added to each of their buckets, so it is
				// counted once per genre.
				Vector bucket = (Vector) genreMap.get(genres[j]);
				if (bucket == null) {
					bucket = new Vector();
					genreMap.put(genres[j], bucket);
				}
				bucket.addElement(track);
			}
		}

		StoredRecord[] groupRecords = new StoredRecord[genreMap.size()];
		int index = 0;
		for (Enumeration e = genreMap.keys(); e.hasMoreElements();) {
			Genre genre = (Genre) e.nextElement();
			Vector bucket = (Vector) genreMap.get(genre);
			int count = bucket.size();
			// The label is the genre's string form followed by its bucket size, e.g. a genre with
			// 3 tracks reads "<genre> [3]"; row order follows the Hashtable's key enumeration,
			// which is unspecified.
			StoredRecord groupRecord = new StoredRecord("", "", "",
					genre + " [" + count + "]");
			groupRecord.setGenreEntry(genre);
			groupRecord.kind = 10;
			groupRecords[index++] = groupRecord;
		}

		items = groupRecords;
		applyMode(2);
	}

	public final boolean isEditable() {
		return false;
	}

	public final SettingItem openGenre(Object genre) {
		if (genreMap == null) {
			return null;
		}

		Vector bucket = (Vector) genreMap.get(genre);
		if (bucket == null) {
			return null;
		}

		// The bucket is copied into a fresh array that becomes the section's items.
		StoredRecord[] vectorItems = new StoredRecord[bucket.size()];
		bucket.copyInto(vectorItems);

		SettingItem section = new SettingItem(genre, false, 11);
		section.items = vectorItems;
		boolean titleFirst = Application.getInstance().config.getBoolean(
				"showTitleFirst", false);
		section.applyMode(titleFirst ? 1 : 2);
		return section;
	}
}
