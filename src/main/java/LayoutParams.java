/**
 * Target of a link or form on a page: what BrowserPage.loadRequest hands to the navigator when it
 * is followed, and what the link's state styles (SlotView) are chosen by.
 */
public final class LayoutParams {
    /**
     * A null url is never looked up in the resource cache, so the link never shows as visited.
     */
    public String url;
    // storage in bytes the target needs before it is followed; -1 skips the check
    public int method;
    // push entries carried by the link (filled by PushMessageParser); followed instead of url
    public ItemList itemList;
    // character encoding for the request
    public String data;
    // set while the link has the focus (its active state)
    public boolean fixedSize;

    /**
     * itemList stays null and fixedSize false until they are set directly.
     */
    public LayoutParams(String url, int method, String data) {
        this.url = url;
        this.method = method;
        this.data = data;
    }

    /**
     * Visited state: the target page is already in the resource cache.
     */
    public final boolean isWeighted() {
        return url != null && ResourceResolver.isCached(url);
    }
}
