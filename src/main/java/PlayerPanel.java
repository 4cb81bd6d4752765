import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player screen body that shows either the now-playing widgets or, when a list is passed to paint,
 * the list name, track info and list cover.
 */
public final class PlayerPanel {

   public boolean rendered = false;

   private Image background;
   private boolean hasColor = true;
   private Vector widgets = new Vector();
   private PageSkin page;
   private Bounds layoutInfo;
   private boolean compact;
   private boolean layoutDirty = true;
   private boolean thinOuterDisplay;
   private CoverImage outerCover;
   private TrackInfoView artistInfo;
   private MediaTimeLabel timeLabel;
   private Slider slider;
   private Vector nameWidgets;
   private TextLabel nameLabel;
   private TrackInfoView listInfo;
   private CoverImage listCover;

   /**
    * The player widgets are built at once; the list widgets wait for initListIfNeeded, so
    * updateList and a paint with a non-null list need that call first.
    */
   public PlayerPanel(boolean compact) {
      this.compact = compact;
      this.buildPlayer();
   }

   private void buildPlayer() {
      SkinRegistry registry = SkinRegistry.getInstance();
      ImageSkin backgroundImage = (ImageSkin)(registry
            .getSkin("od.player.image.background"));
      this.background = Images.loadImage(backgroundImage.imageName);
      this.page = (PageSkin)SkinRegistry.getInstance().getSkin("page.od.player");
      this.slider = new Slider(registry.getSkin("od.player.slider"));
      this.timeLabel = new MediaTimeLabel(registry
            .getSkin("od.player.mediaTime"), 2, false);
      TextStyle artistStyle = (TextStyle)SkinRegistry.getInstance().getSkin("od.player.artist");
      TextStyle titleStyle = (TextStyle)SkinRegistry.getInstance().getSkin("od.player.title");
      TextStyle albumStyle = (TextStyle)SkinRegistry.getInstance().getSkin("od.player.album");
      this.artistInfo = new TrackInfoView(this.page, artistStyle, titleStyle, albumStyle, (TextStyle)null, this.compact);
      this.widgets.addElement(this.slider);
      this.widgets.addElement(this.timeLabel);
      this.widgets.addElement(this.artistInfo);
   }

   private void addWidget(BaseWidget widget) {
      this.nameWidgets.addElement(widget);
   }

   /**
    * Returns true only on the call that builds the list widgets, so the caller can tell a first
    * build apart.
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
      TextStyle namePosStyle = (TextStyle)(registry.getSkin("od.pl.player.namepos"));
      this.nameLabel = new TextLabel(this.page, namePosStyle, "name");
      TextStyle artistStyle = (TextStyle)(registry.getSkin("od.pl.player.artist"));
      TextStyle titleStyle = (TextStyle)(registry.getSkin("od.pl.player.title"));
      TextStyle albumStyle = (TextStyle)(registry.getSkin("od.pl.player.album"));
      this.listInfo = new TrackInfoView(this.page, artistStyle, titleStyle, albumStyle, (TextStyle)null, this.compact);
      this.addWidget(this.nameLabel);
      this.addWidget(this.listInfo);
   }

   /**
    * Indents by lineSpacing on the left and gives up lineSpacing plus tabSize of width; with a
    * width of 176, spacing 4 and tab 8 the text gets 164 pixels from x 4.
    */
   private Bounds createLayout(Size contentSize) {
      int left = this.page.lineSpacing;
      int w = contentSize.width - (this.page.lineSpacing + this.page.tabSize);
      int h = contentSize.height;
      return new Bounds(left, 0, w, h, new Size(w, h), new Point(left, 0), contentSize, 0);
   }

   public final void updateList(String name, MediaEntry list, int item, Size contentSize) {
      this.nameLabel.setText(name);
      this.listInfo.setTrack(list, (String)null, (String)null, item);
      CoverImage cover;
      if((cover = list.getCover()) != null) {
         this.listCover = cover.scale(contentSize.width, contentSize.height, 127, true, true);
      } else {
         this.listCover = null;
      }

      Bounds info = this.createLayout(contentSize);
      this.nameLabel.setBounds(info);
      this.listInfo.layout(info, contentSize.height - info.offset, true);
   }

