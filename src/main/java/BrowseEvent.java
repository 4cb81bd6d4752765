/**
 * A command that opens a URL in a shop session: a server entry, a link from a message or the menu.
 */
public class BrowseEvent extends Command2 {
	public String url;
	/**
	 * The constructor leaves this null.
	 */
	public String licenseUrl;
	/** The user is to choose where to go before the page loads. */
	public boolean requiresChoice;
	/** Where the request came from, for example "ingrace". */
	public String source;

	public BrowseEvent(String textKey, boolean requiresChoice, String url) {
		super(textKey);
		this.requiresChoice = requiresChoice;
		this.url = url;
	}

	/**
	 * The text for the key, or the key itself where it is a plain name such as a server's.
	 */
	public String getTitle() {
		return Application.hasKey(textKey) ? Application.getString(textKey) : textKey;
	}
}
