/*
 * A text-entry widget with two rendering paths. When the style type is 0 and the skin loads, it
 * draws through a skinned single-row item (shopPage); otherwise it uses a wrapping child container
 * that holds a text item. While active, either path can show a small case-mode label next to the
 * text, which showModeBar places during layout. setText, setContentHeight and setActive change
 * state and then call refresh, which lays the widget out again. refresh asks the manager to
 * refocus when the height changed and otherwise only redraws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputTextBox extends LayoutContainer {
	private TextItem2 textBar;
	private TextItem2 modeIndicator;
	public boolean multiTap;
	private RowItem shopPage; // null: regular
	
	private ExpandableGroup overlayField;
	private int caseMode;
	private boolean active;

	public static boolean enabled = true;
	
	public InputTextBox(final BrowserPage page,
			Style style, Style modeBarStyle, String text) {
		super(page, null, style, false, null, false);
		// multiTap is true for every style mode except 2.
		multiTap = style.getMode() != 2;
		modeIndicator = new TextItem2(page, this, modeBarStyle, false, null, caseLabel());
		if (style.getType() == 0) {
			try {
				// If any skin lookup or image load here throws IllegalArgumentException, the
				// skinned path is dropped and the style type becomes 1, so the regular container
				// path below is built instead.
				shopPage = new RowItem((TextStyle) SkinRegistry.getInstance().getSkin("page.shop"));
				shopPage.highlightColor = 0;
				RecordEntry sdaEntry = (RecordEntry) SkinRegistry.getInstance().getSkin("SDAtitle"); 
				Image titleImage = ImageCache.loadImage(sdaEntry.name);
				Image authorImage = ImageCache.loadImage(sdaEntry.author);
				shopPage.setIcons(titleImage, authorImage, sdaEntry.width, sdaEntry.height);
				shopPage.setText(text);
			}
			catch (IllegalArgumentException e) {
				shopPage = null;
				style.setType(1);
			}
		}
		
		if (shopPage == null) {
			// While active, the container lays out its text in the given width minus the
			// indicator's width, then puts the indicator at the right edge and widens itself back
			// by that width.
			overlayField = new ExpandableGroup(this.manager, this, this.style, null, false, true) {
				public final void layout(int w, int h, int h1, int h2, int[] aint) {
					if (active) {
						showModeBar(w, h, h1, h2);
						int barWidth = modeIndicator.width;
						int barHeight = modeIndicator.getHeight2();
						
						super.layout(w, h, h1 - barWidth, h2, aint);

						// Parameters are x, y and available width, in that order; e.g. x 10, width
						// 100, indicator 20 puts the indicator at 90 plus its left padding.
						modeIndicator.setX(w + h1 - barWidth + modeIndicator.getPaddingLeft());
						this.width += barWidth;

						int insetTop = this.outerTop();
                        int insetBottom = this.outerBottom();
						h2 = this.height - insetTop - insetBottom;
						// Centers the indicator vertically inside the container's height less its
						// outer top and bottom.
						modeIndicator.setY(h + insetTop + (h2 - barHeight) / 2);
					}
					else {
						super.layout(w, h, h1, h2, aint);
					}
				}
				
				public final void setY(int y) {
					if (active) {
						// The indicator is placed absolutely during layout, so moving the
						// container must shift it by the same delta.
						modeIndicator.moveY(y - this.y);
					}
					super.setY(y);
				}

				public final void paint(Graphics g, Rect clip) {
					super.paint(g, clip);
					if (active) {
						modeIndicator.paint(g, clip);
					}
				}
			};
			addChild(overlayField);
			
			textBar = new TextItem2(page, overlayField, style, true, null, text);
			overlayField.addChild(textBar);
		}
		registerWithManager();
	}
	
	public final int step(int key) {
		// Key 0 scrolls the skinned row and redraws; any other key goes to the container.
		if (key == 0) {
			shopPage.scroll();
			requestRedraw();
			return 0;
		}
		return super.step(key);
	}
	
	private void scheduleUpdate() {
		// While the skinned text still needs scrolling, registers this widget with the manager for
		// a callback after 500 with code 0, the key that step treats as a scroll tick; otherwise
		// asks the manager to refocus it.
		if (shopPage.needsScroll())
			manager.schedule(500, this, 0, false);
		else
			manager.onItemFocus(this);
	}
	
	public final void setText(String text) {
		if (shopPage != null) {
			shopPage.setText(text);
			scheduleUpdate();
			return;
		}

		textBar.setText(text);
		refresh();
	}

	public final void setContentHeight(int mode) {
		// Mode -1 means an empty label. While active, switching to -1 turns the indicator off.
		// While inactive, only the mode is stored and no layout happens.
		if (this.caseMode != mode) {
			this.caseMode = mode;
			if (active) {
				if (caseMode == -1) {
					active = false;
				}
				refresh();
			}
		}
	}
	
	public final void setActive(boolean active) {
		// Activation is ignored in mode -1, so the indicator is never shown with an empty label.
		if (this.caseMode == -1) {
			return;
		}

		if (this.active != active) {
			this.active = active;
			refresh();
		}
	}
	
	private void refresh() {
		// Layout is skipped until the manager's loadState reaches 2.
		if (manager.loadState < 2) {
			return;
		}
		
		int oldHeight = this.height;
		layout(this.x, this.y, this.width,
				manager.paddingBottom, null);
		// A height change can move the items that follow, so the manager is told; otherwise a
		// redraw is enough.
		if (oldHeight != height) {
			manager.onItemFocus(this);
		}
		else {
			requestRedraw();
		}
	}

	public final void propagateRefresh(Widget child, int action) {
		manager.onItemFocus(this);
	}

	private String caseLabel() {
		switch (caseMode) {
		case -1:
			return "";
		case 0:
			return "Abc";
		case 2:
			return "ABC";
		case 3:
			return "123";
		// Mode 1 and any unlisted value fall through to lowercase.
		default:
			return "abc";
		}
	}

    public final void layout(int w, int h, int h1, int h2, int[] aint) {
    		// In the skinned path, margins are zeroed, width is the given width and height comes
    		// from the row's bounds; aint[0] is zeroed only when an array is passed.
    		if (shopPage != null) {
    			this.x = w;
    			this.y = h;
    			this.marginLeft = this.marginTop = this.marginBottom = this.marginRight = 0;
    			if (aint != null)
    				aint[0] = 0;
    			shopPage.setBounds(w, h, h1);
    			Rect bounds = shopPage.bounds;
    			this.height = bounds.height;
    			this.width = h1;

    			if (active) {
    				showModeBar(w, h, h1, h2);
    				int modeWidth = this.modeIndicator.width;
    				int modeHeight = this.modeIndicator.getHeight2();
    				// The indicator sits 2 pixels in from the right of the given width, e.g. width
    				// 120 and indicator 30 give x 88, and is centered on the row's height.
    				this.modeIndicator.setX(h1 - modeWidth - 2);
    				this.modeIndicator.setY(h + (this.height - modeHeight) / 2);
    			}
    			scheduleUpdate();
    			return;
    		}
    	
        super.layout(w, h, h1, h2, aint);
    }

	private void showModeBar(int w, int h, int h1, int h2) {
		FlowLine barLine;
		// The label is set before the line layout, so the indicator's width matches the current
		// mode.
		String label = caseLabel();
		modeIndicator.setText(label);
		barLine = new FlowLine(w, h, h1, h2, 0, 0, 1);
		modeIndicator.layoutLine(barLine);
	}

	public final void paint(Graphics gfx, Rect clip) {
		// The static flag turns off painting for every instance at once.
		if (!enabled) {
			return;
		}
		if (shopPage != null) {
			Rect bounds = shopPage.bounds;
			// The row's y is synced to the widget's y before painting, since the widget may have
			// moved after layout.
			bounds.y = this.y;
			shopPage.paint(gfx);
			if (active) modeIndicator.paint(gfx, clip);
			return;
		}
		super.paint(gfx, clip);
	}
}
