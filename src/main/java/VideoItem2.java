/*
 * Embeds a streamed video in a laid-out page as a widget whose box is sized from explicit
 * dimensions, the style, or the video's own size. activate creates the player on demand and starts
 * it when autoStart is set, and deactivate stops it and marks the item paused. layout computes the
 * video rectangle inside the widget's edges and pushes it to the player while video is showing.
 * paint draws the player's last error in red, or a green outline before the player exists or while
 * it starts. scheduleRepaint queues run through Display.callSerially so that the redraw happens on
 * the UI thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class VideoItem2 extends Widget implements Runnable {
    private String url;
    /**
     * Requested size, where -1 means take it from the style or the source video.
     */
    private int width2;
    private int height2;
    private boolean autoStart;
    private boolean looping;
    /**
     * True from a started playback until the next deactivate, so activate doesn't restart a
     * running player.
     */
    private boolean playing;
    /**
     * Set by deactivate and cleared by activate. While it is set, redraw requests and error text
     * are skipped.
     */
    private boolean paused;
    private RtspPlayer player;
    /**
     * Video rectangle in page coordinates, set by layout and read by paint and updateVideoRect.
     */
    private int videoX;
    private int videoY;
    private int videoWidth;
    private int videoHeight;

    public VideoItem2(BrowserPage page, Widget parent, Style style, boolean enabled, FormPart form, String url, int width, int height, boolean autoStart, boolean looping) {
        super(page, parent, style, enabled, form, false);
        this.url = url;
        this.width2 = width;
        this.height2 = height;
        this.autoStart = autoStart;
        this.looping = looping;
        this.registerWithManager();
    }

    /**
     * The player is created once, lazily, because either layout or activate can be the first
     * caller.
     */
    private void ensurePlayer() {
        if (this.player == null) {
            this.player = new RtspPlayer(this.url, super.manager.getDisplayable(), this);
        }

    }

    public final void activate() {
        this.paused = false;
        this.ensurePlayer();
        if (this.autoStart && !this.playing) {
            this.playing = true;
            this.player.startPlayback();
        }

    }

    public final void deactivate() {
        if (this.player != null) {
            this.paused = true;
            this.playing = false;
            this.player.stopPlayback();
            this.player.resetErrors();
        }

    }

    public final void run() {
        this.requestRedraw();
    }

    public final void layoutLine(FlowLine line) {
        this.layout(line.originX, line.cursorY, line.getMaxWidth(), line.indent, null);
        // The baseline sits at the bottom of the content box, above the padding, border and inset.
        this.baseline = super.height - this.paddingBottom - this.borderBottom - this.bottomInset;
        line.addItem(this, super.width, super.height, -1, true);
    }

    public final void layout(int left, int top, int availableWidth, int availableHeight, int[] extents) {
        super.layout(left, top, availableWidth, availableHeight, extents);
        // Unset insets arrive as Integer.MIN_VALUE and are treated as zero.
        if (this.rightInset == Integer.MIN_VALUE) {
            this.rightInset = 0;
        }

        if (this.leftInset == Integer.MIN_VALUE) {
            this.leftInset = 0;
        }

        this.ensurePlayer();
        int leftEdge = this.outerWidth();
        int rightEdge = this.outerHeight();
        int topEdge = this.outerTop();
        int bottomEdge = this.outerBottom();
        // Source dimensions are read only when looping is set and the player is running with
        // video.
        boolean showsVideo = this.looping && this.player.isPlaying() && this.player.hasVideo();
        int sourceWidth = -1;
        int sourceHeight = -1;
        if (showsVideo) {
            sourceWidth = this.player.videoWidth;
            sourceHeight = this.player.videoHeight;
            Application.logInfo(new StringBuffer().append("video playing: ").append(sourceWidth).append("x").append(sourceHeight).toString());
        }

        this.videoWidth = this.width2;
        this.videoHeight = this.height2;
        // Hidden items keep -1 here, so they end up with a zero or source-derived size.
        if (!this.hidden) {
            if (this.videoWidth == -1) {
                this.videoWidth = this.style.computeWidth(availableWidth - leftEdge - rightEdge);
            }

            if (this.videoHeight == -1) {
                this.videoHeight = this.style.computeHeight(availableHeight - topEdge - bottomEdge);
            }
        }

        // With both sizes unknown, the source size is used, or zero if it is unknown. With one
        // size unknown, it is scaled to keep the source aspect. For example, height 120 with a
        // 320x240 source gives width 160.
        if (this.videoWidth == -1 && this.videoHeight == -1) {
            if (sourceWidth <= 0 || sourceHeight <= 0) {
                this.videoWidth = 0;
                this.videoHeight = 0;
            } else {
                this.videoWidth = sourceWidth;
                this.videoHeight = sourceHeight;
            }
        } else if (this.videoWidth == -1) {
            if (sourceHeight > 0) {
                this.videoWidth = this.videoHeight * sourceWidth / sourceHeight;
            } else {
                this.videoWidth = 0;
            }
        } else if (this.videoHeight == -1) {
            if (sourceWidth > 0) {
                this.videoHeight = this.videoWidth * sourceHeight / sourceWidth;
            } else {
                this.videoHeight = 0;
            }
        }

        // The video origin is offset from the widget position by the left and top edges, and the
        // widget grows by all four edges around the video.
        this.videoX = super.x + leftEdge;
        this.videoY = super.y + topEdge;
        super.width = this.videoWidth + leftEdge + rightEdge;
        super.height = this.videoHeight + topEdge + bottomEdge;
        // The player is only repositioned while video shows and the rectangle has a nonzero area.
        if (showsVideo && this.videoWidth > 0 && this.videoHeight > 0) {
            this.updateVideoRect();
        }

    }

    public final void updateVideoRect() {
        if (this.player != null && this.player.isPlaying() && this.looping) {
            this.player.setVideoRect(this.videoX, this.applyParentOffset(this.videoY, true), this.videoWidth, this.videoHeight);
        }

    }

    public final void paint(Graphics g, Rect clip) {
        super.paint(g, clip);
        // Nothing extra is drawn for a zero-sized box.
        if (super.width != 0 && super.height != 0) {
            if (this.player != null && !this.player.isStarting()) {
                String error;
                // While not paused, the last error is wrapped to the video width and drawn line by
                // line in red, anchored top-left at the video origin.
                if (this.player.errorCount > 0 && !this.paused && (error = this.player.lastError) != null) {
                    Font font = this.style.getFont();
                    String[] lines = TextWrapper.wrap(error, font, this.videoWidth);
                    int lineY = this.videoY;
                    g.setFont(font);
                    g.setColor(16711680);

                    for(int i = 0; i < lines.length; ++i) {
                        g.drawString(lines[i], this.videoX, lineY, 20);
                        lineY += font.getHeight();
                    }
                }
            } else {
                // With no player yet, or while it is starting, a green placeholder frame is drawn
                // inside the edges.
                g.setColor(65280);
                int leftEdge = this.outerWidth();
                int topEdge = this.outerTop();
                g.drawRect(super.x + leftEdge, super.y + topEdge, super.width - leftEdge - this.outerHeight() - 1, super.height - topEdge - this.outerBottom() - 1);
            }

        }
    }

    /**
     * Visibility changes redraw only when the item isn't paused.
     */
    public final void onHide() {
        if (!this.paused) {
            this.requestRedraw();
        }

    }

    public final void scheduleRepaint() {
        if (!this.paused) {
            runOnUiThread(this);
        }

    }

    /**
     * callSerially runs the task later on the display's event thread, where run requests the
     * redraw.
     */
    private static void runOnUiThread(Runnable task) {
        Display.getDisplay(AbstractMidpScreen.getInstance().midlet).callSerially(task);
    }

    public final void onShow() {
        if (!this.paused) {
            this.requestRedraw();
        }

    }
}
