/*
 * Base for an element of a page's layout tree: it holds its box metrics, style and background, and
 * links to a parent and to the BrowserPage that owns it. layout resolves margins, borders and
 * padding from the current Style, which an optional FormPart styleSource can swap per state and
 * supply backgrounds for. paint then draws borders and a tiled background inside the margins.
 * Redraw requests and change notices climb the parent chain until the root hands them to the
 * manager. Style and background changes run under the shared ServerAccess lock, and animated
 * background painters are stepped through the manager's schedule with id -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget implements Animatable {
    public BrowserPage manager;
    /**
     * Walked upward by getItem, setBounds, handleChange, propagateRefresh and applyParentOffset.
     * Null marks the root.
     */
    public Widget parent;
    public Style style;
    /**
     * When set, registration, background loading, metric loading and painting are skipped.
     */
    public boolean hidden;
    /**
     * Optional. When present, layout and refreshStyle take the style from getChildAt(-1) and set
     * hidden from canAccept.
     */
    public FormPart styleSource;
    public WidgetContainer container;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Set by layout from the style's margins. topInset and bottomInset are resolved to real
     * numbers, while leftInset and rightInset may hold Integer.MIN_VALUE and go through
     * resolveSize wherever they are read.
     */
    public int topInset;
    public int leftInset;
    public int bottomInset;
    public int rightInset;
    /**
     * loadMetrics fills these four, in declaration order, with the style's top, right, bottom and
     * left side flags. A zero flag turns off that side's border.
     */
    public int marginTop;
    public int marginBottom;
    public int marginLeft;
    public int marginRight;
    /**
     * Border widths, zero for any side whose flag is zero. paint, paintBorders and paintBorderSide
     * read them.
     */
    public int borderTop;
    public int borderRight;
    public int borderBottom;
    public int borderLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;
    public int baseline;
    /**
     * Only one of these is drawn: tileImage uses the image when it is set, and the painter only
     * otherwise.
     */
    public Image backgroundImage;
    public Component backgroundPainter;

    /**
     * With register set, registerWithManager runs at once. That needs a non-null style unless the
     * widget is hidden or has no manager.
     */
    public Widget(BrowserPage manager, Widget parent, Style style, boolean hidden, FormPart styleSource, boolean register) {
        this.manager = manager;
        this.parent = parent;
        this.style = style;
        this.hidden = hidden;
        this.styleSource = styleSource;
        if (register) {
            registerWithManager();
        }
    }

    /**
     * Passes the current style name (if any) of this widget to the
     * owning page.
     *
     * Hidden widgets, widgets without a page and styles without a
     * name are skipped.
     */
    public void registerWithManager() {
        String name;

        if (!hidden && manager != null) {
            name = style.getName();
            if (name != null) {
                // Layer 0 is the layer setBackground applies to this widget directly, without
                // asking styleSource.
                manager.loadImage(this, name, 0);
            }
        }
    }

    /**
     * Returns the root of the parent chain, or this widget when it has no parent.
     */
    public final Widget getItem() {

        if (parent != null) {
            return parent.getItem();
        }

        return this;
    }

    /**
     * Style and background changes below synchronize on this shared lock, and so does
     * detachFromManager.
     */
    public static Object syncLock() {
        return ServerAccess.lock;
    }

    /**
     * Nothing happens when the same Style object is passed again. Otherwise onStyleChanged
     * receives the previous style.
     */
    public final void setStyle(Style style) {

        synchronized (syncLock()) {
            if (style != this.style) {
                Style prevStyle = this.style;

                this.style = style;
                onStyleChanged(prevStyle);
            }
        }
    }

    /**
     * Null without a styleSource. With a StateStyle, this is the source itself when both its
     * styles are enabled, else a copy with both enabled.
     */
    public final FormPart getStyleProvider() {

        return (styleSource != null) ? styleSource.getParent() : null;
    }

    public final LayoutParams getStyleApplicator() {

        return (styleSource != null) ? styleSource.getLayout() : null;
    }

    /**
     * Asks styleSource for its current style, and only a different Style object triggers
     * onStyleChanged and a true result. Example: with a StateStyle whose imageSlot is expanded,
     * getChildAt(-1) yields styleB and hidden becomes its enabledB flag.
     */
    public boolean refreshStyle() {

        if (styleSource == null) {
            return false;
        }

        Style prevStyle = style;

        style = styleSource.getChildAt(-1);

        if (style != prevStyle) {
            hidden = styleSource.canAccept(style);
            onStyleChanged(prevStyle);

            return true;
        }

        return false;
    }

    /**
     * Drops the old background and cancels its scheduled painter callback before asking for the
     * new style's background, so the old background is not kept under the new style. Metrics are
     * reloaded for visible widgets only.
     */
    public void onStyleChanged(Style prevStyle) {

        synchronized (syncLock()) {
            this.backgroundImage = null;
            if (this.backgroundPainter != null) {
                detachPainter();
            }
            this.backgroundPainter = null;

            if (!hidden) {
                if (styleSource != null) {
                    styleSource.layout(this, style);
                } else {
                    String name = style.getName();

                    // The background was dropped above, so it is asked for again whenever the style names one.
                    if (name != null) {
                        manager.loadImage(this, name, 0);
                    }
                }
            }

            if (!hidden) {
                this.loadMetrics();
            }
        }
    }

    /**
     * Both arguments are ignored here; the widget just asks to be redrawn.
     */
    public void setScrollBar(ScrollBar bar, boolean scrolledVertically) {
        requestRedraw();
    }

    /**
     * Identity here. applyParentOffset calls it on each ancestor, so an override changes the
     * offsets of all descendants.
     */
    public int transformOffset(int val, boolean horizontal) {
        return val;
    }

    /**
     * Applies each ancestor's transformOffset in turn, nearest parent first and root last. This
     * widget's own transformOffset is left out.
     */
    public final int applyParentOffset(int val, boolean horizontal) {
        Widget source = this, prev;

        while ((prev = source.parent) != null) {
            val = prev.transformOffset(val, horizontal);
            source = prev;
        }

        return val;
    }

    /**
     * Sends x, the indent from getIndent, the width, and the height from getHeight2 through
     * setBounds to the root. Overriding those getters therefore changes the area reported.
     */
    public final void requestRedraw() {
        setBounds(x, getIndent(), width, getHeight2());
    }

    /**
     * In this class every level forwards the values unchanged. Only the root passes them to
     * manager.applyBounds, and a root without a manager drops them.
     */
    public void setBounds(int x, int top, int width, int bottom) {
        if (parent != null) {
            parent.setBounds(x, top, width, bottom);
        } else if (manager != null) {
            manager.applyBounds(x, top, width, bottom);
        }
    }

    /**
     * Sum of the left side: the left margin (held in rightInset), the left border and the left
     * padding. Example: an unset margin, border 1 and padding 2 give 3.
     */
    public final int outerWidth() {
        return resolveSize(rightInset) + borderLeft + paddingLeft;
    }

    /**
     * Sum of the right side: the right padding, the right border and the right margin (held in
     * leftInset).
     */
    public final int outerHeight() {
        return paddingRight + borderRight + resolveSize(leftInset);
    }

    /**
     * Sum of the top side, and outerBottom below gives the bottom one: margin, border and padding.
     * Both margins are already resolved by layout.
     */
    public final int outerTop() {
        return topInset + borderTop + paddingTop;
    }

    public final int outerBottom() {
        return paddingBottom + borderBottom + bottomInset;
    }

    /**
     * Returns the top margin offset that layout computed after collapsing it with the previous
     * sibling.
     */
    public final int getY() {
        return topInset;
    }

    /**
     * Returns the resolved right margin, which leftInset holds.
     */
    public final int getPaddingRight() {
        return resolveSize(leftInset);
    }

    /**
     * Returns the resolved bottom margin.
     */
    public final int getWidth() {
        return bottomInset;
    }

    /**
     * Returns the resolved left margin, which rightInset holds.
     */
    public final int getPaddingLeft() {
        return resolveSize(rightInset);
    }

    /**
     * Integer.MIN_VALUE marks an unset size and reads as 0. Every other value, negative ones
     * included, passes through.
     */
    public static int resolveSize(int size) {
        return (size != Integer.MIN_VALUE) ? size : 0;
    }

    /**
     * Places the widget at x and top and zeroes width and height for the subclass to fill. With a
     * styleSource, hidden is refreshed on every call, but the background is fetched again only
     * when the Style object changed. Unlike refreshStyle, this path does not call onStyleChanged.
     * layoutState, when given, carries the previous sibling's bottom margin in slot 0 and is then
     * updated with this widget's.
     */
    public void layout(int x, int top, int availableWidth, int availableHeight, int[] layoutState) {

        this.x = x;
        this.y = top;
        height = width = 0;

        // apply customized styles if necessary
        if (styleSource != null) {

            Style prevStyle = style;

            style = styleSource.getChildAt(-1);
            hidden = styleSource.canAccept(style);

            if (style != prevStyle) {
                backgroundImage = null;
                if (backgroundPainter != null) {
                    detachPainter();
                }
                backgroundPainter = null;

                if (!hidden) {
                    styleSource.layout(this, style);
                }
            }
        }

        if (!hidden) {
        
            // Collapses this top margin with the previous bottom margin, so topInset holds only
            // the extra space still needed.
            topInset = computeOffset(layoutState, resolveSize(style.getMarginTop(availableHeight)));

            leftInset = style.getMarginRight(availableWidth); // leftInset is the right margin, rightInset the left (see paint)
            bottomInset = resolveSize(style.getMarginBottom(availableHeight));
            rightInset = style.getMarginLeft(availableWidth);

            // reload dimensions for border painting in case they were changed
            loadMetrics();

            paddingTop = style.getPaddingTop(availableHeight);
            paddingRight = style.getPaddingRight(availableWidth);
            paddingBottom = style.getPaddingBottom(availableHeight);
            paddingLeft = style.getPaddingLeft(availableWidth);
        }

        // The next sibling collapses its top margin against this bottom margin.
        if (layoutState != null) {
            layoutState[0] = bottomInset;
        }
    }

    /**
     * Borders are read only for sides whose flag is non-zero, so a zero flag gives no border
     * whatever size the style gives.
     */
    private void loadMetrics() {

        // load main style metrics
        marginTop = style.getTopFlag();
        marginBottom = style.getRightFlag();
        marginLeft = style.getBottomFlag();
        marginRight = style.getLeftFlag();

        borderTop = (marginTop != 0) ? style.getTopSize() : 0;
        borderRight = (marginBottom != 0) ? style.getRightSize() : 0;
        borderBottom = (marginLeft != 0) ? style.getBottomSize() : 0;
        borderLeft = (marginRight != 0) ? style.getLeftSize() : 0;
    }

    /**
     * Collapses two margins: two non-negative margins give the larger, two negative ones the more
     * negative, and mixed signs give their sum. The result is what must be added to prev to reach
     * that target. Examples: prev 10 and offset 6 give 0; prev 4 and 10 give 6; prev -4 and 10
     * give 10; prev -3 and -5 give -2. A null regionState acts as prev 0 and returns offset
     * unchanged.
     */
    public static int computeOffset(int[] regionState, int offset) {
        // calculate target offset
        int prev = (regionState != null) ? regionState[0] : 0;

        offset = (prev >= 0 && offset >= 0) ? Math.max(prev, offset)
                : (prev < 0 && offset < 0) ? Math.min(prev, offset)
                : prev + offset;

        // calculate offset needed to achieve target
        return offset - prev;
    }

    /**
     * Does nothing without a manager, or while its loadState is below 2. handleChange with no
     * expansions climbs to the root, which calls manager.onItemFocus with the root widget. The
     * manager is then told through fireSuspended.
     */
    public final void detachFromManager() {
        if (manager == null || manager.loadState < 2) {
            return;
        }
        synchronized (syncLock()) {
            handleChange(null, null, null);
            manager.fireSuspended();
        }
    }

    /**
     * Each level passes itself as the source to its parent. This base class does not use source.
     */
    public void handleChange(Widget source, Widget prevExpansion, Widget curExpansion) {

        if (parent == null) {
            // at the root: hand over to the previous expansion if there is one,
            // otherwise remove this widget from the page
            if (prevExpansion != null) {
                prevExpansion.onChildAttached(curExpansion);
            } else {
                manager.onItemFocus(this);
            }
        } else {
            parent.handleChange(this, prevExpansion, curExpansion);
        }
    }

    /**
     * Empty here. A root's handleChange calls it on prevExpansion with curExpansion.
     */
    public void onChildAttached(Widget curExpansion) {
    }

    /**
     * Climbs to the root, which redraws its own whole area. relativeModifier is only passed along.
     */
    public void propagateRefresh(Widget source, int relativeModifier) {

        if (parent != null) {
            parent.propagateRefresh(this, relativeModifier);
        } else { // relayout
            requestRedraw();
        }
    }

    public abstract void layoutLine(FlowLine line);

    public int getPositionX() {
        return x;
    }

    public void setPositionX(int newX) {
        setX(newX);
    }

    public void setPosition(int newX, int newY, int xModifier) {
        setY(newX);
    }

    public int getPosition() {
        return height;
    }

    public void setX(int newX) {
        x = newX;
    }

    /**
     * requestRedraw and moveY go through this getter and setY. Overriding them changes where both
     * read and write the vertical position.
     */
    public int getIndent() {
        return y;
    }

    public void setY(int newY) {
        y = newY;
    }

    public final void moveY(int yModifier) {
        setY(getIndent() + yModifier);
    }

    public int getHeight2() {
        return height;
    }

    /**
     * Builds a new Rect on every call, so changing it does not touch the widget.
     */
    public final Rect getBounds() {
        return new Rect(x, y, width, height);
    }

    /**
     * Zero for a hidden widget or when no style is set; otherwise the style's verticalAlign value.
     */
    public final int getMarginTop() {
        return (!hidden && style != null) ? style.verticalAlign() : 0;
    }

    /**
     * The margins are cut off first. Example: with x 0, width 100, a left margin of 5 and the
     * right margin unset, the box starts at 5 and is 95 wide. Borders are drawn on that box, and
     * the background fills the area inside them; padding is not subtracted here.
     */
    public void paint(Graphics g, Rect clipRegion) {

        if (hidden) {
            return;
        }

        // move position to the correct location considering the margins
        int outX = x + resolveSize(rightInset), outY = y + topInset,
                outWidth = width - resolveSize(rightInset) - resolveSize(leftInset),
                outHeight = height - topInset - bottomInset;

        // print borders
        paintBorders(g, outX, outY, outWidth, outHeight);

        // paint background color
        paintBackground(g,
                outX + borderLeft,
                outY + borderTop,
                outWidth - (borderLeft + borderRight),
                outHeight - (borderTop + borderBottom),
                style.getBackgroundColor(),
                clipRegion);
    }

    /**
     * Layer 0 is applied directly, and skipped when both values are the objects already set. Any
     * other layer is offered to styleSource.paintIcon, and the widget takes the values only when
     * that returns true. Before a new painter is attached, the old one's schedule is cancelled; on
     * layer 0 this happens only when the old painter is selectable.
     */
    public void setBackground(Image image, Component paint, int layerO) {

        synchronized (syncLock()) {
            switch (layerO) {
                case 0:
                    // repaint only if necessary
                    if (image == backgroundImage && paint == backgroundPainter) {
                        break;
                    }

                    backgroundImage = image;

                    if (backgroundPainter != null && backgroundPainter.isSelectable()) {
                        detachPainter();
                    }

                    backgroundPainter = paint;

                    if (backgroundPainter != null) {
                        attachPainter();
                    }

                    requestRedraw();

                    break;
                default:
                    FormPart p = styleSource;

                    if (p != null && p.paintIcon(image, paint, layerO, style)) {
                        backgroundImage = image;

                        if (backgroundPainter != null) {
                            detachPainter();
                        }

                        backgroundPainter = paint;

                        if (backgroundPainter != null) {
                            attachPainter();
                        }

                        requestRedraw();
                    }
            }
        }
    }

    /**
     * Only selectable painters are selected and scheduled, with getDepth as the delay and id -1 so
     * that step handles the callback. Other painters are drawn without being scheduled.
     */
    private void attachPainter() {
        if (backgroundPainter.isSelectable()) {
            backgroundPainter.select();
            if (manager != null) {
                manager.schedule(backgroundPainter.getDepth(), this, -1, false);
            }
        }
    }

    /**
     * Cancels only the id -1 callback. The painter object is left as it is, and the caller clears
     * the field.
     */
    private void detachPainter() {
        if (manager != null) {
            manager.cancelScheduled(this, -1);
        }
    }

    /**
     * Id -1 is the background painter callback. It moves the painter on one frame, sets the timer
     * again when the frame delay changes and then redraws. It returns -1 when the painter has
     * finished, and 0 in every other case.
     */
    public int step(int id) {
        switch (id) {
            case -1:
                synchronized (syncLock()) {
                    // isFocusable() moves the painter to its next frame, which can change the
                    // delay that getDepth() gives; the timer is then set to the new delay.
                    int prevId = backgroundPainter.getDepth();

                    if (!backgroundPainter.isFocusable()) {
                        return -1;
                    }

                    // The id parameter is reused here to hold the delay after the frame moved on.
                    id = backgroundPainter.getDepth();

                    if (prevId != id) {
                        manager.schedule(id, this, -1, false);
                    }

                    requestRedraw();

                    break;
                }
        }

        return 0;
    }

    /**
     * Color values -1 and -2 skip the color fill. A background image or painter is then tiled over
     * the same area, clipped to clipRegion.
     */
    public void paintBackground(Graphics g, int x, int y, int width, int height, int bg, Rect clipRegion) {

        if (bg != -1 && bg != -2) {
            g.setColor(bg);
            g.fillRect(x, y, width, height);
        }

        if (backgroundImage != null || backgroundPainter != null) {
            ScrollPanel dp = manager.layout;
            int transId;

            // For the manager's layout panel with a visible scroll bar and focus mode 1, the
            // background is pinned to the viewport. It is moved down by the scroll offset and
            // sized to the view height inside the panel's borders.
            if (this == dp && dp.isScrollBarVisible()
                    && (transId = style.getFocusMode()) == 1) {
                y += dp.getScrollOffset();
                height = dp.getViewHeight()
                        - dp.borderTop - dp.borderBottom;
            }

            // The painter receives the area's width and height before getLeft and getTop are read
            // below as its size.
            if (backgroundPainter != null) {
                backgroundPainter.setPosition(width, height);
            }

            // determine how background image should be tiled
            int tileMode = style.getTileMode();
            // Tile mode 0 repeats in both directions, 1 horizontally only, 2 vertically only, and
            // any other value draws a single copy.
            boolean shouldTileX = tileMode == 0 || tileMode == 1,
                    shouldTileY = tileMode == 0 || tileMode == 2;

            // check for background settings
            int xOffset = 0, yOffset = 0;
            Style.FlagsBase flags;

            if ((flags = style.getBackgroundFlags()) != null) {
                int iW, iH;

                if (backgroundImage != null) {
                    iW = backgroundImage.getWidth();
                    iH = backgroundImage.getHeight();
                } else {
                    iW = backgroundPainter.getLeft();
                    iH = backgroundPainter.getTop();
                }

                // The flags turn the free space, the area size minus the image size, into the
                // offset of the first copy inside the area.
                xOffset = flags.offsetX(style, width - iW, 0);
                yOffset = flags.offsetY(style, height - iH, 0);
            }

            // background image
            Rect clip = clipRegion.intersect(x, y, width, height);

            tileImage(g, backgroundImage, backgroundPainter,
                    x + xOffset, y + yOffset, clip,
                    shouldTileX, shouldTileY);
        }
    }

    /**
     * Needs image or paint to be non-null. The start position is moved to the first copy that
     * touches the clip's left and top edges. Copies are then drawn row by row, each cut to the
     * clip. An axis that does not tile draws one copy, and the method returns early when that copy
     * lies wholly before the clip.
     */
    public static void tileImage(Graphics g, Image image, Component paint, int x, int y, Rect clip, boolean shouldTileX, boolean shouldTileY) {

        int iWidth, iHeight;

        if (image != null) {
            iWidth = image.getWidth();
            iHeight = image.getHeight();
        } else {
            iWidth = paint.getLeft();
            iHeight = paint.getTop();
        }

        int maxX = clip.x + clip.width, maxY = clip.y + clip.height;
        int dx, dy;

        // Example: clip.x 10, x 35 and width 10 with tiling give tilesLeft 2 and dx 15, then one
        // more step back to 5. The first copy then covers 5..15 and overlaps the clip edge.
        if (x > clip.x) {
            dx = x;
            if (shouldTileX) {
                // then shift back to most leftward position to allow tiling
                int tilesLeft = (dx - clip.x) / iWidth;

                dx -= tilesLeft * iWidth;

                if (dx > clip.x) {
                    // step back one more tile so the left edge of the clip is covered
                    dx -= iWidth;
                }
            }
        } else {
            dx = x;

            // test for negative offset past border
            int tilesRight = (clip.x - x) / iWidth;

            // Example: x 0, clip.x 25 and width 10 skip two copies and give dx 20. Without tiling,
            // a start a full width or more before the clip means the only copy lies outside it, so
            // nothing is drawn.
            if (tilesRight > 0) {
                if (!shouldTileX) {
                    return;
                }

                dx += tilesRight * iWidth;
            }
        }

        if (y > clip.y) {
            dy = y;
            if (shouldTileY) {
                // then shift back to most upward position to allow tiling
                int tilesUp = (dy - clip.y) / iHeight;

                dy -= tilesUp * iHeight;

                if (dy > clip.y) {
                    // step back one more tile so the top edge of the clip is covered
                    dy -= iHeight;
                }
            }
        } else {
            dy = y;

            int tilesDown = (clip.y - y) / iHeight;

            if (tilesDown > 0) {
                if (!shouldTileY) {
                    return;
                }

                dy += tilesDown * iHeight;
            }
        }

        for (; dy < maxY; dy += iHeight) {
            for (int dx2 = dx; dx2 < maxX; dx2 += iWidth) {
                // Each copy is trimmed to the clip on all four sides. regionX and regionY are the
                // offsets into the copy, and the drawing position moves by the same amount.
                int regionX = 0, regionY = 0, regionWidth = iWidth, regionHeight = iHeight;

                // calculate region to paint based on clipping rectangle
                if (dx2 < clip.x) {
                    regionX = clip.x - dx2;
                    regionWidth -= regionX;
                }
                if (dx2 + iWidth > maxX) {
                    regionWidth -= dx2 + iWidth - maxX;
                }
                if (dy < clip.y) {
                    regionY = clip.y - dy;
                    regionHeight -= regionY;
                }
                if (dy + iHeight > maxY) {
                    regionHeight -= dy + iHeight - maxY;
                }

                // paint image region
                if (regionWidth > 0 && regionHeight > 0) {
                    if (image != null) {
                        g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, 0, dx2 + regionX, dy + regionY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        paint.paint(g, regionX, regionY, regionWidth, regionHeight, dx2 + regionX, dy + regionY, clip);
                    }
                }

                // Without tiling in a direction, the loop stops after the first copy in it.
                if (!shouldTileX) {
                    break;
                }
            }

            if (!shouldTileY) {
                break;
            }
        }
    }

    /**
     * Sides are painted in the order top, right, bottom, left, as side numbers 0 to 3, each only
     * when its width is positive. Each covers the whole box edge, so the sides share the corners.
     */
    public final void paintBorders(Graphics g, int x, int y, int width, int height) {

        // paint border if one exists
        if (borderTop > 0) {
            // upper border
            paintBorderSide(g, x, y, width, borderTop,
                    style.getTopColor(), style.getTopFlag(),
                    0);
        }

        if (borderRight > 0) {
            // right border
            paintBorderSide(g, x + width - borderRight, y, borderRight, height,
                    style.getRightColor(), style.getRightFlag(),
                    1);
        }

        if (borderBottom > 0) {
            // bottom border
            paintBorderSide(g, x, y + height - borderBottom, width, borderBottom,
                    style.getBottomColor(), style.getBottomFlag(),
                    2);
        }

        if (borderLeft > 0) {
            // left border
            paintBorderSide(g, x, y, borderLeft, height,
                    style.getLeftColor(), style.getLeftFlag(),
                    3);
        }
    }

    /**
     * Color -1 falls back to the style's text color, and -2 draws nothing. Even side numbers are
     * horizontal (0 top, 2 bottom) and odd ones vertical (1 right, 3 left). Line types 1 and 2 are
     * dashes and 4 is double; every other value goes through the beveled and solid code.
     */
    public final void paintBorderSide(Graphics g, int x, int y, int width, int height, int bd, int lineType, int l) {

        bd = (bd != -1) ? bd : style.getTextColor();

        if (bd == -2) {
            return;
        }

        g.setColor(bd);

        switch (lineType) {
            case 1:
            case 2: {
                // Dash length is the border thickness times 1 or 3, with an equal gap. Example: a
                // 2 px bottom border of type 2 gets 6 px dashes every 12 px, the last one cut at
                // the end.
                int dashWidth = (lineType == 1) ? 1 : 3;

                if ((l & 1) == 0) {
                    // draw horizontal line
                    int colorI = dashWidth * height;
                    int cx = x, xB = x + width;
                    // draw line
                    while (cx < xB) {
                        g.fillRect(cx, y, Math.min(colorI, xB - cx), height);
                        cx += colorI * 2;
                    }
                } else {
                    // draw vertical line
                    int colorI = dashWidth * width;
                    int cy = y, yB = y + height;
                    // draw line
                    while (cy < yB) {
                        g.fillRect(x, cy, width, Math.min(colorI, yB - cy));
                        cy += colorI * 2;
                    }
                }
            }
            break;

            case 4: {
                // two parallel lines, each a third of the border thickness

                if ((l & 1) == 0) {
                    // the inner line is inset at the corners
                    int bWidth = borderLeft / 3, lWidth = borderRight / 3,
                            lHeight = Math.max(height / 3, 1);

                    // Side 0 puts its outer line at the top and side 2 at the bottom. The inner
                    // line starts a third of borderLeft inside the inner area. With borderLeft 3
                    // it starts at x + 2, the column where the left side's inner line lies.
                    if (l != 0) {
                        // inner line
                        g.fillRect(x + borderLeft - bWidth, y, width - borderLeft - borderRight + bWidth + lWidth, lHeight);
                        // outer line
                        g.fillRect(x, y + height - lHeight, width, lHeight);
                    } else {
                        // outer line
                        g.fillRect(x, y, width, lHeight);
                        // inner line
                        g.fillRect(x + borderLeft - bWidth, y + height - lHeight, width - borderLeft - borderRight + bWidth + lWidth, lHeight);
                    }
                } else {
                    // the inner line is inset at the corners
                    int bHeight = borderTop / 3, lHeight = borderBottom / 3,
                            lWidth = Math.max(width / 3, 1);

                    // Side 1 puts its outer line on the right and side 3 on the left. The inner
                    // lines are lengthened so they meet the top and bottom inner lines.
                    if (l == 1) {
                        // inner line
                        g.fillRect(x, y + borderTop - bHeight, lWidth, height - borderTop - borderBottom + bHeight + lHeight);
                        // outer line
                        g.fillRect(x + width - lWidth, y, lWidth, height);
                    } else {
                        // outer line
                        g.fillRect(x, y, lWidth, height);
                        // inner line
                        g.fillRect(x + width - lWidth, y + borderTop - bHeight, lWidth, height - borderTop - borderBottom + bHeight + lHeight);
                    }
                }
            }
            break;

            // Types 5 to 8 pick their tones with darken, and any other type keeps the plain color.
            // Without a second tone, inverseI stays -1 and the whole side uses one color.
            default: {
                // pick the colors for the beveled styles
                int inverseI = -1, inverseI0 = -1;
                
                if (lineType == 8) {
                    // top and left sides lighter, the others darker
                    boolean lightB = l == 0 || l == 3;
                    g.setColor(darken(bd, lightB));
                } else if (lineType == 7) {
                    // top and left sides darker, the others lighter
                    boolean lightB = l == 1 || l == 2;
                    g.setColor(darken(bd, lightB));
                } else if (lineType == 6) {
                    // two tones split at the middle, top and left sides start lighter
                    inverseI0 = ((l & 1) == 0) ? y + (height / 2) : x + (width / 2);

                    // The side's first half uses bd, and inverseI from the middle row (horizontal)
                    // or middle column (vertical) on.
                    if (l == 0 || l == 3) {
                        inverseI = darken(bd, false);
                        bd = darken(bd, true);
                    } else {
                        inverseI = darken(bd, true);
                        bd = darken(bd, false);
                    }

                    g.setColor(bd);
                } else if (lineType == 5) {
                    // two tones split at the middle, top and left sides start darker
                    inverseI0 = ((l & 1) == 0) ? y + (height / 2) : x + (width / 2);

                    if (l == 1 || l == 2) {
                        inverseI = darken(bd, false);
                        bd = darken(bd, true);
                    } else {
                        inverseI = darken(bd, true);
                        bd = darken(bd, false);
                    }

                    g.setColor(bd);
                }

                // Draws one line per row, outermost first, each shortened at the ends by pad *
                // borderLeft / height and pad * borderRight / height, so the corners meet on a
                // diagonal. Example: a 3 px top border with borderLeft 3 starts its rows at x, x +
                // 1 and x + 2. The bottom side walks its rows upward from the bottom edge.
                if ((l & 1) == 0) {
                    for (int cy = y, pad = 0; cy < y + height; cy++, pad++) {
                        if (cy == inverseI0 && inverseI != -1) {
                            g.setColor(inverseI);
                        }

                        // calculate pixel position and padding
                        int x0 = pad * borderLeft / height,
                                xB = pad * borderRight / height;

                        g.drawLine(x + x0, (l == 0) ? cy : y + height - pad - 1, x + width - xB - 1, (l == 0) ? cy : y + height - pad - 1);
                    }
                } else {
                    // Does the same for columns: the right side walks inward from its right edge
                    // and the left side from its left edge. Each column is trimmed by borderTop
                    // and borderBottom.
                    for (int cx = x, pad = 0; cx < x + width; cx++, pad++) {
                        if (cx == inverseI0 && inverseI != -1) {
                            g.setColor(inverseI);
                        }

                        // calculate pixel position and padding
                        int y0 = pad * borderTop / width,
                                yB = pad * borderBottom / width;

                        g.drawLine((l == 3) ? cx : x + width - pad - 1, y + y0, (l == 3) ? cx : x + width - pad - 1, y + height - yB - 1);
                    }
                }
            }
            break;
        }
    }

    /**
     * Scales each color component by 100/70 to lighten, capped at 255, or by 70/100 to darken; the
     * top byte is dropped. Black lightens to 0x030303. Components of 1 or 2 are first raised to 3,
     * since 2 * 100 / 70 is still 2. Example: 0x808080 lightens to 0xB6B6B6 and darkens to
     * 0x595959.
     */
    public static int darken(int bd, boolean lighten) {
        int rI = (bd & 0x00FF0000) >> 16,
                gI = (bd & 0x0000FF00) >> 8,
                bI = (bd & 0x000000FF);

        if (lighten) {
            if (rI == 0 && gI == 0 && bI == 0) {
                rI = 3;
                gI = 3;
                bI = 3;
            } else {
                // raise tiny components so that scaling them up has an effect
                rI = (rI > 0 && rI < 3) ? 3 : rI;
                gI = (gI > 0 && gI < 3) ? 3 : gI;
                bI = (bI > 0 && bI < 3) ? 3 : bI;

                rI = Math.min(rI * 100 / 70, 0xFF);
                gI = Math.min(gI * 100 / 70, 0xFF);
                bI = Math.min(bI * 100 / 70, 0xFF);
            }
        } else {
            rI = Math.max(rI * 70 / 100, 0);
            gI = Math.max(gI * 70 / 100, 0);
            bI = Math.max(bI * 70 / 100, 0);
        }

        return (rI << 16) | (gI << 8) | bI;
    }

    /**
     * Replaces each component with 255 minus itself. The top byte of the result is zero.
     */
    public static int invert(int c) {
        int rI = 0x000000FF - ((c & 0x00FF0000) >> 16),
                gI = 0x000000FF - ((c & 0x0000FF00) >> 8),
                bI = 0x000000FF - (c & 0x000000FF);

        return (rI << 16) | (gI << 8) | bI;
    }

    /**
     * alpha is a percentage of black laid over the clip, and 100 or more does nothing. A black
     * tile, a quarter of the clip in each direction but at least 10 px, is filled with the alpha
     * byte 255 * alpha / 100 and tiled from x, y. Example: alpha 50 gives 127, so each pixel is
     * 0x7F000000.
     */
    public final void fillAlpha(Graphics g, int x, int y, Rect clip, int alpha) {

        if (alpha >= 100) {
            return;
        }

        // convert a pixel alpha blending
        int w = Math.max(clip.width / 4, 10),
                h = Math.max(clip.height / 4, 10);
        final int[] pixelData = new int[w * h];

        // calculate alpha value for black
        int bgABlend = ((0xFF * alpha / 100) << 24);

        for (int i = 0; i < pixelData.length; ++i) {
            pixelData[i] = bgABlend;
        }

        Image img = Image.createRGBImage(pixelData, w, h, true);
        tileImage(g, img, null, x, y, clip, true, true);
    }

    public boolean isTransparent() {
        return false;
    }
}
