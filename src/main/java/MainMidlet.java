/*
 * Boots the application: shows a splash screen, creates and starts the main screen, and then
 * checks the notice screen before continuing. If the notice cannot be loaded the application shuts
 * down; otherwise the splash is shown again.
 */
import javax.microedition.lcdui.Display;

public class MainMidlet extends BaseMidlet {
	public static boolean ignoreOuterDisplay;

	public MainMidlet() {
		ignoreOuterDisplay = "true".equals(getAppProperty("ignoreOuterDisplay"));
	}

	public final PlayerController createEngine() {
		BaseMidlet2 bootApp;
		{
			SplashCanvas splash = null;
			try {
				splash = new SplashCanvas();
				splash.init(this);
				// wait at most two seconds for the splash screen to be painted
				long deadline = System.currentTimeMillis() + 2000L;
				// Polls about every 200 ms, ending as soon as painted is set; interruptions are
				// ignored.
				while(!splash.painted && System.currentTimeMillis() < deadline) {
					try {
						Thread.sleep(200);
					}
					catch(Exception e) {
					}
				}
			}
			catch (Exception e) {
				// just ignore, show nothing
			}

			bootApp = createScreen();
			bootApp.startup();


			EulaScreen screen = new EulaScreen();
			// When the notice fails to load, the app shuts down, but bootApp is still returned.
			if(!screen.loadNotice()) {
				shutdown(true);
			} else {
				bootApp.clearPendingUrl();

				if(splash != null) {					
					Display.getDisplay(this).setCurrent(splash);
				}
			}
		}

		return bootApp;
	}

	public AppScreen createScreen() {
		return new AppScreen(this);
	}

	public static boolean isSecondaryLcdOn() {
		String lcd = System.getProperty("SECONDARY_LCD_STATE");
		if(lcd != null) {
			// Only the exact value "On" counts; a missing property means off.
			return lcd.equals("On");
		}
		return false;
	}
}
