/*
 * Checks where the program's Application finds its language and whether a saved boolean setting
 * survives a new Application. start() builds a fresh Application whose factory methods return null
 * or false, with a MIDlet that does nothing, so each call reloads the config and JAD from scratch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class PreferencesTest {

    /** The program's Application, loading the shipped config.properties and the test JAD. */
    static Application start() {
        Application app = new Application() {
            public Connection2 openConnection(String url, byte[] body, Hashtable headers, boolean post) {
                return null;
            }
            public ResourceStore createSource(String name) {
                return null;
            }
            public boolean isSupported(String type) {
                return false;
            }
            public HttpHelper createDisplay() {
                return null;
            }
            public boolean isRunning() {
                return false;
            }
        };
        MIDlet midlet = new MIDlet() {
            protected void startApp() {
            }
            protected void pauseApp() {
            }
            protected void destroyApp(boolean unconditional) {
            }
        };
        // The Application is passed as its own first argument, together with the do-nothing
        // MIDlet.
        app.init(app, 1, midlet);
        return app;
    }

    /** The config says "en"; a JAD property beats it, and a saved user setting beats both. */
    @Test
    public void savedSettingBeatsJadWhichBeatsConfig() throws Exception {
        TestHost.install(true);
        // With no JAD language entry installed yet, the config's value is the one returned.
        assertEquals("en", start().getLanguage());

        TestHost.jad.put("language.1", "de");
        Application app = start();
        assertEquals("de", app.getLanguage());

        // The setting is put straight into the map without saving, and getLanguage reads it at
        // once.
        app.config.settings.put("language", "fr");
        assertEquals("fr", app.getLanguage());
    }

    @Test
    public void savedSettingIsReadBackAfterReload() throws Exception {
        TestHost.install(true);
        start().config.setBoolean("animationEnabled", true);

        // A fresh Application must see the saved true; the default of false would show that
        // nothing was stored.
        assertTrue(start().config.getSavedBoolean("animationEnabled", false));
    }
}
