/**
 * Receives the command chosen by the user: a Command2, a key string or another command object.
 */
public interface CommandListener2 {
	void onCommand(Object command);
}
