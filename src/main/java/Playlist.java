import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 *  Playlist holds the StoredRecord objects (pieces) in the order in which the player visits them.  The list is loaded through the playlist cache and
 *  sorted or shuffled according to the playlist mode.
 */
public class Playlist implements TrackLookup
{
    // list of StoredRecord objects in the current playlist
    public StoredRecord[] items = null;
    
    // playlist mode
    static private int mode = Playlist.MODE_SORTED_DOWN;
    /**
     * Starts equal to mode so that insertItem has a sorted direction to use even if random mode is
     * the first mode set.
     */
    static private int savedMode = mode;
    
    // playlist modes
    final static int MODE_SORTED_UP = 1;
    final static int MODE_SORTED_DOWN = 2;
    final static int MODE_RANDOM = 3;
    
    /**
     * Get the current playlist mode.
     */
    public static int getMode()
    {
        return mode;
    }
    
    /**
     * Set the current playlist mode.
     */
    static public void setMode(int newMode)
    {
        // only a recognized mode becomes the playlist mode
        if (newMode == MODE_SORTED_UP
                || newMode == MODE_SORTED_DOWN
                || newMode == MODE_RANDOM) {
            // An unrecognized mode leaves the current mode unchanged, but it can still overwrite
            // savedMode below.
            mode = newMode;
        }
        
        // remember the last mode that was not MODE_RANDOM
        if (newMode != MODE_RANDOM) {
            // insertItem reads savedMode while in random mode to decide the sort direction of new
            // entries.
            savedMode = newMode;
        }
    }

    /**
     * Turn on or off playing the current track repeatedly.
     */
    static public void setRepeat(boolean isRepeat)
    {
        try {
            Application.getInstance().config.setStoredBoolean("playRepeat", isRepeat);
        } catch (Exception e) {
            // A failure to store the flag is reported and not rethrown, so the previous repeat
            // setting stays in effect.
            Application.reportException(46822381, e);
        }
    }

    /**
     * Check if repeating is turned on.
     */
    static public boolean isRepeat()
    {
        return Application.getInstance().config.getSavedBoolean("playRepeat", false);
    }

    /**
     * Turn on or off playing the next or previous track in a random order.
     */
    static public void setRandom(boolean isRandom)
    {
        try {
            Application.getInstance().config.setStoredBoolean("playRandom", isRandom);
        } catch (Exception e) {
            Application.reportException(44624381, e);
        }
    }

    /**
     * Check if the play-next/play-previous sequence is random.
     */
    static public boolean isRandom()
    {
        return Application.getInstance().config.getSavedBoolean("playRandom", false);
    }
    
    /**
     * Apply a playlist mode to the current playlist.
     */
    public void applyMode(int newMode)
    {
        // save play mode
        setMode(newMode);
        
        // sort in forward or backward direction
        switch (mode) {
        case MODE_SORTED_UP:
        case MODE_SORTED_DOWN:
            // Held while sortKey is filled, used and cleared, so no other synchronized caller sees
            // partial keys.
            synchronized (this) {
                // sort in reverse mode?
                boolean reverse = mode == MODE_SORTED_DOWN;
                
                // convert names to sortable values for quick sort
                for (int i = 0; i < items.length; ++i) {
                    // Keys are lower-cased, so sorting ignores case; the direction flag is set
                    // before getSortName, which may depend on it.
                    StoredRecord p = items[i];
                    p.setArtistFirst(reverse);
                    p.sortKey = p.getDisplayName().toLowerCase();
                }

                // sort by name
                sortRange(0, items.length - 1);
                
                // clear out sort value
                for (int i = 0; i < items.length; ++i) {
                    // Dropping the keys after sorting releases the strings; sortRange must never
                    // be called without keys set first.
                    items[i].sortKey = null;
                }
            }
            break;
            
        // handle random sorting
        case MODE_RANDOM:
            // create vector with all of the items
            Vector random = new Vector();
            // Copies every entry into a pool; each pass below draws one entry at random and
            // removes it from the pool.
            for (int i = 0; i < items.length; ++i) {
                random.addElement(items[i]);
            }
            
            // pull from the vector randomly to re-write the original
            Random rand = new Random(System.currentTimeMillis());
            for (int i = 0; i < items.length; ++i) {
                // The remainder can be negative, and abs makes it a valid index; for example, -7 %
                // 3 is -1, which gives index 1.
                int index = Math.abs(rand.nextInt() % random.size());
                items[i] = (StoredRecord)random.elementAt(index);
                random.removeElementAt(index);
            }
            break;
        }

    }

