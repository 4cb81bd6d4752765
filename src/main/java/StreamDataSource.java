/*
 * Supplies content from a ResourceStore, which names the locator and opens input streams. The
 * constructor opens a stream unless one is passed in, and openStream hands out that current
 * stream. reopen closes it, opens a fresh one and skips width bytes before returning it, and
 * closeStream releases it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class StreamDataSource extends Element {
    private ResourceStore streamFactory;
    private InputStream stream;

    
    private StreamDataSource(Hashtable map, String name, int size, int from, int to,
        boolean firstFlag, boolean secondFlag, ResourceStore factory, InputStream is) throws Exception {
        super(map, name, size, from, to, firstFlag, secondFlag);
        this.streamFactory = factory;
        if (is == null) {
            this.stream = factory.openInput();
        } else {
            this.stream = is;
        }
    }

    
    public StreamDataSource(String name, int size,
                            boolean firstFlag, boolean secondFlag, ResourceStore factory) throws Exception {
        // No map, and -1 for both range bounds.
        this(null, name, size, -1, -1, firstFlag, secondFlag, factory, null);
    }

    public final String getLocator() {
        return this.streamFactory.getName();
    }

    public final InputStream openStream() {
        return this.stream;
    }

    public final void setStream(InputStream is) {
        this.stream = is;
    }
    
    public final boolean canRewind() {
        return true;
    }

    
    public final InputStream reopen() throws IOException {
        closeStream();
        try {
            this.stream = this.streamFactory.openInput();
        } catch (IOException ioe) {
            // IOExceptions pass through unchanged; any other failure is wrapped in an IOException
            // with its text.
            throw ioe;
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
        // reopened stream starts at the beginning of the file, so skip the header to the content
        BaseInputStream.discardRaw(this.stream, this.width);
        return this.stream;
    }

    
    public final void closeStream() throws IOException {
        if (this.stream != null) {
            this.stream.close();
            // Cleared after closing so a second call does nothing.
            this.stream = null;
        }
    }
}
