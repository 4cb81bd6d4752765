import java.io.InputStream;
import java.io.OutputStream;

/**
 * ResourceStore abstracts the possible ways to store the 
 * resourceStore records.
 */
public interface ResourceStore {
    
    /**
     * Returns the (filesystem) name of the resourceStore record.
     */
    public String getName();
    
    /**
     * Returns the (filesystem) entries of the resource record.
     * @param filter A filter used for selecting the entries.
     * @return An array of names of entries.
     */
    public String[] getEntries(final FileFilter filter) throws Exception;
    
    
    /**
     * Opens the resource for reading (and a subsequent <code>close()</code>).
     */
    public InputStream openInput() throws Exception;

    /**
     * Opens the resource for writing (and a subsequent <code>close()</code>).
     */
    public OutputStream openOutput() throws Exception;
    /**
     * Opens the resource for appending (and a subsequent <code>close()</code>).
     */
    public OutputStream openAppendOutput() throws Exception;
    
    /**
     * Returns true if no writing is allowed.
     */
    public boolean isReadOnly() throws Exception;
    
    /**
     * Returns the size, in bytes, of the resource.
     */
    public long getSize() throws Exception;
    
    
    public boolean isWritable();
    
    public boolean exists2();
    
    public boolean isLocked();
    
    /**
     * Renames this resource record
     */
    public void setName(final String s) throws Exception;

}
