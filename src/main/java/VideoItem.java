import java.util.Vector;

import javax.microedition.media.control.VideoControl;

/**
 * This class extends the base ShopMenu class and implements proper layout for video playback.
 */
public final class VideoItem extends ShopMenu
{
    /**
     * Create a new instance of VideoItem.
     */
    public VideoItem(InputListener listener, String idMain, String idCat, String idText, boolean showProgress, boolean showHeader)
    {
        super(listener, idMain, idCat, idText, showProgress, showHeader);
    }

    // the control that handles video display
    private VideoControl videoControl;

    // the saved items list
    private BaseWidget[] savedItems;

    // an invisible item that takes up vertical space corresponding to the visible video area
    private SpacerItem videoLayer;
    
    // the height of the area from the progress bar to the bottom of the last item
    private int videoAreaHeight;

    // the clipping config parameter, if false then just do a full repaint
    private boolean clipEnabled = Application.getInstance().config.getBoolean("clipVideos", false);
    
    // set to true when the next repaint must cover the whole canvas
    private boolean dirty = false;

    // true if the video is visible
    private boolean visible;

    // initiate video playback if the player has a video-enabled media locator
    public final void startPlaybackIfReady(MediaPlayback player)
    {
        // let the base class do its job
        super.startPlaybackIfReady(player);
        
        // set up the video playback area
        String locator = player.mediaLocator;
        // A null locator is also treated as possibly holding video. Any other locator keeps
        // whatever videoControl was set before.
        if (locator == null || locator.startsWith("video/")) {
            videoControl = (VideoControl)player.getVideoControl();
        }
        if (videoControl != null) {
            try {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            } catch (Exception e) {
                Application.reportException(6883472, e);
            }
            
            // back up the items list
            savedItems = items;
            
            // reset the items list with a spacer item for video and the progress bars
            videoLayer = new SpacerItem(0);
            items = new BaseWidget[] {
                videoLayer,
                progressBar,
                playProgressBar
            };
            
            // measure the area from the progress bar to the bottom of the last item
            Rect r = items[1].clip;
            // For example, when the progress bar starts at y=200 and the last bar ends at 230, 30
            // pixels are reserved below the video.
            Rect r2 = items[items.length - 1].clip;
            int bottom = r2.y + r2.height;
            // This height is subtracted from the space available for video in getAvailableHeight.
            videoAreaHeight = bottom - r.y;

            // resizes and repositions the video control
            relayout();
            
            // prepare the canvas for all video repaints
            dirty = true;
            repaintRegions();
        }
    }
    
    // sets the visibility of the video componnet
    private void setVideoVisible(boolean visible) {
        this.visible = visible;
        try {
            videoControl.setVisible(this.visible);
        } catch (Exception e) {
            Application.reportException(462461252, e);
        }
    }
    
    // stop playback by removing the video display area and restoring the saved items
    public final void onPlaybackStopped(MediaPlayback player)
    {
        // remove the video and restore the saved items
        if (videoControl != null) {
            setVideoVisible(false);
            videoControl = null;

            // create a vector of the new items from the saved items
            Vector v = new Vector();
            for (int i = 0; i < savedItems.length; ++i) {
                v.addElement(savedItems[i]);
            }
            
            // if the menu is shown then remove the progress bar
            if (shown) {
                // Removes a progress bar that was inside the saved list, since the current items
                // supply the bars from bodyItem onward.
                v.removeElement(progressBar);
            }
            
            // append the current items from the body item onward
            boolean copy;
            copy = false;
            // Appends only the current entries from bodyItem onward; when bodyItem is absent,
            // nothing is appended.
            for (int i = 0; i < items.length; ++i) {
                if (items[i] == bodyItem) {
                    copy = true;
                }
                if (copy) {
                    v.addElement(items[i]);
                }
            }
            
            // copy everything to the items array
            items = new BaseWidget[v.size()];
            v.copyInto(items);

            // tell the superclass to do the rest
            super.onPlaybackStopped(player);
            
            // force our canvas for all repaints
            dirty = true;
            repaintRegions();
        } else {
            super.onPlaybackStopped(player);
        }
    }

