/*
 * Lays out and paints text that can flow across several rows of a FlowLine. layoutLine wraps the
 * text into fragments: the first fills what is left of the current row, and middle fragments take
 * whole rows by moving the cursor directly. The last fragment joins the row as a break mark, so
 * splitLine can cut it later if a following item overflows. Fragment text, widths and x positions
 * are kept in parallel arrays, which the position callbacks and paint index by lineIndex.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem2 extends Widget {
    private String text;
    private Font font;
    private int textColor;
    /**
     * topPadding is the gap below the first fragment inside its row, and lastPadding is the offset
     * of the last fragment inside its row. Both are added to height and used by paint.
     */
    private int topPadding;
    private int lastPadding;
    private String[] lines;
    private int[] lineWidths;
    private int[] xPositions;
    /**
     * -1 when the text forms a single fragment; otherwise it is the fragment being placed, which
     * tells the position callbacks where to write.
     */
    private int lineIndex;
    private int lineX;
    private int lineHeight;
    private int lineWidth;

    public TextItem2(BrowserPage page, Widget parent, Style style, boolean visible, FormPart form, String text) {
        super(page, parent, style, visible, form, false);
        if (text == null) {
            text = "";
        }
        this.text = text;
        this.registerWithManager();
    }

    /**
     * Returns whether the text changed; null becomes the empty string.
     */
    public final boolean setText(String text) {
        boolean changed;
        synchronized (Widget.syncLock()) {
            if (text == null) {
                text = "";
            }
            changed = !text.equals(this.text);
            this.text = text;
        }
        return changed;
    }

    /**
     * Removes at most one trailing whitespace character and returns the resulting length.
     */
    public final int trimTrailingBreak() {
        int len = this.text.length();
        if (len > 0 && StyleSheet.isWhitespace(this.text.charAt(len - 1))) {
            this.text = this.text.substring(0, --len);
        }
        return len;
    }

    public final int getLineCount() {
        if (this.lines == null) {
            return 0;
        }
        return this.lines.length;
    }

    public final void onStyleChanged(Style style) {
        super.onStyleChanged(style);
        this.font = this.style.getFont();
        this.textColor = this.style.getTextColor();
    }

    public final void layout(int originX, int marginTop, int maxWidth, int align, int[] info) {
        super.layout(originX, marginTop, maxWidth, align, info);
        // Integer.MIN_VALUE marks an unset inset; it is replaced by zero so later width arithmetic
        // adds nothing for it.
        if (this.rightInset == Integer.MIN_VALUE) {
            this.rightInset = 0;
        }
        if (this.leftInset == Integer.MIN_VALUE) {
            this.leftInset = 0;
        }
        this.width = 0;
    }

    public final void setX(int newX) {
        // Shifts every fragment by the same delta, so moved multi-row text keeps its shape.
        int diff = newX - super.x;
        this.lineX += diff;
        if (this.xPositions != null) {
            for (int i = 0; i < this.xPositions.length; ++i) {
                this.xPositions[i] += diff;
            }
        }
        super.setX(newX);
    }

    public final void setPositionX(int x) {
        this.lineX = x;
        // A single fragment or the first fragment also moves the widget's own x; later fragments
        // only update their own slot.
        if (this.lineIndex <= 0) {
            super.x = x;
            if (this.xPositions != null) {
                this.xPositions[0] = x;
            }
        } else {
            this.xPositions[this.lineIndex] = x;
        }
    }

    public final int getPositionX() {
        return this.lineX;
    }

    public final void setPosition(int top, int rowTop, int rowHeight) {
        if (this.lineIndex <= 0) {
            super.y = top;
        }
        // For the first fragment the gap is the row bottom minus the fragment bottom. A row at 100
        // with height 20 and a fragment at 104 with height 14 give 2.
        if (this.lineIndex == 0) {
            this.topPadding = rowHeight - this.height - top + rowTop;
            this.height += this.topPadding;
        } else if (this.lineIndex == this.lines.length - 1) {
            this.lastPadding = top - rowTop;
            this.height += this.lastPadding;
        }
    }

    /**
     * FlowLine uses this as the item height for top, bottom and centred placement.
     */
    public final int getPosition() {
        return this.lineHeight;
    }

    public final void layoutLine(FlowLine line) {
        this.layout(line.originX, line.cursorY, line.getMaxWidth(), line.indent, null);
        this.topPadding = 0;
        this.lastPadding = 0;
        this.lines = null;
        this.lineWidths = null;
        this.xPositions = null;
        // Empty text adds nothing to the row and leaves lines null, so paint draws nothing.
        if (this.text.length() == 0) {
            return;
        }
        this.font = this.style.getFont();
        this.textColor = this.style.getTextColor();
        int outerW = this.outerWidth();
        int outerH = this.outerHeight();
        // outerWidth() is reserved before the first fragment and outerHeight() after the last. If
        // nothing fits and the row already has items, the row is flushed so the text starts with
        // the whole width.
        int available = line.getRemainingWidth() - outerW - outerH;
        if (available <= 0 && !line.isEmpty()) {
            line.flushLine();
            available = line.getRemainingWidth() - outerW - outerH;
        }
        int[] splitInfo = new int[3];
        String[] parts = TextWrapper.wrap(this.text, this.font, available, 1, null, splitInfo);
        if (parts.length == 0) {
            parts = new String[]{""};
            splitInfo[0] = -1;
        }
        // A splitInfo[0] other than -1 means the text continues past its first fragment.
        boolean hasBreak = splitInfo[0] != -1;
        this.lineIndex = hasBreak ? 0 : -1;
        this.lineX = super.x;
        this.lineWidth = outerW + this.font.stringWidth(parts[0]) + outerH;
        int topPad = this.outerTop();
        this.lineHeight = topPad + this.font.getHeight() + this.outerBottom();
        this.baseline = topPad + this.font.getBaselinePosition();
        this.height = this.lineHeight;
        this.width = this.lineWidth;
        if (hasBreak) {
            // The trailing outerHeight() belongs only to the last fragment, so the first fragment
            // is wrapped again with that space given back.
            if (outerH > 0) {
                parts = TextWrapper.wrap(this.text, this.font, available + outerH, 1, null, splitInfo);
                if (splitInfo[0] == -1) {
                    splitInfo[0] = this.text.length();
                }
                this.lineWidth = outerW + this.font.stringWidth(parts[0]);
                this.width = this.lineWidth;
            }
            // splitInfo[2] is a cut point: the first fragment ends there and the rest resumes one
            // character later. The first fragment is placed and its row flushed.
            if (splitInfo[2] != -1) {
                splitInfo[1] = splitInfo[2] + 1;
                parts[0] = this.text.substring(0, splitInfo[2]);
                this.lineWidth = outerW + this.font.stringWidth(parts[0]);
                this.width = this.lineWidth;
                line.addItem(this, this.lineWidth, this.lineHeight, -1, false);
                line.flushLine();
            } else if (line.hasPending()) {
                line.revertToMark();
                this.layoutLine(line);
                return;
            } else {
                line.addItem(this, this.lineWidth, this.lineHeight, -1, false);
                line.flushLine();
            }
            int maxWidth = line.getMaxWidth();
            String[] wrapped = TextWrapper.wrap(this.text.substring(splitInfo[1]), this.font, maxWidth);
            if (wrapped.length == 0) {
                wrapped = new String[]{""};
            }
            // If the last line plus the trailing outerHeight() is wider than the row, an empty
            // line is appended so that trailing part gets a row of its own.
            if (outerH > 0) {
                int lastW;
                String lastLine = wrapped[wrapped.length - 1];
                if ((lastW = this.font.stringWidth(lastLine) + outerH) > maxWidth) {
                    String[] extended = new String[wrapped.length + 1];
                    System.arraycopy(wrapped, 0, extended, 0, wrapped.length);
                    extended[extended.length - 1] = "";
                    wrapped = extended;
                }
            }
            this.lines = new String[wrapped.length + 1];
            this.lines[0] = parts[0];
            System.arraycopy(wrapped, 0, this.lines, 1, wrapped.length);
            this.lineWidths = new int[this.lines.length];
            this.lineWidths[0] = this.lineWidth;
            for (int i = 1; i < this.lines.length; ++i) {
                this.lineWidths[i] = this.font.stringWidth(this.lines[i]);
            }
            this.lineWidths[this.lines.length - 1] += outerH;
            this.xPositions = new int[this.lines.length];
            this.xPositions[0] = this.lineX;
            // Continuation fragments follow the row's alignment. With width 100 and a fragment 60
            // wide, align 1 puts it at originX + 40 and align 2 at originX + 20.
            int align = line.align;
            this.lineX = line.originX;
            for (int i = 1; i < this.lines.length; ++i) {
                if (align == 1) {
                    this.xPositions[i] = this.lineX + maxWidth - this.lineWidths[i];
                } else if (align == 2) {
                    this.xPositions[i] = this.lineX + (maxWidth - this.lineWidths[i]) / 2;
                } else {
                    this.xPositions[i] = this.lineX;
                }
            }
            // Middle fragments never join a row; the cursor skips their height directly, so four
            // wrapped lines move it by three line heights.
            int extra = (wrapped.length - 1) * this.lineHeight;
            this.height += extra;
            line.advance(extra);
            int last = this.lines.length - 1;
            String finalLine = this.lines[last];
            this.lineWidth = this.lineWidths[last];
            this.lineX = this.xPositions[last];
            this.lineIndex = this.lines.length - 1;
            // The break index is the larger of the first space index and the first newline index,
            // or -1 if neither occurs.
            int breakAt = Math.max(finalLine.indexOf(32), finalLine.indexOf(10));
            line.addItem(this, this.lineWidth, this.lineHeight, breakAt, false);
            this.height += this.lineHeight;
            // Multi-row text spans the whole width, so its box starts at the origin.
            super.x = line.originX;
            this.width = line.getMaxWidth();
        } else {
            // A single fragment keeps lineIndex -1 and offers splitInfo[2] as its break mark.
            line.addItem(this, this.lineWidth, this.lineHeight, splitInfo[2], false);
            this.lines = parts;
            this.lineWidths = new int[]{this.lineWidth};
            this.xPositions = new int[]{this.lineX};
        }
    }

    /**
     * Reached through revertToMark. It cuts the last fragment at breakAt and drops the character
     * there. The first part goes on the current row, which is flushed, and the rest starts the
     * next row with a new break mark.
     */
    public final void splitLine(FlowLine line, int breakAt) {
        String last = this.lines[this.lines.length - 1];
        String before = last.substring(0, breakAt);
        String after = last.substring(breakAt + 1);
        String[] newLines = new String[this.lines.length + 1];
        int[] newWidths = new int[newLines.length];
        int[] newX = new int[newLines.length];
        System.arraycopy(this.lines, 0, newLines, 0, this.lines.length - 1);
        newLines[newLines.length - 2] = before;
        newLines[newLines.length - 1] = after;
        this.lines = newLines;
        System.arraycopy(this.lineWidths, 0, newWidths, 0, this.lineWidths.length - 1);
        int firstW = this.font.stringWidth(before);
        // When the text had one fragment, the first part now carries rightInset, borderLeft and
        // paddingLeft, and the last part carries the right-hand values.
        if (newLines.length == 2) {
            firstW += this.rightInset + this.borderLeft + this.paddingLeft;
        }
        newWidths[newWidths.length - 2] = firstW;
        newWidths[newWidths.length - 1] = this.font.stringWidth(after) + this.paddingRight + this.borderRight + this.leftInset;
        this.lineWidths = newWidths;
        System.arraycopy(this.xPositions, 0, newX, 0, this.xPositions.length);
        // This is a placeholder value: addItem writes the real x through setPositionX once
        // lineIndex points at the last fragment.
        newX[newX.length - 1] = super.x;
        this.xPositions = newX;
        this.lineIndex = newLines.length - 2;
        this.lineWidth = this.lineWidths[this.lineWidths.length - 2];
        this.lineX = this.xPositions[this.xPositions.length - 2];
        line.addItem(this, this.lineWidth, this.lineHeight, -1, false);
        line.flushLine();
        this.lineIndex = newLines.length - 1;
        this.height += this.lineHeight;
        this.lineWidth = this.lineWidths[this.lineWidths.length - 1];
        this.lineX = this.xPositions[this.xPositions.length - 1];
        int nextBreak = Math.max(after.indexOf(32), after.indexOf(10));
        line.addItem(this, this.lineWidth, this.lineHeight, nextBreak, false);
    }

    public final void paint(Graphics g, Rect clip) {
        if (this.lines == null || this.lines.length <= 0) {
            return;
        }
        // Rows stack down from y. topPadding is added after the first row and lastPadding before
        // the last, matching the gaps recorded in setPosition.
        int lineTop = super.y;
        // -1 here, or -2 from the style, means no background is painted; decoration 1 is drawn as
        // none.
        int focusDecor = this.hidden ? -1 : this.style.getBackgroundColor();
        int decor = this.style.getDecoration();
        if (decor == 1) {
            decor = 0;
        }
        this.paintLine(g, 0, lineTop, this.lineHeight, focusDecor, decor, clip);
        lineTop += this.lineHeight + this.topPadding;
        for (int i = 1; i < this.lines.length; ++i) {
            if (i == this.lines.length - 1) {
                lineTop += this.lastPadding;
            }
            this.paintLine(g, i, lineTop, this.lineHeight, focusDecor, decor, clip);
            lineTop += this.lineHeight;
        }
    }

    private void paintLine(Graphics g, int index, int lineTop, int lineH, int focusDecor, int decor, Rect clip) {
        int x = this.xPositions[index];
        int w = this.lineWidths[index];
        int savedLeft = this.borderLeft;
        int savedPadLeft = this.paddingLeft;
        int savedRight = this.borderRight;
        int savedPadRight = this.paddingRight;
        lineTop += this.topInset;
        lineH -= this.topInset + this.bottomInset;
        // Continuation rows drop the left border and padding, and non-last rows drop the right
        // ones, so the box only closes at the ends of the text. The saved values are restored
        // before the text is drawn.
        if (index > 0) {
            this.borderLeft = this.paddingLeft = 0;
        } else {
            x += this.rightInset;
            w -= this.rightInset;
        }
        if (this.lines.length <= 0 || index == this.lines.length - 1) {
            w -= this.leftInset;
        } else {
            this.borderRight = this.paddingRight = 0;
        }
        this.paintBorders(g, x, lineTop, w, lineH);
        lineH -= this.borderTop + this.borderBottom;
        w -= this.borderLeft + this.borderRight;
        lineTop += this.borderTop;
        if (focusDecor != -1 && focusDecor != -2) {
            this.paintLineDecor(g, x + this.borderLeft, lineTop, w, lineH, focusDecor, clip);
        }
        x += this.borderLeft + this.paddingLeft;
        w -= this.paddingLeft + this.paddingRight;
        lineH -= this.paddingTop + this.paddingBottom;
        lineTop += this.paddingTop;
        this.borderLeft = savedLeft;
        this.paddingLeft = savedPadLeft;
        this.borderRight = savedRight;
        this.paddingRight = savedPadRight;
        String lineText = this.lines[index];
        g.setFont(this.font);
        g.setColor(this.textColor);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawString(lineText, x, lineTop, 20);
        if (decor != 0) {
            drawDecoration(g, decor, x, lineTop, w, lineH);
        }
    }

    private void paintLineDecor(Graphics g, int x, int y, int w, int h, int colorParam, Rect rect) {
        int saved = g.getColor();
        this.paintBackground(g, x, y, w, h, colorParam, rect);
        g.setColor(saved);
    }

    private static void drawDecoration(Graphics g, int type, int x, int y, int w, int h) {
        // Type 2 draws a line along the top of the text area and type 3 through its middle; any
        // other type draws nothing.
        if (type == 2) {
            g.drawLine(x, y, x + w - 1, y);
        } else if (type == 3) {
            int mid = y + h / 2;
            g.drawLine(x, mid, x + w - 1, mid);
        }
    }
}
