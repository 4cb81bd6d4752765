/*
 * Adds video to the player screen. showTrack picks up the playback's VideoControl, and refreshInfo
 * sizes and centers the video between the header and the time label. Full screen is toggled by
 * menu commands, by isPlaylistBlocked, or by any key press while in full screen. The control and
 * the full-screen and visibility flags are static, so they persist across instances, and a change
 * of control resets both flags. When the video is visible and clipVideos is on, repaints go around
 * the video rectangle in four strips.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.VideoControl;

public final class VideoPlayerScreen extends PlayerScreen {
	private static VideoControl videoControl;
	private FramePositioningControl framePositioning;
	
	private static boolean fullScreen;
	private boolean needsRepaint;
	
	private static boolean videoVisible;
	
	private boolean ignoreKeyRelease;

	private int displayWidth;
	private int displayHeight;

	private int canvasWidth;
	private int canvasHeight;

	public static final Command2 fullScreenOnCommand = new Command2("player.cmd.fsOn"),
			fullScreenOffCommand = new Command2("player.cmd.fsOff");

	public VideoPlayerScreen(boolean minimal) {
		super(minimal);
	}

	public final void showTrack(StoredRecord song, String url,
			DataEvent firstTube, CommandListener2 errorListener, boolean autoPlay) {
		MediaPlayback player = MediaPlayback.getInstance();

		boolean videoEnabled = false;
		if (player != null) {
			VideoControl control = null;
			// A VideoControl is requested only when checkVideoControl is on or the song is a
			// video; otherwise the control stays null and the video path is off.
			if (Application.getInstance().config.getBoolean(
					"checkVideoControl", false)
					|| song.isVideo()) {
				control = (VideoControl) player.getVideoControl();
			}
			// videoEnabled is set only when the control changes, so initDisplayMode runs once per
			// new non-null control and not again for the same one.
			if (control != videoControl) {
				videoControl = control;
				videoEnabled = videoControl != null;
				fullScreen = false;
				videoVisible = false;
			}
		} else {
			videoControl = null;
			fullScreen = false;
			videoVisible = false;
		}
		// The frame control is fetched again lazily in setPlayerPosition for each track.
		framePositioning = null;

		boolean showVideo = videoControl != null;
		if (showVideo && videoEnabled) {
			try {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
						this);
			} catch (Exception e) {
				Application.reportException(6000, e);
			}
		}
		
		super.showTrack(song, url, firstTube, errorListener, autoPlay);
	}

	public final void refreshInfo() {
		// The track info panel is active only when there is no video.
		trackInfo.active = videoControl == null;
		super.refreshInfo();

		if (videoControl != null) {
			int videoWidth = videoControl.getSourceWidth();
			int videoHeight = videoControl.getSourceHeight();

			canvasWidth = layout.size.width;
			canvasHeight = getVideoMaxHeight();

			boolean upscale = Application.getInstance().config.getBoolean(
					"scaleVideos", false);

			// Video that fits is shown at native size. Otherwise, without scaleVideos, each side
			// is clamped to the canvas on its own. With scaleVideos the aspect ratio is kept: e.g.
			// 320×240 into 240×160 compares 133 with 150, giving 213×160.
			if (videoWidth >= canvasWidth || videoHeight >= canvasHeight) {
				if (!upscale) {
					displayWidth = Math.min(videoWidth, canvasWidth);
					displayHeight = Math.min(videoHeight, canvasHeight);
				} else if (videoWidth * 100 / canvasWidth > videoHeight * 100
						/ canvasHeight) {
					displayWidth = canvasWidth;
					displayHeight = videoHeight * displayWidth / videoWidth;
				} else {
					displayHeight = canvasHeight;
					displayWidth = videoWidth * displayHeight / videoHeight;
				}
			} else {
				displayWidth = videoWidth;
				displayHeight = videoHeight;
			}

			// In full screen the window size and location are left alone; setFullScreen(false)
			// restores them from the values computed here.
			if (!fullScreen) {
				try {
					videoControl.setDisplaySize(displayWidth, displayHeight);
				} catch (Exception e) {
					// If sizing fails, the display is taken to fill the canvas for centering and
					// for a later restore.
					displayWidth = canvasWidth;
					displayHeight = canvasHeight;
					Application.reportException(6001, e);
				}

				videoControl.setDisplayLocation(
						(canvasWidth - displayWidth) / 2, getHeaderBottom()
								+ (canvasHeight - displayHeight) / 2);
			}
			
			// The video is hidden while a side bar is shown.
			videoVisible = !AbstractMidpScreen.getInstance().hasSideBar();
			videoControl.setVisible(videoVisible);
		}
	}

	public final void repaintScreen(boolean flushNow) {
		if (flushNow || videoControl == null || !videoVisible
				|| !Application.getInstance().config.getBoolean("clipVideos", false)) {
			repaint();
			return;
		}
		
		int videoX = videoControl.getDisplayX();
		int videoY = videoControl.getDisplayY();
		int videoWidth = videoControl.getDisplayWidth();
		int videoHeight = videoControl.getDisplayHeight();
		
		Size size = layout.size;
		// Repaints the strips above, below, left and right of the video. serviceRepaints after
		// each one keeps them from merging into one region that covers the video.
		repaint(0, 0, size.width, videoY);
		serviceRepaints();
		int videoBottom = videoY + videoHeight;
		repaint(0, videoBottom, size.width, size.height - videoBottom);
		serviceRepaints();
		
		repaint(0, videoY, videoX, videoHeight);
		serviceRepaints();
		int videoRight = videoX + videoWidth;
		repaint(videoRight, videoY, size.width - videoRight, videoHeight);
		serviceRepaints();
	}
	
	public final void paint(Graphics g) {
		if (fullScreen && videoControl != null && !AbstractMidpScreen.getInstance().hasSideBar()) {
			// In full screen with video and no side bar, the layout is painted once after
			// entering; later paints draw nothing.
			if (needsRepaint) {
				super.paintLayout(g);
				needsRepaint = false;
			}
		}
		else {
			super.paint(g);
		}
	}

	private int getHeaderBottom() {
		Rect headerBounds = header.bounds;
		return headerBounds.y + headerBounds.height;
	}

	private int getVideoMaxHeight() {
		// Space available to the video: from the header's bottom to the time label's top.
		return timeLabel.clip.y - getHeaderBottom();
	}

	public final void resetState() {
		super.resetState();
		videoControl = null;
	}

	public final void onCommand(Object command) {
		if (command != fullScreenOnCommand && command != fullScreenOffCommand) {
			super.onCommand(command);
			return;
		}

		// A full-screen command first brings this screen to the front; all other commands go to
		// the superclass.
		AbstractMidpScreen.getInstance().showDisplayable(this);

		boolean enable = command == fullScreenOnCommand;
		setFullScreen(enable);
	}

	public final boolean isPlaylistBlocked() {
		if (videoControl == null) {
			return false;
		}
		else {
			// With video present, toggles full screen and reports true.
			setFullScreen(!fullScreen);
			return true;
		}
	}

	public final void addMenuItems(Vector list) {
		if (videoControl != null) {
			// The menu offers the opposite of the current full-screen state.
			list.addElement(fullScreen ? fullScreenOffCommand
					: fullScreenOnCommand);
		}
		super.addMenuItems(list);
	}

	private static boolean isKeyBlocked() {
		return false;
	}

	public final void keyPressed(int keyCode) {
		if (fullScreen && videoControl != null
				&& !AbstractMidpScreen.getInstance().hasSideBar()
				&& !isKeyBlocked()) {
			// Any key in full screen only leaves full screen, and the matching release is
			// swallowed through ignoreKeyRelease.
			setFullScreen(false);
			ignoreKeyRelease = true;
			return;
		}

		super.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		if (ignoreKeyRelease) {
			ignoreKeyRelease = false;
			return;
		}

		super.keyReleased(keyCode);
	}

	private void setFullScreen(boolean enable) {
		if (fullScreen == enable) {
			return;
		}

		try {
			// fullScreen changes only after setDisplayFullScreen succeeds; an exception leaves the
			// flag as it was.
			videoControl.setDisplayFullScreen(enable);
			fullScreen = enable;
			if (enable) {
				// Entering full screen marks one layout repaint for paint.
				needsRepaint = true;
				return;
			}

			// Leaving full screen restores the centered window computed in refreshInfo.
			videoControl.setDisplaySize(displayWidth, displayHeight);
			videoControl
					.setDisplayLocation((canvasWidth - displayWidth) / 2,
							getHeaderBottom()
									+ (canvasHeight - displayHeight) / 2);
		} catch (Exception e) {
			Application.reportException(6002, e);
		}
	}

	public final void setPlayerPosition(long mediaTime) {
		try {
			// The frame control is fetched once per track. Seeking is by frame when time maps to
			// one; a -1 frame, a missing control or an exception falls back to the superclass's
			// time seek.
			if (framePositioning == null) {
				MediaPlayback player = MediaPlayback.getInstance();
				if (player != null) {
					framePositioning = (FramePositioningControl) player
							.getFramePositioningControl();
				}
			}
			if (framePositioning != null) {
				int frame = framePositioning.mapTimeToFrame(mediaTime);
				if (frame != -1) {
					framePositioning.seek(frame);
					return;
				}
			}
		} catch (Exception e) {
			Application.reportException(6003, e);
		}
		super.setPlayerPosition(mediaTime);
	}

	public final void refreshTrackView() {
		super.refreshTrackView();
		
		if (videoControl != null && !AbstractMidpScreen.getInstance().hasSideBar()) {
			// With no side bar, the video is visible only while currentTrack is null.
			videoVisible = currentTrack == null;
			videoControl.setVisible(videoVisible);
		}
	}
	
	public final void sizeChanged(int w, int h) {
		if (videoControl != null) {
			// Visibility is recomputed from the side bar's presence before the superclass handles
			// the resize.
			videoVisible = !AbstractMidpScreen.getInstance().hasSideBar();
			videoControl.setVisible(videoVisible);
		}
		super.sizeChanged(w, h);
	}
	
	public final void setStateIcon(int speed, boolean repeat) {
		super.setStateIcon(speed, repeat);
	}
}
