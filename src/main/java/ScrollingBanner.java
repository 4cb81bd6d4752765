/*
 * Draws a fixed left image and a second image that slides right by config.step on each advance,
 * wrapping to config.startX. The slide wraps at the left image's width minus half a step, or at
 * the limit from setRange.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingBanner extends BaseWidget {
	private Image leftImage;
	private Image rightImage;
	private int offset;

	private AnimationItem config;

	private int originX;
	private int originY;
	private int limit;

	public static ScrollingBanner create( AnimationItem config ) {
		return new ScrollingBanner(config);
	}

	private ScrollingBanner( AnimationItem conf ) {
		config = conf;

		leftImage  = ImageCache.loadImage(config.frames[0]);
		rightImage = ImageCache.loadImage(config.frames[1]);
	}

	public final void setRange( int left, int top, int right ) {
		limit  = right;
		// Starts one step before startX so the first advance lands exactly on startX.
		offset = config.startX - config.step;

		setPosition(left, top);
	}

	public final void setPosition( int x, int y ) {
		int height = leftImage.getHeight();

		originX = x;
		// The given y is the bottom edge, so the origin moves up by the image height.
		originY = y - height;

		clip    = new Rect(originX, originY, leftImage.getWidth(), height);
	}

	public final void advance() {
		offset += config.step;

		// Example: width 100, step 10, startX 0 gives offsets 10 to 90, then 100 reaches 95 and
		// wraps to 0.
		if( (offset >= (leftImage.getWidth() - config.step/2))
		||  (offset >= limit) )
		{
			offset = config.startX;
		}
	}

	public final void paint( Graphics g ) {
		if( enabled && (g != null) && (leftImage != null) &&  (rightImage != null) ) {
			// Left Image
			g.drawImage(leftImage, originX, originY, Graphics.TOP | Graphics.LEFT);

			// Right Image
			g.drawImage(rightImage, originX + offset, originY + config.offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void setEnabled( boolean enabled ) {
		// Any enable or disable restarts the slide at startX.
		offset = config.startX;

		super.setEnabled(enabled);
	}
}
