/*
 * Top-level player screen that routes menu commands and manages the shared history stack inherited
 * from PlaylistScreen2. About and version either delegate or open the pending-downloads URL. Play
 * and settings map onto inherited commands. The options commands open a command list whose
 * callback pops that list from history before dispatching. The silent-sync command reloads the
 * library and keeps playback going. Settings, the no-tracks message and the sync dialog each
 * replace the history with the page they show.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class MainMenu extends PlaylistScreen2 {
	public static final Command2 cmdAbout = new Command2("wp.cmd_about");
	public static final Command2 cmdPlay = new Command2("wp.cmd_play");
	public static final Command2 cmdSettings = new Command2("wp.cmd_settings");
	private static final Command2 cmdOptions = new Command2("jukebox.cmd.options");
	/**
	 * Same text key as cmdOptions, but a separate object. Commands are compared by identity, so
	 * this one marks options opened from the settings page.
	 */
	private static final Command2 cmdOptionsAlt = new Command2("jukebox.cmd.options");
	public static final Command2 cmdSyncPlaylist = new Command2("dummy_syncPlaylistSilent");

	public final void onResume() {
		PlaylistScreen2.reloadPlaylists();
	}

	public final void onSettingsDone() {
		(new RecordScreen()).startRecording(this);
	}

	public final void showAddTracks() {
		// Drops a history that starts with the settings page before returning to the track list.
		if(super.history.size() > 0 && super.history.firstElement() instanceof PlayerOptionsPage) {
			super.history.removeAllElements();
		}

		try {
			this.handleCommand(Command2.emptyCmd);
		} catch (Throwable e) {
			// Failures are reported with an id instead of reaching the caller.
			Application.reportException(72341326, e);
		}

	}

	public final void handleCommand(Object command) throws Throwable {
		if(command != Command2.versionCmd && command != cmdAbout) {
			if(command == cmdPlay) {
				super.handleCommand(Command2.emptyCmd);
				return;
			}

			if(command == cmdSettings) {
				// Ignores the settings command while the settings page is already on screen.
				if(AbstractMidpScreen.getInstance().displayable instanceof PlayerOptionsPage) {
					return;
				}

				super.handleCommand(Command2.settingsCmd);
				return;
			}

			if(command == cmdOptions || command == cmdOptionsAlt) {
				// Options opened from the settings page apply the pending settings first.
				if(command == cmdOptionsAlt) {
					((PlaylistScreen2)this).applySettings();
				}

				Vector commands;
				WheelPlayerScreen.addDefaultCommands(commands = new Vector(), false);
				// Only the plain options menu offers the playlist command; both variants add page
				// help.
				if(command == cmdOptions) {
					commands.addElement(PlaylistScreen2.playlistCommand);
				}

				commands.addElement(Command2.pageHelpCmd);
				Object[] items = new Object[commands.size()];
				commands.copyInto(items);
				AbstractMidpScreen.getInstance().invokeCommand(Application.getString("jukebox.options.title"), items, this.createCallback());
				// Pushes the options list, so the callback can pop it again before dispatching a
				// choice.
				super.history.addElement(AbstractMidpScreen.getInstance().displayable);
				return;
			}

			if(command == cmdSyncPlaylist) {
				this.moveTrack(false);
				return;
			}

			super.handleCommand(command);
		} else if(getPendingDownloads() == null) {
			super.handleCommand(Command2.versionCmd);
		} else {
			AbstractMidpScreen.getInstance().onStatus(null, getTitleBarItem().url);
			this.showSelectTracks();
		}

	}

	private CommandListener2 createCallback() {
		return new CommandListener2() {
			private final MainMenu outer;

			{
				this.outer = MainMenu.this;
			}

			public final void onCommand(Object command) {
				if(command == Command2.optionsBackCmd) {
					((PlaylistScreen2)this.outer).onCommand(PlaylistScreen2.homeCommand);
				} else {
					// Both stack getters return the same history, so this removes its top entry,
					// the options list pushed when the menu opened.
					MainMenu.getHistoryStack(this.outer).removeElementAt(MainMenu.getNavigationStack(this.outer).size() - 1);
					((PlaylistScreen2)this.outer).onCommand(command);
				}

			}
		};
	}

	private static String getPendingDownloads() {
		return Application.getInstance().config.getString("server.pendingDownloads");
	}

	private void showSelectTracks() {
		String url = getPendingDownloads();
		// The app's version code is appended to the URL before it is prepared and enqueued as a
		// browse event.
		Connection2.prepare(url = ServerInfo.appendVersion(url, Version.getVersionCode()));
		BrowseEvent event = new BrowseEvent("wp.ico_about", true, url);
		PlayerController.current().enqueueAndPlay(event);
	}

	public final void showNoTracksMessage(String titleKey) {
		// Does nothing unless the playlist screen is active. Otherwise the message page becomes
		// the only history entry, with its own help key.
		if(PlaylistScreen2.isActive()) {
			String message = Application.getString("err.noTracks");
			AbstractMidpScreen.getInstance().postMessage(Application.getString(titleKey), message, PlaylistScreen2.homeCommand, cmdOptions, this);
			Page page;
			(page = (Page)AbstractMidpScreen.getInstance().displayable).helpKey = "pageHelp.noTracks";
			super.history.removeAllElements();
			super.history.addElement(page);
		}
	}

	public final void showRootList() {
		// An empty library shows the no-tracks page instead of the root list.
		if(((Playlist)PlaylistScreen2.library.library).items.length == 0) {
			((PlaylistScreen2)this).showNoTracks();
		} else {
			super.showRootList();
		}

	}

	public final void showSettings() {
		Application app;
		String[] languages = (app = Application.getInstance()).getLanguages();
		String language = app.getLanguage();
		// The page is built from the current library view flags, random mode, playback mode and
		// language list, and gets cmdOptionsAlt as its options command.
		PlayerOptionsPage page = new PlayerOptionsPage(this, PlaylistScreen2.library.showPlaylists, PlaylistScreen2.library.showNewTracks, Playlist.isRandom(), PlaylistScreen2.playbackMode, cmdOptionsAlt, languages, language, true, "pageHelp.settings");
		RecordEntry titleBar = (RecordEntry)SkinRegistry.getInstance().getSkin("SDAtitle");
		AbstractMidpScreen.getInstance().onStatus(page, titleBar.copyright);
		AbstractMidpScreen.getInstance().showDisplayable(page);
		super.history.removeAllElements();
		super.history.addElement(page);
	}

	public final FileFilter getMediaPlayerControl() {
		return PlaylistScreen2.getFilter();
	}

	private static RecordEntry getTitleBarItem() {
		return (RecordEntry)SkinRegistry.getInstance().getSkin("SDAtitle");
	}

	public final ProgressListener showSyncScreen() {
		SyncDialog dialog = new SyncDialog();
		AbstractMidpScreen.getInstance().onStatus(dialog, getTitleBarItem().description);
		AbstractMidpScreen.getInstance().showDisplayable((Displayable)dialog);
		return dialog;
	}

	private void moveTrack(boolean silent) {
		// Records whether the playback state equals 2 before closing the player, so playback can
		// resume after the reload.
		boolean wasPlaying = MediaPlayback.getInstance().getState() == 2;
		((BaseMidlet2)PlayerController.current()).clearPendingUrl();
		MediaPlayback.getInstance().close();
		// Reloads the library while keeping the current song, and stores the song the reload
		// returns.
		PlaylistScreen2.currentSong = PlaylistScreen2.library.reload(PlaylistScreen2.currentSong, this.getMediaPlayerControl(), null, silent);
		if(wasPlaying) {
			((PlaylistScreen2)this).onCommand(PlaylistScreen2.resumeCommand);
		}

	}

	public static Stack getNavigationStack(MainMenu menu) {
		return ((PlaylistScreen2)menu).history;
	}

	public static Stack getHistoryStack(MainMenu menu) {
		return ((PlaylistScreen2)menu).history;
	}
}
