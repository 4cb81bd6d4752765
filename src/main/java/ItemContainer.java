/*
 * A widget that holds an ordered list of child widgets and a byte of state flags, where bit 1
 * marks visibility and bit 8 highlighting. The child list is created on the first addChild, and
 * the index accessors treat a missing list as empty. Moving the container with setX or setY moves
 * every child by the same delta. layout resolves the container's height, width and left and right
 * insets from its style and the space offered.
 */
import java.util.Vector;

public abstract class ItemContainer extends Widget {

  /**
   * Null until the first addChild, meaning no children.
   */
  public Vector children;

  /**
   * Starts with bit 1 set, so containers begin visible.
   */
  public byte flags = 1;

  public final void setFlag(byte mask, boolean value) {
    if(value) {
      this.flags = (byte)(this.flags | mask);
    } else {
      this.flags = (byte)(this.flags & ~mask);
    }

  }

  public final boolean hasFlag(byte mask) {
    // True only when every bit of mask is set, not just any of them.
    return (this.flags & mask) == mask? true:false;
  }

  public final void setVisible(boolean value) {
    this.setFlag((byte)1, value);
  }

  public final void setHighlighted(boolean value) {
    this.setFlag((byte)8, value);
  }

  public void addChild(Widget widget) {
    if(this.children == null) {
      this.children = new Vector();
    }

    this.children.addElement(widget);
    // A child container added to a hidden container is hidden too; other widgets are left as they
    // are.
    if(!this.hasFlag((byte)1) && widget instanceof ItemContainer) {
      ((ItemContainer)widget).setVisible(false);
    }

  }

  /**
   * Returns the index removed, or -1 when the widget is absent or there are no children. The
   * widget's parent link is cleared only if it pointed here.
   */
  public int removeChild(Widget widget) {
    if(this.children == null) {
      return -1;
    } else {
      int index;
      if((index = this.children.indexOf(widget)) != -1) {
        this.children.removeElementAt(index);
        if(widget.parent == this) {
          widget.parent = null;
        }
      }

      return index;
    }
  }

  public final int indexOfChild(Widget widget) {
    return this.children != null?this.children.indexOf(widget):-1;
  }

  public final Widget getChild(int index) {
    // An index at or past the count gives null instead of throwing.
    return index >= this.getChildCount()?null:(Widget)this.children.elementAt(index);
  }

  public final int getChildCount() {
    return this.children != null?this.children.size():0;
  }

  /**
   * Height comes from the style, is raised to the style minimum and then grows by the outer top
   * and bottom. A height of -1 means unset, and a highlighted container then takes all the
   * available height. A hidden container gets width and height -1.
   */
  public void layout(int x, int y, int availableWidth, int availableHeight, int[] result) {
    super.layout(x, y, availableWidth, availableHeight, result);
    int figuredWidth;
    if(!this.hidden) {
      figuredWidth = this.style.computeWidth(availableWidth);
      this.height = this.style.computeHeight(availableHeight);
      if(this.height != -1) {
        int figuredMin = this.style.minHeight(availableHeight);
        if(this.height < figuredMin) {
          this.height = figuredMin;
        }

        this.height += this.outerTop() + this.outerBottom();
      } else if(this.hasFlag((byte)8)) {
        this.height = availableHeight;
      }
    } else {
      figuredWidth = -1;
      this.height = -1;
    }

    boolean transparent;
    // The condition reduces to "transparent or no style width"; insets still unset
    // (Integer.MIN_VALUE) become 0.
    if(((transparent = this.isTransparent()) || figuredWidth == -1) && (figuredWidth == -1 || transparent)) {
      if(this.rightInset == Integer.MIN_VALUE) {
        this.rightInset = 0;
      }

      if(this.leftInset == Integer.MIN_VALUE) {
        this.leftInset = 0;
      }

      if(transparent && figuredWidth != -1) {
        this.width = figuredWidth + this.outerWidth() + this.outerHeight();
      } else {
        this.width = availableWidth;
      }
    } else if(this.rightInset == Integer.MIN_VALUE && this.leftInset == Integer.MIN_VALUE) {
      // center the content when neither inset is fixed
      int freeSpace = availableWidth - this.borderLeft - this.paddingLeft - figuredWidth - this.paddingRight - this.borderRight;
      // With odd free space the extra pixel goes to the left: 11 free gives right 5 and left 6.
      this.rightInset = freeSpace / 2;
      this.leftInset = freeSpace - this.rightInset;
      this.width = availableWidth;
    } else if(this.rightInset == Integer.MIN_VALUE) {
      // Only the left inset is fixed, so the right one takes whatever width the borders, padding,
      // content and left inset leave.
      this.rightInset = availableWidth - this.borderLeft - this.paddingLeft - figuredWidth - this.paddingRight - this.borderRight - this.leftInset;
      this.width = availableWidth;
    } else if(this.leftInset == Integer.MIN_VALUE) {
      // Mirror case: the right inset is fixed and the left one takes the rest.
      this.leftInset = availableWidth - this.rightInset - this.borderLeft - this.paddingLeft - figuredWidth - this.paddingRight - this.borderRight;
      this.width = availableWidth;
    } else {
      this.width = availableWidth;
      if(figuredWidth != -1) {
        this.width = figuredWidth + this.outerWidth() + this.outerHeight();
      }
    }

  }

  public void setX(int newLeft) {
    int deltaX;
    // The children move with the container. Both skip work when the delta is 0.
    if((deltaX = newLeft - this.x) != 0) {
      int childCount = this.getChildCount();

      for(int i = 0; i < childCount; ++i) {
        Widget child;
        (child = (Widget)this.children.elementAt(i)).setX(child.x + deltaX);
      }

      super.setX(newLeft);
    }

  }

  public void setY(int newTop) {
    int deltaY;
    // Unlike setX, vertical moves go through moveY on each child.
    if((deltaY = newTop - this.y) != 0) {
      this.shiftAllChildren(deltaY);
      super.setY(newTop);
    }

  }

  /**
   * Moves the children in [startIndex, endIndex) vertically; callers keep the range within the
   * child count.
   */
  public final void shiftChildren(int startIndex, int endIndex, int deltaY) {
    for(int i = startIndex; i < endIndex; ++i) {
      ((Widget)this.children.elementAt(i)).moveY(deltaY);
    }

  }

  public final void shiftAllChildren(int deltaY) {
    this.shiftChildren(0, this.getChildCount(), deltaY);
  }

  public ItemContainer(BrowserPage page, Widget parent, Style style, boolean visible, FormPart form, boolean enabled) {
    super(page, parent, style, visible, form, enabled);
  }
}
