/*
 * Builds pages with Resource and parses them back to check that escaping and structure survive.
 * read() encodes the page content with Resource's encoding and feeds it to MarkupParser. It then
 * records link targets, card titles and text events in order, in a string the tests compare whole.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * A page the program writes itself (the browser's error page, the list of servers) reads back
 * through the browser's markup parser.
 */
public class ResourcePageTest {

    // "name=value" of each title, card title, link and text the parser reports, in order
    private static String read(Resource page) throws Exception {
        byte[] buf = page.getContent().getBytes(Resource.getEncoding());
        MarkupParser parser = new MarkupParser(false);
        parser.setInput(new ByteArrayInputStream(buf), Resource.getEncoding(), buf.length);
        StringBuffer seen = new StringBuffer();
        // The loop starts from the parser's current event and stops when next() returns 1. Type 2
        // events are matched by tag name and type 4 events by their text.
        for (int type = parser.eventType; type != 1; type = parser.next()) {
            if (type == 2 && parser.tagName.equals("a")) {
                seen.append("a=").append(parser.getAttribute("href")).append(';');
            } else if (type == 2 && parser.tagName.equals("card")) {
                seen.append("card=").append(parser.getAttribute("title")).append(';');
            } else if (type == 4) {
                seen.append("text=").append(parser.getText()).append(';');
            }
        }
        return seen.toString();
    }

    @Test
    public void errorPageIsXhtmlWithEscapedTextAndReloadLink() throws Exception {
        Resource page = new Resource("Error", Resource.XHTML, false);
        page.setMessage("HTTP <404> & more");
        page.openBlock();
        page.addLineBreak();
        page.addLink("Reload", "sdc:go(0)");
        page.closeBlock();
        // The title comes back as the first text. The message's <, > and & come back as written,
        // so they were escaped in the markup and decoded by the parser; the line break adds no
        // event.
        assertEquals("text=Error;text=HTTP <404> & more;a=sdc:go(0);text=Reload;", read(page));
    }

    @Test
    public void wmlPageCarriesItsTitleOnTheCard() throws Exception {
        Resource page = new Resource("Shops", Resource.WML, false);
        page.addItem("A & B", "http://a/?x=1&y=2");
        page.endItem();
        // The WML page puts its title on the card element. The & in both the href and the label
        // must survive the round trip.
        assertEquals("card=Shops;a=http://a/?x=1&y=2;text=A & B;", read(page));
    }
}
