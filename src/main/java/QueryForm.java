/*
 * Holds a form's target, request code, input items and extra name/value parameters, and turns them
 * into a '&'-joined key=value query string. submit passes that string to the page manager along
 * with the resolved target. parseQuery works the other way, pushing decoded values back into items
 * whose keys match. validateItems asks every item to reset, and updateSiblings keeps round check
 * boxes that share a key mutually exclusive. Items and parameters are created on first use, so
 * both may be null.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class QueryForm extends LayoutContainer {
    private String url;
    private int requestCode;
    /**
     * A Hashtable, so the order of these pairs in the query is unspecified and adding a name again
     * replaces its value; a null name or value makes put throw NullPointerException.
     */
    private Hashtable extraParams;
    private Vector items;
    private Object userName;
    private Object password;

    public QueryForm(BrowserPage manager, Widget parent, Style style, boolean visible, FormPart editable, String url, String uri, int method) {
        super(manager, parent, style, visible, editable, false);
        ((Widget) this).manager = manager;
        this.url = uri;
        this.requestCode = method;
        registerWithManager();
    }

    public final void addParam(String name, String value) {
        if (this.extraParams == null) {
            this.extraParams = new Hashtable();
        }
        this.extraParams.put(name, value);
    }

    public final void addItem(AbstractTrack item) {
        if (this.items == null) {
            this.items = new Vector();
        }
        this.items.addElement(item);
    }

    // unchecks the other checked round boxes of the same group
    public final boolean updateSiblings(CheckBox2 box) {
        if (this.items == null) {
            return false;
        }
        String baseURI = box.uri;
        if (baseURI == null) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < this.items.size(); i++) {
            Object item = this.items.elementAt(i);
            if (item != box && (item instanceof CheckBox2)) {
                CheckBox2 checkBox = (CheckBox2) item;
                String uri = checkBox.uri;
                if (checkBox.round && uri != null && uri.equals(baseURI) && checkBox.checked) {
                    checkBox.setChecked(false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Items come first in insertion order, then the extra parameters, then the extra request's uri
     * and title. With strict set, an item may throw EmptyInputException (a required empty text
     * field does), and then no string is returned.
     */
    public final String buildQuery(Request extra, boolean strict) throws EmptyInputException {
        StringBuffer query = new StringBuffer();
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                AbstractTrack item = (AbstractTrack) this.items.elementAt(i);
                String[] values = item.listItems(strict);
                if (values != null) {
                    appendParam(query, item.uri, values);
                }
            }
        }
        if (this.extraParams != null) {
            Enumeration keys = this.extraParams.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) this.extraParams.get(key);
                appendParam(query, key, value == null ? null : new String[]{value});
            }
        }
        if (extra != null) {
            String key2 = extra.uri;
            String value2 = extra.getTitle();
            appendParam(query, key2, value2 == null ? null : new String[]{value2});
        }
        return query.toString();
    }

    /**
     * Writes one key=value pair per array element, so a multi-valued item repeats its key; a null
     * key or null array writes nothing. The '&' is added only when the buffer already holds text,
     * so the first pair has none.
     */
    private static void appendParam(StringBuffer buf, String key, String[] values) {
        if (key == null) {
            return;
        }
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (buf.length() > 0) {
                    buf.append('&');
                }
                buf.append(key);
                buf.append('=');
                buf.append(CodecUtil.urlEncode(values[i], true));
            }
        }
    }

    /**
     * Splits on '&', then at the first '=' (char code 61). Only the value is URL-decoded, and a
     * pair with no '=' passes null to setUri. Every item with a matching key receives the value.
     * Any exception is reported with code 5402 and drops the remaining pairs.
     */
    public final void parseQuery(String query) {
        if (query == null || this.items == null) {
            return;
        }
        try {
            DelimitedReader pairs = new DelimitedReader(query, '&');
            while (pairs.hasNext()) {
                String pair = pairs.readField();
                String value = null;
                int eq = pair.indexOf(61);
                if (eq != -1) {
                    value = CodecUtil.urlDecode(pair.substring(eq + 1), true);
                    pair = pair.substring(0, eq);
                }
                for (int j = 0; j < this.items.size(); j++) {
                    AbstractTrack item = (AbstractTrack) this.items.elementAt(j);
                    String itemKey = item.uri;
                    if (itemKey != null && itemKey.equals(pair)) {
                        item.setUri(value);
                    }
                }
            }
        } catch (Exception e) {
            Application.reportException(5402, e);
        }
    }

    /**
     * The |= still calls hasItems on every item after one returns true, since each call resets its
     * item. A true from any item detaches the form; otherwise it is redrawn.
     */
    public final void validateItems() {
        if (!BrowserPage.passThrough(true)) {
            return;
        }
        if (this.items != null) {
            boolean changed = false;
            for (int i = 0; i < this.items.size(); i++) {
                AbstractTrack item = (AbstractTrack) this.items.elementAt(i);
                changed |= item.hasItems();
            }
            if (changed) {
                detachFromManager();
            } else {
                requestRedraw();
            }
        }
    }

    /**
     * Builds in strict mode. When a required item is empty, nothing is sent; the layout selects
     * that item and relayouts only if the selection succeeded.
     */
    public final void submit(Request extra) {
        if (!BrowserPage.passThrough(true)) {
            return;
        }
        if (this.url != null) {
            try {
                String query = buildQuery(extra, true);
                ((Widget) this).manager.submitForm(((Widget) this).manager.resolveUrl(this.url), query, this.requestCode);
            } catch (EmptyInputException ex) {
                if (((Widget) this).manager.layout.selectEntry(ex.source)) {
                    ((Widget) this).manager.relayout();
                }
            }
        }
    }

    public final void setCredentials(String name, String pass) {
        this.userName = name;
        this.password = pass;
    }
}
