/*
 * Plays a URL through the shared MediaPlayback on its own thread. State moves from stopped to
 * starting in startPlayback, to playing once run finishes opening, and back to stopped on stop,
 * end of media or error. The listener gets onHide before opening, scheduleRepaint once playing,
 * and onShow when a started playback ends. Video stays hidden until setVideoRect sizes and shows
 * it; errors accumulate in errorCount and lastError until resetErrors.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Thread based player that uses callback for termination.
 */
public final class RtspPlayer implements Runnable, PlayerListener {
	private String url;
	private Displayable display;
	private VideoItem2 listener;
	private VideoControl videoControl;

	/**
	 * Stay -1 until a video control reports the source size.
	 */
	public int videoWidth = -1;
	public int videoHeight = -1;

	private int state = STATE_STOPPED;
	private static final int STATE_STOPPED  = 0;
	private static final int STATE_STARTING = 1;
	private static final int STATE_PLAYING = 2;

	public int errorCount = 0;
	public String lastError;

	/**
	 * Initialize the player object.
	 *
	 * @param url resource to play.
	 * @param display for video rendering (can be null!).
	 * @param listener to notify about playback status changes.
	 */
	public RtspPlayer( String url, Displayable display, VideoItem2 listener ) {
		this.url = url;
		this.display = display;
		this.listener = listener;

		Application.logInfo("RTSP display: " + display);
	}

	public final synchronized void startPlayback() {
		// Repeated starts are ignored while starting or playing, so only one opening thread runs
		// at a time.
		if( (state == STATE_STARTING) || (state == STATE_PLAYING) ) return;

		state = STATE_STARTING;
		Application.logInfo("start RTSP");

		new Thread(this).start();
	}

	public final synchronized void stopPlayback() {
		if( (state == STATE_STARTING) || (state == STATE_PLAYING) ) {
			// If this stop arrives while run is still opening, run later sees the state is no
			// longer starting and releases again.
			releaseResources();
			state = STATE_STOPPED;

			if( listener != null ) listener.onShow();
		}
	}

	private void releaseResources() {
		if( videoControl != null ) {
			videoControl.setVisible(false);
			videoControl = null;
		}

		Application.logInfo("RTSP shutdown");
		MediaPlayback.getInstance().close();
	}

	public final void resetErrors() {
		errorCount = 0;
		lastError = null;
	}

	public final boolean isStarting() {
		return (state == STATE_STARTING) ? true : false;
	}

	public final boolean isPlaying() {
		return (state == STATE_PLAYING) ? true : false;
	}

	public final void run() {
		MediaPlayback player = MediaPlayback.getInstance();

		try {
			// Hides the listener's items before opening; onShow restores them later.
			if( listener != null ) listener.onHide();

			// Open
			player.open(url, this);

			if( display != null ) {
				videoControl = (VideoControl)player.getVideoControl();

				if( videoControl != null ) {
					// Video renders directly into the display but is kept hidden and not full
					// screen until setVideoRect runs.
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, display);

					videoWidth = videoControl.getSourceWidth();
					videoHeight = videoControl.getSourceHeight();

					videoControl.setVisible(false);
					videoControl.setDisplayFullScreen(false);
				}
			}
			Application.logInfo("is RTSP " + (videoControl != null ? "video" : "audio"));
			if(videoControl != null) Application.logInfo("size: " + videoWidth + "x" + videoHeight);

			// Set under the object lock, and only if playback was not stopped while opening.
			synchronized( this ) {
				if( state != STATE_STARTING ) {
					releaseResources();
					return;
				}
				state = STATE_PLAYING;
			}

			if( listener != null ) listener.scheduleRepaint();
		}
		catch( Exception ex ) {
			errorCount++;
			lastError = ex.toString();
			Application.reportException(5400, ex);

			// Cleanup on error
			releaseResources();

			// Only a start that was not already stopped returns to stopped and notifies, so onShow
			// is not sent twice.
			if( state == STATE_STARTING) {
				state = STATE_STOPPED;

				if(listener != null) listener.onShow();
			}
		}
	}

	public final void playerUpdate( Player p, String message, Object info ) {
		// Compares by reference with the PlayerListener constants.
		if( message == PlayerListener.END_OF_MEDIA ) {
			// The previous state lets onShow fire only if playback had not already been stopped.
			int previousState = state;
			state = STATE_STOPPED;
			releaseResources();

			// Restore items removed when started to play
			if((listener != null) && (previousState != STATE_STOPPED)) listener.onShow();

			return;
		}

		if( message == PlayerListener.ERROR ) {
			errorCount++;
			// A null info yields the text null.
			lastError = "" + info;
			Application.reportMessage(5403, lastError);

			int previousState = state;
			state = STATE_STOPPED;
			releaseResources();

			if((listener != null) && (previousState != STATE_STOPPED)) listener.onShow();
		}
	}

	public final synchronized void setVideoRect( int x, int y, int width, int height ) {
		// Does nothing for audio-only playback or before opening has created the video control.
		if( videoControl == null ) return;

		Application.logInfo("set video rect: " + x + " " + y + " " + width + " " + height);

		try {
			videoControl.setDisplaySize(width, height);
			videoControl.setDisplayLocation(x, y);
			videoControl.setVisible(true);
		}
		catch( Exception ex ) {
			Application.reportException(5401, ex);
		}
	}

	public final boolean hasVideo() {
		return (videoControl != null) ? true : false;
	}
}
