/*
 * Shows a single image inside a browser page, either a static Image or an animated Component,
 * fetched through the page manager. Registering with the manager requests the load once. The
 * manager answers through setContent with type 5, which stores the content, records its natural
 * size and either redraws or detaches for a fresh layout. layout fits the content to the requested
 * or style-derived size and caches a scaled copy; paint then draws that copy, the drawable, a
 * placeholder frame, or a substitute item when loading produced nothing. Animated content is
 * driven by manager callbacks to step with command 0, and content changes and animation steps
 * share Widget.syncLock().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageField extends Widget {
    /**
     * Holds the load URL, replaced by its resolved form once a manager is present.
     */
    private String label;
    /**
     * Text handed to the TextItem2 that stands in when no image or drawable arrives.
     */
    private String url;
    /**
     * Bit flags: 1 means the load was requested, 2 means no content or scaling failed, and a set 4
     * stops setContent from detaching.
     */
    private int flags;
    private int requestedWidth;
    private int requestedHeight;
    private Image image;
    private Component drawable;
    /**
     * Natural content size; -1 until setContent receives an image or drawable.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    private Image scaledImage;
    private int offsetX;
    private int offsetY;
    /**
     * Size chosen by the last layout, or -1 before any layout; setContent compares it with the
     * natural size.
     */
    private int scaledWidth = -1;
    private int scaledHeight = -1;
    private Widget fallbackItem;
    /**
     * When non-null, this item takes over layout and painting for the field.
     */
    private Widget activeItem;

    public ImageField(BrowserPage page, Widget parent, Style style, boolean hidden, FormPart formPart, String url, String imageUrl, int width, int height) {
        super(page, parent, style, hidden, formPart, false);
        this.label = url;
        this.url = imageUrl;
        this.requestedWidth = width;
        this.requestedHeight = height;
        // Registration runs last, so a load it triggers sees the URL and size fields already set.
        this.registerWithManager();
    }

    public ImageField(BrowserPage page, Widget parent, Style style, boolean hidden, FormPart formPart, String url, String imageUrl, Widget fallbackItem) {
        super(page, parent, style, hidden, formPart, false);
        this.label = url;
        this.url = imageUrl;
        // -1 leaves both dimensions to the style or the image's own proportions.
        this.requestedWidth = -1;
        this.requestedHeight = -1;
        this.fallbackItem = fallbackItem;
        this.registerWithManager();
    }

    public final void registerWithManager() {
        super.registerWithManager();
        // Bit 1 makes sure the image is requested only once, even if registration is repeated
        // after a detach.
        if (super.manager != null && !this.hasFlag(1)) {
            this.setFlag(1, true);
            this.setLabel(this.label);
        }
    }

    private void setFlag(int flag, boolean value) {
        if (value) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    private boolean hasFlag(int flag) {
        if ((this.flags & flag) == flag) {
            return true;
        }
        return false;
    }

    private void setLabel(String label) {
        if (label != null && super.manager != null) {
            this.label = super.manager.resolveUrl(label);
            // The load is tagged with type 5, which setContent treats as this field's content; any
            // other type goes to the background.
            super.manager.loadImage(this, this.label, 5);
        }
    }

    public final void setContent(Image image, Component drawable, int type) {
        if (type != 5) {
            super.setBackground(image, drawable, type);
            return;
        }
        // Getting the same image again does nothing; getting the same drawable again only restarts
        // its animation.
        if (image != null && this.image == image) {
            return;
        }
        if (drawable != null && this.drawable == drawable) {
            if (super.manager != null) {
                this.startAnimation();
            }
            return;
        }
        boolean needsReload = false;
        // The old animation is cancelled under the shared lock so its timer cannot call
        // step with a drawable being replaced.
        synchronized (Widget.syncLock()) {
            // The pending animation callback of the old drawable is cancelled before it is
            // replaced.
            if (this.drawable != null && super.manager != null) {
                super.manager.cancelScheduled(this, 0);
            }
            this.image = image;
            this.drawable = drawable;
            this.scaledImage = null;
            // No content means loading failed or was cleared: bit 2 turns on the placeholder
            // cross, and a substitute item is chosen, preferring the fallback item over a text
            // item.
            if (this.image == null && this.drawable == null) {
                this.setFlag(2, true);
                needsReload = true;
                if (this.fallbackItem != null) {
                    this.activeItem = this.fallbackItem;
                } else if (this.url != null) {
                    this.activeItem = new TextItem2(super.manager, this, super.style, super.hidden, this.styleSource, this.url);
                }
            } else {
                this.setFlag(2, false);
                this.activeItem = null;
                if (this.image != null) {
                    this.imageWidth = this.image.getWidth();
                    this.imageHeight = this.image.getHeight();
                } else {
                    // For a Component, getLeft and getTop give its width and height.
                    this.imageWidth = this.drawable.getLeft();
                    this.imageHeight = this.drawable.getTop();
                }
                if (this.scaledWidth != -1 && this.scaledHeight != -1 &&
                    this.imageWidth == this.scaledWidth && this.imageHeight == this.scaledHeight) {
                    // When the last layout size equals the new natural size, the image is used
                    // unscaled and no relayout is needed.
                    this.scaledImage = this.image;
                } else {
                    needsReload = true;
                }
                if (this.drawable != null) {
                    this.startAnimation();
                }
            }
        }
        if (needsReload) {
            // A size change needs a new layout, so the field detaches unless bit 4 is set;
            // otherwise a plain redraw is enough.
            if (this.hasFlag(4)) {
                return;
            }
            this.detachFromManager();
        } else {
            this.requestRedraw();
        }
    }

    private void startAnimation() {
        // Only selectable drawables animate. select restarts them, and the first tick is scheduled
        // after the drawable's current delay, with command 0 for step.
        if (this.drawable.isSelectable()) {
            this.drawable.select();
            super.manager.schedule(this.drawable.getDepth(), this, 0, false);
        }
    }

    public final void layout(int x, int y, int availWidth, int availHeight, int[] sizes) {
        super.layout(x, y, availWidth, availHeight, sizes);
        // Integer.MIN_VALUE in an inset is treated as unset and becomes 0, so the size sums below
        // are not thrown off.
        if (this.rightInset == Integer.MIN_VALUE) {
            this.rightInset = 0;
        }
        if (this.leftInset == Integer.MIN_VALUE) {
            this.leftInset = 0;
        }
        // A substitute item does its own layout, and its geometry is copied so the field occupies
        // the same box.
        if (this.activeItem != null) {
            this.activeItem.layout(x, y, availWidth, availHeight, sizes);
            super.x = this.activeItem.x;
            super.y = this.activeItem.getIndent();
            super.width = this.activeItem.width;
            super.height = this.activeItem.getHeight2();
        } else {
            // In the sums below, outerWidth is added on the left and outerHeight on the right,
            // with outerTop above and outerBottom below.
            int outerWidth = this.outerWidth();
            int outerHeight = this.outerHeight();
            int outerTop = this.outerTop();
            int outerBottom = this.outerBottom();
            this.scaledWidth = this.requestedWidth;
            this.scaledHeight = this.requestedHeight;
            // Hidden fields skip style sizing, so only explicitly requested dimensions apply.
            if (!super.hidden) {
                if (this.scaledWidth == -1) {
                    this.scaledWidth = super.style.computeWidth(availWidth - outerWidth - outerHeight);
                }
                if (this.scaledHeight == -1) {
                    this.scaledHeight = super.style.computeHeight(availHeight - outerTop - outerBottom);
                }
            }
            // A missing dimension follows the content's aspect ratio. For example, a requested
            // width of 100 with a 200x50 image gives a height of 100*50/200 = 25. With no content,
            // a missing side falls back to 10.
            if (this.scaledWidth == -1 && this.scaledHeight == -1) {
                if (this.image != null || this.drawable != null) {
                    this.scaledWidth = this.imageWidth;
                    this.scaledHeight = this.imageHeight;
                } else {
                    this.scaledWidth = 10;
                    this.scaledHeight = 10;
                }
            } else if (this.scaledWidth == -1) {
                if (this.image == null && this.drawable == null) {
                    this.scaledWidth = 10;
                } else {
                    this.scaledWidth = this.scaledHeight * this.imageWidth / this.imageHeight;
                }
            } else if (this.scaledHeight == -1) {
                if (this.image != null || this.drawable != null) {
                    this.scaledHeight = this.scaledWidth * this.imageHeight / this.imageWidth;
                } else {
                    this.scaledHeight = 10;
                }
            }
            // Rescaling happens only when the chosen size differs from the natural size and the
            // cached copy does not already match it, so repeated layouts reuse one scaled image.
            if (this.image != null && (this.scaledWidth != this.imageWidth || this.scaledHeight != this.imageHeight)) {
                if (this.scaledImage == null || this.scaledImage.getWidth() != this.scaledWidth || this.scaledImage.getHeight() != this.scaledHeight) {
                    this.scaledImage = null;
                    try {
                        this.scaledImage = DataEvent.scaleImage(this.image, this.scaledWidth, this.scaledHeight, 0, false, false);
                    } catch (Throwable e) {
                        Application.reportException(5403, e);
                        this.scaledImage = null;
                        this.setFlag(2, true);
                    }
                }
            } else {
                // Drawables are never rescaled, so their box is forced back to their natural size.
                if (this.drawable != null) {
                    this.scaledWidth = this.imageWidth;
                    this.scaledHeight = this.imageHeight;
                }
                this.scaledImage = this.image;
            }
            this.offsetX = outerWidth;
            this.offsetY = outerTop;
            // The total box adds the outer spacing to the image, e.g. 2 + 100 + 3 wide for side
            // spacings of 2 and 3.
            super.width = outerWidth + this.scaledWidth + outerHeight;
            super.height = outerTop + this.scaledHeight + outerBottom;
        }
    }

    public final void layoutLine(FlowLine line) {
        if (this.activeItem != null) {
            this.activeItem.layoutLine(line);
            super.x = this.activeItem.x;
            super.y = this.activeItem.getIndent();
            super.width = this.activeItem.width;
            super.height = this.activeItem.getHeight2();
        } else {
            // The line's origin, current y and maximum width feed layout, with line.indent passed
            // as the available height; the baseline is the full height minus the bottom spacing.
            this.layout(line.originX, line.cursorY, line.getMaxWidth(), line.indent, null);
            this.baseline = super.height - this.outerBottom();
            line.addItem(this, super.width, super.height, -1, true);
        }
    }

    public final void paint(Graphics graphics, Rect clip) {
        if (this.activeItem != null) {
            this.activeItem.paint(graphics, clip);
        } else {
            super.paint(graphics, clip);
            int drawX = super.x + this.offsetX;
            int drawY = super.y + this.offsetY;
            if (this.scaledImage == null && this.drawable == null) {
                // placeholder frame: red with a cross when loading failed, green otherwise
                if (this.label != null) {
                    boolean selected = this.hasFlag(2);
                    graphics.setColor(selected ? 16711680 : 65280);
                    // The frame is drawn at the laid-out size, with the -1 keeping it inside that
                    // box.
                    graphics.drawRect(drawX, drawY, this.scaledWidth - 1, this.scaledHeight - 1);
                    if (selected) {
                        graphics.drawLine(drawX, drawY, drawX + this.scaledWidth - 1, drawY + this.scaledHeight - 1);
                        graphics.drawLine(drawX, drawY + this.scaledHeight - 1, drawX + this.scaledWidth - 1, drawY);
                    }
                }
            } else if (this.scaledImage != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX and drawY give the top-left
                // corner.
                graphics.drawRegion(this.scaledImage, 0, 0, this.scaledWidth, this.scaledHeight, 0, drawX, drawY, 20);
            } else {
                // The drawable paints from its own origin (0, 0) into the laid-out box.
                this.drawable.paint(graphics, 0, 0, this.scaledWidth, this.scaledHeight, drawX, drawY, clip);
            }
        }
    }

    /**
     * Command 0 is the animation tick scheduled by startAnimation. Under the shared lock,
     * isFocusable advances the drawable, which for MngImage means one frame; -1 is returned once
     * it reports no more frames. The delay is read before and after the advance, and the tick is
     * rescheduled only when the two differ. The field is redrawn after every advance.
     */
    public final int step(int command) {
        if (command == 0) {
            synchronized (syncLock()) {
                int oldDepth = this.drawable.getDepth();
                if (!this.drawable.isFocusable()) {
                    return -1;
                }
                int newDepth = this.drawable.getDepth();
                if (oldDepth != newDepth) {
                    super.manager.schedule(newDepth, this, 0, false);
                }
                this.requestRedraw();
                return 0;
            }
        }
        return super.step(command);
    }
}
