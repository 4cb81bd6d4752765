import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maintains a list of recently played or enqueued tracks/playlists that 
 * are available on the device.
 */
public final class PlaylistCache {
  
  /** Contains cached <code>StoredRecord</code>s, lookup keys are lower case. */
  private Hashtable recentTracks;
  /** Contains cached <code>Playlist2</code>s, lookup keys are lower case. */
  private Hashtable playlistItems;
  
  /** The name of the file where cache data is saved. */
  private String fileName;
  
  /** The single cache instance. */
  private static PlaylistCache instance;
  
  /**
   * While true, saveIfNeeded does not write the cache file.
   */
  private boolean suspended;
  
  /**
   * Zero turns off tracking of play and added times.
   */
  private long minPlayTimeMs;
  /** Stores temp record playtimes, key is lower case record title. */
  private Hashtable/*<String, long[]>*/ timestamps;
  
  public static synchronized PlaylistCache getInstance() {
    
    if (instance == null) {
      instance = new PlaylistCache();
      // The setting is read in seconds; 30 gives 30000 ms.
      instance.minPlayTimeMs = Application.getInstance().config.getInt("minRecentlyPlaySec", 0) * 1000;
    }
    return instance;
  }
  
  /**
   * Creates the full path name and file name for the cached media data and
   * return it.
   * 
   * @return
   * The full path name of the file to save, or <code>null</code> if
   * no writable directory found.
   */
  private static String getCacheFileName() {
    Application lgc = Application.getInstance();
    // The directory must offer 50 KiB (50 << 10 = 51200 bytes).
    String directory = lgc.createDisplay().findMusicRoot(50 << 10, 3, null);      
    if (directory == null) {
      // No writable file system, cannot create file.
      return null;
    }
    String n = lgc.config.getString("plcache.file", "sdcdata.dat"); //NOI18N
    return directory + n;
  }
  
  private static StoredRecord readEntry(DataInputStream in, int version) 
      throws IOException {
    return new StoredRecord(in, version);

  }
  
  private synchronized boolean load(boolean forceReload) {
    
    // Times are snapshotted before the tables may be replaced, so that restoreTimes can put them
    // back.
    snapshotTimes();
    
    if ((recentTracks != null) && !forceReload) {
      String name = getCacheFileName();
      // A reload is skipped only if the storage location is unchanged.
      if (fileName != null && name != null && fileName.equals(name)) {
        // Already loaded and not changed location.
        return true;
      }
    }
    
    fileName = getCacheFileName();
    if (fileName == null) {
      // No write-able directory cannot work with cache, return.
      recentTracks = null;
      playlistItems = null;
      return false;
    }
      
    recentTracks = new Hashtable();
    playlistItems = new Hashtable();
    
    ResourceStore file = Application.getInstance().createSource(fileName);
    
    try { 
      // Read only if the file is there.
      if (file.isWritable()) {
        DataInputStream dis = null;
        
        try { // Inner try for closing file at end.
          dis = new DataInputStream(file.openInput());
          // The whole file is read into memory first and parsed from the array.
          byte b[] = new byte[(int) file.getSize()];
          dis.readFully(b);
          dis.close();
          dis = null;
          dis = new DataInputStream(new ByteArrayInputStream(b));
          
          // Ok, we have byte array holding cache file data.
          // Read and check the file id. 
          if (dis.readInt() != 0xDB00DB00) {
            // Error, not a file of correct format.
            throw new Exception("Unknown file!"); //NOI18N
          }
          
          int version = dis.readInt();
          // Only format version 4981 is accepted; any other value discards the file.
          if (version < 4981) {
            // Older versions are not supported.
            throw new Exception("Unsupported version!"); //NOI18N
          }
          if (version > 4981) {
            // We don't understand this new version.
            throw new Exception("Unknown version!"); //NOI18N
          }
          
          // Read cache track or playlist count.
          int cachedTrackCount = dis.readInt();
          for (int at = 0; at < cachedTrackCount; at++) {
            // Read track data
            int recordType = dis.readInt();
            // Each entry is tagged: 0xABCDEF01 for a track, 0xABCDEF02 for a playlist path.
            if (recordType == 0xABCDEF01) { // Track entry. 
              BaseEntry entry = readEntry(dis, version);
              recentTracks.put(entry.source.toLowerCase(), entry);
            } 
            else if (recordType == 0xABCDEF02) { // Playlist item.
              String path = dis.readUTF();
              Playlist2 item = createEntry(path);
              playlistItems.put(path.toLowerCase(), item);
            } 
            else {
              // Unknown code.
              throw new Exception("Playlist item expected!"); //NOI18N
            }
          }
        }
        finally {
          if (dis != null) {
            dis.close();
          }
        }
      } 
    } 
    catch (Exception e) {
      Application.reportException(53523532, e);
      // On a read or format error the cache file is deleted, so the next save starts fresh.
      closeQuietly(file);
      recentTracks = null;
      playlistItems = null;
      return false;
    }
    
    // An empty cache counts as not loaded, so the caller does a full scan.
    if (recentTracks.size() == 0 && playlistItems.size() == 0) {
      recentTracks = null;
      playlistItems = null;
      return false;
    }
    
    restoreTimes();
    
    return true;
  }
  
