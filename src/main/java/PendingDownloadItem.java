/*
 * Fills a settings entry with the unfinished records of a playlist, then applies title-first mode
 * 1 or mode 2 from the showTitleFirst setting.
 */
import java.util.Vector;

public final class PendingDownloadItem extends SettingItem {

	public PendingDownloadItem() {
		super("pl.pendingDownload", true, 7);
	}

	/** Keeps the source's unfinished entries as this item's entries. */
	public final void removeFinished( DataSource2 source ) {
		Vector nv = new Vector();

		// Throws ClassCastException if the source is not a Playlist.
		Playlist compact = (Playlist)source;

		for( int i = 0; i < compact.items.length; ++i ) {
			StoredRecord r = compact.items[i];

			// Each record whose isAvailable is false is kept, in source order.
			if( !r.isAvailable() ) nv.addElement(r);
		}

		items = new StoredRecord[nv.size()];
		nv.copyInto(items);

		applyMode(Application.getInstance().config.getBoolean("showTitleFirst", false) ? 1 : 2);
	}

	public final boolean isEditable() {
		return true;
	}
}
