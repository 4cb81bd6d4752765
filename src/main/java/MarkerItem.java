/*
 * Draws a small list marker, half the font's baseline position in size, inside the widget's outer
 * spacing.
 */
import javax.microedition.lcdui.Graphics;

public final class MarkerItem extends Widget {
	private int style2;
	private int offsetX;
	private int offsetY;
	private int markerSize;

	public MarkerItem(BrowserPage page, Widget parentWidget, Style itemStyle, boolean interactive, FormPart form, int markerStyle) {
		super(page, parentWidget, itemStyle, interactive, form, false);
		this.style2 = markerStyle;
		this.registerWithManager();
	}

	public final void layout(int left, int top, int maxWidth, int indent, int[] columns) {
		super.layout(left, top, maxWidth, indent, columns);
		this.offsetX = this.outerWidth();
		this.offsetY = this.outerTop();
		// Example: a baseline position of 14 gives a 7-pixel marker.
		this.markerSize = this.style.getFont().getBaselinePosition() / 2;
		// The size adds the leading offsets, the marker and the trailing outer values.
		this.width = this.offsetX + this.markerSize + this.outerHeight();
		this.height = this.offsetY + this.markerSize + this.outerBottom();
	}

	public final void layoutLine(FlowLine line) {
		this.layout(line.originX, line.cursorY, line.getMaxWidth(), line.indent, null);
		// The baseline sits at the marker's bottom edge, so the trailing bottom spacing falls
		// below it.
		this.baseline = this.height - this.outerBottom();
		line.addItem(this, this.width, this.height, -1, true);
	}

	public final void paint(Graphics graphics, Rect clip) {
		super.paint(graphics, clip);
		graphics.setColor(this.style.getTextColor());
		int left = this.x + this.offsetX;
		int top = this.y + this.offsetY;
		// Style 1 draws an outline circle, style 2 a filled square, and any other value a filled
		// circle.
		switch(this.style2) {
			case 1 :
				// Size minus one is passed because drawArc covers width+1 pixels.
				graphics.drawArc(left, top, this.markerSize - 1, this.markerSize - 1, 0, 360);
				return;
			case 2 :
				graphics.fillRect(left, top, this.markerSize, this.markerSize);
				return;
			default :
				graphics.fillArc(left, top, this.markerSize - 1, this.markerSize - 1, 0, 360);
		}
	}
}
