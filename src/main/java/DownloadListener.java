/**
 * Receives download progress counts, a header image event and a stored record.
 */
public interface DownloadListener {
    
    void setProgress(int notUsed1, int downloaded, int total, int notUsed2, boolean flag);
    
    void setItem(DataEvent event);
    
    void setCallback(StoredRecord results);
}
