/*
 * Lays its children out as a flowing run of lines. When a line overflows, it turns that line into
 * a horizontal marquee driven by the manager's scheduled step calls. The animation object keeps
 * the state: minX is the current scroll offset, minY the line's top within the group, minWidth the
 * visible width, minHeight the content width, maxWidth the line height, and tokens the items on
 * that line. timeoutSeconds counts the passes left, where -1 never counts down. maxRetries is the
 * interval given to schedule, and retryDelay the distance moved per step. The group removes itself
 * from its parent once its last child is removed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ExpandableGroup extends ItemContainer {
	private boolean indented;
	ConfigParser animation;

	public ExpandableGroup(BrowserPage page, Widget parentWidget, Style itemStyle, FormPart form, boolean indented, boolean interactive) {
		super(page, parentWidget, itemStyle, true, form, interactive);
		this.indented = indented;
	}

	public final int removeChild(Widget child) {
		int index;
		// Only a successful removal that leaves no children detaches this group from its parent.
		if((index = super.removeChild(child)) != -1 && super.children.size() == 0 && super.parent != null) {
			((ItemContainer)super.parent).removeChild(this);
		}

		return index;
	}

	public final void onStyleChanged(Style newStyle) {
		super.onStyleChanged(newStyle);
		if(this.animation != null) {
			int oldTimeout = this.animation.timeoutSeconds;
			int oldRetries = this.animation.maxRetries;
			// Re-reads the marquee settings and compares them with the old pass count and interval
			// to decide whether to stop or reschedule.
			this.animation.parse(this.style.getMarqueeSettings());
			if(oldTimeout != this.animation.timeoutSeconds) {
				if(this.animation.timeoutSeconds == 0) {
					this.closeGroup();
					// Stopping undoes the current offset, so children return to their unscrolled
					// positions before the offset is reset to 0.
					this.shiftChildren(this.animation.minX);
					this.animation.minX = 0;
				} else {
					this.scheduleStep();
				}
			} else if(oldRetries != this.animation.maxRetries) {
				this.scheduleStep();
			}
		}

	}

	private void scheduleStep() {
		// Only an unlimited (-1) or positive pass count is scheduled; 0 means the marquee has
		// finished.
		if(this.animation.timeoutSeconds == -1 || this.animation.timeoutSeconds > 0) {
			super.manager.schedule(this.animation.maxRetries, this, 0, false);
		}

	}

	private void closeGroup() {
		super.manager.cancelScheduled(this, 0);
	}

	public void layout(int left, int top, int maxWidth, int indent, int[] columns) {
		super.layout(left, top, maxWidth, indent, columns);
		// The first-line indent applies only to groups built as indented.
		int firstIndent = this.indented ? this.style.indentFor(this.width) : 0;
		FlowLine line = new FlowLine(left, top, this.width, indent, firstIndent, this.style.getAlignment(), this.style.getLineGap());
		int count;
		if((count = this.getChildCount()) > 0) {
			for(int i = 0; i < count; ++i) {
				Widget child = (Widget)super.children.elementAt(i);
				child.layoutLine(line);
			}
		} else {
			// An empty group still advances by one font height, so it gets a nonzero height.
			line.advance(this.style.getFont().getHeight());
		}

		if(line.isOverflowing()) {
			boolean existing = false;
			if(this.animation == null) {
				this.animation = new ConfigParser(this.style.getMarqueeSettings());
				// A new marquee starts at offset 0 and is scheduled below; an existing one keeps
				// its offset across relayouts.
				this.animation.minX = 0;
			} else {
				existing = true;
			}

			this.animation.minY = line.cursorY - top;
			this.animation.minWidth = this.width;
			this.animation.minHeight = line.usedWidth;
			this.animation.maxWidth = line.getLineHeight();
			this.animation.tokens = line.getItems();
			if(existing) {
				// If the content became narrower than the current offset, scrolling restarts from
				// the beginning.
				if(this.animation.minX >= this.animation.minHeight) {
					this.animation.minX = 0;
				}

				// Layout has just placed the children at their unscrolled positions, so the saved
				// offset is applied again.
				this.shiftChildren(-this.animation.minX);
			} else {
				this.scheduleStep();
			}
		} else if(this.animation != null) {
			this.closeGroup();
			this.animation = null;
		}

		line.flushLine();
		// Height is filled in from the flowed lines only when no fixed height has been set.
		if(super.height == -1) {
			super.height = line.getOffset();
		}

		// Unless flag 1 is set, the width shrinks to the rightmost child edge, measured from the
		// group's x.
		if(!super.hasFlag((byte)1)) {
			int right = super.x;

			for(int i = 0; i < count; ++i) {
				Widget child = (Widget)super.children.elementAt(i);
				right = Math.max(right, child.x + child.width);
			}

			super.width = Math.min(super.width, right - super.x);
		}

	}

	private void shiftChildren(int delta) {
		if(delta != 0) {
			Vector tokens = this.animation.tokens;
			int size = tokens.size();

			for(int i = 0; i < size; ++i) {
				Widget child = (Widget)tokens.elementAt(i);
				child.setPositionX(child.getPositionX() + delta);
			}

		}
	}

	public final int step(int step) {
		if(step == 0) {
			// One pass ends once the offset reaches the content width. Example: content 200, view
			// 100, step 5, offset 198 gives 203. That becomes 203-300 = -97, so the content
			// re-enters from the right, unless the count reaches 0, in which case it resets to 0.
			int next = this.animation.minX + this.animation.retryDelay;
			if(next >= this.animation.minHeight) {
				if(this.animation.timeoutSeconds > 0) {
					--this.animation.timeoutSeconds;
				}

				if(this.animation.timeoutSeconds == 0) {
					next = 0;
				} else {
					next -= this.animation.minHeight + this.animation.minWidth;
				}
			}

			// Moves every token by the old offset minus the new one; a negative new offset pushes
			// them right.
			this.shiftChildren(this.animation.minX - next);
			this.animation.minX = next;
			this.setBounds(super.x, super.y + this.animation.minY, this.animation.minWidth, this.animation.maxWidth);
			if(this.animation.timeoutSeconds == 0) {
				// Returns -1 once the pass count reaches zero and 0 while scrolling continues.
				return -1;
			} else {
				return 0;
			}
		} else {
			return super.step(step);
		}
	}

	public final void layoutLine(FlowLine line) {
		int count = this.getChildCount();
		for(int i = 0; i < count; ++i) {
			Widget child = (Widget)super.children.elementAt(i);
			child.layoutLine(line);
		}

	}

	public void paint(Graphics graphics, Rect clip) {
		// Skips all drawing when the group lies fully above or below the clip.
		if(super.y + super.height > clip.y && super.y < clip.y + clip.height) {
			super.paint(graphics, clip);
			int count;
			if((count = this.getChildCount()) > 0) {
				for(int i = 0; i < count; ++i) {
					Widget child = (Widget)super.children.elementAt(i);
					int childTop = child.getIndent();
					if(childTop + child.getHeight2() > clip.y && childTop < clip.y + clip.height) {
						// Marquee tokens are left out of the normal pass and drawn below under the
						// marquee clip.
						if(this.animation == null || this.animation.tokens.indexOf(child) == -1) {
							child.paint(graphics, clip);
						}
					}
				}

				if(this.animation != null) {
					Rect marqueeClip = clip.intersect(super.x, super.y + this.animation.minY, this.animation.minWidth, this.animation.maxWidth);
					Vector tokens = this.animation.tokens;
					int size = tokens.size();
					Object first;
					// Text that spans several lines also has lines above the marquee row, so it is
					// drawn again clipped to the area above that row.
					if((first = tokens.firstElement()) instanceof TextItem2 && ((TextItem2)first).getLineCount() > 1) {
						Rect headClip = clip.intersect(super.x, super.y, super.width, this.animation.minY);
						headClip.applyClip(graphics);
						((TextItem2)first).paint(graphics, clip);
					}

					int savedWidth = 0;
					int ellipsisWidth;
					int fontHeight;
					if(this.animation.timeoutSeconds == 0) {
						Font font = this.style.getFont();
						ellipsisWidth = font.stringWidth(" ...");
						fontHeight = font.getHeight();
						int overlap;
						// Leave room for the trailing ellipsis once the marquee has stopped.
						if((overlap = marqueeClip.x + marqueeClip.width - (super.x + super.width - ellipsisWidth)) > 0) {
							savedWidth = marqueeClip.width;
							marqueeClip.width -= overlap;
							if(marqueeClip.width < 0) {
								marqueeClip.width = 0;
							}
						}
					} else {
						ellipsisWidth = 0;
						fontHeight = 0;
					}

					marqueeClip.applyClip(graphics);

					for(int i = 0; i < size; ++i) {
						Widget token;
						int tokenX;
						if((token = (Widget)tokens.elementAt(i)).getIndent() < clip.y + clip.height && (tokenX = token.x) < super.x + this.animation.minWidth && tokenX + token.width > super.x) {
							token.paint(graphics, marqueeClip);
						}
					}

					if(ellipsisWidth > 0) {
						marqueeClip.width = savedWidth;
						marqueeClip.applyClip(graphics);
						graphics.setColor(this.style.getTextColor());
						// Anchor 40 is Graphics.BOTTOM|RIGHT: the ellipsis ends at the group's
						// right edge, with its bottom at (lineHeight+fontHeight)/2 below the row's
						// top.
						graphics.drawString(" ...", super.x + super.width, super.y + this.animation.minY + (this.animation.maxWidth + fontHeight) / 2, 40);
					}

					// Restores the caller's clip after the marquee clips were applied.
					clip.applyClip(graphics);
				}
			}
		}

	}
}
