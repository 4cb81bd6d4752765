/*
 * Adapts a Canvas to a controller: painting, key presses, repeats and releases, visibility
 * changes, size changes and state and timeout notifications are forwarded to the CanvasController
 * given at construction, while pointer and focus events are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that delegates painting, key, size and visibility events to its
 * controller.
 */
public final class CanvasScreen extends Canvas implements CanvasHost
{
	private CanvasController controller;

	public CanvasScreen(CanvasController controller)
	{
		this.controller = controller;
	}

	public Canvas getCanvas()
	{
		return this;
	}

	/**
	 * Let the controller paint the screen.
	 */
	public void paint(Graphics g)
	{
		controller.paint(g);
	}

	/**
	 * Delegate the key to the controller.
	 */
	public void keyPressed(int keyCode)
	{
		controller.keyPressed(keyCode);
	}

	public void keyRepeated(int keyCode)
	{
		controller.keyRepeated(keyCode);
	}

	public void keyReleased(int keyCode)
	{
		controller.keyReleased(keyCode);
	}

	public void pointerPressed(int x, int y)
	{
	}

	public void pointerReleased(int x, int y)
	{
	}

	public void pointerDragged(int x, int y)
	{
	}

	public void showNotify()
	{
		controller.onShow();
	}

	public void hideNotify()
	{
		controller.onHide();
	}

	public void sizeChanged(int width, int height)
	{
		controller.setCanvasSize(width, height);
	}

	/**
	 * Repaints the given region instead of moving or resizing the canvas.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		repaint(x, y, width, height);
	}

	public void paint2(Graphics g)
	{
		paint(g);
	}

	public void onFocusChanged(boolean hasFocus)
	{
	}

    public boolean isVisible()
    {
        return false;
    }

	/**
	 * The state flag switches the controller's animation on or off.
	 */
	public void onStateChanged(boolean state)
	{
		controller.setAnimating(state);
	}

	/**
	 * The timeout id is passed on unchanged as the controller's animation delay.
	 */
	public void onTimeout(long id)
	{
		controller.setAnimationDelay(id);
	}
}
