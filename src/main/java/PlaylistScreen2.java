import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The jukebox session: the music library with its lists and playlists, the track being played
 * and the pages shown for them. There is one at a time (MainMenu in the application); it stays
 * alive while shop sessions run and is made current again when they end.
 */
public class PlaylistScreen2 extends MediaTask implements PlayerListener, Runnable {
	public static final Command2 rootCmd = new Command2("pl.cmd.rootList");
	public static final Command2 browseCmd = new Command2("pl.cmd.browse");
	public static final Command2 addTracksCmd = new Command2("cmd.downloadTracks");
	public static final Command2 syncCmd = new Command2("pl.cmd.sync");
	public static final Command2 closeCmd = new Command2("msg.cmd.back");
	public static final Command2 backCmd = new Command2("msg.cmd.back");
	public static final Command2 homeCommand = new Command2("cmd.backToWheelHomeShort");
	public static final Command2 menuCommand = new Command2("wp.cmd_mytracks");
	public static final Command2 playlistCommand = new Command2("pl.ti.rootList");
	public static final Command2 resumeCommand = new Command2("player.cmd.play");
	public static final Command2 optionsDoneCmd = new Command2("set.cmd.done");
	/** Leaves the settings page; its settings are applied first. */
	public static final Command2 playbackMode = new Command2("options.cmd.back");

	private static final Command2 playCmd = new Command2("player.pl.play");
	private static final Command2 trackInfoCmd = new Command2("pl.cmd.trackInfo");
	private static final Command2 addToPlaylistCmd = new Command2("shop.plAdd");
	private static final Command2 createPlaylistCmd = new Command2("shop.plCreate");
	private static final Command2 renamePlaylistCmd = new Command2("pl.cmd.rename");
	private static final Command2 deletePlaylistCmd = new Command2("pl.cmd.delete");
	private static final Command2 editPlaylistCmd = new Command2("pl.cmd.edit");
	private static final Command2 moveTrackCmd = new Command2("pl.cmd.move");
	private static final Command2 deleteTrackCmd = new Command2("pl.cmd.deleteTrack");
	private static final Command2 hideTracksCmd = new Command2("pl.cmd.hide");
	// Confirmations; each is its own object so that the answer tells which question it was.
	private static final Command2 selectDoneCmd = new Command2("msg.cmd.ok", 4);
	private static final Command2 createOkCmd = new Command2("msg.cmd.ok", 4);
	private static final Command2 renameOkCmd = new Command2("msg.cmd.ok", 4);
	private static final Command2 deleteYesCmd = new Command2("msg.cmd.yes", 4);

	private static PlaylistScreen2 instance;
	/** The library with all of its lists; null until the first session has loaded it. */
	public static Config library;
	public static StoredRecord currentSong;
	/** The list the current song is played from. */
	private static Playlist playing;

	/** Screens shown by the session, the visible one on top. */
	public Stack history = new Stack();
	private PlayerScreen player;
	private PlayerFactory drmPlayer;
	private Thread loader;
	private boolean rescan;
	// What the selection page or name prompt on top of history is for.
	private Playlist2 editedPlaylist;
	private PlaylistEntry editedEntry;
	private StoredRecord editedTrack;
	private StoredRecord[] selectable;

	public PlaylistScreen2() {
		instance = this;
	}

	public static PlaylistScreen2 getInstance() {
		return instance;
	}

	public static boolean isCreated() {
		return instance != null;
	}

	/** True while the jukebox is the controller's current session. */
	public static boolean isActive() {
		PlayerController controller = PlayerController.current();
		return instance != null && controller != null && controller.session == instance;
	}

	public static Config getLibraryInstance() {
		return library;
	}

	public static Playlist getPlaylist() {
		return playing;
	}

	public static Playlist getPlaylistSource() {
		return playing;
	}

	public static StoredRecord getCurrentTrack() {
		return currentSong;
	}

	public static Object getMediaControl() {
		return currentSong;
	}

	public static DataSource2 subscriptionChecked() {
		return library.library;
	}