  private static Playlist2 createEntry(String path) {
    return new Playlist2("cached", path);
  }

  private static void closeQuietly(ResourceStore file) {
    // Delete the cache file if it is there.
    try {
      if (file.isWritable()) {
        file.isReadOnly();
      }
    } 
    catch (Exception e1) {
      Application.reportException(645625, e1);
    }
  }
  
  /** 
   * Saves the cache's content, or deletes the cache file if there are
   * no cached tracks.
   */
  private synchronized void save() {
    
    fileName = getCacheFileName();
    if (fileName == null) {
      // No writeable directory found, cannot save.
      return;
    }
    
    ResourceStore file = Application.getInstance().createSource(fileName);
    
    // With no tracks, the file is deleted even if playlist items exist.
    if (recentTracks == null || recentTracks.size() == 0) {
      closeQuietly(file);
      return;
    }
    
    try {
      /* Save the recentTracks to the cache file. */
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      
      try {
        dos.writeInt(0xDB00DB00);     // File id.
        dos.writeInt(4981); // Format version.
        
        int count = 0;
        if (recentTracks != null) {
          count += recentTracks.size();
        }
        if (playlistItems != null) {
          count += playlistItems.size();
        }
        dos.writeInt(count);
        
        if (recentTracks != null) {
          Enumeration elements = recentTracks.elements();
          while (elements.hasMoreElements()) {
            dos.writeInt(0xABCDEF01);     // Track entry.
            StoredRecord sr = (StoredRecord) elements.nextElement();
            sr.writeFields(dos);
          }
        }
        if (playlistItems != null) {
          Enumeration elements = playlistItems.elements();
          while (elements.hasMoreElements()) {
            dos.writeInt(0xABCDEF02);     // Playlist item.
            Playlist2 pi = (Playlist2) elements.nextElement();
            dos.writeUTF(pi.path);
          }
        }
        dos.flush();
        dos.close();
        dos = null;
        
        // Write data from the array
        OutputStream out = null;
        try {
          out = file.openOutput();
          out.write(baos.toByteArray());
        }
        finally {
          if (out != null) {
            out.close();
          }
        }
      }
      catch (Exception e) {
        Application.reportException(654253, e);
        try {
          if (dos != null) {
            dos.close();
          }
        } 
        catch (Exception e1) {
          Application.reportException(4642612, e1);
        }
        // After a failed write the file is deleted rather than left partly written.
        closeQuietly(file);
      } 
    }
    catch (Exception e) {
      Application.reportException(6127614, e);
    }
  }
  
  /** Clears the cache.  */
  public final void clear() {
    snapshotTimes();
    recentTracks = null;
    playlistItems = null;
    fileName = null;
  }

