/*
 * Displays one image as a non-selectable widget, or an alternate image while the inherited visible
 * flag is set. Its clip rectangle is set by onLayout or setPosition, and paintAt uses it as the
 * top-left corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite extends BaseWidget {
    private Image image = null;
    public Image altImage = null;
    public boolean hidden = false;
    private boolean centered = false;
    private boolean adjustOnPlace = false;

    public ImageSprite(Image image, Image altImage) {
        this(image);
        this.altImage = altImage;
    }

    public ImageSprite(Image image) {
        super(-3);
        selectable = false;
        this.image = image;
    }

    /**
     * Looks up skins named s + "_us" and s + "_s", so "play" loads "play_us" as the main image and
     * "play_s" as the alternate.
     */
    public ImageSprite(String s, SkinRegistry skinRegistry) {
        this(
                ImageCache.loadImage(((ImageHolder) skinRegistry.getSkin(new StringBuffer().append(s).append("_us").toString())).image),
                ImageCache.loadImage(((ImageHolder) skinRegistry.getSkin(new StringBuffer().append(s).append("_s").toString())).image)
        );
    }

    public ImageSprite() {}

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Sizes the clip from the image, so it needs a non-null image.
     */
    public void setPosition(int i, int i2) {
        clip = new Rect(i, i2, image.getWidth(), image.getHeight());
    }

    public void onLayout(Bounds bounds) {
        if (image != null) {
            // Here height first holds the image width and width holds the height; the centred x is
            // minWidth + (padX - width) / 2, for example 10 + (100 - 40) / 2 = 40.
            int height = image.getWidth();
            int width = image.getHeight();
            int left = height;
            height = centered ? bounds.minWidth + (bounds.padX - left) / 2 : bounds.left;
            clip = new Rect(height, bounds.cursor, left, width);
            if (adjustOnPlace) {
                bounds.advance(width);
                return;
            }
            return;
        }
        // Without an image, the clip is an empty rectangle at the cursor.
        clip = new Rect(bounds.left, bounds.cursor, 0, 0);
    }

    public int getHeight() {
        return image != null ? image.getHeight() : 0;
    }

    public final int getWidth() {
        return image != null ? image.getWidth() : 0;
    }

    public void paint(Graphics graphics) {
        paintAt(graphics, 0);
    }

    public void paintAt(Graphics graphics, int offsetX) {
        if (!hidden) {
            Image image = visible ? altImage : this.image;
            if (image == null) {
                image = this.image;
            }
            if (image != null) {
                // The anchor is top-left, so clip.x and clip.y give the image's top-left corner.
                graphics.drawImage(image, offsetX + clip.x, clip.y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