	/** Accepts the media types the player knows, protected files and playlist files. */
	public static FileFilter getFilter() {
		return new FileFilter(null) {
			public boolean acceptExtension(String name) {
				int dot = name.lastIndexOf('.');
				if (dot < 1) {
					return false;
				}
				String suffix = name.substring(dot).toLowerCase();
				return suffix.equals(".sdc") || Playlist2.isPlaylistFile(suffix)
						|| ContentTypes.getInstance().getMimeType(suffix) != null;
			}
		};
	}

	// -- session --

	public void start() {
		// the first jukebox session starts the SMS listener (the application's isReady)
		PlayerController.current().isReady();
		if (library == null) {
			loadLibrary(false);
		} else {
			refreshCurrentPage();
		}
	}

	public void release() {
	}

	/** The application is shown again. */
	public void pause() {
		onResume();
		refreshCurrentPage();
	}

	public void onResume() {
	}

	public final void destroy() {
		closePlayer();
		PlaylistCache.getInstance().saveIfNeeded();
		if (instance == this) {
			instance = null;
		}
	}

	public final void onCommand(Object command) {
		try {
			handleCommand(command);
		} catch (Throwable t) {
			Application.reportException(5301, t);
		}
	}

	/** Scans the phone's files again, ignoring the cache. */
	public final void rescanFiles() {
		loadLibrary(true);
	}

	private void loadLibrary(boolean ignoreCache) {
		if (loader != null) {
			return;
		}
		rescan = ignoreCache;
		loader = new Thread(this);
		loader.start();
	}

	public void run() {
		try {
			ProgressListener progress = showSyncScreen();
			if (library == null) {
				library = new Config();
			}
			library.loadLibrary(getMediaPlayerControl(), progress, rescan);
			if (currentSong != null) {
				currentSong = Playlist.findIn(currentSong.source, library.library.items);
			}
			// a rescan makes every record anew: a list that no longer holds the track gives way
			if (playing == null || playing.indexOf(currentSong) == -1) {
				playing = library.getAllTracks();
			}
		} catch (Throwable t) {
			Application.reportException(5302, t);
		} finally {
			loader = null;
		}
		if (isActive()) {
			showHome();
		}
	}

	/** Adds the file to the library again, or drops it from the library when it is gone. */
	public static void addToLibrary(String path) {
		if (library == null) {
			return;
		}
		String source = recordPath(path);
		try {
			if (Application.getInstance().createSource(path).isWritable()) {
				library.addTrack(new StoredRecord(source), getFilter(), null, true);
			} else {
				StoredRecord track = Playlist.findIn(source, library.library.items);
				if (track != null) {
					if (track == currentSong) {
						instance.closePlayer();
					}
					library.removeTrack(track);
				}
			}
		} catch (Exception e) {
			Application.reportFailure(5303, e, path);
		}
		if (instance != null && isActive()) {
			instance.refreshCurrentPage();
		}
	}

	/**
	 * Puts a finished download in the library in place of the entry it was loaded for. Returns
	 * an error text when the file cannot be read as a track, else null.
	 */
	public static String playFromPath(String path, StoredRecord metadata) {
		if (library == null) {
			return null;
		}
		try {
			StoredRecord track = library.replaceTrack(metadata, new StoredRecord(recordPath(path)));
			if (currentSong == metadata) {
				currentSong = track;
			}
			return null;
		} catch (Exception e) {
			Application.reportFailure(5304, e, path);
			return Application.getString("playlist.err.containerCorrupt") + " " + path;
		}
	}

	/** The path as the library's records carry it: with a leading "//", as the file scan gives it. */
	private static String recordPath(String path) {
		return path.startsWith("//") ? path : "//" + path;
	}

	/** Rebuilds the lists from the library, for example after files changed while paused. */
	public static void reloadPlaylists() {
		if (library != null) {
			library.refreshAll();
		}
	}

	/**
	 * A playlist name must not be empty nor the name of another playlist; otherwise a message
	 * says so and false is returned.
	 */
	public static boolean validateName(String name, String titleKey, Stack history, CommandListener2 listener) {
		String error = null;
		if (name == null || name.trim().length() == 0) {
			error = "pl.err.noName";
		} else if (library != null && library.findPlaylist(name.trim()) != null) {
			error = "pl.err.nameExists";
		}
		if (error == null) {
			return true;
		}
		AbstractMidpScreen screen = AbstractMidpScreen.getInstance();
		screen.postMessage(Application.getString(titleKey), Application.getString(error), backCmd, null, listener);
		history.push(screen.displayable);
		return false;
	}

