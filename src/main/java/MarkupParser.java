import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for pages (XHTML, WML) and push documents, handed on to kXML2. Event codes are
 * XmlPullParser's: 1 end of document, 2 start tag, 3 end tag, 4 text, 9 comment. tagName and
 * eventType follow the current event.
 */
public final class MarkupParser {
    // HTML entities beyond the five of XML, defined on each new input; reset() drops the table
    private static String[] entities;
    private final KXmlParser parser = new KXmlParser();
    private final boolean relaxed;
    public String tagName;
    public int eventType;
    // text joined by nextEvent, standing for the current event while merged is set
    private final StringBuffer text = new StringBuffer();
    private boolean pending, merged;

    /**
     * A relaxed parser takes HTML as it comes (unquoted attributes, unknown entities, stray end
     * tags).
     */
    public MarkupParser(boolean relaxed) {
        this.relaxed = relaxed;
    }

    /**
     * The stream ends with the content, so the length is not needed to stop reading; a null
     * encoding is taken from the document.
     */
    public final void setInput(InputStream in, String encoding, int length) throws XmlPullParserException {
        parser.setInput(in, encoding);
        // Drops an event held back from the previous input, so it is not reported for this one.
        pending = merged = false;
        prepare();
    }

    /**
     * With null the parser lets go of its input.
     */
    public final void setInput(Reader in) throws XmlPullParserException {
        parser.setInput(in);
        pending = merged = false;
        // A null reader only lets go of the input, which has no event to read, so prepare is
        // skipped.
        if (in != null) {
            prepare();
        }
    }

    private void prepare() throws XmlPullParserException {
        // This must follow parser.setInput, because the entities are defined on each new input and
        // belong to this one.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", relaxed);
        String[] table = getEntities();
        // The table holds name and replacement pairs, so its length is even.
        for (int i = 0; i < table.length; i += 2) {
            parser.defineEntityReplacementText(table[i], table[i + 1]);
        }
        // Makes the start event (START_DOCUMENT, before the first read) the current one.
        update(parser.getEventType());
    }

    /**
     * Built on first use and shared by all parsers; synchronized so that a first use and reset on
     * other threads do not interleave.
     */
    private static synchronized String[] getEntities() {
        if (entities == null) {
            entities = new String[] { "nbsp", "\u00a0", "shy", "\u00ad", "copy", "\u00a9", "reg", "\u00ae",
                    "trade", "\u2122", "euro", "\u20ac", "pound", "\u00a3", "deg", "\u00b0",
                    "laquo", "\u00ab", "raquo", "\u00bb", "middot", "\u00b7", "bull", "\u2022",
                    "ndash", "\u2013", "mdash", "\u2014", "hellip", "\u2026", "auml", "\u00e4",
                    "ouml", "\u00f6", "uuml", "\u00fc", "Auml", "\u00c4", "Ouml", "\u00d6",
                    "Uuml", "\u00dc", "szlig", "\u00df", "eacute", "\u00e9" };
        }
        return entities;
    }

    public static synchronized void reset() {
        // The next setInput builds the table again; parsers already prepared keep what they
        // defined.
        entities = null;
    }

    private int update(int type) {
        // Moving to a real parser event ends the turn of the joined text.
        merged = false;
        eventType = type;
        // Only tags have a name; for text and every other event tagName is null.
        tagName = (type == XmlPullParser.START_TAG || type == XmlPullParser.END_TAG) ? parser.getName() : null;
        return type;
    }

    /**
     * Next event, passing over text that is only whitespace.
     */
    public final int next() throws XmlPullParserException, IOException {
        int type;
        // nextEvent reports TEXT only from its joined buffer, and isWhitespace reads that buffer.
        while ((type = nextEvent()) == XmlPullParser.TEXT && isWhitespace()) {
        }
        return type;
    }

    /**
     * Next event: tags, end of document, and text with entities resolved. Adjacent text pieces
     * are joined here rather than by kXML, which in relaxed mode would mix its error notes into
     * the text; comments, processing instructions and doctypes are passed over.
     */
    public final int nextEvent() throws XmlPullParserException, IOException {
        // The event held back behind joined text is reported now, and the parser does not move.
        if (pending) {
            pending = false;
            return update(parser.getEventType());
        }
        text.setLength(0);
        while (true) {
            int type = parser.nextToken();
            switch (type) {
            case XmlPullParser.TEXT:
            case XmlPullParser.ENTITY_REF:
            case XmlPullParser.CDSECT:
            case XmlPullParser.IGNORABLE_WHITESPACE:
                String piece = parser.getText();
                // A null piece adds nothing.
                if (piece != null)
                    text.append(piece);
                continue;
            case XmlPullParser.COMMENT:
            case XmlPullParser.PROCESSING_INSTRUCTION:
            case XmlPullParser.DOCDECL:
                continue;
            }
            // For "a<b>", "a" is returned first and <b> is held as pending.
            if (text.length() > 0) {
                // the parser already stands on this event; it is reported by the next call
                pending = true;
                update(XmlPullParser.TEXT);
                // This must come after update, which clears merged.
                merged = true;
                return XmlPullParser.TEXT;
            }
            // End tags, start tags and END_DOCUMENT that have no text before them are returned as
            // they come.
            return update(type);
        }
    }

    /**
     * Next token, comments and the like included.
     */
    public final int nextToken() throws XmlPullParserException, IOException {
        // The held-back event comes first, so a switch from nextEvent to nextToken does not lose
        // it.
        if (pending) {
            pending = false;
            return update(parser.getEventType());
        }
        // Unlike nextEvent, text pieces arrive one by one and comments are reported.
        return update(parser.nextToken());
    }

    private boolean isWhitespace() {
        for (int i = text.length() - 1; i >= 0; i--) {
            if (!StyleSheet.isWhitespace(text.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Throws unless the current event has the given type and, where given, name.
     */
    public final void expect(int type, String namespace, String name) throws XmlPullParserException {
        // The namespace argument is never compared.
        if (type != eventType || (name != null && !name.equals(tagName))) {
            throw new XmlPullParserException("expected " + XmlPullParser.TYPES[type] + " " + name + " at "
                    + XmlPullParser.TYPES[eventType] + " " + tagName, parser, null);
        }
    }

    public final String getAttribute(String name) {
        return getAttribute(null, name);
    }

    public final String getAttribute(String namespace, String name) {
        // Outside a start tag there are no attributes, so the result is null.
        return (eventType == XmlPullParser.START_TAG) ? parser.getAttributeValue(namespace, name) : null;
    }

    public final String getText() {
        return merged ? text.toString() : parser.getText();
    }

    /**
     * Text of the current event; bounds receives its start and length.
     */
    public final char[] getChars(int[] bounds) {
        if (!merged)
            return parser.getTextCharacters(bounds);
        // A new array, so it stays valid after the next event.
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        bounds[0] = 0;
        bounds[1] = chars.length;
        return chars;
    }
}
