/**
 * Non-editable setting entry with order 12 showing the text that Application.getString gives for
 * pl.shopLink.
 */
public final class ShopLinkItem extends SettingItem {

	public ShopLinkItem() {
		super("pl.shopLink", true, 12);
	}

	public final boolean isEditable() {
		return false;
	}
}
