/*
 * Draws a player screen in one of two views: a track view (slider, time label, track info and an
 * optional outer cover), built in the constructor, and a list view (name label, list info and list
 * cover), built lazily. refresh(list, item, icon) loads a new track and marks the layout dirty.
 * The next layout call then recomputes positions once, and paint picks the view by whether its
 * list argument is null. Colour count and config flags decide whether the background and cover are
 * drawn. layout and both state-changing refresh variants synchronize on the panel, but paint does
 * not.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerPanel {

   /**
    * Set by paint and cleared by markNotRendered, so callers can tell whether a frame has been
    * drawn since.
    */
   public boolean rendered = false;

   private Image background;
   /**
    * Starts true and is then set by layout to whether the display has more than two colours; paint
    * draws the background image only when it is true.
    */
   private boolean hasColor = true;
   /**
    * Track-view widgets, painted in insertion order: slider, time label, then artist info.
    */
   private Vector widgets = new Vector();
   private TextStyle page;
   private Bounds layoutInfo;
   private boolean compact;
   /**
    * Starts true so that the first layout computes everything; refresh sets it again for each new
    * track.
    */
   private boolean layoutDirty = true;
   /**
    * Read from config inside layout. When true, the cover sits at the left edge, the media time is
    * hidden, and the bounds are rebuilt on every dirty pass.
    */
   private boolean thinOuterDisplay;
   private DataEvent outerCover;
   private TrackInfo artistInfo;
   private LabelItem timeLabel;
   private ProgressSlider slider;
   /**
    * Stays null until initListIfNeeded runs; paint with a non-null list iterates it, so the list
    * view must be built first.
    */
   private Vector nameWidgets;
   private ActionItem nameLabel;
   private TrackInfo listInfo;
   private DataEvent listCover;

   public PlayerPanel(boolean compact) {
      this.compact = compact;
      this.buildPlayer();
   }

   private void buildPlayer() {
      SkinRegistry registry = SkinRegistry.getInstance();
      ImageHolder backgroundImage = (ImageHolder)(registry
            .getSkin("od.player.image.background"));
      this.background = ImageCache.loadImage(backgroundImage.image);
      this.page = (TextStyle)SkinRegistry.getInstance().getSkin("page.od.player");
      this.slider = new ProgressSlider(registry.getSkin("od.player.slider"));
      this.timeLabel = new LabelItem(registry
            .getSkin("od.player.mediaTime"), 2, false);
      TextStyle2 artistStyle = (TextStyle2)SkinRegistry.getInstance().getSkin("od.player.artist");
      TextStyle2 titleStyle = (TextStyle2)SkinRegistry.getInstance().getSkin("od.player.title");
      TextStyle2 albumStyle = (TextStyle2)SkinRegistry.getInstance().getSkin("od.player.album");
      this.artistInfo = new TrackInfo(this.page, artistStyle, titleStyle, albumStyle, (TextStyle2)null, this.compact);
      this.widgets.addElement(this.slider);
      this.widgets.addElement(this.timeLabel);
      this.widgets.addElement(this.artistInfo);
   }

   private void addWidget(BaseWidget widget) {
      this.nameWidgets.addElement(widget);
   }

   /**
    * Returns true only on the call that actually built the list widgets, so the caller knows a
    * first updateList is due.
    */
   public final boolean initListIfNeeded() {
      boolean result;
      if(this.nameWidgets == null) {
         this.buildList();
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private void buildList() {
      this.nameWidgets = new Vector();
      SkinRegistry registry = SkinRegistry.getInstance();
      TextStyle2 namePosStyle = (TextStyle2)(registry.getSkin("od.pl.player.namepos"));
      this.nameLabel = new ActionItem(this.page, namePosStyle, "name");
      TextStyle2 artistStyle = (TextStyle2)(registry.getSkin("od.pl.player.artist"));
      TextStyle2 titleStyle = (TextStyle2)(registry.getSkin("od.pl.player.title"));
      TextStyle2 albumStyle = (TextStyle2)(registry.getSkin("od.pl.player.album"));
      this.listInfo = new TrackInfo(this.page, artistStyle, titleStyle, albumStyle, (TextStyle2)null, this.compact);
      this.addWidget(this.nameLabel);
      this.addWidget(this.listInfo);
   }

   /**
    * Indents content by lineSpacing and narrows it by lineSpacing plus tabSize, for example width
    * 176, spacing 4 and tab 6 give left 4 and width 166; height is kept.
    */
   private Bounds createLayout(Size contentSize) {
      int left = this.page.lineSpacing;
      int w = contentSize.width - (this.page.lineSpacing + this.page.tabSize);
      int h = contentSize.height;
      return new Bounds(left, 0, w, h, new Size(w, h), new Point(left, 0), contentSize, 0);
   }

   /**
    * Needs buildList to have run, since nameLabel and listInfo are used directly. Each call makes
    * fresh bounds, and the list info gets the height left below the name label's cursor.
    */
   public final void updateList(String name, StoredRecord list, int item, Size contentSize) {
      this.nameLabel.setText(name);
      this.listInfo.setTrack(list, (String)null, (DataEvent)null, item);
      DataEvent cover;
      // With no source, the old list cover is dropped so paint does not show a stale image.
      if((cover = list.createSource()) != null) {
         this.listCover = cover.createScaled(contentSize.width, contentSize.height, 127, true, true);
      } else {
         this.listCover = null;
      }

      Bounds info = this.createLayout(contentSize);
      this.nameLabel.onLayout(info);
      this.listInfo.layoutWithHeight(info, contentSize.height - info.cursor, true);
   }

   public final synchronized void layout(TrackInfo ai, Size contentSize) {
      int yoffset;
      // Bounds are rebuilt in thin mode because the indent below shifts left and right in place,
      // and reusing them would add the indent again on every pass.
      if(this.layoutInfo == null || this.thinOuterDisplay && this.layoutDirty) {
         this.layoutInfo = this.createLayout(contentSize);
         this.timeLabel.onLayout(this.layoutInfo);
         this.slider.onLayout(this.layoutInfo);
      }

      // Runs once per refresh; later calls with the flag clear change nothing.
      if(this.layoutDirty) {
         this.layoutDirty = false;
         int numColors = Display.getDisplay(AbstractMidpScreen.getInstance().midlet).numColors();
         this.hasColor = numColors > 2;
         this.thinOuterDisplay = (Application.getInstance()).config.getBoolean("thinOuterDisplay", false);
         DataEvent cover;
         if((cover = ai.image) != null && numColors > 2 && (Application.getInstance()).config.getBoolean("outerCoverAllowed", true)) {
            this.outerCover = cover.createScaled(this.layoutInfo.marginX, this.layoutInfo.marginY, 127, !this.thinOuterDisplay, true);
         } else {
            this.outerCover = null;
         }

         yoffset = 0;
         // In thin mode, the cover width plus 2 is cut from both edges and the slider is offset by
         // it; a 40-pixel cover gives an offset of 42.
         if(this.thinOuterDisplay) {
            if(this.outerCover != null) {
               yoffset = this.outerCover.getWidth2() + 2;
               this.layoutInfo.left += yoffset;
               this.layoutInfo.right -= yoffset;
            }

            this.slider.onLayout(this.layoutInfo);
            this.slider.setOffset(yoffset, 0);
         }

         boolean renderMediaTime = !this.thinOuterDisplay;
         Rect timeSkin = this.timeLabel.clip;
         int timeHeight = renderMediaTime?this.timeLabel.getContentHeight():0;
         Rect sliderSkin = this.slider.clip;
         // Space kept at the bottom for the time label, slider and gaps; for example, time 12 and
         // slider 8 give 26, and the track text gets bottom minus 26.
         int reserve = timeHeight + sliderSkin.height + 2 + 4;
         int textHeight = this.layoutInfo.bottom - reserve;
         // Cursor is reset so that the artist info lays out from the top of the bounds.
         this.layoutInfo.cursor = 0;
         this.artistInfo.layoutWithHeight(this.layoutInfo, textHeight, true);
         // The time label starts at the top of the reserved strip and the slider follows 2 pixels
         // below it; y 100 with time 12 puts the slider at 114.
         int y = this.layoutInfo.bottom - reserve;
         if(renderMediaTime) {
            // Width is the content width less twice slider.barStyle.majorVersion.
            timeSkin.width = contentSize.width - this.slider.barStyle.majorVersion * 2;
            timeSkin.y = y;
            y += timeHeight + 4 - 2;
            this.timeLabel.clip = timeSkin;
            ((BaseWidget)this.timeLabel).active = true;
         } else {
            // With the media time hidden, the slider moves down only 2 pixels, and the inactive
            // label is skipped by paint.
            y += 4 - 2;
            ((BaseWidget)this.timeLabel).active = false;
         }

         // Takes off yoffset so the slider still ends at the right edge after the cover indent.
         sliderSkin.width = contentSize.width - yoffset - this.slider.barStyle.majorVersion * 2;
         sliderSkin.y = y;
         this.slider.clip = sliderSkin;
      }

   }

   public final void markNotRendered() {
      this.rendered = false;
   }

   public final void paint(Graphics g, Size contentSize, StoredRecord list) {
      this.rendered = true;
      // Nothing is drawn without a Graphics or after reset clears the background. The fill is
      // white (0xFFFFFF), and anchor 3 is HCENTER|VCENTER.
      if(g != null && this.background != null) {
         g.setColor(16777215);
         g.fillRect(0, 0, contentSize.width, contentSize.height);
         if(this.hasColor) {
            g.drawImage(this.background, contentSize.width / 2, contentSize.height / 2, 3);
         }

         // A non-null list selects the list view; the track widgets and outer cover are not drawn
         // then.
         if(list != null) {
            if(this.listCover != null) {
               g.drawImage(this.listCover.getImage(), contentSize.width / 2, contentSize.height / 2, 3);
            }

            for(int i = 0; i < this.nameWidgets.size(); ++i) {
               ((BaseWidget)this.nameWidgets.elementAt(i)).paint(g);
            }
         } else {
            if(this.outerCover != null) {
               // In thin mode the cover anchors at VCENTER|LEFT on x 0; otherwise it anchors at
               // VCENTER|HCENTER at the centre.
               int cx = this.thinOuterDisplay?0:contentSize.width / 2;
               int cy = contentSize.height / 2;
               int flags = 2 | (this.thinOuterDisplay?4:1);
               g.drawImage(this.outerCover.getImage(), cx, cy, flags);
            }

            for(int i = 0; i < this.widgets.size(); ++i) {
               BaseWidget w = (BaseWidget)this.widgets.elementAt(i);
               if(w.active) {
                  w.paint(g);
               }
            }
         }

      }
   }

   /**
    * Drops the outer cover, resets the slider and sets the new track; the cover is recreated from
    * the track image on the next layout.
    */
   public final synchronized void refresh(StoredRecord list, int item, Image icon) {
      this.outerCover = null;
      this.artistInfo.setTrack(list, (String)null, (DataEvent)null, item);
      this.slider.progress = 0;
      this.timeLabel.setIcon(icon, 1);
      if(this.thinOuterDisplay) {
         // Thin mode discards the shifted bounds so that the next layout rebuilds them from
         // scratch.
         this.layoutInfo = null;
      }

      this.layoutDirty = true;
   }

   public final void setStatus(String status) {
      if(this.timeLabel != null) {
         this.timeLabel.setSubtitle(status, false);
      }

   }

   public final void setCover(Image icon, int yPos) {
      if(this.timeLabel != null) {
         this.timeLabel.setIcon(icon, yPos);
      }

   }

   /**
    * After this, paint draws nothing, because the background is null.
    */
   public final synchronized void reset() {
      if(this.widgets != null) {
         this.widgets.removeAllElements();
      }

      this.background = null;
      this.page = null;
      this.layoutInfo = null;
   }

   public final void resetProgress() {
      // The null check also guards the slider, as both are created together in the constructor.
      if(this.timeLabel != null) {
         this.timeLabel.setFraction(0, 0);
         this.timeLabel.setIcon((Image)null, 1);
         this.slider.setProgress(0, 1);
      }

   }

   public final void setSliderValue(int progress) {
      if(this.slider != null) {
         this.slider.progress = progress;
      }

   }

   public final void setTime(int time, int total) {
      if(this.timeLabel != null) {
         this.timeLabel.setFraction(time, total);
         this.slider.setProgress(time, total);
      }

   }

   /**
    * Compares by reference, not equals, and returns true only when the icon was replaced.
    */
   public final boolean setCoverIfChangedOrNot(Image coverImage) {
      boolean old;
      if(this.timeLabel != null && this.timeLabel.getIcon(1) != coverImage) {
         this.timeLabel.setIcon(coverImage, 1);
         old = true;
      } else {
         old = false;
      }

      return old;
   }

   public final void clearListCover() {
      this.listCover = null;
   }

   public final void refresh(StoredRecord list) {
      if(this.artistInfo != null) {
         this.artistInfo.onShow();
      }

      // List info is re-shown only when a list is given and the list view has been built.
      if(list != null && this.listInfo != null) {
         this.listInfo.onShow();
      }

   }
}
