/*
 * Vertical scrollbar over a range of total items with visibleCount shown at once. setRange and
 * setPosition clamp the position and recompute the thumb from the bounds onLayout saved. Thumb
 * updates read those bounds whenever total is nonzero, so onLayout must run first. The bar starts
 * inactive, and paint draws nothing until active is set and bounds exist.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar2 extends BaseWidget {
	private int total = 0;
	private int visibleCount = 0;
	private SkinSettings skin = null;
	public int position = 0;
	private Bounds target = null;
	private int thumbY = 0;
	private int thumbHeight = 0;
	private int lastIndex = -1;

	public ScrollBar2() {
		this.skin = (SkinSettings)SkinRegistry.getInstance().getSkin("scrollbar");
		// The clip width comes from the skin's element padding, with a fixed height of 100.
		this.clip = new Rect(0, 0, this.skin.elementPadding, 100);
		super.active = false;
	}

	public final int getMaxPosition() {
		return this.total - this.visibleCount;
	}

	public final void onLayout(Bounds bounds) {
		this.target = bounds;
		int left = bounds.marginX - this.skin.controlSize;
		int top = bounds.top;
		int barWidth = this.skin.controlSize;
		int barHeight = bounds.bottom;
		int altLeft;
		if((altLeft = bounds.padX + bounds.minWidth - this.skin.controlSize) < left) {
			left = altLeft;
		}

		new Rect(left, top, barWidth, barHeight);
		AbstractMidpScreen.createFont("mediumBoldFont").getHeight();
		this.updateThumb();
	}

	public final void setRange(int total, int visibleCount) {
		this.total = total;
		this.visibleCount = visibleCount;
		this.setPosition(this.position);
	}

	public final void paint(Graphics graphics) {
		if(super.active && this.target != null) {
			// The bar sits at the left-most of two candidates: the margin edge minus width and
			// border, or the padded right edge.
			int left = this.target.marginX - this.skin.elementPadding - this.skin.borderThickness;
			int top = this.target.top;
			int barWidth = this.skin.elementPadding;
			int barHeight = this.target.bottom;
			int altLeft;
			if((altLeft = this.target.padX + this.target.minWidth - this.skin.elementPadding - this.skin.borderThickness) < left) {
				left = altLeft;
			}

			// A loaded skin gets a rounded track and thumb; otherwise rectangles with an optional
			// highlight fill.
			if(this.skin.loaded) {
				int arc = barWidth;
				graphics.setColor(this.skin.foreground);
				graphics.drawRoundRect(left, top, barWidth, barHeight - 1, arc, arc);
				++barWidth;
				graphics.setColor(this.skin.background);
				graphics.fillRoundRect(left, this.thumbY, barWidth, this.thumbHeight, arc, arc);
			} else {
				if(this.skin.backgroundHl != -1) {
					graphics.setColor(this.skin.backgroundHl);
					graphics.fillRect(left + 1, top + 1, barWidth - 2, barHeight - 2);
				}

				graphics.setColor(this.skin.foreground);
				graphics.drawRect(left, top, barWidth - 1, barHeight - 1);
				++left;
				barWidth -= 2;
				graphics.setColor(this.skin.background);
				graphics.fillRect(left, this.thumbY, barWidth, this.thumbHeight);
			}
		}

	}

	// Positions are computed in thousandths of the track length.
	private void updateThumb() {
		if(this.total == 0) {
			this.thumbY = 0;
			this.thumbHeight = 0;
		} else {
			int startRatio = 1000 * this.position / this.total;
			// Example: top 0, height 200, total 50, visible 10, position 20 gives ratios 400 and
			// 800. The thumb starts at 81, the last position maps to 161, and the thumb is
			// 200-1-161 = 38 pixels tall.
			int endRatio = 1000 * (this.total - this.visibleCount) / this.total;
			this.thumbY = this.target.top + this.target.bottom * startRatio / 1000 + 1;
			int maxThumbY = this.target.top + this.target.bottom * endRatio / 1000 + 1;
			this.thumbHeight = this.target.top + this.target.bottom - 1 - maxThumbY;
		}
	}

	public final void setPosition(int newPosition) {
		// Clamps to 0..total-visibleCount; with total 50 and visible 10, a request of 45 becomes
		// 40.
		this.position = Math.min(Math.max(newPosition, 0), this.total - this.visibleCount);
		this.updateThumb();
	}
}