   /**
    * Bounds are rebuilt only when missing or, on a thin outer display, when dirty, because the
    * thin layout indents layoutInfo in place and that indent must not pile up across refreshes.
    */
   public final synchronized void layout(TrackInfoView ai, Size contentSize) {
      int yoffset;
      if(this.layoutInfo == null || this.thinOuterDisplay && this.layoutDirty) {
         this.layoutInfo = this.createLayout(contentSize);
         this.timeLabel.setBounds(this.layoutInfo);
         this.slider.setBounds(this.layoutInfo);
      }

      // All cover, colour and region work is done once per refresh; refresh sets the dirty flag
      // again.
      if(this.layoutDirty) {
         this.layoutDirty = false;
         int numColors = Display.getDisplay(AbstractMidpScreen.getInstance().midlet).numColors();
         this.hasColor = numColors > 2;
         this.thinOuterDisplay = (AppCore.getInstance()).config.getBoolean("thinOuterDisplay", false);
         CoverImage cover;
         // Covers are dropped on displays with two colours or fewer, matching hasColor.
         if((cover = ai.cover) != null && numColors > 2 && (AppCore.getInstance()).config.getBoolean("outerCoverAllowed", true)) {
            this.outerCover = cover.scale(this.layoutInfo.contentWidth, this.layoutInfo.contentHeight, 127, !this.thinOuterDisplay, true);
         } else {
            this.outerCover = null;
         }

         yoffset = 0;
         if(this.thinOuterDisplay) {
            if(this.outerCover != null) {
               // On a thin display the cover sits at the left, so text and slider move right by
               // its width plus 2 pixels.
               yoffset = this.outerCover.getWidth() + 2;
               this.layoutInfo.indentLeft(yoffset);
            }

            this.slider.setBounds(this.layoutInfo);
            this.slider.setOffset(yoffset, 0);
         }

         boolean renderMediaTime = !this.thinOuterDisplay;
         Region timeSkin = this.timeLabel.region;
         int timeHeight = renderMediaTime?this.timeLabel.getTextHeight():0;
         Region sliderSkin = this.slider.region;
         // Keeps room at the bottom for the time line, the slider and 6 pixels of gaps; the track
         // text gets the rest.
         int reserve = timeHeight + sliderSkin.height + 2 + 4;
         int textHeight = this.layoutInfo.height - reserve;
         this.layoutInfo.offset = 0;
         this.artistInfo.layout(this.layoutInfo, textHeight, true);
         int y = this.layoutInfo.height - reserve;
         if(renderMediaTime) {
            timeSkin.width = contentSize.width - sliderSkin.margin * 2;
            timeSkin.y = y;
            // The 4 pixel gap less 2 gives a net 2 pixels between the time line and the slider.
            y += timeHeight + 4 - 2;
            this.timeLabel.region = timeSkin;
            ((BaseWidget)this.timeLabel).active = true;
         } else {
            y += 4 - 2;
            ((BaseWidget)this.timeLabel).active = false;
         }

         // Adds yoffset back so the slider still spans the width after the cover indent.
         sliderSkin.width = contentSize.width + yoffset - sliderSkin.margin * 2;
         sliderSkin.y = y;
         this.slider.region = sliderSkin;
      }

   }

   public final void markNotRendered() {
      this.rendered = false;
   }

   /**
    * Marks the panel rendered even when nothing is drawn, since it sets the flag before checking
    * the graphics and the background.
    */
   public final void paint(Graphics g, Size contentSize, MediaEntry list) {
      this.rendered = true;
      if(g != null && this.background != null) {
         g.setColor(16777215);
         g.fillRect(0, 0, contentSize.width, contentSize.height);
         if(this.hasColor) {
            // Anchor 3 centres the image on the point; mono displays get only the white fill.
            g.drawImage(this.background, contentSize.width / 2, contentSize.height / 2, 3);
         }

         if(list != null) {
            if(this.listCover != null) {
               g.drawImage(this.listCover.getImage(), contentSize.width / 2, contentSize.height / 2, 3);
            }

            for(int i = 0; i < this.nameWidgets.size(); ++i) {
               ((BaseWidget)this.nameWidgets.elementAt(i)).paint(g);
            }
         } else {
            if(this.outerCover != null) {
               int cx = this.thinOuterDisplay?0:contentSize.width / 2;
               int cy = contentSize.height / 2;
               // Anchor 2 centres vertically; 4 pins the left edge on thin displays, 1 centres
               // horizontally otherwise.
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
    * The cover is cleared and the layout marked dirty so the next layout call scales the new
    * track's cover.
    */
   public final synchronized void refresh(MediaEntry list, int item, Image icon) {
      this.outerCover = null;
      this.artistInfo.setTrack(list, (String)null, (String)null, item);
      this.slider.value = 0;
      this.timeLabel.setImage(icon, 1);
      if(this.thinOuterDisplay) {
         this.layoutInfo = null;
      }

      this.layoutDirty = true;
   }

   public final void setStatus(String status) {
      if(this.timeLabel != null) {
         this.timeLabel.setText(status, false);
      }

   }

   public final void setCover(Image icon, int yPos) {
      if(this.timeLabel != null) {
         this.timeLabel.setImage(icon, yPos);
      }

   }

   /**
    * After this the panel has no page or background, so paint draws nothing and a later layout
    * must not be called.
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
      if(this.timeLabel != null) {
         this.timeLabel.setTime(0, 0);
         this.timeLabel.setImage((Image)null, 1);
         this.slider.setTime(0, 1);
      }

   }

   public final void setSliderValue(int progress) {
      if(this.slider != null) {
         this.slider.value = progress;
      }

   }

   public final void setTime(int time, int total) {
      if(this.timeLabel != null) {
         this.timeLabel.setTime(time, total);
         this.slider.setTime(time, total);
      }

   }

   /**
    * Compares by reference, so an equal but distinct image still counts as changed.
    */
   public final boolean setCoverIfChangedOrNot(Image coverImage) {
      boolean old;
      if(this.timeLabel != null && this.timeLabel.getImage(1) != coverImage) {
         this.timeLabel.setImage(coverImage, 1);
         old = true;
      } else {
         old = false;
      }

      return old;
   }

   public final void clearListCover() {
      this.listCover = null;
   }

   public final void refresh(MediaEntry list) {
      if(this.artistInfo != null) {
         this.artistInfo.update();
      }

      if(list != null && this.listInfo != null) {
         this.listInfo.update();
      }

   }
}
