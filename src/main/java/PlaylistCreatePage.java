import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Page for creating and adding to playlists.
 */
public final class PlaylistCreatePage extends LabeledScreen implements CommandListener2
{
	private ShopMenu shopMenu;
	/**
	 * Shared stack of shown screens. This page pushes and pops it, and the top is the visible
	 * screen.
	 */
	private Stack history;
	private TrackInfo header = null;
	private StoredRecord track;
	private boolean playlistCreated = false;
	private ActionItem addItem = null;
	private ActionItem createItem = null;

	/**
	 * Two distinct instances with the same label, so onCommand tells adding from creating by
	 * identity.
	 */
	private static final Object okCommand = new Command2("msg.cmd.ok");
	private static final Object renameOkCommand = new Command2("msg.cmd.ok");

	/**
	 * Creates new page for specified track.
	 * @param title Page title
	 * @param header Header on page
	 * @param shopMenu Screen to return to
	 * @param history Screen navigation stack
	 * @param track Track to add
	 */
	public PlaylistCreatePage(final String title, final TrackInfo header, final ShopMenu shopMenu, final Stack history, final StoredRecord track)
	{
		super(title, null, null, (TextStyle) SkinRegistry.getInstance().getSkinOrDefault("page.streaming", "page.message"));

		this.header = header;
		this.shopMenu = shopMenu;
		this.history = history;
		this.track = track;

		this.setListener(this);
	}

	/**
	 * Returns the playlist library.
	 * @return playlist library
	 */
	private static Config getLibrary()
	{
		return (PlaylistScreen2.getLibraryInstance());
	}

	public final void initItems()
	{
		this.addItem(this.header);
		this.addBlankLine();

		final SkinRegistry sr = SkinRegistry.getInstance();
		Config conf = getLibrary();

		// add to playlist
		if (conf.playlists.length > 0)
		{
			this.addItem = new ActionItem(this.skin, Application.getString("shop.plAddEx"), 1);
			this.addItem.selectable = true;
			this.addItem.highlightable = true;
			this.addItem.setActive(true);
			this.addItem.setIcon(new ImageSprite("icon.shop", sr));
			this.addItem(this.addItem);
		}

		// create playlist
		this.createItem = new ActionItem(this.skin, Application.getString("shop.plCreate"), 2);
		this.createItem.selectable = true;
		this.createItem.highlightable = true;
		this.createItem.setActive(this.addItem == null);
		this.createItem.setIcon(new ImageSprite("icon.shop", sr));
		this.addItem(this.createItem);

		this.select(PlaylistScreen2.rootCmd, true);
		this.select(Command2.shopOptionsCmd, false);
	}

	public final void onCommand(Object command)
	{
		if (command == Command2.shopOptionsCmd)
		{
			ShopMenu.showOptions(this);
			// Pushed after showing, so optionsBackCmd can pop it.
			this.history.push(AbstractMidpScreen.getInstance().displayable);
			return;
		}
		else if (command == Command2.optionsBackCmd)
		{
			this.popPage();
			return;
		}
		else if (command == Command2.optionsSelectCmd)
		{
			this.onConfirm();
			return;
		}
		else if (command == PlaylistScreen2.rootCmd || command == Command2.msgOkCmd || command == Command2.msgCancelCmd || command == Command2.backCmd)
		{
			// After a change, back jumps straight to the shop menu instead of unwinding the
			// history.
			if (this.playlistCreated)
			{
				// go to origin page
				AbstractMidpScreen.getInstance().showDisplayable(this.shopMenu);
				AbstractMidpScreen.setHighlight(true);
			}
			else
			{
				this.popPage();
			}
			return;
		}
		else if (command == renameOkCommand)
		{
			this.createPlaylist();
			return;
		}
		else if (command == okCommand)
		{
			this.addTrackToPlaylist();
			return;
		}

		// Commands not handled here go to the shop menu.
		this.shopMenu.onCommand(command);
	}

	/**
	 * Pops topmost history frame, wrapping up page navigation.
	 */
	private void popPage()
	{
		// Drops the current screen and shows the new top; the stack needs at least two entries.
		this.history.pop();
		Displayable topPage = (Displayable) this.history.peek();
		AbstractMidpScreen.getInstance().showDisplayable(topPage);
		if (topPage == this.shopMenu)
		{
			AbstractMidpScreen.setHighlight(true);
		}
	}

	public final void onConfirm()
	{
		this.handleSelection();
	}

	/**
	 * Cancel acts on the selected item just like confirm.
	 */
	public final void onCancel()
	{
		this.handleSelection();
	}

	/**
	 * Handles all selectable item activation.
	 */
	private void handleSelection()
	{
		// the focused item itself: its row index is not its id once "add to a playlist" is shown
		final BaseWidget selected = this.getFocusedItem();
		if (this.addItem != null && selected == this.addItem)
		{
			this.openPlaylistPicker();
		}
		else if (selected == this.createItem)
		{
			this.promptPlaylistName();
		}
	}

	/**
	 * Opens playlist picker to select member to add to existing playlist.
	 */
	private void openPlaylistPicker()
	{
		RootPlaylistPage page = new RootPlaylistPage(this,okCommand);
		SettingItem root = this.buildPlaylistList();
		page.onOpen(Application.getString("pl.ti.rootList"), null, root, null, PlaylistScreen2.rootCmd, okCommand, null);
		ShopMenu.pushScreen(page, this.history);
		((Page) page).setListener(this);
	}

