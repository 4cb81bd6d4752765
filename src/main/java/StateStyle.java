/*
 * Chooses between two styles for a widget according to whether imageSlot is expanded, and caches a
 * background for each style. Widget calls getChildAt(-1) to pick the current style, canAccept to
 * set its hidden flag, and layout to fetch that style's background. Widget.setBackground calls
 * paintIcon for any layer other than 0. Style B and value B belong to layer 3, and style A and
 * value A to layer 4, so a background fetched for one style is kept while the other is shown.
 */
import javax.microedition.lcdui.Image;

public final class StateStyle extends FormPart {
    public Expandable imageSlot;
    private Style styleA, styleB;
    private boolean enabledA, enabledB;
    /**
     * Cached backgrounds, each an Image or a Component. paintIcon fills them, and layout reuses
     * them instead of asking the owner again.
     */
    private Object valueA, valueB;
    
    public StateStyle(HtmlPage page, Style styleA, boolean enabledA, Style styleB, boolean enabledB) {
        super(page);
        this.styleA = styleA;
        this.styleB = styleB;
        this.enabledA = enabledA;
        this.enabledB = enabledB;
    }

    /**
     * Returns this object when both styles are enabled. Otherwise it returns a new one with both
     * enabled, which shares imageSlot but starts with no cached backgrounds.
     */
    public FormPart getParent() {
        if(enabledA && enabledB) {
            return this;
        } else {
            StateStyle ss = new StateStyle(
                super.owner, styleA, true,
                styleB, true);
            ss.imageSlot = imageSlot;
            return ss;
        }
    }

    public LayoutParams getLayout() {
        return null;
    }

    /**
     * Index -1 resolves to the current state: 3 (styleB) when imageSlot is expanded, otherwise 4
     * (styleA). Index 0 also gives styleA, and any other index gives null.
     */
    public Style getChildAt(int index) {
        switch(index) {
            case -1: {
                return getChildAt(currentStateIndex());
            }
            case 0: {
                return styleA;
            }
            case 3: {
                return styleB;
            }
            case 4: {
                return styleA;
            }
        }

        return null;
    }

    private int currentStateIndex() {
        if(imageSlot != null && imageSlot.isExpanded()) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Answers by reference identity, so a style that equals styleA or styleB without being the
     * same object gives false.
     */
    public boolean canAccept(Style s) {
        if(s == styleB) {
            return enabledB;
        } else if(s == styleA) {
            return enabledA;
        } else {
            return false;
        }
    }

    /**
     * A cached value is applied straight to layer 0 of the item. Without one, the style's name
     * goes to owner.loadImage with layer 3 for styleB or 4 for styleA, the same numbers paintIcon
     * sorts by.
     */
    public void layout(Widget item, Style s) {
        Image img = null;
        Component paint = null;
        int layer = 0;

        if(s == styleB) {
            if(this.valueB != null) {
                if(valueB instanceof Image) {
                    img = (Image)valueB;
                } else {
                    paint = (Component)valueB;
                }
            }

            layer = 3;
        } else if(s == styleA) {
            if(this.valueA != null) {
                if(valueA instanceof Image) {
                    img = (Image)valueA;
                } else {
                    paint = (Component)valueA;
                }
            }

            layer = 4;
        } else {
            return;
        }

        if(img != null || paint != null) {
            item.setBackground(img, paint, 0);
        } else {
            String resName = s.getName();
            if(resName != null) {
                super.owner.loadImage(item, resName, layer);
            }
        }
    }

    public boolean paintIcon(Image img, Component paint, int layerO, Style style) {
        boolean refresh = false;

        Object o = (img != null) ? (Object)img : (Object)paint;

        // An image wins when both an image and a painter are given. The value is cached even when
        // style is the other one, but a redraw is reported only when the value changed and style
        // owns that layer. Any other layer leaves the cache alone and returns false.
        switch(layerO) {
            case 3: {
                refresh = (o != this.valueB) && (style == styleB);
                this.valueB = o;
            }
            break;

            case 4: {
                refresh = (o != this.valueA) && (style == styleA);
                this.valueA = o;
            }
            break;
        }

        return refresh;
    }
}
