import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page item with text wrapped over as many lines as its width needs, after an optional icon and
 * indent; paragraphs that start with "<B>" are bold, "<S>" small. A TextStyle2 gives the font, colour and
 * alignment; without one the page style's font and colours are used.
 */
public final class ActionItem extends BaseWidget {
	public String text;
	/** Most lines to show, the last one ending in "..."; -1 means no limit, 0 hides the text. */
	public int lines = -1;
	public int alignment = Graphics.LEFT;
	/** 2 keeps the text on one line, cut with "..." (list rows). */
	public int layoutMode = 0;
	/** When focused, the row gets the style's highlight background. */
	public boolean highlightable = false;
	/** The item stretches down to the bottom of the bounds, its text centred in that height. */
	public boolean expanded = false;

	private final TextStyle style;
	private final TextStyle2 textStyle;
	private final Font font;
	private final Font boldFont;
	private ImageSprite icon;
	private int indent;
	private String[] wrapped = new String[0];
	private Font[] lineFonts = new Font[0];
	private int textWidth;
	private int textTop;

	public ActionItem(TextStyle style, String text) {
		// The flags value -3 is what the other constructor also passes to BaseWidget when it has
		// no flags of its own.
		this(style, text, -3);
	}

	public ActionItem(TextStyle style, String text, int flags) {
		super(flags);
		this.style = style;
		this.textStyle = null;
		this.font = AbstractMidpScreen.createFont(style.title);
		this.boldFont = boldOf(font);
		setText(text);
	}

	public ActionItem(TextStyle style, TextStyle2 textStyle, String text) {
		super(-3);
		this.style = style;
		this.textStyle = textStyle;
		if (textStyle != null) {
			this.font = AbstractMidpScreen.createFont(textStyle.fontFace);
			this.alignment = textStyle.getAlignment();
		} else {
			this.font = AbstractMidpScreen.createFont(style.title);
		}
		this.boldFont = boldOf(font);
		selectable = false;
		setText(text);
	}

