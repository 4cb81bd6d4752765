/*
 * Stand-in for the phone's JSR-120 API type javax.wireless.messaging.Message, which the emulator
 * lacks.
 */
package javax.wireless.messaging;

/**
 * Empty in this stub, unlike JSR-120, whose Message declares getAddress, setAddress and
 * getTimestamp.
 */
public interface Message {
}
