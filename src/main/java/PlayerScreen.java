/*
 * A MIDP canvas that acts as a media player screen. open builds skinned controls and lays them out
 * against the skin's background page: a button bar, previous/next/play/pause buttons, a progress
 * slider, a time label and track info. paint then draws either the player view or, while a
 * playlist entry is being previewed, a separate playlist view. Key and soft-key input flows
 * through handleKey, handleAction and onCommand, which passes unknown commands to the listener
 * given to open or showTrack. A PlayerUpdater thread started by startUpdateThread calls
 * updateControls in a loop to follow play state, position and header text. open must run before
 * the layout and info methods, which use the fields it sets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public class PlayerScreen extends Canvas implements CommandListener2, Paintable {
	/**
	 * Used for both the player header and the playlist header, each styled with the page style.
	 */
	public static RowItem createRowItem(TextStyle titleStyle) {
		return new RowItem(titleStyle);
	}

	/**
	 * Menu entries that switch the cover view on and off; onCommand handles them itself and never
	 * forwards them to the listener.
	 */
	private static final Command2 scoOnCommand = new Command2("player.cmd.scoOn");
	private static final Command2 scoOffCommand = new Command2("player.cmd.scoOff");
	public RowItem header;

	public TrackInfo trackInfo;

	/**
	 * Extra options-menu entries, appended after the default key in onCommand; addExtraItem keeps
	 * nulls and duplicates out.
	 */
	private final Vector extraItems = new Vector(0);

	public ImagePage layout;

	/**
	 * Controls that the cover view replaces; paint draws them only while showPlaylist is false.
	 */
	private Vector hiddenControls = new Vector();

	/**
	 * Controls painted in every player-view paint, in insertion order; handleKey and
	 * clearSelection also scan this list for buttons.
	 */
	private Vector visibleControls = new Vector();
	/**
	 * Set while the cover view is on, during which paint draws the fitted cover image instead of
	 * the hidden controls.
	 */
	private boolean showPlaylist;
	/**
	 * Cover image fitted to the info area, created lazily in paint and reused; releaseTrackInfo
	 * frees it whenever the cover view is turned off, a new track is shown or the size changes.
	 */
	private DataEvent pendingUpdate;

	private CommandListener2 listener;

	private PlayerUpdater updateThread;

	private ScrollingBanner animation;

	/**
	 * Milliseconds PlayerUpdater sleeps between cycles; open raises it from 100 to 250.
	 */
	private long refreshDelay = 100;

	/**
	 * Deadline after which updateControls refreshes the track info views again; each refresh moves
	 * it 500 ms ahead.
	 */
	private long lastRedraw;

	/**
	 * Time until which PlayerUpdater shows the volume text, set to now plus volumeShowDuration
	 * after a volume command.
	 */
	private long lastInteraction;

	private long volumeShowDuration = 1000;

	public TextStyle playerPage;

	private Object defaultKey;

	private Image pausePlayIcon;

	
	/**
	 * Set by setPrefetching. While true, onCommand ignores everything, and handleAction runs only
	 * the playlist-browse commands. It starts true, so other commands go nowhere until
	 * setPrefetching(false).
	 */
	private boolean paused = true;

	private int lastKeyCode;

	private long keyDownTime;

	private int keyRepeatCount;
	
	/**
	 * Cleared once seekAdjust has moved the position during a hold, so that releaseButton then
	 * skips the button's normal action.
	 */
	private boolean seekFirstStep = true;

	/**
	 * Latched when the keyguard hold threshold is passed, so the lock setup runs once per hold;
	 * keyPressed clears it.
	 */
	private boolean keyguardActive;

	private boolean fullScreenMode;

	/**
	 * From "player.usePLSongSel"; when set, the up/down keys and the configured hard keys browse
	 * the playlist instead of changing the volume.
	 */
	private boolean plNavEnabled;

	private Playlist playlistSource;

	/**
	 * Playlist entry being previewed; null means the normal player view. paint and paintFastNav
	 * clear it once titleShowUntil has passed.
	 */
	public StoredRecord currentTrack;

	private long titleShowUntil = 0;

	/**
	 * Built lazily by buildPlaylist on the first preview paint; sizeChanged sets it back to null
	 * so it is rebuilt for the new size.
	 */
	private Vector playlistControls;

	private RowItem playlistHeader;

	private ActionItem playlistName;

	private TrackInfo playlistInfo;

	private ButtonWidget playlistPlayButton;

	/**
	 * Internal commands used only between handleKey and handleAction for playlist browsing; they
	 * never reach the listener.
	 */
	private static final Command2 nextKeyCommand = new Command2("player.pl.next");
	private static final Command2 prevKeyCommand = new Command2("player.pl.prev");
	private static final Command2 playKeyCommand = new Command2("player.pl.play");

	private Image repeatIcon;

	private Image shuffleIcon;

	
	public boolean repeatFlag;

	/**
	 * Read once, when the class loads. Mode 1 on a canvas at least 240 px wide turns off
	 * showSoftKeys, which hides the cover-view option.
	 */
	private static int playerLayoutMode = Application.getInstance().config.getInt("playerLayoutMode", 0);
	private static boolean centerButtons = Application.getInstance().config.getBoolean("centerPlayerButtons",
			false);

	private boolean showSoftKeys = true;

	/**
	 * When present, soft-key commands are drawn and dispatched by this canvas itself instead of
	 * through the platform command list.
	 */
	private SoftKeyBar softKeyBar;

	/**
	 * Priority for each new ITEM command; it increases by one per command created.
	 */
	private int commandIndex = 1;

	private CommandDispatcher commandHandler;

	/**
	 * The single options command currently shown and the key it was made from; setCommandKey swaps
	 * both together.
	 */
	private Command currentCommand;

	private Object currentCommandKey;

	/**
	 * All LCDUI commands go through a CommandDispatcher that maps each Command back to the key
	 * object it was made from.
	 */
	public PlayerScreen(boolean fullScreen) {
		super();
		fullScreenMode = fullScreen;

		commandHandler = new CommandDispatcher(this);
		setCommandListener(commandHandler);

		if (playerLayoutMode == 1 && getWidth() >= 240) {
			showSoftKeys = false;
		}
	}

	/**
	 * Creates an LCDUI Command for a key object and registers it in commandHandler so
	 * commandAction can map it back. It shows the command on the drawn soft-key bar (followed by a
	 * repaint) or through Canvas.addCommand. A leading "<B>" is stripped, so "<B>Options" becomes
	 * "Options". soft gives a BACK command with priority 0; otherwise it is an ITEM with the next
	 * priority. Returns null if the handler or the key is missing.
	 */
	private Command makeCommand(Object method, boolean soft) {
		if (commandHandler == null || method == null) { return null; }
		String title = Command2.textOrShortOf(method);
		if (title.startsWith("<B>")) {
			title = title.substring(3, title.length());
		}

		Command command;
		if (soft) {
			command = new Command(title, Command.BACK, 0);
		} else {
			command = new Command(title, Command.ITEM, commandIndex++);
		}
		commandHandler.addCommand(command, method);
		if (softKeyBar != null) {
			softKeyBar.addCommand(command);
			repaint();
		} else {
			super.addCommand(command);
		}
		return command;
	}

	/**
	 * Replaces the options command with one for key. Passing the same object again does nothing,
	 * so repeated showTrack calls do not stack commands.
	 */
	private void setCommandKey(Object key) {
		if (currentCommandKey == key) { return; }
		if (softKeyBar != null) {
			softKeyBar.removeCommand(currentCommand);
			repaint();
		} else {
			super.removeCommand(currentCommand);
		}
		currentCommand = makeCommand(key, false);
		currentCommandKey = key;
	}

	/**
	 * Ignores commands added from outside; this class adds its own through super.addCommand in
	 * makeCommand.
	 */
	public void addCommand(Command cmd) {}

	public final void setDefaultKey(Object key) {
		defaultKey = key;
	}

	/**
	 * Fetches the skins, adopts the shared soft-key bar and creates the back and options commands.
	 * It then builds and registers the controls and lays them out. The order of addControl calls
	 * sets the paint order within each list.
	 */
	public final void open(Object action, CommandListener2 listener) {
		SkinRegistry styles = SkinRegistry.getInstance();
		TextStyle playerStyle = (TextStyle) styles.getSkin("page.player");
		playerPage = playerStyle;
		if (softKeyBar == null) {
			softKeyBar = AbstractMidpScreen.getInstance().getSettings();
		}
		if (softKeyBar != null) {
			// Full-screen Canvas mode, so that the soft-key bar drawn by this class occupies the
			// bottom strip.
			setFullScreenMode(true);
		}

		this.listener = listener;

		makeCommand(action, true);
		currentCommandKey = Command2.jukeboxOptionsCmd;
		currentCommand = makeCommand(currentCommandKey, false);

		refreshDelay = 250;

		ImageHolder background = (ImageHolder) styles.getSkin("player.image.background");
		ImagePage sky = new ImagePage(background.image, playerStyle.year, getScreenSize());
		layout = sky;

		Settings barSpec = (Settings) styles.getSkin("player.image.buttonBackground");
		buttonBar = new ImageSprite(ImageCache.loadImage(barSpec.title));
		// Added first, so the bar is painted underneath the buttons.
		addControl(buttonBar, false);
		prevButton = new ButtonWidget(styles.getSkin("player.image.previous"), Command2.previousSongCmd,
				Canvas.LEFT);
		nextButton = new ButtonWidget(styles.getSkin("player.image.next"), Command2.nextSongCmd, Canvas.RIGHT);
		playButton = new ButtonWidget(styles.getSkin("player.image.Play"), Command2.playerPlayCmd, Canvas.FIRE);
		pauseButton = new ButtonWidget(styles.getSkin("player.image.Pause"), Command2.pauseCmd, Canvas.FIRE);
		progressSlider = new ProgressSlider(styles.getSkin("player.slider"));
		// updatable: PlayerUpdater shows the volume in it after a change
		timeLabel = new LabelItem(styles.getSkin("player.mediaTime"),
				2, true);

		// Play and pause share one position; updateControls keeps exactly one of them enabled and
		// active.
		addControl(pauseButton, false);
		addControl(playButton, false);
		addControl(prevButton, false);
		addControl(nextButton, false);
		addControl(progressSlider, true);
		addControl(timeLabel, true);

		// The screen starts with play offered and pause disabled.
		pauseButton.setEnabled(false);
		pauseButton.active = false;

		RecordEntry title = (RecordEntry) styles.getSkin("SDAtitle");
		header = createRowItem(playerStyle);
		header.setText(Application.getString("player.title.stopped"));
		header.setIcons(ImageCache.loadImage(title.name), ImageCache
				.loadImage(title.version), title.width, title.height);

		TextStyle2 artistStyle = (TextStyle2) styles.getSkin("player.artist");
		TextStyle2 songStyle = (TextStyle2) styles.getSkin("player.title");
		TextStyle2 albumStyle = (TextStyle2) styles.getSkin("player.album");
		TextStyle2 drmInfoStyle = (TextStyle2) styles.getSkin("player.license");

		trackInfo = new TrackInfo(playerStyle, artistStyle, songStyle, albumStyle, drmInfoStyle,
				showTitleFirst());

		// Turns the cover view off and drops any fitted cover before trackInfo is registered.
		showPlaylist = false;
		releaseTrackInfo();
		addControl(trackInfo, true);

		// Images shown on previous/next while a skip is pending; updateControls removes them once
		// the state reads 2.
		prevIcon = ImageCache.loadImage("/player_prev_doing.png");
		nextIcon = ImageCache.loadImage("/player_next_doing.png");

		layoutControls();

		// The fast-navigation side panel exists only in full-screen mode.
		if (fullScreenMode && fastNavPanel == null) {
			fastNavPanel = new PlayerPanel(showTitleFirst());
		}

		Preferences prefs = Application.getInstance().config;
		plNavEnabled = prefs.getBoolean("player.usePLSongSel", true);
		// Starts without a preview; refreshTrackView then clears the panel's list cover.
		currentTrack = null;
		refreshTrackView();
	}

	private void releaseTrackInfo() {
		if (pendingUpdate != null) {
			pendingUpdate.release();
			pendingUpdate = null;
		}
	}

	/**
	 * Refreshes the preview text for currentTrack, either in the side panel's list (list true) or
	 * in the playlist view (list false). It forces the work when that target was just built, and
	 * otherwise returns early unless force is set. The text is "position/size name": the third of
	 * 12 entries in a playlist whose display text is "Rock" gives "3/12 Rock". If the track is not
	 * found, only the name remains, or an empty string when the source is not a SettingItem. It
	 * relies on playlistSource having been set by seekStep.
	 */
	private void updateTrackInfo(boolean force, boolean list) {
		String source = "";
		if (list) {
			if (fullScreenMode) {
				if (fastNavPanel != null && fastNavPanel.initListIfNeeded()) {
					force = true;
				}
			}
		} else {
			if (playlistControls == null) {
				buildPlaylist();
				force = true;
			}
		}

		if (!force) { return; }

		if (playlistSource instanceof SettingItem) {
			SettingItem sp = (SettingItem) playlistSource;
			source = sp.getDisplayText();
		}
		int pos = playlistSource.indexOf(currentTrack);

		if (pos != -1) {
			source = (pos + 1) + "/" + playlistSource.size2() + " " + source;
		}

		if (list) {
			if (fullScreenMode) {
				if (fastNavPanel != null) {
					fastNavPanel.updateList(source, currentTrack, playerLayoutMode,
							getScreenSize());
				}
			}
		} else {
			updatePlaylistText(source);
		}
	}

	/**
	 * Builds the playlist-view controls. The background page and button bar are shared with the
	 * player view. A separate play button at the player play button's spot fires playKeyCommand,
	 * followed by the name line and the preview info. The header stays outside the vector and is
	 * painted after it.
	 */
	private void buildPlaylist() {
		playlistControls = new Vector();
		SkinRegistry styles = SkinRegistry.getInstance();

		TextStyle2 nameStyle = (TextStyle2) styles.getSkin("pl.player.namepos");
		playlistName = new ActionItem(playerPage, nameStyle, "name");
		TextStyle2 artistStyle = (TextStyle2) styles.getSkin("pl.player.artist");
		TextStyle2 songStyle = (TextStyle2) styles.getSkin("pl.player.title");
		TextStyle2 albumStyle = (TextStyle2) styles.getSkin("pl.player.album");
		playlistInfo = new TrackInfo(playerPage, artistStyle, songStyle, albumStyle, null, showTitleFirst());

		RecordEntry title = (RecordEntry) styles.getSkin("SDAtitle");

		Point offset = layout.getOffset();
		int offsetX = Math.max(0, offset.pointX);
		playlistHeader = createRowItem(playerPage);
		playlistHeader.setText(Application.getString("player.title.playlist"));
		playlistHeader.setIcons(ImageCache.loadImage(title.name), ImageCache
				.loadImage(title.version), title.width, title.height);
		playlistHeader.setBounds(offsetX, offset.pointY, layout.getContentSize().width);
		addPlaylistControl(layout);
		addPlaylistControl(buttonBar);

		playlistPlayButton = new ButtonWidget(styles.getSkin("player.image.Play"), playKeyCommand,
				Canvas.FIRE);
		Rect bounds = playButton.clip;
		playlistPlayButton.setPosition(bounds.x, bounds.y);
		addPlaylistControl(playlistPlayButton);

		addPlaylistControl(playlistName);
		addPlaylistControl(playlistInfo);
	}

	/**
	 * Lays out the name line, then the preview info below it. onLayout must run first because it
	 * advances infoBounds.cursor. The info height is what remains between that cursor and the top
	 * of the time label.
	 */
	private void updatePlaylistText(String source) {
		playlistName.setText(source);
		playlistInfo.setImage(new DataEvent());
		playlistInfo.setTrack(currentTrack, null, currentTrack.createSource(), playerLayoutMode);
		Size bounds = layout.size;
		Point offset = layout.getOffset();
		Size size = layout.getContentSize();
		int reserved = softKeyBar != null ? softKeyBar.getHeight() : 0;
		int infoX = offset.pointX + playerPage.lineSpacing;
		int infoY = offset.pointY + playerPage.marginRight;
		int infoW = size.width - (playerPage.lineSpacing + playerPage.tabSize);
		int infoH = size.height - (playerPage.marginRight + 2) - reserved;
		Bounds infoBounds = new Bounds(infoX, infoY, infoW, infoH, layout
				.getContentSize(), offset, bounds, reserved);
		int offsetX = Math.max(0, offset.pointX);
		playlistHeader.setBounds(offsetX, 0, layout.getContentSize().width);
		playlistName.onLayout(infoBounds);
		int height = timeLabel.clip.y - infoBounds.cursor;
		playlistInfo.layoutWithHeight(infoBounds, height, true);
	}

	/**
	 * Positions everything from the bottom up. The button bar sits above the soft-key bar, the
	 * slider 4 px above the buttons and the time label 2 px above the slider; refreshInfo then
	 * fits the track info in between. Example: height 320, bar 40, soft keys 30 gives buttonTop =
	 * 320 - 40 - 30 = 250.
	 */
	public final void layoutControls() {
		Size bounds = layout.size;
		Point offset = layout.getOffset();
		int offsetX = Math.max(0, offset.pointX);

		header.setBounds(offsetX, 0, layout.getContentSize().width);
		int reserved = softKeyBar != null ? softKeyBar.getHeight() : 0;

		int buttonTop = bounds.height - buttonBar.getHeight() - reserved;

		// Centered mode: the bar is centered on the canvas, play/pause sits in its middle,
		// previous at its left edge and next flush with its right edge.
		if (centerButtons) {
			int barX = (getWidth() - buttonBar.getWidth()) / 2;
			int barY = buttonTop;
			buttonBar.setPosition(barX, barY);

			int centerX = buttonBar.clip.x + (buttonBar.getWidth() - playButton.getImageWidth())
					/ 2;
			int centerY = barY + (buttonBar.getHeight() - playButton.clip.height) / 2;

			playButton.setPosition(centerX, centerY);
			pauseButton.setPosition(centerX, centerY);

			prevButton.setPosition(buttonBar.clip.x, centerY);
			int rightX = buttonBar.clip.x + buttonBar.getWidth()
					- nextButton.getImageWidth();
			nextButton.setPosition(rightX, centerY);
		} else {
			int barX = offsetX;
			int barY = buttonTop;
			buttonBar.setPosition(barX, barY);

			int buttonWidth = 0;
			int centerX = (bounds.width - playButton.clip.width) / 2;
			int centerY = barY + (buttonBar.getHeight() - playButton.clip.height) / 2;

			playButton.setPosition(centerX, centerY);
			pauseButton.setPosition(centerX, centerY);

			int prevX = centerX - prevButton.clip.width - 10;
			prevButton.setPosition(prevX, centerY);

			int nextX = centerX + playButton.clip.width + 10;
			nextButton.setPosition(nextX, centerY);
		}

		TagHeader sliderStyle = (TagHeader) SkinRegistry.getInstance().getSkin("player.slider");
		Rect bar = progressSlider.clip;
		// The slider is inset on both sides by the page offset plus the skin's majorVersion value;
		// width 240, offset 0 and inset 8 give x 8 and width 224.
		bar.x = offsetX + sliderStyle.majorVersion;
		bar.y = buttonTop - 4 - bar.height;
		bar.width = bounds.width - offsetX * 2 - sliderStyle.majorVersion * 2;
		progressSlider.clip = bar;

		ConfigRecord mediaTimeStyle = (ConfigRecord) SkinRegistry.getInstance()
				.getSkin("player.mediaTime");
		Rect timeBar = timeLabel.clip;
		timeBar.x = offsetX + mediaTimeStyle.startX;
		timeBar.y = bar.y - 2 - timeLabel.getContentHeight();
		timeBar.width = bounds.width - offsetX * 2 - mediaTimeStyle.startX * 2;
		timeLabel.clip = timeBar;

		// The soft-key bar takes the bottom strip of height reserved.
		if (softKeyBar != null) {
			softKeyBar.setBounds(offsetX, bounds.height - reserved, bounds.width - 2 * offsetX,
					reserved);
		}

		refreshInfo();
	}

	public synchronized void refreshInfo() {
		Size bounds = layout.size;
		Point offset = layout.getOffset();
		Size size = layout.getContentSize();
		Rect headerBar = header.bounds;
		int reserved = softKeyBar != null ? softKeyBar.getHeight() : 0;
		int top = headerBar.y + headerBar.height + 2;
		int infoX = offset.pointX + playerPage.lineSpacing;
		int infoY = offset.pointY + top;
		int infoW = size.width - (playerPage.lineSpacing + playerPage.tabSize);
		int infoH = size.height - (top + 2) - reserved;
		int timeY = timeLabel.clip.y - infoY;
		Bounds infoBounds = new Bounds(infoX, infoY, infoW, infoH, layout
				.getContentSize(), offset, bounds, reserved);
		trackInfo.layoutWithHeight(infoBounds, timeY, true);
	}

	/**
	 * hidden picks the list: hidden controls are the ones the cover view covers.
	 */
	private void addControl(BaseWidget ctrl, boolean hidden) {
		layout.getOffset();

		if (hidden) {
			hiddenControls.addElement(ctrl);
		} else {
			visibleControls.addElement(ctrl);
		}
	}

	private void addPlaylistControl(BaseWidget ctrl) {
		layout.getOffset();
		playlistControls.addElement(ctrl);
	}

	private static boolean showTitleFirst() {
		Preferences prefs = Application.getInstance().config;
		return prefs.getBoolean("showTitleFirst", false);
	}

	public final Size getScreenSize() {
		return new Size(getWidth(), getHeight());
	}

	/**
	 * Counts state 2, or a set paused flag, as playing. updateControls uses it to pick play or
	 * pause, and onCommand uses it before handling browse events.
	 */
	public final boolean isPlaying() {
		if (MediaPlayback.getInstance().getState() == 2 || paused) {
			return true;
		} else {
			return false;
		}
	}

	public final void paintLayout(Graphics g) {
		layout.paint(g);
	}

	/**
	 * The shell overlay wins when it paints. Otherwise, with a preview set, only the playlist
	 * controls, their header and the soft keys are drawn. Without one, the background, visible
	 * controls, either the cover or the hidden controls, the prefetch banner, the header and the
	 * soft keys follow in that order.
	 */
	public void paint(Graphics g) {
		AbstractMidpScreen shell = AbstractMidpScreen.getInstance();
		if (shell.paintOverlay(this, g)) { return; }

		if (fastNavPanel != null) {
			// Each canvas paint clears the panel's rendered mark, which updateControls checks when
			// choosing what to refresh.
			fastNavPanel.markNotRendered();
		}

		if (g == null || layout == null) { return; }

		// An expired preview is cleared here, so the same paint falls through to the player view.
		if (currentTrack != null && System.currentTimeMillis() > titleShowUntil) {
			currentTrack = null;
			refreshTrackView();
		}

		boolean hasTrack = currentTrack != null;
		if (hasTrack) {
			updateTrackInfo(false, false);

			for (int i = 0; i < playlistControls.size(); i++) {
				BaseWidget ctrl = (BaseWidget) playlistControls.elementAt(i);
				ctrl.paint(g);
			}
			playlistHeader.paint(g);

			if (softKeyBar != null) {
				softKeyBar.paint(g);
			}
			return;
		}
		paintLayout(g);
		Point offset = layout.getOffset();

		for (int i = 0; i < visibleControls.size(); i++) {
			BaseWidget ctrl = (BaseWidget) visibleControls.elementAt(i);
			ctrl.paint(g);
		}

		if (showPlaylist) {
			Point offset2 = layout.getOffset();
			Size bounds = layout.getContentSize();
			Rect headerBar = header.bounds;
			Rect buttonRect = buttonBar.clip;
			int top = headerBar.y + headerBar.height;
			int infoX = offset2.pointX + playerPage.lineSpacing;
			int infoY = offset2.pointY + top;
			int infoW = bounds.width - (playerPage.lineSpacing + playerPage.tabSize);
			int infoH = buttonRect.y - infoY;
			// The fitted cover is made once and cached. Anchor 3 is HCENTER|VCENTER, so it is
			// centered between the header and the button bar. If fitting yields null, the cover
			// view switches off and the hidden controls are painted in this same call.
			if (pendingUpdate == null) {
				pendingUpdate = trackInfo.image.createFitted(infoW, infoH);
			}
			if (pendingUpdate != null) {
				g.drawImage(pendingUpdate.getImage(), infoX + infoW / 2, infoY + infoH / 2, 3);
			} else {
				showPlaylist = false;
			}
		}

		if (!showPlaylist) {
			for (int i = 0; i < hiddenControls.size(); i++) {
				BaseWidget ctrl = (BaseWidget) hiddenControls.elementAt(i);
				ctrl.paint(g);
			}
		}

		if (animation != null) {
			paintAnimation(g, offset);
		}

		header.paint(g);
		if (softKeyBar != null) {
			softKeyBar.paint(g);
		}
	}

	/**
	 * Places the prefetch banner at the page's left offset, at the bottom edge just above the
	 * soft-key bar.
	 */
	private void paintAnimation(Graphics g, Point offset) {
		int reserved = softKeyBar != null ? softKeyBar.getHeight() : 0;

		int offsetX = Math.max(0, layout.getOffset().pointX);

		Size size = this.getScreenSize();
		int y = size.height - reserved;

		animation.setPosition(offsetX, y);
		animation.paint(g);
	}

	/**
	 * Draws the side panel. A preview expires here as it does in paint, but without calling
	 * refreshTrackView.
	 */
	public final void paintFastNav(Graphics g) {
		if (fastNavPanel == null) { return; }
		Size bounds = getScreenSize();
		fastNavPanel.layout(trackInfo, bounds);
		boolean hasCurrent = currentTrack != null;
		if (hasCurrent && System.currentTimeMillis() > titleShowUntil) {
			currentTrack = null;
		}

		if (currentTrack != null) {
			updateTrackInfo(false, true);
		}
		fastNavPanel.paint(g, bounds, currentTrack);
	}

	/**
	 * Switches the screen to a new track. The options command becomes defaultKey when withCover is
	 * set and a default exists, and jukebox options otherwise. It then resets the cover view,
	 * slider and time-label icon and pushes the track to the side panel.
	 */
	public void showTrack(StoredRecord track, String title, DataEvent cover,
			CommandListener2 broker, boolean withCover) {
		listener = broker;
		if (withCover && defaultKey != null) {
			setCommandKey(defaultKey);
		} else {
			setCommandKey(Command2.jukeboxOptionsCmd);
		}

		trackInfo.setTrack(track, title, cover, playerLayoutMode);
		showPlaylist = false;
		releaseTrackInfo();
		refreshInfo();

		progressSlider.progress = 0;
		// With state 0 and useSmall false, chooseIcon can only return the repeat icon, the shuffle
		// icon or null.
		Image icon = chooseIcon(0, false, false);
		timeLabel.setIcon(icon, 1);

		if (fastNavPanel != null) {
			// Cleared first so the panel gets the pause image only when playback is in state 3 at
			// this moment.
			repeatFlag = false;
			Image panelIcon = chooseIcon(0, false, true);
			fastNavPanel.refresh(track, playerLayoutMode, panelIcon);
		}
		updatePositionDisplay();
		repaintScreen(true);
	}

	/**
	 * immediate is not used; every call requests a normal repaint.
	 */
	public void repaintScreen(boolean immediate) {
		repaint();
	}

	/**
	 * Back is dropped, and everything is dropped while paused. Browse events pause playback before
	 * handling. The options command builds its menu fresh on each call, the cover toggles are
	 * handled here, and anything else goes to the listener.
	 */
	public void onCommand(Object value) {

		if (value == Command2.backCmd) { return; }

		if (paused) { return; }

		if (isPlaying() && value instanceof BrowseEvent) {
			MediaPlayback.getInstance().pause();
		}

		if (value == Command2.jukeboxOptionsCmd) {

			// Despite its name, isPlaying holds the repeat setting. The shuffle entry is offered
			// only while repeat is off, so with repeat on the menu has "repeat off" and no shuffle
			// entry.
			boolean isPlaying = Playlist.isRepeat();
			boolean isShuffle = Playlist.isRandom();

			Vector items = new Vector();
			addMenuItems(items);
			items.addElement(isPlaying ? Command2.repeatOffCmd : Command2.repeatOnCmd);
			if (!isPlaying) {
				items.addElement(isShuffle ? Command2.randomOffCmd : Command2.randomOnCmd);
			}

			DataEvent cover = trackInfo.image;
			// The cover-view entry needs both a cover and showSoftKeys.
			if (cover != null && showSoftKeys) {
				items.addElement(showPlaylist ? scoOffCommand : scoOnCommand);
			}

			items.addElement(PlaylistScreen2.browseCmd);
			if (defaultKey != null) {
				items.addElement(defaultKey);
			}

			for (int i = 0; i < extraItems.size(); i++) {
				items.addElement(extraItems.elementAt(i));
			}

			items.addElement(Command2.myTracksCmd);
			items.addElement(PlaylistScreen2.addTracksCmd);
			items.addElement(PlaylistScreen2.syncCmd);

			Preferences prefs = Application.getInstance().config;
			boolean showSub = prefs.getBoolean("showSubscriptionStatusInMenu", false);
			// Both preferences must be true. The renew entry additionally needs a nonzero
			// MediaBase state and the saved subscription flag.
			if (showSub && prefs.getBoolean("subscription", false)) {
				boolean active = MediaBase.getInstance().getState() != 0
						&& prefs.getSavedBoolean("isSubscribed", false);
				if (active) {
					items.addElement(Command2.renewSubscriptionCmd);
				}
				items.addElement(Command2.showSubscriptionCmd);
			}

			items.addElement(Command2.pageHelpCmd);

			Object[] arr = new Object[items.size()];
			items.copyInto(arr);
			AbstractMidpScreen.getInstance().invokeCommand(
					Application.getString("jukebox.options.title"), arr, this);
		} else if (value == scoOffCommand || value == scoOnCommand) {
			// Shows this screen again, closing the menu, before toggling the cover view.
			AbstractMidpScreen.getInstance().showDisplayable(this);
			boolean show = value == scoOnCommand;
			setPlaylistVisible(show);
			repaintScreen(true);
		} else if (listener != null) {
			listener.onCommand(value);
		} else {
			Application.reportError(848);
		}

		// Volume commands keep the volume text visible for volumeShowDuration from now.
		if (value == Command2.volumePlusCmd || value == Command2.volumeMinusCmd) {
			lastInteraction = System.currentTimeMillis() + volumeShowDuration;
		}
	}

	/**
	 * Hiding frees the fitted cover, so the next show refits it to the current area.
	 */
	private void setPlaylistVisible(boolean visible) {
		if (visible) {
			showPlaylist = true;
		} else {
			showPlaylist = false;
			releaseTrackInfo();
		}
	}

	/**
	 * Hook for subclasses; entries added here come before the repeat entry.
	 */
	public void addMenuItems(Vector items) {}

	private ButtonWidget prevButton;

	private Image prevIcon;

	private ButtonWidget nextButton;

	private Image nextIcon;

	private ButtonWidget playButton;

	private ButtonWidget pauseButton;

	private ProgressSlider progressSlider;

	public LabelItem timeLabel;

	private ImageSprite buttonBar;

	/**
	 * Turns a button or key action into an effect. The playlist commands run even while paused;
	 * every other action goes on to onCommand.
	 */
	private void handleAction(Object key) {

		if (key == Command2.previousSongCmd) {
			// Shows the pending image on the previous button. More than 2 s into the track, the
			// key becomes emptyCmd2 instead: at 5 s the listener receives emptyCmd2, while at 1 s
			// it receives previous-song.
			prevButton.overrideImage = prevIcon;

			MediaPlayback player = MediaPlayback.getInstance();

			int pos = player.getPositionSeconds();

			if (pos > 2) {
				key = Command2.emptyCmd2;
			}
			repaintScreen(false);
		} else if (key == Command2.nextSongCmd) {
			nextButton.overrideImage = nextIcon;
			repaintScreen(false);
		} else if (key == nextKeyCommand) {
			seekStep(true);
			return;
		} else if (key == prevKeyCommand) {
			seekStep(false);
			return;
		} else if (key == playKeyCommand) {
			// Plays the previewed entry: current playback closes, the session starts the entry,
			// and the preview ends immediately.
			if (currentTrack != null) {
				MediaPlayback.getInstance().close();
				((PlaylistScreen2) PlayerController.current().session).playSong(currentTrack);
				currentTrack = null;
				titleShowUntil = 0;
				refreshTrackView();
				repaintScreen(true);
			}
			return;
		}

		if (paused) { return; }

		onCommand(key);
	}

	/**
	 * Steps the preview one entry forward or back. It starts from the track PlaylistScreen2
	 * reports as current when no preview is active. Landing back on that track ends the preview.
	 * Otherwise the preview shows for 3000 ms, with its text updated in the side panel when a side
	 * bar exists and in the playlist view otherwise.
	 */
	private void seekStep(boolean forward) {
		StoredRecord current = PlaylistScreen2.getCurrentTrack();
		playlistSource = PlaylistScreen2.getPlaylistSource();
		if (currentTrack == null) {
			currentTrack = current;
		}
		StoredRecord next = forward ? playlistSource.nextItem(currentTrack) : playlistSource
				.previousItem(currentTrack);
		currentTrack = next;
		if (currentTrack == current) {
			currentTrack = null;
			refreshTrackView();
			repaintScreen(true);
			return;
		}
		titleShowUntil = System.currentTimeMillis() + 3000;
		updateTrackInfo(true, AbstractMidpScreen.getInstance().hasSideBar());
		refreshTrackView();
		repaintScreen(true);
	}

	/**
	 * Starts at most one updater; dispose stops it and clears the field so a later call starts a
	 * new one.
	 */
	public final void startUpdateThread() {
		if (updateThread == null) {
			updateThread = new PlayerUpdater(this);
			new Thread(updateThread).start();
		}
	}

	/**
	 * PlayerUpdater calls this every cycle, passing either the volume text or null.
	 */
	public final void setStatusText(String text) {
		timeLabel.setSubtitle(text, false);
		if (fastNavPanel != null) {
			fastNavPanel.setStatus(text);
		}
	}

	private BaseWidget heldControl;

	private long seekStartTime;

	private long seekNextTime;

	/**
	 * Touch input is ignored; pressButton and releaseButton are reached only from key handling.
	 */
	public void pointerPressed(int x, int y) {}

	/**
	 * Clears every other selection first, so at most one visible button is highlighted.
	 */
	private void pressButton(ButtonWidget button) {
		if (button.enabled) {
			clearSelection();
			button.selected = true;
			repaintScreen(false);
		}
	}

	public void pointerReleased(int x, int y) {}

	/**
	 * The action fires on release, and only if no fast-seek step moved the position during the
	 * hold.
	 */
	private void releaseButton(ButtonWidget button) {
		if (button.enabled) {
			clearSelection();
			repaintScreen(false);
			if (seekFirstStep) {
				handleAction(button.action);
			}
		}
	}

	private void clearSelection() {
		for (int i = 0; i < visibleControls.size(); i++) {
			if (visibleControls.elementAt(i) instanceof ButtonWidget) {
				ButtonWidget button = (ButtonWidget) visibleControls.elementAt(i);
				button.selected = false;
			}
		}
	}

	/**
	 * Lets the soft-key bar claim the key first. Callers check that softKeyBar is non-null.
	 */
	private boolean dispatchKey(int keyCode, boolean pressed) {
		Command cmd = softKeyBar.handleKeyEvent(keyCode, Page.mapKey(this, keyCode), pressed);
		return dispatchCommand(cmd, pressed);
	}

	/**
	 * A matched soft command runs only on release, while a press still counts as consumed. An
	 * unmatched release clears the bar's pressed state and returns false, so the key falls through
	 * to handleKey.
	 */
	private boolean dispatchCommand(Command cmd, boolean pressed) {
		if (cmd != null) {
			if (!pressed) {
				commandHandler.commandAction(cmd, this);
			}
			repaint();
			return true;
		}
		if (!pressed) {
			softKeyBar.consumePressedState();
			repaint();
		}
		return false;
	}

	/**
	 * Records the key and press time used by the keyguard hold and by seeking, and resets the
	 * repeat count and keyguard latch.
	 */
	public void keyPressed(int keyCode) {
		if (softKeyBar != null && dispatchKey(keyCode, true)) { return; }
		AbstractMidpScreen.getInstance().flashBacklight2();
		lastKeyCode = keyCode;
		keyDownTime = System.currentTimeMillis();
		keyRepeatCount = 0;
		keyguardActive = false;
		handleKey(keyCode, true);
	}

	/**
	 * Repeats skip the soft-key bar; the growing count lets the handlers tell a hold from a tap.
	 */
	public void keyRepeated(int keyCode) {
		keyRepeatCount++;
		handleKey(keyCode, true);
	}

	/**
	 * The key state is cleared only after handleKey, which still needs the repeat count to decide
	 * whether a release triggers.
	 */
	public void keyReleased(int keyCode) {
		if (softKeyBar != null && dispatchKey(keyCode, false)) { return; }
		handleKey(keyCode, false);
		lastKeyCode = 0;
		keyDownTime = 0;
		keyRepeatCount = 0;
	}

	private static boolean useFastFwd() {
		Preferences config = Application.getInstance().config;
		return config.getBoolean("useFastFwd", false);
	}

	private static boolean useFastRwd() {
		Preferences config = Application.getInstance().config;
		return config.getBoolean("useFastRwd", false);
	}

	/**
	 * A press records the hold start for seeking. Repeats of previous/next are ignored when fast
	 * rewind/forward is on, so holding seeks instead of re-pressing. seekNextTime, 5 s after a
	 * press or 500 ms after a release, stops updateControls from changing selection and header
	 * until then. Play and pause are swapped for whichever one matches isPlaying.
	 */
	private void handleButton(ButtonWidget button, boolean pressed) {
		if (pressed) {
			boolean ignore = keyRepeatCount > 0;
			ignore = ignore
					&& ((useFastRwd() && button == prevButton) || (useFastFwd() && button == nextButton));
			if (ignore) { return; }
			heldControl = button;
			seekStartTime = keyDownTime;
			seekFirstStep = true;
			seekNextTime = keyDownTime + 5000;
		} else {
			heldControl = null;
			seekNextTime = System.currentTimeMillis() + 500;
		}

		if (button == playButton || button == pauseButton) {
			button = isPlaying() ? pauseButton : playButton;
		}

		if (pressed) {
			pressButton(button);
		} else {
			releaseButton(button);
		}

		if (button == playButton || button == pauseButton
				|| (playlistPlayButton != null && button == playlistPlayButton)) {
			button.setVisible(true);
		}
	}

	/**
	 * Checks run in order: the keyguard hold, then touch-capable side-bar devices ignore keys.
	 * Keys without a mapped action then cover the hard playlist keys, up/down, star and buttons by
	 * id; mapped actions go to their buttons or commands.
	 */
	private void handleKey(int keyCode, boolean pressed) {
		Preferences config = Application.getInstance().config;
		int lockKey = config.getInt("keyguard.key", 0);
		// holding '#' or the configured key long enough toggles the keyguard
		if (lockKey != 0 && (lastKeyCode == 35 || lastKeyCode == lockKey)) {
			// With the default 3000 ms, the lock engages on the first repeat or release event at
			// least 3 s after the press. A nonzero keyguard.key is needed even for '#'.
			long minHold = keyDownTime + config.getInt("keyguard.time", 3000);
			if (System.currentTimeMillis() >= minHold) {
				if (keyguardActive) { return; }
				keyguardActive = true;

				boolean showLock = !AbstractMidpScreen.getInstance().hasPointerEvents();
				AbstractMidpScreen.getInstance().setFocusable(showLock);

				Image lockImage = null;
				if (showLock) {
					lockImage = ImageCache.loadImage("/play_keyguard.png");
				}
				timeLabel.setIcon(lockImage, 0);
				if (fastNavPanel != null) {
					fastNavPanel.setCover(lockImage, 0);
				}
				repaintScreen(false);
				return;
			}
		}

		if (AbstractMidpScreen.getInstance().hasSideBar()) {
			if (AbstractMidpScreen.getInstance().hasPointerEvents()) { return; }
		}

		boolean repeat = keyRepeatCount > 0;
		Object action = AbstractMidpScreen.getKeyAction(keyCode);
		ButtonWidget button = null;
		if (action == null) {
			if (plNavEnabled) {
				int nextKey = config.getInt("hardkey.plNext", 0);
				if (keyCode == nextKey) {
					// Fires on a plain release (a tap) or on every repeat, never on the first
					// press. A tap gives one step. A hold with 4 repeats gives 5 steps, because
					// the release still sees a nonzero count.
					boolean trigger = (!pressed && keyRepeatCount == 0) || keyRepeatCount > 0;
					if (trigger) {
						handleAction(nextKeyCommand);
					}
					return;
				}
				int prevKey = config.getInt("hardkey.plPrev", 0);
				if (keyCode == prevKey) {
					boolean trigger = (!pressed && keyRepeatCount == 0) || keyRepeatCount > 0;
					if (trigger) {
						handleAction(prevKeyCommand);
					}
					return;
				}
			}

			// The mapped values are compared with Canvas game-action constants, the same kind as
			// the button ids: 1 is UP, 6 is DOWN and 8 is FIRE.
			int phoneKey = Page.mapKey(this, keyCode);

			if (plNavEnabled) {
				if (phoneKey == 1) {
					boolean trigger = (!pressed && keyRepeatCount == 0) || keyRepeatCount > 0;
					if (trigger) {
						handleAction(nextKeyCommand);
					}
					return;
				} else if (phoneKey == 6) {
					boolean trigger = (!pressed && keyRepeatCount == 0) || keyRepeatCount > 0;
					if (trigger) {
						handleAction(prevKeyCommand);
					}
					return;
				} else if (phoneKey == 8 && currentTrack != null) {
					if (!pressed) {
						handleAction(playKeyCommand);
					}
					return;
				}
			} else {
				// Without playlist navigation, up and down adjust the volume with the same
				// tap/hold rule.
				if (phoneKey == 1) {
					boolean trigger = (!pressed && keyRepeatCount == 0) || keyRepeatCount > 0;
					if (trigger) {
						handleAction(Command2.volumePlusCmd);
					}
					return;
				} else if (phoneKey == 6) {
					boolean trigger = (!pressed && keyRepeatCount == 0) || keyRepeatCount > 0;
					if (trigger) {
						handleAction(Command2.volumeMinusCmd);
					}
					return;
				}
			}

			// the star key toggles the cover view
			if (phoneKey == 42 || keyCode == 42) {
				// Acts on the first press only. It is blocked during a preview or by
				// isPlaylistBlocked, and turning the view on needs a cover image.
				if (pressed && keyRepeatCount == 0) {
					if (showSoftKeys) {
						if (currentTrack != null) { return; }

						if (isPlaylistBlocked()) { return; }

						if (showPlaylist) {
							showPlaylist = false;
							releaseTrackInfo();
							repaintScreen(true);
						} else {
							DataEvent cover = trackInfo.image;
							if (cover != null) {
								showPlaylist = true;
								repaintScreen(true);
							}
						}
					}
				}
				return;
			} else {
				// Picks the first enabled visible button whose id equals the mapped key.
				for (int i = 0; i < visibleControls.size(); i++) {
					if (visibleControls.elementAt(i) instanceof ButtonWidget) {
						ButtonWidget candidate = (ButtonWidget) visibleControls.elementAt(i);
						if (candidate.id == phoneKey && candidate.enabled) {
							button = candidate;
							break;
						}
					}
				}
			}
		} else {
			if (action == Command2.previousSongCmd) {
				button = prevButton;
			} else if (action == Command2.nextSongCmd) {
				button = nextButton;
			} else if (action == Command2.playerPlayCmd) {
				button = playButton;
				// During a preview, releasing play starts the previewed entry instead of toggling
				// playback.
				if (!pressed && currentTrack != null) {
					handleAction(playKeyCommand);
					return;
				}
			} else if (action == Command2.stopCmd) {
				// Stop fires on release only.
				if (!pressed) {
					handleAction(action);
				}
				return;
			} else if (action == Command2.volumePlusCmd || action == Command2.volumeMinusCmd) {
				boolean trigger = (!pressed && !repeat) || repeat;
				if (trigger) {
					handleAction(action);
				}
				return;
			}
		}

		// After the button is handled, a hold on previous/next may also seek when fast modes are
		// configured.
		if (button != null) {
			handleButton(button, pressed);

			boolean canFwd = useFastFwd();
			boolean canRwd = useFastRwd();
			if (canFwd || canRwd) {
				seekAdjust(canFwd, canRwd);
			}
		}
	}

	/**
	 * Hook for subclasses; returning true disables the star-key cover toggle.
	 */
	public boolean isPlaylistBlocked() {
		return false;
	}

	/**
	 * Seeks only while previous/next is held, the state is 2 or 3, and a media time is available.
	 * Nothing happens until 500 ms have passed since the anchor. Held 600 ms forward, the offset
	 * is 1 * 600 * 10 * 1000 = 6,000,000 added to getMediaTime. A target below 0 is clamped to 0,
	 * and the anchor moves to now, so the next step counts from here.
	 */
	private void seekAdjust(boolean canFwd, boolean canRwd) {
		int dir;
		if (heldControl == prevButton) {
			if (!canRwd) { return; }
			dir = -1;
		} else if (heldControl == nextButton) {
			if (!canFwd) { return; }
			dir = 1;
		} else {
			return;
		}

		MediaPlayback player = MediaPlayback.getInstance();
		if (player == null) { return; }
		int state = player.getState();
		if (state != 2 && state != 3) { return; }

		long pos = player.getMediaTime();
		if (pos == -1L) { return; }

		long now = System.currentTimeMillis();
		long anchor = seekStartTime != 0 ? seekStartTime : keyDownTime;
		long held = now - anchor;
		int step = 10;
		int totalSteps = (int) held / 500;
		if (totalSteps <= 0) { return; }

		long offset = dir * held * step * 1000;
		long target = pos + offset;
		if (target < 0) target = 0;
		setPlayerPosition(target);
		seekStartTime = now;

		seekFirstStep = false;
		// In state 3 the display is updated here, because updateControls refreshes the position
		// only in state 2.
		if (state == 3) {
			updatePositionDisplay();
		}
	}

	/**
	 * Media failures are reported and not thrown to the caller.
	 */
	public void setPlayerPosition(long millis) {
		try {
			MediaPlayback player = MediaPlayback.getInstance();
			if (player != null) {
				player.setMediaTime(millis);
			}
		} catch (MediaException e) {
			Application.reportException(849, e);
		}
	}

	/**
	 * Drops the controls and the page; paint returns early until open runs again and sets a new
	 * layout.
	 */
	public void resetState() {
		visibleControls = new Vector();
		hiddenControls = new Vector();
		layout = null;
		listener = null;
		updateThread = null;

		if (fastNavPanel != null) {
			fastNavPanel.reset();
			fastNavPanel = null;
		}
	}

	/**
	 * Stops the updater, frees both cover images and zeroes the time label, slider and panel
	 * progress.
	 */
	public final void dispose() {
		repeatFlag = false;
		listener = null;

		if (updateThread != null) {
			updateThread.stop();
			updateThread = null;
		}

		if (pendingUpdate != null) {
			pendingUpdate.release();
		}

		DataEvent cover = trackInfo != null ? trackInfo.image : null;
		if (cover != null) {
			cover.release();
			trackInfo.setImage((DataEvent) null);
		}
		resetSeekBars();
	}

	private void resetSeekBars() {
		timeLabel.setFraction(0, 0);
		timeLabel.setIcon(null, 1);

		progressSlider.setProgress(0, 1);
		if (fastNavPanel != null) {
			fastNavPanel.resetProgress();
		}
	}

	/**
	 * Sets the paused gate. With "showPrefetchMsg" on, it also shows the prefetch text and banner,
	 * starting the updater so the banner advances.
	 */
	public final void setPrefetching(boolean on) {
		paused = on;
		boolean showMsg = Application.getInstance().config.getBoolean("showPrefetchMsg", false);
		if (showMsg && timeLabel != null) {
			if (paused) {
				timeLabel.overrideText = Application.getString("player.prefetching");
				AnimationItem animationStyle = (AnimationItem) SkinRegistry.getInstance()
						.getSkin("animation.gprs");
				animation = ScrollingBanner.create(animationStyle);
				animation.setRange(Math.max(0, layout.getOffset().pointX), getScreenSize().height,
						getScreenSize().width);
				animation.setEnabled(true);
				startUpdateThread();
			} else {
				timeLabel.overrideText = null;
				animation = null;
			}
			repaintScreen(true);
		}
	}

	public final void setSliderValue(int value) {
		progressSlider.progress = value;
		if (fastNavPanel != null) {
			fastNavPanel.setSliderValue(value);
		}
	}

	/**
	 * Ignored while a side bar is shown. An unchanged size only refits the info. A new size
	 * resizes the page, discards the playlist view for rebuilding, frees the fitted cover and
	 * redoes the layout.
	 */
	public void sizeChanged(int w, int h) {
		if (!AbstractMidpScreen.getInstance().hasSideBar() && layout != null) {
			Size bounds = layout.size;
			if (bounds.width == w && bounds.height == h) {
				refreshInfo();
			} else {
				Size size = new Size(w, h);
				layout.setSize(size);
				playlistControls = null;
				releaseTrackInfo();
				layoutControls();
			}
		}
		super.sizeChanged(w, h);
	}

	public void hideNotify() {
		if (softKeyBar != null) {
			softKeyBar.consumePressedState();
		}
		super.hideNotify();
	}

	/**
	 * Catches size changes that happened while the screen was hidden.
	 */
	public void showNotify() {
		super.showNotify();
		if (layout != null) {
			Size bounds = layout.size;
			if (bounds.width != getWidth() || bounds.height != getHeight()) {
				sizeChanged(getWidth(), getHeight());
				repaintScreen(true);
			}
		}
	}

	/**
	 * Runs once per PlayerUpdater cycle. It syncs play/pause with isPlaying and refreshes the
	 * track info at most every 500 ms. In state 2 it updates the position. After seekNextTime it
	 * sets the button selection and header from the player state, then advances the banner.
	 */
	public final void updateControls() {
		boolean isPlayingNow = isPlaying();
		pauseButton.active = isPlayingNow;
		pauseButton.setEnabled(isPlayingNow);
		playButton.active = !isPlayingNow;
		playButton.setEnabled(!isPlayingNow);

		boolean refresh = false;
		if (lastRedraw == 0 || System.currentTimeMillis() > lastRedraw) {
			refresh = true;
			lastRedraw = System.currentTimeMillis() + 500;
		}

		if (refresh) {
			if (fastNavPanel == null || !fastNavPanel.rendered) {
				refreshFastNav();
			} else {
				fastNavPanel.refresh(currentTrack);
			}
		}

		// Failures here are reported, so one bad read does not end the updater loop.
		try {
			int state = MediaPlayback.getInstance().getState();
			if (state == 2) {
				updatePositionDisplay();
			}
		} catch (Exception e) {
			Application.reportException(4330321, e);
		}

		if (System.currentTimeMillis() > seekNextTime) {
			int state = MediaPlayback.getInstance().getState();
			if (state == 2) {
				playButton.selected = true;
				pauseButton.selected = false;
			} else if (state == 3) {
				playButton.selected = false;
				pauseButton.selected = true;
			} else {
				playButton.selected = false;
				pauseButton.selected = false;
			}

			if (state == 2) {
				prevButton.overrideImage = null;
				nextButton.overrideImage = null;
				header.setText(Application.getString("player.title.playing"));
			} else if (state == 3) {
				header.setText(Application.getString("player.title.paused"));
			} else {
				header.setText(Application.getString("player.title.stopped"));
			}
		}

		if (animation != null) {
			animation.advance();
		}
	}

	private void refreshFastNav() {
		if (trackInfo != null) {
			trackInfo.onShow();
		}
		if (currentTrack != null && playlistInfo != null) {
			playlistInfo.onShow();
		}
	}

	/**
	 * Sends the same seconds to the time label, slider and side panel.
	 */
	private void updatePositionDisplay() {
		MediaPlayback player = MediaPlayback.getInstance();
		int total = player.getDurationSeconds();
		int current = player.getPositionSeconds();
		timeLabel.setFraction(total, current);
		progressSlider.setProgress(total, current);
		if (fastNavPanel != null) {
			fastNavPanel.setTime(total, current);
		}
	}

	private Image pausePlayImage() {
		if (pausePlayIcon == null) {
			pausePlayIcon = ImageCache.loadImage("/play_pause.png");
		}
		return pausePlayIcon;
	}

	/**
	 * State 4 clears repeatFlag, and state 1 sets it from isRepeat. If the flag is set or playback
	 * is in state 3, the flag is kept and useSmall returns the pause image. Otherwise the repeat
	 * icon, shuffle icon or null is returned, each image loaded once. Example: state 1, isRepeat
	 * true, useSmall false falls through to the repeat/shuffle check.
	 */
	private Image chooseIcon(int state, boolean isRepeat, boolean useSmall) {
		if (state == 4) {
			repeatFlag = false;
		}

		if (state == 1) {
			repeatFlag = isRepeat;
			if (repeatFlag && useSmall) { return pausePlayImage(); }
		}

		int playback = MediaPlayback.getInstance().getState();
		if (repeatFlag || playback == 3) {
			repeatFlag = true;
			if (useSmall) { return pausePlayImage(); }
		}

		if (Playlist.isRepeat()) {
			if (repeatIcon == null) {
				repeatIcon = ImageCache.loadImage("/play_repeat.png");
			}
			return repeatIcon;
		} else if (Playlist.isRandom()) {
			if (shuffleIcon == null) {
				shuffleIcon = ImageCache.loadImage("/play_shuffle.png");
			}
			return shuffleIcon;
		}
		return null;
	}

	/**
	 * State 4 also zeroes the bars. Icons are compared by reference, and a repaint happens only
	 * when the label or panel changed.
	 */
	public void setStateIcon(int state, boolean isRepeat) {
		if (state == 4) {
			resetSeekBars();
		}

		boolean dirty = false;
		Image icon = chooseIcon(state, isRepeat, false);
		if (timeLabel.getIcon(1) != icon) {
			dirty = true;
			timeLabel.setIcon(icon, 1);
		}

		if (fastNavPanel != null && fastNavPanel.setCoverIfChangedOrNot(icon)) {
			dirty = true;
		}

		if (dirty) {
			repaintScreen(false);
		}
	}

	public final void bumpLastInteraction() {
		lastInteraction = System.currentTimeMillis() + volumeShowDuration;
	}

	/**
	 * Only when no preview is active does it clear the panel's list cover.
	 */
	public void refreshTrackView() {
		if (currentTrack != null) {
			return;
		} else {
			if (fastNavPanel != null) {
				fastNavPanel.clearListCover();
			}
			return;
		}
	}

	public final void paint2(Graphics g) {
		paint(g);
	}

	public final boolean isVisible() {
		return false;
	}

	/**
	 * Null and already-present items are skipped.
	 */
	public final void addExtraItem(Object item) {
		if (item != null && !extraItems.contains(item)) {
			extraItems.addElement(item);
		}
	}

	public final void removeExtraItem(Object item) {
		extraItems.removeElement(item);
	}

	private PlayerPanel fastNavPanel;

	/**
	 * Static accessors through which PlayerUpdater reads the volume window and the sleep interval.
	 */
	public static long lastInteractionOf(PlayerScreen p) {
		return p.lastInteraction;
	}

	public static long refreshDelayOf(PlayerScreen p) {
		return p.refreshDelay;
	}
}
