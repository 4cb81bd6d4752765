import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A CSS rule (with its selector) or the computed style of an element. Declarations are kept by
 * property name, already parsed: colours as Integer (-2 transparent), lengths as int[] {value in
 * hundredths, unit}, keywords as Integer index into their list, urls and strings as String, the
 * background position as FlagsBase. Getters resolve them for layout and painting; an unset
 * property gives its default.
 */
public final class Style {
	/**
	 * Value types of properties; they choose how put parses a value.
	 */
	private static final int COLOR = 0, LENGTH = 1, KEYWORD = 2, STRING = 3, URL = 4, INTEGER = 5;
	/**
	 * Units in int[] lengths; an AUTO length has value 0.
	 */
	private static final int PX = 0, PERCENT = 1, EM = 2, AUTO = 3;
	private static final String[] SIDES = { "top", "right", "bottom", "left" };
	private static final String[] BORDER_STYLES = { "none", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset" };
	private static final String[] FONT_SIZES = { "xx-small", "x-small", "small", "smaller", "medium", "large", "larger", "x-large", "xx-large" };
	private static final String[] COLOR_NAMES = { "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
			"green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange" };
	/**
	 * Same order as COLOR_NAMES: the index maps a name to its value.
	 */
	private static final int[] COLOR_VALUES = { 0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF,
			0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF, 0xFFA500 };
	// property name -> Integer type, and keyword property name -> its keywords
	private static final Hashtable types = new Hashtable(), keywords = new Hashtable();
	// properties a child takes over from its parent (copyFrom)
	private static final Vector inherited = new Vector();
	// face/style/size -> Font, shared by all styles until clearCache()
	private static final Hashtable fonts = new Hashtable();
	/**
	 * Guarded by the fonts lock, as the constructor shows.
	 */
	private static int nextId;

	public CssSelector selector;
	public final int id;
	private final Hashtable values = new Hashtable();
	private Font font;

	static {
		String[] inh = { "color", "font-size", "font-weight", "font-style", "font-family", "text-align", "text-indent",
				"text-decoration", "list-style-type", "list-style-position", "list-style-image", "scrollbar-border-color",
				"scrollbar-track-color", "scrollbar-face-color", "scrollbar-width", "scrollbar-margin", "scroll-step" };
		for (int i = 0; i < inh.length; i++)
			inherited.addElement(inh[i]);
		define(COLOR, new String[] { "color", "background-color", "scrollbar-border-color", "scrollbar-track-color", "scrollbar-face-color" });
		define(LENGTH, new String[] { "width", "height", "min-height", "left", "right", "top", "bottom", "text-indent",
				"scrollbar-width", "scrollbar-margin", "scroll-step" });
		define(URL, new String[] { "background-image", "list-style-image" });
		define(STRING, new String[] { "-wap-input-format" });
		define(INTEGER, new String[] { "z-index", "-wap-marquee-loop" });
		for (int i = 0; i < 4; i++) {
			define(LENGTH, new String[] { "margin-" + SIDES[i], "padding-" + SIDES[i], "border-" + SIDES[i] + "-width" });
			define(COLOR, new String[] { "border-" + SIDES[i] + "-color" });
			// All four sides share one array, so their indexes mean the same.
			keywords.put("border-" + SIDES[i] + "-style", BORDER_STYLES);
		}
		keywords.put("background-repeat", new String[] { "repeat", "repeat-x", "repeat-y", "no-repeat" });
		keywords.put("background-attachment", new String[] { "scroll", "fixed" });
		keywords.put("font-weight", new String[] { "normal", "bold", "bolder", "lighter" });
		keywords.put("font-style", new String[] { "normal", "italic", "oblique" });
		keywords.put("font-size", FONT_SIZES);
		keywords.put("text-decoration", new String[] { "none", "underline", "overline", "line-through" });
		keywords.put("text-align", new String[] { "left", "right", "center", "justify" });
		keywords.put("vertical-align", new String[] { "baseline", "top", "bottom", "middle", "text-top", "text-bottom" });
		keywords.put("display", new String[] { "block", "inline", "list-item", "inline-block", "table-cell", "none", "-wap-marquee" });
		keywords.put("list-style-type", new String[] { "disc", "circle", "square", "decimal", "lower-roman", "upper-roman",
				"lower-alpha", "upper-alpha", "none" });
		keywords.put("list-style-position", new String[] { "outside", "inside" });
		keywords.put("-wap-marquee-speed", new String[] { "slow", "normal", "fast" });
		keywords.put("-wap-input-required", new String[] { "false", "true" });
		keywords.put("title-type", new String[] { "image", "text" });
		keywords.put("input-mode", new String[] { "auto", "multitap", "none" });
		Enumeration en = keywords.keys();
		while (en.hasMoreElements())
			types.put(en.nextElement(), new Integer(KEYWORD));
	}

	private static void define(int type, String[] names) {
		for (int i = 0; i < names.length; i++)
			types.put(names[i], new Integer(type));
	}

	public Style(CssSelector selector) {
		this.selector = selector;
		synchronized (fonts) {
			// The lock keeps ids unique when styles are made on several threads.
			id = ++nextId;
		}
	}

	public static void clearCache() {
		// Styles that already hold a font keep it; only new lookups make fonts anew.
		fonts.clear();
	}

	/**
	 * Rank of a rule among the matches of an element: its selector's specificity (0 for "*").
	 */
	public final int getPriority() {
		return selector != null ? selector.getSpecificity() : 0;
	}

	/**
	 * Takes over every property the other style sets.
	 */
	public final void merge(Style other) {
		// Later merges win: a property set twice keeps the last value.
		apply(other.values);
	}

	/**
	 * Takes over the inherited properties of a parent's style.
	 */
	public final void copyFrom(Style parent) {
		for (int i = 0, n = inherited.size(); i < n; i++) {
			Object key = inherited.elementAt(i), value;
			if ((value = parent.values.get(key)) != null)
				values.put(key, value);
		}
		// Reset, because font properties may have changed.
		font = null;
	}

	/**
	 * Sets the declarations of a table made by parse().
	 */
	public final void apply(Hashtable declarations) {
		Enumeration en = declarations.keys();
		while (en.hasMoreElements()) {
			Object key = en.nextElement();
			values.put(key, declarations.get(key));
		}
		font = null;
	}

	/**
	 * Applies a declaration block such as an element's style attribute; url() values are taken
	 * relative to baseUrl.
	 */
	public final void applyUrl(String declarations, String baseUrl) {
		apply(parse(null, declarations.toCharArray(), baseUrl));
	}

	/**
	 * Parses "name: value; ..." into the table (a new one for null). Shorthands are spread over
	 * their properties; unknown properties and values that do not parse are left out.
	 */
	public static Hashtable parse(Hashtable into, char[] text, String baseUrl) {
		if (into == null)
			into = new Hashtable();
		int pos = 0, len = text.length;
		while (pos < len) {
			// A ';' inside quotes or parentheses does not end a declaration, so url("a;b") stays
			// whole.
			int end = pos, depth = 0;
			char quote = 0;
			for (; end < len; end++) {
				char c = text[end];
				if (quote != 0) {
					if (c == quote)
						quote = 0;
				} else if (c == '"' || c == '\'')
					quote = c;
				else if (c == '(')
					depth++;
				else if (c == ')')
					depth--;
				else if (c == ';' && depth <= 0)
					break;
			}
			String decl = new String(text, pos, end - pos);
			// The last declaration may lack its ';': end is then len.
			pos = end + 1;
			int colon;
			if ((colon = decl.indexOf(':')) == -1)
				continue;
			String name = decl.substring(0, colon).trim().toLowerCase(), value = decl.substring(colon + 1).trim();
			int bang;
			// "!important" is dropped, and the declaration is kept with normal weight.
			if ((bang = value.indexOf("!important")) != -1)
				value = value.substring(0, bang).trim();
			if (value.length() > 0)
				parseDeclaration(into, name, value, baseUrl);
		}
		return into;
	}

	private static void parseDeclaration(Hashtable into, String name, String value, String baseUrl) {
		String[] parts = split(value);
		if (name.equals("margin") || name.equals("padding")) {
			setSides(into, name + "-", "", parts, baseUrl);
		} else if (name.equals("border-width") || name.equals("border-style") || name.equals("border-color")) {
			// substring(6) leaves "-width", "-style" or "-color", which goes after each side.
			setSides(into, "border-", name.substring(6), parts, baseUrl);
		} else if (name.equals("border")) {
			for (int i = 0; i < 4; i++)
				setBorder(into, "border-" + SIDES[i] + "-", parts, baseUrl);
		} else if (name.startsWith("border-") && types.get(name + "-width") != null) {
			setBorder(into, name + "-", parts, baseUrl);
		} else if (name.equals("background")) {
			// Each part is tried as colour, image, repeat, attachment and then position. A
			// position that took two parts makes i skip the second.
			for (int i = 0; i < parts.length; i++)
				if (!put(into, "background-color", parts[i], baseUrl) && !put(into, "background-image", parts[i], baseUrl)
						&& !put(into, "background-repeat", parts[i], baseUrl) && !put(into, "background-attachment", parts[i], baseUrl)
						&& parsePosition(into, parts, i) && i + 1 < parts.length && parsePositionValue(parts[i + 1]) != null)
					i++;
		} else if (name.equals("background-position")) {
			parsePosition(into, parts, 0);
		} else if (name.equals("list-style")) {
			for (int i = 0; i < parts.length; i++)
				if (!put(into, "list-style-type", parts[i], baseUrl) && !put(into, "list-style-position", parts[i], baseUrl))
					put(into, "list-style-image", parts[i], baseUrl);
		} else if (name.equals("font")) {
			// style and weight keywords, then the size, then the family
			for (int i = 0; i < parts.length; i++)
				if (!put(into, "font-style", parts[i], baseUrl) && !put(into, "font-weight", parts[i], baseUrl)
						&& !parts[i].equals("normal")) {
					String size = parts[i];
					int slash;
					if ((slash = size.indexOf('/')) != -1)
						size = size.substring(0, slash);
					// A line height after '/' is dropped: "12px/1.5" gives font-size 12px.
					put(into, "font-size", size, baseUrl);
					if (i + 1 < parts.length)
						into.put("font-family", value.substring(value.indexOf(parts[i + 1])));
					break;
				}
		} else if (name.equals("font-family")) {
			into.put(name, value);
		} else {
			put(into, name, value, baseUrl);
		}
	}

	/**
	 * One to four values for top, right, bottom and left, as in CSS.
	 */
	private static void setSides(Hashtable into, String prefix, String suffix, String[] parts, String baseUrl) {
		// More than four values leave every side unset.
		if (parts.length == 0 || parts.length > 4)
			return;
		for (int i = 0; i < 4; i++) {
			// The CSS pattern: two values are vertical then horizontal; with three, left takes the
			// second, so "1px 2px 3px" gives left 2px.
			int k = (parts.length == 1) ? 0 : (parts.length == 2) ? i % 2 : (parts.length == 3) ? ((i == 3) ? 1 : i) : i;
			put(into, prefix + SIDES[i] + suffix, parts[k], baseUrl);
		}
	}

	private static void setBorder(Hashtable into, String prefix, String[] parts, String baseUrl) {
		// Style is tried first, so "none" counts as a style; then width, then colour.
		for (int i = 0; i < parts.length; i++)
			if (!put(into, prefix + "style", parts[i], baseUrl) && !put(into, prefix + "width", parts[i], baseUrl))
				put(into, prefix + "color", parts[i], baseUrl);
	}

	/**
	 * Reads one or two position values from parts[i]; a single one centres the other axis.
	 * Returns false when parts[i] is no position.
	 */
	private static boolean parsePosition(Hashtable into, String[] parts, int i) {
		int[] x = parsePositionValue(parts[i]), y;
		if (x == null)
			return false;
		if (i + 1 < parts.length && (y = parsePositionValue(parts[i + 1])) != null) {
			// "top left" names the vertical position first
			if (parts[i].equals("top") || parts[i].equals("bottom") || parts[i + 1].equals("left") || parts[i + 1].equals("right")) {
				int[] t = x;
				x = y;
				y = t;
			}
		} else {
			// 5000 is 50% in hundredths; "bottom" alone gives x 50%, y 100%.
			y = new int[] { 5000, PERCENT };
			if (parts[i].equals("top") || parts[i].equals("bottom")) {
				y = x;
				x = new int[] { 5000, PERCENT };
			}
		}
		into.put("background-position", new FlagsBase(x, y));
		return true;
	}

	/**
	 * Keywords as percentages in hundredths: 0, 5000 or 10000.
	 */
	private static int[] parsePositionValue(String s) {
		if (s.equals("left") || s.equals("top"))
			return new int[] { 0, PERCENT };
		if (s.equals("center"))
			return new int[] { 5000, PERCENT };
		if (s.equals("right") || s.equals("bottom"))
			return new int[] { 10000, PERCENT };
		return parseLength(s);
	}

	/**
	 * Stores value under name when it parses for that property's type; returns whether it did.
	 */
	private static boolean put(Hashtable into, String name, String value, String baseUrl) {
		Integer type = (Integer) types.get(name);
		if (type == null)
			return false;
		Object parsed = null;
		// The lower-case value serves every type but STRING and URL, which keep the case of the
		// text.
		String lower = value.toLowerCase();
		switch (type.intValue()) {
		case COLOR:
			parsed = parseColor(lower);
			break;
		case LENGTH:
			parsed = parseLength(lower);
			break;
		case KEYWORD:
			String[] list = (String[]) keywords.get(name);
			for (int i = 0; i < list.length; i++)
				if (list[i].equals(lower))
					parsed = new Integer(i);
			// numeric font weights
			if (parsed == null && name.equals("font-weight") && lower.length() == 3 && Character.isDigit(lower.charAt(0)))
				parsed = new Integer(lower.charAt(0) >= '6' ? 1 : 0);
			// font sizes given as a length
			if (parsed == null && name.equals("font-size"))
				parsed = parseLength(lower);
			break;
		case STRING:
			parsed = unquote(value);
			break;
		case URL:
			if (lower.equals("none"))
				parsed = "";
			else if (lower.startsWith("url(") && value.endsWith(")"))
				parsed = HtmlPage.resolve(unquote(value.substring(4, value.length() - 1).trim()), baseUrl, baseUrl);
			break;
		case INTEGER:
			if (lower.equals("infinite"))
				parsed = new Integer(-1);
			else
				try {
					parsed = new Integer(Integer.parseInt(lower));
				} catch (NumberFormatException e) {
					// not a number: the declaration is dropped
				}
			break;
		}
		if (parsed == null)
			return false;
		into.put(name, parsed);
		return true;
	}

	private static String unquote(String s) {
		int n = s.length();
		if (n >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(n - 1) == s.charAt(0))
			return s.substring(1, n - 1);
		return s;
	}

	/**
	 * Splits a value at whitespace outside quotes and parentheses, e.g. "1px solid rgb(0, 0, 0)"
	 * into three parts.
	 */
	private static String[] split(String value) {
		Vector parts = new Vector();
		int depth = 0, start = -1;
		char quote = 0;
		for (int i = 0, n = value.length(); i <= n; i++) {
			// A space after the end flushes the last part.
			char c = (i < n) ? value.charAt(i) : ' ';
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'')
				quote = c;
			else if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			if (StyleSheet.isWhitespace(c) && quote == 0 && depth <= 0) {
				if (start != -1)
					parts.addElement(value.substring(start, i));
				start = -1;
			} else if (start == -1)
				start = i;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * "#rgb", "#rrggbb", "rgb(r, g, b)", a colour name or "transparent" (-2); null otherwise.
	 */
	private static Integer parseColor(String s) {
		try {
			if (s.startsWith("#")) {
				if (s.length() == 4) {
					int v = Integer.parseInt(s.substring(1), 16);
					// Each digit is doubled: 0xABC gives 0xAABBCC.
					return new Integer(((v & 0xF00) * 0x1100) | ((v & 0xF0) * 0x110) | ((v & 0xF) * 0x11));
				}
				if (s.length() == 7)
					return new Integer(Integer.parseInt(s.substring(1), 16));
				return null;
			}
			if (s.startsWith("rgb(") && s.endsWith(")")) {
				int rgb = 0, start = 4;
				for (int i = 0; i < 3; i++) {
					// A missing comma makes substring throw, and the catch gives null.
					int end = (i < 2) ? s.indexOf(',', start) : s.length() - 1;
					String part = s.substring(start, end).trim();
					// Percentages scale to 255 and values are clamped: "50%" gives 127, "300"
					// gives 255.
					int v = part.endsWith("%") ? Integer.parseInt(part.substring(0, part.length() - 1).trim()) * 255 / 100
							: Integer.parseInt(part);
					rgb = (rgb << 8) | Math.max(0, Math.min(255, v));
					start = end + 1;
				}
				return new Integer(rgb);
			}
		} catch (RuntimeException e) {
			return null;
		}
		if (s.equals("transparent"))
			return new Integer(-2);
		for (int i = 0; i < COLOR_NAMES.length; i++)
			if (COLOR_NAMES[i].equals(s))
				return new Integer(COLOR_VALUES[i]);
		return null;
	}

	/**
	 * "auto", a number with px, pt, em or % (hundredths are kept), or the border widths thin (1),
	 * medium (2) and thick (4); null otherwise.
	 */
	private static int[] parseLength(String s) {
		if (s.equals("auto"))
			return new int[] { 0, AUTO };
		if (s.equals("thin"))
			return new int[] { 100, PX };
		if (s.equals("medium"))
			return new int[] { 200, PX };
		if (s.equals("thick"))
			return new int[] { 400, PX };
		// value is kept in hundredths: "1.25em" gives {125, EM} and "12px" gives {1200, PX}.
		int i = 0, n = s.length(), value = 0, scale = 100;
		boolean negative = false, digits = false;
		if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+'))
			negative = s.charAt(i++) == '-';
		for (; i < n && Character.isDigit(s.charAt(i)); i++, digits = true)
			value = value * 10 + (s.charAt(i) - '0');
		value *= 100;
		if (i < n && s.charAt(i) == '.')
			for (i++; i < n && Character.isDigit(s.charAt(i)); i++, digits = true)
				if ((scale /= 10) > 0)
					value += (s.charAt(i) - '0') * scale;
		if (!digits)
			return null;
		if (negative)
			value = -value;
		String unit = s.substring(i);
		if (unit.equals("%"))
			return new int[] { value, PERCENT };
		if (unit.equals("em"))
			return new int[] { value, EM };
		// pt and a bare number count as px.
		if (unit.equals("px") || unit.equals("pt") || (unit.length() == 0))
			return new int[] { value, PX };
		return null;
	}

	/**
	 * A length in pixels: percentages of base, em of this style's font height, auto as given.
	 */
	private int resolve(int[] length, int base, int auto) {
		// Percent against base in hundredths: 50% of 200 gives 200 * 5000 / 10000 = 100. px
		// truncates: 1.5px gives 1.
		switch (length[1]) {
		case PERCENT:
			return base * length[0] / 10000;
		case EM:
			// Uses this style's own font: 1.5em with a 16 pixel font gives 24.
			return getFont().getHeight() * length[0] / 100;
		case AUTO:
			return auto;
		default:
			return length[0] / 100;
		}
	}

	private int length(String name, int base, int unset, int auto) {
		int[] length = (int[]) values.get(name);
		return (length != null) ? resolve(length, base, auto) : unset;
	}

	/**
	 * Colours and integers are stored as Integer too, so their getters read them through here. An
	 * int[] font size gives unset.
	 */
	private int keyword(String name, int unset) {
		Object value = values.get(name);
		return (value instanceof Integer) ? ((Integer) value).intValue() : unset;
	}

	private String url(String name) {
		String url = (String) values.get(name);
		// "" from "none" gives null, like an unset url.
		return (url != null && url.length() > 0) ? url : null;
	}

	// margins: Integer.MIN_VALUE for auto

	public final int getMarginTop(int height) {
		return length("margin-top", height, 0, Integer.MIN_VALUE);
	}

	public final int getMarginRight(int width) {
		return length("margin-right", width, 0, Integer.MIN_VALUE);
	}

	public final int getMarginBottom(int height) {
		return length("margin-bottom", height, 0, Integer.MIN_VALUE);
	}

	public final int getMarginLeft(int width) {
		return length("margin-left", width, 0, Integer.MIN_VALUE);
	}

	public final int getPaddingTop(int height) {
		return length("padding-top", height, 0, 0);
	}

	public final int getPaddingRight(int width) {
		return length("padding-right", width, 0, 0);
	}

	public final int getPaddingBottom(int height) {
		return length("padding-bottom", height, 0, 0);
	}

	public final int getPaddingLeft(int width) {
		return length("padding-left", width, 0, 0);
	}

	// border line types: 0 none, 1 dotted, 2 dashed, 3 solid, 4 double, 5 groove, 6 ridge, 7 inset, 8 outset

	public final int getTopFlag() {
		return keyword("border-top-style", 0);
	}

	public final int getRightFlag() {
		return keyword("border-right-style", 0);
	}

	public final int getBottomFlag() {
		return keyword("border-bottom-style", 0);
	}

	public final int getLeftFlag() {
		return keyword("border-left-style", 0);
	}

	// border widths, medium (2) when not given

	public final int getTopSize() {
		return length("border-top-width", 0, 2, 2);
	}

	public final int getRightSize() {
		return length("border-right-width", 0, 2, 2);
	}

	public final int getBottomSize() {
		return length("border-bottom-width", 0, 2, 2);
	}

	public final int getLeftSize() {
		return length("border-left-width", 0, 2, 2);
	}

	// border colours: -1 when not given (the text colour is used), -2 transparent

	public final int getTopColor() {
		return keyword("border-top-color", -1);
	}

	public final int getRightColor() {
		return keyword("border-right-color", -1);
	}

	public final int getBottomColor() {
		return keyword("border-bottom-color", -1);
	}

	public final int getLeftColor() {
		return keyword("border-left-color", -1);
	}

	public final int getTextColor() {
		return keyword("color", 0x000000);
	}

	/**
	 * -1 when not given, -2 transparent: no fill either way.
	 */
	public final int getBackgroundColor() {
		return keyword("background-color", -1);
	}

	/**
	 * Url of the background image, or null.
	 */
	public final String getName() {
		return url("background-image");
	}

	/**
	 * 0 repeat, 1 repeat-x, 2 repeat-y, 3 no-repeat.
	 */
	public final int getTileMode() {
		return keyword("background-repeat", 0);
	}

	/**
	 * 1 when the background is fixed to the view rather than scrolling with the content.
	 */
	public final int getFocusMode() {
		return keyword("background-attachment", 0);
	}

	public final FlagsBase getBackgroundFlags() {
		return (FlagsBase) values.get("background-position");
	}

	public final Font getFont() {
		if (font != null)
			return font;
		int face = Font.FACE_SYSTEM, style = Font.STYLE_PLAIN, size = Font.SIZE_MEDIUM;
		String family = (String) values.get("font-family");
		if (family != null) {
			family = family.toLowerCase();
			if (family.indexOf("monospace") != -1 || family.indexOf("courier") != -1)
				face = Font.FACE_MONOSPACE;
			else if (family.indexOf("system") == -1)
				face = Font.FACE_PROPORTIONAL;
		}
		int weight = keyword("font-weight", 0);
		// Both bold and bolder are bold; lighter stays plain.
		if (weight == 1 || weight == 2)
			style |= Font.STYLE_BOLD;
		// Italic and oblique both give italic.
		if (keyword("font-style", 0) != 0)
			style |= Font.STYLE_ITALIC;
		if (getDecoration() == 1)
			style |= Font.STYLE_UNDERLINED;
		Object fontSize = values.get("font-size");
		if (fontSize instanceof Integer) {
			int k = ((Integer) fontSize).intValue();
			// Keywords below medium (index 4), "smaller" included, are small, and those above it
			// are large.
			size = (k < 4) ? Font.SIZE_SMALL : (k == 4) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
		} else if (fontSize instanceof int[]) {
			// lengths against a 16 pixel medium font: up to 12 small, from 18 large
			int[] length = (int[]) fontSize;
			// pt counts as px. em and % are taken of 16: 1.5em gives 24 (large) and 75% gives 12
			// (small).
			int px = (length[1] == PX) ? length[0] / 100 : 16 * length[0] / ((length[1] == PERCENT) ? 10000 : 100);
			size = (px <= 12) ? Font.SIZE_SMALL : (px < 18) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
		}
		// The MIDP font constants each fit in eight bits, so the three pack into one key.
		Integer key = new Integer((face << 16) | (style << 8) | size);
		Font f;
		synchronized (fonts) {
			if ((f = (Font) fonts.get(key)) == null)
				fonts.put(key, f = Font.getFont(face, style, size));
		}
		// Kept until apply, merge or copyFrom clears it.
		return font = f;
	}

	/**
	 * 0 none, 1 underline (drawn by the font), 2 overline, 3 line-through.
	 */
	public final int getDecoration() {
		return keyword("text-decoration", 0);
	}

	/**
	 * 0 left, 1 right, 2 center, 3 justify (set as left).
	 */
	public final int getAlignment() {
		return keyword("text-align", 0);
	}

	public final int indentFor(int width) {
		return length("text-indent", width, 0, 0);
	}

	/**
	 * 0 baseline, 1 top, 2 bottom, 3 middle.
	 */
	public final int verticalAlign() {
		int align = keyword("vertical-align", 0);
		// text-top counts as top and text-bottom as bottom.
		return (align == 4) ? 1 : (align == 5) ? 2 : align;
	}

	/**
	 * 0 block, 1 inline, 2 list-item, 3 inline-block, 4 table-cell, 5 none, 6 -wap-marquee.
	 */
	public final int getDisplayMode() {
		return keyword("display", 1);
	}

	/**
	 * Lines a text block may fill before its last line scrolls as a marquee; -1 for no limit.
	 */
	public final int getLineGap() {
		return (getDisplayMode() == 6) ? 1 : -1;
	}

	/**
	 * "loops delay", as ConfigParser reads it, or null for its defaults.
	 */
	public final String getMarqueeSettings() {
		int loop = keyword("-wap-marquee-loop", -1), speed = keyword("-wap-marquee-speed", -1);
		// The loop reads -1 both unset and for "infinite", so presence is checked instead. Only a
		// speed given gives "-1 500" for normal.
		if (values.get("-wap-marquee-loop") == null && speed == -1)
			return null;
		return loop + " " + ((speed == 0) ? 1000 : (speed == 2) ? 200 : 500);
	}

	/**
	 * -1 none, 0 disc, 1 circle, 2 square, 3 decimal, 4 lower-roman, 5 upper-roman, 6 lower-alpha,
	 * 7 upper-alpha.
	 */
	public final int listStyleType() {
		int type = keyword("list-style-type", 0);
		// "none" is index 8 in the keyword list.
		return (type == 8) ? -1 : type;
	}

	/**
	 * 1 inside, 0 outside.
	 */
	public final int listStylePosition() {
		return keyword("list-style-position", 0);
	}

	public final String listStyleImage() {
		return url("list-style-image");
	}

	/**
	 * Content width for the space available, or -1 for auto.
	 */
	public final int computeWidth(int available) {
		return length("width", available, -1, -1);
	}

	public final int computeHeight(int available) {
		return length("height", available, -1, -1);
	}

	public final int minHeight(int available) {
		return length("min-height", available, 0, 0);
	}

	// offsets of a positioned box: Integer.MIN_VALUE when not given

	public final int leftOffset(int width) {
		return length("left", width, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	public final int rightOffset(int width) {
		return length("right", width, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	public final int topOffset(int height) {
		return length("top", height, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	public final int bottomOffset(int height) {
		return length("bottom", height, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	/**
	 * Stacking order of a positioned box; Integer.MAX_VALUE for auto.
	 */
	public final int priority() {
		return keyword("z-index", Integer.MAX_VALUE);
	}

	// scrollbar: -2 colours are not drawn

	public final int getBorderColor() {
		return keyword("scrollbar-border-color", -2);
	}

	public final int getTrackColor() {
		return keyword("scrollbar-track-color", 0xDDDDDD);
	}

	public final int getThumbColor() {
		return keyword("scrollbar-face-color", 0x808080);
	}

	public final int getBarWidth(int width) {
		return length("scrollbar-width", width, 4, 4);
	}

	public final int getBarMargin(int width) {
		return length("scrollbar-margin", width, 1, 1);
	}

	/**
	 * How far the page scrolls for one key press when no field is in reach.
	 */
	public final int getSpacing(int height) {
		// A quarter of the height by default: 320 gives 80.
		return length("scroll-step", height, height / 4, height / 4);
	}

	public final String getFormat() {
		return (String) values.get("-wap-input-format");
	}

	public final boolean isRequired() {
		return keyword("-wap-input-required", 0) == 1;
	}

	/**
	 * Page title: 0 the skin's image title bar, 1 plain text.
	 */
	public final int getType() {
		return keyword("title-type", 0);
	}

	public final void setType(int type) {
		values.put("title-type", new Integer(type));
	}

	/**
	 * Text input on the page: 2 turns multi-tap off.
	 */
	public final int getMode() {
		return keyword("input-mode", 0);
	}

	/**
	 * Background position: each axis a length, where a percentage is of the space left beside
	 * the image.
	 */
	public static final class FlagsBase {
		private final int[] x, y;

		FlagsBase(int[] x, int[] y) {
			this.x = x;
			this.y = y;
		}

		public final int offsetX(Style style, int free, int origin) {
			// An auto length gives 0. A percentage is of free: 50% of 100 gives origin + 50.
			return origin + style.resolve(x, free, 0);
		}

		public final int offsetY(Style style, int free, int origin) {
			return origin + style.resolve(y, free, 0);
		}
	}
}
