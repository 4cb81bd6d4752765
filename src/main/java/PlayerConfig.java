/*
 * Wraps an Element with an input stream given at construction or through setStream; openStream
 * hands back that same stream each time, while no locator is offered, rewinding is reported as
 * unavailable and reopen yields null.
 */
import java.io.InputStream;
import java.util.Hashtable;

public final class PlayerConfig extends Element {
    private InputStream stream;

    public PlayerConfig(Hashtable attr, String tag, int w, int h, int border, boolean lineBreak, boolean horizontal, InputStream input) {
        super(attr, tag, w, h, border, lineBreak, horizontal);
        this.stream = input;
    }

    public final String getLocator() {
        return null;
    }

    public final InputStream openStream() {
        return this.stream;
    }

    public final void setStream(InputStream stream) {
        this.stream = stream;
    }

    public final boolean canRewind() {
        return false;
    }

    public final InputStream reopen() {
        return null;
    }
}
