/*
 * Supplies connections and storage to the StorageManager base: every connection is an HttpRequest2
 * carrying the enabled flag fixed at construction, and storage is one object cached in a static
 * field shared by all instances.
 */
import java.util.Hashtable;

public final class NetworkFactory extends StorageManager
{
    private boolean enabled;

    public NetworkFactory(PlayerController cnt, boolean enabled)
    {
        super(cnt);

        this.enabled = enabled;
        // The setter is static, so this affects all BaseInputStream use, not just this factory.
        BaseInputStream.setBuffered(false);
    }

    public final Connection2 openConnection(String baseUrl, byte[] payload, Hashtable requestProps, 
        boolean getStream)
    {
        return new HttpRequest2(baseUrl, payload, requestProps, getStream, enabled);
    }
    
    public final Connection2 openResource(String method, String baseUrl, Hashtable props)
    {
        return new HttpRequest2(method, baseUrl, props, enabled);
    }

    /**
     * Only the first call decides the implementation, from isRunning(); later calls return the
     * cached object even if that state has changed.
     */
    public final HttpHelper createDisplay()
    {
        if (StorageManager.sharedStorage != null)
        {
            return StorageManager.sharedStorage;
        }
        if (isRunning())
        {
            StorageManager.sharedStorage = new JsrFileStorage();
        }
        else
        {
            StorageManager.sharedStorage = new DefaultStorageNamer();
        }
        return StorageManager.sharedStorage;
    }
}