	// -- pages --

	private void showPage(Displayable page, boolean clear) {
		AbstractMidpScreen screen = AbstractMidpScreen.getInstance();
		if (clear) {
			history.removeAllElements();
		}
		screen.showDisplayable(page);
		history.push(page);
	}

	private void showMessage(String title, String text, Object left, Object right) {
		AbstractMidpScreen screen = AbstractMidpScreen.getInstance();
		screen.postMessage(title, text, left, right, this);
		history.push(screen.displayable);
	}

	/** Shows the screen on top of the history again, or the home screen. */
	public final void refreshCurrentPage() {
		if (history.isEmpty()) {
			showHome();
			return;
		}
		Object top = history.peek();
		if (top instanceof PlaylistScreen) {
			((PlaylistScreen) top).reloadTrack(currentSong);
		}
		AbstractMidpScreen.getInstance().showDisplayable((Displayable) top);
	}

	private void goBack() {
		if (!history.isEmpty()) {
			history.pop();
		}
		// a list shown again keeps the row that was chosen on it
		if (!history.isEmpty() && history.peek() instanceof PlaylistScreen) {
			PlaylistScreen page = (PlaylistScreen) history.peek();
			page.reloadTrack(page.getItem());
			AbstractMidpScreen.getInstance().showDisplayable(page);
			return;
		}
		refreshCurrentPage();
	}

	/** The wheel page where the skin has one, else the list of lists. */
	public final void showHome() {
		history.removeAllElements();
		AbstractMidpScreen screen = AbstractMidpScreen.getInstance();
		if (screen.isBusy()) {
			screen.onCommand(this);
			history.push(screen.displayable);
		} else {
			showRootList();
		}
	}

	public void showRootList() {
		if (library == null) {
			return;
		}
		library.refreshItems();
		PlaylistScreen page = (PlaylistScreen) AbstractMidpScreen.getInstance().getResource("pageHelp.rootList");
		page.onOpen(Application.getString("pl.ti.rootList"), this, library, null, homeCommand, null, null);
		AbstractMidpScreen.getInstance().onStatus(page, null);
		showPage(page, true);
	}

	private void openList(SettingItem node) {
		if (node == null) {
			return;
		}
		PlaylistScreen page = (PlaylistScreen) AbstractMidpScreen.getInstance().getResource("pageHelp.tracks");
		// all tracks open with a search bar: typing filters the list
		page.onOpen(node.getDisplayText(), this, node, currentSong, backCmd, null, node.order == 1 ? "" : null);
		AbstractMidpScreen.getInstance().onStatus(page, null);
		showPage(page, false);
	}

	public final void showNoTracks() {
		showNoTracksMessage("pl.ti.rootList");
	}

	public void showNoTracksMessage(String titleKey) {
		history.removeAllElements();
		showMessage(Application.getString(titleKey), Application.getString("err.noTracks"), homeCommand, null);
	}

	public void showSettings() {
		Application app = Application.getInstance();
		PlayerOptionsPage page = new PlayerOptionsPage(this, library.showPlaylists, library.showNewTracks,
				Playlist.isRandom(), playbackMode, null, app.getLanguages(), app.getLanguage(), true,
				"pageHelp.settings");
		AbstractMidpScreen.getInstance().onStatus(page, null);
		showPage(page, true);
	}

