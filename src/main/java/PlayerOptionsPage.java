/*
 * Builds a settings page of toggle rows (random play, artist and new-track display, animation), a
 * one-of-many language list, font size and bold choices, and read-only rows for subscription
 * status, version and debug memory figures. The constructor stores its arguments and calls
 * buildItems, which creates the items and adds only the rows that config or available data enable.
 * An item's bold state is its on/off value, and the getters read it back. onSelect acts on the
 * first item whose visible flag is set, in a fixed order. Toggles flip in place, while font and
 * language changes call reloadPage, which rebuilds every row from the current bold states.
 */
import javax.microedition.lcdui.Font;

public final class PlayerOptionsPage extends Page
{
	private CommandListener2 listener;

	/**
	 * The three toggle items are always created by buildItems, even when their rows are not added,
	 * so the getters and reloadPage can read their bold state without a null check.
	 */
	private TextItem showArtists = null;
	private TextItem showNewTracks = null;
	private TextItem[] languageItems = null;
	private TextItem playRandom = null;
	/**
	 * Language codes in display order; languageItems[i] belongs to languages[i], and
	 * selectLanguage and getSelectedLanguage depend on that pairing.
	 */
	private String[] languages = null;
	private boolean showPlayer = false;
	private TextItem smallFontItem = null;
	private TextItem mediumFontItem= null;
	private TextItem largeFontItem= null;
	private TextItem boldFontItem = null;

	private Object returnTarget = null;
	private Object defaultSelection = null;
	private String languageCode = null;
	/**
	 * Snapshot of the shared font size taken when the page is created and never updated, so
	 * isFontChanged compares against the state before any change made on this page.
	 */
	private int fontSize = AbstractMidpScreen.fontSizeMode;
	private boolean boldFont = AbstractMidpScreen.forceBold;
	/**
	 * Set only when the three size items were added; shouldShowNoFont reads it to switch to the
	 * ".noFont" help key.
	 */
	private boolean fontItemsAdded = false;
	private TextItem animationItem = null;

	public final boolean isShowArtists()
	{
		// Bold means the option is on; the item's initial bold state comes from the matching
		// constructor argument.
		return showArtists.isBold();
	}

	public final boolean isShowNewTracks()
	{
		return this.showNewTracks.isBold();
	}

	public final boolean isPlayRandom()
	{
		return this.playRandom.isBold();
	}

	public final boolean isFontChanged()
	{
		// True once either shared font setting differs from its snapshot. For example, size medium
		// at construction and small now gives true, even if bold was never touched.
		return fontSize == AbstractMidpScreen.fontSizeMode && boldFont == AbstractMidpScreen.forceBold ? false : true;
	}

	/**
	 * Konstruktor.
	 *
	 * @param listener CommandListener2-Objekt, das auf die in der Page enthaltenen Commands reagiert
	 * @param showArtists Anfangswert der Option "Interpreten anzeigen"
	 * @param showNewTracks Anfangswert der Option "Neue Titel anzeigen"
	 * @param playRandom Anfangswert der Option "Zufällig abspielen"
	 * @param returnTarget Command, das beim Verlassen der Seite an den Listener geht
	 * @param languages Verfügbare Sprachen
	 * @param khelp Hilfe-Schlüssel der Seite
	 */
	public PlayerOptionsPage(CommandListener2 listener, final boolean showArtists, final boolean showNewTracks, final boolean playRandom, Object returnTarget, Object defaultSelection, String[] languages, final String languageCode, boolean showPlayer, final String khelp)
	{
		// Skin and listener must be set up first, because buildItems adds items to the page this
		// init prepares.
		this.init((TextStyle) SkinRegistry.getInstance().getSkin("page.options"), listener);
		this.scrollable = false;

		this.setTitle(Application.getString("set.title"));
		this.helpKey = khelp;

		this.listener = listener;
		this.languages = languages;
		this.showPlayer = showPlayer;

		this.returnTarget = returnTarget;
		this.defaultSelection = defaultSelection;

		// Runs after languages and showPlayer are stored, because buildItems reads both fields.
		this.buildItems(showArtists, showNewTracks, languageCode, playRandom);

		// Focus starts on the first selectable row; the two select calls then apply returnTarget
		// and, when allowed, defaultSelection, and reloadPage repeats the same steps after a
		// rebuild.
		this.selectItem(this.getFirstSelectable(true), false);
		this.select(returnTarget, true);

		if (shouldShowNoFont(defaultSelection))
		{
			this.select(defaultSelection, false);
		}
	}

