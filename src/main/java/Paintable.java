import javax.microedition.lcdui.Graphics;

/**
 * Contract for objects that report visibility and width, paint themselves and request repaints.
 */
public interface Paintable {
	boolean isVisible();

	void paint2(Graphics graphics);

	int getWidth();

	void repaint();
}
