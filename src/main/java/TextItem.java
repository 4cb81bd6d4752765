/*
 * Single-line row that draws a CheckBox marker, whose selected flag is the bold state, followed by
 * text cut to fit with "...". When the text does not fit and the row's visible flag is set, paint
 * draws the full string clipped to the text area and shifted by scrollOffset. onShow advances that
 * offset 10 pixels per call and wraps it, and isFocusable resets it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends BaseWidget {
    private String text = null;
    private CheckBox textStyle = null;
    private Font font = null;
    private TextStyle itemStyle = null;
    private boolean truncated = false;
    private String displayText = null;
    private int textWidth = 0;
    private int scrollOffset = 0;
    private int clipLeft = 0;
    private int clipRight = 0;
    /**
     * Read from config once and shared by every instance; the constructor sets it before calling
     * setFont, which reads it.
     */
    private static Boolean fontSelectionEnabled = null;

    public final void setFont(Font font) {
        this.font = font;
        if (fontSelectionEnabled.booleanValue()) {
            textStyle.updateHeightFromFont(this.font);
        }
        // The marker's gap follows the font height.
        textStyle.gap = this.font.getHeight();
    }

    public final void setBold(boolean bold) {
        textStyle.selected = bold;
    }

    public final void toggleBold() {
        CheckBox checkBox = textStyle;
        // XOR with true flips the flag.
        checkBox.selected = true ^checkBox.selected;
    }

    public TextItem(TextStyle itemStyle, String string, boolean bold, int padding, boolean selectable, Settings settings) {
        super(padding);
        if (fontSelectionEnabled == null) {
            fontSelectionEnabled = Version.toBoolean(Application.getInstance().config.getBoolean("showFontSelection", false));
        }
        this.text = string;
        this.itemStyle = itemStyle;
        font = AbstractMidpScreen.createFont("mediumPlainFont");
        textStyle = new CheckBox(settings);
        setFont(font);
        textStyle.selected = bold;
        textStyle.round = selectable;
        // The row itself is always selectable; the selectable argument only sets the marker's
        // round flag.
        super.selectable = true;
        setEnabled(true);
    }

    /**
     * Takes one line height from bounds and sets the clip to that line; clipLeft and clipRight
     * bound the background bar drawn in paint.
     */
    public final void onLayout(Bounds bounds) {
        clipLeft = bounds.minWidth;
        clipRight = bounds.padX;
        textStyle.setPosition(bounds.left, bounds.cursor);
        int lineHeight = font.getHeight();
        clip = new Rect(bounds.left, bounds.cursor, bounds.right, lineHeight);
        bounds.advance(lineHeight);
        // receives -1 when the whole text fits on the line
        int[] overflow = new int[1];
        String[] truncatedLines = TextWrapper.wrap(text, font, getTextAreaWidth(), 1, "...", overflow);

        displayText = truncatedLines[0];
        // A cut line marks the row as truncated and keeps the full text width for the scrolling in
        // onShow.
        if (overflow[0] != -1) {
            truncated = true;
            textWidth = font.stringWidth(text);
        }
    }

    public final void paint(Graphics g) {
        // itemStyle.height holds a background colour here, with -1 meaning no background; "O" in
        // fontName selects a rounded outline instead of a filled bar.
        if (super.visible && itemStyle.height != -1) {
            Rect rect = clip;
            g.setColor(itemStyle.height);
            if (itemStyle.fontName.equals("O")) {
                int height1;
                g.drawRoundRect(-((height1 = font.getHeight()) / 2), rect.y, clipRight - itemStyle.tabSize + height1 / 2, rect.height + 1, height1, height1);
            } else {
                g.fillRect(clipLeft, rect.y, clipRight, font.getHeight());
            }
        }
        g.setFont(font);
        int fillColor = 0;
        // Text colour is itemStyle.width when the visible flag is set, itemStyle.edition when only
        // enabled, and otherwise a fixed colour.
        if (super.visible)
            fillColor = itemStyle.width;
        else if (enabled)
            fillColor = itemStyle.edition;
        else
            fillColor = 8421504;
        textStyle.paintAt(g, fillColor);
        g.setColor(fillColor);
        Rect rect = clip;
        // Text starts 4 pixels right of the marker, matching the width that getTextAreaWidth
        // subtracts.
        int textLeft = textStyle.clip.width + 4;
        int textX;
        if (truncated && super.visible) {
            textX = rect.x + textLeft;
            int saveX = g.getClipX();
            int saveY = g.getClipY();
            int saveW = g.getClipWidth();
            int saveH = g.getClipHeight();
            g.setClip(textX, rect.y, rect.width - textLeft, rect.height);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            drawText(g, text, textX - scrollOffset, rect.y, 20);
            // Restoring the saved clip keeps the narrowed clip from affecting later drawing.
            g.setClip(saveX, saveY, saveW, saveH);
        } else {
            drawText(g, displayText, rect.x + textLeft, rect.y, 20);
        }
    }

    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        textStyle.setVisible(visible);
    }

    public final boolean isBold() {
        return textStyle.selected;
    }

    public final boolean isFocusable() {
        scrollOffset = 0;
        return truncated;
    }

    /**
     * For example, a 200-pixel clip with a 12-pixel marker leaves 184 pixels.
     */
    private int getTextAreaWidth() {
        return this.clip.width - this.textStyle.clip.width - 4;
    }

    public final void onShow() {
        // Once the offset reaches the text width, it is pushed back by the text width plus the
        // area width. For example, a width of 300 and an area of 184 turn 300 into -184, so the
        // text re-enters from the right edge of the area.
        scrollOffset += 10;
        if (scrollOffset >= textWidth) {
            scrollOffset -= textWidth + getTextAreaWidth();
        }
    }
}
