import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class StyleSheet {
	// tag name -> Style, or tag name -> Hashtable of selector string -> Style
	private Hashtable rulesByName = new Hashtable();
	/**
	 * Path given to the public constructor; getCombinedRule resolves a url against it, and it
	 * stays null in the default sheet.
	 */
	public String baseUrl;
	/**
	 * Combined styles keyed by base style id, matched selectors and url; getCombinedRule fills it
	 * and nothing here empties it.
	 */
	private Hashtable styleCache = new Hashtable();
	private static StyleSheet defaultSheet;

	public StyleSheet(String path) {
		this(path, false);
	}

	/**
	 * The default sheet stores itself in defaultSheet before its rules load, so its own lookups
	 * see this == defaultSheet and do not call back into themselves.
	 */
	private StyleSheet(String path, boolean isDefault) {
		if (isDefault) {
			defaultSheet = this;
		} else {
			baseUrl = path;
			ensureDefaultSheet();
		}
	}

	/**
	 * Drops the shared default sheet and calls Style.clearCache; the next page sheet builds a new
	 * default.
	 */
	public static synchronized void reset() {
		defaultSheet = null;
		Style.clearCache();
	}

	private static synchronized void ensureDefaultSheet() {
		if (defaultSheet != null)
			return;
		defaultSheet = new StyleSheet(null, true);
		defaultSheet.loadFromUrl("jar:///xhtml.css", null, null, null);
	}

	/**
	 * Starts from an empty style and merges the "*" rule and then the "html" rule, each only when
	 * present.
	 */
	public final Style getDefaultStyle() {
		Style style = new Style(null), styleWildcard;
		if ((styleWildcard = findRuleByName("*")) != null)
			style.merge(styleWildcard);
		Style styleHtml;
		if ((styleHtml = findRuleByName("html")) != null)
			style.merge(styleHtml);
		return style;
	}

	public final Style getTitleStyle() {
		return findRuleByName("title");
	}

	public final Style getTitleModeStyle() {
		return findRuleByName("title-mode");
	}

	/**
	 * Exact lookup of a bare name that never copies into this sheet, so the title getters may
	 * return the default sheet's own rule.
	 */
	private Style findRuleByName(String name) {
		return lookupRule(new CssSelector(name, 1), false);
	}

	/**
	 * Finds the rule whose selector text equals the given selector's text exactly, with no
	 * matching. An entry under a tag name is either one Style or a Hashtable keyed by selector
	 * text. If nothing is found here, the default sheet is asked, and with isStyle set its rule is
	 * merged into a new Style stored in this sheet, so later changes go to the copy.
	 */
	private Style lookupRule(CssSelector selector, boolean isStyle) {
		String str = selector.tagName;
		Object obj;
		Style result = null;
		if ((obj = rulesByName.get(str)) != null) {
			String str2 = selector.toCssString();
			if (obj instanceof Style) {
				Style style = (Style) obj;
				CssSelector selector2;
				if ((selector2 = style.selector).toCssString().equals(str2))
					result = style;
			} else {
				Hashtable rules = (Hashtable) obj;
				result = (Style) rules.get(str2);
			}
		}
		if (result == null && this != defaultSheet && (result = defaultSheet.lookupRule(selector, false)) != null && isStyle) {
			Style newStyle;
			(newStyle = new Style(result.selector)).merge(result);
			storeRule(newStyle);
			result = newStyle;
		}
		return result;
	}

	/**
	 * Collects the rules whose selector matches, first under the tag name and then under "*".
	 * Matches from the default sheet sit in ruleMap keyed by selector text; a local match with the
	 * same text removes its entry, and what is left is appended. Priority 0 rules are dropped, and
	 * the rest come back with the highest priority first, or null if none remain.
	 */
	private Style[] matchRules(CssSelector selector) {
		Vector results = null;
		Hashtable ruleMap = null;
		Style[] wildcardMatches;
		if (this != defaultSheet) {
			if ((wildcardMatches = defaultSheet.matchRules(selector)) != null) {
				ruleMap = new Hashtable();
				for (int i = 0; i < wildcardMatches.length; i++)
					ruleMap.put(wildcardMatches[i].selector.toCssString(), wildcardMatches[i]);
			}
		}
		String str = selector.tagName;
		for (int j = 0; j < 2; j++) {
			Object obj;
			if ((obj = rulesByName.get(str)) != null) {
				if (obj instanceof Style) {
					Style style;
					if ((style = (Style) obj).selector.matches(selector))
						results = addMatch(style, ruleMap, results);
				} else {
					Hashtable rules;
					Enumeration enKeys = (rules = (Hashtable) obj).elements();
					while (enKeys.hasMoreElements()) {
						Style style;
						if ((style = (Style) enKeys.nextElement()).selector.matches(selector))
							results = addMatch(style, ruleMap, results);
					}
				}
			}
			str = "*";
		}
		if (ruleMap != null && ruleMap.size() > 0) {
			if (results == null)
				results = new Vector();
			Enumeration enMapValues = ruleMap.elements();
			while (enMapValues.hasMoreElements())
				results.addElement(enMapValues.nextElement());
		}
		if (results == null)
			return null;
		int count;
		// A single match skips sorting and is kept only if its priority is positive.
		if ((count = results.size()) == 1) {
			Style style;
			if ((style = (Style) results.firstElement()).getPriority() > 0)
				return new Style[] { style };
			return null;
		}
		Vector sortedStyles = new Vector();
		for (int i = 0; i < count; i++) {
			int priority;
			Style style;
			if ((priority = (style = (Style) results.elementAt(i)).getPriority()) != 0) {
				boolean added = false;
				int sortedSize = sortedStyles.size();
				for (int j = 0; j < sortedSize; j++) {
					// Insertion sort: a style goes before the first entry of equal or lower
					// priority, so priorities 1, 3 and another 1 end up as 3, the later 1, then
					// the first 1.
					if (priority >= ((Style) sortedStyles.elementAt(j)).getPriority()) {
						added = true;
						sortedStyles.insertElementAt(style, j);
						break;
					}
				}
				if (!added)
					sortedStyles.addElement(style);
			}
		}
		if ((count = sortedStyles.size()) == 0)
			return null;
		Style[] sorted = new Style[count];
		sortedStyles.copyInto(sorted);
		return sorted;
	}

	/**
	 * Appends style to the vector, creating it if needed; removing the same selector text from
	 * ruleMap lets the local rule replace the default one.
	 */
	private static Vector addMatch(Style style, Hashtable ruleMap, Vector v) {
		if (ruleMap != null && ruleMap.size() > 0)
			ruleMap.remove(style.selector.toCssString());
		if (v == null)
			v = new Vector();
		v.addElement(style);
		return v;
	}

	/**
	 * The first rule for a tag is stored bare; a second rule with different selector text turns
	 * the entry into a Hashtable holding both, and a rule with equal text replaces the old one.
	 */
	private void storeRule(Style style) {
		CssSelector selector;
		String str = (selector = style.selector).tagName;
		Object obj;
		if ((obj = rulesByName.get(str)) == null) {
			rulesByName.put(str, style);
			return;
		}
		String str2 = selector.toCssString();
		if (obj instanceof Style) {
			Style other = (Style) obj;
			String otherSelectorStr;
			if (!(otherSelectorStr = (other.selector).toCssString()).equals(str2)) {
				Hashtable rules = new Hashtable();
				rules.put(str2, style);
				rules.put(otherSelectorStr, other);
				rulesByName.put(str, rules);
			} else {
				rulesByName.put(str, style);
			}
		} else {
			Hashtable rules = (Hashtable) obj;
			rules.put(str2, style);
		}
	}

	/**
	 * Returns baseStyle itself when no rule matches and no url is given. Otherwise the cache key
	 * is the base id, then each matched selector inside < >, then the url inside [ ]. On a miss
	 * the base style is copied and the rules are merged from last to first, so the
	 * highest-priority rule is merged last.
	 */
	public final Style getCombinedRule(CssSelector selector, Style baseStyle, String url) {
		Style[] rules;
		if ((rules = matchRules(selector)) == null && url == null)
			return baseStyle;
		StringBuffer sb = new StringBuffer(Integer.toString(baseStyle.id));
		if (rules != null)
			for (int i = 0; i < rules.length; i++) {
				sb.append('<');
				rules[i].selector.appendTo(sb);
				sb.append('>');
			}
		if (url != null) {
			sb.append('[');
			sb.append(url);
			sb.append(']');
		}
		String cacheKey = sb.toString();
		Style cached;
		if ((cached = (Style) styleCache.get(cacheKey)) != null)
			return cached;
		Style combined = new Style(null);
		combined.copyFrom(baseStyle);
		if (rules != null) {
			for (int i = rules.length - 1; i >= 0; i--)
				combined.merge(rules[i]);
		}
		// A failing url is reported, and the combined style is cached anyway.
		if (url != null)
			try {
				combined.applyUrl(url, baseUrl);
			} catch (Exception ex) {
				Application.reportException(5500, ex);
			}
		styleCache.put(cacheKey, combined);
		return combined;
	}

	/**
	 * A null text from ResourceResolver leaves the sheet unchanged.
	 */
	private void loadFromUrl(String url, String parentUrl, Vector frames, Hashtable proxy) {
		String data;
		if ((data = ResourceResolver.getInstance().loadText(url, parentUrl, frames, proxy)) != null)
			parse(data, HtmlPage.getBaseUrl(url));
	}

	public final void loadFromSource(HtmlPage page, String url) {
		String source;
		if ((source = page.loadString(url)) != null)
			parse(source, HtmlPage.getBaseUrl(url));
	}

	/**
	 * A parse error is reported and ends parsing, and rules stored before it stay in the sheet.
	 */
	public final void parse(String text, String baseUrl) {
		try {
			parseChars(text.toCharArray(), baseUrl);
		} catch (Exception e) {
			Application.reportException(5502, e);
		}
	}

	private void parseChars(char[] text, String baseUrl) throws Exception {
		if (text == null)
			return;
		int startPos = 0, textLength = text.length;
		int pos;
		while ((pos = skipWhitespaceAndComments(text, startPos, textLength)) < textLength) {
			if (text[pos] == '@') {
				String name = readIdent(text, ++pos, textLength);
				pos += name.length();
				int idx1 = indexOfChar(text, pos, textLength, ';');
				int idx2 = indexOfChar(text, pos, textLength, '}');
				if (idx1 == -1 && idx2 == -1)
					throw new Exception(new StringBuffer().append("CSS @").append(name).append(": expected ';' or '}'").toString());
				if (idx1 == -1)
					startPos = idx2;
				else if (idx2 == -1)
					startPos = idx1;
				else
					startPos = Math.min(idx1, idx2);
				// continue after the terminating ';' or '}'
				startPos++;
				Application.logInfo(new StringBuffer().append("CSS ignored: @").append(name).toString());
			} else {
				// One-element array used as an out value: parseSelectors leaves it just after '{',
				// and readUntil then moves it to the '}'.
				int[] bracePos = new int[1];
				Vector selectors = parseSelectors(text, pos, textLength, false, bracePos);
				String styleContent;
				if ((styleContent = readUntil(text, bracePos[0], textLength, '}', bracePos)) == null)
					throw new Exception("CSS expected }");
				startPos = bracePos[0] + 1;
				Hashtable styleMap;
				// A null selector list, as after a '+', or an empty declaration block stores
				// nothing, though the block is still skipped.
				if (selectors != null && (styleMap = Style.parse(null, styleContent.toCharArray(), baseUrl)).size() > 0) {
					for (int i = 0, len = selectors.size(); i < len; i++) {
						CssSelector selector = (CssSelector) selectors.elementAt(i);
						Style style;
						if ((style = lookupRule(selector, true)) == null) {
							style = new Style(selector);
							storeRule(style);
						}
						style.apply(styleMap);
					}
				}
			}
		}
	}

	/**
	 * Reads comma-separated selectors up to '{' and leaves the position after '{' in pos1[0].
	 * Simple selectors joined by whitespace or '>' are chained by calling setChild on the earlier
	 * one, and the last of each chain joins the list. A '+' at the start of a simple selector
	 * gives null, and with stopAtFirst false the end of text throws.
	 */
	private static Vector parseSelectors(char[] text, int pos, int textLength, boolean stopAtFirst, int[] pos1) throws Exception {
		Vector selectors = new Vector();
		CssSelector selector = null;
		boolean isStopped = false;
		Vector classes = null, ids = null, pseudoClasses = null;
		for (;;) {
			pos = skipWhitespaceAndComments(text, pos, textLength);
			if (pos >= textLength) {
				if (!stopAtFirst)
					throw new Exception("CSS selector expected");
				if (selector != null)
					selectors.addElement(selector);
				isStopped = true;
				break;
			}
			char c;
			if ((c = text[pos]) == '{') {
				if (selector != null)
					selectors.addElement(selector);
				pos++;
				isStopped = true;
				break;
			}
			if (c == ',') {
				if (selector != null) {
					selectors.addElement(selector);
					selector = null;
				}
				pos++;
				continue;
			}
			int isChild = 0;
			// isChild is 1 when '>' comes before this simple selector and 0 for a plain
			// descendant.
			if ((c = text[pos]) == '>') {
				isChild = 1;
				pos++;
			} else if (c == '+')
				break;
			pos = skipWhitespaceAndComments(text, pos, textLength);
			String tagName;
			// No identifier means the universal selector, so "*.a" and ".a" both give tag "*" with
			// class a.
			if ((tagName = readIdent(text, pos, textLength)).length() == 0) {
				if (pos >= textLength)
					throw new Exception("CSS * expected");
				tagName = "*";
				if (text[pos] == '*')
					pos++;
			} else {
				pos += tagName.length();
			}
			CssSelector sel = new CssSelector(tagName, isChild);
			// Counts classes, ids and pseudo-classes; attribute brackets are not counted.
			int attrCount = 0;
			// The vectors are reused for each simple selector; toStringArray copies their contents
			// into new arrays, so clearing them leaves earlier selectors as they were.
			if (classes != null)
				classes.removeAllElements();
			if (ids != null)
				ids.removeAllElements();
			if (pseudoClasses != null)
				pseudoClasses.removeAllElements();
			while (true) {
				if (pos >= textLength) {
					if (!stopAtFirst)
						throw new Exception("CSS invalid selector");
					break;
				}
				char ch;
				if ((ch = text[pos]) == '[') {
					String attrValue;
					if ((attrValue = readUntil(text, ++pos, textLength, ']', pos1)) == null)
						throw new Exception("CSS expected ]");
					pos = pos1[0] + 1;
					String attrName;
					int attrAssign;
					// "[type=text]" calls setAttribute with "type" and "text", and "[checked]"
					// calls it with "checked" and null.
					if ((attrAssign = attrValue.indexOf('=')) != -1) {
						attrName = attrValue.substring(attrAssign + 1).trim();
						attrValue = attrValue.substring(0, attrAssign);
					} else {
						attrName = null;
					}
					sel.setAttribute(attrValue.trim(), attrName);
				} else if (ch == '.') {
					attrCount++;
					pos++;
					String className;
					if ((className = readIdent(text, pos, textLength)).length() == 0)
						throw new Exception("CSS expected class");
					pos += className.length();
					if (classes == null)
						classes = new Vector();
					classes.addElement(className);
				} else if (ch == '#') {
					attrCount++;
					pos++;
					String id;
					if ((id = readIdent(text, pos, textLength)).length() == 0)
						throw new Exception("CSS expected id");
					pos += id.length();
					if (ids == null)
						ids = new Vector();
					ids.addElement(id);
				} else if (ch == ':') {
					attrCount++;
					pos++;
					String cond;
					if ((cond = readIdent(text, pos, textLength)).length() == 0)
						throw new Exception("CSS expected pseudo");
					pos += cond.length();
					if (pseudoClasses == null)
						pseudoClasses = new Vector();
					pseudoClasses.addElement(cond);
				} else {
					break;
				}
			}
			if (classes != null && classes.size() > 0)
				sel.setClasses(toStringArray(classes));
			if (ids != null && ids.size() > 0)
				sel.setIds(toStringArray(ids));
			if (pseudoClasses != null && pseudoClasses.size() > 0)
				sel.setConditions(toStringArray(pseudoClasses));
			if (attrCount > 0 || tagName.length() > 0) {
				if (selector != null)
					selector.setChild(sel);
				selector = sel;
			}
			if (pos == textLength)
				continue;
			char ch;
			// Only '{', ',', '>' or whitespace may follow a simple selector, so "p~a" throws.
			if ((ch = text[pos]) != '{' && ch != ',' && ch != '>' && !isWhitespace(ch))
				throw new Exception(new StringBuffer().append("CSS unknown char: ").append(ch).toString());
		}
		pos1[0] = pos;
		if (isStopped)
			return selectors;
		return null;
	}

	/**
	 * Every character up to 32, control characters included, counts as whitespace.
	 */
	public static boolean isWhitespace(char ch) {
		if (ch <= 32)
			return true;
		return false;
	}

	private static int skipWhitespace(char[] text, int pos, int textLength) {
		while (pos < textLength && isWhitespace(text[pos]))
			pos++;
		return pos;
	}

	private static boolean isCommentStart(char[] text, int pos, int textLength) {
		if (pos + 1 < textLength && text[pos] == '/' && text[pos + 1] == '*')
			return true;
		return false;
	}

	public static int skipWhitespaceAndComments(char[] text, int pos, int textLength) {
		while ((pos = skipWhitespace(text, pos, textLength)) < textLength && isCommentStart(text, pos, textLength))
			pos = skipComment(text, pos, textLength);
		return pos;
	}

	/**
	 * An unterminated comment runs to the end of the text.
	 */
	private static int skipComment(char[] text, int pos, int textLength) {
		while (pos < textLength) {
			if (pos + 1 < textLength && text[pos] == '*' && text[pos + 1] == '/')
				return pos + 2;
			pos++;
		}
		return textLength;
	}

	/**
	 * An identifier is an optional '-', then a letter, '_' or a character from 200 to 377, then
	 * more of those, digits or '-'. "-webkit-box" is read whole, while "9a" and "-1" give an empty
	 * string.
	 */
	public static String readIdent(char[] text, int pos, int textLength) {
		int start = pos, ch;
		if (pos < textLength && text[pos] == '-')
			pos++;
		if (pos >= textLength)
			return "";
		if ((ch = text[pos]) == '_' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= 200 && ch <= 377))
			pos++;
		else
			return "";
		while (pos < textLength && ((ch = text[pos]) == '_' || ch == '-' || (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= 200 && ch <= 377)))
			pos++;
		return new String(text, start, pos - start);
	}

	/**
	 * Only characters outside comments are compared, and -1 means target does not occur.
	 */
	private static int indexOfChar(char[] text, int pos, int textLength, char target) {
		while (pos < textLength) {
			for (pos = skipWhitespaceAndComments(text, pos, textLength); pos < textLength && !isWhitespace(text[pos]) && !isCommentStart(text, pos, textLength); pos++) {
				if (text[pos] == target)
					return pos;
			}
		}
		return -1;
	}

	public static String readUntil(char[] text, int pos, int textLength, char stopChar, int[] pos1) {
		StringBuffer sb = new StringBuffer();
		while (pos < textLength) {
			if (isCommentStart(text, pos, textLength)) {
				pos = skipComment(text, pos, textLength);
				continue;
			}
			if (text[pos] == stopChar) {
				pos1[0] = pos;
				return sb.toString();
			}
			sb.append(text[pos]);
			pos++;
		}
		pos1[0] = -1;
		return null;
	}

	/**
	 * Returns a new array, or null for a null or empty vector.
	 */
	public static String[] toStringArray(Vector v) {
		if (v == null)
			return null;
		int size;
		if ((size = v.size()) == 0)
			return null;
		String[] result = new String[size];
		v.copyInto(result);
		return result;
	}
}
