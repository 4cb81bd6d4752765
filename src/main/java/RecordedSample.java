/*
 * A screen that plays a recorded sample through an MMAPI Player and shows elapsed and total time
 * with a progress bar, swapping the play button for a pause button while playing. play either
 * toggles an existing player or creates one from the URL. setPlaying is where the playing flag,
 * buttons, label and ticker thread are updated together. While playing, the ticker calls refresh
 * every updateInterval milliseconds, which reruns setPlaying(true) to redraw the time.
 * END_OF_MEDIA closes the player and ends the ticker.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class RecordedSample extends LabeledScreen implements PlayerListener {
	private CommandListener2 listener = null;
	private ButtonWidget playButton, pauseButton;
	private LabelItem2 timeLabel;
	private ProgressBar progressBar;
	/**
	 * Total time in microseconds, used when the player reports a duration of -1.
	 */
	private long durationHint;
	private Player player = null;
	private ProgressTicker progressTicker = null;
	/**
	 * Milliseconds between ticker refreshes.
	 */
	private long updateInterval = 500;
	public boolean playing = false;

	public final void relayout() {
		super.relayout();
		Rect r = progressBar.clip;
		// The bar is stretched to the screen width less an equal margin on each side: x 10 on a
		// 240-wide screen gives width 220.
		r.width = getScreenSize().width - r.x * 2;
		progressBar.clip = r;
	}

	public RecordedSample(CommandListener2 listener, long duration) {
		super(Application.getString("shazam.title"), Application.getString("shazam.msg.uploadOrPlay"), null, 
			  (TextStyle) SkinRegistry.getInstance().getSkinOrDefault("page.streaming", "page.message"));
		this.listener = listener;
		this.durationHint = duration;

		timeLabel = new LabelItem2(skin, "", -1);
		timeLabel.loadFont("smallPlainFont");
		// The label stays inactive until setPlaying finds a player.
		timeLabel.setEnabled(true); timeLabel.active = false;

		ProgressBarItem progressStyle = (ProgressBarItem) SkinRegistry.getInstance().getSkin("streaming.progressBar");
		progressBar = new ProgressBar(progressStyle); progressBar.active = false;

		SkinRegistry root = SkinRegistry.getInstance();
		// Both buttons send playCmd, so the listener gets the same command whether playing or
		// paused; only the play button is added here.
		playButton = new ButtonWidget(root.getSkin("shazam.image.Play"), RecordScreen.playCmd, 8);
		pauseButton = new ButtonWidget(root.getSkin("shazam.image.Pause"), RecordScreen.playCmd, 8);
		playButton.setVisible(true); playButton.selected = true; playButton.setAlignment(1);
		pauseButton.selected = true; pauseButton.setAlignment(1);

		addItem(new SpacerItem(8));		
		addItem(timeLabel);
		addItem(progressBar);
		addItem(playButton);
		addCommand(PlaylistScreen2.backCmd, true);
		addCommand(RecordScreen.uploadCmd, false);
		setListener(listener);
	}

	public final void goBack() {
		listener.onCommand(RecordScreen.playCmd);
	}

	public final void play(String url, String ct) {
		// With an existing player, url and ct are ignored. A started player is stopped (pause) and
		// any other state restarts it. A failed stop or start drops the player so the next call
		// creates a new one.
		if (player != null) {
			int s = player.getState();
			if (s == Player.STARTED) {
				try {
					player.stop();
				} catch (final Exception ex) {
					Application.reportException(451351, ex);
					player = null;
				}
				
				setPlaying(false);
				return;
			} 
			try {
				player.start();
			} catch (final Exception ex) {
				Application.reportException(4351136, ex);
				player = null;
				setPlaying(false);
				return;
			}
			setPlaying(true);
			return;
		}
		
		try {
			if (player != null) player.stop();
			// The player reads from an input opened on the URL, with ct as its content type.
			player = Manager.createPlayer(Application.getInstance().createSource(url).openInput(), ct);
			player.addPlayerListener(this);
			player.start();

			final VolumeControl vc = (VolumeControl) ((Controllable)player).getControl("VolumeControl");
			// Volume is set to the top of the 0 to 100 range when the control exists.
			if (vc != null) vc.setLevel(100);

			setPlaying(true);
		} catch (final Exception ex) {
			// A failure is only reported; playing and the buttons stay as they were.
			Application.reportException(756382535, ex);
		}
	}

	public final void playerUpdate(Player player, String event, Object e) {
		if (event == PlayerListener.END_OF_MEDIA) {
			// The player is cleared before setPlaying, so the time label and bar become inactive.
			this.player.close();
			this.player = null;
			setPlaying(false);
		}
	}

	/**
	 * Closes the player and ends the ticker without calling setPlaying, so buttons and labels stay
	 * as they are.
	 */
	public final void stop() {
		if (player != null) {
			if (player.getState() != Player.CLOSED) 
				player.close();
			player = null;
		}
		cancelTicker();
	}

	private void setPlaying(boolean playing) {
		final boolean active = (player != null);
		boolean resized = false;
		// A relayout is needed when the playing flag changes or when the label's active state must
		// follow whether a player exists; on the first play, false becomes true and the pause
		// button replaces the play button.
		if (playing != this.playing) {
			this.playing = playing;
			resized = true;
		} else if (timeLabel.active != active) {
			resized = true;
		}
		timeLabel.active = active;
		progressBar.active = active;

		if (resized) {
			if (playing) {
				removeItem(playButton);
				if (!contains(pauseButton)) addItem(pauseButton);
			} else {
				if (!contains(playButton)) addItem(playButton);
				removeItem(pauseButton);
			}
		}

		if (playing) {
			startTicker();
			// Media time is in microseconds, so 75,500,000 becomes 75 seconds.
			final int t = (int) (player.getMediaTime() / 1000000);
			final long d = player.getDuration();
			// A duration of -1 means unknown, so durationHint is used.
			final long total = (d != -1) ? d : durationHint;
			final int total2 = (int) (total / 1000000);
			timeLabel.text = "" + AbstractMidpScreen.formatTime(t) + " / " + AbstractMidpScreen.formatTime(total2);
			progressBar.setProgress(t, total2);
		} else {
			cancelTicker();
		}

		// Relayout only when items changed; repaint on every call.
		if (resized) relayout();
		repaint();
	}

	/**
	 * Called from the ticker thread; startTicker inside setPlaying sees the existing ticker and
	 * starts no second thread.
	 */
	public final void refresh() {
		setPlaying(true);
	}

	private void cancelTicker() {
		// Only asks the thread to stop and forgets it; the thread ends after its current sleep.
		if (progressTicker != null) {
			progressTicker.requestStop();
			progressTicker = null;
		}
	}

	private void startTicker() {
		if (progressTicker == null) {
			progressTicker = new ProgressTicker(this);
			new Thread(progressTicker).start();
		}
	}

	/**
	 * Static accessor read by ProgressTicker between refreshes.
	 */
	public static long getUpdateInterval(RecordedSample c) {
		return c.updateInterval;
	}
}