  /**
   * Scans the files, using cached entries where possible, and updates the
   * cache.
   * 
   * @param lookup
   * The track look-up function used to identify tracks and playlists.
   * @param copyDataMethod
   * The filter used to list the files. 
   * @param listener
   * A progress listener to inform about progress and cancellation. May be
   * <code>null</code>. This class calls only the methods <code>start</code>,
   * <code>progress</code> and <code>finish</code>.
   * @param cachedTracks
   * Already known tracks by lower case path; may be <code>null</code>. 
   * @param rescanNeeded
   * Deletes the cache file and clears the cache before scanning.
   * 
   * @return
   * The found tracks as a vector of <code>StoredRecord</code>
   * elements. This vector is not sorted.
   */
  public final Vector scan(TrackLookup lookup, 
      FileFilter copyDataMethod,
      ProgressListener listener, Hashtable cachedTracks,
      boolean rescanNeeded) throws Exception {
    
    /*   *** Preconditions: *** */
    
    if (listener != null) {
      listener.onStart();
    }
    
    /*   *** Load the old cache and prepare the scanning: *** */
    
    boolean loaded = false;
    // A rescan deletes the file and clears memory, so every file is looked up again.
    if (rescanNeeded) {
      // Always scan all so must clear the cache.
      fileName = getCacheFileName();
      if (fileName != null) {      
        ResourceStore file = Application.getInstance().createSource(fileName);
        closeQuietly(file);
      }
      clear();
    } 
    else {
      // Load if not already loaded.
      loaded = load(false);
    }
    
    // When the cache is loaded and the file system is not to be scanned, use it as the result.
    if (loaded && !rescanNeeded) {
      // When this setting is false, the loaded cache is returned without listing the file system.
      boolean useCache = Application.getInstance().config.getBoolean("scanFileSystemAtStart", true);
      if (!useCache) {
        // Result vector.
        Vector trackList = new Vector();
        if (playlistItems != null) {
          Enumeration elements = playlistItems.elements();
          while (elements.hasMoreElements()) {
            Playlist2 pi = (Playlist2) elements.nextElement();
            // Mark the playlist item so that it will not be removed.
            pi.marked = true;
            lookup.findTrack(pi.path);
          }
        }
        
        // Get the resulting cached elements.
        Enumeration elements = recentTracks.elements();
        while (elements.hasMoreElements()) {
          StoredRecord rec = (StoredRecord) elements.nextElement();
          trackList.addElement(rec);
        }
        if (listener != null) {
          listener.onStop();
        }
        restoreTimes();
        return trackList;
      }
    }
    
    Vector trackList = new Vector();

    // For mark&sweep algorithm: Invalidate all the elements.
    if (recentTracks != null) {
      Enumeration elements = recentTracks.elements();
      while (elements.hasMoreElements()) {
        StoredRecord ce = (StoredRecord) elements.nextElement();
        ce.setVerified(false);
      }
    }
    if (playlistItems != null) {
      Enumeration elements = playlistItems.elements();
      while (elements.hasMoreElements()) {
        Playlist2 pi = (Playlist2) elements.nextElement();
        pi.marked = false;
      }
    }
    
    boolean sweep = false;
    boolean stop = false;

    // Get all file names.
    ResourceStore rootSource = Application.getInstance().createSource("");
    String[] files = rootSource.getEntries(copyDataMethod);
    
    // Add all elements encountered to the track cache.
    for (int at = 0; at < files.length; at++) {
      
      String path = files[at];
      String lowerCasePath = path.toLowerCase();
      
      if (Playlist2.isPlaylistFile(path)) {
        // Handle playlist items.
        Playlist2 item = null;
        if (loaded && playlistItems != null) {
          item = (Playlist2) playlistItems.get(lowerCasePath);
          if (item != null) {
            // Element unchanged, still in list.
            item.marked = true;
          }
        }
        // This file not cached.
        if (item == null) {
          item = createEntry(path);
          item.marked = true;
          if (playlistItems == null) {
            playlistItems = new Hashtable();
          }
          playlistItems.put(lowerCasePath, item);
          sweep = true;
        } 
      } 
      else {
        // Handle standard tracks.
        if (!stop) {
          BaseEntry rec = null;
          if (cachedTracks != null) {
            // The caller's known tracks take precedence over the cache and are copied into it.
            rec = (StoredRecord) cachedTracks.get(lowerCasePath);
            if (rec != null) {
              if (recentTracks == null) {
                recentTracks = new Hashtable();
              }
              recentTracks.put(lowerCasePath, rec);
            }
          }
          if (loaded && rec == null) {
            rec = (StoredRecord) recentTracks.get(lowerCasePath);
          }
          // This file not cached.
          if (rec == null) {
            try {
              rec = lookup.findTrack(path);
              // New tracks get an added time of now, kept in the snapshot.
              if (timestamps != null) {
                long[] aa = (long[]) timestamps.get(lowerCasePath);
                if (aa == null) {
                  timestamps.put(lowerCasePath, 
                      new long[] {0, System.currentTimeMillis()});
                }
              }
              if (recentTracks == null) {
                recentTracks = new Hashtable();
              }
              recentTracks.put(lowerCasePath, rec);
              sweep = true;
            } 
            catch (Exception e) {
              // Ignore file reading and processing exceptions.
            }
          } 
          else {
            // Mark the cached element as still present.
            rec.setVerified(true);
          }
          if (rec != null) {
            trackList.addElement(rec);
          }
        }
      }
      
      if (listener != null) {
        boolean sweepVal = false;
        // A false result from progress stops further track processing.
        if(!listener.onEvent(at + 1, files.length)) {           
          sweepVal = true;
        }
        stop |= sweepVal;
      }
    }
    
    // Handle the cleaning stage by removing the elements removed.
    if (recentTracks != null || playlistItems != null) {
      // Remove invalidated elements.
      if (recentTracks != null) {
        Vector elementsToBeRemoved = new Vector();
        Enumeration elements = recentTracks.elements();
        while (elements.hasMoreElements()) {
          StoredRecord rec = (StoredRecord) elements.nextElement();
          if (!rec.isVerified()) {
            elementsToBeRemoved.addElement(rec);
          } 
        }
        // Remove the marked elements.
        for (int at = 0; at < elementsToBeRemoved.size(); at++) {
          StoredRecord rec = (StoredRecord) elementsToBeRemoved.elementAt(at);
          // Removal uses the lower-case path, which matches the key used to store it.
          recentTracks.remove(rec.source.toLowerCase());
        }
        sweep = sweep || elementsToBeRemoved.size() > 0;
      }
      if (playlistItems != null) {
        Vector elementsToBeRemoved = new Vector();
        Enumeration elements = playlistItems.elements();
        while (elements.hasMoreElements()) {
          Playlist2 rec = (Playlist2) elements.nextElement();
          if (!rec.marked) {
            elementsToBeRemoved.addElement(rec);
          }
        }
        // Remove the marked elements.
        for (int at = 0; at < elementsToBeRemoved.size(); at++) {
          Playlist2 rec = (Playlist2) elementsToBeRemoved.elementAt(at);
          playlistItems.remove(rec.path.toLowerCase());
        }
        sweep = sweep || elementsToBeRemoved.size() > 0;
      }
      
      // restoreTimes saves by itself when it changes anything, so a second save is skipped.
      boolean recentPlayed = restoreTimes();
      
      // Save the changes, if any and not already saved.
      if ((sweep != false) && (!recentPlayed)) {
        save();
      }
    }
    
    if (playlistItems != null) {
      Enumeration enumeration = playlistItems.elements();
      while (enumeration.hasMoreElements()) {
        Playlist2 playlistItem = (Playlist2) enumeration.nextElement();

        try{
          // Playlists are looked up after the sweep so that only items still present are resolved.
          lookup.findTrack(playlistItem.path);
        }
        catch (Exception e) {
          // Ignore.
        }
      }
    }
    
    if (listener != null) {
      listener.onStop();
    }
    
    return trackList;
  }
  
