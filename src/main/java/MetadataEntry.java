/*
 * Holder of public metadata fields. Each constructor fills a different subset of fields and sets
 * kind, either to a fixed value (4, 5, 6, 8 or 9) or to a value the caller passes.
 */
import java.util.Hashtable;

public final class MetadataEntry {
	public String key;
	public String value;
	public Boolean enabled;
	public String artist;
	public String album;
	public String genre;
	public String path;
	public int startOffset;
	public int endOffset;
	public int kind;
	
	/**
	 * The last three integers are stored in startOffset, endOffset and kind, so kind comes from
	 * the caller here.
	 */
	public MetadataEntry (String property, String ar, String al, String gen, String path,
			String lastModified, String sha1, int sHour, int sMin, int sSec) {
		key = property;
		artist = ar;
		album = al;
		genre = gen;
		this.path = path;
		startOffset = sHour;
		endOffset = sMin;
		kind = sSec;
	}
	
	public MetadataEntry () {
		kind = 4;
	}
	
	public MetadataEntry (String name, int delta) {
		key = name;
		kind = delta;
	}
	
	public MetadataEntry (String target, String value0, Boolean value1) {
		key = target;
		value = value0;
		enabled = value1;
		kind = 5;
	}
	
	public MetadataEntry (String key, String source, String length, String hint) {
		this.key = key;
		value = source;
		genre = hint;
		kind = 8;
	}
	
	/**
	 * The first argument goes to genre and the second to key.
	 */
	public MetadataEntry (String aGenre, String anArtist) {
		genre = aGenre;
		key = anArtist;
		kind = 6;
	}
	
	public MetadataEntry (Hashtable attrs) {
		kind = 9;
	}
}