    /**
     * Quicksort helper that sort pieces based on their sort values.
     */
    private void sortRange(int lo0, int hi0)
    {
        // Hoare-style quicksort on sortKey. The middle element is the pivot, and an empty or
        // one-element range returns at once.
        int lo = lo0;
        int hi = hi0;
        
        if (hi0 > lo0) {
            StoredRecord mid = items[(lo0 + hi0) / 2];
            String pivot = mid.sortKey;
            
            // Elements equal to the pivot are swapped as well, which keeps both halves shrinking
            // when there are many duplicate keys.
            while (lo <= hi) {
                while (lo < hi0 && items[lo].sortKey.compareTo(pivot) < 0) ++lo;
                while (hi > lo0 && items[hi].sortKey.compareTo(pivot) > 0) --hi;
    
                if (lo <= hi) {
                    StoredRecord tmp = items[lo];
                    items[lo] = items[hi];
                    items[hi] = tmp;
    
                    ++lo;
                    --hi;
                }
            }
    
            // After partitioning, hi < lo, and each side is sorted recursively only when it still
            // holds two or more entries.
            if (lo0 < hi)
                sortRange(lo0, hi);
            if (lo < hi0)
                sortRange(lo, hi0);
        }
    }

    //
    // -- implementation of TrackLookup interface --
    //
    
    /**
     * Return a stored record for the piece matching the supplied piece name.
     */
    public StoredRecord findTrack(String path) throws Exception
    {
        // Every call builds a fresh record from the path; this does not look anything up in items.
        return new StoredRecord(path);
    }
    
    //
    // list management code
    //
        
    // load all of the pieces in the current directory
    public void load(FileFilter filter, ProgressListener callback, boolean ignoreCache) throws Exception
    {
        try {
            // The scan is given no map of old entries, so nothing from the current list is reused.
            Vector v = PlaylistCache.getInstance().scan(this, filter, callback, null, ignoreCache);
            items = new StoredRecord[v.size()];
            v.copyInto(items);

            // initialize search location based on search mode
            applyMode(mode);
        }
    	catch (java.lang.OutOfMemoryError ooe)
    	{
    		// When memory runs out, the cache is emptied before the error is rethrown, so a retry
    		// has room to work.
    		PlaylistCache.getInstance().clear();
    		System.gc();
    		throw ooe;
    	}
    }
    
    // get stored record at index
    public final StoredRecord itemAt(int index)
    {
        return items[index];
    }
    
    /**
     * Search the playlist for the entries whose search text contains every space-separated word of the query and return them in an array.  A null or
     * empty query returns all of the entries.
     */
    public final StoredRecord[] search(String prefix)
    {
        // return all entries for an empty prefix
        if (prefix == null || prefix.length() == 0) {
            // Returns the live array, not a copy, so callers that change it also change the
            // playlist.
            return items;
        }

        // convert prefix to lower-case
        prefix = prefix.toLowerCase();
        
        // split the prefix by spaces
        DelimitedReader split = new DelimitedReader(prefix, ' ');
        Vector parts = new Vector();
        try {
            while (split.hasNext()) {
                // A read error ends the split early, and matching then uses only the words read so
                // far.
                parts.addElement(split.readField());
            }
        } catch (Exception e) {
            // ignore errors
        }
        
        // collect any matching entries
        Vector found = new Vector();
        // Assumes this object is a SettingItem; with display mode 2, the search text is built in the
        // reverse form.
        boolean reverse = ((SettingItem) this).weight == 2;
        StoredRecord[] values = items;
        for (int i = 0; i < values.length; ++i) {
            // get the lower-case text to compare against
            String item = values[i].buildDisplayName(reverse).toLowerCase();
    
            // run through the list and make sure that we match everything
            boolean match = true;
            // A piece matches only if every word occurs somewhere in its text, in any order; with
            // no words, every piece matches.
            for (int p = 0; p < parts.size(); ++p) {
                if (item.indexOf((String)parts.elementAt(p)) == -1) {
                    match = false;
                    break;
                }
            }
    
            // if we reached the end of the comparison then we have a match
            if (match) {
                found.addElement(values[i]);
            }
        }
        
        // return the found list as an array
        StoredRecord[] ret = new StoredRecord[found.size()];
        found.copyInto(ret);
        return ret;
    }
    
