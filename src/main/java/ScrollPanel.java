/*
 * Scrollable container that lays out its children within a fixed viewHeight, shows a ScrollBar
 * when the content is taller than that height, and shifts painting and child positions by the
 * scroll offset. Layout runs up to two passes because shouldLayoutItem can turn the bar on or off
 * partway through and force a relayout with a narrower or wider content area. It also keeps the
 * page's focused form field inside the visible window, restores saved scroll, focus and form
 * values on the first refreshState of a loaded page, and can reload its URL on a timer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollPanel
extends LayoutContainer {
    private ScrollBar scrollBar = new ScrollBar(this);
    /**
     * Content height from the last layout or adjustHeight, before it is padded up to viewHeight.
     */
    private int savedOffset;
    public int viewHeight;
    /**
     * The url of the page opened by scrollpanel.
     */
    public String name;
    private boolean needsInit = true;
    /**
     * Cleared by shouldLayoutItem when the bar's visibility changes, which makes layout run
     * another pass.
     */
    private boolean layoutDone;
    private boolean pendingRestore; // once the running scroll has finished, move the focus to a visible form field

    public ScrollPanel(BrowserPage owner, Style style, FormPart attributes, long timerTime, String name) {
        super(owner, null, style, false, attributes, false);
        this.name = name;
        scheduleRefresh(timerTime);
        super.flags |= 2;
        registerWithManager();
    }

    public final void scheduleRefresh(long timerTime) {
        if (super.manager == null) return;
        if (name != null && timerTime > 0) {
            // A named panel with a positive time gets timer id 0, which step turns into a reload
            // of its URL; otherwise any pending reload is cancelled.
            super.manager.schedule(timerTime, this, 0, true);
        } else {
            super.manager.cancelScheduled(this, 0);
        }
    }

    /**
     * Converts between content and view coordinates: with offset 40, content y 100 is view y 60
     * when subtract is true, and view y 60 is content y 100 otherwise.
     */
    public final int transformOffset(int pos, boolean subtract) {
        int offset = this.scrollBar != null ? this.scrollBar.offset : 0;
        if (subtract) {
            return pos - offset;
        }
        return pos + offset;
    }

    public final void setBounds(int x, int y, int width, int height) {
        // The y passed in is moved by the current scroll offset before the base class stores it.
        super.setBounds(x, this.transformOffset(y, true), width, height);
    }

    public final int step(int id) {
        if (id == 0) {
            super.manager.loadUrl(this.name);
            // -1 is returned after the reload is started.
            return -1;
        }
        return super.step(id);
    }

    public final boolean isScrollBarVisible() {
        return this.scrollBar.visible;
    }

    public final int getScrollOffset() {
        return this.scrollBar.offset;
    }

    public final int getTop() {
        return super.y + super.topInset;
    }

    public final int getViewHeight() {
        // The visible height, excluding the top and bottom insets.
        return this.viewHeight - super.topInset - super.bottomInset;
    }

    public final void setScrollPosition(int y, boolean pending) {
        // Scrolls to restore a position are always animated.
        this.applyScroll(y, pending, true);
    }

    private void applyScroll(int y, boolean pending, boolean hasChanged) {
        // The flag is kept until the bar reports a finished scroll, and only then is focus moved
        // to a visible field.
        this.pendingRestore = pending;
        // hasChanged is passed on as the bar's smooth argument.
        this.scrollBar.scrollTo(y, hasChanged);
    }

    public final void setScrollBar(ScrollBar bar, boolean hasChanged) {
        if (this.manager != null) {
            this.manager.notifyViewChanged();
        }
        // ScrollBar passes true when a scroll has come to rest, which is when the pending focus
        // move is applied.
        if (hasChanged && this.pendingRestore) {
            this.pendingRestore = false;
            this.scrollToUnseen();
        }
        super.setScrollBar(bar, hasChanged);
    }

    public final int getScrollMax() {
        return this.scrollBar.maxOffset;
    }

    public final void beforeLayout() {
        super.beforeLayout();
        // The bar's visible height must be set before layout, because setContentHeight subtracts
        // it from the content height.
        this.scrollBar.contentLength = this.getViewHeight();
        if (super.height != -1) {
            super.height -= this.outerTop() + this.outerBottom();
        }
    }

    public final void layout(int x, int y, int width, int height, int[] state) {
        // state[0] is put back before each pass, so a second pass starts from the same state as
        // the first.
        int savedState = state != null ? state[0] : 0;
        this.layoutDone = false;
        this.scrollBar.loadStyle(super.style, width);
        int pass = 0;
        // a second pass is needed when the scroll bar appears or disappears during the first one
        while (!this.layoutDone && pass < 2) {
            this.layoutDone = true;
            if (state != null) {
                state[0] = savedState;
            }
            int barWidth = this.scrollBar.getBarTotalWidth();
            // The children get the width minus the bar while it is shown, and the bar's width is
            // added back so the panel still covers the full width.
            super.layout(x, y, width - barWidth, height, state);
            super.width += barWidth;
            ++pass;
        }
        // The bar gets the panel's full view height and the content height without insets; from
        // these it works out maxOffset.
        this.scrollBar.setBounds(x, y + super.topInset, super.width - super.leftInset, this.getViewHeight(), super.height - super.topInset - super.bottomInset);
        this.savedOffset = super.height;
        // A panel is never shorter than its view, even with little content.
        if (super.height < this.viewHeight) {
            super.height = this.viewHeight;
        }
    }

    public final void refreshState() {
        // Only the first call after construction restores saved page state or picks a first focus.
        if (this.needsInit) {
            this.needsInit = false;
            if (super.manager.loaded) {
                this.setScrollPosition(((HtmlPage)super.manager).savedHeight, false);
                this.selectEntry(super.manager.getFormFieldAt(super.manager.savedFocus));
                String[] values = super.manager.savedValues;
                Vector scripts = super.manager.scripts;
                // Saved form values are applied only when their count matches the page's scripts,
                // one value per QueryForm in order.
                if (values != null && scripts != null && values.length == scripts.size()) {
                    for (int i = 0; i < values.length; ++i) {
                        ((QueryForm)scripts.elementAt(i)).parseQuery(values[i]);
                    }
                }
                super.manager.invalidate();
                return;
            }
            if (super.manager.getFocusIndex() == -1) {
                // With no field focused yet, the first field visible in the window receives focus.
                this.scrollToUnseen();
                return;
            }
        } else {
            int index;
            if ((index = super.manager.getFocusIndex()) != -1) {
                Expandable expandable = super.manager.getFormFieldAt(index);
                if (expandable == null) {
                    super.manager.clearFocus();
                    return;
                }
                if (expandable.getItem() == this) {
                    int top = expandable.getIndent();
                    int offset = this.scrollBar.getTargetOffset();
                    // A field of this panel lying wholly above or below the window at the scroll
                    // target loses focus to a visible field.
                    if (top + expandable.getHeight2() <= super.y + super.topInset + offset || top >= super.y + this.viewHeight - super.bottomInset + offset) {
                        this.scrollToUnseen();
                    }
                }
            }
        }
    }

    public final int adjustHeight(int x, int y) {
        int result;
        // The base class works from the unpadded content height, not the height padded to
        // viewHeight.
        super.height = this.savedOffset;
        result = super.adjustHeight(x, y);
        this.savedOffset = super.height;
        if (super.height < this.viewHeight) {
            super.height = this.viewHeight;
        }
        // Crossing the visible height switches the bar on or off; the method then returns 0 after
        // telling the manager, instead of the base result.
        if (!this.scrollBar.visible) {
            if (this.savedOffset <= this.scrollBar.contentLength) {
                return result;
            }
            this.scrollBar.visible = true;
        } else {
            if (this.savedOffset > this.scrollBar.contentLength) {
                // While the bar stays visible, only its content height and maxOffset are
                // refreshed.
                this.scrollBar.setContentHeight(super.height - super.topInset - super.bottomInset);
                return result;
            }
            this.scrollBar.visible = false;
        }
        super.manager.onItemFocus(this);
        return 0;
    }

    public final void focusItem(int index) {
        Expandable expandable = super.manager.getFormFieldAt(index);
        this.ensureVisible(expandable);
    }

    public final boolean selectEntry(Expandable expandable) {
        boolean focused = super.manager.focusField(expandable);
        this.ensureVisible(expandable);
        return focused;
    }

    public final void ensureVisible(Expandable expandable) {
        // Only fields whose item is this panel are scrolled to.
        if (expandable != null && expandable.getItem() == this) {
            this.ensureRangeVisible(expandable.getIndent(), expandable.getHeight2());
        }
    }

    public final void ensureRangeVisible(int top, int height) {
        int offset = this.scrollBar.getTargetOffset();
        // A field above the window is brought to the top; one reaching the bottom edge is brought
        // to the bottom. With y, topInset, bottomInset and offset all 0 and viewHeight 100, a
        // field at 150 with height 20 scrolls the panel to 70.
        if (top < super.y + super.topInset + offset) {
            this.scrollBar.scrollTo(top - super.y - super.topInset, true);
        } else if (top + height >= super.y + offset + this.viewHeight - super.bottomInset) {
            this.scrollBar.scrollTo(top + height - super.y - this.viewHeight + super.bottomInset, true);
        }
    }

    /**
     * Focuses the first form field that either belongs to another container or overlaps the window
     * at the scroll target, returning what setFocusIndex returns; if none exists, any focus is
     * cleared and true is returned.
     */
    private boolean scrollToUnseen() {
        Vector fields;
        if ((fields = super.manager.formFields) == null) {
            return false;
        }
        int offset = this.scrollBar.getTargetOffset();
        int count = fields.size();
        int bottomLimit = super.y + this.viewHeight - super.bottomInset + offset;
        int topLimit = super.y + super.topInset + offset;
        int i = 0;
        while (i < count) {
            Expandable expandable = super.manager.getFormFieldAt(i);
            int top = expandable.getIndent();
            // A field outside this panel counts as visible and is focused at once.
            if (expandable.getItem() != this) {
                return super.manager.setFocusIndex(i);
            }
            if (top >= bottomLimit || top + expandable.getHeight2() <= topLimit) {
                ++i;
                continue;
            }
            return super.manager.setFocusIndex(i);
        }
        if (super.manager.getFocusIndex() != -1) {
            super.manager.setFocusIndex(-1);
            return true;
        }
        return false;
    }

    public final boolean shouldLayoutItem(int index) {
        if (!this.scrollBar.visible) {
            // While hidden, the bar is turned on as soon as the content grows past the view, and
            // the current pass is abandoned.
            if (super.height > this.viewHeight) {
                this.scrollBar.visible = true;
                this.layoutDone = false;
                return false;
            }
        } else if (index == super.children.size() - 1 && super.height <= this.viewHeight) {
            this.scrollBar.visible = false;
            this.layoutDone = false;
            return false;
        }
        return true;
    }

    public final void paint(Graphics graphics, Rect rect) {
        Rect clip;
        // Painting is clipped to the view area inside the insets; nothing is drawn when the area
        // does not meet the dirty rect.
        if ((clip = rect.intersect(super.x, super.y + super.topInset, super.width - super.leftInset, this.getViewHeight())).isEmpty()) {
            return;
        }
        clip.applyClip(graphics);
        int offset = this.scrollBar.offset;
        // Children paint in content coordinates, so the graphics are moved up by the offset and
        // the clip is moved down into the same coordinates.
        graphics.translate(0, -offset);
        clip.y += offset;
        super.paint(graphics, clip);
        clip.y -= offset;
        graphics.translate(0, offset);
        // Translation and clip are restored before the bar is painted, so the bar stays fixed in
        // the view while the content scrolls.
        rect.applyClip(graphics);
        this.scrollBar.paint(graphics, super.style);
    }
}
