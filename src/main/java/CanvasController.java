/*
 * Hosts a browser screen on a MIDP canvas: the current BrowserPage fills the area above an
 * optional soft key bar, pushed panels are painted over it in push order, and an optional
 * animation thread draws a banner on top. Key events go to the soft key bar first and otherwise to
 * the current screen. Soft key commands are registered with a CommandDispatcher built on this
 * controller. onCommand handles back, options and menu commands itself and passes the rest to the
 * owning listener. Layout only happens while running, which onShow sets and onHide clears.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class CanvasController implements CommandListener2 {
	private InputListener owner;
	private boolean running;
	/**
	 * Set while refresh lays out the screen; repaint and repaintArea drop requests meanwhile, so
	 * at most one repaint follows the whole refresh.
	 */
	private boolean refreshing;
	private Size canvasSize;
	/**
	 * Panels pushed over the current screen, created on the first push.
	 */
	private Vector panelStack;
	private ViewportLayout activePanel;
	private CommandDispatcher commandListener;
	/**
	 * Positional priority for non-back soft keys; it grows by one per added command and is never
	 * reset.
	 */
	private int nextCommandPriority = 1;
	/**
	 * Screen that received the last key press; repeats and releases reach the current screen only
	 * while it is still this one.
	 */
	private BrowserPage keyTarget;
	private boolean repeating;
	private boolean canGoBack;
	private boolean canExit;
	private static final Command2 deleteCharCommand = new Command2(
			"pl.cmd.deleteChar");
	private Animation animator;
	private ScrollingBanner animFrames;
	private SoftKeyBar softKeyBar;
	private CanvasHost displayHost;
	public static boolean drawBackground = true;
	public BrowserPage currentScreen;

	public CanvasController() {
		// displayHost is always null at this point, so a CanvasScreen is always created.
		if (this.displayHost == null) {
			this.displayHost = new CanvasScreen(this);
		}
	}

	public final void attachScreen(BrowserPage screen,
			InputListener listener) {
		this.currentScreen = screen;
		this.owner = listener;
		setupSoftKeys();
	}

	public final Canvas getCanvas() {
		return this.displayHost.getCanvas();
	}

	public final void setScreen(BrowserPage screen) {
		if (this.currentScreen == screen) {
			return;
		}
		// The old screen is aborted before it is replaced; refresh does nothing until onShow sets
		// running.
		if (this.currentScreen != null)
			this.currentScreen.abort();
		this.currentScreen = screen;
		refresh(true);
	}

	public final void refreshCurrentScreen() {
		if (this.currentScreen != null) {
			this.currentScreen.cancelLoading();
		}
	}

	public final void pushPanel(ViewportLayout panel) {
		if (this.currentScreen == null) {
			panel.abort();
			return;
		}

		boolean hasTarget;
		// A targeted panel is accepted only if its target is null, the current screen, or a screen
		// already stacked; otherwise it is aborted and not pushed. Only targeted panels become
		// activePanel and receive notifyFocus.
		if (hasTarget = panel.hasTarget()) {
			BrowserPage target;
			if (((target = panel.target) != null)
					&& (this.currentScreen != target)
					&& ((this.panelStack == null) || (!this.panelStack
							.contains(target)))) {
				panel.abort();
				return;
			}
			this.activePanel = panel;
		}

		if (this.panelStack == null) {
			this.panelStack = new Vector();
		}
		panel.lockLayout();
		this.panelStack.addElement(panel);
		Size size = getCanvasSize();
		BrowserPage screen = this.currentScreen;
		int width = size.width;
		int height = size.height;
		getSoftKeyBarHeight();

		// The panel is laid out against the full cached canvas size before it is suspended,
		// focused and repainted.
		panel.layout(screen, width, height);
		panel.suspend();

		if (hasTarget) {
			this.activePanel.notifyFocus();
		}
		panel.fireStopped(false);
		repaintArea(panel.paddingLeft, panel.paddingTop, panel.paddingRight, panel.paddingBottom);
	}

	private void refresh(boolean repaintNow) {
		if (!this.running)
			return;
		if (this.currentScreen == null) {
			return;
		}
		// paintSoftKeyArea sets the bounds before the screen suspends and takes focus, and the
		// animation bar is resized to the new height. Repaints requested during these steps are
		// dropped while refreshing is set.
		this.refreshing = true;
		paintSoftKeyArea();
		this.currentScreen.suspend();
		this.currentScreen.notifyFocus();
		Animation animator;
		if ((animator = this.animator) != null) {
			animator.updateBar();
		}
		this.refreshing = false;
		if (repaintNow)
			repaint();
	}

	private void setupSoftKeys() {
		if (this.commandListener == null) {
			this.commandListener = new CommandDispatcher(this);
			(this.displayHost).setCommandListener(this.commandListener);
		}
		if (this.softKeyBar == null) {
			this.softKeyBar = AbstractMidpScreen.getInstance().getSettings();
		}
		if (this.softKeyBar != null) {
			// With a soft key bar, the host goes full screen and the bar draws the commands
			// itself.
			this.displayHost.setFullScreenMode(true);
		}
		resetSoftKeys();
		addSoftKey(Command2.shopBackCmd, true);
		addSoftKey(Command2.shopOptionsCmd, false);
		if (this.softKeyBar != null)
			updateCommands();
	}

	private void resetSoftKeys() {
		if (this.softKeyBar != null) {
			if (this.commandListener != null) {
				this.commandListener.removeCommands(null);
			}
			this.softKeyBar.clearCommands();
			return;
		}
		if (this.commandListener != null)
			this.commandListener.removeCommands((this.displayHost)
					.getCanvas());
	}

	private void addSoftKey(Object command, boolean isExit) {
		String label;
		// A leading "<B>" is stripped, so "<B>Back" becomes "Back".
		if ((label = Command2.textOrShortOf(command)).startsWith("<B>")) {
			label = label.substring(3, label.length());
		}
		Command command2;
		if (isExit) {
			// Type 2 is Command.BACK, with priority 0; other commands take their type from
			// priorityOf and the next positional priority.
			command2 = new Command(label, 2, 0);
		}

		else {
			command2 = new Command(label, Command2
					.priorityOf(command), this.nextCommandPriority++);
		}
		// The dispatcher maps the platform Command back to the original command object; the
		// Command goes on the bar if there is one, else on the host.
		this.commandListener.addCommand(command2, command);
		if (this.softKeyBar != null) {
			this.softKeyBar.addCommand(command2);
		} else {
			this.displayHost.addCommand(command2);
		}
	}

	public final void setBackAndExit(boolean showBack, boolean showExit) {
		if ((this.canGoBack == showBack) && (this.canExit == showExit))
			return;
		this.canGoBack = showBack;
		this.canExit = showExit;
		Command2 backCommand;
		// With both enabled, the back key carries deleteCharCommand, which onCommand() turns into
		// selectItem. shopBackCmd then moves into the options menu.
		if ((this.canGoBack) && (this.canExit)) {
			backCommand = deleteCharCommand;
		} else {
			backCommand = Command2.shopBackCmd;
		}
		resetSoftKeys();
		addSoftKey(backCommand, true);
		addSoftKey(Command2.shopOptionsCmd, false);
		if (this.softKeyBar != null)
			updateCommands();
	}

	public final boolean isShowing(BrowserPage screen) {
		if ((this.currentScreen == screen)
				|| ((this.panelStack != null) && (this.panelStack
						.contains(screen))))
			return true;
		return false;
	}

	public final void setAnimationDelay(long delay) {
		Animation animator;
		if ((animator = this.animator) != null)
			animator.delay = delay;
	}

	public final void setAnimating(boolean animating) {
		Animation animator = this.animator;
		if (animating) {
			if (animator == null) {
				// Only one animator exists at a time; stop() clears this field, so a later call
				// starts a fresh Animation that reuses the existing banner.
				this.animator = new Animation(this);
				this.animator.start3();
			}
		} else if (animator != null)
			animator.stop();
	}

	public final Size getCanvasSize() {
		// Cached on first use from the host size; setCanvasSize replaces it and refreshes only on
		// a real change.
		if (this.canvasSize == null) {
			this.canvasSize = new Size(this.displayHost.getWidth(),
					this.displayHost.getHeight());
		}
		return this.canvasSize;
	}

	public final void setCanvasSize(int width, int height) {
		Size size = getCanvasSize();
		if ((width == size.width) && (height == size.height))
			return;
		this.canvasSize = new Size(width, height);
		refresh(false);
	}

	public final void repaint() {
		if (this.refreshing)
			return;
		this.displayHost.repaint();
	}

	public final void repaintRect(Rect rect) {
		if (rect == null)
			repaint();
		else
			repaintArea(rect.x, rect.y, rect.width, rect.height);
	}

	public final void repaintArea(int x, int y, int width,
			int height) {
		// Skipped while refreshing or when the region lies wholly above the top edge; a region
		// starting at or below the canvas bottom is ignored too.
		if ((this.refreshing) || (y + height <= 0))
			return;

		if (y < getCanvasSize().height)
			this.displayHost.setBounds(x, y, width,
					height);
	}

	public final void paint(Graphics g) { try {
		if (g == null)
			{
			return;
		}
		// When the overlay reports that it handled the frame, the normal layers are not painted.
		if (AbstractMidpScreen.getInstance().paintOverlay(
				getCanvas(), g)) {
			return;
		}
		paintAll(g, new Rect(g));
	}

		catch (Throwable t) {
			throw t;
		}
	}

	private void paintAll(Graphics g, Rect clip) {
		if (drawBackground) {
			// 16777215 is 0xFFFFFF, white.
			g.setColor(16777215);
			g.fillRect(clip.x, clip.y, clip.width,
					clip.height);
		}
		if (this.currentScreen != null) {
			this.currentScreen.paintContent(g, clip);
		}
		// Stacked panels are drawn over the screen, the last pushed on top.
		if (this.panelStack != null) {
			for (int i = 0; i < this.panelStack.size(); i++) {
				((BrowserPage) this.panelStack.elementAt(i)).paintContent(g, clip);
			}
		}
		Animation animator;

		if ((animator = this.animator) != null) {
			animator.paint(g, clip);
		}
		if ((this.softKeyBar != null)
				&& (clip.intersects(this.softKeyBar.bounds)))
			this.softKeyBar.paint(g);
	}

	public final void paintSoftKeyArea() {
		if (!this.running)
			return;
		Size size;
		int i;
		// A zero width means the size is not known yet, and nothing is laid out. Example: a
		// 240x320 canvas with a 40 px bar gives the screen (0, 0, 240, 280) and the bar (0, 280,
		// 240, 40).
		if ((i = (size = getCanvasSize()).width) == 0) {
			return;
		}
		int j = getSoftKeyBarHeight();
		int k = size.height - j;
		if (this.currentScreen != null) {
			this.currentScreen.setBounds(0, 0, i, k);
		}
		if (this.softKeyBar != null)
			this.softKeyBar.setBounds(0, k, i, j);
	}

	private int getSoftKeyBarHeight() {
		if (this.softKeyBar != null)
			return this.softKeyBar.getHeight();
		return 0;
	}

	private void updateCommands() {
		repaintRect(this.softKeyBar.bounds);
	}

	private static int getGameAction(Canvas canvas, int key) {
		try {
			// getGameAction throws IllegalArgumentException for an invalid key code; such keys map
			// to 0.
			return canvas.getGameAction(key);
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	private boolean handleSoftKey(int key, int action, boolean isPressed) {
		Command command = this.softKeyBar.handleKeyEvent(key, action, isPressed);
		return dispatchCommand(command, isPressed);
	}

	private boolean dispatchCommand(Command command, boolean isPressed) {
		if (command != null) {
			// A soft key fires its command only on release; the press only updates the bar. If a
			// release hits no command, any held pressed state is cleared and redrawn.
			if (!isPressed) {
				this.commandListener.commandAction(command, this.displayHost
						.getCanvas());
			}
			updateCommands();
			return true;
		}
		if ((!isPressed) && (this.softKeyBar.consumePressedState())) {
			updateCommands();
		}
		return false;
	}

	public final void keyPressed(int keyCode) { try {
		int i = getGameAction((this.displayHost).getCanvas(), keyCode);
		if ((this.softKeyBar != null)
				&& (handleSoftKey(keyCode, i, true)))
			return;
		this.repeating = false;
		this.keyTarget = this.currentScreen;
		if (this.keyTarget != null)
			this.keyTarget.handleKeyPress(keyCode, i, false);
	}

		catch (Throwable e) {
			throw e;
		}
	}

	public final void keyRepeated(int keyCode) { try {
		int i = getGameAction((this.displayHost).getCanvas(), keyCode);
		this.repeating = true;
		BrowserPage screen;
		if (((screen = this.currentScreen) != null)
				&& (screen == this.keyTarget))
			screen.handleKeyPress(keyCode, i, true);
	}

		catch (Throwable e) {
			throw e;
		} }

	public final void keyReleased(int keyCode) {
		try {
		int i = getGameAction((this.displayHost)
				.getCanvas(), keyCode);
		if ((this.softKeyBar != null)
				&& (handleSoftKey(keyCode, i, false)))
			return;
		BrowserPage screen;
		if (((screen = this.currentScreen) != null)
				&& (screen == this.keyTarget))
			screen.handleCommand(keyCode, i, this.repeating);
		this.repeating = false;
		return;
		}
		catch (Throwable t) {
			throw t;
		}
	}

	public final void onShow() {
		this.running = true;
		Size size = getCanvasSize();
		int i = (this.displayHost).getWidth();
		int j = (this.displayHost).getHeight();
		// A changed host size goes through setCanvasSize, which refreshes; otherwise refresh runs
		// directly, without an immediate repaint.
		if ((size.width == i) && (size.height == j))
			refresh(false);
		else
			setCanvasSize(i, j);
	}

	public final void onHide() {
		if (this.currentScreen != null)
			this.currentScreen.setStopped(false);
		// Clears any soft key press still held, then clears running so refresh and bar layout
		// stop.
		if (this.softKeyBar != null)
			this.softKeyBar.consumePressedState();
		this.running = false;
	}

	public final void onCommand(Object command) {
		BrowserPage screen;
		// Commands handled in this chain return early and never reach the owner; player commands
		// first bring the canvas back and then fall through to it.
		if (command == deleteCharCommand) {
			if ((screen = this.currentScreen) != null)
				screen.selectItem();
			return;
		}if (command == Command2.shopOptionsCmd) {
			showOptionsMenu();
			return;
		}if (command == Command2.optionsBackCmd) {
			AbstractMidpScreen.getInstance().showDisplayable(
					getCanvas());
			return;
		}if (command == Command2.optionsSelectCmd) {
			((CommandListener2) AbstractMidpScreen.getInstance().displayable)
					.onCommand(command);
			return;
		}if ((command == Command2.playerPlayCmd)
				|| (command == Command2.pauseCmd)
				|| (command == Command2.nextSongCmd)
				|| (command == Command2.previousSongCmd))
			AbstractMidpScreen.getInstance().showDisplayable(
					getCanvas());
		this.owner.onCommand(command);
	}

	private void showOptionsMenu() {
		Vector optionsList = new Vector();
		// Back moves into the menu only when the back key carries deleteCharCommand; the player
		// items, wheel home and shop entries follow.
		if ((this.canGoBack) && (this.canExit)) {
			optionsList.addElement(Command2.shopBackCmd);
		}
		addMenuOptions(optionsList);
		optionsList.addElement(Command2.backToWheelHomeCmd);
		optionsList.addElement(Command2.lwShopCmd);
		Object[] optionsArray = new Object[optionsList.size()];
		optionsList.copyInto(optionsArray);
		// This controller is the menu's listener, so a chosen entry comes back through onCommand.
		AbstractMidpScreen.getInstance().invokeCommand(Application
				.getString("shop.options.title"), optionsArray, this);
	}

	private void addMenuOptions(Vector targetList) {
		Playlist mediaController;
		int trackIndex = ((mediaController = AbstractMidpScreen.getInstance()
				.getModel()) instanceof SettingItem) ? ((SettingItem) mediaController).order
				: -1;
		MediaPlayback player = MediaPlayback.getInstance();
		// Player items appear only for a non-empty playlist whose order is not 7, with a player
		// instance and the owner not ready; -1 stands for a playlist that is not a SettingItem.
		if ((mediaController != null) && (mediaController.size2() > 0)
				&& (trackIndex != 7) && (player != null)
				&& (!(this.owner.isReady()))) {
			int playerState;
			// States 4 and 3 add play; state 2 adds pause, next and previous; any other state adds
			// nothing.
			if (((playerState = player.getState()) == 4)
					|| (playerState == 3)) {
				targetList.addElement(Command2.playerPlayCmd);
			} else if (playerState == 2) {
				if (playerState == 3) {
					targetList.addElement(Command2.playerPlayCmd);
				} else if (playerState == 2) {
					targetList.addElement(Command2.pauseCmd);
				}
				targetList.addElement(Command2.nextSongCmd);
				targetList.addElement(Command2.previousSongCmd);
			}
		}
	}

	/**
	 * Banner animation: start3 sets up the shared ScrollingBanner and starts a thread. Its loop
	 * advances a frame under the lock, requests a repaint of the banner clip, then sleeps delay
	 * milliseconds. stop marks the animation stopped and detaches it from the controller, and the
	 * loop exits on its next pass.
	 */
	private final class Animation implements Runnable {
		public long delay;
		private int pendingFrames;
		private boolean stopped;
		private final CanvasController owner;

		private Animation(CanvasController controller) {
			this.owner = controller;
			// Default of 100 ms, replaced by the skin's frameDelay in start3.
			this.delay = 100L;
		}

		public final synchronized void start3() {
			if (this.stopped)
				return;
			AnimationItem animation = (AnimationItem) SkinRegistry
					.getInstance().getSkin("animation.gprs");
			// The banner is kept on the controller, so a restarted animation reuses it.
			if (this.owner.animFrames == null) {
				this.owner.animFrames = ScrollingBanner.create(animation);
			}
			updateBar();
			this.owner.animFrames.setEnabled(true);
			this.delay = animation.frameDelay;
			this.pendingFrames = 0;
			repaintFrame();
			Thread t;
			(t = new Thread(this)).start();
		}

		public final synchronized void updateBar() {
			int height = this.owner.getCanvasSize().height;
			if (this.owner.softKeyBar != null) {
				height -= this.owner.softKeyBar.getHeight();
			}
			// Limits the banner to the area above the soft key bar, across the full width.
			this.owner.animFrames.setRange(0, height, this.owner
					.getCanvasSize().width);
		}

		public final synchronized void stop() {
			if (this.owner.animator == null) {
				return;
			}
			// The clip is read before detaching so the banner's area can be repainted once to
			// erase the last frame.
			Rect rect = this.owner.animFrames.clip;
			this.stopped = true;
			this.owner.animator = null;
			if (this.pendingFrames == 0) {
				this.owner.repaintRect(rect);
			}
		}

		private synchronized void repaintFrame() {
			if ((this.stopped) || (this.owner.animFrames == null)
					|| (this.pendingFrames != 0))
				return;
			this.owner.repaintRect(this.owner.animFrames.clip);
		}

		public final synchronized void paint(Graphics g, Rect bounds) {
			if ((this.stopped) || (this.owner.animFrames == null)
					|| (this.pendingFrames != 0))
				return;
			if (this.owner.animFrames.clip.intersects(bounds))
				this.owner.animFrames.paint(g);
		}

		public final void run() {
			do {
				synchronized (this) {
					if (this.stopped)
						return;
					// Pending frames are used up one per tick before the banner advances again.
					if (this.pendingFrames > 0)
						this.pendingFrames -= 1;
					else
						this.owner.animFrames.advance();
				}
				repaintFrame();
				try {
					Thread.sleep(this.delay);
				} catch (Exception ignored) {
				}
			} while (true);
		}
	}
}
