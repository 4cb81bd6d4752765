/*
 * Stand-in for the phone's JSR-135 API type
 * javax.microedition.media.control.FramePositioningControl, which the emulator's media subset lacks.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Lacks skip and mapFrameToTime.
 */
public interface FramePositioningControl extends Control {

    int seek(int frameNumber);

    int mapTimeToFrame(long mediaTime);
}
