import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen list page: a title bar, a column of items (BaseWidgets laid out top to bottom
 * with an optional icon per row) that scrolls under a scroll bar, one focused item, and the page
 * commands on the soft-key bar (or on the phone's own command menu when there is no bar).
 */
public class Page extends Canvas implements Paintable {
	/** The items in display order. */
	public BaseWidget[] items = new BaseWidget[0];
	/** The item given by setContent, for example the input field of a message page. */
	public BaseWidget bodyItem;
	/** The page skin: fonts, colours and margins. */
	public TextStyle skin;
	/** Key of the help text for this page. */
	public String helpKey;
	public boolean showCommandBar = true;
	/** Whether the scroll bar is drawn when the items do not fit. */
	public boolean scrollable = true;
	/** Focus moves from the last item to the first and back. */
	public boolean wrapAround = false;
	/** A top-level page: showing it again slides back (see BaseScreen). */
	public boolean visible = false;
	/** Items can be picked with the pointer. */
	public boolean selectable = true;
	/** The activity animation runs while this is set. */
	public boolean busy = false;
	/** Navigation and fire keys are ignored; soft keys still work. */
	public boolean inputLocked = false;
	/** The key now released was held long enough to repeat. */
	public boolean repeating = false;
	public SoftKeyBar softKeyBar;
	/** The item area: x is the left margin, y the top offset, height the view height. */
	public Rect contentBox = new Rect();

	private BaseWidget[] icons;
	private String title;
	private boolean titleVisible = true;
	private Image background;
	private Image overlay;
	private int overlayX;
	private int overlayY;
	private int focus = -1;
	private int scrollOffset = 0;
	private int contentHeight = 0;
	private boolean laidOut = false;
	private boolean repeatEnabled = false;
	private boolean textInput = false;
	private final ScrollBar2 scrollBar = new ScrollBar2();
	private ScrollingBanner activity;
	private final CommandDispatcher dispatcher = new CommandDispatcher(null);
	private final Vector commands = new Vector();
	private int nextCommandPriority = 1;
	private Timer ticker;
	private char keyChar = 0;
	/** The focused item, when it wants ticks to move its text. */
	private BaseWidget tickerItem;
	private long keyCharUntil;

	public Page() {
		// With a soft-key bar the page draws its commands full screen; without one, the phone's
		// command menu reports to the dispatcher.
		this.softKeyBar = AbstractMidpScreen.getInstance().getSettings();
		if (this.softKeyBar != null) {
			setFullScreenMode(true);
		} else {
			super.setCommandListener(this.dispatcher);
		}
	}

	public void init(TextStyle style, CommandListener2 listener) {
		this.skin = style;
		setListener(listener);
		// The next paint or ensureLayout lays the page out with the new skin.
		this.laidOut = false;
		updateContentBox();
	}

	public void setListener(CommandListener2 listener) {
		this.dispatcher.listener = listener;
	}

	public void setTitle(String title) {
		this.title = title;
		this.laidOut = false;
		repaint();
	}

	public final String getPageTitle() {
		return this.title;
	}

	public final void setTitleVisible(boolean titleVisible) {
		this.titleVisible = titleVisible;
		this.laidOut = false;
	}

	/**
	 * The title bar image, and the image drawn over it at x, y.
	 */
	public final void setBackground(Image background, Image overlay, int x, int y) {
		this.background = background;
		this.overlay = overlay;
		this.overlayX = x;
		this.overlayY = y;
		this.laidOut = false;
		repaint();
	}

	/**
	 * Sets the page body: a widget, or text shown as an ActionItem. It replaces an earlier body.
	 */
	public final void setContent(Object content, boolean selectable) {
		// Other content becomes an ActionItem of its toString; null only removes the old body.
		BaseWidget item = content instanceof BaseWidget ? (BaseWidget) content
		        : content != null ? new ActionItem(this.skin, content.toString()) : null;
		// The new body takes the row of the old one, or goes last when there was none.
		int index = this.bodyItem != null ? indexOf(this.bodyItem) : -1;
		if (index >= 0) {
			removeItem(this.bodyItem);
		}
		this.bodyItem = item;
		if (item != null) {
			item.selectable = selectable;
			insert(item, index >= 0 ? index : this.items.length);
		}
	}

	// ---- items

	public final void addItem(BaseWidget item) {
		insert(item, this.items.length);
	}

	public final void insert(BaseWidget item, int index) {
		BaseWidget[] list = new BaseWidget[this.items.length + 1];
		// index must be 0 to items.length, otherwise arraycopy throws.
		System.arraycopy(this.items, 0, list, 0, index);
		list[index] = item;
		System.arraycopy(this.items, index, list, index + 1, this.items.length - index);
		this.items = list;
		// Focus stays on its item: inserting at or above it moves the focus down one.
		if (this.focus >= index) {
			this.focus++;
		}
		this.laidOut = false;
		repaint();
	}

	public final void removeItem(BaseWidget item) {
		int index = indexOf(item);
		if (index < 0) {
			return;
		}
		BaseWidget[] list = new BaseWidget[this.items.length - 1];
		System.arraycopy(this.items, 0, list, 0, index);
		System.arraycopy(this.items, index + 1, list, index, list.length - index);
		this.items = list;
		// Removing the focused item unmarks it and leaves no focus; a focus below the gap moves up
		// one.
		if (this.focus == index) {
			item.setVisible(false);
			this.focus = -1;
		} else if (this.focus > index) {
			this.focus--;
		}
		this.laidOut = false;
		repaint();
	}

	public final int indexOf(BaseWidget item) {
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] == item) {
				return i;
			}
		}
		return -1;
	}

	public final boolean contains(BaseWidget item) {
		return indexOf(item) >= 0;
	}

	public final int getItemCount() {
		return this.items.length;
	}

	public final void clearItems() {
		this.items = new BaseWidget[0];
		this.bodyItem = null;
		reset();
	}

	/** Drops focus, icons and scrolling. */
	public final void reset() {
		this.focus = -1;
		this.icons = null;
		this.scrollOffset = 0;
		this.laidOut = false;
	}

	/**
	 * One widget per row, drawn left of the row's item (a null entry leaves the row plain).
	 */
	public final void setIcons(BaseWidget[] icons) {
		this.icons = icons;
		this.laidOut = false;
	}

	// ---- commands

	/**
	 * Adds a command: back puts it on the back soft key, otherwise it is ordered by its
	 * priority. The listener receives the Command2 or key given here.
	 */
	public final void addCommand(Object command, boolean back) {
		if (command == null) {
			return;
		}
		String label = Command2.textOrShortOf(command);
		if (label.startsWith("<B>")) {
			label = label.substring(3);
		}
		// Other commands get priorities 1, 2, 3 and so on, in the order they are added, so only
		// back has 0, and select relies on that.
		Command c = back ? new Command(label, Command.BACK, 0)
		        : new Command(label, Command2.priorityOf(command), this.nextCommandPriority++);
		this.dispatcher.addCommand(c, command);
		this.commands.addElement(c);
		if (this.softKeyBar != null) {
			this.softKeyBar.addCommand(c);
		} else {
			super.addCommand(c);
		}
		repaint();
	}

	/** Replaces the back command (back true) or the other commands with this one. */
	public void select(Object command, boolean back) {
		// The loop runs backwards so a removal does not skip the next element.
		for (int i = this.commands.size() - 1; i >= 0; i--) {
			Command c = (Command) this.commands.elementAt(i);
			// the back command alone has priority 0
			if ((c.getPriority() == 0) == back) {
				this.commands.removeElementAt(i);
				if (this.softKeyBar != null) {
					this.softKeyBar.removeCommand(c);
				} else {
					super.removeCommand(c);
				}
			}
		}
		// A null command still clears the group, because addCommand then returns without adding.
		addCommand(command, back);
	}

	public final void clearCommands() {
		this.dispatcher.removeCommands(this.softKeyBar == null ? this : null);
		this.commands.removeAllElements();
		if (this.softKeyBar != null) {
			this.softKeyBar.clearCommands();
		}
		repaint();
	}

	// ---- layout

	public final Size getScreenSize() {
		return new Size(getWidth(), getHeight());
	}

	private int getTitleHeight() {
		if (!this.titleVisible || this.title == null) {
			return 0;
		}
		// Bold medium font plus 4 pixels, raised to the height of the background image.
		int h = AbstractMidpScreen.createFont("mediumBoldFont").getHeight() + 4;
		if (this.background != null) {
			h = Math.max(h, this.background.getHeight());
		}
		return h;
	}

	/** Top of the item area. */
	public int getTopOffset() {
		return getTitleHeight() + (this.skin != null ? this.skin.marginTop : 0);
	}

	private int getBottomHeight() {
		return this.softKeyBar != null && this.showCommandBar ? this.softKeyBar.getHeight() : 0;
	}

	public final int getViewHeight() {
		return getHeight() - getTopOffset() - getBottomHeight();
	}

	/** Height of the scrolled content, at least the view height. */
	public int getContentHeight() {
		// Content of 120 in a view of 200 gives 200, so the largest scroll offset is 0.
		return Math.max(this.contentHeight, getViewHeight());
	}

	/**
	 * Lays the items out again; subclasses that place items themselves call this first.
	 */
	public void relayout() {
		this.laidOut = true;
		int w = getWidth();
		int left = this.skin != null ? this.skin.marginLeft : 0;
		int width = w - left - (this.skin != null ? this.skin.marginRight : 0);
		this.contentHeight = layoutItems(left, width);
		// The bar is shown only when the content, laid out at full width, is taller than the view.
		this.scrollBar.active = this.scrollable && this.contentHeight > getViewHeight();
		if (this.scrollBar.active) {
			// again, leaving room for the bar (its clip width is the bar width)
			this.contentHeight = layoutItems(left, width - this.scrollBar.clip.width - 2);
		}
		int top = getTopOffset();
		updateContentBox();
		this.scrollBar.onLayout(createBounds(left, width, top));
		this.scrollBar.setRange(getContentHeight(), getViewHeight());
		if (this.softKeyBar != null) {
			this.softKeyBar.setBounds(0, getHeight() - this.softKeyBar.getHeight(), w, this.softKeyBar.getHeight());
		}
		// The animation is made once, on the first layout at which the skin has animation.gprs.
		if (this.activity == null && SkinRegistry.getInstance().hasSkin("animation.gprs")) {
			this.activity = ScrollingBanner.create((AnimationItem) SkinRegistry.getInstance().getSkin("animation.gprs"));
		}
		if (this.activity != null) {
			this.activity.setRange(0, top + getViewHeight(), w);
		}
		// This clamps the offset again, because the content may have shrunk.
		setScrollOffset(this.scrollOffset);
	}

	/** Subclasses read the item area before they call relayout, so it is kept current here too. */
	private void updateContentBox() {
		int left = this.skin != null ? this.skin.marginLeft : 0;
		int width = getWidth() - left - (this.skin != null ? this.skin.marginRight : 0);
		this.contentBox = new Rect(left, getTopOffset(), width, getViewHeight());
	}

	private Bounds createBounds(int left, int width, int top) {
		int w = getWidth();
		return new Bounds(left, top, width, getViewHeight(), new Size(w, getHeight()), new Point(0, 0),
		        new Size(w, getHeight()), left);
	}

	/** Places every shown item below the previous one; returns the height used. */
	private int layoutItems(int left, int width) {
		int top = getTopOffset();
		Bounds b = createBounds(left, width, top);
		int spacing = this.skin != null ? this.skin.lineSpacing : 0;
		// All rows share one indent, the widest icon plus 4 pixels, so items line up whether or
		// not their row has an icon.
		int indent = 0;
		for (int i = 0; this.icons != null && i < this.icons.length; i++) {
			BaseWidget icon = this.icons[i];
			if (icon != null) {
				icon.onLayout(createBounds(left, width, top));
				int iw = icon.clip != null ? icon.clip.width : 0;
				if (icon instanceof ImageSprite) {
					iw = Math.max(iw, ((ImageSprite) icon).getHeight());
				}
				indent = Math.max(indent, iw + 4);
			}
		}
		for (int i = 0; i < this.items.length; i++) {
			BaseWidget item = this.items[i];
			// Inactive items take no room and keep their last clip.
			if (!item.active) {
				continue;
			}
			int rowTop = b.cursor;
			b.left = left + indent;
			b.right = width - indent;
			item.onLayout(b);
			// The cursor only moves down; an item ending above it does not pull it back.
			if (item.clip != null && b.cursor < item.clip.y + item.clip.height) {
				b.cursor = item.clip.y + item.clip.height;
			}
			BaseWidget icon = this.icons != null && i < this.icons.length ? this.icons[i] : null;
			if (icon != null) {
				Bounds ib = createBounds(left, width, top);
				// The icon gets its own bounds at the top of its row, so it does not move the
				// cursor of b.
				ib.cursor = rowTop;
				icon.onLayout(ib);
				// A tall image makes the row at least as high as the image.
				if (icon instanceof ImageSprite && b.cursor < rowTop + ((ImageSprite) icon).getHeight()) {
					b.cursor = rowTop + ((ImageSprite) icon).getHeight();
				}
			}
			b.advance(spacing);
		}
		// Height from the top of the item area: cursor 260 with top 40 gives 220.
		return b.cursor - top;
	}

	private void ensureLayout() {
		if (!this.laidOut) {
			relayout();
		}
	}

	protected void sizeChanged(int width, int height) {
		this.laidOut = false;
		updateContentBox();
		relayout();
		repaint();
	}

	/** Called before the page is shown: lays it out for the first paint. */
	public final void prepare() {
		ensureLayout();
	}

	public final void setInitialized(boolean initialized) {
		// false does nothing.
		if (initialized) {
			relayout();
			repaint();
		}
	}

	public final void invalidate() {
		repaint();
	}

	/** Called on every tick while the page is shown; a page with a running status (DownloadPage) updates it here. */
	public void refreshStatus() {
		repaint();
	}

	// ---- focus and scrolling

	public final int getSelectedIndex() {
		return this.focus;
	}

	public final BaseWidget getFocusedItem() {
		return this.focus >= 0 && this.focus < this.items.length ? this.items[this.focus] : null;
	}

	private boolean canFocus(int index) {
		return this.items[index].selectable && this.items[index].active;
	}

	/** The first item that can take focus, from the top or from the bottom; -1 if none. */
	public final int getFirstSelectable(boolean fromTop) {
		for (int n = 0; n < this.items.length; n++) {
			int i = fromTop ? n : this.items.length - 1 - n;
			if (canFocus(i)) {
				return i;
			}
		}
		return -1;
	}

	/** Marks the item of a row as focused or not; subclasses follow focus here. */
	public void setItemSelected(int index, boolean selected) {
		if (index >= 0 && index < this.items.length) {
			this.items[index].setVisible(selected);
			if (this.icons != null && index < this.icons.length && this.icons[index] != null) {
				this.icons[index].setVisible(selected);
			}
		}
	}

	/**
	 * Moves the focus to index; atTop scrolls the item to the top of the view, scroll only makes
	 * it visible.
	 */
	public final void setSelection(int index, boolean atTop, boolean scroll) {
		// -1 is allowed and clears the focus; other indexes out of range are ignored.
		if (index < -1 || index >= this.items.length) {
			return;
		}
		// Choosing the focused item again only scrolls and repaints.
		if (this.focus != index) {
			if (this.focus >= 0 && this.focus < this.items.length) {
				setItemSelected(this.focus, false);
			}
			this.focus = index;
			this.tickerItem = null;
			if (index >= 0) {
				setItemSelected(index, true);
				// asked once per focus change, as it restarts the item's text
				if (this.items[index].isFocusable()) {
					this.tickerItem = this.items[index];
				}
			}
		}
		if (index >= 0 && (atTop || scroll)) {
			ensureLayout();
			Rect r = this.items[index].clip;
			if (atTop && r != null) {
				// setScrollOffset clamps this near the end of the content, so the item may sit
				// lower than the top.
				setScrollOffset(r.y - getTopOffset());
			} else {
				scrollToItem(index);
			}
		}
		repaint();
	}

	public final void selectItem(int index, boolean atTop) {
		setSelection(index, atTop, true);
	}

	/** Scrolls the least needed to show the item. */
	public final void scrollToItem(int index) {
		if (index < 0 || index >= this.items.length) {
			return;
		}
		ensureLayout();
		Rect r = this.items[index].clip;
		if (r == null) {
			return;
		}
		int y = r.y - getTopOffset();
		int view = getViewHeight();
		// An item taller than the view is shown from its top. With view 100, offset 0 and an item
		// at 90 of height 30, the offset becomes 20.
		if (y < this.scrollOffset || r.height > view) {
			setScrollOffset(y);
		} else if (y + r.height > this.scrollOffset + view) {
			setScrollOffset(y + r.height - view);
		}
	}

	public final int getScrollOffset() {
		return this.scrollOffset;
	}

	public final void setScrollOffset(int offset) {
		int max = getContentHeight() - getViewHeight();
		// max is never negative because getContentHeight is at least the view height, so the
		// offset stays in 0..max.
		this.scrollOffset = Math.max(0, Math.min(offset, max));
		this.scrollBar.setPosition(this.scrollOffset);
		repaint();
	}

	private int getLineStep() {
		// One line is the height of the font named by the skin's title, or of mediumFont when
		// there is no skin.
		return AbstractMidpScreen.createFont(this.skin != null ? this.skin.title : "mediumFont").getHeight();
	}

	public void scrollUp() {
		setScrollOffset(this.scrollOffset - getLineStep());
	}

	public void scrollDown() {
		setScrollOffset(this.scrollOffset + getLineStep());
	}

	private int findFocusable(int from, int step) {
		// A start of -1 or items.length finds nothing.
		for (int i = from; i >= 0 && i < this.items.length; i += step) {
			if (canFocus(i)) {
				return i;
			}
		}
		return -1;
	}

	/** The next item up if it is in or next to the view, else the view scrolls a line. */
	public void moveUp() {
		ensureLayout();
		int top = getTopOffset();
		// With no focus the search starts at the last item.
		int prev = findFocusable(this.focus < 0 ? this.items.length - 1 : this.focus - 1, -1);
		// The item is taken only if its bottom reaches the view; otherwise the view scrolls a
		// line, so a tall gap is read gradually.
		if (prev >= 0 && this.items[prev].clip != null
		        && this.items[prev].clip.y + this.items[prev].clip.height - top >= this.scrollOffset) {
			selectItem(prev, false);
		} else if (this.scrollOffset > 0) {
			scrollUp();
		} else if (prev >= 0) {
			selectItem(prev, false);
		} else if (this.wrapAround && (prev = getFirstSelectable(false)) >= 0) {
			selectItem(prev, false);
		}
	}

	public void moveDown() {
		ensureLayout();
		int top = getTopOffset();
		// With no focus (-1) the search starts at item 0.
		int next = findFocusable(this.focus + 1, 1);
		if (next >= 0 && this.items[next].clip != null
		        && this.items[next].clip.y - top <= this.scrollOffset + getViewHeight()) {
			selectItem(next, false);
		} else if (this.scrollOffset < getContentHeight() - getViewHeight()) {
			scrollDown();
		} else if (next >= 0) {
			selectItem(next, false);
		} else if (this.wrapAround && (next = getFirstSelectable(true)) >= 0) {
			// When focus wraps to the first item, it is scrolled to the top.
			selectItem(next, true);
		}
	}

	/** Scrolls a view up and focuses the first item now shown. */
	public void pageUp() {
		ensureLayout();
		setScrollOffset(this.scrollOffset - Math.max(getLineStep(), getViewHeight() - getLineStep()));
		focusInView(true);
	}

	public void pageDown() {
		ensureLayout();
		setScrollOffset(this.scrollOffset + Math.max(getLineStep(), getViewHeight() - getLineStep()));
		focusInView(false);
	}

	private void focusInView(boolean fromTop) {
		int top = getTopOffset();
		BaseWidget current = getFocusedItem();
		// A focused item that is wholly in view keeps the focus.
		if (current != null && current.clip != null && current.clip.y - top >= this.scrollOffset
		        && current.clip.y + current.clip.height - top <= this.scrollOffset + getViewHeight()) {
			return;
		}
		for (int n = 0; n < this.items.length; n++) {
			int i = fromTop ? n : this.items.length - 1 - n;
			Rect r = this.items[i].clip;
			if (canFocus(i) && r != null && r.y - top >= this.scrollOffset
			        && r.y + r.height - top <= this.scrollOffset + getViewHeight()) {
				// No scrolling here, because the page step has already placed the view.
				setSelection(i, false, false);
				return;
			}
		}
	}

	// ---- keys

	/** Game action of a key, 0 for a code that is not a key. */
	public static int mapKey(Canvas canvas, int keyCode) {
		try {
			return canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/** Like mapKey, but the keys that type text (digits, star, pound) have no game action. */
	public static int getKeyAction(Canvas canvas, int keyCode) {
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR
		        || keyCode == Canvas.KEY_POUND) {
			return 0;
		}
		return mapKey(canvas, keyCode);
	}

	private int actionOf(int keyCode) {
		return this.textInput ? getKeyAction(this, keyCode) : mapKey(this, keyCode);
	}

	/** In text input the text keys type rather than navigate. */
	public final void setTextInput(boolean textInput) {
		this.textInput = textInput;
	}

	public final void setRepeatEnabled(boolean repeatEnabled) {
		this.repeatEnabled = repeatEnabled;
	}

	/** Shows the typed character large over the list for a second; 0 hides it. */
	public final void showKeyIndicator(char c) {
		this.keyChar = c;
		this.keyCharUntil = System.currentTimeMillis() + 1000;
		repaint();
	}

	private void navigate(int action) {
		switch (action) {
		case UP:
			moveUp();
			break;
		case DOWN:
			moveDown();
			break;
		case LEFT:
			pageUp();
			break;
		case RIGHT:
			pageDown();
			break;
		}
	}

	public void keyPressed(int keyCode) {
		this.repeating = false;
		int action = actionOf(keyCode);
		// The soft-key bar sees each press first; navigation gets only the keys it passes on.
		if (this.softKeyBar != null && this.softKeyBar.handleKeyEvent(keyCode, action, true) != null) {
			repaint();
			return;
		}
		if (!this.inputLocked) {
			navigate(action);
		}
	}

	public void keyRepeated(int keyCode) {
		this.repeating = true;
		// repeating is set even when repeats do not navigate.
		if (this.repeatEnabled && !this.inputLocked) {
			navigate(actionOf(keyCode));
		}
	}

	/** Soft keys fire their command on release, as does the fire key on the focused item. */
	public void keyReleased(int keyCode) {
		int action = actionOf(keyCode);
		if (this.softKeyBar != null) {
			Command c = this.softKeyBar.handleKeyEvent(keyCode, action, false);
			if (c != null) {
				this.dispatcher.commandAction(c, this);
				this.repeating = false;
				repaint();
				return;
			}
			// A release that fires nothing can still clear a drawn pressed state, which needs a
			// repaint.
			if (this.softKeyBar.consumePressedState()) {
				repaint();
			}
		}
		if (!this.inputLocked && action == FIRE) {
			if (getFocusedItem() != null) {
				select();
			} else {
				// Fire with nothing focused goes straight to the page's own action.
				goBack();
			}
		}
		// Cleared last, so the handling above can still tell a held key.
		this.repeating = false;
	}

	public void pointerReleased(int x, int y) {
		if (!this.selectable || this.inputLocked) {
			return;
		}
		int top = getTopOffset();
		// Taps on the title or on the soft-key bar are ignored.
		if (y < top || y >= top + getViewHeight()) {
			return;
		}
		for (int i = 0; i < this.items.length; i++) {
			Rect r = this.items[i].clip;
			// The scroll offset turns screen y into the layout space of the item clips.
			if (canFocus(i) && r != null && y + this.scrollOffset >= r.y && y + this.scrollOffset < r.y + r.height) {
				// A tap on the focused item fires it; a first tap on another item only focuses it.
				if (i == this.focus) {
					select();
				} else {
					selectItem(i, false);
				}
				return;
			}
		}
	}

	/** Acts on the focused item. */
	public void select() {
		// The chain select, onFire, onSelect, onConfirm ends in goBack, and a subclass can
		// override any link.
		onFire();
	}

	public void onFire() {
		onSelect();
	}

	public void onSelect() {
		onConfirm();
	}

	public void onConfirm() {
		goBack();
	}

	/** The page's own fire action, also when no item has the focus (RecordedSample: play/pause). */
	public void goBack() {
	}

	/** Whether focus wraps from the last item to the first. */
	public final void setCircular(boolean circular) {
		this.wrapAround = circular;
	}

	/** Stops taking keys, once a choice is made. */
	public final void dismiss() {
		this.inputLocked = true;
	}

	// ---- activity, called through AbstractMidpScreen.setHighlight/setHighlightLocked

	/** Runs the activity animation while the page waits for the network or a long task. */
	public final void setActive(boolean active) {
		this.busy = active;
		repaint();
	}

	// ---- painting

	public void paint(Graphics g) {
		ensureLayout();
		// When paintOverlay has drawn the screen, the page is not drawn.
		if (AbstractMidpScreen.getInstance().paintOverlay(this, g)) {
			return;
		}
		paint2(g);
	}

	public void paint2(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		// The caller's clip is kept here and restored after the item area.
		Rect clip = new Rect(g);
		TextStyle s = this.skin;
		g.setColor(s != null ? s.year : 0xffffff);
		g.fillRect(0, 0, w, h);

		int titleHeight = getTitleHeight();
		if (titleHeight > 0) {
			if (this.background != null) {
				// The background image is tiled across the width.
				for (int x = 0; x < w; x += this.background.getWidth()) {
					g.drawImage(this.background, x, 0, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// A skin height of -1, or no skin, gives black.
				g.setColor(s != null && s.height != -1 ? s.height : 0);
				g.fillRect(0, 0, w, titleHeight);
			}
			int x = 4;
			if (this.overlay != null) {
				g.drawImage(this.overlay, this.overlayX, this.overlayY, Graphics.TOP | Graphics.LEFT);
				x = this.overlayX + this.overlay.getWidth() + 4;
			}
			Font font = AbstractMidpScreen.createFont("mediumBoldFont");
			g.setFont(font);
			g.setColor(s != null ? s.width : 0xffffff);
			g.drawString(this.title, x, (titleHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}

		int top = getTopOffset();
		int view = getViewHeight();
		// Items are clipped to the view so that scrolled rows cannot cover the title or the bar.
		clip.intersect(0, top, w, view).applyClip(g);
		// Undone right after the loop, so later drawing uses screen coordinates.
		g.translate(0, -this.scrollOffset);
		for (int i = 0; i < this.items.length; i++) {
			BaseWidget item = this.items[i];
			Rect r = item.clip;
			// Items with no clip yet are drawn anyway; the others only when they overlap the
			// visible range.
			if (item.active && (r == null || r.overlapsRange(top + this.scrollOffset, view))) {
				// the focused row gets the style's highlight bar; its widgets draw their text light on it
				if (item.visible && item.selectable && r != null && s != null && s.height != -1) {
					g.setColor(s.height);
					g.fillRect(0, r.y, w, r.height);
				}
				item.paint(g);
				if (this.icons != null && i < this.icons.length && this.icons[i] != null) {
					this.icons[i].paint(g);
				}
			}
		}
		g.translate(0, this.scrollOffset);
		clip.applyClip(g);
		this.scrollBar.paint(g);

		// The deadline is checked here too, so the indicator vanishes on time even before tick
		// clears it.
		if (this.keyChar != 0 && System.currentTimeMillis() < this.keyCharUntil) {
			Font font = AbstractMidpScreen.createFont("largeBoldFont");
			String text = String.valueOf(this.keyChar);
			int bw = font.stringWidth(text) + 16;
			int bh = font.getHeight() + 8;
			int bx = (w - bw) / 2;
			int by = top + (view - bh) / 2;
			g.setColor(s != null && s.height != -1 ? s.height : 0);
			g.fillRect(bx, by, bw, bh);
			g.setColor(s != null ? s.width : 0xffffff);
			g.setFont(font);
			g.drawString(text, w / 2, by + 4, Graphics.TOP | Graphics.HCENTER);
		}
		if (this.busy && this.activity != null) {
			this.activity.paint(g);
		}
		if (this.softKeyBar != null && this.showCommandBar && this.softKeyBar.bounds != null) {
			this.softKeyBar.paint(g);
		}
	}

	public boolean isVisible() {
		return this.visible;
	}

	// ---- showing

	public void showNotify() {
		ensureLayout();
		// an item marked current before the page is shown (ActionItem.setActive) takes the focus
		for (int i = 0; this.focus == -1 && i < this.items.length; i++) {
			if (this.items[i].visible && canFocus(i)) {
				setSelection(i, false, true);
			}
		}
		// One timer for each showing, ticking every 250 ms; hideNotify stops it.
		if (this.ticker == null) {
			this.ticker = new Timer();
			this.ticker.schedule(new TimerTask() {
				public void run() {
					// Runs on the timer thread, not on the UI thread.
					tick();
				}
			}, 250, 250);
		}
	}

	public void hideNotify() {
		if (this.ticker != null) {
			this.ticker.cancel();
			this.ticker = null;
		}
	}

	/** Moves the focused item's ticker text and the activity animation, and hides the key indicator. */
	private void tick() {
		BaseWidget item = this.tickerItem;
		boolean changed = false;
		// Runs only while the item still has the focus; setSelection replaces tickerItem on each
		// focus change.
		if (item != null && item == getFocusedItem()) {
			item.onShow();
			changed = true;
		}
		if (this.busy && this.activity != null) {
			this.activity.advance();
			changed = true;
		}
		if (this.keyChar != 0 && System.currentTimeMillis() >= this.keyCharUntil) {
			this.keyChar = 0;
			changed = true;
		}
		if (changed) {
			repaint();
		}
		// Called on every tick, even when nothing changed.
		refreshStatus();
	}
}
