/*
 * Acts as the application's PlayerController. startup() runs a one-time boot sequence: it starts
 * the storage services, reads config-driven font, key and playback settings, and builds the UI and
 * the player. The notify methods wrap their arguments in screen or download objects and hand them
 * to enqueueAndPlay. File-system root changes reach onError, which records the root name as
 * pendingUrl and asks a PlaylistScreen2 session to rescan; onSessionReady repeats that rescan
 * while a pending value remains, and clearPendingUrl ends it.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet2 extends PlayerController {
    public BaseMidlet midlet;
    private boolean started2;
    private String pendingUrl;
    
    /**
     * Playback volume starts at 100, and the genre, artist and album views are all enabled.
     */
    public BaseMidlet2(BaseMidlet midlet) {
        this.midlet = midlet;
        MediaPlayback.setVolume(100);
        Config.showGenres = Config.showArtists = Config.showAlbums = true;
    }

    public void showSplash() {
        BaseScreen screen = new BaseScreen();
        screen.init(midlet);
    }

    /**
     * Guarded by started2, so calls after the first do nothing. initSettings starts the storage
     * services and sets the language before the config is read for fonts and keys; initUi and
     * initPlayer run before the key map and fonts are applied.
     */
    public final void startup() {
        if (!started2) {
            started2 = true;
            PlayerController.setCurrent(this);
            CodecUtil.setDebug(true);
            String url;
            // Prefixing "" turns a missing property into the string "null", so equals never sees
            // null; only the exact value "true" resets stored state. url is reused below for font
            // names.
            if ((url = "" + ((MIDlet) midlet).getAppProperty("MIDlet-useRecordStore")).equals("true")) {
                StorageManager.resetState();
            }
            initSettings();
            showSplash();
            Preferences config;
            if ((config = Application.getInstance().config).getBoolean("showFontSelection", false)) {
                // Saved user choices win; when none is saved, the initial* config values are used,
                // with a plain font and size mode 0 as the last fallback.
                AbstractMidpScreen.forceBold = config.getSavedBoolean("forceBoldFont", config.getBoolean("initialBoldFont", false));
                AbstractMidpScreen.fontSizeMode = config.getSavedInt("forcedFontSize", config.getInt("initialFontSize", 0));
            }
            Config.searchQuery = config.getString("paidTracks");
            initUi();
            initPlayer();
            AbstractMidpScreen.setKeyMap(config.getInt("hardkey.previousTrack", 0), config.getInt("hardkey.playPause", 0),
                    config.getInt("hardkey.nextTrack", 0), config.getInt("hardkey.stop", 0), 0, 0);
            AbstractMidpScreen.setSize(config.getInt("hardkey.clearChar", 0), config.getInt("hardkey.deleteChar", 0));
            PlayerFactory.setDebug(config.getBoolean("superdistribution", false));
            MediaPlayback.getInstance().stopped = config.getBoolean("useFileURIplayback", true);
            // A font is applied only when a name is configured; otherwise SoftKeyBar and RowItem
            // keep their defaults.
            if ((url = config.getString("menu.fixedFont")) != null) {
                SoftKeyBar.setDefaultFont(AbstractMidpScreen.getInstance().getFont(url));
            }
            if ((url = config.getString("title.fixedFont")) != null) {
                RowItem.setDefaultFont(AbstractMidpScreen.getInstance().getFont(url));
            }
        }
    }

    public final void reset() {
        midlet.shutdown(true);
    }

    public final void notifyList(InputListener listener, String url, String label, String msg1, String errCode, String dateStr,
            int index, int count, Vector displayItems) {
        enqueueAndPlay(new DownloadPlayer(listener, url, label, msg1, errCode, dateStr, index, count, displayItems));
    }

    public final void notifyInfo(InputListener listener, String url, String appName, String appVer, String appCompany) {
        enqueueAndPlay(new LicenseDownloader(listener, url, appName, appVer, appCompany));
    }

    public final void notifyFlag(InputListener listener, String tag, String appVersion, Boolean checked) {
        enqueueAndPlay(new LicenseDownloader(listener, tag, appVersion, checked));
    }

    public final void notifyProgress(InputListener listener, String url, String tag, String appVersion, String label, int index, int count) {
        enqueueAndPlay(new ListScreen(listener, url, tag, appVersion, label, index, count));
    }

    /**
     * Shows the playlist: it creates and enqueues a PlaylistScreen2 when none exists, otherwise it
     * makes the existing one the session and redraws its current page.
     */
    public void shutdown() {
        if (!PlaylistScreen2.isCreated() || PlaylistScreen2.getInstance() == null) {
            enqueueAndPlay(new PlaylistScreen2());
        } else {
            setSession(PlaylistScreen2.getInstance());
            PlaylistScreen2.getInstance().refreshCurrentPage();
        }
    }

    public void initSettings() {
        Preferences.setVerbose(false);
        startServices();
        String lang;
        lang = Application.getInstance().getLanguage();
        Application.getInstance().config.setLanguage(lang);
    }

    public void startServices() {
        new StorageManager(this).start(midlet);
    }

    public abstract void initUi();

    /**
     * Static, so it can be called without an instance; the seek step comes from the
     * "volumeIncrement" key and defaults to 7.
     */
    public static void initPlayer() {
        new PlayerCreator().configure(Application.getInstance().config.properties, false);
        MediaPlayback.setSeekStep(Application.getInstance().config.getInt("volumeIncrement", 7));
    }

    public final void openFile(String url) {
        midlet.openLink(url);
    }

    public final void openPath(String url, boolean record) {
        midlet.launchUrl(url, record);
    }

    /**
     * Always returns null.
     */
    public static String getDefaultName() {
        return null;
    }

    public String resolveName(String key) {
        return ((MIDlet) midlet).getAppProperty(key);
    }

    /**
     * The playlist screen is destroyed after the base detach, and only if it was created.
     */
    public final void detach() {
        super.detach();
        if (PlaylistScreen2.isCreated() && PlaylistScreen2.getInstance() != null) {
            PlaylistScreen2.getInstance().destroy();
        }
    }

    /**
     * When called from FileStore.rootChanged, the second argument carries the file-system root
     * name; it is stored so onSessionReady can rescan once a PlaylistScreen2 becomes the session.
     */
    public void onError(int code, String pendingUrl) {
        this.pendingUrl = pendingUrl;
        if (session instanceof PlaylistScreen2) {
            ((PlaylistScreen2) session).rescanFiles();
        }
    }

    public final void clearPendingUrl() {
        this.pendingUrl = null;
    }

    /**
     * Rescans only while a pending value from onError remains; clearPendingUrl stops further
     * rescans.
     */
    public final void onSessionReady() {
        if (session instanceof PlaylistScreen2) {
            if (pendingUrl != null) {
                ((PlaylistScreen2) session).rescanFiles();
            }
        }
    }
}
