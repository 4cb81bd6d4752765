/*
 * Turns a playlist into artist entries and back. load counts tracks per artist, matching names
 * without regard to case. It fills items with one kind-3 record per artist, labelled "Name
 * [count]", then applies mode 2. filterByName lowercases a label, passes it through
 * SettingItem.stripSuffix, and returns a new SettingItem in mode 1 holding the tracks whose
 * lowercased artist equals the result.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ArtistList extends SettingItem {

  public ArtistList() {
    super("pl.artists", true, 3);
  }

  public final void load(DataSource2 playlist) {
    Hashtable ht = new Hashtable();
    Hashtable ht2 = new Hashtable();
    StoredRecord[] srs = ((Playlist) playlist).items;
    for (int i = 0; i < srs.length; i++) {
      // Tracks with an empty artist are left out. ht2 keeps the spelling of the last track seen
      // for each key, so "Abba" then "ABBA" gives key "abba", count 2 and label "ABBA [2]".
      String k = srs[i].artist.toLowerCase();
      if (k.length() == 0)
        continue;
      Integer num = (Integer) ht.get(k);
      if (num == null)
        num = new Integer(0);
      ht.put(k, new Integer(num.intValue()+1));
      ht2.put(k, srs[i].artist);
    }
    // Entries follow Hashtable enumeration order, not playlist order.
    Vector v = new Vector();
    Enumeration e  = ht.keys();
    while (e.hasMoreElements()) {
      String s = (String) e.nextElement();
      int n = ((Integer)ht.get(s)).intValue();
      StoredRecord sr = new StoredRecord("", "", "", (String)ht2.get(s) + " [" + n +"]"); 
      sr.kind = 3;
      v.addElement(sr);
    }
    srs = new StoredRecord[v.size()];
    v.copyInto(srs);
    items = srs;
    applyMode(2);
  }

  public static SettingItem filterByName(DataSource2 playlist, String artist) {
    String query = artist.toLowerCase();
    query = SettingItem.stripSuffix(query);
    Vector dst = new Vector();
    StoredRecord[] srs = ((Playlist)playlist).items;
    for (int i = 0; i < srs.length; i++) {
      StoredRecord sr = srs[i];
      String name = sr.artist.toLowerCase();
      // Exact match on lowercased text, so a track matches only if its whole artist name equals
      // the query.
      if (name.equals(query)) 
        dst.addElement(srs[i]);
    }
    srs = new StoredRecord[dst.size()];
    dst.copyInto(srs);
    SettingItem r = new SettingItem(query, false, 4);
    r.items = srs;
    r.applyMode(1);
    return r;
  }

  public final boolean isEditable() {
    return false;
  }
}