  /**
   * Sets whether saving is suspended, and saves the cache if it is not.
   */
  public final void setSuspended(boolean suspended) {
    this.suspended = suspended;
    saveIfNeeded();
  }
  
  /**
   * Adds a recently played track to the cache and sets its added time.
   * 
   * @param rec
   * The recently played track to cache; may be <code>null</code> but then
   * there will be no change.
   * @return
   * True if the cache was possibly saved.
   */
  public final boolean add(StoredRecord rec) {

    if (rec != null) {
      if (recentTracks == null) {
        recentTracks = new Hashtable();
      }
      // Keys are lower case so that paths differing only in case share one entry.
      Object prev = recentTracks.put(rec.source.toLowerCase(), rec);
      rec.dataOffset = System.currentTimeMillis();
      snapshotTimes();
      // Reinserting the same object with time tracking off changes nothing worth saving.
      if (minPlayTimeMs == 0 && prev == rec) {
        // Don't save if we don't track played time for new tracks, and this track
        // is added already to the cache.
        return false;
      }
      saveIfNeeded();
      return true;
    } // Else null.
    return false;
  }

  public final void saveIfNeeded() {
    
    if (!suspended) {
      save();
    }
  }

  /**
   * Removes a recently played track from the cache.
   * 
   * @param rec
   * The recently played track to remove from the cache; may be
   * <code>null</code> but then there will be no change.
   */
  public final void remove(StoredRecord rec) {

    if (rec != null && recentTracks != null) {
      Object prev = recentTracks.remove(rec.source.toLowerCase());
      if (prev != null) {
        // The cache existed, there would be change if removed from.
        saveIfNeeded();
      } // Else nothing changed: no save needed.
    }
  }

