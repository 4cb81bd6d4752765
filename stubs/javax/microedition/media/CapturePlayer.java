/*
 * Stand-in for the phone's microphone: the player that Manager.createPlayer("capture://audio")
 * gives, with its RecordControl. MicroEmulator has no capture. While it is started and recording,
 * it "hears" a steady 330 Hz tone; commit() writes what was heard, as 8 kHz 16-bit mono WAV
 * (audio/x-wav), into the record stream.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;

final class CapturePlayer implements Player, RecordControl {
    private static final int RATE = 8000, FREQUENCY = 330;

    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long playedMillis, startedAt;
    private OutputStream stream;
    private boolean recording;
    private long recordedMillis, recordingSince;

    /**
     * Returns the controls in every state; JSR-135 throws IllegalStateException for getControls on
     * an unrealized or closed player.
     */
    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.equals("RecordControl") || type.equals("javax.microedition.media.control.RecordControl") ? this : null;
    }

    public void realize() {
        check();
        if (state == UNREALIZED)
            state = REALIZED;
    }

    public void prefetch() {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    public void start() {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            startedAt = System.currentTimeMillis();
            if (recording)
                recordingSince = startedAt;
            send(PlayerListener.STARTED, new Long(getMediaTime()));
        }
    }

    public void stop() {
        check();
        if (state == STARTED) {
            pauseRecording();
            playedMillis += System.currentTimeMillis() - startedAt;
            state = PREFETCHED;
            send(PlayerListener.STOPPED, new Long(getMediaTime()));
        }
    }

    public void deallocate() {
        stop();
        state = REALIZED;
    }

    public void close() {
        if (state != CLOSED) {
            stop();
            recording = false;
            stream = null;
            state = CLOSED;
            send(PlayerListener.CLOSED, null);
        }
    }

    /**
     * Always throws MediaException, even on a closed player, where JSR-135 throws
     * IllegalStateException.
     */
    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("capture cannot seek");
    }

    public long getMediaTime() {
        return (playedMillis + (state == STARTED ? System.currentTimeMillis() - startedAt : 0)) * 1000;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    /**
     * The count is ignored and nothing is checked; JSR-135 rejects a count of 0 with
     * IllegalArgumentException and a started or closed player with IllegalStateException.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    // -- RecordControl --

    public void setRecordStream(OutputStream stream) {
        if (stream == null)
            throw new IllegalArgumentException("no stream");
        if (recording)
            throw new IllegalStateException("recording");
        this.stream = stream;
    }

    public void startRecord() {
        if (stream == null)
            throw new IllegalStateException("no record stream");
        if (!recording) {
            recording = true;
            recordingSince = System.currentTimeMillis();
        }
    }

    public void stopRecord() {
        if (recording) {
            pauseRecording();
            recording = false;
        }
    }

    public void commit() throws IOException {
        stopRecord();
        if (stream == null)
            throw new IllegalStateException("no record stream");
        int samples = (int) (recordedMillis * RATE / 1000);
        recordedMillis = 0;
        OutputStream out = stream;
        stream = null;
        writeWav(out, samples);
        out.flush();
    }

    public void reset() {
        recordedMillis = 0;
        recordingSince = System.currentTimeMillis();
    }

    private void pauseRecording() {
        if (recording && state == STARTED)
            recordedMillis += System.currentTimeMillis() - recordingSince;
    }

    private void check() {
        if (state == CLOSED)
            throw new IllegalStateException("closed");
    }

    private void send(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++)
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
    }

    private static void writeWav(OutputStream out, int samples) throws IOException {
        int data = samples * 2;
        byte[] b = new byte[44];
        put(b, 0, "RIFF");
        le(b, 4, 36 + data, 4);
        put(b, 8, "WAVEfmt ");
        le(b, 16, 16, 4);
        le(b, 20, 1, 2); // PCM
        le(b, 22, 1, 2); // mono
        le(b, 24, RATE, 4);
        le(b, 28, RATE * 2, 4);
        le(b, 32, 2, 2);
        le(b, 34, 16, 2);
        put(b, 36, "data");
        le(b, 40, data, 4);
        out.write(b);
        byte[] chunk = new byte[2 * RATE];
        for (int i = 0; i < samples;) {
            int n = Math.min(RATE, samples - i);
            for (int j = 0; j < n; j++, i++)
                le(chunk, 2 * j, (int) (Math.sin(2 * Math.PI * FREQUENCY * i / RATE) * 6000), 2);
            out.write(chunk, 0, 2 * n);
        }
    }

    private static void put(byte[] b, int at, String ascii) {
        for (int i = 0; i < ascii.length(); i++)
            b[at + i] = (byte) ascii.charAt(i);
    }

    private static void le(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            b[at + i] = (byte) (value >> (8 * i));
    }
}
