/*
 * Stand-in for the phone's JSR-135 javax.microedition.media.Manager. It takes the place of the
 * emulator's own Manager (it comes first on the class path), which has only the stream form of
 * createPlayer: streams play through the phone's player (PhonePlayer), which hands audio to the
 * emulator's own players; a file locator is read through the phone's file connection, and a
 * DataSource through its stream; "capture://audio" gives
 * the microphone's stand-in, CapturePlayer.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // A null type throws MediaException here; in JSR-135 the Manager works out the type
        // instead.
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)
                || "audio/midi".equals(type) || type != null && type.startsWith("video/")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            PhonePlayer player = new PhonePlayer(data.toByteArray(), type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        throw new MediaException("cannot play " + type);
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator throws NullPointerException, not IllegalArgumentException as in JSR-135.
        if (locator.startsWith("file:")) {
            InputConnection file = (InputConnection) Connector.open(locator, Connector.READ);
            return createPlayer(file.openInputStream(), typeOf(locator));
        }
        if (locator.equals("capture://audio")) {
            return new CapturePlayer();
        }
        throw new MediaException("unsupported locator " + locator);
    }

    public static Player createPlayer(DataSource source) throws IOException, MediaException {
        source.connect();
        final SourceStream in = source.getStreams()[0];
        return createPlayer(new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 1 ? -1 : one[0] & 255;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }
        }, source.getContentType());
    }

    private static String typeOf(String locator) {
        String name = locator.toLowerCase();
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".mid") || name.endsWith(".midi")) {
            return "audio/midi";
        } else if (name.endsWith(".au")) {
            return "audio/basic";
        } else if (name.endsWith(".3gp")) {
            return "video/3gpp";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "audio/mpeg";
    }
}