	private static Font boldOf(Font font) {
		return Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());
	}

	public final void setText(String text) {
		this.text = text != null ? text : "";
	}

	public final boolean isEmpty() {
		return text.length() == 0;
	}

	public final void setIcon(ImageSprite icon) {
		this.icon = icon;
	}

	/** Pixels left free before the icon and the text. */
	public final void setIndent(int indent) {
		this.indent = indent;
	}

	public final int getIndent() {
		return indent;
	}

	/** Marks the item as the current one, as focus does. */
	public final void setActive(boolean active) {
		// Here visible marks the focused item, and the icon follows it through setVisible.
		setVisible(active);
	}

	public final void setVisible(boolean visible) {
		super.setVisible(visible);
		if (icon != null) {
			icon.setVisible(visible);
		}
	}

	/** Lifts the line limit set by an earlier fitting. */
	public final void reset() {
		lines = -1;
	}

	public final int getLines() {
		return wrapped.length;
	}

	/** Width taken from the item's left edge to the end of its widest line. */
	public final int getHeight2() {
		return textWidth;
	}

	public final boolean fitsWidth() {
		return clip == null || textWidth >= clip.width;
	}

	public final void onLayout(Bounds bounds) {
		layout(bounds, 0);
	}

	/** Lays the item out at the cursor, indent pixels in from the left, and moves the cursor below it. */
	public final void layout(Bounds bounds, int indent) {
		// With expanded, the item reaches down to top + bottom. For example, top 20, bottom 300
		// and cursor 120 give a minimum height of 200.
		int minHeight = expanded ? bounds.top + bounds.bottom - bounds.cursor : 0;
		place(bounds.left + indent, bounds.cursor, bounds.right - indent, minHeight);
		// The cursor moves by the height place chose, which can be set by the icon or by the
		// expanded minimum, not just the text.
		bounds.advance(clip.height);
	}

	/** Wraps the text again in the place it has, after a setText. */
	public final void refreshLayout() {
		if (clip != null) {
			// Only an expanded item keeps its laid-out height as a minimum; any other item shrinks
			// or grows to its new text.
			place(clip.x, clip.y, clip.width, expanded ? clip.height : 0);
		}
	}

	private void place(int x, int y, int width, int minHeight) {
		int iconWidth = icon != null ? icon.getWidth() : 0;
		// There is a 4-pixel gap after the icon, and paint adds the same gap. With width 176,
		// indent 8 and a 16-pixel icon, the text wraps to 148.
		int iconSpace = iconWidth > 0 ? iconWidth + 4 : 0;
		wrap(width - indent - iconSpace);
		int widest = 0;
		int textHeight = 0;
		for (int i = 0; i < wrapped.length; i++) {
			Font f = lineFonts[i];
			widest = Math.max(widest, f.stringWidth(wrapped[i]));
			textHeight += f.getHeight();
		}
		textWidth = indent + iconSpace + widest;
		int height = textHeight;
		if (lines != 0 && iconWidth > 0) {
			height = Math.max(height, icon.getHeight());
		}
		height = Math.max(height, minHeight);
		// This centres the text block. For example, a height of 40 with 24 pixels of text gives
		// textTop 8.
		textTop = (height - textHeight) / 2;
		clip = new Rect(x, y, width, height);
		if (iconWidth > 0) {
			icon.setPosition(x + indent, y + (height - icon.getHeight()) / 2);
		}
	}

	/**
	 * Wraps each '\n'-separated paragraph on its own; a paragraph that starts with "<B>" is set in
	 * bold. When the line limit cuts the text, the last line shown ends with "...".
	 */
	private void wrap(int width) {
		Vector out = new Vector();
		Vector outFonts = new Vector();
		// 0 hides all text, layoutMode 2 forces one line whatever lines says, and -1 means no
		// limit.
		int max = lines == 0 ? 0 : layoutMode == 2 ? 1 : lines;
		Vector paragraphs = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf('\n', start)) != -1) {
			paragraphs.addElement(text.substring(start, end));
			start = end + 1;
		}
		// A text ending in '\n' gets no empty last paragraph, and an empty text gives no lines.
		if (start < text.length()) {
			paragraphs.addElement(text.substring(start));
		}
		int count = paragraphs.size();
		for (int k = 0; k < count && max != 0 && (max == -1 || out.size() < max); k++) {
			String p = (String) paragraphs.elementAt(k);
			boolean isBold = p.startsWith("<B>");
			boolean isSmall = p.startsWith("<S>");
			if (isBold || isSmall) {
				p = p.substring(3);
			}
			// "<S>" keeps the face and style of the font, only at small size.
			Font f = isBold ? boldFont : isSmall ? Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL) : font;
			int limit = max == -1 ? -1 : max - out.size();
			// An empty paragraph still takes one line, so blank lines keep their height.
			String[] w = p.length() == 0 ? new String[] { "" } : TextWrapper.wrap(p, f, width, limit, "...", null);
			// The rest of the text is joined onto the last allowed line and wrapped to one line,
			// so that line ends in "..." rather than looking complete.
			if (limit != -1 && w.length == limit && k + 1 < count) {
				// The limit falls at the end of this paragraph while more text follows.
				StringBuffer rest = new StringBuffer(w[w.length - 1]);
				for (int j = k + 1; j < count; j++) {
					String next = (String) paragraphs.elementAt(j);
					rest.append(' ').append(next.startsWith("<B>") ? next.substring(3) : next);
				}
				String[] last = TextWrapper.wrap(rest.toString(), f, width, 1, "...", null);
				if (last.length > 0) {
					w[w.length - 1] = last[0];
				}
			}
			for (int i = 0; i < w.length; i++) {
				out.addElement(w[i]);
				outFonts.addElement(f);
			}
		}
		wrapped = new String[out.size()];
		out.copyInto(wrapped);
		lineFonts = new Font[wrapped.length];
		outFonts.copyInto(lineFonts);
	}

	public final void paint(Graphics g) {
		Rect r = clip;
		// Nothing is drawn before the first layout.
		if (g == null || r == null || !active) {
			return;
		}
		// style.height is used as the highlight colour; -1 means no highlight.
		if (visible && highlightable && style.height != -1) {
			g.setColor(style.height);
			g.fillRect(r.x, r.y, r.width, r.height);
		}
		int iconWidth = 0;
		if (icon != null && (iconWidth = icon.getWidth()) > 0) {
			if (icon.clip != null) {
				icon.paint(g);
			}
			iconWidth += 4;
		}
		// A focused item without a TextStyle2 uses style.width as its colour; otherwise disabled
		// items are grey.
		if (visible && textStyle == null) {
			g.setColor(style.width);
		} else if (!enabled) {
			g.setColor(0x808080);
		} else {
			g.setColor(textStyle != null ? textStyle.fontStyle : style.edition);
		}
		int left = r.x + indent + iconWidth;
		int width = r.width - indent - iconWidth;
		// The x anchor depends on the alignment: the middle of the text area for HCENTER, its
		// right edge for RIGHT.
		int x = alignment == Graphics.HCENTER ? left + width / 2 : alignment == Graphics.RIGHT ? left + width : left;
		int y = r.y + textTop;
		for (int i = 0; i < wrapped.length; i++) {
			Font f = lineFonts[i];
			g.setFont(f);
			drawText(g, wrapped[i], x, y, Graphics.TOP | alignment);
			y += f.getHeight();
		}
	}
}
