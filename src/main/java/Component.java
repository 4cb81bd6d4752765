import javax.microedition.lcdui.Graphics;

/**
 * Contract for nodes in a parent tree that have a position, paint within a clip, and report depth,
 * selectability and focusability.
 */
public interface Component {
	int getLeft();

	int getTop();

	void paint(Graphics graphics, int x, int y, int width, int height, int offsetX, int offsetY, Rect clip);

	Component getParent();

	boolean isSelectable();

	void select();

	int getDepth();

	boolean isFocusable();

	void setPosition(int x, int y);
}