  /**
   * Adds an enqueued item to the cache.
   * 
   * @param item
   * The "recently played" item to add to the cache; may be 
   * <code>null</code> but then there will be no change.
   */
  public final void addItem(Playlist2 item) {

    if (item != null) {
      if (playlistItems == null) {
        playlistItems = new Hashtable();
      }
      Object previous = playlistItems.put(item.path.toLowerCase(), item);
      if (previous != item) {
        // Either changed element or added.
        saveIfNeeded();
      }
    }
  }

  /**
   * Removes a enqueued item from the cache.
   * 
   * @param item
   * The enqueued item to remove from the cache; may be
   * <code>null</code> but then there will be no change.
   */
  public final void removeItem(Playlist2 item) {

    if (item != null && playlistItems != null) {
      Object prev = playlistItems.remove(item.path.toLowerCase());
      if (prev != null) {
        // The cache existed, there would be change if removed from.
        saveIfNeeded();
      } // Else nothing changed: no save needed.
    }
  }

  /** Stores play and insert times of all cached tracks. */
  private void snapshotTimes() {
    if (minPlayTimeMs != 0 && recentTracks != null) {
      if (timestamps == null) {
        timestamps = new Hashtable();
      }
      Enumeration elements = recentTracks.keys();
      while (elements.hasMoreElements()) {
        Object key = elements.nextElement();
        StoredRecord rec = (StoredRecord) recentTracks.get(key);
        // Tracks with no times set are not recorded.
        if (rec.downloadedBytes != 0 || rec.dataOffset != 0) {
          timestamps.put(key, new long[] {rec.downloadedBytes, rec.dataOffset});
        }
      }
    }
  }

  /** 
   * Restores last play and insert times for all cached tracks after cache
   * has been loaded.
   * 
   * @return True if something changed in the cache (and it was saved).
   */
  private boolean restoreTimes() {
    if (minPlayTimeMs != 0 && recentTracks != null && timestamps != null) {
      int modified = 0;
      Enumeration elements = timestamps.keys();
      while (elements.hasMoreElements()) {
        Object key = elements.nextElement();
        long[] aa = (long[]) timestamps.get(key);
        if (aa == null) continue;
        StoredRecord rec = (StoredRecord) recentTracks.get(key);
        if (rec == null) continue;
        boolean changed = false;
        if (aa[0] != rec.downloadedBytes) {
          // Restore played.
          rec.downloadedBytes = aa[0];
          changed = true;
        }
        if (aa[1] != rec.dataOffset) {
          // Restore inserted.
          rec.dataOffset = aa[1];
          changed = true;
        }
        if (changed) {
          ++modified;
        }
      }
      // Changes are persisted at once; the caller uses the true result to avoid saving twice.
      if (modified > 0) {
        save();
        return true;
      }
    }
    return false;
  }
}
