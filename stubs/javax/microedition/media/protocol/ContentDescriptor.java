/*
 * Stand-in for the phone's JSR-135 API type javax.microedition.media.protocol.ContentDescriptor,
 * which the emulator's media subset lacks.
 */
package javax.microedition.media.protocol;

public class ContentDescriptor {

    private final String type;

    public ContentDescriptor(String contentType) {
        this.type = contentType;
    }

    public String getContentType() {
        return type;
    }
}
