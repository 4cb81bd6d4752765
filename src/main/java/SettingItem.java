/**
 * Playlist entry for a settings list that starts with no entries and holds a display value, which
 * when masked is looked up with Application.getString, plus a sort order and a weight recording
 * the last applied mode.
 */
public class SettingItem extends Playlist {
	private Object value = "";
	private boolean masked;

	public int order = -1;
	public PlaylistEntry fallback = null;
	public int weight = Playlist.getMode();

	/** Stores the value and starts with an empty item array. */
	public SettingItem( Object text, boolean mask, int ord ) {
		value = text;
		masked = mask;
		order = ord;
		super.items = new PlaylistEntry[0];
	}

	public final String getDisplayText() {
		// A null value gives the text null.
		String str = "" + value;

		if( masked ) {
			str = Application.getString(str);
		}

		return str;
	}

	public final void setValue( String str, boolean mask ) {
		value = str;
		masked = mask;
	}

	public boolean isEditable() {
		return true;
	}

	/**
	 * Example: Song [live] becomes Song; the cut is at the first space-bracket, and only when the
	 * text ends with a closing bracket.
	 */
	public static String stripSuffix( String item ) {
		int i;

		// has '.. [..]' suffix
		if( (item.length() > 0)
		&&  ((i = item.indexOf(" [")) != -1)
		&&  (item.charAt(item.length()-1) == ']') ) {
			item = item.substring(0, i);
		}

		return item;
	}

	public boolean isHidden() {
		return false;
	}

	public void reload() throws Exception {}

	public int sortRange( int start, int length ) {
		return 0;
	}

	public final void applyMode( int mode ) {
		weight = mode;

		super.applyMode(mode);
	}
}
