/*
 * Lays out child widgets in a vertical stack, adding each child's height to its own between the
 * outer top and bottom insets. When a preferred height is set, the height stays fixed, and row
 * layout can push children down by all or half of the spare space. When one child changes size,
 * only that child is laid out again. The height difference then either spreads inside the fixed
 * height or goes up to the parent. Adjacent ExpandableGroups left next to each other after a
 * removal are merged into one.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LayoutContainer extends ItemContainer {
	public LayoutContainer(BrowserPage manager, Widget parent, Style style, boolean compound, FormPart owner, boolean multiline) {
		super(manager, parent, style, compound, owner, multiline);
	}

	public void beforeLayout() {
		// do nothing
	}

	public final int removeChild(Widget item) {
		int index = super.removeChild(item);
		
		// The returned index now points at the element that followed the removed child. For
		// children [G1, X, G2], removing X returns 1, so G2 is merged into G1 unless G1 is
		// animating.
		if(index > 0 && index < this.children.size() && this.children.elementAt(index - 1) instanceof ExpandableGroup && this.children.elementAt(index) instanceof ExpandableGroup) {
			ExpandableGroup group = (ExpandableGroup)this.children.elementAt(index - 1);
			if(group.animation == null) {
				absorbNext(group, index - 1);
			}
		}

		return index;
	}

	public final boolean isTransparent() {
		return !hidden && this.style.getDisplayMode() == 3;
	}

	public final boolean isRowLayout() {
		return !hidden && this.style.getDisplayMode() == 4;
	}

	/**
	 * Moves the children of the group following the given index into the given group
	 * and removes the emptied group.
	 */
	public final boolean absorbNext(ExpandableGroup group, int index) {
		if(index == -1) {
			return false;
		}
		// After the increment, an index equal to the child count means there is no following
		// group, which counts as success with no change.
		index++;
		if(index == getChildCount()) {
			return true;
		}
		ExpandableGroup next = (ExpandableGroup)this.children.elementAt(index);

		Vector childPane = next.children;
		int count = childPane.size();
		
		for(int i = 0; i < count; i++) {
			Widget child = (Widget)childPane.elementAt(i);
			// Only children whose parent is the absorbed group are reparented; others keep their
			// parent.
			if(child.parent == next) {
				child.parent = group;
			}
			group.addChild(child);
		}
		// The absorbed group is removed and its list emptied, so the moved children are held by
		// one group only.
		this.children.removeElementAt(index);
		childPane.removeAllElements();

		next.parent = null;

		WidgetContainer canvas = next.container;
		if(canvas != null) {
			// The absorbed group's container is attached to the surviving group instead.
			canvas.attach(group);
		}

		return true;
	}

	public final boolean refreshStyle() {
		if(super.refreshStyle()) {
			int count = getChildCount();
			for(int i = 0; i < count; i++) {
				Object item = this.children.elementAt(i);
				if(item instanceof ExpandableGroup) {
					ExpandableGroup group = (ExpandableGroup)item;
					group.refreshStyle();
				}
			}
			return true;
		}
		return false;
	}

	public void layout(int pageX, int pageY, int maxWidth, int maxHeight, int[] widthState) {
		super.layout(pageX, pageY, maxWidth, maxHeight, widthState);

		beforeLayout();

		int x = pageX;
		int y = pageY;
		int prefH = this.height;

		int top = outerTop();
		int bottom = outerBottom();
		
		// Height starts at the two outer insets; each laid-out child's height is added below.
		this.height = top;
		y += top;
		this.height += bottom;

		int left = outerWidth();
		x += left;

		int right = outerHeight();
		int w = this.width - left - right;

		// -1 means no preferred height, so children get no height limit.
		int h = (prefH == -1) ? -1 : prefH - top - bottom;

		int count = getChildCount();
		int max = this.x;
		final boolean isPhoneDialog = hasFlag((byte) 1);

		if(count > 0) {
			// One float state array is shared by all children, so state set by one child reaches
			// the children after it.
			int[] floatMap = new int[1];
			for(int i = 0; i < count; i++) {
				Widget item = (Widget)this.children.elementAt(i);

				item.layout(x, y, w, h, floatMap);

				int delta = item.getHeight2();
				y += delta;
				this.height += delta;
				
				// The child that ends the loop is already counted in the height but not in the
				// width maximum.
				if(!shouldLayoutItem(i)) {
					break;
				}

				if(!isPhoneDialog) {
					max = Math.max(max, item.x + item.width);
				}
			}
		}

		if(!isPhoneDialog) {
			// Width only shrinks, to the rightmost child edge plus the right inset.
			this.width = Math.min(this.width, (max - this.x) + right);
		}

		// Fixed height: in row layout, mode 2 moves children down by the whole spare space and
		// mode 3 by half. With prefH 100 and content height 60, the shift is 40 or 20. Flag 4
		// records the fixed height for adjustHeight.
		if(h != -1 && !hasFlag((byte) 2)) {
			if(isRowLayout()) {
				int alignMode = getMarginTop();
				int deltaSpread;
				switch(alignMode) {
				case 2:
				case 3:
					deltaSpread = prefH - this.height;
					if(alignMode == 3) {
						deltaSpread = deltaSpread / 2;
					}
					break;
				default:
					deltaSpread = 0;
					break;
				}
				if(deltaSpread != 0) {
					shiftAllChildren(deltaSpread);
				}
			}

			this.height = prefH;
			setFlag((byte) 4, true);
			return;
		}

		{
			// A style minimum, inset-adjusted, can only raise the height, never lower it.
			int width = this.style.minHeight(maxHeight);
			if(width > 0) {
				width += bottom + top;
				if(width > this.height) {
					setContentHeight(width);
				}
			}
		}

		setFlag((byte) 4, false);
	}

	public void handleChange(Widget prev, Widget transition, Widget item) {
		if(isTransparent()) {
			// With flag 1 clear, or with neither prev nor transition given, the container itself
			// takes focus.
			if(transition == null && prev == null || !hasFlag((byte) 1)) {
				((Widget)this).manager.onItemFocus((Widget)this);
				return;
			}
			if(transition != null) {
				transition.onChildAttached(item);
				return;
			}
			onChildAttached(prev);
			return;
		}

		if(prev != null && hasFlag((byte) 1)) {
			// A known child with no transition is handed to super with this container as the
			// transition.
			if(transition == null && indexOfChild(prev) != -1) {
				super.handleChange(prev, this, prev);
				return;
			}

			super.handleChange(prev, transition, item);
			return;
		}

		super.handleChange(prev, null, null);
	}

	public final void onChildAttached(Widget item) {
		int index = indexOfChild(item);

		// Seeded with the previous sibling's bottom inset, so the child's top spacing is computed
		// against it.
		int[] state = new int[1];
		int top = outerTop();
		int y;
		if(index > 0) {
			Widget itemPrev = getChild(index - 1);
			state[0] = itemPrev.bottomInset;
			y = itemPrev.getIndent() + itemPrev.getHeight2();
		} else {
			y = item.getIndent();
		}

		int left = outerWidth();
		int x = this.x + left;

		int right = outerHeight();
		int bottom = outerBottom();
		int w = this.width - left - right;
		int h = this.height - top - bottom;

		int prev = item.getIndent() + item.getHeight2();
		item.layout(x, y, w, h, state);

		int count = getChildCount();
		// Extra is the child's growth plus the change in gap to the next sibling. A child growing
		// from 20 to 30 with an unchanged gap gives 10.
		int extra = item.getIndent() + item.getHeight2() - prev;
		if(index + 1 < count) { 
			Widget next = getChild(index + 1);
			int indent = next.getIndent();
			indent -= prev;

			extra += Widget.computeOffset(state, next.topInset) - indent;
		}

		// No size change, so only the child is repainted.
		if(extra == 0) {
			item.requestRedraw();
			return;
		}

		// adjustHeight returns the part of the change not absorbed here; zero stops propagation.
		int adjusted = adjustHeight(index, extra);
		if(adjusted == 0) {
			return;
		}
		if(parent != null) {
			parent.propagateRefresh(this, adjusted);
			return;
		}
		requestRedraw();
	}

	/**
	 * Moves children within a fixed height. Mode 3 with extra 10 moves children up to the changed
	 * one up 5 and later ones down 5; mode 2 moves the earlier ones up by the full amount.
	 */
	private void spreadHeight(int index, int extra) {
		if(isRowLayout()) {
			switch(getMarginTop()) {
				default:
					shiftChildren(index + 1, getChildCount(), extra);
					break;
				case 3:
					int delta = extra / 2;
					shiftChildren(0, index + 1, -delta);
					shiftChildren(index + 1, getChildCount(), delta);
					break;
				case 2:
					shiftChildren(0, index + 1, -extra);
					break;
			}
		}
	}

	public int adjustHeight(int index, int extra) {
		// A fixed height cannot grow, so the change is spread among children and nothing passes
		// upward.
		if(hasFlag((byte) 4)) {
			spreadHeight(index, extra);
			requestRedraw();
			extra = 0;
		} else {
			boolean transparent = isTransparent();
			Rect rect2 = transparent ? getBounds() : null;

			shiftChildren(index + 1, getChildCount(), extra);
			this.height += extra;
			
			// The minimum is taken against the parent's height, or the view height at the top
			// level. If height 50 has a minimum of 80, height becomes 80 and extra grows by 30.
			int height = parent != null ? parent.getHeight2() : ((Widget)this).manager.layout.viewHeight;

			height = this.style.minHeight(height);
			if(this.height < height) {
				int delta = this.height;
				this.height = height;
				extra = height - delta + extra;
			}

			// A transparent container repaints the union of its old and new bounds itself and
			// reports no change upward.
			if(rect2 != null) {
				((Widget)this).manager.layoutItem(this, true);

				rect2 = rect2.union(getBounds());
				((Widget)this).manager.applyBounds(rect2);

				extra = 0;
			}
		}

		return extra;
	}

	public void propagateRefresh(Widget item, int offset) {
		int index = indexOfChild(item);
		// Changes from widgets that are not children are ignored.
		if(index != -1) {
			offset = adjustHeight(index, offset);
			if(offset == 0) {
				return;
			}

			super.propagateRefresh(item, offset);
		}
	}
	
	public boolean shouldLayoutItem(int index) {
		return true;
	}

	public final void layoutLine(FlowLine flowLine) {
		flowLine.flushLine();
		
		// The flow line's indent is passed as the maximum height, with no width state.
		layout(flowLine.originX, flowLine.cursorY, flowLine.getMaxWidth(), flowLine.indent, null);
		
		flowLine.advance(this.height);
	}

	public void paint(Graphics g, Rect rect) {
		// Containers wholly above or below the clip area are skipped.
		if(this.y + this.height <= rect.y || this.y >= rect.y + rect.height) {
			return;
		}

		super.paint(g, rect);

		int count = getChildCount();
		for(int i = 0; i < count; i++) {
			Widget item = (Widget)this.children.elementAt(i);
			int y = item.getIndent();

			if(y + item.getHeight2() <= rect.y) {
				continue;
			}
			// Children are taken to be in vertical order, so painting stops at the first child
			// below the clip area.
			if(y >= rect.y + rect.height) {
				break;
			}
			
			item.paint(g, rect);
		}
	}

	private void setContentHeight(int height) {
		int delta = height - this.height;
		this.height = height;

		if(isRowLayout()) {
			switch(getMarginTop()) {
			case 3:
				// Mode 3 centers the growth by shifting half of it, and mode 2 bottom-aligns by
				// shifting all of it.
				delta = delta / 2;
				// falls through
			case 2:
				shiftAllChildren(delta);
				break;
			}
		}
	}
}
