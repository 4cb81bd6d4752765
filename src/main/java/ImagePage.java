import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Page with an optional image painted over a background color
 *
 */
public final class ImagePage extends BaseWidget {

    /** Image used on page (may be null) */
    public Image image;

    /** Page background color */
    private int color = 0x808080;

    /** Size of page */
    public Size size;

    /** Offset of painting a page on a screen */
    private Point offset;

    public ImagePage(String name, int color, Size size) {

        this.color = color;
        this.size = size;

        // "null" in any letter case means no image, and the page then paints the background color
        // only.
        if (name != null && !name.toLowerCase().equals("null")) {
            this.image = ImageCache.loadImage(name);
        }
    }

    /**
     * Get offset of painting a page on a screen
     */
    public final Point getOffset() {

        if (offset == null) {

            // Compute offset

            if (image == null) {
                offset = new Point(0, 0);
            } else {

                // Center horizontally, place at top of screen

                int x = (size.width - image.getWidth()) / 2;
                int y = size.height - image.getHeight();
                x = Math.max(0, x);
                y = Math.max(0, y);
                offset = new Point(x, y);

                // The computed y is always replaced by 0, so the image is pinned to the top.
                offset.pointY = 0;
            }
        }

        return offset;
    }

    /**
     * Paint the page
     */
    public final void paint(Graphics g) {

        Point offset = getOffset();

        // Paint using offset

        g.setColor(this.color);
        // Fills the whole page size and not only the image area, so the page also serves as the
        // screen clear for widgets painted after it.
        g.fillRect(0, 0, size.width, size.height); // clear screen

        if (image != null) {
            g.drawImage(image, offset.pointX, offset.pointY, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Get content size block
     */
    public final Size getContentSize() {
        if (image == null) {
            return size;
        }
        // Each dimension is clipped to the page, so the result never exceeds size.
        return new Size(Math.min(image.getWidth(), size.width), Math.min(image.getHeight(), size.height));
    }

    /**
     * Set page size
     */
    public final void setSize(Size size) {
        this.size = size;
        // Dropping the offset also discards any offset from setOffset; a later getOffset
        // recomputes the default.
        this.offset = null; // force recalculation
    }

    /**
     * Set absolute offset of painting a page on a screen
     */
    public final void setOffset(int dx, int dy) {
        offset = new Point(dx, dy);
    }
}
