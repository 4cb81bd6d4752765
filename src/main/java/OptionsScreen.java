/**
 * A pop-up list that turns each option's text into a Token and forwards the chosen option object
 * to the caller's listener. It registers itself as the list's listener so it can turn the generic
 * select command into the option at the current index. Back sends the back command instead of an
 * option. Keys 1 to 9 pick options one to nine, and 0 picks the tenth.
 */
public final class OptionsScreen extends ChoiceGroup2 implements CommandListener2 {
	private Object[] options = null;
	private CommandListener2 listener = null;
	private Object defaultOption = null;
	public Object value = null;

	public OptionsScreen(String prompt, Object[] options, CommandListener2 listener, Object value) {
		super.setItems((TextStyle) SkinRegistry.getInstance().getSkin("page.optionsG"), 
						toItems(options), prompt, listener);

		// Replaces the caller's listener passed to setItems, so every command comes through
		// onCommand here first.
		super.setListener(this);
		wrapAround = false;
		this.options = options;
		this.listener = listener;
		defaultOption = Command2.optionsBackCmd;
		this.value = value;
		addCommand(Command2.optionsBackCmd, true);
		addCommand(Command2.optionsSelectCmd, false);
		super.setCircular(true);

		// Starts with the first selectable entry highlighted; a result of -1 leaves nothing
		// selected.
		final int widgetIndex = getFirstSelectable(true);
		if (widgetIndex >= 0) {
			selectItem((widgetIndex), false); 
		}
	}

	/**
	 * A leading "<B>" is stripped and indices are 1-based, so "<B>Save" at position 0 becomes
	 * "Save" with index 1.
	 */
	private static Token[] toItems(Object[] options) {
		Token[] items = new Token[options.length];		
		for (int i = 0; i < options.length; i++) {
			String text = Command2.textOf(options[i]);
			if (text.startsWith("<B>")) text = text.substring(3, text.length());
			items[i] = new Token(text, null, null);
			items[i].index = i + 1;
		}
		return items;
	}

	public final String getSeparator() {
		return "";
	}

 
	public final void onCancel() {
		dismiss();
		listener.onCommand(defaultOption);
	}

 
	public final void onConfirm() {
		selectCurrent();
	}

	public final void selectCurrent() {
		// The screen is dismissed before the listener runs.
		dismiss();
		listener.onCommand(options[getSelectedIndex()]);
	}

	/**
	 * The select command becomes the highlighted option; any other command, such as back, is
	 * passed through unchanged.
	 */
	public final void onCommand(Object cmd) {
		dismiss();
		if (cmd == Command2.optionsSelectCmd)
			listener.onCommand(options[getSelectedIndex()]);
		else 
			listener.onCommand(cmd);
	}

	public final void keyPressed(int action) {
		AbstractMidpScreen.getInstance().flashBacklight2();
		super.keyPressed(action);
	}

	public final void keyReleased(int action) {
		// Codes 49 to 57 are the ASCII digits '1' to '9', giving index 0 to 8; '3' (51) picks the
		// third option. A digit past the end of the list is consumed silently.
		final int index = action - 49 ;
		if (action >= 49 && action <= 57) {
			if (index >= 0 && index < options.length) {
				if (index < items.length) {
					selectItem(items[index].flags, true);
				}
				listener.onCommand(options[index]);
			}
			return;
		}
		// '0' (48) maps to the tenth option, index 9, and only when at least ten options exist.
		if (action == 48) {
			if (9 < options.length) {
				if (9 < items.length) {
					selectItem(items[9].flags, true);
				}
				listener.onCommand(options[9]);
			}
		} else {
			super.keyReleased(action);
		}
	}
}
