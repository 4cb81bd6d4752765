/**
 * Widget that lays itself out at the current flow line's origin and cursor, within the line's
 * maximum width.
 */
public final class SimpleItem extends Widget {
    public SimpleItem(BrowserPage page, Widget parent, Style style, String text) {
        super(page, parent, style, true, null, true);
    }

    public final void layoutLine(FlowLine line) {
        this.layout(line.originX, line.cursorY, line.getMaxWidth(), line.indent, null);
    }
}