    // get playlist item count
    public final int size2()
    {
        if (items != null) {
            return items.length;
        } else {
            return 0;
        }
    }
    
    // get item index
    public final int indexOf(StoredRecord p)
    {
        // Items are compared by identity, not by path, so an equal record that is a different
        // object is not found.
        if (p == null)
            return -1;
        for (int i = 0; i < items.length; ++i)
            if (items[i] == p)
                return i;
        return -1;
    }
    
    // get the next item index using rotation
    public final StoredRecord nextItem(StoredRecord p)
    {
        int index = indexOf(p);
        if (index == -1)
            return null;
        else
            return items[(index + 1) % items.length];
    }

    // get the previous item index using rotation
    public final StoredRecord previousItem(StoredRecord p)
    {
        int index = indexOf(p);
        if (index == -1)
            return null;
        // Wraps from the first entry to the last.
        if (--index < 0)
            index = items.length - 1;
        return items[index];
    }

    /**
     * Get the next track that will be played based on the current item.  Player repeat and weeding out disabled tracks are controled with extra parameters.
     */
    public final StoredRecord nextTrack(StoredRecord current, boolean ignoreRepeat, boolean disableWeed)
    {
        // if there's only one piece in the playlist it will be played repeatedly
        if (items.length == 1) {
            // Returns before indexOf runs, even when current is not in the list or is disabled.
            return current;
        }
        
        // if we're playing tracks repeatedly return the current one
        if (isRepeat() && current != null && !ignoreRepeat) {
            return current;
        }
        
        // are we ignoring repeat in this case?
        int index = indexOf(current);
        if (isRandom()) {
            // Random mode takes precedence over the missing-entry check. randomItem receives -1
            // when current is not in the list.
            return randomItem(index, disableWeed);
        } else if (index == -1) {
            return current;
        }

        // check tracks after the current item
        for (int i = index + 1; i < items.length; ++i) {
            StoredRecord p = items[i];
            if (p.isUnplayable()) {
                continue;
            }
            if (disableWeed && !p.isAvailable()) {
                continue;
            }
            return p;
        }
        
        // check tracks before the current item
        for (int i = 0; i < index; ++i) {
            StoredRecord p = items[i];
            if (p.isUnplayable()) {
                continue;
            }
            if (disableWeed && !p.isAvailable()) {
                continue;
            }
            return p;
        }
        
        // if disabled -> return null
        if (current.isUnplayable())
            return null;
        
        // if weed-out is on -> return null
        if (disableWeed && !current.isAvailable()) {
            return null;
        }
        
        // return current
        return current;
    }

