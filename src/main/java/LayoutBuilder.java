import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the widget tree of a page from the parser, which stands on the start tag of the XHTML body
 * or of the WML card; it returns standing on that element's end tag. Blocks become LayoutContainers
 * (list items OrderedListItems, forms QueryForms), runs of inline content ExpandableGroups of text
 * items, images, links and form controls. Each element's style is the sheet's rules for its
 * selector combined with its parent's style and its style attribute.
 */
public final class LayoutBuilder {
    public ScrollPanel result;
    // WML: url of the <onevent> go, the <timer> delay in ms (-1 none), and whether to go there at once
    public String cardUrl;
    public long delay = -1;
    public boolean immediate;

    private final BrowserPage page;
    private final MarkupParser parser;
    private final StyleSheet sheet;
    private final boolean wml;
    // form the controls being read belong to
    private QueryForm form;
    // depth of <pre> elements: whitespace is kept inside them
    private int preformatted;
    // WML: input and select widgets by variable name, and the <go> forms waiting for them
    private Hashtable variables;
    private Vector bindings;

    public LayoutBuilder(BrowserPage page, MarkupParser parser, StyleSheet sheet, boolean wml) throws Exception {
        this.page = page;
        this.parser = parser;
        this.sheet = sheet;
        this.wml = wml;
        if (wml) {
            variables = new Hashtable();
            bindings = new Vector();
        }
        CssSelector root = new CssSelector(wml ? "wml" : "html", 0);
        CssSelector selector = selectorOf(root, null);
        Style style = styleOf(selector, sheet.getDefaultStyle(), null);
        // result is set before the content is read, since parseGo takes the style of result.
        result = new ScrollPanel(page, style, null, page.refreshDeadline, page.nextUrl); // an HTML meta refresh read from the head
        Frame frame = new Frame(result, style);
        // The reader returns on the body or card end tag, so the parser ends on it.
        parseContent(frame, selector, style, false);
        closeGroup(frame);
        if (wml) {
            // Bindings wait for the end of the card, since a go may name a variable whose input
            // comes later in the card.
            bindVariables();
        }
    }

    /**
     * A block being filled: its open group of inline content and the text not yet made into an
     * item. As holder of the group it is handed the surviving group when the group is absorbed.
     */
    private static final class Frame implements WidgetContainer {
        final ItemContainer box;
        final Style style;
        ExpandableGroup group;
        // the first group of a block gets the text indent
        boolean first = true;
        // the inline content so far ends in whitespace (or there is none)
        boolean space = true;
        // list items read so far
        int items;
        final StringBuffer text = new StringBuffer();
        Style textStyle;
        boolean textHidden;

        Frame(ItemContainer box, Style style) {
            this.box = box;
            this.style = style;
        }

        /**
         * Called when the group is absorbed, so the frame goes on adding to the group that
         * survives.
         */
        public void attach(ExpandableGroup group) {
            this.group = group;
        }
    }

    private String attr(String name) {
        return parser.getAttribute(null, name);
    }

    /**
     * Leading digits of the attribute, or -1.
     */
    private int number(String name) {
        String value = attr(name);
        // Examples: "12px" gives 12, "50%" gives -1, "" and "px" give -1.
        int n = 0, i = 0;
        if (value == null) {
            return -1;
        }
        value = value.trim();
        if (value.indexOf('%') != -1) {
            return -1;
        }
        for (; i < value.length() && Character.isDigit(value.charAt(i)); i++) {
            n = n * 10 + (value.charAt(i) - '0');
        }
        return (i > 0) ? n : -1;
    }

    private char accessKey() {
        String key = attr("accesskey");
        // '\0' stands for no access key everywhere below.
        return (key != null && key.length() > 0) ? key.charAt(0) : '\0';
    }

    /**
     * Selector of the element at the parser: tag, id, classes and type attribute, below parent.
     */
    private CssSelector selectorOf(CssSelector parent, String pseudo) {
        CssSelector selector = new CssSelector(parser.tagName.toLowerCase(), 0);
        String value;
        if ((value = attr("id")) != null) {
            selector.setIds(new String[] { value });
        }
        if ((value = attr("class")) != null) {
            Vector names = new Vector();
            int start = -1;
            // The loop runs one past the end so the last name is closed; "a  b" gives "a" and "b".
            for (int i = 0; i <= value.length(); i++) {
                if (i == value.length() || StyleSheet.isWhitespace(value.charAt(i))) {
                    if (start != -1) {
                        names.addElement(value.substring(start, i));
                    }
                    start = -1;
                } else if (start == -1) {
                    start = i;
                }
            }
            if (names.size() > 0) {
                selector.setClasses(StyleSheet.toStringArray(names));
            }
        }
        if ((value = attr("type")) != null) {
            selector.setAttribute("type", value.toLowerCase());
        }
        if (parent != null) {
            // The new selector is chained below the parent, so selectors carry the path of
            // elements above them.
            parent.setChild(selector);
        }
        if (pseudo != null) {
            selector.addCondition(pseudo);
        }
        return selector;
    }

