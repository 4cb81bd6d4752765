/*
 * Cuts one region of a source image into an image for a nine-patch slice. An empty region gets no
 * image, and a region that covers the whole source reuses the source itself.
 */
import javax.microedition.lcdui.Image;

public final class NinePatchPiece extends ScaledImage {
    public NinePatchPiece(NinePatchPiece other) {
        this.setImage(other.image);
    }

    public NinePatchPiece(Image image, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            if (x == 0 && y == 0 && w == image.getWidth() && h == image.getHeight()) {
                this.setImage(image);
            } else {
                this.setImage(Image.createImage(image, x, y, w, h, 0));
            }
        }
    }
}
