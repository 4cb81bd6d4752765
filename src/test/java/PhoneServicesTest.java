/*
 * Drives the started app through three phone services and checks what reaches the outside. A text
 * message sent as one line to a loopback port opens the shop. A recorded sample is POSTed to a
 * local HTTP server. An update link ends in a platform request, and the app is destroyed. Each
 * test first resets the host, the display, the phone identity and the static SMS flag, then calls
 * startApp and polls with waitFor, which checks every 100 ms either the MIDlet's current screen or
 * the controller's session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * The phone's services as the started app uses them: SMS push (the SMS stand-in in stubs/), song
 * recognition (the microphone's stand-in) and links handed to the phone.
 */
public class PhoneServicesTest {

    /**
     * Key code passed to press for the left soft key, which the recognition test uses first as
     * Record and then as Send.
     */
    private static final int SOFT_LEFT = -6;

    @Before
    public void freshPhone() throws Exception {
        TestHost.install(true);
        TestHost.installDisplay();
        System.setProperty("IMSI", "001010123456789"); // the phone's identity, as run.sh gives it
        // the SMS port is looked at once per process
        Field checked = AppScreen.class.getDeclaredField("smsChecked");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
    }

    /** Starts Digicont as BaseMidlet.run does, up to the jukebox session. */
    private static Digicont startApp() throws Exception {
        final Digicont midlet = StartTest.startAccepted();
        final MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        MIDletBridge.setCurrentMIDlet(midlet); // for the app's own threads, as in the emulator
        // This thread gets the MIDlet's context before calling finish(), because the app looks up
        // its context per thread; running finish() here keeps the test thread free to poll.
        Thread t = new Thread() {
            public void run() {
                MIDletBridge.setThreadMIDletContext(context);
                PlayerController.current().finish();
            }
        };
        t.start();
        // Passing null makes waitFor watch the controller's session rather than the screen; it
        // allows up to 30 seconds for the home screen.
        waitFor(null, MainMenu.class, 30);
        // At most 100 checks 100 ms apart, about 10 seconds; a library still null afterwards does
        // not fail here.
        for (int i = 0; i < 100 && PlaylistScreen2.library == null; i++) {
            Thread.sleep(100); // the library's first load ends on the home screen
        }
        Thread.sleep(300);
        return midlet;
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system choose a free port; the socket is closed so the shop or the SMS
        // listener can bind that number.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** The shop stand-in on a port of its own. */
    private static int startShop() throws Exception {
        final int port = freePort();
        // The shop blocks in main, so it runs on its own thread. It is a daemon so it never keeps
        // the test JVM alive, and run() wraps IOException because it cannot throw checked
        // exceptions.
        Thread t = new Thread() {
            public void run() {
                try {
                    shop.ShopServer.main(new String[] {"" + port, "stubs/shop/pages"});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return port;
    }

    private static Object waitFor(Object what, Class type, int seconds) throws InterruptedException {
        // seconds * 10 tries at 100 ms each, so a wait of 10 gives about 10 seconds before the
        // AssertionError naming the type.
        for (int i = 0; i < seconds * 10; i++) {
            Object o = what instanceof Digicont ? Display.getDisplay((Digicont) what).getCurrent()
                    : PlayerController.current().session;
            // For LabeledScreen only an exact class match counts, so a screen of one of its
            // subclasses does not end the wait.
            if (type.isInstance(o) && (type != LabeledScreen.class || o.getClass() == type)) {
                return o;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getName());
    }

    @Test
    public void textMessageWithAnAddressOpensItInTheShop() throws Exception {
        int smsPort = freePort();
        // The port goes into the JAD before startApp because the app reads it once at start.
        TestHost.jad.put("SMS-Port", "" + smsPort);
        String url = "http://127.0.0.1:" + startShop() + "/shop";
        Digicont midlet = startApp();

        sendText(smsPort, url);
        FlowController shop = (FlowController) waitFor(null, FlowController.class, 10);
        assertEquals(url, shop.server.url);
        waitFor(midlet, CanvasScreen.class, 10);

        // a message that arrives while the shop page is shown opens its address at once
        sendText(smsPort, url + "/catalogue.xhtml");
        // Polls up to about 10 seconds until the running shop session shows the new address.
        for (int i = 0; i < 100 && !(url + "/catalogue.xhtml").equals(((FlowController) PlayerController.current().session).server.url); i++) {
            Thread.sleep(100);
        }
        assertEquals(url + "/catalogue.xhtml", ((FlowController) PlayerController.current().session).server.url);
    }

    /** The text as the SMS stand-in takes it: one line on the loopback port of the SMS port. */
    private static void sendText(int smsPort, String text) throws Exception {
        Socket socket = null;
        // Retries the connection up to 101 times, 100 ms apart, since the app's listener may not
        // be open yet; the exception from the last try is rethrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", smsPort);
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        OutputStream out = socket.getOutputStream();
        // The newline ends the single line the listener reads, and closing the stream ends the
        // message.
        out.write((text + "\n").getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void recordedSampleIsSentToTheRecognitionServer() throws Exception {
        TestHttpServer server = new TestHttpServer();
        try {
            String page = "<html><head><title>Song</title></head><body><p>Recognised: Morning Tone</p></body></html>";
            // The reply is keyed by the path with the version appended, as the app builds it.
            // Content-Length uses page.length(), which equals the byte count only because the page
            // is plain ASCII.
            server.replies.put(ServerInfo.appendVersion("/recognize", Version.getVersionCode()),
                    "HTTP/1.1 200 OK\r\nContent-Type: application/vnd.wap.xhtml+xml\r\nContent-Length: "
                            + page.length() + "\r\n\r\n" + page);
            TestHost.jad.put("server.shazam", server.url("/recognize"));
            // Without this property the command would not lead to the recording pages awaited
            // below.
            System.setProperty("supports.audio.capture", "true");
            Digicont midlet = startApp();

            PlayerController.current().session.onCommand(Command2.shazamCmd);
            waitFor(midlet, LabeledScreen.class, 5); // the start message
            press(midlet, SOFT_LEFT); // Record
            waitFor(midlet, RecordingPage.class, 5);
            // A long wait, since the recording must finish before the sample screen appears.
            waitFor(midlet, RecordedSample.class, 25);
            press(midlet, SOFT_LEFT); // Send
            waitFor(midlet, CanvasScreen.class, 10); // the answer

            assertEquals("POST", server.method);
            assertEquals("audio/x-wav", server.headers.get("x-encoding"));
            assertTrue(server.body.startsWith("RIFF"));
            // about 15 seconds of 8 kHz 16-bit sound
            assertTrue(server.body.length() > 14 * 16000);
        } finally {
            server.close();
        }
    }

    @Test
    public void updateIsHandedToThePhoneAndClosesTheApp() throws Exception {
        // With this JAD flag set, the app must destroy itself after handing the update link to the
        // phone.
        TestHost.jad.put("SDC-forceCloseOnUpdate", "true");
        int port = startShop();
        Digicont midlet = startApp();

        // The push arrives as if from an SMS. The shop's page at this address points the app to
        // the JAD that is asserted below.
        PlayerController.current().enqueueAndPlay(new BrowseEvent("SMS", false, "http://127.0.0.1:" + port + "/push/update/1"));
        // Polls up to about 10 seconds for the MIDlet to show up among the destroyed ones.
        for (int i = 0; i < 100 && !TestHost.destroyed.contains(midlet); i++) {
            Thread.sleep(100);
        }
        assertTrue(TestHost.platformRequests.contains("http://127.0.0.1:" + port + "/update/digicont.jad"));
        assertTrue(TestHost.destroyed.contains(midlet));
    }

    private static void press(Digicont midlet, int key) throws InterruptedException {
        StartTest.press(midlet, key);
    }
}
