/*
 * Vertical scroll bar for a Widget: it keeps the scroll offset, clamped to 0..maxOffset, together
 * with track and thumb rectangles in view coordinates, and reports each move back to its owner
 * through setScrollBar. The owner fills in visible and contentLength, then calls loadStyle,
 * setBounds and setContentHeight before scrolling. Smooth scrolls take a first step at once and
 * then run as an animation scheduled on the owner's HtmlPage every 60 ms; step advances it and
 * finishAnimation cancels it. paint draws the border, track and thumb, skipping any part whose
 * style colour is -2.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar
implements Animatable {
	private Widget owner;
	/**
	 * The current vertical scroll offset.
	 */
	public int offset;
	/**
	 * The maximum vertical scroll offset.
	 */
	public int maxOffset;
	/**
	 * The height of the visible area.
	 */
	public int contentLength;
	/**
	 * true if the scroll bar is in visible state.
	 */
	public boolean visible;
	/**
	 * Bar width and margin both come from the style, relative to the owner's width.
	 */
	private int barWidth;
	private int barMargin;
	private Rect trackRect = new Rect();
	private Rect thumbRect = new Rect();
	/**
	 * True while a smooth scroll is scheduled; animTargetOffset then holds the offset it will
	 * reach.
	 */
	private boolean animating;
	private long animStartTime;
	private int animStartOffset;
	private int animTargetOffset;
	private int animStep;

	public ScrollBar(Widget widget) {
		this.owner = widget;
	}

	/**
	 * Loads the bar width and margin from the style.
	 * @param style the style
	 * @param width horizontal space occupied by the owner widget
	 */
	public final void loadStyle(Style style, int width) {
		this.barWidth = style.getBarWidth(width);
		this.barMargin = style.getBarMargin(width);
	}

	public final void setBounds(int x, int y, int width, int height, int maxOffset) {
		if (this.visible) {
			// The track sits against the right edge, inset by barMargin on the right, top and
			// bottom.
			this.trackRect.x = x + width - this.barWidth - this.barMargin;
			this.trackRect.y = y + this.barMargin;
			this.trackRect.width = this.barWidth;
			this.trackRect.height = height - 2 * this.barMargin;
		}
		// The value is passed on as the total content height, from which setContentHeight works
		// out maxOffset.
		this.setContentHeight(maxOffset);
	}

	public final void setContentHeight(int contentLength) {
		if (this.visible) {
			// The visible height is subtracted from the content height: with 500 pixels of content
			// and 200 visible, maxOffset becomes 300.
			this.maxOffset = contentLength - this.contentLength;
			this.updateThumbSize(contentLength);
			// Scrolling again to the current offset clamps it into the new range without
			// animation.
			this.scrollTo(this.offset, false);
		} else {
			// A hidden bar always resets the offset and its range to zero.
			this.offset = this.maxOffset = 0;
		}
	}

	public final int getTrackX() {
		return this.trackRect.x;
	}

	public final void setTrackX(int x) {
		// The thumb is moved by the same delta as the track, so its place within the track is
		// kept.
		this.thumbRect.x += x - this.trackRect.x;
		this.trackRect.x = x;
	}

	public final int getTrackY() {
		return this.trackRect.y;
	}

	public final void setTrackY(int y) {
		this.thumbRect.y += y - this.trackRect.y;
		this.trackRect.y = y;
	}

	public final int getTargetOffset() {
		// While animating, callers see where the scroll will end, not the intermediate offset.
		if (this.animating) {
			return this.animTargetOffset;
		}
		return this.offset;
	}

	public final boolean scrollTo(int target, boolean smooth) {
		// A new smooth scroll first jumps any running animation to its target; a non-smooth scroll
		// stops it where it is.
		this.finishAnimation(smooth);
		target = Math.min(Math.max(target, 0), this.maxOffset);
		if (this.offset == target) {
			return false;
		}
		HtmlPage htmlPage = this.owner.manager;
		// Without a page to schedule on, a smooth request jumps straight to the target; only this
		// path returns true.
		if (!smooth || htmlPage == null) {
			this.offset = target;
			this.updateThumbPosition();
			return true;
		}
		int delta = target - this.offset;
		boolean smoothScrolling = Application.getInstance().config.getBoolean("smoothScrolling", false);
		int step;
		// With smoothScrolling the first step is a fifth of the distance, otherwise the whole
		// distance; a zero step becomes 1 or -1 so the offset always moves. From 0 to 100 with
		// smoothScrolling the offset goes to 20 at once, and the animation then runs from 20 to
		// 100.
		if((step = smoothScrolling ? delta / 5 : delta) == 0) step = delta > 0 ? 1 : -1;
		this.offset += step;
		this.updateThumbPosition();
		if (this.offset == target) {
			this.owner.setScrollBar(this, true);
		} else {
			this.animStartTime = System.currentTimeMillis();
			this.animStartOffset = this.offset;
			this.animTargetOffset = target;
			this.animStep = 0;
			this.animating = true;
			this.owner.setScrollBar(this, false);
			// Timer id 0 drives the animation, and step handles it; the owner is told false
			// because the scroll is not over yet.
			htmlPage.schedule(60L, this, 0, false);
		}
		// A smooth scroll reports false even though the offset has moved.
		return false;
	}
 
	private void finishAnimation(boolean complete) {
		if (this.animating) {
			this.animating = false;
			HtmlPage htmlPage = this.owner.manager;
			if (htmlPage != null) {
				htmlPage.cancelScheduled(this, 0);
			}
			// Only a completing stop moves the offset to the old target and notifies the owner
			// with true.
			if (complete && this.offset != this.animTargetOffset) {
				this.offset = this.animTargetOffset;
				this.updateThumbPosition();
				this.owner.setScrollBar(this, true);
			}
		}
	}

	public final boolean scrollBy(int delta, boolean smooth) {
		return this.scrollTo(this.offset + delta, smooth);
	}

	public final int getBarTotalWidth() {
		if (this.visible) {
			return this.barWidth + 2 * this.barMargin;
		}
		return 0;
	}

	private void updateThumbSize(int textLen) {
		if (textLen == 0) {
			this.thumbRect.height = 0;
		} else {
			// One pixel inside the border on each side; the thumb is never shorter than 5 pixels
			// unless the track itself has less room.
			int available = Math.max(this.trackRect.height - 2, 0);
			int minHeight = Math.min(available, 5);
			// The thumb height is in proportion to the visible share: a 102-pixel track gives 100
			// pixels of room, and 50 visible out of 200 total gives a 25-pixel thumb.
			this.thumbRect.height = Math.max(available * this.contentLength / textLen, minHeight);
		}
		this.thumbRect.x = this.trackRect.x + 1;
		this.thumbRect.width = this.trackRect.width - 2;
		this.updateThumbPosition();
	}

	private void updateThumbPosition() {
		// The thumb moves over the track room left after its own height, in proportion to
		// offset/maxOffset. With 75 pixels of room, offset 75 and maxOffset 150, it sits 37 pixels
		// below the top.
		int range = Math.max(this.trackRect.height - 2 - this.thumbRect.height, 0);
		this.thumbRect.y = this.trackRect.y + 1;
		if (this.maxOffset > 0) {
			this.thumbRect.y += range * this.offset / this.maxOffset;
		}
	}

	public final void paint(Graphics graphics, Style style) {
		if (this.visible) {
			int borderColor = style.getBorderColor();
			int trackColor = style.getTrackColor();
			int thumbColor = style.getThumbColor();
			if (borderColor != -2) {
				graphics.setColor(borderColor);
				// drawRect covers width+1 by height+1 pixels, hence the -1 so the border stays
				// within the track.
				graphics.drawRect(this.trackRect.x, this.trackRect.y, this.trackRect.width - 1, this.trackRect.height - 1);
			}
			if (trackColor != -2) {
				graphics.setColor(trackColor);
				graphics.fillRect(this.trackRect.x + 1, this.trackRect.y + 1, this.trackRect.width - 2, this.trackRect.height - 2);
			}
			if (thumbColor != -2) {
				graphics.setColor(thumbColor);
				graphics.fillRect(this.thumbRect.x, this.thumbRect.y, this.thumbRect.width, this.thumbRect.height);
			}
		}
	}

	public final int step(int id) {
		if (id == 0) {
			// The shared widget lock keeps offset changes from racing with layout and painting.
			synchronized (Widget.syncLock()) {
				++this.animStep;
				// The animation ends after five steps or 300 ms, whichever comes first, and snaps
				// to the target.
				if (this.animStep == 5 || System.currentTimeMillis() - this.animStartTime >= 300L) {
					this.offset = this.animTargetOffset;
					this.updateThumbPosition();
					this.animating = false;
					this.owner.setScrollBar(this, true);
					return -1;
				}
				// Each step moves a further fifth of the way from the starting offset: from 20 to
				// 100 it gives 36, 52, 68 and 84, and the fifth step snaps to 100.
				int next = this.animStartOffset + (this.animTargetOffset - this.animStartOffset) * this.animStep / 5;
				if (next != this.offset) {
					this.offset = next;
					this.updateThumbPosition();
					if (this.offset == this.animTargetOffset) {
						this.animating = false;
						this.owner.setScrollBar(this, true);
						return -1;
					}
					this.owner.setScrollBar(this, false);
				}
				// 0 is returned while the animation goes on, -1 once it has ended.
				return 0;
			}
		}
		return 0;
	}
	
}
