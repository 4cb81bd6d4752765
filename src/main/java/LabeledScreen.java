/**
 * Page with a title and an optional message item. addBlankLine appends a hidden, disabled,
 * unselectable spacer, and each key press flashes the backlight before the page's usual key
 * handling.
 */
public class LabeledScreen extends Page
{
	public LabeledScreen(String title, String message, CommandListener2 commandlistener2, TextStyle textstyle2)
	{
		super.init(textstyle2, commandlistener2);
		super.setTitle(title);
		if(message != null)
		{
			ActionItem item = new ActionItem(super.skin, message);
			super.addItem(item);
		}
	}

	public final ActionItem addBlankLine()
	{
		ActionItem actionitem = new ActionItem(super.skin, " ");
		actionitem.setVisible(false);
		actionitem.setEnabled(false);
		((BaseWidget) (actionitem)).selectable = false;
		super.addItem(actionitem);
		return actionitem;
	}

	public void keyPressed(int i)
	{
		AbstractMidpScreen.getInstance().flashBacklight2();
		super.keyPressed(i);
	}
}
