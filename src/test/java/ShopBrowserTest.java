import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import shop.ShopServer;

/**
 * Shop browsing as a new user does it: the licence notice accepted, the shop opened from the home
 * page, then the keys of the phone on the shop's pages (served by the shop stand-in).
 */
public class ShopBrowserTest {

    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
    private static String base;
    private Digicont midlet;

    @BeforeClass
    public static void startServer() throws Exception {
        base = "http://127.0.0.1:" + ShopServer.start(0, new File("stubs/shop/pages"));
    }

    @Before
    public void freshPhone() {
        System.setProperty("IMSI", "001010123456789"); // the phone's identity, as run.sh gives it
        TestHost.install(true);
        TestHost.installDisplay();
        TestHost.jad.put("server.1.shop", base + "/shop");
        ShopServer.requests.removeAllElements();
        // a fresh phone: nothing cached by an earlier test's app, the home page built again with this phone's servers
        ResourceResolver.clearAll();
        WheelPlayerScreen.wheelConfig = null;
    }

    @After
    public void closeApp() throws Exception {
        if (midlet != null) {
            midlet.destroyApp(true);
        }
    }

    /** Starts the app on a thread of the MIDlet as its startApp does, up to the home page. */
    private void start(boolean notice) throws Exception {
        midlet = new Digicont();
        final MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        final Digicont app = midlet;
        new Thread() {
            public void run() {
                MIDletBridge.setThreadMIDletContext(context);
                app.run();
            }
        }.start();
        if (notice) {
            StartTest.waitFor(midlet, EulaScreen.class);
            press(SOFT_LEFT);
        }
        StartTest.waitFor(midlet, WheelPlayerScreen.class);
    }

    /** Starts the app, accepts the notice and chooses the shop on the home page. */
    private BrowserPage openShop() throws Exception {
        start(true);
        Object home = PlayerController.current().session;
        press(RIGHT);
        press(FIRE);
        for (int i = 0; i < 100 && PlayerController.current().session == home; i++) {
            Thread.sleep(100);
        }
        return next(null);
    }

    /** Starts the app and hands the session what the home page's shop button hands it, with the servers set now. */
    private BrowserPage openShopOf(String[] urls) throws Exception {
        start(true);
        Preferences config = Application.getInstance().config;
        for (int i = 0; i < urls.length; i++) {
            config.properties.put("server." + (i + 1) + ".name", "Shop " + (i + 1));
            config.properties.put("server." + (i + 1) + ".shop", urls[i]);
        }
        config.servers = ServerInfo.parseServers(config.properties, 1400);
        PlayerController.current().session.onCommand(ServerAccess.getDefaultServer());
        return next(null);
    }

    /** Opens the shop's options menu and chooses its last entry (Shop) or the one before it (Back to player home). */
    private void choose(boolean shop) throws InterruptedException {
        press(SOFT_LEFT);
        Page menu = (Page) StartTest.waitFor(midlet, OptionsScreen.class);
        press('0' + menu.getItemCount() - (shop ? 0 : 1));
    }

    private void press(int key) throws InterruptedException {
        StartTest.press(midlet, key);
    }

    private static FlowController shop() {
        return (FlowController) PlayerController.current().session;
    }

    /** Waits for a page other than shown to be loaded and on the phone's screen. */
    private BrowserPage next(BrowserPage shown) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Object session = PlayerController.current().session;
            CanvasController canvas = session instanceof FlowController ? ((FlowController) session).screenManager : null;
            BrowserPage page = canvas == null ? null : canvas.currentScreen;
            if (page != null && page != shown && page.loadState >= 3
                    && Display.getDisplay(midlet).getCurrent() == canvas.getCanvas()) {
                Thread.sleep(200);
                return page;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no new page shown");
    }

    private static String lastRequest() {
        return (String) ShopServer.requests.lastElement();
    }

    private BrowserPage follow(BrowserPage page, int downs) throws InterruptedException {
        for (int i = 0; i < downs; i++) {
            press(DOWN);
        }
        press(FIRE);
        return next(page);
    }

