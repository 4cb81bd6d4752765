/*
 * Holds three slot styles, each with an active flag and a cached value that is either an Image or
 * a Component, and applies the cached value to a widget as its background. A Style is matched to a
 * slot by identity, checking tertiary first, then secondary, then primary. A style shared by
 * several slots therefore resolves to the highest one. When nothing is cached, layout asks the
 * owning page to load the style's named image; paintIcon stores a loaded value by slot index 1 to
 * 3.
 */
import javax.microedition.lcdui.Image;

public final class SlotView extends FormPart {
    private LayoutParams screen;
    private Style primaryAttr;
    private Style secondaryAttr;
    private Style tertiaryAttr;
    private boolean primaryActive;
    private boolean secondaryActive;
    private boolean tertiaryActive;
    private Object primaryValue;
    private Object tertiaryValue;
    private Object secondaryValue;

    public SlotView(HtmlPage page, LayoutParams screen, Style primaryAttr, boolean primaryActive, Style secondaryAttr, boolean secondaryActive, Style tertiaryAttr, boolean tertiaryActive) {
        super(page);
        this.screen = screen;
        this.primaryAttr = primaryAttr;
        this.secondaryAttr = secondaryAttr;
        this.tertiaryAttr = tertiaryAttr;
        this.primaryActive = primaryActive;
        this.secondaryActive = secondaryActive;
        this.tertiaryActive = tertiaryActive;
    }

    /**
     * Returns this when all three slots are active. Otherwise it returns a new view with the same
     * styles and layout, every slot active and nothing cached.
     */
    public final FormPart getParent() {
        if (primaryActive && secondaryActive && tertiaryActive) {
            return this;
        } else {
            return new SlotView(super.owner, screen, primaryAttr, true, secondaryAttr, true, tertiaryAttr, true);
        }
    }

    public final LayoutParams getLayout() {
        return screen;
    }

    public final Style getChildAt(int index) {
        // Index -1 picks a slot from the layout: fixedSize gives 3, a weighted layout gives 2 and
        // anything else gives 1. Indexes 0 and 1 both mean primary.
        switch (index) {
            case -1:
                return getChildAt(resolveIndex());
            case 0:
            case 1:
                return primaryAttr;
            case 2:
                return secondaryAttr;
            case 3:
                return tertiaryAttr;
            default:
                return null;
        }
    }

    private int resolveIndex() {
        if (screen.fixedSize) {
            return 3;
        }
        if (screen.isWeighted()) {
            return 2;
        }
        return 1;
    }

    public final boolean canAccept(Style style) {
        if (style == tertiaryAttr) {
            return tertiaryActive;
        }
        if (style == secondaryAttr) {
            return secondaryActive;
        }
        if (style == primaryAttr) {
            return primaryActive;
        }
        return false;
    }

    public final void layout(Widget widget, Style style) {
        Image image = null;
        Component component = null;
        int index;
        if (style == tertiaryAttr) {
            if (tertiaryValue != null) {
                if (tertiaryValue instanceof Image) {
                    image = (Image) tertiaryValue;
                } else {
                    component = (Component) tertiaryValue;
                }
            }
            index = 3;
        } else if (style == secondaryAttr) {
            if (secondaryValue != null) {
                if (secondaryValue instanceof Image) {
                    image = (Image) secondaryValue;
                } else {
                    component = (Component) secondaryValue;
                }
            }
            index = 2;
        } else {
            if (style != primaryAttr) {
                return;
            }
            if (primaryValue != null) {
                if (primaryValue instanceof Image) {
                    image = (Image) primaryValue;
                } else {
                    component = (Component) primaryValue;
                }
            }
            index = 1;
        }
        // With nothing cached, a style without a name leaves the widget unchanged; otherwise the
        // load request carries the slot index.
        if (image == null && component == null) {
            String imageName;
            if ((imageName = style.getName()) != null) {
                super.owner.loadImage(widget, imageName, index);
            }
            return;
        }
        widget.setBackground(image, component, 0);
    }

    public final boolean paintIcon(Image image, Component component, int index, Style style) {
        boolean changed = false;
        // An image wins over a component when both are given. changed is true only if the value
        // differs from the cached one and style is still that slot's style. An index other than 1
        // to 3 stores nothing.
        Object value = (image != null) ? image : component;
        switch (index) {
            case 1:
                changed = (value != primaryValue && style == primaryAttr);
                primaryValue = value;
                break;
            case 2:
                changed = (value != secondaryValue && style == secondaryAttr);
                secondaryValue = value;
                break;
            case 3:
                changed = (value != tertiaryValue && style == tertiaryAttr);
                tertiaryValue = value;
                break;
        }
        return changed;
    }
}
