/*
 * While the outer display is on and not ignored, this screen paints a splash image instead of the
 * foreground canvas and keeps the hardware music keys in step with the canvas showing. Static
 * state holds whether the splash is active (1) or not (2), the last canvas seen and a finished
 * flag. That flag suppresses painting while a background thread opens the add-tracks screen.
 * updateHardkeys maps key codes from preferences and runs on state changes and when keys are
 * suspended or resumed. The class also builds and shows player and download screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen shown on the outer display.
 */
public final class SplashCanvas2 extends BaseScreen {

    private static Image splashImage;
    private static int state = 0;
	private static Canvas canvas;
    private static boolean finished;
	private static boolean keysSuspended;

    public SplashCanvas2() {
    	AbstractMidpScreen.setSpecialKeys(Canvas.KEY_POUND, Canvas.KEY_STAR);
	}
    
    public final void showScreen(CommandListener2 screen) {
        WheelPlayerScreen m = new WheelPlayerScreen(screen);
        m.init();
        showDisplayable(m);
    }

    public final boolean isSplashActive() {
        return !MainMidlet.ignoreOuterDisplay && MainMidlet.isSecondaryLcdOn();
    }

    /**
     * Paint splash screen while the outer display is active.
     * 
     * @param foregroundCanvas canvas currently in foreground
     * @param g graphics to paint on, may be null
     */
    public final boolean paintOverlay(Canvas foregroundCanvas, Graphics g) {

    	Canvas srcCanvas = foregroundCanvas;
        // Saved so keys are remapped only when the state flips between 1 and 2, not on every
        // paint.
        int previousState = state;
        
        if(isSplashActive()) {
        	// While the add-tracks thread runs, nothing is painted but the overlay still reports
        	// the paint as handled.
        	if (finished) {
        		return true;
        	}
        	canvas = srcCanvas;
            state = 1;
            
            // Player screens remap keys on every paint and draw their fast navigation instead of
            // the splash.
            if (srcCanvas instanceof PlayerScreen) {
            	updateHardkeys();
            	PlayerScreen ps = (PlayerScreen) srcCanvas;
            	ps.paintFastNav(g);
            	return true;
            }

            MediaPlayback mp = MediaPlayback.getInstance();
            // With playback state 2 and an active playlist, finished is set before the thread
            // starts and cleared in its finally. Repeated paints therefore return early until
            // showAddTracks returns. A ShopMenu in front first applies the playlist settings.
            if (mp.getState() == 2 && PlaylistScreen2.isActive()) {
            	if (srcCanvas instanceof ShopMenu) {
            		try {
						PlaylistScreen2.getInstance().applySettings();
					} catch (Exception e) {
						Application.reportException(647383, e);
					}
            	}
            	finished = true;
            	new Thread(new Runnable() {
            		public final void run() {
            			try {
            				((MainMenu) PlaylistScreen2.getInstance()).showAddTracks();
            			}
            			finally {
            				finished = false;
            			}
            		}
				}).start();
				return true;
            }
            
            if (previousState != state) {
            	updateHardkeys();
            }
            
            // g may be null. State and keys are still updated, but nothing is drawn.
            if(g != null) {
                drawSplashImage(srcCanvas, g);
            }
            return true;
        }

        // Outer display off: forget the canvas and let the base class paint.
        canvas = null;        
        state = 2;
        
        if (previousState != state) {
        	updateHardkeys();
        }
        
        return super.paintOverlay(foregroundCanvas, g);
        
    }

    /**
     * Load image from resources and draw it centered on white background
     * 
     * @param b canvas whose size is used
     * @param g graphics to paint on
     */
    private static void drawSplashImage(Canvas b, Graphics g) {

        // Loaded once and kept statically. ImageCache substitutes its placeholder if loading
        // fails.
        if(splashImage == null) {
            splashImage = ImageCache.loadImage("/splash_outer.png");
        }

        int w = b.getWidth();
        int h = b.getHeight();
        
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        g.drawImage(splashImage, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

	public final void setKeysSuspended(boolean yes) {
		keysSuspended = yes;
		updateHardkeys();
	}

	public final boolean areKeysSuspended() {
		return keysSuspended;
	}
    
	private static void updateHardkeys() {
        Preferences p = Application.getInstance().config;
        boolean alwaysOn = p.getBoolean("musicKeysAlwaysOn", false);
		// musicKeysAlwaysOn overrides everything. Otherwise keys need a side bar, a PlayerScreen
		// as the last canvas and no suspension. Inactive slots get 0, and the last two slots are
		// always 0.
		boolean active = alwaysOn || AbstractMidpScreen.getInstance().hasSideBar() &&
				SplashCanvas2.canvas instanceof PlayerScreen &&
                !keysSuspended;
        
		AbstractMidpScreen.setKeyMap(active ? p.getInt("hardkey.previousTrack", 0) : 0,
		        active ? p.getInt("hardkey.playPause", 0) : 0,
		        active ? p.getInt("hardkey.nextTrack", 0) : 0,
		        active ? p.getInt("hardkey.stop", 0): 0,
		        0,
                0
           );

	}

    public final DownloadListener createEntry(InputListener parent, String container, String name, String strUrl,
            boolean first, boolean usePlayList) {
        DownloadPage track;
        // Devices with video control get a VideoItem, others a ShopMenu. Either way the UI is
        // built and status set before it is shown.
        if(hasVideoControl()) {
            track = new VideoItem(parent, container, name, strUrl, first, usePlayList);
        } else {
            track = new ShopMenu(parent, container, name, strUrl, first, usePlayList);
        }
        track.buildUi();
        onStatus(track, super.titleScreen.author);
        showDisplayable(track);
        return (DownloadListener) track;
    }    

    public final boolean isOpaque() {
    	return true;
    }

	public static boolean setFinished(boolean finished) {
		// Returns the value just assigned.
		return SplashCanvas2.finished = finished;
	}
	
}
