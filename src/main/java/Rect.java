import javax.microedition.lcdui.Graphics;

/**
 * Rectangle structure.
 */

public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Initialize rect from Graphics clip region.
     * 
     * @param g Graphics instance to read clip region
     */
    public Rect(Graphics g) {
        x = g.getClipX();
        y = g.getClipY();
        width = g.getClipWidth();
        height = g.getClipHeight();
    }

    /**
     * Apply rect as clip region to specified Graphics instance.
     * 
     * @param g graphics instance to apply clip region
     */
    public final void applyClip(Graphics g) {
        g.setClip(x, y, width, height);
    }

    public final String toString() {
        return "rect x,y w*h : " + x + "," + y + " " + width + "*" + height;
    }

    private boolean contains(int x, int y) {
        // Half-open bounds: the right and bottom edges are excluded, so width 10 at x 0 covers
        // 0..9.
        return (x >= this.x && x < this.x + width && y >= this.y && y < this.y + height);
    }

    /**
     * Check if rectangle overlaps given range.
     * 
     * @param rangeY start of range
     * @param rangeH length of range
     * @return true if rectangle intersects given range
     */
    public final boolean overlapsRange(int rangeY, int rangeH) {
        // Tests only the vertical extent; with y 5, height 10 the range 15..20 does not overlap
        // because the bottom edge is exclusive.
        return y < rangeY + rangeH && y + height > rangeY;
    }

    /**
     * Parameters width and height shadow the fields, so this.width and this.height are used for
     * the current rect.
     */
    public final Rect intersect(int dstX, int dstY, int width, int height) {

        int newX = Math.max(this.x, dstX);
        int newY = Math.max(this.y, dstY);

        int newR = Math.min(x + this.width, dstX + width);
        int newB = Math.min(y + this.height, dstY + height);

        if (newR > newX && newB > newY) {
            return new Rect(newX, newY, newR - newX, newB - newY);
        }

        // A disjoint result is an all-zero rect, which isEmpty reports as empty.
        return new Rect();
    }

    public final Rect union(Rect rect) {
        return unionBounds(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Bounding box of both rects; empty rects are not skipped, so a zero-size rect at the origin
     * still stretches the result to include 0,0.
     */
    public final Rect unionBounds(int x, int y, int width, int height) {

        int newX = Math.min(this.x, x);
        int newY = Math.min(this.y, y);

        int newR = Math.max(this.x + this.width, x + width);
        int newB = Math.max(this.y + this.height, y + height);

        return new Rect(newX, newY, newR - newX, newB - newY);
    }

    /**
     * Check if current rectangle contains another one
     * 
     * @param oth rectangle to check if it's contained, should not be null
     * @return true if given rectangle is inside current one.
     */
    public final boolean containsRect(Rect oth) {
        // Checks only the two corners; a zero or negative size makes the far corner fall before
        // the origin and the test gives a misleading answer.
        return contains(oth.x, oth.y) && contains(oth.x + oth.width - 1, oth.y + oth.height - 1);

    }

    public final boolean intersects(Rect rect) {

        int r1w = this.width;
        int r1h = this.height;
        int r2w = rect.width;
        int r2h = rect.height;

        // Empty rects never intersect anything, even when their origin lies inside the other rect.
        if (r2w <= 0 || r2h <= 0 || r1w <= 0 || r1h <= 0) {
            return false;
        }

        int r1x = this.x;
        int r1y = this.y;
        int r2x = rect.x;
        int r2y = rect.y;

        return (r2x + r2w > r1x && r2y + r2h > r1y && r2x < r1x + r1w && r2y < r1y + r1h);
    }

    public final boolean isEmpty() {
        return width <= 0 || height <= 0;
    }
}
