/*
 * Builds a streaming media player for a stored record. createPlayer closes any current playback,
 * opens a player over a StreamDataSource and attaches it to MediaPlayback. It returns a DataEvent
 * when result[0] holds bytes at that point. The setters record metadata about the media, and
 * release closes the stream.
 */
import java.io.IOException;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayer extends PlayerFactory {
    private StreamDataSource source;
    public boolean prefetched;
    public int priority;
    public String contentType;
    public long startTime;
    public long duration;
    private Object[] result;

    public final boolean hasStartTime() {
        // startTime starts as Integer.MIN_VALUE widened to long, which marks it as not set.
        return startTime != -2147483648L;
    }

    public MediaPlayer(StoredRecord record) {
        super(record);
        this.startTime = -2147483648L;
        this.duration = -1L;
        this.result = new Object[1];
    }

    public final void release() {
        if (this.source != null) {
            // If closing throws, source stays set.
            try {
                this.source.closeStream();
                this.source = null;
            } catch (IOException ignored) {
            }
        }
    }

    public final boolean isReady() {
        return true;
    }

    public final DataEvent createPlayer(ResourceStore store, String url, PlayerListener listener, int flags, String mimeType) throws DrmException {
        MediaPlayback.getInstance().close();
        Preferences config = Application.getInstance().config;
        boolean useDataSource = config.getBoolean("useDataSourcePlayback", false);
        StreamDataSource dataSource = null;
        try {
            dataSource = new StreamDataSource(url, super.context.quality, BaseInputStream.isBuffered(), useDataSource, store);
            Player player = MediaBase.getInstance().openPlayer(dataSource, PlayerFactory.debug, this);
            MediaPlayback.getInstance().attachPlayer(player, url, listener);
            // result[0] is read only after the player has been opened and attached. The finally
            // block clears it on every path, so a later call never sees old bytes.
            return this.result[0] != null ? new DataEvent(mimeType, (byte[]) this.result[0]) : null;
        } catch (Exception e) {
            // On failure the data source is closed and any close error is dropped, so the original
            // error is the one converted and thrown.
            try {
                if (dataSource != null) {
                    dataSource.closeStream();
                }
            } catch (Exception ignored) {
            }
            throw PlayerFactory.toMediaError(e);
        } finally {
            this.result[0] = null;
        }
    }

    public final Object[] getResult() {
        return this.result;
    }

    public final void setContentType(String contentType) {
        // Only the first non-null content type is kept.
        if (this.contentType == null) {
            this.contentType = contentType;
        }
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setPrefetched(boolean prefetched) {
        this.prefetched = prefetched;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }
}
