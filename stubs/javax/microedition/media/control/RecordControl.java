/*
 * Stand-in for the phone's JSR-135 API type javax.microedition.media.control.RecordControl, which
 * the emulator's media subset lacks. Only the members that the program calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    String getContentType();

    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;

    void reset() throws IOException;
}
