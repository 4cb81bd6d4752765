/**
 * Callbacks for selection changes, focus changes and a timeout value.
 */
public interface StateListener {
	void onStateChanged(boolean isSelected);

	void onFocusChanged(boolean isFocused);

	void onTimeout(long timeout);
}
