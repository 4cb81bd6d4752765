import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * RowItem renders one list item.
 */
public final class RowItem {
  
  /** The text to display on the item. */
  public String text = "";
  
  /** Bounds of the item. */
  public Rect bounds;
  
  /**
   * -1 means no highlight is painted behind the icon.
   */
  public int highlightColor = -1;
  
  /** The icon to the text area, if any. */
  public Image icon;
  
  /** The second image to be drawn on top of icon, if any. */
  private Image secondaryIcon;
  
  /** The x-offset to use for drawing the secondary icon. */
  private int iconX;
  
  /** The y-offset to use for drawing the secondary icon. */
  private int iconY;
  
  /** The font to use for the text. */
  private Font font;
  
  /** The style used for drawing the text, not <code>null</code>. */
  public TextStyle style;
  
  /** The symbol drawn at the right end of the row, or 0 for none. */
  private char prefixChar;
  
  /** 
   * The horizontal scrolling offset for long texts, or 0 if no scrolling 
   * performed. 
   */
  private int scrollOffset;
  
  /** Text width in the font associated to this item. */
  private int textWidth;
  
  
  /**
   * When false, setIcons ignores the secondary image and its offsets.
   */
  private boolean showIcon = true;
  
  private static Font defaultFont = null;
  
  public static void setDefaultFont(Font font) {
    defaultFont = font;
  }
  
  public RowItem(TextStyle style) {
    this.style = style;
    updateFont();
    bounds = new Rect();
    this.showIcon = Application.getInstance().config.getBoolean("showHeaderIcon", true);    
  }
  
  public final void updateFont() {    
    // A shared default font set by setDefaultFont overrides the per-row font.
    if (defaultFont != null) {
      font = defaultFont;
      return;
    }
    
    font = AbstractMidpScreen.createFont("mediumBoldFont");
  }
  
  /**
   * Sets the text of the row.
   * 
   * @param text
   * The text to draw on the row. A leading "&lt;B&gt;" is removed. If the
   * string then starts with "&lt;shopImage", a prefix of the length of
   * "&lt;shopImageN&gt;" is removed; otherwise a leading "&lt;noImage&gt;"
   * is removed.
   */
  public final void setText(String text) {
    
    if (text == null) {
      text = "";
    }
    if (text.startsWith("<B>")) {
      // Only the leading bold tag is stripped; bold is not applied here.
      text = text.substring(3, text.length());
    }
    if (text.startsWith("<shopImage")) {
      // The strip assumes a single-character suffix, removing 12 characters whatever follows
      // "<shopImage".
      text = text.substring("<shopImageN>".length());
    } else if (text.startsWith("<noImage>")) {
      text = text.substring("<noImage>".length());
    }
    this.text = text;
  }
  
  /**
   * Sets the icons to paint for the row.
   * 
   * @param buttonIcon
   * The icon to show at the start of the row, or <code>null</code>.
   * @param priceImage
   * The image to draw on top of the icon, or <code>null</code>. It is
   * ignored if header icons are not shown.
   * @param imageX
   * The x offset of the second image from the row position.
   * @param imageY
   * The y offset of the second image from the row position.
   */
  public final void setIcons(Image buttonIcon, 
      Image priceImage,
      int imageX, int imageY) {
    icon = buttonIcon;
    if (this.showIcon) {
      secondaryIcon = priceImage;
      iconX = imageX;
      iconY = imageY;
    }
  }
  
  /**
   * Sets the bounds of the item; the height grows to the icon height and
   * the width is limited to the icon width, if there is an icon.
   * 
   * @param x
   * The x position of the item itself.
   * @param y
   * The y position of the item itself.
   * @param itemWidth
   * The available width.
   */
  public final void setBounds(int x, int y, int itemWidth) {
    
    int itemHeight = style.marginRight;
    if (icon != null) {
      itemHeight = Math.max(icon.getHeight(), itemHeight);
    }
    
    int itemBoundsWidth = itemWidth;
    if (icon != null) {
      // With an icon, the row is narrowed to the icon width, at most itemWidth.
      itemBoundsWidth = Math.min(icon.getWidth(), itemWidth);
    }
    
    bounds = new Rect(x, y, itemBoundsWidth, itemHeight);
  }
  
