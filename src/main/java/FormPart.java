/*
 * Base for form parts tied to the HtmlPage given at construction. Subclasses supply layout, parent
 * lookup, icon painting, child styles and acceptance checks.
 */
import javax.microedition.lcdui.Image;

public abstract class FormPart
{
  public HtmlPage owner;

  public abstract LayoutParams getLayout();
  public abstract void layout(Widget style, Style _maxDn);
  public abstract FormPart getParent();
  public abstract boolean paintIcon(Image next, Component bg, int offsetX, Style style);
  public abstract Style getChildAt(int i);
  public abstract boolean canAccept(Style style);

  public FormPart(HtmlPage doc)
  {
    owner = doc;
  }
}
