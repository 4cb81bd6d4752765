import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A CheckBox is a sprite with a checked and unchecked state.
 */
public final class CheckBox extends ImageSprite {
  /**
   * The height of this checkbox.
   */
  private int height;

  /**
   * If <code>true</code>, this checkbox is checked.
   */
  public boolean selected;

  /**
   * Second dimension passed to the bounds, initially the height.
   */
  public int gap;

  /**
   * If <code>true</code>, this checkbox is drawn as a circle.
   */
  public boolean round = false;
  
  /**
   * The images to use.
   */
  private Image checkedImage;
  private Image uncheckedImage;
  
  public static int lightColor = 0xffffff;
  public static int darkColor = 0;

  /**
   * Constructor
   * 
   * @param settings
   *          Source of the image names, may be null.
   */
  public CheckBox(Settings settings) {
    height = 9;
    selected = false;
    // gap is set from the default height 9 before any image height is known. Later height changes
    // do not update it.
    gap = height;
    if(settings != null) {
      checkedImage = ImageCache.loadImage(settings.title);
      uncheckedImage = ImageCache.loadImage(settings.url);
      if(checkedImage != null)
        height = checkedImage.getHeight();
      else if(uncheckedImage != null)
        height = uncheckedImage.getHeight();
    }
  }

  /**
   * Sets x and y coordinate.
   * 
   * @param x
   *          X coordinate.
   * @param y
   *          Y coordinate.
   */
  public final void setPosition(final int x, final int y) {
    clip = new Rect(x, y, height, gap);
  }

  /**
   * Layout callback.
   * @param cursor
   *          Location for layout.
   */
  public final void onLayout(final Bounds cursor) {
    clip = new Rect(cursor.left, cursor.cursor, height, gap);
  }

  /**
   * Returns the height of a UI widget.
   */
  public final int getHeight() {
    return height;
  }

  /**
   * Paints the sprite.
   * 
   * @param g
   *          Graphics object.
   */
  public final void paint(Graphics g) {
    // visible selects the light background, otherwise the dark one.
    paintAt(g, visible ? lightColor : darkColor);
  }

  /**
   * Paints the sprite.
   * 
   * @param g  Graphics object.
   * @param bg the color to draw with
   */
  public final void paintAt(Graphics g, int bg) {
    if(hidden) return;
    
    Image image = null;
    
    final Rect b = clip;
    int y = b.y;
    // Centers vertically when the bounds are taller. Example: bounds 15 and height 9 give an
    // offset of 3.
    if (b.height > height) {
      y += (b.height - height) / 2;
    }
    
    if((image = (selected ? checkedImage : uncheckedImage)) != null) {
      if(visible) {
        g.setColor(bg);
        g.fillRect(b.x, y, image.getWidth(), image.getHeight());
      }
      g.setColor(0xffffff);
      g.drawImage(image, b.x, y, Graphics.LEFT | Graphics.TOP);
    } else {
      g.setColor(bg);
      if(round) {
        g.drawArc(b.x, y, height, height, 0, 360);
        if(selected) {
          // The inner dot is inset 2 pixels. Height 9 gives size 6, and heights below 4 give size
          // 1.
          int size = height - 4 < 0 ? 1 : height - 4 + 1;
          g.fillArc(b.x + 2, y + 2, size, size, 0, 360);
        }
      } else {
        // The square is drawn one pixel higher than the computed y.
        y--;
        g.drawRect(b.x, y, height, height);
        if (selected) {
          g.drawLine(b.x, y, b.x + height, y + height);
          g.drawLine(b.x, y + height, b.x + height, y);
        }
      }
    }
  }

  /**
   * Derives the height of the sprite from the specified font.
   */
  public final void updateHeightFromFont(final Font font) {
    int h = font.getHeight();
    int bl = font.getBaselinePosition();
    if (bl == h) {
      bl = h - 2;
    }
    // Height is the font height minus twice the descent. Example: height 12 and baseline 10 give
    // 8. A baseline equal to the height is treated as a descent of 2, so height 10 gives 6.
    height = (h - 2 * (h - bl));

  }
}
