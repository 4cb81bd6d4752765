/*
 * Stand-in for the phone's JSR-120 API type javax.wireless.messaging.MessageConnection, which the
 * emulator lacks. Only the members that the program calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    void setMessageListener(MessageListener listener) throws IOException;

    Message receive() throws IOException;
}