  /**
   * Returns false and leaves the clip unchanged when the intersection is empty.
   */
  private static boolean setClipRect(
      Graphics g,
      int clipX, int clipY, int clipWidth, int clipHeight,
      int newRectX, int newRectY, int newRectWidth, 
      int newRectHeight) {
    // Intersect the new rectangle with the given clip and set the result.
    if (clipX > newRectX) {
      // The left edge is clipped; for example clip x 10 and rect x 4 with width 20 give x 10,
      // width 14.
      int tDelta = clipX - newRectX;
      newRectX += tDelta;
      newRectWidth -= tDelta;
    }
    if (newRectX + newRectWidth > clipX + clipWidth) {
      newRectWidth = clipX + clipWidth - newRectX;
    }
    if (newRectWidth <= 0) {
      // No width... nothing to draw in this rectangle.
      return false;
    }
    // Set clipping top boundary.
    if (clipY > newRectY) {
      int tDelta = clipY - newRectY;
      newRectY += tDelta;
      newRectHeight -= tDelta;
    }
    int bottomY = clipY + clipHeight;
    if (newRectY + newRectHeight > bottomY) {
      newRectHeight = bottomY - newRectY;
    }
    if (newRectHeight <= 0) {
      // No height... nothing to draw in this rectangle. 
      return false;
    }
    g.setClip(newRectX, newRectY, newRectWidth, newRectHeight);
    return true;
  }
  
  /**
   * Paints the current row.
   * 
   * @param g
   * The graphics object.
   */
  public final void paint(Graphics g) {
    
    // Store the cliping bounds.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // Update the clip once for icon.
    setClipRect(g, clipX, clipY, clipWidth, clipHeight,
        bounds.x, bounds.y, bounds.width, bounds.height);
    
    if (icon != null) {
      if (highlightColor != -1) {
        int saveColor = g.getColor();
        g.setColor(highlightColor);
        g.fillRect(bounds.x, bounds.y, icon.getWidth(), icon.getHeight());
        g.setColor(saveColor);
      }
      g.drawImage(icon, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
    }
    if (secondaryIcon != null) {
      g.drawImage(secondaryIcon, bounds.x + iconX, bounds.y + iconY,
          Graphics.TOP | Graphics.LEFT);
    }
    g.setFont(font);
    
    // This is the starting point of the text.
    int textX = bounds.x + style.marginLeft;
    // The text is centred vertically within the style row height, not within an icon-enlarged
    // height.
    int textY = bounds.y + (style.marginRight - font.getHeight()) / 2;
    int textWidth = bounds.width - style.marginLeft;
    g.setColor(style.marginBottom);
    
    if (prefixChar != 0) {
      String charSeq = "" + prefixChar;
      int sequenceWidth = font.stringWidth(charSeq);
      // The symbol sits 4 pixels from the right edge.
      g.drawString(charSeq, 
          bounds.x + bounds.width - sequenceWidth - 4, 
          textY, Graphics.TOP | Graphics.LEFT);
      // Trim the width of the text.
      textWidth -= sequenceWidth + 8;
    }
    
    // Update the clip for the text, support for very long text
    // and prefix character.
    setClipRect(g, clipX, clipY, clipWidth, clipHeight,
        textX, bounds.y, textWidth, bounds.height);
    
    g.drawString(text, textX - scrollOffset, textY, Graphics.TOP | Graphics.LEFT);
    
    // Restore the clipping.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * Set the prefix.
   * 
   * @param prefixSymbol
   * The symbol to draw, or 0 for none.
   * @return
   * If the repainting is needed after this call.
   */
  public final boolean setPrefix(char prefixSymbol) {
    char prev = prefixChar;
    prefixChar = prefixSymbol;
    // Repaint is reported only when a symbol appears or disappears, not when one symbol replaces
    // another.
    return (prefixSymbol != prev
        && (prefixSymbol == 0 || prev == 0));
  }
  
  /**
   * Checks whether text is too long for displaying and needs scrolling support.
   * 
   * @return Returns true if text needs scrolling.
   */
  public final boolean needsScroll() {
    // Caches the text width for scroll() and resets scrolling to the start.
    textWidth = font.stringWidth(text);
    scrollOffset = 0;
    
    int areaWidth = getTextAreaWidth();
    if (textWidth > areaWidth) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns item text area width.
   * 
   * @return Returns available text area width.
   */
  private int getTextAreaWidth() {
    int areaWidth = bounds.width - style.marginLeft;
    
    /* Take prefix character into account on calculations. */
    if (prefixChar != 0) {
      // Only 4 pixels are subtracted here, while paint subtracts 8.
      areaWidth -= font.stringWidth("" + prefixChar) + 4;
    }
    
    return areaWidth;
  }
  
  /**
   * Increases text scroll offset.
   */
  public final void scroll() {
    /* Scroll by pixels. */
    scrollOffset += 10;
    // After passing the end, the offset becomes negative by the area width, so the text scrolls
    // back in from the right.
    if (scrollOffset >= textWidth) {
      /* Place scrolling offset far enough outside the text, so that it can continue from item start. */
      scrollOffset -= textWidth + getTextAreaWidth();
    }
  }
  
}
