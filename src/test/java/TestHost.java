import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone under the tests: the emulator's record stores kept in memory, the JAD's properties
 * from a table that a test fills, and resources from the test class path.
 */
public final class TestHost implements MicroEmulator {

    public static final Hashtable jad = new Hashtable();

    private static final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();

    /** The MIDlets that called notifyDestroyed, oldest first. */
    public static final Vector destroyed = new Vector();

    /** Installs the host once; clears the JAD table and, if asked, every record store. */
    public static void install(boolean clearStores) {
        if (!(MIDletBridge.getMicroEmulator() instanceof TestHost)) {
            TestHost host = new TestHost();
            stores.init(host);
            MIDletBridge.setMicroEmulator(host);
        }
        registerFiles();
        jad.clear();
        if (clearStores) {
            stores.deleteStores();
        }
    }

    /**
     * The phone's screen without a window, from MicroEmulator's headless parts (as its
     * org.microemu.app.Headless sets them up): lcdui Display, Canvas and fonts work, nothing is drawn.
     */
    public static void installDisplay() {
        if (DeviceFactory.getDevice() == null) {
            System.setProperty("java.awt.headless", "true");
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return component;
                }
                public InputMethod getDeviceInputMethod() {
                    return input;
                }
                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }
                public FontManager getDeviceFontManager() {
                    return fonts;
                }
                public InputStream getResourceAsStream(String name) {
                    return TestHost.class.getResourceAsStream(name);
                }
                public boolean platformRequest(String url) {
                    return false;
                }
            };
            J2SEDevice device = new J2SEDevice();
            device.init(context);
            DeviceFactory.setDevice(device);
        }
    }

    private static java.io.File files;

    /**
     * The phone's JSR-75 file system (MicroEmulator's FileSystem, as --impl registers it), rooted
     * in a temporary folder made once; returns its first root, "root1", emptied.
     */
    public static java.io.File installFiles() {
        registerFiles();
        java.io.File root = new java.io.File(files, "root1");
        delete(root);
        root.mkdirs();
        return root;
    }

    /** The phone's JSR-75 file system in a temporary folder, the same for every test. */
    private static void registerFiles() {
        if (files == null) {
            files = new java.io.File(System.getProperty("java.io.tmpdir"), "phone-files-" + System.nanoTime());
            files.mkdirs();
            java.util.HashMap config = new java.util.HashMap();
            config.put("fsRoot", files.getPath());
            new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        }
    }

    private static void delete(java.io.File file) {
        java.io.File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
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
        destroyed.addElement(context.getMIDlet());
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        return 1;
    }

    /** The URLs handed to the platform (MIDlet.platformRequest), oldest first. */
    public static final Vector platformRequests = new Vector();

    public boolean platformRequest(String url) {
        platformRequests.addElement(url);
        return false;
    }
}
