/*
 * Starts playback for a stored record. Meta URL entries open by address; others open an input
 * stream from the store and pass it to MediaPlayback with its type and length. The stream is kept
 * until release closes it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.PlayerListener;

public final class StreamPlayer extends PlayerFactory {
	private InputStream stream;

	public StreamPlayer(StoredRecord record) {
		super(record);
	}

	public final void release() {
		if(this.stream != null) {
			try {
				this.stream.close();
			} catch (IOException e) {
				return;
			} finally {
				// Clears the field even when close throws, so release does not close the same
				// stream twice.
				this.stream = null;
			}

		}
	}

	public final boolean isReady() {
		return false;
	}

	public final DataEvent createPlayer(ResourceStore store, String contentType, PlayerListener listener, int length, String name) throws DrmException {
		BaseEntry entry = super.context;
		try {
			DataEvent event = entry.createSource();
			MediaPlayback playback = MediaPlayback.getInstance();
			// Meta URL entries play from their base URL, so no stream is opened or held.
			if(entry.isMetaUrl()) {
				playback.open(entry.getBaseUrl(), listener);
			} else {
				this.stream = store.openInput();
				playback.open(this.stream, contentType, listener, length);
			}

			return event;
		} catch (Exception e) {
			// On failure, any opened stream is closed and errors from that close are ignored.
			if(this.stream != null) {
				try {
					this.stream.close();
				} catch (Exception closeError) {
				}
			}

			// Every exception leaves as the media error that PlayerFactory.toMediaError builds
			// from it.
			throw PlayerFactory.toMediaError(e);
		}
	}
}
