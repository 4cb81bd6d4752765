/*
 * Polls the most recently created player every five seconds on a single background thread and
 * reports its whole-second media time to each registered LicenseManager once playback reaches five
 * seconds. createPlayer records the player it builds, and reset forgets it and calls reportStart
 * on each listener. The thread starts on the first addListener and loops for the life of the
 * process; only its first polling error is reported.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.protocol.DataSource;

public final class PlaybackMonitor implements Runnable {
    private static Player currentPlayer;
    private static Vector listeners;
    private static boolean monitorStarted;

    
    private PlaybackMonitor() {
    }
    
    
    /**
     * The element's displayName is used as the MIME type for stream input; any other value must be
     * a DataSource.
     */
    public static Player createPlayer(Element e, Object value) throws Exception {
        String mimeType = e.displayName;
        if (value instanceof InputStream)
            currentPlayer = Manager.createPlayer((InputStream) value, mimeType);
        else
            currentPlayer = Manager.createPlayer((DataSource) value);
        return currentPlayer;
    }

    
    public static void reset() {
        currentPlayer = null;
        for (int i = 0; i < listeners.size(); i++)
            ((LicenseManager) listeners.elementAt(i)).reportStart();
    }

    
    public final void run() {
        boolean errorReported = false;
        while (true) {
            try {
                Player player;
                int mediaTime;
                // State 0 is Player.CLOSED, so closed players are skipped, and nothing is reported
                // under five seconds of media time.
                if ((player = currentPlayer) != null && listeners.size() > 0
                    && player.getState() != 0
                    && (mediaTime = (int) (player.getMediaTime() / 1000000L)) >= 5)
                    for (int i = 0; i < listeners.size(); i++)
                        ((LicenseManager) listeners.elementAt(i)).recordUsage(mediaTime);
            } catch (Throwable t) {
                if (!errorReported) {
                    errorReported = true;
                    MediaBase.getInstance();
                    Diagnostics.report(6453, t);
                }
            }
            try {
                // An interrupted sleep is ignored and polling simply continues.
                Thread.sleep(5000L);
            } catch (InterruptedException _ex) {
            }
        }
    }

    public static void addListener(LicenseManager licenseManager) {
        listeners.addElement(licenseManager);
        if (!monitorStarted) {
            monitorStarted = true;
            (new Thread(new PlaybackMonitor())).start();
        }
    }

    static {
        currentPlayer = null;
        listeners = new Vector();
        monitorStarted = false;
    }
}
