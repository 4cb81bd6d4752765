/*
 * A form control laid out as a box around one child widget, an image when a source is given and
 * text otherwise. Layout, painting, style changes and moves are forwarded to that child, offset by
 * this control's insets. resetState carries out the action code: 1 validates the owning form, 2
 * submits it with this control, and 3 loads a request or the target URL.
 */
import javax.microedition.lcdui.Graphics;

public final class Request extends AbstractTrack {
    private int action;
    private String label;
    private TextItem2 textItem;
    private ImageField imageItem;
    /**
     * Whichever of imageItem or textItem was created; every layout, paint, style and position call
     * forwards to it, and only one of the two typed fields is set.
     */
    private Widget widget;

    public Request(BrowserPage page, Widget parent, Style style, boolean flag, FormPart owner, QueryForm form, String name, String actionText, boolean disabled, char accessKey, int action, String src, String alt, String target) {
        super(page, parent, style, flag, owner, form, name, actionText, disabled, accessKey, false);
        this.action = action;
        this.tag = target;
        this.label = actionText;
        if (src != null) {
            this.imageItem = new ImageField(page, this, style, true, this.getStyleProvider(), src, alt, -1, -1);
            this.widget = this.imageItem;
        } else {
            this.textItem = new TextItem2(page, this, style, true, this.getStyleProvider(), actionText);
            this.widget = this.textItem;
        }
        this.registerWithManager();
    }

    private boolean applyText(String text) {
        // Returns false for the image form, since only a text child can take new text.
        return this.textItem != null ? this.textItem.setText(text) : false;
    }

    public final String[] listItems(boolean flag) {
        return null;
    }

    public final String getTitle() {
        return super.title;
    }

    public final void setUri(String text) {
        this.applyText(text);
    }

    public final boolean hasItems() {
        return this.applyText(this.label);
    }

    public final void resetState() {
        // Nothing happens unless AbstractTrack.canStop() allows it; action codes other than 1 to 3
        // are ignored.
        if (!AbstractTrack.canStop()) {
            return;
        }

        switch (this.action) {
            case 1:
                if (super.owner != null) {
                    super.owner.validateItems();
                }
                break;
            case 2:
                if (super.owner != null) {
                    super.owner.submit(this);
                }
                break;
            case 3:
                // A style applicator, when present, takes precedence over the target URL stored in
                // tag.
                if (this.getStyleApplicator() != null) {
                    ((Widget) this).manager.loadRequest(this.getStyleApplicator());
                } else if (this.tag != null) {
                    ((Widget) this).manager.loadUrl((String) this.tag);
                }
                break;
        }
    }

    public final void layoutLine(FlowLine line) {
        int originX = line.originX;
        int cursorY = line.cursorY;
        int maxWidth = line.getMaxWidth();
        int indent = line.indent;

        this.layout(originX, cursorY, maxWidth, indent, null);

        // Integer.MIN_VALUE marks an unset inset, reset to 0 before the outer sizes are computed
        // from it.
        if (this.rightInset == Integer.MIN_VALUE) {
            this.rightInset = 0;
        }
        if (this.leftInset == Integer.MIN_VALUE) {
            this.leftInset = 0;
        }

        int left = this.outerWidth();
        int top = this.outerHeight();
        int right = this.outerTop();
        int bottom = this.outerBottom();

        // The child line starts inside the insets: left and top reduce the width, right and bottom
        // the height, e.g. left 4 and top 4 on a 100-wide line leave 92.
        FlowLine childLine = new FlowLine(((Widget) this).x + left, super.y + right, maxWidth - left - top,
                indent - right - bottom, 0, 0, -1);
        this.widget.layoutLine(childLine);

        // Own size is the child's size plus the insets, e.g. a child width of 40 with left 4 and
        // top 4 gives 48; the baseline sits at the inner bottom edge.
        super.width = left + this.widget.width + top;
        super.height = right + this.widget.getHeight2() + bottom;
        super.baseline = super.height - super.paddingBottom - super.borderBottom - super.bottomInset;

        line.addItem(this, super.width, super.height, -1, true);
    }

    public final void paint(Graphics graphics, Rect rect) {
        super.paint(graphics, rect);
        this.widget.paint(graphics, rect);
    }

    public final void onStyleChanged(Style style) {
        super.onStyleChanged(style);
        this.widget.setStyle(super.style);
    }

    public final void setX(int x) {
        super.setX(x);

        // Keeps the child offset by the same inset used in layoutLine when the control is moved.
        int newX = ((Widget) this).x + this.outerWidth();
        this.widget.setX(newX);
    }

    public final void setY(int y) {
        super.setY(y);

        int newY = super.y + this.outerTop();
        this.widget.setY(newY);
    }
}
