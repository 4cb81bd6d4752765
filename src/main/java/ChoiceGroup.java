/*
 * A form selection control with two shapes. A one-column single-choice group shows as a drop-down:
 * it shows only the selected option plus a triangle marker, and activating it opens a popup list
 * laid out over the manager's panel. Any other group is a list of ExpandableCheckboxItem options
 * with an optional ScrollBar. Focus (focusIndex) and the single-choice selection (selectedIndex)
 * are tracked separately. Key handling moves focus over enabled options and scrolls it into view,
 * while listItems, setUri and hasItems read, set and reset the checked options.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChoiceGroup extends AbstractTrack implements Chooser {
  private Vector items;
  private int ncolumns;
  private boolean multiple;
  /**
   * True while the drop-down is open as a popup. The position setters then only set changed, and
   * the getters report the saved geometry.
   */
  private boolean expanded;
  /**
   * savedX to savedHeight hold the collapsed geometry captured when the popup opens, used to place
   * it and to restore on close.
   */
  private int savedX;
  private int savedY;
  private int savedWidth;
  private int savedHeight;
  /**
   * Last collapsed layout width and height, reused to lay out again when the popup closes.
   */
  private int lastWidth;
  private int lastHeight;
  private int pendingState;
  /**
   * -1 means no option has focus.
   */
  private int focusIndex = -1;
  /**
   * Only meaningful for single choice; -1 means nothing is selected.
   */
  private int selectedIndex = -1;
  /**
   * Marker offsets are relative to x and y.
   */
  private int markerX;
  private int markerY;
  private int markerWidth;
  /**
   * Full unclipped height from the last collapsed layout; the expanded layout compares it with the
   * panel height to decide on scrolling.
   */
  private int contentHeight;
  private boolean changed;
  private ScrollBar scroll;


  public ChoiceGroup(BrowserPage doc, Widget parent, Style style, boolean needsSpace, FormPart owner, QueryForm form, String name, boolean disabled, char accessKey, int ncolumns, boolean multiple) {
    super(doc, parent, style, needsSpace, owner, form, name, null, disabled, accessKey, false);
    this.ncolumns = ncolumns;
    this.multiple = multiple;
    // Zero or negative column counts become 1, which allows the drop-down form for single choice.
    if (this.ncolumns <= 0) {
      this.ncolumns = 1;
    }
    this.scroll = new ScrollBar(this);
    registerWithManager();
  }

  /**
   * Once expanded, a drop-down behaves as a list, so focus can move inside the popup.
   */
  private boolean isDropDown() {
    return ncolumns == 1 && !multiple && !expanded;
  }

  public final boolean isMultiple() {
    return multiple;
  }

  public final boolean isList() {
    return !isDropDown();
  }

  /**
   * With single selection, the first option whose defaultSelected flag is set becomes the selection and
   * every later option is unchecked, so at most one stays checked. Focus then goes to the first
   * option that is not disabled.
   */
  public final void setItems(Vector print) {
    items = print;
    int i = size();
    if (!multiple) {
      for (int i2 = 0; i2 < i; i2++) {
        if (getItem(i2).defaultSelected) {
          selectedIndex = i2;
          for (int i4 = i2 + 1; i4 < i; i4++) {
            getItem(i4).setCheckboxChecked(false);
          }
          break;
        }
      }
    }
    for (int i3 = 0; i3 < i; i3++) {
      if (!getItem(i3).disabled) {
        setFocusIndex(i3);
        return;
      }
    }
  }

  public final void setExpanded(boolean expand) {
    if (isDropDown()) {
      if (selectedIndex != -1) {
        getItem(selectedIndex).setExpanded(expand);
      }
    } else if (focusIndex != -1) {
      getItem(focusIndex).setExpanded(expand);
    }
    super.setExpanded(expand);
  }

  /**
   * Out-of-range indexes become -1. While this group is selected, the expanded highlight moves
   * from the old focused option to the new one. Returns false for a drop-down or when focus is
   * unchanged.
   */
  private boolean setFocusIndex(int i) {
    if (i < -1 || i >= size()) {
      i = -1;
    }
    if (isDropDown() || focusIndex == i) {
      return false;
    }
    if (selected) {
      if (focusIndex != -1) {
        getItem(focusIndex).setExpanded(false);
      }
      if (i != -1) {
        getItem(i).setExpanded(true);
      }
    }
    focusIndex = i;
    return true;
  }

  private int size() {
    return items.size();
  }

  private ExpandableCheckboxItem getItem(int i) {
    return (ExpandableCheckboxItem) items.elementAt(i);
  }

  /**
   * Single choice returns a one-element array with the selected label, or null when nothing is
   * selected. Multiple choice returns the checked labels, possibly as an empty array, and skips
   * null labels.
   */
  public final String[] listItems(boolean isGet) throws EmptyInputException {
    int j;
    if (!multiple) {
      String s;
      if (selectedIndex != -1) {
        ExpandableCheckboxItem item = getItem(selectedIndex);
        s = item.label;
      } else {
        s = null;
      }
      return s != null ? new String[]{s} : null;
    }
    Vector vector = new Vector();
    j = size();
    for (int i1 = 0; i1 < j; i1++) {
      ExpandableCheckboxItem item = getItem(i1);
      if (item.isCheckboxChecked()) {
        String s1 = item.label;
        if (s1 != null) {
          vector.addElement(s1);
        }
      }
    }
    String as[] = new String[vector.size()];
    vector.copyInto(as);
    return as;
  }

  public final void setUri(String s) {
    if (s == null) {
      return;
    }
    boolean flag = false;
    int i = size();
    // Only the first option with an equal label is selected.
    for (int j = 0; j < i; j++) {
      if (s.equals(getItem(j).label)) {
        flag |= setItemSelected(j, true);
        break;
      }
    }

    // For single choice, a real change detaches the control from its manager.
    if (!multiple && flag) {
      detachFromManager();
    }
  }

  /**
   * Puts every option's checkbox back to its defaultSelected flag, then scrolls the focused option into
   * view. Returns whether anything changed.
   */
  public final boolean hasItems() {
    boolean flag = false;
    int i = size();
    for (int j = 0; j < i; j++) {
      ExpandableCheckboxItem item = getItem(j);
      if (item.isCheckboxChecked() != item.defaultSelected) {
        flag = true;
        item.setCheckboxChecked(item.defaultSelected);
      }
    }

    flag |= updateScroll(false);
    return flag;
  }

  /**
   * For single choice, the previous selection is unchecked and cleared before index i is checked.
   * For example, with selectedIndex 2 and i 4, item 2 is unchecked, item 4 is checked,
   * selectedIndex becomes 4 and the result is true. If i equals selectedIndex, the call returns
   * false at once. For multiple choice, only an actual checkbox change counts.
   */
  private boolean setItemSelected(int i, boolean flag) {
    boolean flag1 = false;

    if (!multiple) {
      if (selectedIndex == i) {
        return false;
      }
      flag1 = true;
      if (selectedIndex != -1) {
        getItem(selectedIndex).setCheckboxChecked(false);
        selectedIndex = -1;
      }
    }
    if (i != -1 && getItem(i).isCheckboxChecked() != flag) {
      flag1 = true;
      getItem(i).setCheckboxChecked(flag);
      if (!multiple) {
        selectedIndex = i;
      }
    }
    return flag1;
  }

  /**
   * While expanded, the surrounding layout keeps seeing the collapsed geometry.
   */
  public final int getPositionX() {
    return !expanded ? super.getPositionX() : savedX;
  }

  public final void setPositionX(int i) {
    if (!expanded) {
      super.setPositionX(i);
      return;
    } else {
      changed = true;
      return;
    }
  }

  public final void setPosition(int i, int j, int k) {
    if (!expanded) {
      super.setPosition(i, j, k);
      return;
    } else {
      changed = true;
      return;
    }
  }

  public final int getPosition() {
    return !expanded ? super.getPosition() : savedHeight;
  }

  public final void afterPlay(FlowLine line) {
    if (expanded) {
      // The line reserves the collapsed size, so the popup does not reflow the page.
      baseline = savedHeight - outerBottom();
      line.addItem(this, savedWidth, savedHeight, -1, true);
    } else {
      super.afterPlay(line);
    }
  }

  public final void layout(int ax, int ay, int aw, int ah, int[] ai) {
    boolean flag;
    // A collapsed list scrolls when it has more options than ncolumns. For example, 3 options with
    // ncolumns 1 enable the scroll bar.
    if (!expanded) {
      lastWidth = aw;
      lastHeight = ah;
      int i = size();
      flag = i > ncolumns && !isDropDown();
    } else {
      // Expanded layout ignores the given bounds and uses the manager panel's position and width.
      // It scrolls when the full content is taller than the panel.
      Widget lsCache = manager.layout;
      ax = lsCache.x;
      ay = lsCache.getIndent();
      aw = lsCache.width;
      ai = null;
      flag = contentHeight > lsCache.getHeight2();
    }
    layoutItems(ax, ay, aw, ah, ai, flag);
  }

  private void layoutItems(int ax, int ay, int aw, int ah, int[] ai, boolean useVScroll) {
    super.layout(ax, ay, aw, ah, ai);
    // Insets still at Integer.MIN_VALUE count as 0 in the sums below.
    if (rightInset == Integer.MIN_VALUE) {
      rightInset = 0;
    }
    if (leftInset == Integer.MIN_VALUE) {
      leftInset = 0;
    }
    int otherWidth = outerWidth();
    int j1 = outerHeight();
    int k1 = outerTop();
    int l1 = outerBottom();
    int xi = x + otherWidth;
    int y0;
    int yi = y0 = y + k1;
    int j = 0;
    boolean flag1 = false;
    int boundWidth = aw - otherWidth - j1;
    int boundHeight = ah - k1 - l1;
    int scrollbarWidth = 0;
    int dropdownWidth = 0;
    int dropdownkeying = 0;
    int sublineWidth = 0;
    int herenewlineFlag;
    // An explicit style width replaces the computed option width.
    if (!hidden && (herenewlineFlag = style.computeWidth(aw)) != -1) {
      boundWidth = herenewlineFlag;
      flag1      = true;
    }
    if (useVScroll) {
      scroll.visible = true;
      scroll.loadStyle(style, aw);
      scrollbarWidth = scroll.getBarTotalWidth();
      boundWidth -= scrollbarWidth;
    } else {
      scroll.visible = false;
    }

    ExpandableCheckboxItem item;
    if (isDropDown()) {
      // The marker width is a space's width forced odd, so triangle rows shrink by 2 to a
      // one-pixel tip. A space 4 wide gives 5, rows of 5, 3 and 1, and dropdownkeying (marker
      // height) 3.
      markerWidth  = style.getFont().charWidth(' ');
      markerWidth |= 1;
      dropdownkeying = (markerWidth + 1) / 2;
      dropdownWidth  = paddingRight * 2 + borderLeft + markerWidth;
      boundWidth    -= dropdownWidth;
    }
    int[] itemState = new int[1];
    int i1 = size();
    int rowHeight = 0;

    // Options are stacked from the top. j collects the total height and sublineWidth the widest
    // option.
    for (int k2 = 0; k2 < i1; k2++) {
      item = getItem(k2);
      item.setVisible(flag1);
      item.layout(xi, yi, boundWidth, boundHeight, itemState);
      sublineWidth = Math.max(sublineWidth, item.x + item.width - xi);
      herenewlineFlag = item.getHeight2();
      j += herenewlineFlag;
      yi += herenewlineFlag;
    }

    herenewlineFlag = 0;
    if (isDropDown()) {
      if (selectedIndex != -1) {
        // The selected option is laid out again at the top row, because a drop-down shows only it.
        item = getItem(selectedIndex);
        item.layout(xi, y0, boundWidth, boundHeight, null);
        herenewlineFlag = item.getHeight2();
      }
      markerX = otherWidth + sublineWidth + paddingRight * 2 + borderLeft;
      markerY = k1;
      // The marker is centred on the selected row. For example, a row 20 high and a marker 3 high
      // give markerY = k1 + 8.
      if (dropdownkeying > herenewlineFlag) {
        rowHeight = dropdownkeying;
      } else {
        markerY += (herenewlineFlag - dropdownkeying) / 2;
        rowHeight = herenewlineFlag;
      }
    } else if (i1 > 0) {
      // The visible height is the average option height times ncolumns, so ncolumns acts as the
      // visible row count. For example, 4 options totalling 40 with ncolumns 2 give 20.
      rowHeight = (j * ncolumns) / i1;
    }
    width = (otherWidth + sublineWidth + dropdownWidth + j1 + scrollbarWidth);
    height = (k1 + rowHeight + l1);

    if (expanded) {
      ScrollPanel _lsCache;
      int l3 = (_lsCache = manager.layout).getViewHeight();
      // If the full content does not fit the panel view, layout runs once more with the scroll bar
      // turned on; the second pass sets useVScroll, so it cannot recurse again.
      if (!useVScroll && (k1 + j + l1) > l3) {
        layoutItems(ax, ay, aw, ah, ai, true);
        return;
      }
      // The popup is capped at the view height, and x and y are pulled back from the saved
      // position so that it stays within the width and view.
      height = Math.min(k1 + j + l1, l3);
      int i4 = Math.min(savedX, (x + aw) - width);
      int j4 = Math.min(applyParentOffset(savedY, true), (y + l3) - height);
      if (x != i4) {
        setX(i4);
      }
      if (y != j4) {
        setY(j4);
      }
      // Opening focuses the selected option, or the first one when nothing is selected.
      if (selectedIndex != -1) {
        setFocusIndex(selectedIndex);
      } else {
        setFocusIndex(0);
      }
      rowHeight = (height - k1) - l1;
    }
    if (useVScroll) {
      // The track spans the visible rows while j, the full option height, is the scrollable
      // content.
      scroll.contentLength = rowHeight;
      scroll.setBounds(x,
                       y + outerTop(),
                       width - j1,
                       rowHeight,
                       j);
      updateScroll(false);
    }
    if (!expanded) {
      contentHeight = k1 + j + l1;
    }
  }

  public final void paintPopup(Graphics g, Rect area) {
    paintInternal(g, area, true);
  }

  public final void paint(Graphics g, Rect area) {
    paintInternal(g, area, false);
  }

  public final void paintBackground(Graphics g, int container_px, int container_py, int container_wx, int iw, int _maxDn, Rect area) {
    // While expanded, each ancestor's background is painted again, shifted by its scroll offset
    // and clipped to the container. The accumulated translation is then undone and the original
    // clip restored.
    if (expanded) {
      Widget lsCache = this;
      Vector v = new Vector();
      while ((lsCache = lsCache.parent) != null) {
        v.addElement(lsCache);
      }
      Rect rect;
      (rect = area.intersect(container_px, container_py, container_wx, iw)).applyClip(g);
      int totalMoved = 0;
      for (int k = 0, l = v.size(); k < l; k++) {
        lsCache = (Widget) v.elementAt(k);
        int i1 = lsCache.transformOffset(0, false);
        totalMoved += i1;
        g.translate(0, -i1);
        rect.y += i1;
        int j1 = lsCache.getPaddingLeft() + lsCache.borderLeft;
        int k1 = lsCache.topInset + lsCache.paddingBottom;
        lsCache.paintBackground(g,
            lsCache.x + j1,
            lsCache.getIndent() + k1,
            lsCache.width - j1 - lsCache.getPaddingRight() - lsCache.borderRight,
            lsCache.getHeight2() - k1 - lsCache.bottomInset - lsCache.borderBottom,
            lsCache.style.getBackgroundColor(),
            rect);
      }

      g.translate(0, totalMoved);
      area.applyClip(g);
    }
    super.paintBackground(g, container_px, container_py, container_wx, iw, _maxDn, area);
  }

  private void paintPopupFrame(Graphics g, Rect area) {
    ScrollPanel lsCache = manager.layout;
    int px = lsCache.x;
    int py = lsCache.getIndent();
    Rect rect = area.intersect(px, py, lsCache.width, lsCache.getViewHeight());
    // Covers the panel's visible area with fillAlpha at value 80 before the popup is painted on
    // top.
    fillAlpha(g, px, py, rect, 80);
  }

  private void paintInternal(Graphics g, Rect r, boolean isShowPopup) {
    // An open popup is skipped in normal painting and drawn only through paintPopup.
    if (expanded && !isShowPopup) {
      return;
    }
    if (isShowPopup) {
      paintPopupFrame(g, r);
    }
    super.paint(g, r);

    if (isDropDown()) {
      g.setColor(style.getTextColor());
      int x = this.x + markerX;
      int y = this.y + markerY;

      // draws the drop-down triangle, one row per line
      for (int arrow_height = markerWidth; arrow_height > 0; arrow_height -= 2) {
        g.drawLine(x, y, (x + arrow_height) - 1, y);
        x++;
        y++;
      }

      // A border line is drawn on the left of the marker area.
      if (borderLeft > 0) {
        paintBorderSide(g, this.x + markerX - paddingRight - borderLeft, this.y + topInset, borderLeft, (super.height - topInset) - bottomInset, style.getLeftColor(), style.getLeftFlag(), 3);
      }
    } else {
      scroll.paint(g, style);
    }
    int margins = outerWidth();
    int top = outerTop();
    // Options are clipped to the content box inside outer insets.
    Rect clip = r.intersect(x + margins, y + top, (super.width - margins) - outerHeight(), (super.height - top) - outerBottom());
    clip.applyClip(g);

    // Options are drawn shifted by the scroll offset. Options fully above the clip are skipped,
    // and the loop stops at the first one past clip.y + clip.height.
    if (!isDropDown()) {
      int jl = scroll.visible ? scroll.offset : 0;
      g.translate(0, -jl);
      clip.y += jl;
      int total = size();
      for (int i = 0; i < total; i++) {
        ExpandableCheckboxItem item = getItem(i);
        int indent = item.getIndent();
        if (indent + item.getHeight2() <= clip.y) {
          continue;
        }
        if (indent >= clip.y + clip.height) {
          break;
        }
        item.paint(g, clip);
      }

      // Undoes the scroll shift so later painting uses unscrolled coordinates.
      clip.y -= jl;
      g.translate(0, jl);
    } else if (selectedIndex != -1) {
      getItem(selectedIndex).paint(g, clip);
    }
    r.applyClip(g);
  }

  public final int transformOffset(int i, boolean flag) {
    int j;
    if (scroll == null || !scroll.visible) {
      j = 0;
    } else {
      j = scroll.offset;
    }
    // Adds the scroll offset when flag is false and subtracts it when true; without a visible
    // scroll bar it returns i unchanged.
    return !flag ? i + j : i - j;
  }

  public final void ensureItemVisible(ExpandableCheckboxItem item, int ax, int ay, int aw, int ah) {
    // A drop-down forwards bounds only for its selected option.
    if (isDropDown()) {
      if (selectedIndex != -1 && getItem(selectedIndex) == item) {
        setBounds(ax, ay, aw, ah);
      }
      return;
    }
    int top = (scroll == null || !scroll.visible) ? 0 : scroll.offset;
    // A list forwards bounds only when the option overlaps the scrolled window, converting them to
    // unscrolled coordinates.
    if (ay + ah < y + outerTop() + top || ay >= ((y + super.height) - outerBottom()) + top) {
      return;
    } else {
      setBounds(ax, ay - top, aw, ah);
      return;
    }
  }

  public final void setBounds(int ax, int ay, int aw, int ah) {
    if (!expanded) {
      super.setBounds(ax, ay, aw, ah);
    } else {
      // While expanded, bounds go to the manager instead of the usual path.
      manager.applyBounds(ax, ay, aw, ah);
    }
  }

  public final boolean test(int orientation, int keyFlags, boolean repeat) {
    boolean flag = false;
    switch (keyFlags) {
    case 1:
      flag = selectPrevious();
      break;

    case 6:
      flag = selectNext();
      break;

    case 3:
    case 4:
    case 5:
    default:
      flag = false;
      break;
    }
    // An open popup consumes keys even when focus did not move.
    if (flag) {
      requestRedraw();
      return true;
    } else {
      return expanded;
    }
  }

  public final boolean check(int i, int j, boolean flag) {
    // Key 8 toggles the focused option of a collapsed list. For a drop-down it opens the popup;
    // for an open popup it commits the focused option and closes. Other keys are consumed only
    // while the popup is open.
    if (j == 8) {
      if (!isDropDown() && !expanded) {
        flag = toggleCurrent();
        if (flag) {
          requestRedraw();
        }
        return flag;
      }
      if (expanded && focusIndex != -1) {
        setItemSelected(focusIndex, true);
      }
      togglePopup();
      return true;
    } else {
      return expanded;
    }
  }

  private boolean selectPrevious() {
    if (isDropDown()) {
      return false;
    }
    // With no focus, i starts at -2, so nothing is found.
    for (int i = focusIndex - 1; i >= 0; i--) {
      if (!getItem(i).disabled) {
        setFocusIndex(i);
        updateScroll(true);
        return true;
      }
    }

    return false;
  }

  private boolean selectNext() {
    if (isDropDown()) {
      return false;
    }
    // With no focus, the search starts at the first option.
    int i = focusIndex + 1;
    if ((i = findEnabledFrom(i)) == -1) {
      return false;
    }
    setFocusIndex(i);
    updateScroll(true);
    return true;
  }

  private int findEnabledFrom(int i) {
    int j = size();
    for (; i >= 0 && i < j; i++) {
      if (!getItem(i).disabled) {
        return i;
      }
    }

    return -1;
  }

  private boolean toggleCurrent() {
    if (focusIndex != -1) {
      return toggleFocused2();
    }
    return false;
  }

  private boolean toggleFocused2() {
    if (multiple) {
      ExpandableCheckboxItem item = getItem(focusIndex);
      boolean chk = !item.isCheckboxChecked();
      item.setCheckboxChecked(chk);
    } else {
      // Single choice reports no change when the focused option is already selected.
      if (!setItemSelected(focusIndex, true)) {
        return false;
      }
    }
    return true;
  }

  private boolean updateScroll(boolean flag) {
    if (focusIndex == -1) {
      return false;
    }
    boolean flag1 = false;
    Widget el = getItem(focusIndex);
    int i = el.getIndent();
    int h = el.getHeight2();
    // An option above the window scrolls up by the gap, and one below scrolls down until its
    // bottom aligns. For example, a window top of 100 at offset 0 and an option at 90 give
    // scrollBy(-10).
    if (scroll.visible) {
      int j = (y + outerTop()) + scroll.offset;
      if (i < j) {
        flag1 = scroll.scrollBy(i - j, flag);
      } else {
        int k = (y + super.height - outerBottom()) + scroll.offset;
        if (i + h > k) {
          flag1 = scroll.scrollBy((i + h) - k, flag);
        }
      }
      i -= scroll.getTargetOffset();
    }
    // The panel is asked to show the option's on-screen range only while collapsed.
    if (!expanded) {
      manager.layout.ensureRangeVisible(i, h);
    }

    return flag1;
  }

  private void togglePopup() {
    // An empty group never opens.
    if (size() == 0) {
      return;
    }
    if (expanded) {
      manager.removeObserver(this);
      expanded = false;
      // Unless the control was moved while open, it is laid out again at the saved position and
      // size.
      if (!changed) {
        int ai[] = pendingState != 0 ? new int[]{pendingState} : null;
        layout(savedX, savedY, lastWidth, lastHeight, ai);
      }
      // If it moved or its size differs, it is detached and selected again in the panel; a failed
      // selectEntry skips the final relayout.
      if (changed || super.width != savedWidth || super.height != savedHeight) {
        detachFromManager();
        if (!manager.layout.selectEntry(this)) {
          return;
        }
      }
    } else {
      // Geometry is saved before the flag is set, because the overridden setters and getters
      // switch on expanded.
      savedX = x;
      savedY = y;
      savedWidth = super.width;
      savedHeight = super.height;
      changed = false;
      manager.addObserver(this);
      expanded = true;
      // Zeros are fine here because expanded layout reads its bounds from the panel.
      layout(0, 0, 0, 0, null);
    }
    manager.relayout();
  }

  public final void setX(int ax) {
    // Options and the scroll track move by the same delta before the control itself moves, so they
    // stay aligned.
    int i = ax - x;
    int _size = size();
    for (int j = 0; j < _size; j++) {
      ExpandableCheckboxItem item = getItem(j);
      item.setX(item.x + i);
    }

    if (scroll.visible) {
      scroll.setTrackX(scroll.getTrackX() + i);
    }
    super.setX(ax);
  }

  public final void setY(int ay) {
    int i = ay - y;
    int _size = size();
    for (int j = 0; j < _size; j++) {
      ExpandableCheckboxItem item = getItem(j);
      item.setY(item.getIndent() + i);
    }

    if (scroll.visible) {
      scroll.setTrackY(scroll.getTrackY() + i);
    }
    super.setY(ay);
  }

  public final void handleChange(Widget px, Widget eli, Widget eli1) {
    // Forwards only the first widget and passes null for the other two.
    super.handleChange(px, null, null);
  }
}