    /**
     * Get the previous track that will be played based on the current item.  Player repeat and weeding out disabled tracks are controled with extra parameters.
     */
    public final StoredRecord previousTrack(StoredRecord current, boolean ignoreRepeat, boolean disableWeed)
    {
        // if there's only one piece in the playlist it will be played repeatedly
        if (items.length == 1)
            return current;
        
        // if we're playing tracks repeatedly return the current one
        if (isRepeat() && current != null && !ignoreRepeat)
            return current;
        
        // are we ignoring repeat in this case?
        int index = indexOf(current);
        if (isRandom()) {
            return randomItem(index, disableWeed);
        } else if (index == -1) {
            return current;
        }
        
        // check tracks before the current item
        for (int i = index - 1; i >= 0; --i) {
            StoredRecord p = items[i];
            if (p.isUnplayable())
                continue;
            if (disableWeed && !p.isAvailable())
                continue;
            return p;
        }
        
        // check tracks after the current item
        for (int i = items.length - 1; i > index; --i) {
            StoredRecord p = items[i];
            if (p.isUnplayable())
                continue;
            if (disableWeed && !p.isAvailable())
                continue;
            return p;
        }
        
        // if disabled -> return null
        if (current.isUnplayable())
            return null;
        
        // if weed-out is on -> return null
        if (disableWeed && !current.isAvailable())
            return null;
        
        // return current
        return current;
    }
    
    /**
     * Return a random track from the list and avoid tracks that have been disabled or weeded out.
     */
    private StoredRecord randomItem(int index, boolean weedOut)
    {
        // if there's only one item in the list, then return it automatically
        if (items.length <= 1) {
            // With one entry, the index is 0; an index of -1 (entry not listed, or an empty list)
            // gives null.
            return index == -1 ? null : items[index];
        }
        
        // reset an indexed list of entries that we've checked
        Random r = new Random(System.currentTimeMillis());
        Hashtable checked = new Hashtable();
        // The current index counts as already checked, so it is never drawn; an index of -1 is
        // not recorded.
        if (index != -1) {
            checked.put(new Integer(index), new Integer(index));
        }
        
        // pick random items repeatedly until all available have been tried
        while (checked.size() < items.length) {
            int next = Math.abs(r.nextInt() % items.length);
            if (checked.get(new Integer(next)) == null) {
                checked.put(new Integer(next), new Integer(next));
                StoredRecord p = items[next];
                if (p.isUnplayable()) {
                    continue;
                }
                if (weedOut && !p.isAvailable()) {
                    continue;
                }
                return p;
            }
        }
        
        // if all random searches fail, then take the current selec.
        return index == -1 ? null : items[index];
    }
    
    // convert playlist to text
    public String toString()
    {
        String ret = "playlist\n";
        for (int i = 0; i < items.length; ++i) {
            // Builds the string by repeated concatenation, so the cost grows with the square of
            // the number of entries.
            ret = ret + items[i].getDisplayName() + "\n";
        }
        return ret;
    }
    
    // remove a playlist record from the list and return the record to select next
    public StoredRecord removeItem(StoredRecord p, StoredRecord dups)
    {
            // assume no special selection
            StoredRecord ret = null;
            
            // create a list without the item
            Vector v = new Vector();
            int index = -1;
            for (int i = 0; i < items.length; ++i) {
                // Removes every occurrence of p by identity; index ends up at the position of the
                // last occurrence.
                if (items[i] != p) {
                    v.addElement(items[i]);
                } else {
                    index = i;
                }
            }
            items = new StoredRecord[v.size()];
            v.copyInto(items);
            
            // select the next one in line, or if that one is at the end, the previous one before
            if (items.length == 0) {
                ret = null;
            } else {
                if (index == -1) {
                    // When p was not in the list, the removal is reported and p itself is returned
                    // as the selection.
                    Application.reportMessage(6500, p.source);
                    ret = p;
                } else if (index < items.length) {
                    // The entry that followed the removed one moved into its old index; when the
                    // last entry was removed, the new last entry is selected instead.
                    ret = items[index];
                } else {
                    ret = items[items.length - 1];
                }
            }
        
        // return selected record
        return ret;
    }

    // add an item at the start or the end of the list
    public final void insertItem(StoredRecord p, boolean addToEnd)
    {
            if (p != null) {
                // configure sort direction
                if (mode == MODE_RANDOM) {
                    // In random mode, new entries take the direction of the last sorted mode, so a
                    // later sort orders them consistently.
                    p.setArtistFirst(savedMode == MODE_SORTED_DOWN);
                } else {
                    p.setArtistFirst(mode == MODE_SORTED_DOWN);
                }
                
                // create a new array
                StoredRecord[] newItems = new StoredRecord[items.length + 1];
                
                // add the item at the end or the start of the list
                newItems[addToEnd ? newItems.length - 1 : 0] = p;
                
                // copy the previous entries
                for (int i = 0; i < items.length; ++i) {
                    newItems[addToEnd ? i : i + 1] = items[i];
                }
                
                // assign the new list
                items = newItems;
            }
    }

