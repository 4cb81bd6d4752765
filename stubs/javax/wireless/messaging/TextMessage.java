/*
 * Stand-in for the phone's JSR-120 API type javax.wireless.messaging.TextMessage, which the
 * emulator lacks.
 */
package javax.wireless.messaging;

/**
 * JSR-120 TextMessage also declares setPayloadText, which this stub lacks.
 */
public interface TextMessage extends Message {

    String getPayloadText();
}
