/*
 * Manages which screen is shown: it builds the player, download, options and message pages, gives
 * each the skin's background and overlay images, and makes it current on the display. When a panel
 * animation table exists and animation is enabled, showDisplayable records screen history first.
 * paintOverlay then slides the old screen out while the caller's paint draws the new one beside
 * it. Each frame schedules run() through callSerially, and its repaint drives the next frame until
 * the table is used up.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BaseScreen extends AbstractMidpScreen implements Runnable {

	public RecordEntry titleScreen;
	private Image backgroundImage;
	public Image overlayImage;

	private boolean showWheelPage = Application.getInstance().config.getBoolean(
			"showWheelPage", true);

	public boolean hasOuterDisplay = Application.getInstance().config
			.getBoolean("hasOuterDisplay", false);
	/**
	 * Percent of the screen width per animation frame, parsed in init from the space-separated
	 * panelAnimTable setting; null means no slide transitions.
	 */
	public int[] panelAnimTable;
	private int animStep;

	private Paintable transitionFrom;
	private boolean transitioning = false;
	private boolean slideBack;
	/**
	 * Hash codes of recently shown paintable screens, oldest first; recentCount slots are in use.
	 */
	private int[] recentScreens = new int[20];
	private int recentCount = 0;

	public void onCommand(CommandListener2 listener) {
		WheelPlayerScreen sectionRef = new WheelPlayerScreen(listener);
		sectionRef.init();
		showDisplayable(sectionRef);
	}

	public final boolean isBusy() {
		return showWheelPage;
	}

	public boolean getHasOuterDisplay() {
		return hasOuterDisplay;
	}

	public final Object handleEvent(Object source, CommandListener2 listener) {
		boolean hasOuterDisplay = getHasOuterDisplay();
		PlayerScreen hostPage;
		if (hasVideoControl())
			hostPage = new VideoPlayerScreen(hasOuterDisplay);
		else {
			hostPage = new PlayerScreen(hasOuterDisplay);
		}

		hostPage.open(source, listener);
		return hostPage;
	}

	public final Playlist getModel() {
		return PlaylistScreen2.getPlaylist();
	}

	public final boolean hasVideoControl() {
		if ((super.hasVideoControl())
				&& (Application.getInstance().config
						.getBoolean("playVideos", true))) {
			return true;
		}
		return false;
	}

	public final void invokeCommand(String title, Object[] options,
			CommandListener2 listener) {
		OptionsScreen scrollingMenu = new OptionsScreen(title, options,
				listener, displayable);
		onStatus(scrollingMenu, null);
		showDisplayable(scrollingMenu);
	}

	public DownloadListener createEntry(InputListener listener,
			String busyMessage, String primaryText, String secondaryText,
			boolean firstOption, boolean secondOption) {
		DownloadPage entry;
		(entry = new DownloadPage(listener, busyMessage, primaryText,
				secondaryText, firstOption, secondOption)).buildUi();
		onStatus(entry, titleScreen.author);
		showDisplayable(entry);
		return entry;
	}

	public final void init(MIDlet midlet) {
		this.midlet = midlet;
		this.titleScreen = (RecordEntry) SkinRegistry.getInstance().getSkin(
				"SDAtitle");
		Preferences prefs;
		// 35 and 42 are the MIDP '#' and '*' key codes. The next call always runs; its defaults
		// are read after any swap, and the hardkey settings override them.
		if ((prefs = Application.getInstance().config).getBoolean(
				"swapStarAndPoundKey", false)) {
			setSpecialKeys(35, 42);
		}

		setSpecialKeys(prefs.getInt("hardkey.spaceChar", clearKey), prefs
				.getInt("hardkey.modeChar", getPoundKey()));

		String table;
		// Example: "10 40 80 100" gives the table {10, 40, 80, 100}. A bad field reports error
		// 6734 and leaves panelAnimTable as it was, so no new table is used.
		if ((table = Application.getInstance().config
				.getString("panelAnimTable")) != null) {
			try {
				DelimitedReader reader = new DelimitedReader(table.trim(), ' ');
				Vector vector = new Vector();
				while (reader.hasNext())
					vector.addElement(reader.readField());
				int[] values = new int[vector.size()];
				for (int i1 = 0; i1 < values.length; i1++) {
					values[i1] = Integer.parseInt((String) vector
							.elementAt(i1));
				}
				this.panelAnimTable = values;
			} catch (Exception e) {
				Application.reportException(6734, e);
			}
		}
		super.install(this);
	}

	public final void postMessage(String title, String messageText,
			Object header, Object footer, CommandListener2 listener) {
		try {
			LabeledScreen msgPage = buildMessagePage(title, messageText, header,
					footer, listener);
			onStatus(msgPage, null);
			showDisplayable(msgPage);
		} catch (Exception e) {
			Application.reportException(3560, e);
		}
	}

	public final void showDisplayable(Displayable next) {
		setHighlight(false);
		if ((this.panelAnimTable != null)
				&& (Application
						.getInstance().config
						.getSavedBoolean("animationEnabled", false))) {
			// History is recorded before displayable is replaced, because recordScreenHistory
			// takes the still-current displayable as the screen to slide out.
			recordScreenHistory(next);
		}

		this.displayable = next;
		if ((this.displayable instanceof Page)) {
			((Page) this.displayable).prepare();
		}
		Display.getDisplay(midlet).setCurrent(displayable);
		flashBacklight2();
	}

	public final void onStatus(Object page, String msg) {
		if (backgroundImage == null)
			backgroundImage = ImageCache
					.loadImage(this.titleScreen.name);
		// The version image is the default overlay only while none is loaded and no msg is given;
		// a non-null msg replaces the overlay for this page and the pages after it.
		if ((msg == null) && (overlayImage == null))
			msg = titleScreen.version;
		if (msg != null) {
			overlayImage = ImageCache.loadImage(msg);
		}
		if (page != null) {
			((Page) page).setBackground(backgroundImage, overlayImage,
					titleScreen.width, titleScreen.height);
		}
	}

	private static LabeledScreen buildMessagePage(String title, String message,
			Object headerItem, Object footerItem, CommandListener2 listener) {
		LabeledScreen scrollingMenuPage = new LabeledScreen(title, message,
				listener, (TextStyle) SkinRegistry.getInstance().getSkin(
						"page.message"));
		if (headerItem != null)
			((Page) scrollingMenuPage).addCommand(headerItem, true);
		if (footerItem != null) {
			((Page) scrollingMenuPage).addCommand(footerItem, false);
		}

		return scrollingMenuPage;
	}

	public final Object getResource(String link) {
		return new PlaylistScreen(link);
	}

	public final SoftKeyBar getSettings() {
		return SoftKeyBar.create();
	}

	public void run() {
		// Called through callSerially from paintOverlay; this repaint paints the next frame.
		if ((this.displayable instanceof Paintable))
			((Paintable) this.displayable).repaint();
	}

	/**
	 * Tracks recently shown screens to choose the slide direction and
	 * prepares the currently shown screen as the one to slide out.
	 */
	private void recordScreenHistory(Displayable d) {
		if (!(d instanceof Paintable)) {
			return;
		}
		Paintable paintable = (Paintable) d;
		slideBack = false;
		int i = paintable.hashCode();

		// If the incoming screen is visible and two or more entries exist, slot 0 becomes it and
		// slot 1 the newest entry. For example, {A, B, C} with C visible becomes {C, C, C}, which
		// matches at slot 0 below and counts as going back.
		if ((paintable.isVisible()) && (recentCount >= 2)) {
			recentScreens[0] = i;
			recentScreens[1] = recentScreens[(recentCount - 1)];
		}
		// A screen already in history means going back, and the list is cut just after it: {A, B,
		// C} showing B leaves {A, B}. New screens are appended until all 20 slots are full.
		for (int j = 0; j < recentCount; j++) {
			if (recentScreens[j] == i) {
				slideBack = true;
				recentCount = (j + 1);
				break;
			}
		}
		if ((!slideBack) && (recentCount < recentScreens.length)) {
			recentScreens[(recentCount++)] = i;
		}

		if ((this.displayable == null)
				&& ((Display.getDisplay(midlet).getCurrent() instanceof Paintable)))
			this.displayable = Display.getDisplay(midlet).getCurrent();
		if (!(this.displayable instanceof Paintable)) {
			transitionFrom = null;
			return;
		}
		transitionFrom = ((Paintable) this.displayable);
		transitioning = true;
		animStep = 0;
	}

	public boolean paintOverlay(Canvas canvas,
			Graphics g) {
		if (super.paintOverlay(canvas, g))
			return true;
		if (canvas == this.transitionFrom)
			return super.paintOverlay(canvas,
					g);
		if ((!this.transitioning) || (!(canvas instanceof Paintable))
				|| (this.transitionFrom == null)) {
			return false;
		}
		Paintable paintable = (Paintable) canvas;
		Rect savedClip = new Rect(g);
		int i = paintable.getWidth();
		// Example: width 240 and a table value of 25 give j = 60. Going forward, the old screen is
		// drawn at k = -60 and the new one at m = 180, entering from the right; going back gives k
		// = 60 and m = -180.
		int j = i * this.panelAnimTable[this.animStep] / 100;
		int k = 0;
		int m = 0;

		int i1 = paintable.getWidth();

		// k: offset of the outgoing screen, m: offset left for the new screen
		if (this.slideBack) {
			k = j;
			m = -i1 + k;
		} else {
			k = -j;
			m = i1 + k;
		}

		// Once animStep passes the last entry, transitioning is cleared, so the check above
		// returns before the table is indexed out of range; both branches still schedule a
		// repaint.
		this.animStep += 1;
		if (this.animStep < this.panelAnimTable.length) {
			Display.getDisplay(this.midlet).callSerially(this);
			this.transitioning = true;
		} else {
			Display.getDisplay(this.midlet).callSerially(this);
			this.transitioning = false;
		}

		Graphics graphics = g;
		graphics.translate(k, 0);
		this.transitionFrom.paint2(graphics);
		graphics.translate(-k, 0);
		// The translation by m is left on g, so the caller's painting that follows draws the
		// incoming screen shifted by m.
		graphics.translate(m, 0);
		savedClip.applyClip(g);
		return false;
	}

	public final void onShow() {
		// Waits at most 2000 ms, polling every 100 ms, for a running transition to finish.
		long l = System.currentTimeMillis() + 2000L;
		if (this.transitioning)
			while ((this.transitioning) && (System.currentTimeMillis() < l)) {
				System.out.println(l - System.currentTimeMillis());
				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {
				}
			}
	}
}
