/*
 * A form control drawn as a square box, or as a circle when round is set, with its mark sized from
 * the font baseline. layout measures the mark and the control around it, and paint draws the
 * outline plus a cross or a filled dot when checked. resetState changes the checked state, selects
 * the control in the manager's layout and asks for a relayout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckBox2 extends AbstractTrack {
	public boolean round;
	public boolean checked;
	/**
	 * Checked state given to the constructor; hasItems puts it back.
	 */
	private boolean initialChecked;
	private int markX;
	private int markY;
	private int markSize;
	private int markBaseline;

	public CheckBox2(BrowserPage manager, Widget owner, Style style,
					 boolean hidden, FormPart formPart, QueryForm form, String id, String value,
					 boolean disabled, char mnemonic, boolean round, boolean checked) {
		super(manager, owner, style, hidden, formPart, form, id, value, disabled, mnemonic, false);
		this.round = round;
		this.checked = checked;
		this.initialChecked = checked;
		registerWithManager();
	}

	public final void setChecked(boolean selected) {
		if (this.checked != selected)
			this.checked = selected;
	}

	/**
	 * A checked box contributes its title as its single value, and an unchecked one contributes
	 * null.
	 */
	public final String[] listItems(boolean recursive) {
		if (checked)
			return new String[]{title};
		return null;
	}

	public final void setUri(String uri) {
		setChecked(uri != null && title.equals(uri));
	}

	public final boolean hasItems() {
		setChecked(initialChecked);
		return false;
	}

	public final void layout(int left, int right, int availWidth, int availLines,
							 int[] out) {
		super.layout(left, right, availWidth, availLines, out);
		// Integer.MIN_VALUE marks an inset that is not set, and it is treated as 0.
		if (rightInset == Integer.MIN_VALUE)
			rightInset = 0;
		if (leftInset == Integer.MIN_VALUE)
			leftInset = 0;
		Font font;
		markBaseline = markSize = (font = style.getFont()).getBaselinePosition();
		markX = outerWidth();
		markY = outerTop();
		// For example outerWidth 2, baseline 10, a space 3 wide and outerHeight 2 give a width of
		// 2 + 10 + 3 + 2 = 17.
		super.width = markX + markSize + font.charWidth(' ') + outerHeight();
		super.height = markY + markBaseline + outerBottom();
	}

	public final void paint(Graphics g, Rect clip) {
		super.paint(g, clip);
		g.setColor(style.getTextColor());
		int dX = x + markX;
		int dY = y + markY;
		if (round) {
			g.drawArc(dX, dY, markSize - 1, markBaseline - 1, 0, 360);
			if (checked) {
				// The dot is inset by a quarter of the mark but at least 2 pixels, so a 12-pixel
				// mark gets an inset of 3 and a 6-pixel dot.
				int inner = Math.max(markSize / 4, 2);
				g.fillArc(dX + inner, dY + inner, markSize - 2 * inner,
						markBaseline - 2 * inner, 0, 360);
			}
		} else {
			g.drawRect(dX, dY, markSize - 1, markBaseline - 1);
			if (checked) {
				g.drawLine(dX, dY, dX + markSize - 1, dY + markBaseline - 1);
				g.drawLine(dX, dY + markBaseline - 1, dX + markSize - 1, dY);
			}
		}
	}

	public final void resetState() {
		if (!AbstractTrack.canStop())
			return;
		boolean needRelayout = false;
		// A round box only turns on, and first lets its owner update its siblings; a square box
		// flips on every call.
		if (round) {
			if (!checked) {
				if (super.owner != null)
					super.owner.updateSiblings(this);
				setChecked(true);
				needRelayout = true;
			}
		} else {
			setChecked(!checked);
			needRelayout = true;
		}
		this.manager.layout.selectEntry(this);
		if (needRelayout)
			this.manager.relayout();
	}
}
