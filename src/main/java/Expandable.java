/**
 * Contract for list items that can expand, be disabled, and report their layout and mnemonic.
 */
public interface Expandable {
	boolean isDisabled();

	boolean isExpanded();

	void setExpanded(boolean b);

	char getMnemonic();

	int getIndent();

	int getHeight2();

	int getY();

	int getWidth();

	Widget getItem();

	void resetState();
}
