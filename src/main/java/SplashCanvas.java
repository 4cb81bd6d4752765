import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * SplashCanvas presents the initial splash screen, along with any running progress widgets we need to show.
 * 
 */
public final class SplashCanvas extends Canvas implements ProgressListener
{
    //
    // instance data
    //
    
    // these images are drawn on the screen
    private Image splashMain;
    private Image splashOuter;
    
    // a non-null error message is displayed to the user if we are unable to load the splash image
    private String errorText;
    
    // progress sliders for the main and the outer display
    private ProgressSlider slider;
    private ProgressSlider odSlider;
    
    // the next repaint time
    private long nextRepaint;
    
    // are we ready to respond to key events?
    private boolean ready;
    
    // true once the user has pressed the skip key
    private boolean skipRequested;
    
    // true once the splash screen has been painted
    public boolean painted;
    
    /**
     * Paint the splash image and any running progress indicators.
     */
    public final void paint(Graphics g)
    {
        // if there is an error to show, then show that and nothing more
        if (errorText != null) {
            // clear the screen with a white field
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            // draw red text over it
            g.setColor(0xff0000);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawString(errorText, 5, 5, Graphics.TOP | Graphics.LEFT);
        } else {
            // clear the screen with a white field
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            // which screen are we using?
            if (MainMidlet.isSecondaryLcdOn() && !MainMidlet.ignoreOuterDisplay) {
                // create the outer screen image if we haven't yet
                if (splashOuter == null) {
                    // Loaded lazily on the first paint while the outer display is active.
                    splashOuter = ImageCache.loadImage("/splash_outer.png");
                }
                
                // center the splash in the screen and draw it there
                int x = (getWidth() - splashOuter.getWidth()) / 2;
                int y = (getHeight() - splashOuter.getHeight()) / 2;
                g.drawImage(splashOuter, x, y, Graphics.TOP | Graphics.LEFT);

                // draw the outer display slider
                if (odSlider != null) {
                    odSlider.setOffset(x, y);
                    odSlider.paint(g);
                }
            } else {
                // center the splash in the screen and draw it there
                int x = (getWidth() - splashMain.getWidth()) / 2;
                int y = (getHeight() - splashMain.getHeight()) / 2;
                g.drawImage(splashMain, x, y, Graphics.TOP | Graphics.LEFT);
    
                // draw the slider
                if (slider != null) {
                    slider.paint(g);
                }
            }
        }

        // mark the splash as painted
        painted = true;
    }

    public final void onStart()
    {
        // find the progress slider specification embedded into our SkinRegistry and create one
        try {
            ConfigItem desc = SkinRegistry.getInstance().getSkin("splash.slider");
            if (desc != null) {
                // A malformed slider description is ignored, and the splash is then shown without
                // that slider.
                slider = new ProgressSlider(desc);
            }
        } catch (IllegalArgumentException e) {}

        // find the outer display progress slider specification embedded into our SkinRegistry and create one
        try {
            ConfigItem desc = SkinRegistry.getInstance().getSkin("od.splash.slider");
            if (desc != null) {
                odSlider = new ProgressSlider(desc);
            }
        } catch (IllegalArgumentException e) {}
        
        // cause an immediate repaint
        nextRepaint = 0L;
        
        // we can now accept key events
        ready = true;
    }
    
    /**
     * Update the slider progress positions; returns false once the user asked to skip.
     */
    public final boolean onEvent(int current, int total)
    {
        if (slider != null) {
            // The slider takes the total first. The return value lets the work in progress stop
            // after a skip.
            slider.setProgress(total, current);
        }
        if (odSlider != null) {
            odSlider.setProgress(total, current);
        }
        long now = System.currentTimeMillis();
        // Limits repaints to at most one every 500 ms while progress updates arrive.
        if (nextRepaint == 0L || now > nextRepaint) {
            nextRepaint = now + 500L;
            repaint();
        }
        return !skipRequested;
    }
    
    /**
     * Removes any running progress sliders from the splash screen.
     */
    public final void onStop()
    {
        // no longer ready to respond to key events
        ready = false;
        
        // remove any running sliders
        this.slider = null;
        this.odSlider = null;
        
        // cause a visible change to the display
        repaint();
    }
    
    // load the splash image and show the canvas
    public final void init(MIDlet midlet) throws Exception
    {
        // create and show the splash screen
        try {
            splashMain = Image.createImage("/splash_main.png");
        } catch (Exception e) {
            try {
                // Falls back to a JPEG version; errorText is set only when both formats fail, and
                // paint then shows only the message.
                splashMain = Image.createImage("/splash_main.jpg");
            } catch (Exception e2) {
                errorText = "Startup Error: " + e2.toString();
            }
        }
        
        // put the splash screen in full-screen mode
        setFullScreenMode(true);
        
        // show the splash screen
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    /**
     * Handle key-present events by calling the supplied key handler.
     */
    public final void keyPressed(int keyCode)
    {
        // only handle the skip key once the sliders are loaded
        if (ready && Page.mapKey(this, keyCode) == 8) {
            skipRequested = true;
        }
    }
    
} // end of class SplashCanvas