	/** Takes over the choices of the settings page on top of the history. */
	public final void applySettings() throws Exception {
		Displayable shown = AbstractMidpScreen.getInstance().displayable;
		if (!(shown instanceof PlayerOptionsPage)) {
			return;
		}
		PlayerOptionsPage page = (PlayerOptionsPage) shown;
		Preferences config = Application.getInstance().config;
		library.showPlaylists = page.isShowArtists();
		library.showNewTracks = page.isShowNewTracks();
		config.setBoolean("showArtistList", library.showPlaylists);
		config.setBoolean("showNewTracksList", library.showNewTracks);
		Playlist.setRandom(page.isPlayRandom());
		// the page sets the font globals; they are kept for the next start (see BaseMidlet2.startup)
		if (page.isFontChanged()) {
			config.setBoolean("forceBoldFont", AbstractMidpScreen.forceBold);
			config.setInt("forcedFontSize", AbstractMidpScreen.fontSizeMode);
		}
		String language = page.getSelectedLanguage();
		if (language != null && !language.equals(Application.getInstance().getLanguage())) {
			config.saveLanguage(language);
		}
		library.refreshItems();
	}

	public void onSettingsDone() {
	}

	public void showAddTracks() {
		showPlayer();
	}

	public FileFilter getMediaPlayerControl() {
		return getFilter();
	}

	/** The progress view of a library scan; none here. */
	public ProgressListener showSyncScreen() {
		return null;
	}

	private void showPlayer() {
		if (currentSong == null) {
			if (library == null || library.library.items.length == 0) {
				showNoTracks();
			} else {
				showRootList();
			}
			return;
		}
		AbstractMidpScreen screen = AbstractMidpScreen.getInstance();
		if (player == null) {
			player = (PlayerScreen) screen.handleEvent(homeCommand, this);
			// the track was opened before this screen existed
			player.setPrefetching(false);
		}
		player.showTrack(currentSong, currentSong.getDisplayName(), currentSong.createSource(), this, true);
		player.startUpdateThread();
		showPage(player, true);
	}

	// -- list pages --

	/** A row was chosen: a list opens, a track is played. */
	public final void onItemSelected(PlaylistScreen page, StoredRecord item) {
		if (item == null) {
			return;
		}
		SettingItem source = page.getStatus();
		if (source == library) {
			SettingItem node = library.getNodeFor(item);
			if (node instanceof ShopLinkItem) {
				PlayerController.playDownloadButton();
			} else {
				openList(node);
			}
		} else if (source.order == 3) {
			openList(library.getSearchResults(item.artist));
		} else if (source.order == 8) {
			openList(library.getArtistNode(item.artist));
		} else if (source.order == 10) {
			Genre[] genres = item.getGenreEntries();
			if (genres != null && genres.length > 0) {
				openList(library.getAlbumNode(genres[0]));
			}
		} else if (source.order != 7) {
			playing = page.getState();
			// the error message stays in front when the track cannot be opened
			if (playSong(item)) {
				showPlayer();
			}
		}
	}

	/** The options menu of a list page. */
	public final Object[] createOptions(PlaylistScreen page, SettingItem state, StoredRecord item) {
		java.util.Vector options = new java.util.Vector();
		boolean root = page.getStatus() == library;
		if (root) {
			options.addElement(createPlaylistCmd);
			if (item instanceof PlaylistEntry) {
				options.addElement(editPlaylistCmd);
				options.addElement(renamePlaylistCmd);
				options.addElement(deletePlaylistCmd);
			}
			if (Application.getInstance().config.getBoolean("showHideTrackCmd", false)) {
				options.addElement(hideTracksCmd);
			}
		} else if (item != null && item.kind != 3 && item.kind != 8 && item.kind != 10) {
			options.addElement(playCmd);
			options.addElement(trackInfoCmd);
			if (library.playlists.length > 0) {
				options.addElement(addToPlaylistCmd);
			}
			if (state instanceof Playlist2) {
				options.addElement(moveTrackCmd);
			}
			options.addElement(deleteTrackCmd);
			options.addElement(Command2.sortTitleCmd);
			options.addElement(Command2.sortArtistCmd);
			options.addElement(Command2.randomOptionCmd);
		}
		if (currentSong != null) {
			options.addElement(Command2.playerPlayCmd);
		}
		options.addElement(syncCmd);
		options.addElement(Command2.settingsCmd);
		options.addElement(homeCommand);
		options.addElement(Command2.pageHelpCmd);
		Object[] list = new Object[options.size()];
		options.copyInto(list);
		return list;
	}

