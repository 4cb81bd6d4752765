/**
 * Fills a page with one action item per select option under the select text as title, and adds
 * numbered icons when every option carries an index.
 */
public class ChoiceGroup2 extends Page {

	public final void setItems(TextStyle style, Token[] selectOptions,
	                           String selectText, CommandListener2 commandListener) {
		Token opt;
		int selectedCount = 0;
		ActionItem ai;
		LabelItem2[] itemList;
		super.init(style, commandListener);
		super.setTitle(selectText);
		super.clearItems();
		for (int i = 0; i < selectOptions.length; i++) {
			// An option with empty text still gets an item, but that item cannot be selected.
			String optionText = toText((opt = selectOptions[i]).text);
			(ai = new ActionItem(style, optionText, i)).selectable = optionText
			                                                        .length() > 0;
			super.addItem(ai);
		}
		for (int i = 0; i < selectOptions.length; i++)
			if (selectOptions[i].index != -1)
				++selectedCount;
		// Icons appear only when no option has index -1; an option with index 3 is labelled "3"
		// plus the separator, which gives "3:" by default.
		if (selectedCount == selectOptions.length) {
			itemList = new LabelItem2[selectOptions.length];
			String separator = getSeparator();
			for (int i = 0; i < selectOptions.length; i++)
				itemList[i] = new LabelItem2(style,
				        new StringBuffer().append(selectOptions[i].index)
				                .append(separator).toString(),
				        i);
			setIcons(itemList);
		}
	}

	public String getSeparator() {
		return ":";
	}

	public static String toText(String text) {
		return text;
	}
}
