/*
 * Shows one line of text with optional icons before it, inside the clip rectangle set from a
 * ConfigRecord. The constructor takes the font, alignment and start position from the record, and
 * paint draws the icons left to right followed by the text. The shown text comes from overrideText
 * first, then from text and subtitle; setFraction and setSubtitle change those strings between
 * paints.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelItem extends BaseWidget {
    public ConfigRecord record;
    public Font font;

    public String text = "";
    public String subtitle;
    private boolean updatable = true;
    public boolean appendSubtitle = true;
    public String overrideText;

    public Image[] icons;
    public int iconGap = 5;
    public int alignment = Graphics.LEFT;

    public LabelItem(final ConfigItem config, final int icon_count, final boolean updatable) {
        this.record = (ConfigRecord)config;
        this.font = AbstractMidpScreen.createFont(record.title);
        this.updatable = updatable;

        // Any label value other than "left" or "right" centres the text.
        if (record.label.equals("left")) {
            this.alignment = Graphics.LEFT;
        } else if (record.label.equals("right")) {
            this.alignment = Graphics.RIGHT;
        } else {
            this.alignment = Graphics.HCENTER;
        }

        // The clip starts with width 0 and the font's height; layout code elsewhere must widen it,
        // since centred and right-aligned text use r.width.
        this.clip = new Rect(record.startX, record.startY, 0, font.getHeight());

        icons = new Image[icon_count];
    }

    /**
     * Writes max before value. A negative value clears the text, a zero value with a zero max
     * clears it too, and a zero value with a nonzero max shows only max.
     */
    public final void setFraction(int value, int max) {
        if (value < 0) {
            text = "";
            return;
        } else if (value == 0 && max == 0) {
            text = "";
        } else if (value == 0) {
            text = AbstractMidpScreen.formatTime(max);
        } else {
            text = new StringBuffer(AbstractMidpScreen.formatTime(max)).append(" / ")
                 .append(AbstractMidpScreen.formatTime(value)).toString();
        }
    }

    public final void setIcon(final Image icon, final int i) {
        icons[i] = icon;
    }

    public final Image getIcon(final int i) {
        return icons[i];
    }

    /**
     * Returns the larger of the font height and the tallest icon, so a 24-pixel icon with a
     * 16-pixel font gives 24.
     */
    public final int getContentHeight() {
        int h = font.getHeight();

        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                h = Math.max(h, icons[i].getHeight());
            }
        }
        return h;
    }

    public final void paint(final Graphics g) {
        String txt = text;

        if (overrideText != null) {
            txt = overrideText;
        } else if (subtitle != null) {
            txt = appendSubtitle ? (txt + " " + subtitle) : subtitle;
        }

        int ax, ay;
        ax = ay = 0;

        Rect r = clip;
        ax += r.x; ay += r.y;

        // Icons are drawn only when there is text to show. Each icon is centred on the line
        // height: a 10-pixel icon with a 16-pixel font is drawn 3 pixels down. When the tallest
        // icon is taller, the text moves down instead.
        if (icons.length > 0 && txt.length() != 0) {
            int h = 0;
            int h1;
            int lh = font.getHeight();

            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != null) {
                    h1 = icons[i].getHeight();

                    if (h1 > h) {
                        h = h1;
                    }
                    int ayy = ay;
                    if (lh > h1) {
                        ayy += (lh - h1) / 2;
                    }
                    g.drawImage(icons[i], ax, ayy, Graphics.TOP | Graphics.LEFT);
                    ax += icons[i].getWidth() + iconGap;
                }
            }
            if (lh < h) {
                ay += (h - lh) / 2;
            }
        }
        if (txt.length() != 0) {
            g.setFont(font);
            g.setColor(record.depth);

            int tx;
            switch (alignment) {
                case Graphics.RIGHT: tx = r.x + r.width; break;
                // Centres between the end of the icons and the clip's right edge: with r.x 10,
                // width 100 and ax 40, tx is 40 + 70 / 2 = 75.
                case Graphics.HCENTER: tx = ax + (r.x + r.width - ax) / 2; break;
                default: tx = ax; break;
            }
            drawText(g, txt, tx, ay, Graphics.TOP | alignment);
        }
    }

    /**
     * Does nothing when the item was built with updatable false.
     */
    public final void setSubtitle(final String text, final boolean append) {
        if (updatable) {
            this.appendSubtitle = append;
            this.subtitle = text;
        }
    }
}
