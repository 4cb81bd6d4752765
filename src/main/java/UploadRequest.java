import java.util.Hashtable;

/**
 * A BrowseEvent whose page is loaded by posting a stored file, with extra request headers.
 */
public final class UploadRequest extends BrowseEvent {
	/** Path of the stored file sent as the request body. */
	public String postData;
	/** Request headers sent with it, such as X-Encoding. */
	public Hashtable postType;

	/**
	 * Both values are stored exactly as passed, with no check and no copy of the table, so null is
	 * kept as null.
	 */
	public UploadRequest(String textKey, boolean requiresChoice, String url, String postPath, Hashtable headers) {
		super(textKey, requiresChoice, url);
		this.postData = postPath;
		this.postType = headers;
	}
}
