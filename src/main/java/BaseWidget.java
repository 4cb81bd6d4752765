/*
 * Abstract base for drawable widgets that carries visibility, enablement, selectability, an
 * optional clip and a flags word; subclasses implement paint and may react to layout and show.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseWidget {
	private static final Point ORIGIN = new Point(0, 0);
	/**
	 * New widgets start hidden, enabled, selectable and active.
	 */
	public boolean visible = false;
	public boolean enabled = true;
	public boolean selectable = true;
	public Rect clip = null;
	public int flags = 0;
	public boolean active = true;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Widgets are not focusable unless a subclass overrides this.
	 */
	public boolean isFocusable() {
		return false;
	}

	public void onShow() {
	}

	public abstract void paint(Graphics graphics);

	public void onLayout(Bounds bounds) {
	}

	public BaseWidget() {
	}

	public BaseWidget(int flags) {
		this.flags = flags;
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}
}