    @Test
    public void firstOpeningMakesAndKeepsTheKeyPairThenShowsTheShop() throws Exception {
        BrowserPage home = openShop();
        assertEquals(base + "/shop?VER=1400", home.url);
        assertNull("registered", MediaBase.getInstance().getVersion());

        start(false);
        assertNull("the key pair is read back", MediaBase.getInstance().getVersion());
    }

    @Test
    public void pageIsStyledFocusMovesLinksAndSoftKeysWork() throws Exception {
        BrowserPage home = openShop();
        assertTrue(ShopServer.requests.contains("GET /shop/shop.css"));
        press(DOWN);
        assertEquals(1, home.getFocusIndex());
        press(FIRE);
        BrowserPage form = next(home);
        assertEquals(base + "/shop/form.xhtml", form.url);

        press(SOFT_RIGHT);
        home = next(form);
        assertEquals(base + "/shop?VER=1400", home.url);
        press('9');
        assertTrue("scrolled", home.layout.getScrollOffset() > 0);
        choose(true);
        next(home);
        assertEquals("GET /shop?VER=1400", lastRequest());
    }

    @Test
    public void formsAreSentByGetAndByPost() throws Exception {
        BrowserPage form = follow(openShop(), 1);
        // text field, check box (cleared), radio buttons (right to the second one, chosen), list (opened, the
        // option above the selected one chosen), submit
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(UP);
        press(FIRE);
        BrowserPage answer = follow(form, 1);
        assertEquals("GET /shop/echo?query=tone&sort=artist&genre=pop&form=get", lastRequest());

        press(SOFT_RIGHT);
        form = next(answer);
        // back on the first form's submit; the second form: text field, check box (set), radio buttons, list, submit
        press(DOWN);
        press(DOWN);
        press(FIRE);
        follow(form, 3);
        assertEquals("POST /shop/echo name=&news=on&format=wav&quality=low", lastRequest());
    }

    @Test
    public void errorStatusShowsTheErrorPageWhichReloadsThenBackAndHome() throws Exception {
        BrowserPage home = openShop();
        BrowserPage error = follow(home, 5);
        assertEquals(4, error.loadState);
        assertEquals("GET /shop/missing.xhtml", lastRequest());

        ShopServer.requests.removeAllElements();
        BrowserPage again = follow(error, 0);
        assertEquals(4, again.loadState);
        assertEquals("GET /shop/missing.xhtml", lastRequest());

        press(SOFT_RIGHT);
        assertEquals(home.url, next(again).url);
        choose(false);
        StartTest.waitFor(midlet, WheelPlayerScreen.class);
    }

    @Test
    public void serverThatIsDownGivesTheErrorPage() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(4, openShopOf(new String[] {"http://127.0.0.1:" + closed.getLocalPort() + "/shop"}).loadState);
    }

    @Test
    public void pageWithoutHeadIsShown() throws Exception {
        BrowserPage page = openShopOf(new String[] {base + "/shop/plain.xhtml"});
        assertEquals(3, page.loadState);
        // its text has "margin: auto", which is 0 above and below: the text stays on the page
        assertEquals(0, ((Widget) page.layout.children.elementAt(0)).topInset);
    }

    @Test
    public void secondServerIsChosenFromTheList() throws Exception {
        BrowserPage list = openShopOf(new String[] {base + "/shop", base + "/shop/catalogue.xhtml"});
        assertEquals(base + "/shop/catalogue.xhtml?VER=1400", follow(list, 1).url);
    }

    @Test
    public void sdcAndWapLinksAndMetaRefresh() throws Exception {
        BrowserPage home = openShop();
        BrowserPage refresh = follow(home, 3);
        assertEquals(base + "/shop/refresh.xhtml", refresh.url);
        BrowserPage catalogue = next(refresh);
        assertEquals(base + "/shop/catalogue.xhtml", catalogue.url);

        choose(true);
        next(catalogue);
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("http://127.0.0.1:8380/shop/card.wml", TestHost.platformRequests.lastElement());
        // past the update and sdc:back links to sdc:home
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        StartTest.waitFor(midlet, WheelPlayerScreen.class);
    }
}