    /**
     * Style of the element at the parser; extra declarations (from presentational attributes) come
     * before its style attribute.
     */
    private Style styleOf(CssSelector selector, Style parentStyle, String extra) {
        String declarations = attr("style");
        if (extra != null) {
            // Example: "text-align:center;" and "color:red" join as
            // "text-align:center;;color:red", the style attribute last.
            declarations = (declarations == null) ? extra : extra + ";" + declarations;
        }
        return sheet.getCombinedRule(selector, parentStyle, declarations);
    }

    /**
     * Normal and focused style of a focusable element, or null when focus changes nothing.
     */
    private StateStyle focusStates(CssSelector parentSelector, Style parentStyle, Style style, String extra) {
        Style focus = styleOf(selectorOf(parentSelector, "focus"), parentStyle, extra);
        // Compared by reference: a StateStyle is made only when the focus rule yields another
        // Style object.
        return (focus != style) ? new StateStyle(page, style, false, focus, false) : null;
    }

    /**
     * Declarations for the presentational attributes of the element at the parser.
     */
    private String extraDeclarations(String name) {
        StringBuffer sb = new StringBuffer();
        String value;
        // An img keeps align out of text-align.
        if ((value = attr("align")) != null && !name.equals("img")) {
            sb.append("text-align:").append(value).append(';');
        }
        if (name.equals("font") && (value = attr("color")) != null) {
            sb.append("color:").append(value).append(';');
        }
        if (wml && name.equals("input")) {
            if ((value = attr("format")) != null) {
                sb.append("-wap-input-format:\"").append(value).append("\";");
            }
            // Only emptyok="false" makes the input required; any other value leaves it optional.
            if ((value = attr("emptyok")) != null && value.equals("false")) {
                sb.append("-wap-input-required:true;");
            }
        }
        return (sb.length() > 0) ? sb.toString() : null;
    }

    private static boolean isPositioned(Style style) {
        // Integer.MIN_VALUE stands for an unset offset; one set offset is enough to make the box
        // positioned.
        return style.leftOffset(0) != Integer.MIN_VALUE || style.rightOffset(0) != Integer.MIN_VALUE
                || style.topOffset(0) != Integer.MIN_VALUE || style.bottomOffset(0) != Integer.MIN_VALUE;
    }

