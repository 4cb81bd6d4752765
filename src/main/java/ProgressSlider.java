/*
 * Draws a horizontal progress bar in a skin-defined rectangle. The TagHeader's version fields give
 * x, y, width and height, length is the fill colour and flags the border colour, with -1 meaning
 * skip. An optional image is drawn over the filled part.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressSlider extends BaseWidget {
	public TagHeader barStyle;
	public int maxProgress;
	public int progress;
	public Image fillImage;
	public int bufferedProgress;

	public ProgressSlider(ConfigItem config) {
		this.barStyle = ((TagHeader) config);
		this.selectable = false;
		// The literal text "null" counts as no image.
		if ((this.barStyle.text != null)
				&& (this.barStyle.text.length() > 0)
				&& (!this.barStyle.text.equals("null"))) {
			this.fillImage = ImageCache.loadImage(this.barStyle.text);
		}

		this.clip = new Rect(this.barStyle.majorVersion,
				this.barStyle.minorVersion, this.barStyle.buildVersion,
				this.barStyle.revision);
	}

	public final void setProgress(int max, int value) {
		this.maxProgress = max;
		this.progress = value;
	}

	public final void paint(Graphics g) {
		if (g == null) {
			return;
		}
		if ((this.maxProgress == 0) && (this.progress == 0))
			return;
		// A zero max becomes 240; progress past max raises max, except when max is -100.
		if (this.maxProgress == 0)
			this.maxProgress = 240;
		if ((this.maxProgress < this.progress)
				&& (this.maxProgress != -100)) {
			this.maxProgress = this.progress;
		}
		Rect bounds = this.clip;
		int i = bounds.x;
		int j = bounds.y;
		int k = bounds.width;
		int m = bounds.height;
		// Long math keeps width times progress from overflowing; e.g. width 200, progress 30 and
		// max 120 give n = 50.
		int n = (int) ((long) k * this.progress / this.maxProgress);
		if (this.barStyle.length != -1) {
			g.setColor(this.barStyle.length);
			if (this.fillImage != null)
				g.fillRect(i, j, k, m);
			else if (n > 0) {
				g.fillRect(i, j, n, m);
			}
		}
		if (this.barStyle.flags != -1) {
			g.setColor(this.barStyle.flags);
			g.drawRect(i, j, k, m);
		}
		if (this.bufferedProgress != 0) {
			int i1 = (int) ((long) k * this.bufferedProgress / this.maxProgress);
			// Fills from the buffered position to the right end in the colour last set.
			g.fillRect(i + i1, j, k - i1, m);
		}

		if ((this.fillImage != null) && (n > 0)) {
			n = Math.min(n, this.fillImage.getWidth());
			// Anchor 20 is TOP | LEFT; the image is cut to n pixels.
			g.drawRegion(this.fillImage, 0, 0, n, this.fillImage
					.getHeight(), 0, i, j, 20);
		}
	}

	public final void setOffset(int dx, int dy) {
		// The offset is applied to the skin origin each time, not added to the previous offset.
		this.clip = new Rect(dx + this.barStyle.majorVersion, dy
				+ this.barStyle.minorVersion, this.barStyle.buildVersion,
				this.barStyle.revision);
	}
}
