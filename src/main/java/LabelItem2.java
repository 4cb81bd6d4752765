import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * LabelItem2 provides a one-line, non-selectable label widget.
 */
public final class LabelItem2 extends BaseWidget {
  
  /**
   * The text string to draw. Contains <code>null</code> only until
   * initialized.
   */
  public String text = null;
  
  /** The preferred font for the text. */
  private Font font = null;
  
  /** The style for the text color. */
  private TextStyle style = null;
  
  /** True if the text is to be underlined. */
  private boolean underlined = false;

  /**
   * If false, the label is drawn gray while it is disabled.
   */
  private boolean active2 = true;
  
  /**
   * Create and initialize a new simple label instance.
   * 
   * @param style
   * The preferred font style for the text in this label.
   * @param text
   * The initial text to display by the label.
   */
  public LabelItem2(TextStyle style, String text) {
    // -3 is the location passed to the base widget when none is given.
    this(style, text, -3);
    this.selectable = false;
    this.setEnabled(true);
  }

  /**
   * Create and initialize a new simple label instance. The constructor 
   * does not set the position for this label (that is done only by
   * <code>onLayout</code>).
   * 
   * @param style
   * The preferred font style for the text in this label.
   * @param text
   * The initial text to display by the label.
   * @param location
   * The location specification passed to the base widget.
   */
  public LabelItem2(TextStyle style, String text, int location) {
    super(location);
    this.selectable = false;

    this.text = text;
    this.style = style;
    // The font comes from the style title, so the style must not be null.
    this.loadFont(style.title);
  }
  
  public final void setActive(boolean active2) {
    this.active2 = active2;
  }

  public final void loadFont(String name) {
    font = AbstractMidpScreen.createFont(name);
  }
  
  /**
   * Draw the label.
   * 
   * @param go
   * The graphics object on which to draw; nothing is drawn if it is
   * <code>null</code>.
   */
  public final void paint(Graphics go) {
    // Read the bounds only once.
    Rect rect = clip;
    
    // Nothing is drawn before layout has set the bounds, or while the label is not shown.
    if (go == null || rect == null || !active) {
      return;
    }
    
    go.setFont(font);
    
    // Select text colour.
    if (visible) {
      go.setColor(style.width);
    } 
    else if (!enabled && !active2) {
      // Gray is used only when the label is both disabled and not active.
      go.setColor(0x808080);
    } 
    else {
      go.setColor(style.edition);
    }
    
    // Draw the text onto the current graphics object.
    drawText(go, text, rect.x, rect.y, Graphics.TOP | Graphics.LEFT);
    
    if (underlined) {
      int y = rect.y + rect.height - 1;
      // The underline spans the text width, not the whole bounds.
      go.drawLine(rect.x, y, rect.x + font.stringWidth(text), y);
    }
  }
  
  /**
   * Lay out the label.
   * 
   * @param disp
   * The bounds that the page can use for rendering. This
   * method does not check for the case <code>null</code>.
   */
  public final void onLayout(Bounds disp) {
    // The width is the text width in this font, so a null text fails here.
    clip = new Rect(disp.left, disp.cursor, font.stringWidth(text), 
        font.getHeight());
    // The cursor moves down by one line height so that the next item is placed below.
    disp.advance(font.getHeight());
  }

}
