/**
 * Callback contract for input screens: back, submit of a name and value, close, and state queries.
 */
public interface InputListener extends CommandListener2 {
	void onBack();

	void onSubmit(String name, String value, String extra);

	boolean isEnabled();

	boolean isReady();

	void onClose();
}
