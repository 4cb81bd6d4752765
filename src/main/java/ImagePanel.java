/*
 * A non-selectable widget that draws one image at the top-left corner of its clip. onLayout sizes
 * the clip to the image, can centre it, and can advance the layout cursor by the image height.
 */
import javax.microedition.lcdui.Graphics;

public final class ImagePanel extends BaseWidget {
	public DataEvent image;
	public boolean centered;
	private void drawImage(Graphics g, int x) {
		if (image != null) {
			g.drawImage(image.getImage(), x + clip.x, clip.y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void paint(Graphics g) {
		drawImage(g, 0);
	}

	public boolean reserveHeight;

	public ImagePanel(DataEvent image) {
		super(-3);
		selectable = false;
		this.image = image;
	}

   
	public final void onLayout(Bounds b) {
		if (image != null) {
			final int w = image.getWidth2(), h = image.getHeight3();
			// Centred x is minWidth + (padX - w) / 2; for example 0 + (240 - 100) / 2 = 70.
			final int x = centered ? ((b.minWidth + ((b.padX - w) / 2))) : b.left;
			clip = new Rect(x, b.cursor, w, h);
			// Without reserveHeight the cursor stays put, so the next widget starts at the same y.
			if (reserveHeight) b.advance(h);
		} else {
			// A null image gets a zero-size clip, and paint draws nothing.
			clip = new Rect(b.left, b.cursor, 0, 0);

		}
	}

}