	private PlaylistScreen topList() {
		for (int i = history.size() - 1; i >= 0; i--) {
			if (history.elementAt(i) instanceof PlaylistScreen) {
				return (PlaylistScreen) history.elementAt(i);
			}
		}
		return null;
	}

	/** A page for ticking tracks; selectDoneCmd takes the ticks. */
	private void openSelection(String title, StoredRecord[] tracks, boolean[] flags) {
		selectable = tracks;
		SettingItem list = new SettingItem(title, false, 13);
		list.items = tracks;
		PlaylistScreen page = (PlaylistScreen) AbstractMidpScreen.getInstance().getResource("pageHelp.select");
		page.setBusy(true);
		page.onOpen(title, this, list, null, backCmd, selectDoneCmd, null);
		page.onFlags(flags);
		AbstractMidpScreen.getInstance().onStatus(page, null);
		showPage(page, false);
	}

	private void askName(String title, String name, Object okCommand) {
		MessagePage prompt = new MessagePage(this, title, Application.getString("pl.enterPLname"), name, backCmd, okCommand);
		showPage(prompt, false);
	}

	private void handleListCommand(Object command, PlaylistScreen page) throws Exception {
		StoredRecord item = page.getItem();
		SettingItem state = page.getState();
		if (command == playCmd) {
			onItemSelected(page, item);
		} else if (command == trackInfoCmd) {
			showMessage(item.getDisplayName(), new TrackInfoFormatter().format(item), backCmd, null);
		} else if (command == Command2.sortTitleCmd || command == Command2.sortArtistCmd || command == Command2.randomOptionCmd) {
			page.getStatus().applyMode(command == Command2.sortTitleCmd ? 1 : command == Command2.sortArtistCmd ? 2 : 3);
			page.onState(page.getStatus());
			AbstractMidpScreen.getInstance().showDisplayable(page);
		} else if (command == moveTrackCmd) {
			page.refresh();
			AbstractMidpScreen.getInstance().showDisplayable(page);
		} else if (command == deleteTrackCmd) {
			editedTrack = item;
			showMessage(item.getDisplayName(), Application.getString("pl.deleteTrack"), backCmd, deleteYesCmd);
		} else if (command == addToPlaylistCmd) {
			editedTrack = item;
			SettingItem lists = new SettingItem("pl.ti.rootList", true, 2);
			StoredRecord[] entries = new StoredRecord[library.playlists.length];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new PlaylistEntry(library.playlists[i]);
			}
			lists.items = entries;
			PlaylistScreen picker = (PlaylistScreen) AbstractMidpScreen.getInstance().getResource("pageHelp.rootList");
			picker.setBusy(false);
			picker.onOpen(Application.getString("shop.plAddEx"), this, lists, null, backCmd, selectDoneCmd, null);
			showPage(picker, false);
		} else if (command == createPlaylistCmd) {
			askName(Application.getString("pl.ti.enterPLname"), "", createOkCmd);
		} else if (item instanceof PlaylistEntry) {
			editedEntry = (PlaylistEntry) item;
			editedPlaylist = editedEntry.playlist;
			if (command == renamePlaylistCmd) {
				askName(Application.getString("pl.ti.enterPLname"), editedPlaylist.getName(), renameOkCmd);
			} else if (command == deletePlaylistCmd) {
				editedTrack = null;
				showMessage(editedPlaylist.getName(), Application.getString("pl.deletePlaylist"), backCmd, deleteYesCmd);
			} else if (command == editPlaylistCmd) {
				StoredRecord[] all = library.getAllTracks().items;
				boolean[] flags = new boolean[all.length];
				for (int i = 0; i < all.length; i++) {
					flags[i] = editedPlaylist.indexOf(all[i]) != -1;
				}
				openSelection(editedPlaylist.getName(), all, flags);
			}
		} else if (command == hideTracksCmd) {
			editedPlaylist = null;
			StoredRecord[] all = library.library.items;
			openSelection(Application.getString("pl.cmd.hide"), all, library.trackFilter.getHiddenFlags(all));
		} else {
			super.onCommand(command);
		}
	}

	/** The answer of a selection page, name prompt or question on top of the history. */
	private void handleAnswer(Object command) throws Exception {
		Object top = history.peek();
		if (command == selectDoneCmd && top instanceof PlaylistScreen) {
			PlaylistScreen page = (PlaylistScreen) top;
			// the playlist picker is a selection page too: its rows are the playlists
			if (page.getItem() instanceof PlaylistEntry) {
				library.addTracksToPlaylist(((PlaylistEntry) page.getItem()).playlist, new StoredRecord[] { editedTrack });
			} else if (page.isActive()) {
				if (editedPlaylist != null) {
					library.setPlaylistSelection(editedPlaylist, selectable, page.getFlags());
					// A swap of tracks keeps the count, which setPlaylistSelection does not save.
					editedPlaylist.save();
					library.refreshAll();
				} else {
					library.applyFilter(selectable, page.getFlags());
				}
			}
			goBack();
		} else if ((command == createOkCmd || command == renameOkCmd) && top instanceof MessagePage) {
			String name = ((MessagePage) top).getText();
			if (!validateName(name, "pl.ti.enterPLname", history, this)) {
				return;
			}
			if (command == createOkCmd) {
				library.createPlaylist(name.trim(), new StoredRecord[0]);
			} else {
				library.renamePlaylist(editedEntry, name.trim());
			}
			goBack();
		} else if (command == deleteYesCmd) {
			if (editedTrack != null) {
				if (editedTrack == currentSong) {
					closePlayer();
					currentSong = null;
				}
				Application.getInstance().createSource(editedTrack.source).isReadOnly();
				// the file is gone: the track leaves every playlist as well as the library
				library.removeTracks(new StoredRecord[] { editedTrack });
			} else {
				library.removePlaylist(editedPlaylist);
			}
			goBack();
		}
	}

	// -- commands --

	public void handleCommand(Object command) throws Throwable {
		Displayable shown = AbstractMidpScreen.getInstance().displayable;
		if (command == Command2.emptyCmd || command == Command2.backToWheelPageCmd) {
			showPlayer();
		} else if (command == homeCommand || command == Command2.backToWheelHomeCmd) {
			showHome();
		} else if (command == rootCmd || command == browseCmd || command == menuCommand
				|| command == playlistCommand || command == Command2.myTracksCmd) {
			if (library != null && library.library.items.length == 0) {
				showNoTracks();
			} else {
				showRootList();
			}
		} else if (command == Command2.optionsBackCmd) {
			// the player's options menu is not in the history: the page under it is shown again
			refreshCurrentPage();
		} else if (command == backCmd || command == Command2.msgOkCmd) {
			goBack();
		} else if (command == Command2.settingsCmd) {
			showSettings();
		} else if (command == playbackMode) {
			applySettings();
			showHome();
		} else if (command == optionsDoneCmd) {
			applySettings();
		} else if (command == syncCmd) {
			rescanFiles();
		} else if (command == addTracksCmd || command == Command2.downloadTracksCmd
				|| command == Command2.lwShopCmd || command == Command2.renewSubscriptionCmd) {
			PlayerController.playDownloadButton();
		} else if (command == Command2.shazamCmd) {
			onSettingsDone();
		} else if (command == Command2.versionCmd) {
			showMessage(Application.getString("version.title"), Version.getVersionString(), backCmd, null);
		} else if (command == Command2.showSubscriptionCmd) {
			SubscriptionStatusPage page = new SubscriptionStatusPage(this, null);
			page.addCommand(backCmd, true); // the page shows no command bar; its back key leaves it
			AbstractMidpScreen.getInstance().onStatus(page, null);
			showPage(page, false);
		} else if (command == Command2.pageHelpCmd) {
			// chosen in an options menu: the help of the page under the menu
			Object page = shown instanceof OptionsScreen ? ((OptionsScreen) shown).value : shown;
			String key = page instanceof Page ? ((Page) page).helpKey
					: page instanceof WheelPlayerScreen ? "pageHelp.wheelPage" : null;
			if (key != null && Application.hasKey(key)) {
				showMessage(Application.getString("pageHelp.cmd"), Application.getString(key), backCmd, null);
			}
		} else if (command == selectDoneCmd || command == createOkCmd || command == renameOkCmd || command == deleteYesCmd) {
			handleAnswer(command);
		} else if (command instanceof BrowseEvent) {
			// a server or link (the home page's shop button): a shop session opens it
			PlayerController.current().enqueueAndPlay((BrowseEvent) command);
		} else if (!handlePlayerCommand(command)) {
			PlaylistScreen page = topList();
			if (page != null) {
				handleListCommand(command, page);
			} else {
				super.onCommand(command);
			}
		}
	}

	// -- playback --

	private boolean handlePlayerCommand(Object command) {
		MediaPlayback playback = MediaPlayback.getInstance();
		if (command == Command2.playerPlayCmd || command == resumeCommand) {
			if (playback.getState() == 3) {
				playback.play();
			} else if (currentSong != null && !playSong(currentSong)) {
				return true;
			}
			if (command == Command2.playerPlayCmd) {
				showPlayer();
			}
		} else if (command == Command2.pauseCmd) {
			playback.pause();
		} else if (command == Command2.stopCmd) {
			closePlayer();
		} else if (command == Command2.nextSongCmd || command == Command2.previousSongCmd) {
			if (playing != null && currentSong != null) {
				StoredRecord next = command == Command2.nextSongCmd ? playing.nextTrack(currentSong, true, true)
						: playing.previousTrack(currentSong, true, true);
				if (next != null) {
					playSong(next);
					showTrack();
				}
			}
		} else if (command == Command2.emptyCmd2) {
			// "previous" after the first seconds of a track: the track starts again
			try {
				playback.setMediaTime(0);
			} catch (Exception e) {
				Application.reportException(5307, e);
			}
		} else if (command == Command2.volumePlusCmd) {
			playback.seekForward();
		} else if (command == Command2.volumeMinusCmd) {
			playback.seekBackward();
		} else if (command == Command2.repeatOnCmd || command == Command2.repeatOffCmd) {
			Playlist.setRepeat(command == Command2.repeatOnCmd);
			refreshCurrentPage();
		} else if (command == Command2.randomOnCmd || command == Command2.randomOffCmd) {
			Playlist.setRandom(command == Command2.randomOnCmd);
			refreshCurrentPage();
		} else {
			return false;
		}
		return true;
	}

	private void showTrack() {
		if (player != null && currentSong != null) {
			player.showTrack(currentSong, currentSong.getDisplayName(), currentSong.createSource(), this, true);
		}
	}

	private void closePlayer() {
		MediaPlayback.getInstance().close();
		if (drmPlayer != null) {
			drmPlayer.release();
			drmPlayer = null;
		}
	}

	/** Plays the track from the start; protected tracks go through their licence. False when it cannot be opened. */
	public final boolean playSong(StoredRecord track) {
		closePlayer();
		currentSong = track;
		if (playing == null && library != null) {
			playing = library.getAllTracks();
		}
		// the player screen takes no commands while the track opens
		if (player != null) {
			player.setPrefetching(true);
		}
		try {
			ResourceStore file = Application.getInstance().createSource(track.source);
			if (track.hasLicense()) {
				drmPlayer = new MediaPlayer(track);
				drmPlayer.createPlayer(file, track.source, this, 0, track.mimeType);
			} else {
				InputStream in = file.openInput();
				MediaPlayback.getInstance().open(in, track.mimeType, this, -1);
			}
			MediaPlayback.getInstance().play();
			PlaylistCache.getInstance().add(track);
			return true;
		} catch (Exception e) {
			Application.reportFailure(5305, e, track.source);
			closePlayer();
			showMessage(Application.getString("err.title.preview"), CodecUtil.errorMessage(e, 5305), backCmd, null);
			return false;
		} finally {
			if (player != null) {
				player.setPrefetching(false);
			}
		}
	}

	public void playerUpdate(Player source, String event, Object data) {
		if (event == PlayerListener.END_OF_MEDIA && playing != null && currentSong != null) {
			StoredRecord next = playing.nextTrack(currentSong, false, true);
			if (next != null) {
				playSong(next);
				showTrack();
			}
		} else if (event == PlayerListener.ERROR) {
			Application.reportMessage(5306, "" + data);
		}
	}
}
