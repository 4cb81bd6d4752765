/*
 * Stand-in for the phone's JSR-135 player, made by the Manager stand-in. Audio plays through the
 * emulator's own players (SampledAudioPlayer, MidiAudioPlayer); this adds what a phone's player
 * has and they lack: the player states, stop as a pause (they close themselves on stop and report
 * the end of media), the duration, and a VolumeControl. A video file has no player on the host:
 * its media time runs for the duration its header gives, and its VideoControl shows a plain frame.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import org.microemu.MIDletBridge;

final class PhonePlayer implements Player, VolumeControl, Runnable {

    private final byte[] data;
    private final String type;
    private final boolean video;
    private final Vector listeners = new Vector();
    /**
     * Starts REALIZED, so realize on a new player changes nothing; JSR-135's Manager.createPlayer
     * returns an UNREALIZED player.
     */
    private int state = REALIZED;
    private long duration = TIME_UNKNOWN;
    private long position;   // media time while not started, microseconds
    private long startedAt;  // video: the clock time that media time 0 stands for, ms
    private Player host;     // the emulator's player while started
    private int level = 100;
    private boolean muted;
    private VideoFrame frame;

    PhonePlayer(byte[] data, String type) throws MediaException {
        this.data = data;
        this.type = type;
        this.video = type.startsWith("video/");
        try {
            if (video) {
                duration = movieDuration(data);
            } else if (type.equals("audio/midi")) {
                duration = MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
            } else {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
                if (format.getFrameLength() > 0) {
                    duration = (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
                }
            }
        } catch (Exception e) {
            // the duration stays unknown
        }
        if (!video) {
            openHost().close();  // refuses a stream that the host cannot play
        }
    }

    private Player openHost() throws MediaException {
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            if (player.open(new ByteArrayInputStream(data), type)) {
                return player;
            }
        } else {
            SampledAudioPlayer player = new SampledAudioPlayer();
            if (player.open(new ByteArrayInputStream(data), type)) {
                return player;
            }
        }
        throw new MediaException("cannot play " + type);
    }

    public synchronized void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (video) {
                startedAt = System.currentTimeMillis() - position / 1000;
                new Thread(this).start();
            } else {
                host = openHost();
                host.addPlayerListener(hostListener);
                if (position > 0) {
                    host.setMediaTime(position);
                }
                applyVolume();
                host.start();
            }
            state = STARTED;
        }
        send(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            position = getMediaTime();
            releaseHost();
            state = PREFETCHED;
        }
        send(PlayerListener.STOPPED, new Long(position));
    }

    /**
     * A started player is stopped here without a STOPPED event, while JSR-135 has deallocate call
     * stop, which sends one.
     */
    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            position = getMediaTime();
            releaseHost();
        }
        if (state != UNREALIZED) {
            state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            releaseHost();
            state = CLOSED;
            MIDletBridge.removeMediaPlayer(this);
        }
        send(PlayerListener.CLOSED, null);
    }

    // The host player closes itself when stopped; its events no longer count.
    private void releaseHost() {
        Player old = host;
        host = null;
        if (old != null) {
            old.removePlayerListener(hostListener);
            old.close();
        }
    }

    public synchronized long setMediaTime(long time) throws MediaException {
        checkOpen();
        if (time < 0) {
            time = 0;
        } else if (duration != TIME_UNKNOWN && time > duration) {
            time = duration;
        }
        if (state != STARTED) {
            position = time;
        } else if (video) {
            startedAt = System.currentTimeMillis() - time / 1000;
        } else if (host != null) {
            host.setMediaTime(time);
        }
        return time;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return position;
        }
        long time = video ? (System.currentTimeMillis() - startedAt) * 1000 : host != null ? host.getMediaTime() : position;
        return duration != TIME_UNKNOWN && time > duration ? duration : time;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /**
     * Ignores the count, so the media plays once; JSR-135 loops it and rejects a count of 0 or a
     * started player.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void send(String event, Object value) {
        Vector all = (Vector) listeners.clone();
        for (int i = 0; i < all.size(); i++) {
            ((PlayerListener) all.elementAt(i)).playerUpdate(this, event, value);
        }
    }

    // Hears the host player reach the end of the media.
    private final PlayerListener hostListener = new PlayerListener() {
        public void playerUpdate(Player source, String event, Object value) {
            if (END_OF_MEDIA.equals(event)) {
                reachedEnd(source);
            }
        }
    };

    private void reachedEnd(Object source) {
        synchronized (this) {
            if (state != STARTED || (video ? source != this : source != host)) {
                return;
            }
            host = null;
            position = 0;
            state = PREFETCHED;
        }
        send(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    /** The clock of a video file. */
    public void run() {
        while (getState() == STARTED && duration != TIME_UNKNOWN && getMediaTime() < duration) {
            if (frame != null) {
                try {
                    frame.show();
                } catch (Throwable e) {
                    // no emulator window (headless)
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        reachedEnd(this);
    }

    /**
     * Answers in every state, also after close, where JSR-135 throws IllegalStateException; any
     * name ending in VolumeControl matches.
     */
    public Control getControl(String name) {
        if (name.endsWith("VolumeControl")) {
            return this;
        }
        if (video && name.endsWith("VideoControl")) {
            if (frame == null) {
                frame = new VideoFrame();
            }
            return frame;
        }
        return null;
    }

    public Control[] getControls() {
        return video ? new Control[] {this, getControl("VideoControl")} : new Control[] {this};
    }

    /**
     * Neither setLevel nor setMute sends the VOLUME_CHANGED event that JSR-135's VolumeControl
     * delivers to player listeners.
     */
    public synchronized int setLevel(int value) {
        level = Math.max(0, Math.min(100, value));
        applyVolume();
        return level;
    }

    public int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public boolean isMuted() {
        return muted;
    }

    // The gain of the host's sound line, in decibels; where the host gives none, the level is
    // only kept.
    private void applyVolume() {
        if (!(host instanceof SampledAudioPlayer)) {
            return;
        }
        try {
            java.lang.reflect.Field field = SampledAudioPlayer.class.getDeclaredField("clip");
            field.setAccessible(true);
            Clip clip = (Clip) field.get(host);
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            float db = muted || level == 0 ? gain.getMinimum() : (float) (20 * Math.log(level / 100.0) / Math.log(10));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
        } catch (Exception e) {
            // no gain control on this line
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    /** Duration in the movie header ("moov"/"mvhd") of an MP4 or 3GPP file, microseconds. */
    private static long movieDuration(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        long left = data.length;
        while (left >= 8) {
            long size = in.readInt() & 0xFFFFFFFFL;
            String box = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO8859_1");
            if (box.equals("moov")) {
                left = size;  // read on inside it
            } else if (box.equals("mvhd")) {
                int version = in.readInt() >>> 24;
                in.skipBytes(version == 1 ? 16 : 8);
                long scale = in.readInt() & 0xFFFFFFFFL;
                long length = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                return scale > 0 ? length * 1000000 / scale : TIME_UNKNOWN;
            } else if (size < 8) {
                break;
            } else {
                in.skipBytes((int) size - 8);
            }
            left -= box.equals("moov") ? 8 : size;
        }
        return TIME_UNKNOWN;
    }

    /**
     * Video on the phone's screen: here a plain dark frame over the canvas, in the place and size
     * that the program gives it, drawn on the emulator's display while the video plays.
     */
    final class VideoFrame implements VideoControl {
        private Canvas canvas;
        private int x, y, width = 176, height = 144;
        private boolean visible, fullScreen;

        /**
         * The mode is ignored, arg is taken as the Canvas and null is always returned; JSR-135
         * returns a GUI Item for USE_GUI_PRIMITIVE and throws IllegalStateException on a second
         * call.
         */
        public Object initDisplayMode(int mode, Object arg) {
            canvas = (Canvas) arg;
            return null;
        }

        public int getSourceWidth() {
            return 176;
        }

        public int getSourceHeight() {
            return 144;
        }

        /**
         * Stores any size, as setDisplayLocation stores any place, where JSR-135 throws
         * IllegalArgumentException for a width or height below 1.
         */
        public void setDisplaySize(int w, int h) {
            width = w;
            height = h;
        }

        public void setDisplayLocation(int px, int py) {
            x = px;
            y = py;
        }

        public void setDisplayFullScreen(boolean on) {
            fullScreen = on;
        }

        public void setVisible(boolean on) {
            visible = on;
        }

        public int getDisplayX() {
            return fullScreen ? 0 : x;
        }

        public int getDisplayY() {
            return fullScreen ? 0 : y;
        }

        public int getDisplayWidth() {
            return fullScreen && canvas != null ? canvas.getWidth() : width;
        }

        public int getDisplayHeight() {
            return fullScreen && canvas != null ? canvas.getHeight() : height;
        }

        // Draws the frame and the media time into the emulator's display image, over the canvas,
        // and has the emulator's window show it.
        void show() {
            if (!visible || canvas == null || !canvas.isShown()) {
                return;
            }
            Graphics g = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getGraphics();
            int w = getDisplayWidth(), h = getDisplayHeight(), left = getDisplayX(), top = getDisplayY();
            g.setColor(0x202020);
            g.fillRect(left, top, w, h);
            g.setColor(0x808080);
            g.drawRect(left, top, w - 1, h - 1);
            long seconds = getMediaTime() / 1000000;
            g.drawString(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, left + w / 2, top + h / 2, Graphics.HCENTER | Graphics.BASELINE);
            java.awt.Frame[] windows = java.awt.Frame.getFrames();
            for (int i = 0; i < windows.length; i++) {
                windows[i].repaint();
            }
        }
    }
}
