import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class BrowserPage extends HtmlPage implements Runnable {
    public FlowController navigator;
    private DateParser connection;
    private Vector connections;
    private StyleSheet cssContext;
    private boolean cancelled;
    private Vector pendingActions;
    private int suspendCount;
    private Rect pendingBounds;
    private static final Object LOCK = new Object();
    private Object listenerRef;
    public Hashtable parameters;
    private Hashtable requestParams;
    private boolean forwardNow;
    public long refreshDeadline = -1;
    public String nextUrl;

    // refresh handling
    private boolean refreshRequested;

    /**
     * Creates a new BrowserPage object.
     *
     * @param url
     * @param navigator
     * @param baseUrl
     * @param baseTarget
     * @param parameters
     * @param listener
     */
    public BrowserPage(final String url, final FlowController navigator, final String baseUrl, final String baseTarget,
            final Hashtable parameters, final Marker listener) {
        super(url, baseUrl, baseTarget);
        this.navigator = navigator;
        this.parameters = parameters;
        this.listenerRef = new WeakReference<Marker>(listener);
        this.cssContext = new StyleSheet(getResolvedUrl());
    }

    /**
     * Returns the listener held by the weak reference, if it still exists.
     *
     * @return  the listener or null
     */
    public final Marker createListener() {
        if (listenerRef != null) {
            @SuppressWarnings("unchecked")
            final WeakReference<Marker> ref = (WeakReference<Marker>) listenerRef;

            return ref.get();
        }

        return null;
    }

    public final void recycle() {
        synchronized (HtmlPage.getLock()) {
            if (super.url == null) {
                return;
            }

            super.recycle();

            connection = null;
            connections = null;
            cssContext = null;
            requestParams = null;
            pendingActions = null;
        }
    }

    public final void setResolvedUrl(final String baseUrl) {
        super.setResolvedUrl(baseUrl);
        cssContext.baseUrl = getResolvedUrl();
    }

    public final void setUrl(final String url) {
        super.setUrl(url);
        cssContext.baseUrl = getResolvedUrl();
    }

    public final void setBounds(int x1, int y1, int x2, int y2) {
        synchronized (HtmlPage.getLock()) {
            final int focusedItem = getFocusIndex();

            paddingLeft = x1;
            paddingTop = y1;
            paddingRight = x2;
            paddingBottom = y2;

            if ((style != null) && style.multiTap) {
                // lay out the title bar and shrink the remaining area
                style.layout(x1, y1, x2, y2, null);

                int h = style.getHeight2();
                y1 += h;
                y2 -= h;
            }

            if ((layout != null) && (loadState >= 2)) {
                layout.viewHeight = y2;
                layout.layout(x1, y1, x2, y2, null);
                layoutItems();
                layout.refreshState();
            }

            if (focusedItem != -1) {
                // restore form focus
                setFocusIndex(focusedItem);
                layout.ensureVisible(getFormFieldAt(focusedItem));
            }

            fireSuspended();
        }
    }

    public final void fireSuspended() {
        int cnt = 0;

        if ((pendingActions != null) && ((cnt = pendingActions.size()) > 0)) {
            for (int i = 0; i < cnt; ++i) {
                pendingActions.elementAt(i);
            }

            pendingActions.removeAllElements();
        }
    }

    public final void paintContent(final Graphics g, final Rect clip) {
        synchronized (HtmlPage.getLock()) {
            // clipping rect
            final Rect r = clip.intersect(paddingLeft, paddingTop, paddingRight, paddingBottom);

            if (r.isEmpty()) {
                // nothing to paint
                return;
            }

            if ((style != null) && style.multiTap) {
                style.paint(g, r);
            }

            if ((layout != null) && (loadState >= 2)) {
                layout.paint(g, r);
                paintItems(g, r);

                // paint menus
                if (observers != null) {
                    for (int i = 0; i < observers.size(); ++i) {
                        final ChoiceGroup item = (ChoiceGroup) observers.elementAt(i);
                        item.paintPopup(g, r);
                    }
                }
            }

            // restore the original clip
            clip.applyClip(g);
        }
    }

    public final void notifyLoaded() {
        if ((loadState >= 2) && (navigator != null)) {
            navigator.onContentChanged(this);
        }
    }

    /**
     * Called when a page element requests a refresh.
     *
     * @param  item  requesting item
     */
    public final void onItemFocus(final Widget item) {
        synchronized (HtmlPage.getLock()) {
            if (item == layout) {
                // lay out the content area below the title bar and repaint it
                final int h = style.getHeight2();
                final int y = paddingTop + h;
                final int height = paddingBottom - h;
                layout.layout(paddingLeft, y, paddingRight, height, null);
                applyBounds(paddingLeft, y, paddingRight, height);
            } else if ((items != null) && (items.contains(item))) {
                final Rect r = item.getBounds();
                layoutItem(((LayoutContainer) item), false);
                // union with visible bounds of item
                applyBounds(r.union(item.getBounds()));
            } else if (item == style) {
                // the title bar, laid out with the page: only repainted
                applyBounds(item.getBounds());
            } else {
                // another page element has requested refresh
                notifyLoaded();
            }
        }
    }

    public final void relayout() {
        applyBounds(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public final void applyBounds(final Rect r) {
        applyBounds(r.x, r.y, r.width, r.height);
    }

    /**
     * Requests a repaint of the given area; while layout is locked the area
     * is collected and repainted later.
     */
    public final void applyBounds(int x1, int y1, int x2, int y2) {
        if ((loadState >= 2) && (navigator != null)) {
            synchronized (LOCK) {
                if (suspendCount > 0) {
                    if (pendingBounds == null) {
                        pendingBounds = new Rect(x1, y1, x2, y2);
                    } else {
                        pendingBounds = pendingBounds.unionBounds(x1, y1, x2, y2);
                    }

                    return;
                }
            }

            navigator.onProgress(this, x1, y1, x2, y2);
        }
    }

    public final void lockLayout() {
        synchronized (LOCK) {
            ++suspendCount;
        }
    }

    public final void fireStopped(final boolean repaint) {
        synchronized (LOCK) {
            --suspendCount;

            if ((suspendCount == 0) && (pendingBounds != null)) {
                final Rect r = pendingBounds;
                pendingBounds = null;

                if (repaint) {
                    applyBounds(r.x, r.y, r.width, r.height);
                }
            }
        }
    }

    // activities
    public final Displayable getDisplayable() {
        if (navigator != null) {
            return navigator.getDisplayable(this);
        }

        return null;
    }

    public final void handleKeyPress(final int keyCode, final int gameCode, final boolean repeated) {
        if (loadState < 2) {
            return;
        }

        synchronized (HtmlPage.getLock()) {
            // propagate key code
            if (observers != null) {
                for (int i = observers.size() - 1; i >= 0; --i) {
                    final Object item = observers.elementAt(i);

                    if ((item instanceof Chooser) && ((Chooser) item).test(keyCode, gameCode, repeated)) {
                        return;
                    }
                }
            }

            if (focusIndex != -1) {
                final Expandable item = getFormFieldAt(focusIndex);

                if ((item instanceof Chooser) && ((Chooser) item).test(keyCode, gameCode, repeated)) {
                    return;
                }
            }

            switch (gameCode) {
            // move the focus or scroll
        case Canvas.LEFT:
        case Canvas.UP:
            focusPrevious((gameCode == Canvas.UP), repeated);

            break;

        case Canvas.RIGHT:
        case Canvas.DOWN:
            focusNext((gameCode == Canvas.DOWN), repeated);

            break;

            default:
                // number key shortcuts
                switch (keyCode) {
                case Canvas.KEY_NUM3:
                    scrollUp();
                    break;

                case Canvas.KEY_NUM9:
                    scrollDown();
                    break;

                default:
                    break;
                }
            }
        }
    }

    private void focusNext(final boolean down, final boolean repeated) {
        final int top = layout.getScrollOffset();
        final int height = layout.getViewHeight();
        final int gap = layout.style.getSpacing(height);
        int index = -1;
        final int last = (formFields != null) ? formFields.size() : 0;

        if (last > 0) {
            index = (focusIndex == -1) ? 0 : focusIndex + 1;

            if (down && (focusIndex != -1)) {
                Expandable field = getFormFieldAt(focusIndex);
                final Widget layout = field.getItem();
                final int indent = field.getIndent();
                final int bottom = indent + field.getHeight2() - field.getWidth();

                // skip following items on the same line
                boolean skip = false;

                for (int idx = index; idx < last; ++idx, ++index) {
                    field = getFormFieldAt(idx);

                    if ((field.getItem() != layout) || ((field.getIndent() + field.getY()) >= bottom)) {
                        // break if new layout or if next item does not
                        // fit into the current line
                        skip = true;

                        break;
                    }
                }

                if (!skip) {
                    // set "not found" flag if nothing found
                    index = -1;
                }
            }

            if (index >= last) {
                // set "not found" flag if nothing found
                index = -1;
            }
        }

        if (index != -1) {
            Expandable field = getFormFieldAt(index);
            final Widget layout = field.getItem();

            if (layout != this.layout) {
                // item outside the main layout
                setFocusIndex(index);
                relayout();

                return;
            }

            final int y = field.getIndent() - this.layout.getScrollOffset();

            // check whether next item is already visible at least
            // only half
            if (y < ((top + height) + (gap / 2))) {
                // adjust view port position
                if (y < top) {
                    // top
                    this.layout.setScrollPosition(y, false);
                } else if ((y + field.getHeight2()) > (top + height)) {
                    // bottom
                    this.layout.setScrollPosition(top + gap, false);
                }

                // item now visible --> set focus
                setFocusIndex(index);
                relayout();

                return;
            }
        }

        // wrap around if the screen is already at the end,
        // otherwise scroll down
        if (top == this.layout.getScrollMax()) {
            if (!repeated) {
                // scroll to top
                this.layout.setScrollPosition(0, false);
                index = -1;

                if (last > 0) {
                    final Expandable field = getFormFieldAt(0);
                    final int y = field.getIndent() - this.layout.getScrollOffset();

                    // select topmost item only if it starts inside the viewport
                    if (y < height) {
                        index = 0;
                    }
                }

                setFocusIndex(index);
                relayout();
            }
        } else {
            // scroll down
            this.layout.setScrollPosition(top + gap, false);
        }
    }

    private void focusPrevious(final boolean up, final boolean repeated) {
        final int top = layout.getScrollOffset();
        final int height = layout.getViewHeight();
        final int gap = layout.style.getSpacing(height);
        int index = -1;
        final int last = (formFields != null) ? formFields.size() : 0;

        if (last > 0) {
            if (focusIndex > 0) {
                index = focusIndex - 1;

                if (up) {
                    Expandable field = getFormFieldAt(focusIndex);
                    final Widget layout = field.getItem();
                    final int bottom = field.getIndent() + field.getY();

                    // skip previous items on the same line
                    boolean skip = false;

                    for (; index >= 0; --index) {
                        field = getFormFieldAt(index);

                        final int indent = field.getIndent();
                        final Widget next = field.getItem();

                        if ((next != layout) || ((indent + field.getHeight2() - field.getWidth()) <= bottom)){
                            // found a previous line: move to its first item
                            while (index > 0) {
                                field = getFormFieldAt(index - 1);

                                if ((field.getItem() != next) || ((field.getIndent() + field.getHeight2() -
                                         field.getWidth()) <= indent)) {
                                    break;
                                }

                                --index;
                            }

                            skip = true;

                            break;
                        }
                    }

                    if (!skip) {
                        index = -1;
                    }
                }
            }

            if (index != -1) {
                Expandable field = getFormFieldAt(index);
                final Widget layout = field.getItem();

                if (layout != this.layout) {
                    // item outside the main layout
                    setFocusIndex(index);
                    relayout();

                    return;
                }

                final int y = field.getIndent() - this.layout.getScrollOffset();
                final int x = field.getHeight2();

                if (((y + x) + (gap / 2)) >= top) {
                    // adjust view port position
                    if (y >= (top + height)) {
                        this.layout.setScrollPosition(y - height + x, false);
                    } else if (y < top) {
                        this.layout.setScrollPosition(top - gap, false);
                    }

                    setFocusIndex(index);
                    relayout();

                    return;
                }
            }
        }

        // wrap around if the screen is already at the top,
        // otherwise scroll up
        if (top == 0) {
            if (!repeated) {
                // scroll to bottom
                final int max = this.layout.getScrollMax();
                this.layout.setScrollPosition(max, false);
                index = -1;

                if (last > 0) {
                    field_search: 
                    {
                       index = last - 1;
                       final Expandable field = getFormFieldAt(index);
                       final int y = field.getIndent() - this.layout.getScrollOffset();

                       // select the last item only if it lies on the final screen
                       if (y < max) {
                           index = -1;
                           break field_search;
                       }
                    }
                }

                if (setFocusIndex(index)) {
                    relayout();
                }
            }
        } else {
            // scroll up
            this.layout.setScrollPosition(top - gap, false);
        }
    }

    private void activateFocused() {
        if (focusIndex != -1) {
            final Expandable item = getFormFieldAt(focusIndex);
            item.resetState();
        }
    }

    private void scrollUp() {
        this.layout.setScrollPosition(layout.getScrollOffset() - layout.getViewHeight(), true);
    }

    private void scrollDown() {
        this.layout.setScrollPosition(layout.getScrollOffset() + layout.getViewHeight(), true);
    }

    private void scrollToTop() {
        this.layout.setScrollPosition(0, true);
    }

    private void scrollToBottom() {
        this.layout.setScrollPosition(this.layout.getScrollMax(), true);
    }

    public final void selectItem() {
        Expandable item = getFormFieldAt(focusIndex);

        if (item instanceof TextInputItem) {
            ((TextInputItem) item).backspace();
        }
    }

    public final void onFocusChanged(Expandable prev, Expandable next) {
        if (next instanceof TextInputItem) {
            if (navigator != null) {
                navigator.setDisplayFlags(this, true, ((TextInputItem) next).canDelete());
            }
        } else if (prev instanceof TextInputItem) {
            if (navigator != null) {
                navigator.setDisplayFlags(this, false, false);
            }
        }
    }

    public final void onFocusChange(final Expandable item, final boolean flag) {
        if (item == getFormFieldAt(focusIndex)) {
            if (navigator != null) {
                navigator.setDisplayFlags(this, true, flag);
            }
        }
    }

    public final void notifyFocus() {
        if (navigator == null) {
            return;
        }

        final Expandable item = getFormFieldAt(focusIndex);
        final boolean cursor = item instanceof TextInputItem;
        final boolean delete = cursor && (((TextInputItem) item).canDelete());

        navigator.setDisplayFlags(this, cursor, delete);
    }

    public final void loadRequest(final LayoutParams request) {
        if (request != null) {
            layout.focusItem(focusIndex);
            load(request.url, request.method, request.itemList, request.data, requestParams, false, createListener());
        }
    }

    /**
     * Loads the given url; anchors ("#name") scroll within this page.
     *
     * @param url
     * @param flags
     * @param itemList
     * @param baseUrl
     * @param parameters
     * @param sameTab
     * @param listener
     */
    public final void load(final String url, final int flags, final ItemList itemList, final String baseUrl,
            final Hashtable parameters, final boolean sameTab, final Marker listener) {
        if (url == null) {
            return;
        }

        if (url.startsWith("#")) {
            final Widget item = getNamedItem(url.substring(1));

            if (item != null) {
                layout.setScrollPosition(item.getIndent() - layout.getScrollOffset(), true);
            }

            return;
        }

        if (navigator != null) {
            // navigate to different web page
            navigator.onRedirect(this, url, flags, itemList, baseUrl, parameters, sameTab, listener);
        }
    }

    /**
     * Submits form content; method 0 appends the content to the url as query.
     *
     * @param url
     * @param content
     * @param method
     */
    public final void submitForm(final String url, final String content, final int method) {
        if (method == 0) {
            final int p = url.indexOf('?');
            final String content2;

            if (p == -1) {
                content2 = new StringBuffer().append(url).append('?').toString();
            } else {
                content2 = new StringBuffer().append(url).append('&').toString();
            }

            loadUrl(new StringBuffer().append(content2).append(content).toString());
        } else {
            loadWithData(url, content);
        }
    }

    public final void handleCommand(final int keyCode, final int commandType, final boolean repeated) {
        if (loadState < 2) {
            return;
        }

        synchronized (HtmlPage.getLock()) {
            // propagate key code
            if (observers != null) {
                for (int i = observers.size() - 1; i >= 0; --i) {
                    final Object item = observers.elementAt(i);

                    if ((item instanceof Chooser) && ((Chooser) item).check(keyCode, commandType, repeated)) {
                        return;
                    }
                }
            }

            if (focusIndex != -1) {
                final Expandable item = getFormFieldAt(focusIndex);

                if ((item instanceof Chooser) && ((Chooser) item).check(keyCode, commandType, repeated)) {
                    return;
                }
            }

            // search also access keys
            final Expandable accessKey = getAccessKey((char) keyCode);

            if (accessKey != null) {
                accessKey.resetState();
            } else if (commandType == 8) {
                activateFocused();
            } else {
                // test also hotkeys
                switch (keyCode) {
                case Canvas.KEY_NUM1:
                    scrollToTop();
                    break;

                case Canvas.KEY_NUM7:
                    scrollToBottom();
                    break;

                default:
                    break;
                }
            }
        }
    }

    public final void reset(final boolean keepConnection) {
        super.reset(keepConnection);

        forwardNow = false;
        refreshDeadline = -1;
        nextUrl = null;

        // new style context for the current base url
        this.cssContext = new StyleSheet(getResolvedUrl());
    }

    public final boolean hasPendingNavigation() {
        return (nextUrl != null) || refreshRequested;
    }

    public final void prepare(final boolean force) {
        refreshRequested = force;
    }

    /**
     * Starts loading in a background thread; has no effect once loading has started.
     *
     * @param imageCache
     */
    public final void startLoading(final Hashtable imageCache) {
        synchronized (HtmlPage.getLock()) {
            if (loadState >= 1) {
                return;
            }

            // set manually
            this.imageCache = imageCache;
            loadState = 1;

            cancelled = false;
            reset(false);

            new Thread(this).start();
        }
    }

    public final Vector getChildren() {
        return connections;
    }

    public void run() {
        final String url = super.url;

        try {
            connections = new Vector();

            final int flags = loaded ? 0 : ResourceResolver.RELOAD;
            connection = ResourceResolver.getInstance().connect(url, formData, formParams,
                    super.title, super.name, getContentBytes(), flags, connections);
            connections.removeAllElements();

            if (connection == null) {
                throw new Exception(new StringBuffer().append("No connection to ").append(url).toString());
            }

            final String redirect = connection.getRedirectUrl();

            if (redirect != null) {
                setUrl(redirect);
            }

            connection.open();

            final InputStream in = connection.stream;

            if (in == null) {
                // error handling
                showError(connection.statusCode, connection.statusMessage);
            } else {
                // parse
                parseStreamSafely(in, connection.getLength(), connection.getEncoding());
            }
        } catch (final ResourceException e) {
            showError(e.status, e.getMessage());
        } catch (final Throwable t) {
            showError(-2, CodecUtil.errorMessage(t, 5111));
        } 
    }

    public final void parse(final java.io.InputStream in, final int contentLength, final String charsetName,
            final Hashtable imageCache) {
        synchronized (HtmlPage.getLock()) {
            if (loadState >= 1) {
                return;
            }

            // set manually
            this.imageCache = imageCache;
            loadState = 1;

            cancelled = false;
            reset(false);
            parseStreamSafely(in, contentLength, charsetName);
        }
    }

    /**
     * Closes the current connection and all connections opened for this page.
     */
    public final void cancelLoading() {
        closeConnection(true);
        ResourceResolver.release(connections);

        if (connections != null) {
            final Object[] removed;

            synchronized (connections) {
                removed = new DateParser[connections.size()];
                connections.copyInto(removed);
                connections = null;
            }

            for (int i = 0; i < removed.length; ++i) {
                final DateParser material = (DateParser) removed[i];
                material.close(true);
            }
        }
    }

    /**
     * Cancels loading and stops the page.
     */
    public final void abort() {
        cancelLoading();
        setStopped(true);
    }

    private void closeConnection(final boolean completed) {
        cancelled = true;

        if (connection != null) {
            connection.close(completed);
            connection = null;
        }

        if ((formData != null) && formEncoded) {
            try {
                // the posted file is removed with the connection
                Application.getInstance().createSource(formData).isReadOnly();
            } catch (final Exception e) {
                Application.reportException(5100, e);
            }

            formData = null;
            formParams = null;
        }
    }

    private void parseStream(final InputStream in, final int contentLength, final String charsetName) throws Exception {
        final MarkupParser parser = new MarkupParser(ResourceResolver.isCached(super.url));
        parser.setInput(in, charsetName, contentLength);
        parser.next();

        final String tag = parser.tagName;

        if (tag.equals("wml")) {
            parseWml(parser);
        } else if (tag.equals("push")) {
            finishLoad(false, PushMessageParser.parse(this, parser, null));
            parser.setInput((Reader) null);
        } else {
            // standard HTML handling
            // assert: current event == start tag
            parser.expect(2, null, "html");
            parseHtml(parser);
            parser.next();
            parser.expect(3, null, "html");
            parser.setInput((Reader) null);
        }
    }

    private void parseWml(final MarkupParser parser) throws Exception {
        parser.expect(2, null, "wml");

        // ===== card search =====
        boolean done = false;
        int level = 0;
        String title = null;

        loop:
        {
            while (true) {
                switch (parser.nextEvent()) {
                case 1:
                    // end of document
                    throw new Exception("unexpected EOD 2");
                case 2:
                    // start tag
                    if (level == 0) {
                        final String name = parser.tagName;

                        if (name.equals("head")) {
                            parseHead(parser);
                            parser.expect(3, null, "head");

                            continue;
                        }

                        // parse first card only
                        if (name.equals("card") && !done) {
                            done = true;
                            title = getAttribute(parser, "title");

                            // follow-up url on timeout
                            final String follow = getAttribute(parser, "ontimer");

                            if (follow != null) {
                                nextUrl = resolveUrl(follow);
                                setRefreshDelay(5 * 1000L);
                            }

                            // follow-up url on forward navigation
                            final String follow2 = getAttribute(parser, "onenterforward");

                            if (follow2 != null) {
                                nextUrl = resolveUrl(follow2);
                                forwardNow = true;
                            }

                            parseCards(parser, true);
                            parser.expect(3, null, "card");

                            continue;
                        }
                    }

                    ++level;

                    break;

                case 3:
                    // end tag
                    --level;

                    if (level < 0) {
                        break loop;
                    }

                    break;

                default:
                    break;
                }
            }
        }

        if (!done) {
            throw new Exception("card tag missing!");
        }

        setPageTitle(title);

        parser.expect(3, null, "wml");

        parser.setInput((Reader) null);
    }

    private void parseStreamSafely(final InputStream in, final int contentLength, final String charsetName) {
        boolean failed = false;

        try {
            parseStream(in, contentLength, charsetName);
        } catch (final Throwable e) {
            if (!cancelled) {
                Application.reportException(5101, e);
                Application.logInfo(new StringBuffer().append("failed URL: ").append(super.url).toString());
                e.printStackTrace();
                showError(-2, CodecUtil.errorMessage(e, 5112));

                return;
            }

            failed = true;
        }

        finishLoad(failed, null);
    }

    private void finishLoad(final boolean failed, final ItemList itemList) {
        if (loadState != 1) {
            return;
        }

        loadState = 2;
        imageCache = null;

        // postparse
        boolean notified = false;

        if (navigator != null) {
            // provide load notification
            notified = navigator.onLoadError(this, failed, itemList);
        }

        // connection handling
        closeConnection(failed);

        // load next page if desired
        loadState = 2;

        if (failed) {
            loadState = 4;
        } else {
            loadState = 3;

            if (notified && forwardNow) {
                // try to load page immediately!
                loadWithForm(nextUrl, requestParams, false, createListener());
            }
        }
    }

    private void parseHtml(final MarkupParser parser) throws Exception {
        parser.next();

        final String name = parser.tagName;

        if (name.equals("head")) {
            parser.expect(2, null, "head");
            parseHead(parser);
            parser.expect(3, null, "head");
            parser.next();
        } else {
            setPageTitle(null);
        }

        parser.expect(2, null, "body");

        parseCards(parser, false);
        parser.expect(3, null, "body");
    }

    /**
     * Appends the current text to the buffer, folding whitespace unless it is preserved.
     *
     * @param parser
     * @param contents
     * @param folded
     * @param allWhitespace
     */
    public final static void appendText(final MarkupParser parser, final StringBuffer contents,
            final boolean folded, final boolean allWhitespace) {
        final int[] bounds = new int[2];
        final char[] t = parser.getChars(bounds);
        final int start = bounds[0];
        final int end = bounds[1];
        boolean preserve = allWhitespace;

        if (!preserve) {
            final String whitespace = getAttribute(parser, "xml:space");
            preserve = (whitespace != null) && whitespace.equals("preserve");
        }

        if (preserve) {
            // keep whitespace
            contents.append(t, start, end);
        } else {
            for (int i = start; i < end; ++i) {
                char c = t[i];

                if ((c == '\n') || (c == '\r')) {
                    c = ' ';
                }

                switch (c) {
                case '\u200b':

                    // ignore zero width space
                    break;

                case '\u000c':
                case '\t':

                    // ignore tabs and form feeds
                    break;

                case ' ':

                    // fold consecutive spaces
                    final int size = contents.length();

                    if ((size > 0) && (contents.charAt(size - 1) == ' ')) {
                        break;
                    }

                    if ((size != 0) || folded) {
                        contents.append(c);
                    }

                    break;

                default:
                    contents.append(c);
                    break;
                }
            }
        }
    }

    /**
     * Returns the current text, trimmed.
     *
     * @param parser
     * @return  the text
     */
    public static String readText(final MarkupParser parser) {
        final int[] bounds = new int[2];
        final char[] t = parser.getChars(bounds);
        final int start = bounds[0];
        final int end = bounds[1];

        return new String(t, start, end).trim();
    }

    private static String getAttribute(final MarkupParser parser, final String attr) {
        // just get attribute without namespace
        return parser.getAttribute(null, attr);
    }

    private void parseHead(final MarkupParser parser) throws Exception {
        int level = 0;
        String title = null;
        final StringBuffer buf = new StringBuffer();

        // style sheet urls by media type
        Hashtable mediaMap = null;

        while (true) {
            switch (parser.nextEvent()) {
            case 1:
                // end of document
                throw new Exception("unexpected EOD 3");
            case 2:
                // start tag
                if (level == 0) {
                    title = parser.tagName;

                    if (title.equals("title")) {
                        // read title
                        buf.setLength(0);
                    } else if (title.equals("style")) {
                        final String type = getAttribute(parser, "type");

                        if ((type != null) && type.equals("text/css")) {
                            // read style element
                            parseStyle(parser);

                            continue;
                        }
                    } else if (title.equals("link")) {
                        // <link rel="stylesheet" href="jsp.css"
                        // type="text/css" />
                        final String rel = getAttribute(parser, "rel");

                        if ((rel != null) && rel.equals("stylesheet")) {
                            final String type = getAttribute(parser, "type");

                            if (type != null) {
                                if (type.equals("text/css")) {
                                    final String href = getAttribute(parser, "href");

                                    if (href != null) {
                                        cssContext.loadFromSource(this, resolveUrl(href));
                                    }
                                }
                            } else {
                                // remember style sheet per media type
                                final String media = getAttribute(parser, "media");
                                final String href = getAttribute(parser, "href");

                                if ((media != null) && (href != null)) {
                                    if (mediaMap == null) {
                                        mediaMap = new Hashtable();
                                    }

                                    mediaMap.put(media, resolveUrl(href));
                                }
                            }
                        }
                    } else if (title.equals("base")) {
                        setResolvedUrl(getAttribute(parser, "href"));
                    } else if (title.equals("meta")) {
                        final String content = getAttribute(parser, "content");
                        final String name = getAttribute(parser, "http-equiv");

                        if ((content != null) && (name != null)) {
                            if (name.equals("expires")) {
                                if (connection != null) {
                                    connection.setExpiry(content);
                                }
                            } else if (name.equals("refresh")) {
                                String page = null;
                                String time;
                                final int p = content.indexOf(';');

                                if (p != -1) {
                                    time = content.substring(0, p).trim();
                                    final int q = content.toUpperCase().indexOf("URL", p + 1);

                                    if (q != -1) {
                                        // skip "URL" and the following character
                                        page = content.substring(q + 4).trim();
                                    }
                                } else {
                                    time = content;
                                }

                                // reload page
                                if (page == null) {
                                    page = super.url;
                                }

                                page = resolveUrl(page);
                                long delay = -1; // no refresh

                                try {
                                    // seconds
                                    delay = Integer.parseInt(time) * 1000L;
                                } catch (final Exception e) {
                                    Application.reportException(5102, e);
                                }

                                setRefreshDelay(delay);
                                nextUrl = page;
                            }
                        }
                    }
                }

                ++level;

                break;

            case 3:
                // end tag
                --level;

                if (level < 0) {
                    // end of head
                    setPageTitle(buf.toString().trim());

                    if (mediaMap != null) {
                        // prefer handheld, then screen, then all
                        String url = (String) mediaMap.get("handheld");

                        if (url == null) {
                            url = (String) mediaMap.get("screen");
                        }

                        if (url == null) {
                            url = (String) mediaMap.get("all");
                        }

                        if (url != null) {
                            cssContext.loadFromSource(this, url);
                        }
                    }

                    return;
                }

                if (level == 0) {
                    title = null;
                }

                break;

            case 4:
                // text
                if ((title != null) && title.equals("title")) {
                    // still reading title string
                    appendText(parser, buf, buf.length() > 0 &&
                            !StyleSheet.isWhitespace(buf.charAt(buf.length() - 1)), false);
                }

                break;

            default:
                break;
            }
        }
    }

    private void setRefreshDelay(final long refreshDelay) {
        if (refreshDelay == 0) {
            // forward immediately
            forwardNow = true;
            this.refreshDeadline = -1;
        } else {
            if (!forwardNow) {
                this.refreshDeadline = System.currentTimeMillis() + refreshDelay;
            }
        }
    }

    /**
     * Reads the text content up to the end tag of the current element.
     *
     * @param parser
     * @param child
     * @return  the collected text
     * @throws Exception
     */
    public static String readElementText(final MarkupParser parser, final boolean child) throws Exception {
        int level = 0;
        final StringBuffer text = new StringBuffer();

        while (true) {
            switch (parser.nextToken()) {
            case 2:
                ++level;

                break;

            case 3:

                if (level == 0) {
                    // end of element
                    return text.toString();
                }

                --level;

                break;

            case 4:
                text.append(readText(parser));

                break;

            case 9:

                if (child) {
                    text.append(parser.getText());
                }

                break;

            default:
                break;
            }
        }
    }

    private void parseStyle(final MarkupParser parser) throws Exception {
        // parse css contents and apply to document style
        final String source = readElementText(parser, true);
        cssContext.parse(source, getResolvedUrl());
    }

    public final void setPageTitle(final String pageTitle) {
        final String title;

        if ((pageTitle == null) || (pageTitle.length() == 0)) {
            title = Application.getString("shop.defaultTitle");
        } else {
            title = pageTitle;
        }

        if (style == null) {
            style = new InputTextBox(this, getDefaultStyle(), getCurrentStyle(), title);
        } else {
            style.setText(title);
        }
    }

    private Style getDefaultStyle() {
        return cssContext.getTitleStyle();
    }

    private Style getCurrentStyle() {
        return cssContext.getTitleModeStyle();
    }

    private void parseCards(final MarkupParser parser, final boolean wml) throws Exception {
        final LayoutBuilder contents = new LayoutBuilder(this, parser, cssContext, wml);
        layout = contents.result;

        if (wml) {
            if (contents.cardUrl != null) {
                nextUrl = resolveUrl(contents.cardUrl);
                layout.name = nextUrl;
            }

            // WML timer
            long refreshDelay = contents.delay;

            if (contents.immediate) {
                refreshDelay = 0;
            }

            // -1 => no refresh
            if (refreshDelay != -1) {
                setRefreshDelay(refreshDelay);
                // pass to layout for display
                layout.scheduleRefresh(refreshDeadline);
            }
        }
    }

    // ========================================================
    // error handling
    private void showError(final int code, final String msg) {
        boolean mask = Application.getInstance().config.getBoolean("showFriendlyErrors", false);
        String errorMsg;

        if (mask) {
            if (code <= 0) {
                errorMsg = Application.getString("err.shop.connect.connection");
            } else {
                errorMsg = Application.getString("err.shop.connect.readError");
            }
        } else {
            if (code == -1) {
                errorMsg = Application.getString("err.shop.connect.timeout");
            } else {
                if ((code == -2) || (code == -3)) {
                    errorMsg = new StringBuffer().append(Application.getString("err.shop.connect.ioError")).append(msg)
                    .toString();
                } else {
                    if (code > 0) {
                        errorMsg = new StringBuffer().append(Application.getString("err.shop.connect.httpError")).append(msg)
                        .append(" (")
                        .append(code).append(")").toString();
                    } else {
                        errorMsg = new StringBuffer().append(Application.getString("err.shop.connect.ioError")).append(msg).append(" (")
                        .append(code)
                        .append(")").toString();
                    }
                }
            }
        }

        // build and parse an error page
        try {
            final Resource message = new Resource(Application.getString("err.shop.connect.title"), Resource.XHTML, false);
            message.setMessage(errorMsg);

            if (Application.hasKey("page.reload")) {
                message.openBlock();
                message.addLineBreak();
                message.addLink(Application.getString("page.reload"), "sdc:go(0)");
                message.closeBlock();
            }

            final String charsetName = Resource.getEncoding();
            final byte[] buf = message.getContent().getBytes(charsetName);
            final ByteArrayInputStream in = new ByteArrayInputStream(buf);

            // note: must call reset before parsing!
            reset(true);
            parseStream(in, buf.length, charsetName);
        } catch (Exception e) {
            Application.reportException(5109, e);
        }

        finishLoad(true, null);
    }

    public final boolean hasFocusableItems() {
        return true;
    }

    /**
     * Creates a player item through the navigator and registers it as listener.
     *
     * @param page
     * @param related
     * @param text
     * @param unquoted
     * @param options
     * @param name
     * @param url
     * @param width
     * @param height
     * @param song
     * @return  the created item or null
     */
    public final VideoItem2 createPlayer(final BrowserPage page, final Widget related, final Style text,
            final boolean unquoted, final FormPart options, final String name, final String url,
            final int width, final int height, final MarkupParser song) {
        VideoItem2 item = null;

        if (navigator != null) {
            item = navigator.createPlayer(page, related, text, unquoted, options, name, url,
                    width, height, song);
        }

        if (item != null) {
            addListener(item);
        }

        return item;
    }

    public final boolean isCachedUrl() {
        return ResourceResolver.isCached(super.url);
    }

    public static boolean passThrough(boolean value) {
        return value;
    }
}
