import java.io.InputStream;
import java.util.Hashtable;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone under the tests: the emulator's record stores kept in memory, the JAD's properties
 * from a table that a test fills, and resources from the test class path.
 */
public final class TestHost implements MicroEmulator {

    public static final Hashtable jad = new Hashtable();

    private static final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();

    /** Installs the host once; clears the JAD table and, if asked, every record store. */
    public static void install(boolean clearStores) {
        if (!(MIDletBridge.getMicroEmulator() instanceof TestHost)) {
            TestHost host = new TestHost();
            stores.init(host);
            MIDletBridge.setMicroEmulator(host);
        }
        jad.clear();
        if (clearStores) {
            stores.deleteStores();
        }
    }

    public RecordStoreManager getRecordStoreManager() {
        return stores;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return (String) jad.get(key);
    }

    public InputStream getResourceAsStream(String name) {
        return TestHost.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        return 1;
    }

    public boolean platformRequest(String url) {
        return false;
    }
}
