import java.util.Hashtable;
import java.util.Vector;

/**
 * Command to select new tracks form a given playlist
 */
public final class NewTracksCommand extends SettingItem {
	
	public NewTracksCommand() {
    super("pl.newTracks", true, 6);
  }
	
  public final void selectNewTracks(final DataSource2 nplBase,
      final Playlist2[] nplns) {
    
  	// build hashtable with all items of the n playlist set
  	final Hashtable known = new Hashtable();
  	// Items from all given playlists are keys, so membership follows StoredRecord's equals and
  	// hashCode.
  	for (int i = 0; i < nplns.length; ++i) {
  		for (int j = 0; j < ((Playlist)nplns[i]).items.length; ++j) {
  			StoredRecord item = ((Playlist)nplns[i]).items[j];
  			known.put(item, item);
  		}
  	}
  	
  	// select the items from the new base playlist that are not in the known list
  	Vector newList = new Vector();
  	// Keeps the base playlist's order, and duplicates within the base are kept.
  	for (int j = 0; j < ((Playlist)nplBase).items.length; ++j) {
  		StoredRecord item = ((Playlist)nplBase).items[j];
  		if (known.get(item) == null) {
  			newList.addElement(item);
  		}
  	}
  	
  	final StoredRecord[] newItems = new StoredRecord[newList.size()];
  	newList.copyInto(newItems);
    
    ((Playlist)this).items = newItems;
    
    // Mode 1 when showTitleFirst is set, otherwise mode 2. The default is false.
    applyMode(Application.getInstance().config.getBoolean("showTitleFirst", false) ? 1
        : 2);
  }
  
  public final boolean isEditable() {
    return true;
  }

}
