/*
 * Creates players through the MIDP media Manager directly from a stream and content type, and
 * configure registers this creator and its properties with MediaPlayback.init.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PlayerCreator extends MediaPlayback {
    public final void configure(Hashtable properties, boolean flag) {
        MediaPlayback.init(this, properties);
    }

    public final Player createPlayer(InputStream stream, String contentType) throws IOException, MediaException {
        return Manager.createPlayer(stream, contentType);
    }
}
