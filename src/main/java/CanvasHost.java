import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Interface for components that contain a Canvas
 * 
 */
public interface CanvasHost extends Paintable, StateListener {

	/**
	 * The host owns canvas settings so callers go through it rather than the canvas directly.
	 */
	void setFullScreenMode(boolean mode);
	
	/**
	 * Set bounds for canvas instance
	 * 
	 * @param x top left x
	 * @param y top left y
	 * @param w width
	 * @param h height
	 */
	void setBounds(int x, int y, int w, int h);
	
	/**
	 * Get canvas height
	 * 
	 * @return height
	 */
	int getHeight();
	
	void addCommand(Command command);

	/**
	 * Commands and listener are forwarded to the hosted canvas as registered here.
	 */
	void setCommandListener(CommandListener listener);

	/**
	 * Get hosted canvas instance
	 * 
	 * @return canvas
	 */
	Canvas getCanvas();	
}
