/*
 * Paints a bar inside clip: an optional fill and border in the style's colours, then the left part
 * of an image whose width follows progress. setProgress turns value and max into that pixel width,
 * and onLayout places the clip using the given Bounds and then shrinks them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar extends BaseWidget {
    private int progress = 0;
    private Image image = null;

    private ProgressBarItem style = null;

    public final void paint(Graphics g) {
        if (g == null || !active) {
            return;
        }
        Rect r = clip;

        // A colour of -1 skips the fill or the border.
        if (style.firstIndex != -1) {
            g.setColor(style.firstIndex);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        if (style.lastIndex != -1) {
            g.setColor(style.lastIndex);
            g.drawRect(r.x, r.y, r.width, r.height);
        }
        if (image == null || progress <= 0) return;

        int visibleWidth = Math.min(progress, image.getWidth());
        g.drawRegion(image, 0, 0,
                visibleWidth, image.getHeight(), 0, r.x, r.y, Graphics.TOP | Graphics.LEFT);
    }

    public final void onLayout(Bounds maxDims) {
        clip = new Rect(
            maxDims.minWidth + style.depth,
            maxDims.cursor + style.spacing,
            style.width,
            style.height
        );
        maxDims.shrink(style.height + style.spacing + style.margin);
    }

    public ProgressBar(final ProgressBarItem style) {
        super(-3);
        selectable = false;

        this.style = style;
        clip = new Rect(style.depth, style.stride, style.width, style.height);

        if (style.name != null && style.name.length() > 0) {
            image = ImageCache.loadImage(style.name);
        }
    }

    /**
     * Width 100, value 30 and max 60 give 100 * 30 / 60 + 1 = 51. A value above max is clamped to
     * a full bar. The long cast keeps width times value from overflowing an int.
     */
    public final void setProgress(int value, int max) {
        if (value > max) {
            max = value;
        }
        if (max != 0) {
            progress = (int) ((long) clip.width * value / max) + 1;
        } else {
            progress = 1;
        }
    }
}