    /**
     * Reads the children of the current element up to its end tag. Text directly in a block has
     * no box of its own (the block paints it); text in an inline element paints that element's box.
     */
    private void parseContent(Frame frame, CssSelector selector, Style style, boolean ownBox) throws Exception {
        while (true) {
            // Event 1 ends the input before this element's end tag and is an error; 2 opens a
            // child, 3 is the end tag of this element, 4 is text; others are passed over.
            switch (parser.nextEvent()) {
            case 1:
                throw new Exception("unexpected EOD 4");
            case 2:
                parseElement(frame, selector, style, ownBox);
                break;
            case 3:
                return;
            case 4:
                // Text directly in a block is hidden; the block paints it.
                addText(frame, style, !ownBox);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Skips the current element up to its end tag.
     */
    private void skipElement() throws Exception {
        // Called after the start tag has been read, so attributes must be read before; level 0
        // means the element's own end tag ends the skip.
        int level = 0;
        while (true) {
            switch (parser.nextEvent()) {
            case 1:
                throw new Exception("unexpected EOD 5");
            case 2:
                ++level;
                break;
            case 3:
                if (--level < 0) {
                    return;
                }
                break;
            default:
                break;
            }
        }
    }

    private void parseElement(Frame frame, CssSelector parentSelector, Style parentStyle, boolean ownBox) throws Exception {
        String name = parser.tagName.toLowerCase();
        String extra = extraDeclarations(name);
        CssSelector selector = selectorOf(parentSelector, null);
        Style style = styleOf(selector, parentStyle, extra);

        // elements that are read whatever their display
        if (name.equals("style")) {
            sheet.parse(BrowserPage.readElementText(parser, true), page.getResolvedUrl());
            return;
        } else if (name.equals("link")) {
            String rel = attr("rel"), href = attr("href");
            if (rel != null && rel.equals("stylesheet") && href != null) {
                sheet.loadFromSource(page, page.resolveUrl(href));
            }
            skipElement();
            return;
        } else if (name.equals("meta")) {
            parseMeta();
            skipElement();
            return;
        } else if (wml && name.equals("onevent")) {
            parseEvent();
            return;
        } else if (wml && name.equals("timer")) {
            // The timer counts tenths of a second: 25 gives 2500 ms; the long product cannot
            // overflow.
            int value = number("value");
            if (value != -1) {
                // tenths of a second
                delay = value * 100L;
            }
            skipElement();
            return;
        }

        // Display mode 5 drops the element together with everything in it.
        if (style.getDisplayMode() == 5) {
            skipElement();
            return;
        }

        if (name.equals("br")) {
            // A line break is text of the parent, in the parent's style.
            addString(frame, parentStyle, !ownBox, "\n");
            skipElement();
        } else if ((name.equals("a") && attr("href") != null) || (wml && name.equals("anchor"))) {
            parseLink(frame, parentSelector, parentStyle, style, extra);
        } else if (name.equals("img")) {
            addImage(frame, style);
            skipElement();
        } else if (name.equals("input")) {
            parseInput(frame, style, focusStates(parentSelector, parentStyle, style, extra));
            skipElement();
        } else if (name.equals("select")) {
            parseSelect(frame, selector, style, focusStates(parentSelector, parentStyle, style, extra));
        } else if (name.equals("textarea")) {
            parseTextArea(frame, style, focusStates(parentSelector, parentStyle, style, extra));
        } else if (name.equals("object")) {
            parseObject(frame, selector, style);
        } else if (wml && name.equals("do")) {
            parseDo(frame, style, focusStates(parentSelector, parentStyle, style, extra));
        } else if (wml && (name.equals("go") || name.equals("prev") || name.equals("noop") || name.equals("refresh")
                || name.equals("postfield") || name.equals("setvar"))) {
            // tasks only mean something inside do, anchor and onevent
            skipElement();
        } else if (name.equals("form") || style.getDisplayMode() != 1) {
            // A form is always a block, whatever its display; any display other than 1 makes a
            // block too.
            parseBlock(frame, selector, style, name);
        } else {
            // inline element: its content flows on in the current group
            String id = attr("id");
            if (id == null && name.equals("a")) {
                id = attr("name");
            }
            if (id != null) {
                addAnchor(frame, style, id);
            }
            parseContent(frame, selector, style, true);
        }
    }

    private void parseBlock(Frame frame, CssSelector selector, Style style, String name) throws Exception {
        // Closing the group first puts the text before the block in a line of its own.
        closeGroup(frame);
        boolean positioned = isPositioned(style);
        // a positioned box lies over the page and is laid out by the page itself
        ItemContainer parent = positioned ? null : frame.box;
        // The outer form is brought back after the block, so controls after a nested form's end
        // belong to the outer one again.
        QueryForm outerForm = form;
        LayoutContainer box;
        if (name.equals("form")) {
            String action = attr("action"), method = attr("method");
            // no action: the form goes to the page's own url
            form = new QueryForm(page, parent, style, false, null, action, (action != null) ? action : "",
                    (method != null && method.toLowerCase().equals("post")) ? 1 : 0);
            // method is matched without case; anything but post gives 0.
            page.addScript(form);
            box = form;
        } else if (style.getDisplayMode() == 2) {
            // Each list item takes the next number in its enclosing block, from 0.
            box = new OrderedListItem(page, parent, style, false, null, frame.items++);
        } else {
            box = new LayoutContainer(page, parent, style, false, null, true);
        }
        if (positioned) {
            // A positioned box has no parent and is added to the page rather than to the block.
            page.addItem(box);
        } else {
            frame.box.addChild(box);
        }
        String id = attr("id");
        if (id != null) {
            page.putNamedItem(id, box);
        }
        boolean pre = name.equals("pre");
        if (pre) {
            // A depth, not a flag, so whitespace is kept until the outermost pre is closed.
            ++preformatted;
        }
        Frame inner = new Frame(box, style);
        parseContent(inner, selector, style, false);
        closeGroup(inner);
        if (pre) {
            --preformatted;
        }
        form = outerForm;
    }

    private ExpandableGroup group(Frame frame) {
        if (frame.group == null) {
            // The group is made only when inline content comes; frame.first is cleared so only the
            // first group of a block is indented.
            ExpandableGroup group = new ExpandableGroup(page, frame.box, frame.style, null, frame.first, true);
            frame.first = false;
            // The frame is the group's holder, so attach reaches it when the group is absorbed.
            group.container = frame;
            frame.box.addChild(group);
            frame.group = group;
        }
        return frame.group;
    }

    /**
     * Adds a widget to the current line.
     */
    private void addInline(Frame frame, Widget widget) {
        group(frame).addChild(widget);
        // After a widget the next text keeps its leading space.
        frame.space = false;
    }

    /**
     * Ends the inline content of the block: the text is made an item and its trailing whitespace
     * (or line break) is dropped, with the item itself when nothing else is left.
     */
    private void closeGroup(Frame frame) {
        flushText(frame);
        ExpandableGroup group = frame.group;
        if (group != null) {
            int count = group.getChildCount();
            Widget last = (count > 0) ? group.getChild(count - 1) : null;
            // A zero result is taken as an emptied item, which is removed with it; inside pre the
            // trailing break stays.
            if (preformatted == 0 && last instanceof TextItem2 && ((TextItem2) last).trimTrailingBreak() == 0) {
                // the group goes with its last child
                group.removeChild(last);
            } else if (count == 0) {
                // An empty group is removed, so a block with no inline content adds no line.
                frame.box.removeChild(group);
            }
            frame.group = null;
        }
        // A new line starts with no pending space, so leading whitespace of the next text is
        // dropped.
        frame.space = true;
    }

    private void addText(Frame frame, Style style, boolean hidden) {
        StringBuffer text = frame.text;
        // Styles are compared by reference; a change of style or of hidden ends the item, so each
        // TextItem2 holds one style.
        if (text.length() > 0 && (style != frame.textStyle || hidden != frame.textHidden)) {
            flushText(frame);
        }
        frame.textStyle = style;
        frame.textHidden = hidden;
        BrowserPage.appendText(parser, text, !frame.space, preformatted > 0);
        int length = text.length();
        if (length > 0) {
            frame.space = StyleSheet.isWhitespace(text.charAt(length - 1));
        }
    }

    /**
     * Adds text that does not come from the parser, such as the line break of <br>.
     */
    private void addString(Frame frame, Style style, boolean hidden, String s) {
        if (frame.text.length() > 0 && (style != frame.textStyle || hidden != frame.textHidden)) {
            flushText(frame);
        }
        frame.textStyle = style;
        frame.textHidden = hidden;
        frame.text.append(s);
        // s must not be empty; it is "\n" or non-empty link text here.
        frame.space = StyleSheet.isWhitespace(s.charAt(s.length() - 1));
    }

    /**
     * Makes the pending text an item of the current group; outside <pre> the spaces around line
     * breaks are dropped.
     */
    private void flushText(Frame frame) {
        StringBuffer text = frame.text;
        if (text.length() == 0) {
            return;
        }
        if (preformatted == 0) {
            // Walking backwards keeps deletions from shifting indices still to be visited; "a \n
            // b" becomes "a\nb".
            for (int i = text.length() - 1; i >= 0; i--) {
                if (text.charAt(i) == '\n') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == ' ') {
                        text.deleteCharAt(i + 1);
                    }
                    if (i > 0 && text.charAt(i - 1) == ' ') {
                        text.deleteCharAt(--i);
                    }
                }
            }
        }
        String s = text.toString();
        text.setLength(0);
        ExpandableGroup group = group(frame);
        group.addChild(new TextItem2(page, group, frame.textStyle, frame.textHidden, null, s));
    }

    /**
     * Invisible item that marks the place of a named element in the text, for "#name" links.
     */
    private void addAnchor(Frame frame, Style style, String id) {
        // Pending text is flushed first, so the anchor sits between the text before and after it.
        flushText(frame);
        ExpandableGroup group = group(frame);
        SimpleItem anchor = new SimpleItem(page, group, style, id);
        group.addChild(anchor);
        page.putNamedItem(id, anchor);
    }

    private void addImage(Frame frame, Style style) {
        String src = attr("src");
        // An img without src adds nothing, not even its alt text.
        if (src == null) {
            return;
        }
        flushText(frame);
        addInline(frame, new ImageField(page, group(frame), style, false, null, src, attr("alt"), number("width"),
                number("height")));
    }

    /**
     * A focusable item: page focus order, access key, and the form (XHTML) or the WML variable it
     * gives its value to.
     */
    private void addField(Frame frame, AbstractTrack item, StateStyle states, char key, String name, boolean submitted) {
        if (states != null) {
            states.imageSlot = item;
        }
        addInline(frame, item);
        page.addFormField(item);
        if (key != '\0') {
            page.putAccessKey(key, item);
        }
        // In WML fields are collected by variable name for binding at the end of the card, a later
        // name replacing an earlier one; in XHTML they join the enclosing form, and outside a form
        // they are not submitted.
        if (submitted && name != null) {
            if (wml) {
                variables.put(name, item);
            } else if (form != null) {
                form.addItem(item);
            }
        }
    }

    private void parseInput(Frame frame, Style style, StateStyle states) {
        String type = attr("type");
        String name = attr("name"), value = attr("value");
        boolean disabled = attr("disabled") != null;
        char key = accessKey();
        type = (type != null) ? type.toLowerCase() : "text";
        // A hidden input makes no widget; it gives a parameter only inside a form and with a name,
        // and without a value it sends "".
        if (type.equals("hidden")) {
            if (form != null && name != null) {
                form.addParam(name, (value != null) ? value : "");
            }
            return;
        }
        flushText(frame);
        ExpandableGroup group = group(frame);
        if (type.equals("checkbox") || type.equals("radio")) {
            // A checkbox without a value sends "on".
            addField(frame, new CheckBox2(page, group, style, false, states, form, name, (value != null) ? value : "on",
                    disabled, key, type.equals("radio"), attr("checked") != null), states, key, name, true);
        } else if (type.equals("submit") || type.equals("image")) {
            boolean image = type.equals("image");
            // Buttons are not registered as submitted fields, so they are not added by name to the
            // form or the variables.
            addField(frame, new Request(page, group, style, false, states, form, name, (value != null) ? value : "Submit",
                    disabled, key, 2, image ? attr("src") : null, image ? attr("alt") : null, null), states, key, name,
                    false);
        } else if (type.equals("reset")) {
            addField(frame, new Request(page, group, style, false, states, form, name, (value != null) ? value : "Reset",
                    disabled, key, 1, null, null, null), states, key, name, false);
        } else if (type.equals("button")) {
            addField(frame, new Request(page, group, style, false, states, form, name, value, disabled, key, 0, null, null,
                    null), states, key, name, false);
        } else {
            // Any unknown type becomes a single-line text input.
            addField(frame, new TextInputItem(page, group, style, false, states, form, name, value, disabled, key,
                    type.equals("password"), number("size"), number("maxlength"), -1, false), states, key, name, true);
        }
    }

    private void parseTextArea(Frame frame, Style style, StateStyle states) throws Exception {
        String name = attr("name");
        boolean disabled = attr("disabled") != null;
        char key = accessKey();
        int rows = number("rows"), cols = number("cols");
        String value = BrowserPage.readElementText(parser, false);
        flushText(frame);
        addField(frame, new TextInputItem(page, group(frame), style, false, states, form, name, value, disabled, key,
                false, cols, -1, rows, true), states, key, name, true);
    }

    private void parseSelect(Frame frame, CssSelector selector, Style style, StateStyle states) throws Exception {
        String name = attr("name");
        boolean disabled = attr("disabled") != null, multiple = attr("multiple") != null;
        char key = accessKey();
        int size = number("size");
        // WML: the initially selected value
        String initial = wml ? attr("value") : null;
        flushText(frame);
        ChoiceGroup choice = new ChoiceGroup(page, group(frame), style, false, states, form, name, disabled, key, size,
                multiple);
        Vector options = new Vector();
        int level = 0;
        // An optgroup raises the level and its end tag lowers it, so options inside are listed
        // flat; the select's end tag takes the level below 0.
        while (level >= 0) {
            switch (parser.nextEvent()) {
            case 1:
                throw new Exception("unexpected EOD 6");
            case 2:
                if (parser.tagName.toLowerCase().equals("option")) {
                    options.addElement(parseOption(choice, selector, style, initial));
                } else if (parser.tagName.toLowerCase().equals("optgroup")) {
                    ++level;
                } else {
                    // Any other element inside the select is skipped with its content.
                    skipElement();
                }
                break;
            case 3:
                --level;
                break;
            default:
                break;
            }
        }
        // a single choice with no option marked selected starts on its first option, as in HTML
        boolean marked = multiple || options.isEmpty();
        for (int i = 0; !marked && i < options.size(); i++) {
            marked = ((ExpandableCheckboxItem) options.elementAt(i)).defaultSelected;
        }
        // Reached only with options present, since an empty list marks itself.
        if (!marked) {
            ((ExpandableCheckboxItem) options.elementAt(0)).defaultSelected = true;
        }
        choice.setItems(options);
        addField(frame, choice, states, key, name, true);
    }

    /**
     * An option: a box (focused style while the choice points at it) holding its text.
     */
    private ExpandableCheckboxItem parseOption(ChoiceGroup choice, CssSelector parentSelector, Style parentStyle,
            String initial) throws Exception {
        CssSelector selector = selectorOf(parentSelector, null);
        Style style = styleOf(selector, parentStyle, null);
        Style focus = styleOf(selectorOf(parentSelector, "focus"), parentStyle, null);
        String value = attr("value");
        // In WML the select's value attribute also picks the option whose value equals it.
        boolean selected = attr("selected") != null || (initial != null && initial.equals(value));
        boolean disabled = attr("disabled") != null;
        String text = BrowserPage.readElementText(parser, false).trim();
        if (value == null) {
            // An option without a value submits its text.
            value = text;
        }
        StateStyle states = new StateStyle(page, style, false, focus, false);
        ExpandableCheckboxItem option = new ExpandableCheckboxItem(page, style, false, states, choice, value, selected,
                disabled);
        FormPart inner = option.getStyleProvider();
        ExpandableGroup group = new ExpandableGroup(page, option, style, inner, false, true);
        option.addChild(group);
        // The text is hidden, so the option's box paints it.
        group.addChild(new TextItem2(page, group, style, true, inner, text));
        return option;
    }

    /**
     * <object type="..." data="...">: a player from the navigator, or else the element's content.
     */
    private void parseObject(Frame frame, CssSelector selector, Style style) throws Exception {
        String type = attr("type"), data = attr("data");
        VideoItem2 player = null;
        if (type != null && data != null) {
            flushText(frame);
            // Only an object with both type and data can get a player; without one its content is
            // shown.
            player = page.createPlayer(page, group(frame), style, false, null, type, page.resolveUrl(data),
                    number("width"), number("height"), parser);
        }
        if (player != null) {
            addInline(frame, player);
            skipElement();
        } else {
            parseContent(frame, selector, style, true);
        }
    }

    /**
     * A link (<a href>, WML <anchor> with a go task): its text and first image become focusable
     * items that follow it, with the visited style once the target is in the cache.
     */
    private void parseLink(Frame frame, CssSelector parentSelector, Style parentStyle, Style style, String extra)
            throws Exception {
        String href = attr("href"), id = attr("id");
        char key = accessKey();
        // target is a url string here and can become the form of a WML go below.
        Object target = (href != null) ? page.resolveUrl(href) : null;
        LayoutParams params = new LayoutParams((String) target, -1, null);
        Style link = styleOf(selectorOf(parentSelector, "link"), parentStyle, extra);
        Style visited = styleOf(selectorOf(parentSelector, "visited"), parentStyle, extra);
        // isWeighted picks the visited style as the normal one.
        Style normal = params.isWeighted() ? visited : link;
        Style focus = styleOf(selectorOf(parentSelector, "focus"), parentStyle, extra);
        if (id == null) {
            id = attr("name");
        }
        if (id != null) {
            addAnchor(frame, style, id);
        }

        StringBuffer label = new StringBuffer();
        String src = null, alt = null;
        int level = 0;
        while (level >= 0) {
            switch (parser.nextEvent()) {
            case 1:
                throw new Exception("unexpected EOD 7");
            case 2:
                String name = parser.tagName.toLowerCase();
                // Only the first image counts; later ones fall to the nesting branch, and their
                // end tags even the level.
                if (name.equals("img") && src == null) {
                    src = attr("src");
                    alt = attr("alt");
                    skipElement();
                } else if (name.equals("br")) {
                    // A line break in a link label becomes a space.
                    label.append(' ');
                    skipElement();
                } else if (wml && name.equals("go")) {
                    // parseGo reads up to the go's end tag, so the level stays as it is.
                    target = parseGo();
                } else if (name.equals("push")) {
                    // push entries the link carries
                    PushMessageParser.parse(page, parser, params);
                } else {
                    // Other elements are entered and their text joins the label.
                    ++level;
                }
                break;
            case 3:
                --level;
                break;
            case 4:
                int length = label.length();
                // A space is kept only after label text that does not already end in whitespace.
                BrowserPage.appendText(parser, label, length > 0 && !StyleSheet.isWhitespace(label.charAt(length - 1)),
                        false);
                break;
            default:
                break;
            }
        }
        String text = label.toString().trim();
        // No href and no go, e.g. an anchor with prev or refresh.
        if (target == null) {
            // an anchor without a go (prev, refresh) stays plain text
            if (text.length() > 0) {
                // A space goes in front when the text before does not end in one.
                addString(frame, style, true, frame.space ? text : " " + text);
            }
            return;
        }
        flushText(frame);
        if (src != null) {
            addLinkItem(frame, normal, focus, target, text, src, alt, key, params, link, visited);
            // The access key goes to the image item only, so one key is not bound to two items.
            key = '\0';
        }
        if (text.length() > 0) {
            addLinkItem(frame, normal, focus, target, text, null, null, key, params, link, visited);
        }
    }

    /**
     * target is the resolved url, or the form of a WML go with values to send. A url is followed
     * through params (BrowserPage.loadRequest), whose SlotView gives the link, visited and focus styles.
     */
    private void addLinkItem(Frame frame, Style style, Style focus, Object target, String text, String src, String alt,
            char key, LayoutParams params, Style link, Style visited) {
        // Only a form target gets its own StateStyle; a url link takes its styles from the
        // SlotView.
        StateStyle states = (target instanceof QueryForm && focus != style) ? new StateStyle(page, style, false, focus, false) : null;
        Request item;
        if (target instanceof QueryForm) {
            item = new Request(page, group(frame), style, false, states, (QueryForm) target, null, text, false, key, 2, src,
                    alt, null);
        } else {
            // The image and the text item of one link share the same params.
            params.url = (String) target;
            item = new Request(page, group(frame), style, false, new SlotView(page, params, link, false, visited, false,
                    focus, false), null, null, text, false, key, 3, src, alt, (String) target);
        }
        addField(frame, item, states, key, null, false);
    }

    /**
     * The go task among an element's children (parseGo's result), the others skipped; null if none.
     */
    private Object parseGoChild(int errorCode) throws Exception {
        Object target = null;
        while (true) {
            int event = parser.nextEvent();
            if (event == 1) {
                throw new Exception("unexpected EOD " + errorCode);
            } else if (event == 3) {
                return target;
            } else if (event == 2) {
                // The tag is matched without lowering its case: only "go" is taken.
                if (parser.tagName.equals("go")) {
                    target = parseGo();
                } else {
                    skipElement();
                }
            }
        }
    }

    /**
     * WML <do>: a button for its go task; prev, noop and refresh make none.
     */
    private void parseDo(Frame frame, Style style, StateStyle states) throws Exception {
        String label = attr("label"), type = attr("type");
        // The error code tells a broken do from a broken onevent.
        Object target = parseGoChild(8);
        if (target == null) {
            return;
        }
        if (label == null) {
            // Without a label the type is shown, then "OK".
            label = (type != null) ? type : "OK";
        }
        flushText(frame);
        ExpandableGroup group = group(frame);
        Request item;
        if (target instanceof QueryForm) {
            item = new Request(page, group, style, false, states, (QueryForm) target, null, label, false, '\0', 2, null,
                    null, null);
        } else {
            item = new Request(page, group, style, false, states, null, null, label, false, '\0', 3, null, null,
                    (String) target);
        }
        addField(frame, item, states, '\0', null, false);
    }

    /**
     * WML <onevent>: the go of ontimer or onenterforward is where the card leads.
     */
    private void parseEvent() throws Exception {
        String type = attr("type");
        Object target = parseGoChild(9);
        // Only a plain url leads on; a go with values to send is passed over here. ontimer waits
        // for the timer, onenterforward goes at once.
        if (target instanceof String && type != null) {
            if (type.equals("ontimer")) {
                cardUrl = (String) target;
            } else if (type.equals("onenterforward")) {
                cardUrl = (String) target;
                immediate = true;
            }
        }
    }

    /**
     * WML <go href method> with its postfields. Without values to send it gives the resolved url;
     * otherwise a form (outside the tree) that sends them: "name=$(var)" pairs of the href's query
     * and postfields whose value is a variable are bound to that variable's widget at the end of
     * the card, other postfields are sent as they are.
     */
    private Object parseGo() throws Exception {
        String href = attr("href"), method = attr("method");
        Vector names = new Vector(), values = new Vector();
        while (true) {
            int event = parser.nextEvent();
            if (event == 1) {
                throw new Exception("unexpected EOD 10");
            } else if (event == 3) {
                break;
            } else if (event == 2) {
                if (parser.tagName.equals("postfield") && attr("name") != null) {
                    names.addElement(attr("name"));
                    // A postfield without a value sends "".
                    values.addElement((attr("value") != null) ? attr("value") : "");
                }
                skipElement();
            }
        }
        if (href == null) {
            return null;
        }
        int query = href.indexOf('?');
        // Only a query holding a '$' is split; any other href keeps its query as written.
        if (query != -1 && href.indexOf('$', query) != -1) {
            StringBuffer kept = new StringBuffer();
            DelimitedReader pairs = new DelimitedReader(href.substring(query + 1), '&');
            while (pairs.hasNext()) {
                String pair = pairs.readField();
                int eq = pair.indexOf('=');
                // Pairs whose value holds a '$' become postfields; "a.wml?x=$(n)&y=1" leaves
                // "a.wml?y=1" and binds x to n.
                if (eq != -1 && pair.indexOf('$', eq) != -1) {
                    names.addElement(pair.substring(0, eq));
                    values.addElement(pair.substring(eq + 1));
                } else if (pair.length() > 0) {
                    kept.append((kept.length() > 0) ? "&" : "").append(pair);
                }
            }
            // With no pair left the '?' goes too.
            href = href.substring(0, query) + ((kept.length() > 0) ? "?" + kept.toString() : "");
        }
        if (names.size() == 0) {
            return page.resolveUrl(href);
        }
        // The form keeps the href as written, not resolved; its null parent keeps it out of the
        // widget tree.
        QueryForm go = new QueryForm(page, null, result.style, true, null, href, href,
                (method != null && method.equals("post")) ? 1 : 0);
        page.addScript(go);
        String[] n = new String[names.size()], v = new String[values.size()];
        names.copyInto(n);
        values.copyInto(v);
        // Each binding is held as the form, the names and the values.
        bindings.addElement(new Object[] { go, n, v });
        return go;
    }

    private void bindVariables() {
        for (int i = 0; i < bindings.size(); i++) {
            Object[] binding = (Object[]) bindings.elementAt(i);
            QueryForm go = (QueryForm) binding[0];
            String[] names = (String[]) binding[1], values = (String[]) binding[2];
            for (int j = 0; j < names.length; j++) {
                String variable = variableOf(values[j]);
                // A value that is no variable, or a variable with no widget, is sent as written,
                // e.g. "$(x)" unchanged.
                AbstractTrack item = (variable != null) ? (AbstractTrack) variables.get(variable) : null;
                if (item != null) {
                    // the widget's value goes out under the postfield's name
                    item.uri = names[j];
                    // The widget's uri now holds the postfield's name.
                    go.addItem(item);
                } else {
                    go.addParam(names[j], values[j]);
                }
            }
        }
    }

    /**
     * Name of the variable in "$(name)", "$(name:escape)" or "$name", else null.
     */
    private static String variableOf(String value) {
        // "$$" stands for a plain dollar, not a variable. Examples: "$(name:e)" and "$name" give
        // "name".
        if (!value.startsWith("$") || value.startsWith("$$")) {
            return null;
        }
        if (value.startsWith("$(")) {
            int end = value.indexOf(')');
            // The ')' must be the last character: "$(a)b" gives null.
            if (end != value.length() - 1) {
                return null;
            }
            int colon = value.indexOf(':');
            return value.substring(2, (colon != -1) ? colon : end);
        }
        return value.substring(1);
    }

    /**
     * <meta http-equiv="refresh" content="seconds; URL=...">: where and when the page leads on.
     */
    private void parseMeta() {
        String equiv = attr("http-equiv"), content = attr("content");
        if (equiv == null || content == null || !equiv.toLowerCase().equals("refresh")) {
            return;
        }
        String time = content;
        int p = content.indexOf(';');
        if (p != -1) {
            time = content.substring(0, p).trim();
            // URL is found without case after the ';', and the four characters "URL=" are cut off;
            // "5; URL=/next" gives 5000 ms and "/next".
            int q = content.toUpperCase().indexOf("URL", p + 1);
            if (q != -1) {
                cardUrl = content.substring(q + 4).trim();
            }
        }
        try {
            // A time that is no number is reported and leaves delay as it was, while cardUrl may
            // already be set.
            delay = Integer.parseInt(time.trim()) * 1000L;
            // Only a zero time goes on at once.
            immediate = delay == 0;
        } catch (NumberFormatException e) {
            Application.reportException(5103, e);
        }
    }
}