	/**
	 * Decides whether defaultSelection is applied. This only matters without size items. If a
	 * ".noFont" help key has real text, helpKey is switched to it. If its text is "null", the
	 * page help command is not selected.
	 */
	private boolean shouldShowNoFont(Object selection)
	{
		// With helpKey "help.opts", the key tried is "help.opts.noFont". Because a switched
		// helpKey gains the suffix again, a later rebuild checks "help.opts.noFont.noFont".
		final String khelpFont = this.helpKey + ".noFont";

		if (!fontItemsAdded)
		{
			if (Application.hasKey(khelpFont))
			{
				if (!Application.getString(khelpFont).trim().equals("null"))
				{
					this.helpKey = khelpFont;
				}
				else if (selection == Command2.pageHelpCmd)
				{
					return false;
				}
			}
		}

		return true;
	}

	public final void returnToCaller()
	{
		// Sends the command given at construction, so the caller decides which screen follows.
		this.listener.onCommand(this.returnTarget);
	}

	private void buildItems(final boolean showArtists, final boolean showNewTracks, final String languageCode, final boolean playRandom)
	{
		this.languageCode = languageCode;
		TextStyle ts = (TextStyle) SkinRegistry.getInstance().getSkin("page.playlist");
		int index = 0;
		String title;

		title = Application.getString("set.playRandom");
		// Indices count up across all rows in creation order, whether or not a row is added; a
		// random-play row is numbered 0 even when showPlayer is false.
		this.playRandom = new TextItem(ts, title, playRandom, index++, false, null);
		if (this.showPlayer)
		{
			this.addHeader(Application.getString("set.player"));
			this.addItem(this.playRandom);
			this.addHeader("");
		}

		title = Application.getString("set.showArtists");
		this.showArtists = new TextItem(ts, title, showArtists, index++, false, null);

		title = Application.getString("set.showNewTracks");
		this.showNewTracks = new TextItem(ts, title, showNewTracks, index++, false, null);

		// Artist and new-track rows appear only when this config flag is true; otherwise their
		// items keep the values passed in and are returned unchanged by the getters.
		if (Application.getInstance().config.getBoolean("showArtistAndNewTracksSelection", false))
		{
			this.addHeader(Application.getString("set.list"));
			this.addItem(this.showArtists);
			this.addItem(this.showNewTracks);
			this.addHeader("");
		}

		// A language block appears only for two or more languages. With none or one, languageItems
		// stays null and getSelectedLanguage falls back to languages[0].
		if (languages != null && languages.length > 1)
		{
			this.addHeader(Application.getString("set.language"));

			languageItems = new  TextItem[this.languages.length];

			boolean isSelected = false;
			for (int i = 0; i < this.languages.length; i++)
			{
				languageItems[i] = new TextItem(ts, Application.getString("set.language." + languages[i]), false, index++, true, null);
				if (languageCode != null && languageCode.equals(languages[i]))
				{
					languageItems[i].setBold(true);
					isSelected = true;
				}

				this.addItem(languageItems[i]);
			}

			if (!isSelected)
			{
				// select first item
				languageItems[0].setBold(true);
			}
			this.addHeader("");
		}

		// The animation row needs both a configured animation table and a title string. Its start
		// value is the saved "animationEnabled" setting, which onSelect writes back on each
		// toggle.
		if (Application.getInstance().config.getString("panelAnimTable") != null && Application.hasKey("set.animEnabled.title"))
		{
			this.addHeader(Application.getString("set.animEnabled.title"));
			boolean animEnabled = Application.getInstance().config.getSavedBoolean("animationEnabled", false);
			animationItem = new TextItem(ts, Application.getString("set.AnimEnabled"), animEnabled, index++, false, null);
			this.addItem(animationItem);
			this.addHeader("");
		}

		if (Application.getInstance().config.getBoolean("showFontSelection", false))
		{
			boolean headerShown = false;

			// If the device shows all three sizes at the same height, the size rows are left out
			// and fontItemsAdded stays false.
			boolean fontVariationsAvailable = hasDistinctFontSizes();

			if (fontVariationsAvailable)
			{
				this.addHeader(Application.getString("set.font.title"));
				headerShown = true;

				this.smallFontItem = new TextItem(ts, Application.getString("set.font.small"), AbstractMidpScreen.fontSizeMode == Font.SIZE_SMALL, index++, true, null);
				this.mediumFontItem = new TextItem(ts, Application.getString("set.font.medium"), AbstractMidpScreen.fontSizeMode == Font.SIZE_MEDIUM, index++, true, null);
				this.largeFontItem = new TextItem(ts, Application.getString("set.font.large"), AbstractMidpScreen.fontSizeMode == Font.SIZE_LARGE, index++, true, null);

				// Each size row is drawn in its own size, with bold matching the current shared
				// setting, so the row previews how text will look.
				int fstyle = AbstractMidpScreen.forceBold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;

				this.smallFontItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fstyle, Font.SIZE_SMALL));
				this.mediumFontItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fstyle, Font.SIZE_MEDIUM));
				this.largeFontItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fstyle, Font.SIZE_LARGE));

				this.addItem(this.smallFontItem);
				this.addItem(this.mediumFontItem);
				this.addItem(this.largeFontItem);

				fontItemsAdded = true;
			}

			if(Application.getInstance().config.getBoolean("showBoldFontSelection", true))
			{
				if(!headerShown)
				{
					this.addHeader(Application.getString("set.font.title"));
					headerShown = true;
				}

				// Uses index without increment because no indexed row follows it.
				this.boldFontItem = new TextItem(ts, Application.getString("set.font.bold"), AbstractMidpScreen.forceBold, index, false, null);
				this.boldFontItem.setFont(AbstractMidpScreen.createFont("mediumPlainFont"));

				this.addItem(this.boldFontItem);
			}

			if(headerShown)
			{
				this.addHeader("");
			}
		}

		if (MediaBase.getInstance() != null)
		{
			if (MediaBase.getInstance().hasCore())
			{
				// st[0] picks a status message: when it is nonzero, or "srl.0" exists, a single
				// message is shown. Otherwise the text lists the start and end times from st[1]
				// and st[2], plus the st[3] grace time when debug is on.
				final long[] st = MediaBase.getInstance().getStats();
				final StringBuffer sb = new StringBuffer();

				sb.append(Application.getString("srl.set.title"));
				sb.append(' ');

				if (st[0] != 0 || Application.hasKey("srl.0"))
				{
					String akey;
					// The renew text replaces the status message only for a nonzero status, when
					// that text exists and the saved "isSubscribed" flag is false. Without a
					// matching key, the raw number is appended.
					if (st[0] != 0
						&& Application.hasKey("srl.renew.instruction")
						&& !Application.getInstance().config.getSavedBoolean("isSubscribed", false))
					{
						akey = "srl.renew.instruction";
					}
					else
					{
						akey = "srl." + st[0];
					}

					if (Application.hasKey(akey))
					{
						sb.append(Application.getString(akey));
					}
					else
					{
						sb.append(st[0]);
					}
				}
				else
				{
					sb.append('\n');

					sb.append(Application.getString("srl.set.start"));
					sb.append(' ');
					sb.append(CodecUtil.formatDateTime(st[1], null, true, true));
					sb.append("\n");

					sb.append(Application.getString("srl.set.end"));
					sb.append(' ');
					sb.append(CodecUtil.formatDateTime(st[2], null, true, true));
					sb.append("\n");

					if (Application.isDebugLevel())
					{
						sb.append(Application.getString("srl.set.grace"));
						sb.append(' ');

						// st[3] is divided by 60 and by 1000. For example, 7,200,000 gives 120
						// minutes, which is over 60, so "2" and the hour label are shown;
						// 1,800,000 gives 30 and the minute label.
						final long minutes = st[3] / 60/1000;
						if (minutes <= 60)
						{
							sb.append(minutes);
							sb.append(' ');
							sb.append(Application.getString("srl.set.min"));
						}
						else
						{
							sb.append(minutes / 60);
							sb.append(' ');
							sb.append(Application.getString("srl.set.hour"));
						}
					}
				}

				if (Application.isLoggingEnabled() && st[4] != 0)
				{
					// Splits st[4] into a quotient and remainder by 256, padding the remainder to
					// two digits: 517 prints "2.05", and 522 prints "2.10".
					sb.append("\nVM code version: " + (st[4]/0x100));

					if (st[4] % 0x100 < 10)
					{
						sb.append(".0" + (st[4] % 0x100));
					}
					else
					{
						sb.append("." + (st[4] % 0x100));
					}
				}
				this.addInfoItem(sb.toString());

				this.addHeader("");
			}
		}

		// The version row is always added, so the page has at least one row even when every
		// optional block is off.
		this.addInfoItem("<S>" + Application.getString("version.title") + " " + Version.getVersionString());
		if (Application.isLoggingEnabled())
		{
			try
			{
				// Runs garbage collection three times before the free-memory figure is read; an
				// error from the call is ignored so the debug row is still added.
				for (int i = 0; i < 3; i++)
				{
					System.gc();
				}
			}
			catch (Throwable t)
			{
				// ok dann lassen wir es halt, tret halt den VM-Anbieter ;-)
			}
			this.addInfoItem(" \n<B>Debug Info\n" + "Threads: " + Thread.activeCount() + "\n" + "Memory free: " + CodecUtil.formatSize(Runtime.getRuntime().freeMemory(), false) + "\n" + "Memory total: " + CodecUtil.formatSize(Runtime.getRuntime().totalMemory(), false));
		}
	}

	private void addInfoItem(final String text)
	{
		// Info rows cannot be selected, so onSelect and focus movement pass over them.
		final ActionItem ai = new ActionItem(this.skin, text);
		ai.selectable = false;
		this.addItem(ai);
	}

	private void addHeader(final String header)
	{
		final LabelItem2 headerItem = new LabelItem2(this.skin, header);
		// Headers use the bold font; an empty header text serves as a spacer between blocks.
		headerItem.loadFont("mediumBoldFont");
		this.addItem(headerItem);
	}

	private void applyFontSize(final int newSize, int scrollPos)
	{
		// Choosing the size already in use does nothing, so no rebuild or listener notification
		// happens.
		if (AbstractMidpScreen.fontSizeMode != newSize)
		{
			AbstractMidpScreen.fontSizeMode = newSize;
			this.reloadPage(this.languageCode, scrollPos);
		}
	}

	public final void keyPressed(final int keyCode)
	{
		// The backlight flash runs before the base class handles the key.
		AbstractMidpScreen.getInstance().flashBacklight2();

		super.keyPressed(keyCode);
	}

	public final void onSelect()
	{
		// The checks run in a fixed order and only the first match acts: font sizes, bold,
		// artists, new tracks, random play, animation, then languages. Each font item's flags
		// value is passed as the position to reselect after the rebuild.
		if(smallFontItem != null && this.smallFontItem.visible)
		{
			this.applyFontSize(Font.SIZE_SMALL, this.smallFontItem.flags);
		}
		else if(mediumFontItem != null && this.mediumFontItem.visible)
		{
			this.applyFontSize(Font.SIZE_MEDIUM, this.mediumFontItem.flags);
		}
		else if(largeFontItem != null && this.largeFontItem.visible)
		{
			this.applyFontSize(Font.SIZE_LARGE, this.largeFontItem.flags);
		}
		else if(boldFontItem != null && this.boldFontItem.visible)
		{
			// Bold flips on every selection, so it always differs from the prior value and a
			// rebuild always follows.
			AbstractMidpScreen.forceBold = !AbstractMidpScreen.forceBold;
			this.reloadPage(languageCode, this.boldFontItem.flags);
		}
		else if (this.showArtists.visible)
		{
			this.showArtists.toggleBold();
		}
		else if (this.showNewTracks.visible)
		{
			this.showNewTracks.toggleBold();
		}
		else if (this.playRandom.visible)
		{
			this.playRandom.toggleBold();
		}
		else if (animationItem != null && this.animationItem.visible)
		{
			this.animationItem.toggleBold();
			try
			{
				// The saved setting is written at once; a failing write is ignored and the row
				// keeps its new state.
				Application.getInstance().config.setBoolean("animationEnabled", this.animationItem.isBold());
			}
			catch (Exception e)
			{
			}
		}
		else if (languageItems != null)
		{
			// If no language item has its visible flag set, item stays null and selectLanguage
			// returns without changes.
			TextItem item = null;
			for (int i = 0; i < languageItems.length; i++)
			{
				if (languageItems[i].visible)
				{
					item = languageItems[i];
					break;
				}
			}
			this.selectLanguage(item);
		}

		this.repaint();
	}

	/**
	 * Ignoriert den Mausklick.
	 *
	 * @param x, y
	 *            Koordinaten des Mausklicks
	 */
	public final void pointerReleased(final int x, final int y)
	{
	}

	private void selectLanguage(final TextItem ti)
	{
		if (ti == null)
		{
			return;
		}

		// The old position is the first bold item; buildItems and selectLanguage keep exactly one
		// bold.
		int oldPosition = -1;
		for (int i = 0;i < languageItems.length; i++)
		{
			if (languageItems[i].isBold())
			{
				oldPosition = i;
				break;
			}
		}

		int newPosition = -1;
		for (int i = 0;i < languageItems.length; i++)
		{
			// Sets ti bold and clears all others in one pass, keeping exactly one language chosen.
			languageItems[i].setBold(languageItems[i] == ti);
			if(languageItems[i] == ti)
			{
				newPosition = i;
			}
		}

		// Picking the current language changes nothing. A new one is saved to config before the
		// rebuild, so strings looked up in buildItems can use it.
		if(oldPosition != newPosition && newPosition != -1)
		{
			final String newLanguage = this.languages[newPosition];

			Application.getInstance().config.saveLanguage(newLanguage);

			this.reloadPage(newLanguage, languageItems[newPosition].flags);
		}
	}

	private void reloadPage(String language, int scrollPos)
	{
		this.setTitle(Application.getString("set.title"));
		// The title is fetched again, so a new language shows in it. The rows are then cleared and
		// rebuilt.
		this.clearItems();

		this.reset();
		// The toggles' bold states are read before buildItems replaces them with new items, so
		// flipped options survive the rebuild.
		this.buildItems(this.showArtists.isBold(), this.showNewTracks.isBold(), language, this.playRandom.isBold());
		this.relayout();
		// The position saved from the selected item restores focus on the matching row in the new
		// list.
		this.selectItem(scrollPos, false);
		this.scrollToItem(this.getSelectedIndex());

		this.select(this.returnTarget, true);
		if (shouldShowNoFont(this.defaultSelection))
		{
			this.select(this.defaultSelection, false);
		}

		// The listener is told after each rebuild, so it can react to changed font or language
		// settings.
		this.listener.onCommand(PlaylistScreen2.optionsDoneCmd);

		this.repaint();
	}

	public final String getSelectedLanguage()
	{
		// Only the first bold item counts; its language code comes from the same index.
		if (languageItems != null)
		{
			for (int i = 0; i < languageItems.length; i++)
			{
				if (languageItems[i].isBold())
				{
					return languages[i];
				}
			}
		}

		// fall back to the first available language
		if (languages != null && languages.length > 0)
		{
			// Also covers the single-language case, where no language rows were built.
			return languages[0];
		}

		return null;
	}

	private static boolean hasDistinctFontSizes()
	{
		Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_LARGE);

		int smallHeight = smallFont.getHeight();
		int mediumHeight = mediumFont.getHeight();
		int largeHeight = largeFont.getHeight();

		// For example, heights 12, 14 and 14 give true; 12, 12 and 12 give false, and the size
		// choice is left out.
		if(mediumHeight != smallHeight || mediumHeight != largeHeight)
		{
			return true;
		}

		return false;
	}
}