    /**
     * Find a piece by name, ignore the case.
     */
    public final StoredRecord findByName(String name)
    {
        // convert name to lower case
        name = name.toLowerCase();
        
        // compare with each object in turn
        for (int i = 0; i < items.length; ++i) {
            StoredRecord p = items[i];
            if (((BaseEntry)p).source.toLowerCase().equals(name)) {
                return items[i];
            }
        }
        
        // no match
        return null;
    }
    
    /**
     * Reload the elements through the playlist cache.  Unless the cache is ignored, the old pieces are passed to the scan for reuse.
     */
    public StoredRecord reload(StoredRecord current, FileFilter filter, ProgressListener callback, boolean ignoreCache)
    {
        // get the selected record
        StoredRecord sel = current;
                
        // make sure we don't crash
        try {
            // build an index of path names to entries for faster lookup
            Hashtable httable = null;
            if (!ignoreCache) {
                // Maps lower-cased paths to the old records so the scan can reuse them; duplicate
                // paths keep the last record.
                httable = new Hashtable();
                for (int i = 0; i < items.length; ++i) {
                    BaseEntry p = items[i];
                    httable.put(p.source.toLowerCase(), p);
                }
            }
            
            // fetch the entries from the cache or directory
            Vector v = PlaylistCache.getInstance().scan(this, filter, callback, httable, ignoreCache);
            items = new StoredRecord[v.size()];
            v.copyInto(items);

            // initialize search location based on search mode
            applyMode(mode);
            
            // try to locate the old piece in the new list
            if (sel != null) {
                sel = null;
                // Looks the selection up by path in the new list, because the scan may return new
                // record objects.
                String path = current.source.toLowerCase();
                for (int i = 0; i < v.size(); ++i) {
                    StoredRecord p = (StoredRecord)v.elementAt(i);
                    if (((BaseEntry)p).source.toLowerCase().equals(path)) {
                        sel = p;
                        break;
                    }
                }
            }

            // select the first piece by default
            if (sel == null && items.length != 0) {
                // Falls back to the first entry after sorting. When the new list is empty, the
                // selection stays null.
                sel = items[0];
            }
        } catch (Exception e) {
            // On failure, the selection built so far is returned, and items may already hold the
            // new list.
            Application.reportException(6507, e);
        }
        
        // return the selected piece
        return sel;
    }
    
    /**
     * Reverse the order of the entries in the list.
     */
    public final void reverse()
    {
        Vector tmp = new Vector();
        for (int i = items.length - 1; i >= 0; --i) {
            tmp.addElement(items[i]);
        }
        // Copies back into the same array, so other holders of the array also see the reversed
        // order.
        tmp.copyInto(items);
    }

    /**
     * Locate the track with the supplied name and activate it.
     */
    public final void activate(String name) throws Exception
    {
        // convert name to lower case
        name = name.toLowerCase();
        
        // compare with each object in turn
        for (int i = 0; i < items.length; ++i) {
            StoredRecord p = items[i];
            if (((BaseEntry)p).source.toLowerCase().equals(name)) {
                // Only the first entry whose path matches, ignoring case, is activated; with no
                // match, nothing happens.
                p.reload();
                break;
            }
        }
    }
    
    /**
     * Locate the track with the supplied name in the source array.
     */
    public static StoredRecord findIn(String name, StoredRecord[] array)
    {
        // convert name to lower case
        name = name.toLowerCase();
        
        // compare with each object in turn
        for (int i = 0; i < array.length; ++i) {
            StoredRecord p = array[i];
            if (((BaseEntry)p).source.toLowerCase().equals(name)) {
                return array[i];
            }
        }
        
        // no match
        return null;
    }
}
