/*
 * Stand-in for the phone's JSR-135 API type javax.microedition.media.protocol.SourceStream, which
 * the emulator's media subset lacks. Only the members that the program calls or implements.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

public interface SourceStream extends Controllable {

    ContentDescriptor getContentDescriptor();

    long getContentLength();

    int read(byte[] b, int off, int len) throws IOException;

    int getTransferSize();

    long seek(long where) throws IOException;

    long tell();

    int getSeekType();
}
