/*
 * Turns a push element read by a MarkupParser into an ItemList. parse returns null unless the
 * parser is on a push tag; otherwise the constructor walks the following events and dispatches
 * each top-level child tag by name to a handler that reads its attributes and appends one entry.
 * Nested tags are skipped by counting depth, and the walk ends at the closing push tag or after a
 * custom tag, which consumes the rest of the input. When a session is given and the list is not
 * empty, the list is also stored in the session.
 */
import java.util.Hashtable;

public final class PushMessageParser {
    private BrowserPage owner;
    private MarkupParser parser;
    private LayoutParams session;
    private ItemList result;

    private PushMessageParser(BrowserPage owner, MarkupParser parser, LayoutParams session) throws Exception {
        this.result = new ItemList();
        this.owner = owner;
        this.parser = parser;
        this.session = session;
        parseElements();
    }

    public static ItemList parse(BrowserPage owner, MarkupParser parser, LayoutParams session) throws Exception {
        if (!parser.tagName.equals("push")) {
            return null;
        } else {
            PushMessageParser parser2 = new PushMessageParser(owner, parser, session);
            return parser2.result;
        }
    }

    private void parseElements() throws Exception {
        int depth = 0;
        // In this switch 1 is treated as the end of input, which should not come before push is
        // closed, 2 as a start tag and 3 as an end tag.
        do
            switch (parser.next()) {
            case 1: // '\001'
                throw new Exception("unexpected EOD 1");

            case 2: // '\002'
                // Only tags at depth 0 are direct children of push; deeper tags are counted but
                // ignored.
                if (depth == 0) {
                    String name = parser.tagName;
                    if (name.equals("file"))
                        handleFile();
                    else
                    if (name.equals("update"))
                        handleUpdate();
                    else
                    if (name.equals("exit"))
                        result.addSeparator();
                    else
                    if (name.equals("subscription"))
                        handleSubscription();
                    else
                    if (name.equals("link"))
                        handleLink();
                    else
                    if (name.equals("open"))
                        handleOpen();
                    else
                    if (name.equals("bundle"))
                        handleBundle();
                    else
                    if (name.equals("custom")) {
                        // custom entries consume the rest of the document
                        handleCustom();
                        // Returns here directly because handleCustom has already read to the end
                        // of input.
                        if (session != null && result.getItemCount() > 0)
                            session.itemList = result;
                        return;
                    }
                    else
                        Application.reportMessage(7423, name);
                }
                // Every start tag raises the depth, handled or not, so its end tag balances it:
                // for push, file, end file, end push the depth goes 0, 1, 0, then -1.
                depth++;
                break;

            case 3: // '\003'
                // Depth below zero means the closing tag of push itself has been reached.
                if (--depth < 0) {
                    if (session != null && result.getItemCount() > 0)
                        session.itemList = result;
                    return;
                }
                break;
            }
        while (true);
    }

    /**
     * A url attribute is resolved against the owner page; without one, the session URL is used as
     * is, or null when there is no session.
     */
    private String resolveUrl() {
        String url = parser.getAttribute("url");
        if (url == null) {
            if (session != null)
                url = session.url;
        } else {
            url = owner.resolveUrl(url);
        }
        return url;
    }

    private void handleFile() {
        String url = resolveUrl();
        String name = parser.getAttribute("name");
        String extension = parser.getAttribute("extension");
        String title = parser.getAttribute("title");
        String artist = parser.getAttribute("artist");
        String album = parser.getAttribute("album");
        String track = parser.getAttribute("track");
        String duration = parser.getAttribute("duration");
        // An unparsable duration or length is reported and left at -1.
        int durationInt = -1;
        if (duration != null) {
            try {
                durationInt = Integer.parseInt(duration);
            } catch (Exception _ex) {
                Application.reportException(5113, _ex);
            }
        }
        String length = parser.getAttribute("length");
        int lengthInt = -1;
        if (length != null) {
            try {
                lengthInt = Integer.parseInt(length);
            } catch (Exception _ex2) {
                Application.reportException(5114, _ex2);
            }
        }
        String action = parser.getAttribute("action");
        // URL, title, artist and action are required; missing any logs the values and adds
        // nothing.
        if (url == null || title == null || artist == null || action == null) {
            Application.logInfo((new StringBuffer()).append("Invalid push file! 5110 ").append(url).append(" ").append(title).append(" ").append(artist).append(" ").append(action).toString());
            return;
        }
        // Action stream maps to 0, download to 1 and license to 2; any other action drops the
        // entry silently.
        int deliveryMode = -1;
        if (action.equals("stream"))
            deliveryMode = 0;
        else
        if (action.equals("download"))
            deliveryMode = 1;
        else
        if (action.equals("license"))
            deliveryMode = 2;
        if (deliveryMode != -1)
            result.addFullItem(url, name, extension, title, artist, album, track, durationInt, lengthInt, deliveryMode);
    }

    private void handleLink() {
        String label = parser.getAttribute("name");
        String href = parser.getAttribute("href");
        // Both name and href are required, and only href is resolved.
        if (label != null && href != null) {
            String url = owner.resolveUrl(href);
            result.addEntry(label, url);
        }
    }

    private void handleUpdate() {
        String url = resolveUrl();
        if (url != null)
            result.addHeader(url);
    }

    /**
     * The entry's name comes from the resolved URL and its value from the resolved href, both
     * possibly null.
     */
    private void handleSubscription() {
        String name = resolveUrl();
        String value = parser.getAttribute("href");
        if (value != null)
            value = owner.resolveUrl(value);
        Boolean flag = null;
        // Only the exact strings true and false set the flag; other values leave it null.
        String renew = parser.getAttribute("renew");
        if (renew != null)
            if (renew.equals("true"))
                flag = Version.toBoolean(true);
            else
            if (renew.equals("false"))
                flag = Version.toBoolean(false);
        // Added when either a URL or a valid renew flag is present.
        if (name != null || flag != null)
            result.addToggle(name, value, flag);
    }

    private void handleOpen() {
        String url = resolveUrl();
        if (url != null)
            result.addInfo(url);
    }

    /**
     * Only the URL is required; href, baseurl and title are passed on possibly null.
     */
    private void handleBundle() {
        String url = resolveUrl();
        String href = parser.getAttribute("href");
        String baseurl = parser.getAttribute("baseurl");
        String title = parser.getAttribute("title");
        if (url != null)
            result.addDetail(url, href, baseurl, title);
    }

    /**
     * Starts from the current event, the custom tag itself, and reads to the end of input,
     * collecting key and value from every custom start tag at any depth; a repeated key keeps the
     * later value, and a missing key or value makes Hashtable.put throw out of parse.
     */
    private void handleCustom() throws Exception {
        Hashtable table = new Hashtable();
        for (int type = parser.eventType; type != 1; type = parser.next())
            if (type == 2 && parser.tagName.equals("custom"))
                table.put(parser.getAttribute("key"), parser.getAttribute("value"));

        result.addFromTable(table);
    }
}
