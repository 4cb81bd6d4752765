/**
 * Finds a stored track by string key; lookups may throw any Exception.
 */
public interface TrackLookup {
    StoredRecord findTrack(String key) throws Exception;
}
