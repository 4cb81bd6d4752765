/*
 * Holds display entries in the order they were added; getItem reads them back by that position.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * An ordered list of display entries; each add method picks a MetadataEntry form by its arguments.
 */
public final class ItemList {
	private final Vector items = new Vector();

	/**
	 * Stores every field given plus the kind, count and flags numbers in one entry.
	 */
	public final void addFullItem(String title, String subtitle, String detail, String extra, String link, String icon, String note, int kind, int count, int flags) {
		this.items.addElement(new MetadataEntry(title, subtitle, detail, extra, link, icon, note, kind, count, flags));
	}

	public final void addSeparator() {
		this.items.addElement(new MetadataEntry());
	}

	public final void addHeader(String text) {
		// Headers and info lines share the same constructor and differ only in the int passed, 3
		// here and 7 in addInfo.
		this.items.addElement(new MetadataEntry(text, 3));
	}

	public final void addToggle(String label, String key, Boolean checked) {
		// The checked state is a Boolean object, so it can be null as well as true or false.
		this.items.addElement(new MetadataEntry(label, key, checked));
	}

	public final void addEntry(String label, String value) {
		this.items.addElement(new MetadataEntry(label, value));
	}

	public final void addInfo(String text) {
		this.items.addElement(new MetadataEntry(text, 7));
	}

	public final void addDetail(String label, String value, String link, String icon) {
		this.items.addElement(new MetadataEntry(label, value, link, icon));
	}

	public final int getItemCount() {
		return this.items.size();
	}

	public final MetadataEntry getItem(int index) {
		// An index outside 0..getItemCount()-1 makes Vector.elementAt throw
		// ArrayIndexOutOfBoundsException.
		return (MetadataEntry)this.items.elementAt(index);
	}

	public final void addFromTable(Hashtable table) {
		this.items.addElement(new MetadataEntry(table));
	}
}