	/**
	 * Builds playlist list for insertion with <code>SettingPage</code>.
	 * @return list as <code>SettingItem</code>
	 */
	private SettingItem buildPlaylistList()
	{
		// Each playlist is wrapped so the picker returns a PlaylistEntry, which addTrackToPlaylist
		// casts.
		final Playlist2[] playlists = getLibrary().playlists;
		final Playlist2 root = new Playlist2("");
		final Vector members = new Vector();
		for (int i = 0; i < playlists.length; i++)
		{
			members.addElement(new PlaylistEntry(playlists[i]));
		}

		final StoredRecord[] items = new StoredRecord[members.size()];
		members.copyInto(items);
		root.items = items;
		return (root);
	}

	/**
	 * Prompts user to enter desired playlist name.
	 */
	private void promptPlaylistName()
	{
		this.showTextPrompt(Application.getString("pl.ti.enterPLname"), Application.getString("pl.enterPLname"), "", PlaylistScreen2.rootCmd, renameOkCommand);
	}

	/**
	 * Shows text prompt.
	 * @param title Title of message
	 * @param text Text of message
	 * @param defaultValue Default value of prompt
	 * @param leftSoftkey Left softkey command
	 * @param rightSoftkey Right softkey command
	 */
	private void showTextPrompt(final String title, final String text, final String defaultValue, final Object leftSoftkey, final Object rightSoftkey)
	{
		final MessagePage message = new MessagePage(this, title, text, defaultValue, leftSoftkey, rightSoftkey);
		final AbstractMidpScreen app = AbstractMidpScreen.getInstance();
		app.showDisplayable(message);
		this.history.push(message);
	}

	/**
	 * Shows success message for playlist storage.
	 * <p>Does nothing if message resource is not provided.</p>
	 * @param playlistName Name of playlist affected
	 * @return <code>true</code> if success message was shown
	 */
	private boolean showPlaylistAdded(final String playlistName)
	{
		if (!Application.hasKey("shop.plDone"))
		{
			return (false);
		}

		final String text = Application.getFormattedString("shop.plDone", new String[] { playlistName });
		AbstractMidpScreen.getInstance().postMessage(getPageTitle(), text, Command2.msgOkCmd, null, this);
		// The message screen is recorded so the top of the history stays the visible screen.
		this.history.addElement(AbstractMidpScreen.getInstance().displayable);

		return (true);
	}

	/**
	 * Creates new playlist for specified track page.
	 */
	private void createPlaylist()
	{
		// Relies on the name prompt being on top of the history when renameOkCommand arrives.
		final MessagePage edit = (MessagePage) this.history.peek();
		final String name = edit.getText();

		if (!PlaylistScreen2.validateName(name, "pl.ti.enterPLname", this.history, this))
		{
			return;
		}

		try
		{
			// When the download's library check gives an error text, nothing is stored. The text
			// is reported under 3001 and the shop menu is shown.
			String title = this.shopMenu.checkMetadataError();
			if (title != null)
			{
				throw new Exception(title);
			}

			StoredRecord[] items = new StoredRecord[1];
			items[0] = this.track;
			
			getLibrary().createPlaylist(name , items);
		}
		catch (Exception e)
		{
			Application.reportException(3001, e);
			AbstractMidpScreen.getInstance().showDisplayable(this.shopMenu);
			AbstractMidpScreen.setHighlight(true);
			return;
		}

		this.playlistCreated = true;

		// Without the success text, the playlist list opens instead.
		final boolean success = this.showPlaylistAdded(name);
		if (success)
		{
			return;
		}

		// else return to playlist browsing
		final RootPlaylistPage dialog = new RootPlaylistPage(this,Command2.msgOkCmd);
		final SettingItem playlists = this.buildPlaylistList();
		dialog.onOpen(Application.getString("pl.ti.rootList"), null, playlists, null, Command2.msgOkCmd, null, null);
		ShopMenu.pushScreen(dialog, this.history);
		dialog.setListener(this);
	}

	/**
	 * Adds track to existing playlist.
	 */
	private void addTrackToPlaylist()
	{
		// The picker must be on top of the history when okCommand arrives.
		final RootPlaylistPage playlistDialog = (RootPlaylistPage) this.history.peek();
		final PlaylistEntry picked = (PlaylistEntry) playlistDialog.getItem();

		if (picked == null)
		{
			return;
		}

		Playlist2 playlist;

		try
		{
			// As in createPlaylist, an error text stops the change and is reported under 3002.
			String title = this.shopMenu.checkMetadataError();
			if (title != null)
			{
				throw new Exception(title);
			}

			final PlaylistEntry entry = picked;
			playlist = entry.playlist;

			StoredRecord[] items = new StoredRecord[1];
			items[0] = this.track;

			getLibrary().addTracksToPlaylist(playlist, items);
		}
		catch (Exception e)
		{
			Application.reportException(3002, e);
			AbstractMidpScreen.getInstance().showDisplayable(this.shopMenu);
			AbstractMidpScreen.setHighlight(true);
			return;
		}

		this.playlistCreated = true;

		final boolean success = this.showPlaylistAdded(playlist.getName());
		if (success)
		{
			return;
		}

		// else return to playlist browsing
		RootPlaylistPage dialog = new RootPlaylistPage(this,Command2.msgOkCmd);
		// Without the success text, the chosen playlist opens.
		dialog.onOpen(Application.getString("pl.ti.rootList"), null, playlist, null, Command2.msgOkCmd, null, null);
		ShopMenu.pushScreen(dialog, this.history);
		dialog.setListener(this);
	}
}
