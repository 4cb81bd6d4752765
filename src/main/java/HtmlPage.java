/*
 * Holds the state of one page: its address, raw content, form fields, named widgets, access keys,
 * query forms, positioned layout items and a task scheduler, with subclasses supplying parsing,
 * loading and focus reporting. Relative links are resolved against the page base with plain string
 * rules for "./", "../", "//" and "/" prefixes. Focus moves between form fields through
 * setFocusIndex, which collapses the old field, expands the new one and reports the change.
 * recycle keeps the scroll offset, focus and form query strings, then drops every collection so
 * the page can be rebuilt. Focus, observers and recycling use the ServerAccess lock, and the
 * scheduler uses its own lock.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class HtmlPage {
    public String name;
    public String url;
    public String content;
    /**
     * While 0, schedule ignores requests; recycle sets it back to 0.
     */
    public int loadState;

    public String formData;
    private String resolvedUrl;
    public Hashtable formParams;
    public boolean formEncoded;

    public String title;

    public ScrollPanel layout;
    public InputTextBox style;
    public StyleSheet stylesheet;
    public int paddingBottom;

    public Hashtable namedItems;
    public Vector formFields;
    /**
     * Index into formFields, or -1 when no field has focus.
     */
    public int focusIndex = -1;
    public Hashtable accessKeys;
    public Vector scripts;
    public Hashtable attributes;
    public Hashtable imageCache;
    public Vector observers;

    public Vector items;
    /**
     * True once recycle has taken its snapshot into savedHeight, savedFocus and savedValues;
     * invalidate and reset(true) clear it so the next recycle snapshots again.
     */
    public boolean loaded;
    public int savedHeight, savedFocus;
    public String[] savedValues;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public Vector listeners;
    /**
     * Set by suspend and cleared by setStopped; Scheduler starts new tasks on the timer only while
     * it is true.
     */
    private boolean paused;
    /**
     * Set while setFocusIndex runs, so a nested call, for example from onFocusChanged on the same
     * thread, returns false instead of recursing.
     */
    private boolean updating;

    public Scheduler timer;
    private final Object timerLock  = new Object();
    
    public HtmlPage(String url, String name, String content) {
        this.url = url;
        this.name = name;
        this.content = content;
    }

    /**
     * With true, the scheduler is cancelled and dropped, so a later schedule call builds a new
     * one; with false, tasks are halted only if suspend had set the flag.
     */
    public final void setStopped(boolean value) {
        if (value) {
            synchronized (timerLock) {
                if (timer != null) {
                    paused = false;
                    timer.cancel();
                    timer = null;
                }
            }
        } else {
            if (paused) {
                paused = false;
                if (timer != null) {
                    // pause cancels each task's timer run but keeps the task list, so a later
                    // suspend can restart copies of them.
                    timer.pause();
                }
            }
        }
        fireStopped(value);
    }

    public final void suspend() {
        if (!paused) {
            // The flag must be set before timer.resume, which restarts tasks only when isPaused
            // reports true; otherwise resume would do nothing.
            paused = true;
            if (timer != null) {
                timer.resume();
            }
        }
        fireSuspended();
    }

    public final void addListener(VideoItem2 listener) {
        if (listeners == null) listeners = new Vector();
        listeners.addElement(listener);
    }

    /**
     * Called with either value, and every listener is deactivated in both cases.
     */
    private void fireStopped(boolean value) {
        if (listeners != null) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((VideoItem2)listeners.elementAt(i)).deactivate();
            }
        }
    }

    private void fireSuspended() {
        if (listeners != null) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((VideoItem2)listeners.elementAt(i)).activate();
            }
        }
    }

    public void setUrl(String url) {
        this.url = url;
        // Cleared so getResolvedUrl computes the base again from the new url.
        this.resolvedUrl = null;
    }

    public final byte[] getContentBytes() {
        // Encodes with the platform default charset; null content gives null.
        return (content != null ? content.getBytes() : null);
    }

    public final String getResolvedUrl() {
        if (resolvedUrl == null) {
            resolvedUrl = HtmlPage.getBaseUrl(url);
        }
        return resolvedUrl;
    }

    public void setResolvedUrl(String url) {
        resolvedUrl = url;
    }

    /**
     * Returns the directory part of an absolute URL, up to and including the last slash. A URL
     * without a colon gives null. index is moved past the scheme colon and an optional "//", so a
     * normalized URL whose last slash lies before that point is returned whole.
     */
    public static String getBaseUrl(String url) {
        if (url == null) return null;
        int index;
        if ((index = url.indexOf(':')) == -1) return null;
        index++;
        if (url.startsWith("//", index)) index += 2;
        String aurl = ResourceResolver.normalize(url);
        int indexOf = aurl.lastIndexOf('/');
        if (indexOf < index) return aurl;
        return (indexOf != -1) ?
            aurl.substring(0, indexOf + 1) : (aurl + '/');
    }

    /**
     * Passes the resolvedUrl field as it stands, not getResolvedUrl(), so until it is set the page
     * url is used as the base.
     */
    public final String resolveUrl(String relpath) {
        return resolve(relpath, resolvedUrl, url);
    }
    
    /**
     * A "popup:" prefix is stripped, the rest is resolved, and the prefix is put back on the
     * result. An empty relpath gives relbase. If both bases are null the result is null.
     */
    public static String resolve(String relpath, String base, String relbase) {
        if (relpath == null || relpath.length() == 0) return relbase;
        String popup = "";
        if (relpath.startsWith("popup:")) {
            popup = "popup:";
            relpath = relpath.substring(6);
        }
        
        // is relpath already in absolute form?
        int colon, slash;
        // Absolute when a colon comes before any slash: "mailto:x" has no slash and is kept, while
        // "a/b:c" has its slash at 1 before the colon at 3 and is resolved.
        if ((colon = relpath.indexOf(':')) != -1 &&
            ((slash = relpath.indexOf('/')) == -1 || slash > colon))
        {
            return popup + relpath;
        }

        char first;
        // A fragment-only link is returned as it is, and the popup prefix is not added back.
        if (relpath.length() > 0 && (first = relpath.charAt(0)) == '#') {
            return relpath;
        }

        if (base != null) {
            // relpath relative to (resolved) url
            return (popup + joinUrl(getBaseUrl(base), relpath));
        } else if (relbase != null) {
            // relpath relative to unresolved url
            return popup + joinUrl(getBaseUrl(relbase), relpath);
        }

        return null;
    }
    
    private static String joinUrl(String url, String relpath) {
        if (url == null) return null;
        int schemeIndex, startIndex;
        if ((schemeIndex = url.indexOf(':')) == -1 ||
            !url.startsWith("://", schemeIndex))
        {
            return null;
        }
        
        startIndex = schemeIndex + 3;
        // A URL without a slash after the host has no path start, so nothing can be joined.
        if ((startIndex = url.indexOf('/', startIndex)) == -1) return null;

        startIndex += 1;
        while (relpath.length() != 0 && !relpath.equals(".")) {
            int end, ind;
            if (relpath.startsWith("./")) {
                relpath = relpath.substring(2);
                continue;
            } else if (relpath.equals("..") || relpath.startsWith("../")) {
                // end skips the trailing slash, so lastIndexOf finds the slash before the last
                // segment; a result left of the path start would climb above the host, which gives
                // null.
                end = url.length() - 2;
                if (end < startIndex - 1) return null;
                // go above last segment
                if ((ind = url.lastIndexOf('/', end)) < startIndex - 1) {
                    return null;
                }
                url = url.substring(0, ind + 1);
                // A bare ".." ends here with the parent directory.
                if (relpath.length() == 2) return url;
                relpath = relpath.substring(3);
                continue;
            } else if (relpath.startsWith("//")) {
                // A "//" link keeps only the scheme and "://"; the host comes from relpath.
                url = url.substring(0, schemeIndex + 3);
                relpath = relpath.substring(2);
                continue;
            } else if (relpath.startsWith("/")) {
                // resolve relative to host
                if (url.length() < startIndex) return null;
                url = url.substring(0, startIndex);
                relpath = relpath.substring(1);
                continue;
            }

            // The first segment that is not a special prefix ends the walk and is appended
            // unchanged.
            return url + relpath;
        }
        return url;
    }

    public final void setForm(String data, Hashtable formParams, boolean encoded) {
        this.formData = data;
        this.formParams = formParams;
        formEncoded = encoded;
    }

    /**
     * Empties the per-parse collections but keeps the objects; the focus is cleared and listeners
     * are deactivated. With loading true, the recycle snapshot is also dropped.
     */
    public void reset(boolean loading) {
        if (namedItems != null) namedItems.clear();
        if (formFields != null) formFields.removeAllElements();
        focusIndex = -1;
        if (scripts != null) scripts.removeAllElements();
        fireStopped(false);
        if (accessKeys != null) accessKeys.clear();
        if (attributes != null) attributes.clear();
        
        if (loading) {
            loaded = false;
            savedValues = null;
        }
    }

    public abstract void parse(InputStream stream, int type, String type2, Hashtable form);
    
    /**
     * Re-encodes the resource text with the shared encoding and parses it with type -1; any
     * failure is reported with code 5400 instead of being thrown.
     */
    public final void load(Resource res, Hashtable form) {
        try {
            String enc = Resource.getEncoding();
            prepare(res.cached);
            parse(
                new ByteArrayInputStream(res.getContent().getBytes(enc)), 
                -1, enc, form);
        } catch (Exception e) {
            Application.reportException(5400, e);
        }
    }

    public abstract void prepare(boolean cache);

    public static Object getLock() { return ServerAccess.lock; }
    
    /**
     * Frees the page's parsed objects while keeping what is needed to restore the view. The
     * snapshot is taken only on the first call after loaded is cleared, so repeated calls keep the
     * first saved scroll offset and focus.
     */
    public void recycle() {
        synchronized (getLock()) {
            if (!loaded) {
                loaded = true;
                if (layout != null) {
                    savedHeight = layout.getScrollOffset();
                    savedFocus = focusIndex;
                    if (scripts != null) {
                        savedValues = new String[scripts.size()];
                        for (int i = 0; i < savedValues.length; i++) {
                            try {
                                // A form that throws EmptyInputException leaves null at its index
                                // in savedValues.
                                savedValues[i] = 
                                    ((QueryForm)scripts.elementAt(i)).buildQuery(null, false);
                            } catch (EmptyInputException e) {
                                // ignore
                            }
                        }
                    } else {
                        savedValues = null;
                    }
                } else {
                    savedHeight = 0;
                    savedFocus = -1;
                    savedValues = null;
                }
            }
            resolvedUrl = null;
            formData = null;
            formParams = null;
            title = null;
            listeners = null;
            layout = null;
            style = null;
            stylesheet = null;
            namedItems = null;
            formFields = null;
            accessKeys = null;
            scripts = null;
            attributes = null;
            imageCache = null;
            observers = null;
            items = null;
            // From here on, schedule ignores requests until loadState becomes non-zero again.
            loadState = 0;
        }
    }

    public final void invalidate() {
        loaded = false;
        savedValues = null;
    }

    public abstract Vector getChildren();
    
    /**
     * With create false this may return null; loadImage and loadString always create the table.
     */
    public final Hashtable getAttributes(boolean create) {
        if (attributes == null && create) {
            attributes = new Hashtable();
        }
        return attributes;
    }
    
    /**
     * Adding the same observer twice leaves a single entry.
     */
    public final void addObserver(ChoiceGroup observer) {
        synchronized (getLock()) {
            if (observers == null) {
                observers = new Vector();
            } else if (observers.contains(observer)) {
                return;
            }
            observers.addElement(observer);
        }
    }
    
    public final void removeObserver(ChoiceGroup observer) {
        synchronized (getLock()) {
            if (observers != null) observers.removeElement(observer);
        }
    }

    /**
     * Keeps items ordered by style priority, with equal priorities in insertion order; an item
     * already present gives false. Example: with priorities [1,3,5], a new 3 is checked against 5
     * and fails, then against 3 and passes, so it is inserted at 2, giving [1,3,3,5].
     */
    public final boolean addItem(LayoutContainer item) {
        if (items == null) {
            items = new Vector();
        } else if (items.contains(item)) {
            return false;
        }
        int priority;
        // Integer.MAX_VALUE is appended at the end without scanning.
        if ((priority = item.style.priority()) == Integer.MAX_VALUE) {
            items.addElement(item);
        } else {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (priority >= ((LayoutContainer)items.elementAt(i)).
                    style.priority()) 
                {
                    items.insertElementAt(item, i + 1);
                    return true;
                }
            }
            // A priority lower than every existing item goes to the front.
            items.insertElementAt(item, 0);
        }
        return true;
    }

    /**
     * Each item gets the same bounds as layoutItem uses; layout must be set whenever items exist.
     */
    public final void layoutItems() {
        if (items != null) {
            int count = items.size();
            int x = paddingLeft,
                y = layout.getIndent(),
                w = paddingRight,
                h = layout.viewHeight;
            for (int i = 0; i < count; i++) {
                LayoutContainer item;
                arrangeItem(item = (LayoutContainer)items.elementAt(i),
                    x, y, w, h, false);
            }
        }
    }

    public final void layoutItem(LayoutContainer item, boolean dummy) {
        arrangeItem(item, paddingLeft, layout.getIndent(),
            paddingRight, layout.viewHeight, dummy);
    }

    /**
     * Lays out an item inside x, y, w, h and then aligns it. Integer.MIN_VALUE from the style
     * means the offset is unset. With dummy true, the item is not laid out again; only its
     * position is adjusted from its current size.
     */
    public static void arrangeItem(LayoutContainer item,
        int x, int y, int w, int h, boolean dummy)
    {
        // Items with flag 8 get all four offsets unset and skip the alignment step.
        boolean absorbed = item.hasFlag((byte) 8);
        // horizontal bounds after the offsets; x and w stay for the alignment below
        int innerX = x, innerW = w;
        int left, right, top, bottom;
        if (absorbed) {
            left = Integer.MIN_VALUE;
            right = Integer.MIN_VALUE;
            top = Integer.MIN_VALUE;
            bottom = Integer.MIN_VALUE;
        } else {
            left = item.style.leftOffset(w);
            right = item.style.rightOffset(w);
            top = item.style.topOffset(h);
            bottom = item.style.bottomOffset(h);
        }
        
        if (left != Integer.MIN_VALUE) {
            innerX += left; innerW -= left;
        }
        if (right != Integer.MIN_VALUE) innerW -= right;
        
        if (!dummy) {
            // y and h are narrowed only when both vertical offsets are set, and then vertical
            // alignment below does nothing, so the changed y and h are never used there.
            if (top != Integer.MIN_VALUE && bottom != Integer.MIN_VALUE) {
                y += top; h -= (top + bottom);
                item.setHighlighted(true);
            }
            item.layout(innerX, y, innerW, h, null);
        }

        // Horizontal example with w=100 and width 40: with both offsets unset, setX(x+30) centres
        // the item; with only right=10 set, it gets x+100-10-40, which is x+50. With left set, the
        // x passed to layout is kept.
        if (!absorbed) {
            if (left == Integer.MIN_VALUE && right == Integer.MIN_VALUE) {
                item.setX(x + (w - item.width) / 2);
            } else if (left == Integer.MIN_VALUE) {
                item.setX(x + w - right - item.width);
            }
            
            if (top == Integer.MIN_VALUE && bottom == Integer.MIN_VALUE) {
                item.setY(y + (h - item.getHeight2()) / 2);
            } else if (top == Integer.MIN_VALUE) {
                item.setY(y + h - bottom - item.getHeight2());
            } else if (bottom == Integer.MIN_VALUE) {
                item.setY(y + top);
            }
        }
    }

    public final void paintItems(Graphics g, Rect clip) {
        if (items == null) return;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            ((Widget)items.elementAt(i)).paint(g, clip);
        }
    }

    public final void notifyViewChanged() {
        if (listeners != null) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((VideoItem2)listeners.elementAt(i)).updateVideoRect();
            }
        }
    }

    public final void putNamedItem(String name, Widget item) {
        if (namedItems == null) {
            namedItems = new Hashtable();
        }
        namedItems.put(name, item);
    }

    public final Widget getNamedItem(String name) {
        return namedItems != null ? (Widget)namedItems.get(name) : null;
    }
    
    public final void addFormField(Expandable field) {
        if (formFields == null) formFields = new Vector();
        formFields.addElement(field);
    }

    public final Expandable getFormFieldAt(int index) {
        return formFields != null && index >= 0 && index < formFields.size() ?
            (Expandable)formFields.elementAt(index) : null;
    }

    private static Character accessKeyOf(char c) {
        return new Character(Character.toLowerCase(c));
    }
    
    public final void putAccessKey(char k, Expandable item) {
        if (accessKeys == null) accessKeys = new Hashtable();
        accessKeys.put(accessKeyOf(k), item);
    }

    /**
     * Lowercased as in putAccessKey, so 'A' and 'a' find the same field.
     */
    public final Expandable getAccessKey(char k) {
        return accessKeys != null ? 
            (Expandable)accessKeys.get(new Character(Character.toLowerCase(k))) :
            null;
    }
    
    public final void addScript(QueryForm script) {
        if (scripts == null) scripts = new Vector();
        scripts.addElement(script);
    }

    public abstract void load(String url, int what, ItemList container,
        String queryLine, Hashtable queryParams, boolean background,
        Marker listener);

    public abstract Marker createListener();

    /**
     * Loads in the foreground with no query data and a new listener from the subclass.
     */
    public final void loadUrl(String url) {
        load(url, -1, null, null, null, false, createListener());
    }

    public final void loadWithForm(String url, Hashtable form,
        boolean background, Marker listener)
    {
        load(url, -1, null, null, form, background, listener);
    }
    
    public final void loadWithData(String url, String data) {
        load(url, -1, null, data, null, false, createListener());
    }
    
    public abstract boolean hasFocusableItems();

    public abstract void onFocusChanged(Expandable from, Expandable to);

    /**
     * A field that is not in formFields gives index -1, which moves focus to no field.
     */
    public final boolean focusField(Expandable field) {
        synchronized (getLock()) {
            return formFields != null &&
                setFocusIndex(formFields.indexOf(field));
        }        
    }

    public final int getFocusIndex() {
        synchronized (getLock()) {
            return focusIndex;
        }
    }

    public final void clearFocus() {
        focusIndex = -1;
    }
    
    /**
     * Moves focus to formFields[index], collapsing the old field and expanding the new one, and
     * calls onFocusChanged only if something changed. It returns false for the current index, for
     * a nested call, or when the subclass reports nothing focusable.
     */
    public final boolean setFocusIndex(int index) {
        synchronized (getLock()) {
            if (focusIndex == index) return false;
            if (updating) return false;
            
            updating = true;
            Expandable oldField = getFormFieldAt(focusIndex),
                newField = getFormFieldAt(index);
            // hasFocusableItems is a subclass call that may change formFields, which is why both
            // fields are looked up again afterwards.
            boolean hasFocusables = hasFocusableItems();
            Expandable curField;
            
            // re-read the old field after the check above
            if (oldField == getFormFieldAt(focusIndex)) {
                oldField = curField = getFormFieldAt(focusIndex);
            } else if (formFields.contains(oldField)) {
                curField = oldField;
            } else {
                // The old field is gone: the move goes ahead anyway, and the field now at
                // focusIndex is the one compared against.
                hasFocusables = true;
                curField = getFormFieldAt(focusIndex);
            }
            
            // re-read the new field after the check above
            if (newField != getFormFieldAt(index)) {
                newField = getFormFieldAt(index);
            }
            
            if (!hasFocusables) {
                updating = false;
                return false;
            }
            
            boolean changed = false;
            
            // Only a field that was expanded counts as the old field; it is collapsed only if it
            // is still the field found at focusIndex, yet it is reported either way.
            if (oldField == null || !oldField.isExpanded()) {
                oldField = null;
            } else {
                if (oldField == curField) {
                    oldField.setExpanded(false);
                }
                changed = true;
            }

            focusIndex = index;

            if (newField != null && !newField.isExpanded()) {
                newField.setExpanded(true);
                changed = true;
            }

            if (changed) onFocusChanged(oldField, newField);
            
            updating = false;
            return changed;
        }
    }

    /**
     * Serves the image from the page cache when possible and otherwise hands the request to
     * ResourceResolver. A cache hit is also recorded in the page attributes.
     */
    public final void loadImage(Widget widget, String url, int seqno) {
        Hashtable attrs = getAttributes(true);
        if (imageCache != null) {
            String key = ResourceResolver.keyOf(url);
            Image img = null;
            Component parent = null;
            synchronized(imageCache) {
                Object item;
                if ((item = ResourceResolver.getCached(imageCache, key)) != null) {
                    if (item instanceof Image) {
                        img = (Image)item;
                    } else {
                        // A cached component stands for its parent, which is passed to
                        // setBackground in place of an image.
                        item = parent = ((Component)item).getParent();
                    }
                    ResourceResolver.putCached(attrs, key, item);
                }
            }
            
            if (img != null || parent != null) {
                widget.setBackground(img, parent, seqno);
                return;
            }
        }
        ResourceResolver.getInstance().load(
            widget, url, seqno, this.url, getChildren(), attrs);
    }

    /**
     * Resolves url against this page first. A text cache hit is copied into the attributes and
     * returned without loading.
     */
    public final String loadString(String url) {
        String text;
        Hashtable attrs = getAttributes(true);
        url = resolveUrl(url);
        if (imageCache != null) {
            synchronized(imageCache) {
                String key = ResourceResolver.keyOf(url);
                if ((text = (String)imageCache.get(key)) != null) {
                    attrs.put(key, text);
                    return text;
                }
            }
        }
        return ResourceResolver.getInstance().loadText(
            url, this.url, getChildren(), attrs);
    }

    /**
     * Replaces the five XML special characters with entities; null gives null. Example: "a<b&"
     * becomes "a&lt;b&amp;".
     */
    public static String escapeXml(String text) {
        if (text == null) return null;
        
        int count = text.length();
        StringBuffer sb = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            char c;
            switch (c = text.charAt(i)) {
            case '"':
                sb.append("&quot;");
                break;
                
            case '&':
                sb.append("&amp;");
                break;

            case '\'':
                sb.append("&apos;");
                break;
                
            case '>':
                sb.append("&gt;");
                break;

            case '<':
                sb.append("&lt;");
                break;

            default:
                sb.append(c);
                break;
            }
        }
        
        return sb.toString();
    }

    /**
     * Nothing is scheduled while loadState is 0. The timer is created on first use after that.
     */
    public final void schedule(long delay, Animatable animatable, int type,
        boolean fixed)
    {
        // timerLock keeps setStopped from cancelling and dropping the timer while a task is being
        // added.
        synchronized (timerLock) {
            if (loadState != 0) {
                if (timer == null) {
                    timer = new Scheduler(this);
                }
                timer.add(delay, animatable, type, fixed);
            }
        }
    }
    
    public final void cancelScheduled(Animatable animatable, int type) {
        synchronized (timerLock) {
            if (timer != null) {
                timer.cancelTask(animatable, type);
            }
        }
    }

    /**
     * Read by Scheduler to decide whether new or paused tasks should run on the timer now.
     */
    public static boolean isPaused(HtmlPage page) {
        return page.paused;
    }
}
