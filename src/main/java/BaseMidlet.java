/*
 * Base MIDlet that creates its PlayerController through the subclass's createEngine on the first
 * startApp, either on the calling thread or on a new thread depending on the SDC-startInMainThread
 * property, and shows a three-second error alert if creation fails. Later lifecycle callbacks are
 * forwarded to the controller once it exists. launchUrl passes a URL to the platform and may
 * destroy the app afterwards.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet implements Runnable {

	private PlayerController pc;
	public boolean started = false;

	public void startApp() {
		// The started flag makes engine creation run only once; every later startApp just calls
		// the controller, if there is one.
		if (started) {
			if (pc != null) {
				pc.pausePlayback();
			}
		}
		else {
			started = true;
            String startInMainThread = getAppProperty("SDC-startInMainThread");
			if ("true".equals(startInMainThread)) {
				// When the property is exactly "true", run executes synchronously inside startApp;
				// any other value or a missing property starts a new thread.
				run();
			} else {
				Thread thread = new Thread(this);
				thread.start();
			}
		}
		
	}

	public void pauseApp() {
        if (pc != null) {
            pc.onResume();            
		}
	}

	public void destroyApp(boolean shutDown) throws MIDletStateChangeException {
		if (pc != null) {
            pc.detach();
		}
		notifyDestroyed();
	}

	public void run() {
		try {
			// pc stays null until createEngine returns, and stays null if it throws, so lifecycle
			// callbacks in that window skip the controller.
			pc = createEngine();
			pc.finish();
		} catch (Throwable e) {
			Alert alert = new Alert("Startup Error", e.toString(), null, AlertType.ERROR);
			alert.setTimeout(3000);
			Display.getDisplay(this).setCurrent(alert);
		}
	}

    public final void shutdown(boolean unconditional) {
        try {
            // Any MIDletStateChangeException is swallowed, so callers never see a failure here.
            destroyApp(unconditional);
        } catch (MIDletStateChangeException ignored) {
        }
    }

	public final void launchUrl(String url, boolean isUpdate) {
		try {
			boolean forceClose = false;
			if (url != null) {
				if (isUpdate) {
					String property;
					// A missing property counts as false; "TRUE" or "True" also enable the forced
					// close because of the lower-casing.
					boolean forceCloseOnUpdate = (property = this.getAppProperty("SDC-forceCloseOnUpdate")) != null && property.toLowerCase().equals("true");
					forceClose = forceCloseOnUpdate;
				}
				// platformRequest returns true when the MIDlet has to exit before the platform can
				// handle the request; in that case, or on a forced update close, the app destroys
				// itself.
				boolean byStatus = this.platformRequest(url);
				if (byStatus || forceClose) {
					this.destroyApp(true);
				}
			}
		}
		catch (Exception ex) {
			// Any failure is reported under code 7435 and not rethrown.
			Application.reportException(7435, ex);
		}
	}

    public final void openLink(String url) {
        this.launchUrl(url, false);
    }
	public abstract PlayerController createEngine();
}
