/**
 * A text resource of the browser (a style sheet, a page), as ResourceResolver keeps it in its cache;
 * or a page the program writes itself (an error page, a list of links) for the browser to show.
 */
public final class Resource {
	/** Markup of a written page. */
	public static final int WML = 0;
	public static final int XHTML = 1;

	/** Set when the text is kept in the resolver's cache. */
	public boolean cached;
	/**
	 * null for a written page; body is null for a text, and getContent decides by body.
	 */
	private final String content;

	// a written page: its title, markup and the body so far
	private String title;
	private int markup;
	private StringBuffer body;

	public Resource(String content, boolean cached) {
		this.content = content;
		this.cached = cached;
	}

	/** An empty page with the given title, to be filled by the add methods. */
	public Resource(String title, int markup, boolean cached) {
		this.content = null;
		this.title = title;
		this.markup = markup;
		this.cached = cached;
		this.body = new StringBuffer();
	}

	/** The text; for a written page its whole markup. */
	public final String getContent() {
		if (body == null) {
			return content;
		}
		StringBuffer page = new StringBuffer();
		// The declaration names the same encoding that getEncoding gives for parsing.
		page.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
		if (markup == WML) {
			page.append("<wml><card");
			if (title != null) {
				page.append(" title=\"").append(HtmlPage.escapeXml(title)).append('"');
			}
			// body goes in as it is, because the add methods escape their own text.
			page.append('>').append(body).append("</card></wml>");
		} else {
			page.append("<html><head><title>");
			if (title != null) {
				page.append(HtmlPage.escapeXml(title));
			}
			page.append("</title></head><body>").append(body).append("</body></html>");
		}
		return page.toString();
	}

	/** A paragraph of text. */
	public final void setMessage(String text) {
		openBlock();
		body.append(HtmlPage.escapeXml(text));
		closeBlock();
	}

	/**
	 * Only for a page made by the second constructor, since body is null otherwise. Tags are
	 * appended raw, so each openBlock needs its closeBlock.
	 */
	public final void openBlock() {
		body.append("<p>");
	}

	public final void closeBlock() {
		body.append("</p>");
	}

	public final void addLineBreak() {
		body.append("<br/>");
	}

	public final void addLink(String text, String url) {
		body.append("<a href=\"").append(HtmlPage.escapeXml(url)).append("\">").append(HtmlPage.escapeXml(text))
				.append("</a>");
	}

	/** A list entry: a block that starts with a link; endItem closes it. */
	public final void addItem(String text, String url) {
		openBlock();
		addLink(text, url);
	}

	public final void endItem() {
		closeBlock();
	}

	/** The encoding in which a text is turned back into bytes to be parsed. */
	public static String getEncoding() {
		return "UTF-8";
	}
}
