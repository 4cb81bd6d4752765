/*
 * An invisible, non-selectable widget that takes up size pixels of vertical space, clipping to
 * that height and advancing the layout bounds by it.
 */
import javax.microedition.lcdui.Graphics;

public final class SpacerItem extends BaseWidget {
    public int size = 4;

    public SpacerItem(int size) {
        super(-3);
        this.size = size;
        super.selectable = false;
    }

    public final void onLayout(Bounds bounds) {
        super.clip = new Rect(bounds.left, bounds.top, bounds.right, this.size);
        bounds.advance(this.size);
    }

    public final void paint(Graphics g) {
    }
}
