import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.junit.Test;

/** The start as the MIDlet Digicont runs it: licence notice, settings page, options menu. */
public class StartTest {

    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, DOWN = -2, FIRE = -5;

    @Before
    public void freshPhone() {
        TestHost.install(true);
        TestHost.installDisplay();
    }

    /** Runs Digicont's createEngine on a thread of the MIDlet, as BaseMidlet.run does. */
    static Thread start(final Digicont midlet) {
        final MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        Thread t = new Thread() {
            public void run() {
                MIDletBridge.setThreadMIDletContext(context);
                midlet.createEngine();
            }
        };
        t.start();
        return t;
    }

    static Displayable waitFor(Digicont midlet, Class type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(d)) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getName() + " shown");
    }

    /** A key of the phone, as the emulator hands it to the screen shown. */
    static void press(Digicont midlet, int key) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    /** A started MIDlet whose licence notice was accepted with the left soft key. */
    static Digicont startAccepted() throws InterruptedException {
        Digicont midlet = new Digicont();
        Thread t = start(midlet);
        waitFor(midlet, EulaScreen.class);
        press(midlet, SOFT_LEFT);
        t.join(10000);
        assertFalse(t.isAlive());
        return midlet;
    }

    @Test
    public void acceptedNoticeIsNotShownAtTheNextStart() throws Exception {
        startAccepted();

        Digicont again = new Digicont();
        Thread t = start(again);
        t.join(10000);
        assertFalse("the start waits on a notice", t.isAlive());
        assertFalse(Display.getDisplay(again).getCurrent() instanceof EulaScreen);
        assertFalse(TestHost.destroyed.contains(again));
    }

    @Test
    public void declinedNoticeClosesTheApp() throws Exception {
        Digicont midlet = new Digicont();
        Thread t = start(midlet);
        waitFor(midlet, EulaScreen.class);
        press(midlet, SOFT_RIGHT);
        t.join(10000);
        assertTrue(TestHost.destroyed.contains(midlet));
    }

    @Test
    public void languageChosenOnTheSettingsPageIsInForceAfterARestart() throws Exception {
        Digicont midlet = startAccepted();
        PlaylistScreen2.library = new Config();
        new MainMenu().showSettings();
        waitFor(midlet, PlayerOptionsPage.class);
        // random order, show artists, show new tracks, English, Deutsch
        for (int i = 0; i < 4; i++) {
            press(midlet, DOWN);
        }
        press(midlet, FIRE);

        Digicont again = new Digicont();
        start(again).join(10000);
        assertEquals("de", Application.getInstance().getLanguage());
        assertEquals("Einstellungen", Application.getString("set.title"));
    }

    @Test
    public void optionsMenuEntryIsChosenByItsNumberKey() throws Exception {
        Digicont midlet = startAccepted();
        final Object[] chosen = new Object[1];
        CommandListener2 owner = new CommandListener2() {
            public void onCommand(Object command) {
                chosen[0] = command;
            }
        };
        WheelPlayerScreen home = new WheelPlayerScreen(owner);
        home.init();
        AbstractMidpScreen.getInstance().showDisplayable(home);
        waitFor(midlet, WheelPlayerScreen.class);
        press(midlet, SOFT_LEFT);
        waitFor(midlet, OptionsScreen.class);
        press(midlet, '2');
        assertSame(home.buildOptionsMenu()[1], chosen[0]);
    }
}
