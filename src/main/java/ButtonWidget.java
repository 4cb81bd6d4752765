import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Button widget is rectangular button graphics with a normal state and a selected state image.
 *
 */
public final class ButtonWidget extends BaseWidget {

    /** Button images */
    private Image normalImage = null;
    private Image selectedImage = null;

    /**
     * Override image when not null (this image is drawn always regardless of selected state)
     */
    public Image overrideImage = null;

    /** Selected state */
    public boolean selected = false;

    /** UI action to be performed when this button is clicked */
    public Object action = null;

    /** Optional identifier */
    public int id = 0;

    /**
     * When set, the horizontal position is taken from the layout bounds using the alignment.
     */
    private boolean aligned = false;
    private int alignment = Graphics.LEFT;

    /**
     * Create button layer
     *
     * @param normal
     *            image resource
     * @param selected
     *            image resource
     * @param x
     *            location
     * @param y
     *            location
     */
    public ButtonWidget(String normal, String selected, int x, int y, Object action, int id) {

        this.normalImage = ImageCache.loadImage(normal);
        this.selectedImage = ImageCache.loadImage(selected);

        // The clip size comes from the normal image, or from the selected image when there is no
        // normal image. Without images the clip is empty and setPosition only moves its origin.
        if (normalImage != null) {
            this.clip = new Rect(x, y, normalImage.getWidth(), normalImage.getHeight());
        } else if (selectedImage != null) {
            this.clip = new Rect(x, y, selectedImage.getWidth(), selectedImage.getHeight());
        } else {
            this.clip = new Rect();
        }

        this.action = action;
        this.id = id;

    }

    /**
     * Create button layer
     *
     * @param item
     *            resource, this method assumes Settings structure of the resource
     */
    public ButtonWidget(ConfigItem item, Object action, int id) {
        // Casts the item to Settings, so any other ConfigItem type throws ClassCastException.
        this(((Settings)item).title, ((Settings)item).url, ((Settings)item).major,
                ((Settings)item).minor, action, id);
    }

    /**
     * Paint button
     */
    public final void paint(Graphics g) {

        if (!active) {
            return;
        }

        // overrideImage wins over both state images whenever it is set.
        Image image = selected ? selectedImage : normalImage;
        if (overrideImage != null) {
            image = overrideImage;
        }

        if (image != null) {
            Rect rect = this.clip;
            g.drawImage(image, rect.x, rect.y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Move the button
     *
     * @param x
     * @param y
     */
    public final void setPosition(int x, int y) {
        Rect rect = this.clip;
        rect.x = x;
        rect.y = y;
    }

    /**
     * Get image width
     * @return 0 if no image
     */
    public final int getImageWidth() {
        if (this.normalImage != null) {
            return this.normalImage.getWidth();
        }
        return 0;
    }

    /**
     * Adjust location to layout constraints and increase cursor
     */
    public final void onLayout(Bounds bounds) {
        // Only buttons given an alignment take part. The cursor advances by the button height, so
        // aligned buttons stack vertically.
        if (aligned) {
            Rect rect = this.clip;
            switch (alignment) {
            case Graphics.HCENTER:
                // Treats bounds.right as the available width from bounds.left. For example, left
                // 10, right 200 and width 50 gives x = 85.
                rect.x = bounds.left + (bounds.right - rect.width) / 2;
                break;
            case Graphics.LEFT:
                rect.x = bounds.left;
                break;
            case Graphics.RIGHT:
                rect.x = bounds.left + bounds.right - rect.width;
                break;
            }
            rect.y = bounds.cursor;
            bounds.advance(rect.height);
        }
    }

    public final void setAlignment(int alignment) {
        this.aligned = true;
        this.alignment = alignment;
    }
}
