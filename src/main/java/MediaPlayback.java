/*
 * Wraps one MMAPI Player behind a process-wide singleton set by init, with a subclass supplying
 * createPlayer for input streams. Opening closes any previous player, creates a new one from a
 * stream, an rtsp URL or a file path, prefetches it, then attaches the listener, reapplies the
 * shared volume and mute, and starts it unless suppressStart is set. Time queries convert
 * microseconds to seconds and fall back to fallbackDuration while prefetching or when the player
 * reports no duration. close stops, deallocates and closes the player, clears the cached controls
 * and resets the MediaBase monitor, reporting each failure instead of throwing it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public abstract class MediaPlayback {
    private static MediaPlayback s_instance;
    public Player player;
    public String mediaLocator;
    private boolean prefetching;
    private PlayerListener playerListener;
    private VolumeControl volumeControl;
    private Object videoControl;
    /**
     * Volume units added or removed by seekForward and seekBackward.
     */
    private static int seekStep = 7;
    public boolean stopped;
    /**
     * In microseconds; -1 means no fallback is known.
     */
    public long fallbackDuration = -1L;
    /**
     * One-shot flag: the next finishAttach clears it and leaves that player prefetched instead of
     * starting it.
     */
    public static boolean suppressStart;
    /**
     * Volume and mute are static so they carry over to every newly opened player.
     */
    private static int volume = 50;
    private static boolean muted;
    /**
     * Holds the player's duration once it reports a positive value; -1 until then.
     */
    private long cachedDuration = -1L;

    
    public static void setVolume(int n) {
        volume = n;
    }
    
    
    public static void setSeekStep(int n) {
        seekStep = n;
    }
    
    
    /**
     * Without an Application instance the volume is never locked; when locked, applyVolume still
     * records the level but leaves the player's control alone.
     */
    public static boolean isVolumeLocked() {
        Application app = Application.getInstance();
        return app == null
            ? false
            : app.config.getBoolean("dontTouchVolume", false);
    }
    
    public abstract Player createPlayer(InputStream is, String mimeType)
        throws IOException, MediaException;

    public static MediaPlayback getInstance() {
        return s_instance;
    }
    
    
    /**
     * Registers the concrete playback object as the singleton and loads content types from the
     * given map.
     */
    public static void init(MediaPlayback mp, Hashtable map) {
        s_instance = mp;
        (new ContentTypes()).load(map);
    }

    
    /**
     * Each teardown step has its own try so a failure in one still lets the rest run and the
     * fields get cleared.
     */
    public final synchronized void close() {
        if (player != null) {
            // A player already in Player.CLOSED skips teardown, but its references are still
            // dropped below.
            if (player.getState() != Player.CLOSED) {
                if (playerListener != null) {
                    try {
                        player.removePlayerListener(playerListener);
                    } catch (Exception ex) {
                        Application.reportException(470, ex);
                    }
                }
                try {
                    player.stop();
                } catch (Exception ex) {
                    Application.reportException(471, ex);
                }
                try {
                    player.deallocate();
                } catch (Exception ex) {
                    Application.reportException(472, ex);
                }
                try {
                    player.close();
                } catch (Exception ex2) {
                    Application.reportException(473, ex2);
                }
            }

            // cachedDuration is not cleared here; attachPlayer resets it for the next player.
            player = null;
            playerListener = null;
            volumeControl = null;
            videoControl = null;
            mediaLocator = null;
        }
        // The monitor reset runs even when there was no player, and any error from it is
        // swallowed.
        try {
            MediaBase.getInstance();
            MediaBase.resetMonitor();
            return;
        } catch (Throwable t) {}
    }
    
    
    public final int getDurationSeconds() {
        // Truncates microseconds to whole seconds: 187,500,000 gives 187, and an unknown duration
        // of -1 gives 0.
        return (int) (getDuration() / 1000000L);
    }
    
    
    public final long getDuration() {
        // During prefetch the player is not queried at all.
        if (this.prefetching) {
            return this.fallbackDuration;
        }
        long dur = -1L;
        synchronized (this) {
            if (this.player != null) {
                // Player state 0 is Player.CLOSED; the player is asked again each call until it
                // reports a positive duration, since it may report an unknown duration early on.
                if (this.cachedDuration <= 0L
                    && this.player.getState() != 0) {
                    this.cachedDuration = this.player.getDuration();
                }
                dur = this.cachedDuration;
                // A zero or negative player duration falls back to fallbackDuration, which may
                // itself be -1.
                if (dur <= 0L) {
                    dur = this.fallbackDuration;
                }
            }
        }
        return dur;
    }
    
    
    public final int getPositionSeconds() {
        if (this.prefetching) {
            return 0;
        }
        synchronized (this) {
            // Zero is returned with no player or a closed one.
            if (this.player == null
                || this.player.getState() == 0) {
                return 0;
            }
            int pos = (int) (this.player.getMediaTime() / 1000000L);
            int dur = getDurationSeconds();
            // Position is capped at a known duration: media time 61.2 seconds with a 60 second
            // duration gives 60.
            if (pos > dur && dur > 0) {
                pos = dur;
            }
            return pos;
        }
    }
    
    
    /**
     * Returns raw microseconds: 0 while prefetching, -1 with no player or a closed one.
     */
    public final long getMediaTime() {
        if (this.prefetching) {
            return 0L;
        }
        Player player;
        // The field is read once into a local so the state check and the call use the same player
        // object.
        if ((player = this.player) != null
            && player.getState() != 0) {
            return player.getMediaTime();
        }
        return -1L;
    }
    
    
    public final long setMediaTime(long time) throws MediaException {
        Player player;
        int state;
        // States 0 and 100 are Player.CLOSED and Player.UNREALIZED, where seeking is not possible.
        if ((player = this.player) == null
            || (state = player.getState()) == 0
            || state == 100) {
            throw new MediaException("No player!");
        }
        // Returns the media time the player actually set, which may differ from the one asked for.
        return player.setMediaTime(time);
    }
    
    
    public final void open(InputStream is, String mimeType,
                           PlayerListener playerListener, int priority)
        throws DrmException {
        openInternal(is, mimeType, playerListener, priority);
    }
    
    
    public final void open(String url, String mimeType,
                           PlayerListener playerListener, int priority)
        throws DrmException {
        openInternal(url, mimeType, playerListener, priority);
    }


    public final void open(String mediaLocator, PlayerListener playerListener)
        throws DrmException {
        // No MIME type is given and priority is -1.
        openInternal(mediaLocator, null, playerListener, -1);
    }
    
    
    private void openInternal(Object inputOrUrl, String mimeType,
                              PlayerListener playerListener, int priority)
        throws DrmException {
        // Any previous player is torn down before the new one is created.
        synchronized (this) {
            if (this.player != null) {
                close();
            }
        }
        // MMAPI availability check
        try {
            // A missing MMAPI Manager class is reported as DrmException code 1.
            Class.forName("javax.microedition.media.Manager");
        } catch (ClassNotFoundException e) {
            throw new DrmException(1);
        }

        Player player;
        try {
            synchronized (this) {
                if (inputOrUrl instanceof InputStream) {
                    player = createPlayer((InputStream) inputOrUrl, mimeType);
                } else if (inputOrUrl instanceof String) {
                    String s = (String) inputOrUrl;
                    if (s.startsWith("rtsp://")) {
                        player = createUrlPlayer(s);
                    } else {
                        player = createFilePlayer(s);
                    }
                } else {
                    // Any other input type throws, which the catch below turns into DrmException
                    // code 2.
                    throw new IllegalArgumentException("349348");
                }
            }
            attachPlayer(player, mimeType, playerListener);
            return;
        } catch (Throwable t) {
            close();
            Application.reportException(474, t);
            throw new DrmException(2, t.toString() + " " + mimeType);
        }
    }
    
    
    /**
     * Takes ownership of a player created elsewhere, replacing and closing any current one.
     */
    public final void attachPlayer(Player player, String mediaLocator, PlayerListener listener) throws DrmException {
        synchronized (this) {
            if (this.player != null) {
                close();
            }

            this.player = player;
            this.mediaLocator = mediaLocator;
        }
        try {
            // While this flag is set, the time queries return the fallback or zero instead of
            // touching the player during prefetch.
            this.prefetching = true;
            player.prefetch();
        } catch (Throwable t) {
            close();
            throw new DrmException(3, t.toString() + " " + mediaLocator);
        } finally {
            // Runs on success and on failure, so a new player always starts with no cached
            // duration.
            this.cachedDuration = -1L;
            this.prefetching = false;
        }
        
        finishAttach(player, listener, true);
    }
    
    
    /**
     * Finishes setup under the lock; if another open replaced the player meanwhile, this stale
     * player is left untouched.
     */
    private void finishAttach(Player player,
                              PlayerListener playerListener,
                              boolean stream) throws DrmException {
        synchronized (this) {
            if (this.player != player) {
                return;
            }
            if (playerListener != null) {
                player.addPlayerListener(playerListener);
            }
            this.playerListener = playerListener;
            try {
                // Reapplies the shared volume and mute, which may have changed while no player was
                // attached.
                applyVolume(volume);
                setMute(muted);
                if (suppressStart) {
                    suppressStart = false;
                } else if (stream) {
                    player.start();
                }
            } catch (Throwable _ex) {
                // Failure to set volume, mute or start closes the player and is thrown as code 4.
                close();
                throw new DrmException(4, _ex.toString() + " " + this.mediaLocator);
            }
        }
    }
    
    
    /**
     * Raises the shared volume by seekStep, clamped by applyVolume: 95 plus 7 gives 100.
     */
    public final void seekForward() {
        applyVolume(getVolume() + seekStep);
    }
    
    
    /**
     * Lowers the shared volume by seekStep, clamped at 0.
     */
    public final void seekBackward() {
        applyVolume(getVolume() - seekStep);
    }
    
    
    /**
     * Does nothing without a player; a stop failure is reported, not thrown.
     */
    public final void pause() {
        Player player;
        if ((player = this.player) != null) {
            try {
                player.stop();
                return;
            } catch (Exception _ex) {
                Application.reportException(475, _ex);
                return;
            }
        }
    }
    
    
    public final void play() {
        Player player;
        if ((player = this.player) != null) {
            try {
                player.start();
                // With this config flag set, the player is stopped and started again right after
                // the first start.
                if (Application.getInstance().config.getBoolean("Z750PlaybackFix", false)) {
                    player.stop();
                    player.start();
                }
                return;
            } catch (Exception _ex) {
                Application.reportException(476, _ex);
                return;
            }
        }
    }
    
    
    /**
     * Maps the player to this class's own codes: 4 with no player, 2 when started, 3 for every
     * other state including closed.
     */
    public final int getState() {
        Player player;
        if ((player = this.player) == null) {
            return 4;
        }
        if (player.getState() == Player.STARTED) {
            return 2;
        }
        return 3;
    }
    
    
    public static int getVolume() {
        return volume;
    }

    
    /**
     * Clamps to 0 to 100 and stores the level even when the volume is locked or no control exists:
     * -5 is stored as 0.
     */
    public final void applyVolume(int vol) {
        if (vol > 100) {
            vol = 100;
        } else if (vol < 0) {
            vol = 0;
        }
        volume = vol;
        if (!isVolumeLocked()) {
            VolumeControl volumeControl;
            if ((volumeControl = getVolumeControl()) != null) {
                volumeControl.setLevel(vol);
            }
        }
    }
    
    
    /**
     * The mute setting is stored for later players and applied even when the volume is locked.
     */
    public final void setMute(boolean mute) {
        VolumeControl control;
        muted = mute;
        if ((control = getVolumeControl()) != null) {
            control.setMute(mute);
        }
    }
    
    
    /**
     * Fetched lazily once the player is neither closed nor unrealized, then cached until close
     * clears it; a failed lookup is reported and leaves null, so callers skip the control.
     */
    private VolumeControl getVolumeControl() {
        Player player;
        int state;
        if (this.volumeControl == null && (player = this.player) != null
            && (state = player.getState()) != 0
            && state != 100) {
            try {
                this.volumeControl = ((VolumeControl)
                                      ((Controllable) player).getControl("VolumeControl"));
            } catch (Exception _ex) {
                Application.reportException(8932764, _ex);
            }
        }
        return this.volumeControl;
    }
    
    
    /**
     * Same lazy lookup and caching as the volume control, returned untyped.
     */
    public final Object getVideoControl() {
        Player player;
        int state;
        if (this.videoControl == null && (player = this.player) != null
            && (state = player.getState()) != 0
            && state != 100) {
            try {
                this.videoControl = ((Controllable) player).getControl("VideoControl");
            } catch (Exception _ex) {
                Application.reportException(646524432, _ex);
            }
        }
        return this.videoControl;
    }
    
    
    /**
     * Not cached: looked up again on every call, and null when unavailable or on error.
     */
    public final Object getFramePositioningControl() {
        Player player;
        int state;
        if ((player = this.player) != null
            && (state = player.getState()) != 0
            && state != 100) {
            try {
                return ((Controllable) player).getControl("FramePositioningControl");
            } catch (Exception _ex) {
                Application.reportException(646524433, _ex);
                return null;
            }
        }
        return null;
    }
    
    
    public final void setFallbackDuration(int seconds) {
        // Seconds become microseconds, with the cast before the multiply so large values do not
        // overflow an int: 240 gives 240,000,000, and zero or less gives -1.
        this.fallbackDuration = seconds <= 0
            ? -1L : (long) seconds * 1000000L;
    }

    
    /**
     * Prefixes file:/ to the given path, so a/b.mp3 opens as file:/a/b.mp3.
     */
    public static Player createFilePlayer(String fileName) throws IOException, MediaException {
        String full;
        return Manager.createPlayer(full = ("file:/" + fileName));
    }
    
    
    public static Player createUrlPlayer(String url) throws IOException, MediaException {
        return Manager.createPlayer(url);
    }

}
