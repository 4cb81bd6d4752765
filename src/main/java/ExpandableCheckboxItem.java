/*
 * A list row that shows a CheckBox2 beside its content when its ChoiceGroup is a list. The box is
 * laid out at the left, centred vertically, and moved and painted along with the row. Expanding or
 * collapsing refreshes the styles of every nested child and of the box.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ExpandableCheckboxItem extends LayoutContainer implements Expandable {
	private ChoiceGroup listener;
	public String label;
	private CheckBox2 checkbox;
	private boolean checkboxShown;
	public boolean defaultSelected;
	private boolean expanded;
	public boolean disabled;

	public ExpandableCheckboxItem(BrowserPage browserPage, Style style, boolean multiline, StateStyle stateStyle,
			ChoiceGroup listener, String label, boolean defaultSelected, boolean disabled) {
		super(browserPage, (Widget) listener, style, multiline, stateStyle, false);
		this.listener = listener;
		this.label = label;
		this.disabled = disabled;
		stateStyle.imageSlot = this;
		this.defaultSelected = defaultSelected;
		// Radio style is used only for a group that exists and is not multi-select; the box starts
		// in the defaultSelected state.
		boolean radio = listener != null && !listener.isMultiple();
		this.checkbox = new CheckBox2(browserPage, this, style, true, getStyleProvider(), null, null, null, false, '\0',
				radio, defaultSelected);
		this.setVisible(false);

		this.registerWithManager();
	}
	public final boolean isCheckboxChecked() {
		return this.checkbox.checked;
	}
	public final void setCheckboxChecked(boolean checked) {
		this.checkbox.setChecked(checked);
	}
	public final boolean isExpanded() {
		return this.expanded;
	}
	public final void setExpanded(boolean expanded) {
		if (this.expanded != expanded) {
			this.expanded = expanded;
			// Runs only on an actual change; styles are refreshed for the nested children first,
			// then the box, then the row.
			this.refreshChildren(super.children);
			this.checkbox.refreshStyle();
			this.refreshStyle();
		}
	}
	/**
	 * Walks the tree depth first, recursing into every ItemContainer; a null or empty vector does
	 * nothing.
	 */
	private void refreshChildren(Vector children) {
		if (children != null) {
			int size;
			if ((size = children.size()) == 0) {
				return;
			}
			for (int i = 0; i < size; ++i) {
				Widget widget;
				(widget = (Widget) children.elementAt(i)).refreshStyle();
				if (widget instanceof ItemContainer) {
					this.refreshChildren(((ItemContainer) widget).children);
				}
			}
		}
	}
	public final boolean isDisabled() {
		return this.disabled;
	}

	public final void resetState() {
	}
	public final void setX(int x) {
		super.setX(x);
		if (this.checkboxShown) {
			this.checkbox.setX(super.x + this.outerWidth());
		}
	}
	/**
	 * Moves the box by the distance the row moves, so it must run before super.setY replaces the
	 * old super.y.
	 */
	public final void setY(int y) {
		if (this.checkboxShown) {
			this.checkbox.setY(this.checkbox.getIndent() + y - super.y);
		}
		super.setY(y);
	}
	public final void layout(int x, int y, int limitWidth, int screenHeight, int[] extents) {
		// The box is shown only when the group is a list; the result is kept in checkboxShown for
		// setX, setY and paint.
		if (this.checkboxShown = this.listener.isList()) {
			int indent = this.outerWidth();
			this.checkbox.layout(x + indent, y + this.outerTop(), limitWidth - indent - this.outerHeight(), screenHeight,
					null);
			int checkboxWidth = ((Widget) this.checkbox).width;
			int ch = this.checkbox.getHeight2();
			// The row's own content is laid out to the right of the box, then x and width are
			// widened back so the row covers the box too.
			super.layout(x + checkboxWidth, y, limitWidth - checkboxWidth, screenHeight, extents);
			super.x -= checkboxWidth;
			super.width += checkboxWidth;
			y = this.outerTop();
			x = this.outerBottom();
			// Height is at least the box plus top and bottom padding. For example, top 2, bottom
			// 2, box 10 and content height 20 keep 20 and place the box at super.y + 2 + (20 - 2 -
			// 2 - 10) / 2 = super.y + 5.
			super.height = Math.max(ch + y + x, super.height);
			this.checkbox.setX(super.x + this.outerWidth());
			// centre the checkbox vertically inside the padded item
			this.checkbox.setY(super.y + y + (super.height - y - x - ch) / 2);
		} else {
			super.layout(x, y, limitWidth, screenHeight, extents);
		}
	}
	public final void paint(Graphics graphics, Rect rect) {
		// The box is painted after the row, so it appears on top.
		super.paint(graphics, rect);
		if (this.checkboxShown) {
			this.checkbox.paint(graphics, rect);
		}
	}
	public final void notifyResized(int x, int y, int width, int height) {
		// Asks the group to scroll so the given rectangle is visible; without a group nothing
		// happens.
		if (this.listener != null) {
			this.listener.ensureItemVisible(this, x, y, width, height);
		}
	}
	/**
	 * No mnemonic key; '\0' means none.
	 */
	public final char getMnemonic() {
		return '\0';
	}
}
