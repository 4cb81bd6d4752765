import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class ListScreen extends MediaTask implements PlayerListener, Runnable, DownloadListener {
	
	// Optional info
	private InputListener parent;
	private String url;
	private String title;
	private String description;
	private String fileExtension;
	private int previewDuration = -1;
	private int fallbackLength = -1;
	private boolean background;
	private boolean backNotified;
	private boolean closed;
	private String tempFile;
	private InputStream inputStream;
	private byte[] streamKey;
	private String mimeType = "audio/aac";
	private DownloadListener delegate;
	
	// Network level
	private HttpConnection2 connection;
	
	// Media level
	private DownloadStream streamPlayer;
	private int playerState = Player.UNREALIZED;
	private int playerPrevState = Player.UNREALIZED;
	
	// Init
	public ListScreen (InputListener parent, String url, String title, String desc, String type,
			int length, int defaultLength) {
		this.parent = parent;
		this.url = url;
		this.title = title;
		description = desc;
		fileExtension = type;
		previewDuration = length;
		fallbackLength = defaultLength;
	}
	
	// Stop playback and start loading in the background
	public final void start () {
		// Current playback is closed before the background thread starts the new download.
		MediaPlayback.getInstance().close();
		new Thread(this).start();
	}
	
	// Handle network download, show player, then play sound
	public final void run () {
		// Show the preview progress screen
		delegate = AbstractMidpScreen.getInstance().createEntry(parent,
				Application.getString("previewPage.title"),
				title, description, true, shouldPlayWhilePreview());
		
		// Run actual download
		connection = new HttpConnection2();
		connection.request(url, new ResourceCallback() {
			public final void onStreamLoaded (InputStream in, int streamLength, String unusedType) {
				startPlaybackOf(ListScreen.this, in, streamLength);
			}
			public final void onError (int code, String message) {
				showErrorOf(ListScreen.this, message + " (" + code + ")");
			}
		}, false, Preferences.getConnectionOptions());
	}
	
	// Stops loading and playback and releases resources
	public final void release () {
		// Calling this again does nothing, because the closed flag is set on the first call.
		if (closed) { // already closed
			return;
		}
		closed = true;
		
		// Stop player in response to this screen going away
		if (!background) {
			MediaPlayback.getInstance().close();
		}
		
		// Cancel pull write from network to disk
		if (streamPlayer != null) {
			streamPlayer.closeStreams(true);
			streamPlayer = null;
		}
		
		// Cancel pull read from disk to media player
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				// Ignore
			}
			inputStream = null;
		}
		
		// Cancel remote connection
		if (connection != null) {
			connection.close();
			connection = null;
		}
		
		// Delete temp file
		if (tempFile != null) {
			try {
				ResourceStore source = Application.getInstance().createSource(tempFile);
				if (!source.isReadOnly()) {
					throw new IOException();
				}
			} catch (Exception e) {
				Application.reportFailure(293, e, tempFile);
			}
		}
		
		// Stop player
		MediaPlayback.getInstance().close();
		delegate = null;
		parent = null; // release ref
	}
	
	private static boolean shouldPlayWhilePreview () {
		return Application.getInstance().config.getBoolean("playWhilePreview", true);
	}
	
	// Download is complete
	private void startPlayback (InputStream in, int contentLength) {
		try {
			// -1 means the length is unknown. The caller's default length is used only in that
			// case.
			if (fallbackLength != -1 && contentLength == -1) {
				contentLength = fallbackLength;
			}
			
			// We always deal with encrypted contents
			String className = getClass().getName();
			// The same key wraps both the network stream written to disk and the stream read back
			// for the player. Both wraps must use this value.
			streamKey = (className + System.currentTimeMillis()).getBytes();
			MediaBase base = MediaBase.getInstance();
			in = base.wrapStream(in, BaseInputStream.isBuffered(), streamKey);

			// Detect MIME type now
			int preferredSize = 4000;
			String ext = fileExtension;
			if (ext == null) {
				// Without a given type, the extension is taken from the last '.' in the URL, dot
				// included, with any query cut off. For example, "x/a.mp3?s=1" gives ".mp3".
				int pos = url.lastIndexOf('.');
				if (pos > 0) {
					ext = url.substring(pos, url.length());
					int pos2 = ext.indexOf('?');
					if (pos2 != -1) {
						ext = ext.substring(0, pos2);
					}
				}
			}
			if (ext != null) {
				ContentTypes types = ContentTypes.getInstance();
				String type = types.getMimeType(ext);
				if (type == null) {
					throw new Exception("File extension " + ext + " not supported by player");
				}
				mimeType = type;
				preferredSize = ContentTypes.getPreferredBufferSize(mimeType);
			}
			
			// File management
			this.tempFile = Preferences.createTempFilePath();
			// With no temp path nothing is downloaded, and only an error is shown.
			if (tempFile == null) {
				showError(Application.getString("previewTen"));
				return;
			}
			
			// Pull approach from network: write to disk
			Preferences store = Application.getInstance().config;
			int min = store.getInt("preview.preload.minSize", 40 * 1000);
			int max = store.getInt("preview.preload.maxSize", 100 * 1000);
			// The preload window must hold at least two buffers and max must be at least min. For
			// example, preferredSize 30000 gives min 60000 and max 100000 with the default
			// settings.
			min = Math.max(min, 2 * preferredSize);
			max = Math.max(max, min);
			streamPlayer = new DownloadStream(in, this.tempFile, contentLength,
					preferredSize, this, min, max, !shouldPlayWhilePreview());
			if (streamPlayer != null) {
				streamPlayer.download();
			}
			
			// Preview duration, from the settings if not given
			int packageLength = previewDuration;
			if (packageLength == -1) {
				packageLength = store.getInt("preview.duration", 30);
			}
			MediaPlayback.getInstance().setFallbackDuration(packageLength);
			
			// Player: pull or asset-based approach from disk
			if (!closed && streamPlayer != null) {
				inputStream = base.wrapStream(streamPlayer.getInputStream(), BaseInputStream.isBuffered(), streamKey);
				MediaPlayback.getInstance().open(inputStream, mimeType, this, contentLength);
			}
		} catch (DrmException e) {
			Application.reportException(291, e);
			showError(Application.getString("err." + e.code));
		} catch (Throwable t) {
			Application.reportException(292, t);
			String msg = Application.hasKey("err.preview.anyErr")
					? (Application.getString("err.preview.anyErr") + "(" + t + ")") : t.toString();
			showError(msg);
		}
	}
	
	// Player state
	public final void playerUpdate (Player player, String state, Object data) {
		if (state == PlayerListener.END_OF_MEDIA || state == PlayerListener.ERROR) {
			// backNotified makes sure onBack is sent at most once across end, error and download
			// failure.
			if (parent != null && !backNotified) {
				backNotified = true;
				parent.onBack();
			}
		} else if (state == PlayerListener.STARTED) {
			playerState = Player.STARTED;
		} else if (state == PlayerListener.STOPPED) {
			playerState = Player.PREFETCHED;
		} else if (state == PlayerListener.DEVICE_UNAVAILABLE) {
			// The state before the interruption is remembered, so playback resumes only if it was
			// playing.
			playerPrevState = playerState;
			MediaPlayback.getInstance().pause();
		} else if (state == PlayerListener.DEVICE_AVAILABLE) {
			if (playerPrevState == Player.STARTED) {
				MediaPlayback.getInstance().play();
			}
		}
	}
	
	// Download progress
	public final void setProgress (int index, int max, int error, int instruction, boolean cont) {
		// Keep latest background state but do not change internals
		background = cont;
		
		// Call delegate if required
		if (delegate != null) {
			delegate.setProgress(index, max, error, instruction, cont);
		}
		
		// On a download error close the preview and go back
		if (streamPlayer.writerError != null || streamPlayer.streamError != null
				|| streamPlayer.readError != null) {
			// Go back to prior screen if required
			InputListener temp = parent;
			release();
			if (temp != null && !backNotified) {
				backNotified = true;
				temp.onBack();
			}
		}
	}
	
	// Download ready
	public final void setItem (DataEvent caption) {
		// Delegate as required
		if (delegate != null) {
			delegate.setItem(caption);
		}
	}
	
	public final void setCallback (StoredRecord item) {
		if (delegate != null) {
			delegate.setCallback(item);
		}
	}
	
	// UI errors
	private void showError (String text) {
		if (parent != null) {
			AbstractMidpScreen.getInstance().postMessage(
					Application.getString("err.title.preview"),
					text, null, Command2.errorOkCmd, parent);
		}
	}
	
	public static void startPlaybackOf (ListScreen self, InputStream param1, int param2) {
	      self.startPlayback(param1, param2);
	}
	
	public static void showErrorOf (ListScreen self, String param1) {
	      self.showError(param1);
	}
}
