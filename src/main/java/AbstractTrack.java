public abstract class AbstractTrack extends Widget implements Expandable {
    public           QueryForm owner;
    public String uri;
    public String title;
    public boolean  disabled;
    public boolean  selected;
    private char separator;
    public Object tag;

    public AbstractTrack(final BrowserPage page, final Widget parent, final Style st, final boolean allowFocus, final FormPart on, final QueryForm p, final String search, final String title, final boolean disabled, final char sep, boolean focus) {
       super(page, parent, st, allowFocus, on, focus);
       owner = p;
       uri = search;
       this.title = title;
       this.disabled = disabled;
       separator = sep;

       // A null title is stored as empty so callers can use it without null checks.
       if (this.title == null) this.title = "";
    }

    public abstract String[] listItems(final boolean force) throws EmptyInputException;

    public abstract void setUri(final String uri);

    public abstract boolean hasItems();

    /**
     * Applies the line position and adds this item to it.
     */
    public void layoutLine(final FlowLine d) {
       layout(d.originX, d.cursorY, d.getMaxWidth(), d.indent, null);
       afterPlay(d);
    }

    /**
     * Adds this item to the given line
     */
    public void afterPlay(final FlowLine lineBreak) {
       // baseline is recalculated before adding so the line sees the current height minus the
       // outer bottom.
       baseline = height - outerBottom();
       lineBreak.addItem(this, width, height, -1, true);
    }

    public final boolean isDisabled() {
       return disabled;
    }

    public final boolean isExpanded() {
       return selected;
    }

    /**
     * Changes the expanded state and refreshes the style on change.
     */
    public void setExpanded(final boolean value) {
       if (selected != value) {
          selected = value;
          // a link takes its focus style (SlotView) while it has the focus
          if (getStyleApplicator() != null) getStyleApplicator().fixedSize = value;
          refreshStyle();
       }
    }

    public void resetState() {
       if (!canStop()) return;

       super.manager.layout.selectEntry(this);
    }

    public static boolean canStop() {
       return true;
    }

    /**
     * Submits null to the owner form.
     */
    public final void detachOwner() {
       // The null is cast to Submission to choose that overload of submit.
       if (owner != null) owner.submit((Request) null);
    }

    public final char getMnemonic() {
       return separator;
    }
}
