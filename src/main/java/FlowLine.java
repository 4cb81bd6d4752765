/*
 * Lays widgets out left to right in rows of fixed width. Each row tracks its largest ascent and
 * descent, and a flush places every item vertically and shifts the row for right or centred
 * alignment. The row also remembers its last break point, so revertToMark can move everything
 * after it to the next row. cursorY is the vertical cursor shared with callers, moved down by
 * flushLine and advance.
 */
import java.util.Vector;

public final class FlowLine {
    public final int originX;
    public int cursorY;
    private int lineWidth;
    public int indent;
    public final int align;
    private final int lineCount;
    private Vector items;
    public int usedWidth;
    private int maxAscent;
    private int maxDescent;
    /**
     * Counts flushed rows; a row whose index is lineCount - 1 is the last one allowed.
     */
    private int lineIndex;
    /**
     * Holds the last break point in the row; breakIndex is the character index inside it for text,
     * and -1 otherwise.
     */
    private Widget pendingItem;
    private int breakIndex;
    /**
     * These are the metrics captured just after the marked item was added, and revertToMark
     * restores them.
     */
    private int savedAscent;
    private int savedDescent;
    private int savedWidth;
    private final int startOffset;

    public FlowLine(int originX, int cursorY, int lineWidth, int indent, int usedWidth, int align, int lineCount) {
        this.items = new Vector();
        this.breakIndex = -1;
        this.originX = originX;
        this.cursorY = cursorY;
        this.lineWidth = lineWidth;
        this.indent = indent;
        this.align = align;
        this.lineCount = lineCount;
        if (align == 0) {
            this.usedWidth = usedWidth;
        }
        this.startOffset = cursorY;
    }

    public final int getMaxWidth() {
        // The last allowed row reports 65535 so items never wrap there; isOverflowing then tells
        // whether they exceed the real width.
        if (this.lineIndex == this.lineCount - 1) {
            return 65535;
        }
        return this.lineWidth;
    }

    public final boolean isOverflowing() {
        return this.lineIndex == this.lineCount - 1 && this.usedWidth > this.lineWidth;
    }

    public final Vector getItems() {
        int size = this.items.size();
        Vector result = new Vector(size);
        for (int i = 0; i < size; ++i) {
            result.addElement(this.items.elementAt(i));
        }
        return result;
    }

    public final void flushLine() {
        int lineHeight = this.maxAscent + this.maxDescent;
        int offset = 0;
        int count = this.items.size();
        if (!this.isOverflowing()) {
            // Align 1 right-aligns the row and 2 centres it: with lineWidth 200 and usedWidth 150
            // the offset is 50 or 25. An overflowing last row is not shifted.
            if (this.align == 1) {
                offset = this.lineWidth - this.usedWidth;
            } else if (this.align == 2) {
                offset = (this.lineWidth - this.usedWidth) / 2;
            }
        }
        for (int i = 0; i < count; ++i) {
            Widget item = (Widget) this.items.elementAt(i);
            int markup = item.getMarginTop();
            int y;
            // getMarginTop picks the vertical mode: 1 is top, 2 is bottom and 3 is centred, each
            // using getPosition as the item height. Any other value aligns baselines, so maxAscent
            // 12 and baseline 9 give cursorY + 3.
            switch (markup) {
                case 3: {
                    y = this.cursorY + (lineHeight - item.getPosition()) / 2;
                    break;
                }
                case 2: {
                    y = this.cursorY + lineHeight - item.getPosition();
                    break;
                }
                case 1: {
                    y = this.cursorY;
                    break;
                }
                default: {
                    y = this.cursorY + this.maxAscent - item.baseline;
                    break;
                }
            }
            item.setPosition(y, this.cursorY, lineHeight);
            if (offset > 0) {
                item.setPositionX(item.getPositionX() + offset);
            }
        }
        this.cursorY += lineHeight;
        this.usedWidth = 0;
        this.maxAscent = 0;
        this.maxDescent = 0;
        this.pendingItem = null;
        this.breakIndex = -1;
        this.items.removeAllElements();
        ++this.lineIndex;
    }

    public final void addItem(Widget item, int width, int height, int breakAt, boolean flushBefore) {
        int rightEdge = this.getRightEdge();
        // With flushBefore, the row is flushed before the item if the item would reach the right
        // edge. It is flushed again after adding the item if the row now touches that edge, and
        // touching it exactly counts as full.
        if (flushBefore && this.originX + this.usedWidth + width >= rightEdge) {
            this.flushLine();
        }
        boolean mark = false;
        // A non-text item always becomes the break mark, with the row width after it. Text becomes
        // the mark only when it supplies a break index, and savedWidth then leaves out its width
        // because splitLine adds its parts again.
        if (!(item instanceof TextItem2)) {
            mark = true;
            this.pendingItem = item;
            this.breakIndex = -1;
            this.savedWidth = this.usedWidth + width;
        } else if (breakAt != -1) {
            mark = true;
            this.pendingItem = item;
            this.breakIndex = breakAt;
            this.savedWidth = this.usedWidth;
        }
        // Only baseline-aligned items (mode 0) split their height into ascent and descent; other
        // items add their whole height to the descent.
        if (item.getMarginTop() == 0) {
            int unused = item.baseline;
            this.maxAscent = Math.max(unused, this.maxAscent);
            this.maxDescent = Math.max(height - unused, this.maxDescent);
        } else {
            this.maxDescent = Math.max(height, this.maxDescent);
        }
        item.setPositionX(this.originX + this.usedWidth);
        this.usedWidth += width;
        this.items.addElement(item);
        if (mark) {
            this.savedAscent = this.maxAscent;
            this.savedDescent = this.maxDescent;
        }
        if (flushBefore) {
            int check = this.originX + this.usedWidth;
            if (check >= rightEdge) {
                this.flushLine();
            }
        }
    }

    public final boolean hasPending() {
        return this.pendingItem != null;
    }

    public final boolean isEmpty() {
        return this.items.size() == 0;
    }

    /**
     * Used when a mark exists. It restores the metrics from the moment the mark was added and
     * detaches every item after it. It then either splits the marked text at breakIndex or flushes
     * the row after the marked item, and finally lays the detached items out again from the new
     * position.
     */
    public final void revertToMark() {
        this.maxAscent = this.savedAscent;
        this.maxDescent = this.savedDescent;
        this.usedWidth = this.savedWidth;
        Vector deferred = new Vector();
        int pendingIndex = this.items.indexOf(this.pendingItem);
        int moveFrom = pendingIndex + 1;
        int total = this.items.size();
        for (int i = moveFrom; i < total; ++i) {
            // Always reads index moveFrom, because each removal shifts the later items down.
            deferred.addElement(this.items.elementAt(moveFrom));
            this.items.removeElementAt(moveFrom);
        }
        if (this.pendingItem instanceof TextItem2) {
            ((TextItem2) this.pendingItem).splitLine(this, this.breakIndex);
        } else {
            this.flushLine();
        }
        for (int i = 0; i < deferred.size(); ++i) {
            ((Widget) deferred.elementAt(i)).layoutLine(this);
        }
    }

    public final void advance(int delta) {
        this.cursorY += delta;
    }

    public final int getOffset() {
        return this.cursorY - this.startOffset;
    }

    private int getRightEdge() {
        return this.originX + this.getMaxWidth();
    }

    public final int getRemainingWidth() {
        return this.getMaxWidth() - this.usedWidth;
    }

    public final int getLineHeight() {
        return this.maxAscent + this.maxDescent;
    }
}
