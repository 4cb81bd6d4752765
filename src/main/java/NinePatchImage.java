/*
 * Draws a stretchable image whose first row and first column hold marker pixels. A black run in
 * each marker marks the stretchable band, and findBorders locates it. The constructor splits the
 * source into four corners drawn unscaled, plus five pieces (centre, top, bottom, left, right)
 * that setPosition resizes to a target width and height. paint draws the pieces, then the corners
 * over them. If either marker is malformed, the whole image becomes the centre piece and there are
 * no borders.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NinePatchImage implements Component {
    private Image image;
    private int leftBorder;
    private int topBorder;
    /**
     * First source column after the black run, where the right-hand pieces start.
     */
    private int middleStartX;
    private int middleStartY;
    private int leftWidth;
    private int centerWidth;
    private int rightWidth;
    private int topHeight;
    private int centerHeight;
    private int bottomHeight;
    /**
     * Source size including marker pixels; width and height hold the target size after
     * setPosition.
     */
    private int sourceWidth;
    private int sourceHeight;
    private int width;
    private int height;
    private NinePatchPiece centerPiece;
    private NinePatchPiece topPiece;
    private NinePatchPiece bottomPiece;
    private NinePatchPiece leftPiece;
    private NinePatchPiece rightPiece;

    public NinePatchImage(Image image) {
        this(image, null);
    }

    public NinePatchImage(Image image, NinePatchImage other) {
        this.setImage(image);
        // Scans the first row, then the first column.
        int[] hBorders = this.findBorders(this.sourceWidth, 1);
        int[] vBorders = this.findBorders(1, this.sourceHeight);

        // Markers are accepted only when pixel 0 is not black, the black run ends before the edge,
        // and no second black pixel follows. For example, a 10-pixel row that is black at 3..5
        // gives 3, 6 and 10.
        if (hBorders[0] != 0 && vBorders[0] != 0 &&
            hBorders[1] != this.sourceWidth && vBorders[1] != this.sourceHeight &&
            hBorders[2] == this.sourceWidth && vBorders[2] == this.sourceHeight) {
            
            this.leftBorder = hBorders[0];
            this.middleStartX = hBorders[1];
            this.topBorder = vBorders[0];
            this.middleStartY = vBorders[1];
            // The marker pixel at index 0 is excluded: a row black at 3..5 in width 10 gives left
            // 2, right 10-6-1 = 3 and centre 10-2-3-2 = 3, so the centre is columns 3..5.
            this.leftWidth = this.leftBorder - 1;
            this.rightWidth = this.sourceWidth - this.middleStartX - 1;
            this.centerWidth = this.sourceWidth - this.leftWidth - this.rightWidth - 2;
            this.topHeight = this.topBorder - 1;
            this.bottomHeight = this.sourceHeight - this.middleStartY - 1;
            this.centerHeight = this.sourceHeight - this.topHeight - this.bottomHeight - 2;
        } else {
            // The fallback makes the centre cover the entire source, markers included, with all
            // border sizes 0.
            this.leftBorder = 0;
            this.middleStartX = this.sourceWidth;
            this.topBorder = 0;
            this.middleStartY = this.sourceHeight;
            this.leftWidth = 0;
            this.rightWidth = 0;
            this.centerWidth = this.sourceWidth;
            this.topHeight = 0;
            this.bottomHeight = 0;
            this.centerHeight = this.sourceHeight;
        }
        
        // Pieces with zero width or height receive no image, so in the fallback only the centre
        // piece holds one.
        this.centerPiece = new NinePatchPiece(image, this.leftBorder, this.topBorder, 
                                              this.centerWidth, this.centerHeight);
        this.topPiece = new NinePatchPiece(image, this.leftBorder, 1, 
                                           this.centerWidth, this.topHeight);
        this.bottomPiece = new NinePatchPiece(image, this.leftBorder, this.middleStartY, 
                                              this.centerWidth, this.bottomHeight);
        this.leftPiece = new NinePatchPiece(image, 1, this.topBorder, 
                                            this.leftWidth, this.centerHeight);
        this.rightPiece = new NinePatchPiece(image, this.middleStartX, this.topBorder, 
                                             this.rightWidth, this.centerHeight);
    }

    public NinePatchImage(NinePatchImage other) {
        // setImage resets the source and target size to the image's own size, so a later
        // setPosition call resizes the new pieces.
        this.setImage(other.image);
        this.leftBorder = other.leftBorder;
        this.topBorder = other.topBorder;
        this.middleStartX = other.middleStartX;
        this.middleStartY = other.middleStartY;
        this.leftWidth = other.leftWidth;
        this.centerWidth = other.centerWidth;
        this.rightWidth = other.rightWidth;
        this.topHeight = other.topHeight;
        this.centerHeight = other.centerHeight;
        this.bottomHeight = other.bottomHeight;
        this.centerPiece = new NinePatchPiece(other.centerPiece);
        this.topPiece = new NinePatchPiece(other.topPiece);
        this.bottomPiece = new NinePatchPiece(other.bottomPiece);
        this.leftPiece = new NinePatchPiece(other.leftPiece);
        this.rightPiece = new NinePatchPiece(other.rightPiece);
    }

    public final void setPosition(int newWidth, int newHeight) {
        // Pieces are resized only when the target size changes. Each edge keeps its thickness and
        // stretches along its length, e.g. target 50 with borders 2 and 3 stretches the centre to
        // 45.
        if (newWidth != this.width || newHeight != this.height) {
            this.width = newWidth;
            this.height = newHeight;
            this.centerPiece.setSize(newWidth - this.leftWidth - this.rightWidth, 
                                     newHeight - this.topHeight - this.bottomHeight, true);
            this.topPiece.setSize(newWidth - this.leftWidth - this.rightWidth, this.topHeight, true);
            this.bottomPiece.setSize(newWidth - this.leftWidth - this.rightWidth, this.bottomHeight, true);
            this.leftPiece.setSize(this.leftWidth, newHeight - this.topHeight - this.bottomHeight, true);
            this.rightPiece.setSize(this.rightWidth, newHeight - this.topHeight - this.bottomHeight, true);
        }
    }

    public final int getLeft() {
        return this.width;
    }

    public final int getTop() {
        return this.height;
    }

    /**
     * Returns itself, so every user shares one size and one set of pieces.
     */
    public final Component getParent() {
        return this;
    }

    public final boolean isSelectable() {
        return false;
    }

    public final void select() {
    }

    public final int getDepth() {
        return 0;
    }

    public final boolean isFocusable() {
        return false;
    }

    private void paintPieces(Graphics graphics, int x, int y, Rect clip) {
        // Pieces are placed around fixed-size borders, with the bottom and right ones placed from
        // the far edges of the target size.
        this.centerPiece.drawScaled(graphics, x + this.leftWidth, y + this.topHeight, clip);
        this.topPiece.drawScaled(graphics, x + this.leftWidth, y, clip);
        this.bottomPiece.drawScaled(graphics, x + this.leftWidth, y + this.height - this.bottomHeight, clip);
        this.leftPiece.drawScaled(graphics, x, y + this.topHeight, clip);
        this.rightPiece.drawScaled(graphics, x + this.width - this.rightWidth, y + this.topHeight, clip);
        
        // corners are drawn unscaled straight from the source image
        if (this.leftWidth > 0 && this.topHeight > 0) {
            // Source coordinates start at 1 to skip the marker row and column.
            graphics.drawRegion(this.image, 1, 1, this.leftWidth, this.topHeight, 0, x, y, 20);
        }
        if (this.rightWidth > 0 && this.topHeight > 0) {
            graphics.drawRegion(this.image, this.middleStartX, 1, this.rightWidth, this.topHeight, 0, 
                                x + this.width - this.rightWidth, y, 20);
        }
        if (this.leftWidth > 0 && this.bottomHeight > 0) {
            graphics.drawRegion(this.image, 1, this.middleStartY, this.leftWidth, this.bottomHeight, 0, 
                                x, y + this.height - this.bottomHeight, 20);
        }
        if (this.rightWidth > 0 && this.bottomHeight > 0) {
            graphics.drawRegion(this.image, this.middleStartX, this.middleStartY, 
                                this.rightWidth, this.bottomHeight, 0, 
                                x + this.width - this.rightWidth, y + this.height - this.bottomHeight, 20);
        }
    }

    private void paintAt(Graphics graphics, int x, int y, Rect clip) {
        this.paintPieces(graphics, x, y, clip);
    }

    public final void paint(Graphics graphics, int x, int y, int w, int h, int ox, int oy, Rect clip) {
        // Shifting by the source offset puts point (x, y) of the stretched image at (ox, oy);
        // ImageField passes 0, 0, so the top-left lands at its draw position.
        this.paintAt(graphics, ox - x, oy - y, clip);
    }

    private void setImage(Image image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.sourceWidth = this.width;
        this.sourceHeight = this.height;
        this.image = image;
    }

    // Scans the marker row/column: start of the black run, its end, and the next black pixel.
    private int[] findBorders(int w, int h) {
        // Reads a w by h strip from the top-left, so (sourceWidth, 1) gives the first row and (1,
        // sourceHeight) gives the first column.
        int[] borders = new int[3];
        int[] pixels = new int[w * h];
        this.image.getRGB(pixels, 0, w, 0, 0, w, h);
        int length = pixels.length;
        int first = 0;

        for (; first < length; first++) {
            // A pixel counts as black when its RGB bits are all 0, whatever its alpha.
            if ((pixels[first] & 0xFFFFFF) == 0) {
                break;
            }
        }

        // With no black pixel, first equals the length and the other two end at length + 1, which
        // fails the constructor's checks and selects the fallback.
        int second = first + 1;
        for (; second < length; second++) {
            if ((pixels[second] & 0xFFFFFF) != 0) {
                break;
            }
        }

        int third = second;
        for (; third < length; third++) {
            if ((pixels[third] & 0xFFFFFF) == 0) {
                break;
            }
        }

        borders[0] = first;
        borders[1] = second;
        borders[2] = third;
        return borders;
    }
}