    // resizes and repositions the video, then lays out the rest
    public final void relayout()
    {
        // is there a control to resize?
        if (videoControl != null) {
            // these values are retreived in case they've changed since the last resize operation
            int physicalWidth, physicalHeight;
            try {
                physicalWidth = videoControl.getSourceWidth();
                physicalHeight = videoControl.getSourceHeight();
            } catch (Exception e) {
                Application.reportException(3452564, e);
                super.relayout();
                return;
            }
            
            // compute the usable space on the screen
            Size clipRect = getScreenSize();
            int availableWidth = clipRect.width;
            int availableHeight = getAvailableHeight();

            // is zooming allowed?
            boolean stretch = Application.getInstance().config.getBoolean("scaleVideos", false);

            // decide how to scale the video depending on the stretch option, available width/height and physical width/height
            int resizeWidth, resizeHeight;
            // A video smaller than the available area in both dimensions is shown at its native
            // size.
            if (physicalWidth < availableWidth && physicalHeight < availableHeight) {
                resizeWidth = physicalWidth;
                resizeHeight = physicalHeight;
            } else if (stretch) {
                // the physical image is larger than the available display space
                int physicalAspect = physicalWidth * 100 / availableWidth;    // .00
                int displayAspect = physicalHeight * 100 / availableHeight;   // .00
                
                // if the physical aspect ratio is larger, then fit the width
                if (physicalAspect > displayAspect) {
                    // the physical is more landscape than the display
                    resizeWidth = availableWidth;
                    resizeHeight = physicalHeight * resizeWidth / physicalWidth;
                } else {
                    // the physical is more portrait-like than the display
                    resizeHeight = availableHeight;
                    resizeWidth = physicalWidth * resizeHeight / physicalHeight;
                }
            } else {
                // the rather uninteresting case - never stretch
                resizeWidth = Math.min(physicalWidth, availableWidth);
                resizeHeight = Math.min(physicalHeight, availableHeight);
            }

            // apply the display size
            try {
                videoControl.setDisplaySize(resizeWidth, resizeHeight);
            } catch (Exception e) {
                // When resizing fails, the video is assumed to fill the available area for the
                // layout that follows.
                resizeWidth = availableWidth;
                resizeHeight = availableHeight;
                Application.reportException(3452562, e);
            }
            
            // make the video visible
            setVideoVisible(true);
            
            // center the display horizontally below the header
            try {
                videoControl.setDisplayLocation((availableWidth - resizeWidth) / 2, getVideoTop());
            } catch (Exception e) {
                Application.reportException(3452563, e);
            }
        
            // alter the video layer height to match the video display size
            videoLayer.size = resizeHeight;
            
            // reset the layout pending flag
            layoutPending = false;
            
            // force a full repaint next at the next repaint operation
            dirty = true;
        }
        
        // call super method
        super.relayout();
    }
    
    /**
     * Repaint regions do the necessary canvas operations to efficiently repaint the regions outside of the video area.
     */
    public final void repaintRegions()
    {
        // Falls back to a full repaint whenever clipping is off, nothing is visible, or a full
        // repaint is pending.
        if (dirty || videoControl == null || !visible || !clipEnabled) {
            repaint();
            dirty = false;
        } else {
            // get the actual display region of the video later
            int actualX, actualY, actualWidth, actualHeight;
            try {
                actualX = videoControl.getDisplayX();
                actualY = videoControl.getDisplayY();
                actualWidth = videoControl.getDisplayWidth();
                actualHeight = videoControl.getDisplayHeight();
            } catch (Exception e) {
                Application.reportException(3452565, e);
                repaint();
                return;
            }

            // paint above the video
            Size displaySize = getScreenSize();
            // Four strips around the video are repainted and flushed one at a time, so the canvas
            // never draws over the video area.
            repaint(0, 0, displaySize.width, actualY);
            serviceRepaints();
            
            // paint below the video
            repaint(0, actualY + actualHeight, displaySize.width, displaySize.height - actualY - actualHeight);
            serviceRepaints();
            
            // paint left of the video
            repaint(0, actualY, actualX, actualHeight);
            serviceRepaints();
            
            // paint right of the video
            repaint(actualX + actualWidth, actualY, displaySize.width - actualX - actualWidth, actualHeight);
            serviceRepaints();
        }
    }

    // the top of the video is under the header item
    private int getVideoTop()
    {
        Rect r = headerItem.clip;
        return r.y + r.height;
    }
    
    // the available height is the content height below the header minus the measured area
    private int getAvailableHeight()
    {
        // For example, with content height 320, the header ending at 40 and 30 reserved, 250
        // pixels remain for the video.
        return getContentHeight() - getVideoTop() - videoAreaHeight;
    }

}
