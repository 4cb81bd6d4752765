import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.control.VideoControl;

import org.junit.Test;

/** The music library's playlists and the phone's player under it. */
public class LibraryPlayerTest {

    /** Reordering a playlist moves the chosen track, at most to either end. */
    @Test
    public void playlistTrackMovesAndStopsAtTheEnds() {
        Playlist2 list = new Playlist2("Mix");
        StoredRecord a = new StoredRecord("", "", "", "a");
        StoredRecord b = new StoredRecord("", "", "", "b");
        StoredRecord c = new StoredRecord("", "", "", "c");
        list.applySelection(new StoredRecord[] {a, b, c}, new boolean[] {true, true, true});
        assertEquals(2, list.sortRange(0, 5));
        assertEquals(b, list.items[0]);
        assertEquals(a, list.items[2]);
        assertEquals(-1, list.sortRange(1, -1));
        assertEquals(c, list.items[0]);
    }

    /** In random play, "next" from a track that is not in the list, with no other track to play, gives none. */
    @Test
    public void randomNextOfAnUnlistedTrackWithNoneToPlayIsNone() {
        TestHost.install(true);
        PreferencesTest.start();
        Playlist.setRandom(true);
        Playlist list = new Playlist();
        list.items = new StoredRecord[] {new StoredRecord("", "", "", "a"), new StoredRecord("", "", "", "b")};
        assertNull(list.nextTrack(new StoredRecord("", "", "", "c"), true, true));
    }

    // -- the jukebox of the started MIDlet, over the phone's music folder --

    private Digicont midlet;
    private File music;

    /** Starts Digicont over a music folder holding MusicFiles' tracks and waits for the library. */
    private PlaylistScreen2 startWithMusic() throws Exception {
        TestHost.install(true);
        TestHost.installDisplay();
        music = new File(TestHost.installFiles(), "music");
        MusicFiles.main(new String[] {music.getPath()});
        PlaylistScreen2.library = null;
        PlaylistScreen2.currentSong = null;
        if (Application.getInstance() != null) {
            PlaylistCache.getInstance().clear();
        }
        System.setProperty("IMSI", "001010123456789"); // the phone's identity, as run.sh gives it
        midlet = StartTest.startAccepted();
        // the rest of the start, as BaseMidlet.run does it: the jukebox session with its library
        final org.microemu.MIDletContext context = org.microemu.MIDletBridge.getMIDletContext(midlet);
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        new Thread() {
            public void run() {
                org.microemu.MIDletBridge.setThreadMIDletContext(context);
                PlayerController.current().finish();
            }
        }.start();
        for (int i = 0; i < 300 && (PlaylistScreen2.library == null || PlaylistScreen2.library.library.items.length < 5); i++) {
            Thread.sleep(100);
        }
        assertEquals(5, PlaylistScreen2.library.library.items.length);
        StartTest.waitFor(midlet, WheelPlayerScreen.class);
        return PlaylistScreen2.getInstance();
    }

    private PlaylistScreen shownList() {
        return (PlaylistScreen) AbstractMidpScreen.getInstance().displayable;
    }

    /** Chooses the row of the list shown whose text starts with the label. */
    private PlaylistScreen choose(PlaylistScreen2 session, String label) {
        PlaylistScreen page = shownList();
        StoredRecord[] rows = page.getState().items;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].getDisplayName().startsWith(label)) {
                session.onItemSelected(page, rows[i]);
                return shownList();
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String[] names(PlaylistScreen page) {
        StoredRecord[] rows = page.getState().items;
        String[] names = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            names[i] = rows[i].title;
        }
        java.util.Arrays.sort(names);
        return names;
    }

    /** Runs the command of the options menu of the list shown that has this text key. */
    private void option(PlaylistScreen2 session, String key, StoredRecord item) {
        PlaylistScreen page = shownList();
        Object[] options = session.createOptions(page, page.getState(), item);
        for (int i = 0; i < options.length; i++) {
            if (key.equals(Command2.keyOf(options[i]))) {
                page.onCommand(options[i]);
                return;
            }
        }
        throw new AssertionError("no option " + key);
    }

    private void type(int[] keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            StartTest.press(midlet, keys[i]);
        }
    }

    /** The scan keeps its tracks in sdcdata.dat; the next start reads them from there, "Update library" reads the files. */
    @Test
    public void libraryIsTakenFromItsCacheUntilUpdated() throws Exception {
        PlaylistScreen2 session = startWithMusic();
        assertTrue(new File(music, "sdcdata.dat").length() > 0);
        // the file of "Low Tide" now holds the tags of "Morning Light"
        FileOutputStream out = new FileOutputStream(new File(music, MusicFiles.fileName(2)));
        out.write(MusicFiles.wave(0));
        out.close();

        PlaylistCache.getInstance().clear();
        Config next = new Config();
        next.loadLibrary(PlaylistScreen2.getFilter(), null, false);
        assertTrue(Playlist.findIn("//root1/music/" + MusicFiles.fileName(2), next.library.items).title.equals("Low Tide"));

        session.onCommand(PlaylistScreen2.syncCmd);
        StoredRecord track = null;
        for (int i = 0; i < 50 && (track == null || !track.title.equals("Morning Light")); i++) {
            Thread.sleep(100);
            track = Playlist.findIn("//root1/music/" + MusicFiles.fileName(2), PlaylistScreen2.library.library.items);
        }
        assertEquals("Morning Light", track.title);
    }

    /** Artists, albums, genres and new tracks open as lists of their tracks. */
    @Test
    public void browseListsOpenTheirTracks() throws Exception {
        PlaylistScreen2 session = startWithMusic();
        PlaylistScreen2.library.showPlaylists = true;
        PlaylistScreen2.library.showNewTracks = true;
        session.onCommand(PlaylistScreen2.rootCmd);
        choose(session, "Artists");
        assertEquals("[Low Tide, Night Bus]", java.util.Arrays.asList(names(choose(session, "Coastline"))).toString());
        session.onCommand(PlaylistScreen2.rootCmd);
        choose(session, "Albums");
        PlaylistScreen album = choose(session, "First Steps");
        assertEquals("Morning Light", album.getState().items[0].title);
        assertEquals("Second Wind", album.getState().items[1].title);
        session.onCommand(PlaylistScreen2.rootCmd);
        choose(session, "Genres");
        assertEquals("[Low Tide, Night Bus]", java.util.Arrays.asList(names(choose(session, "Jazz"))).toString());
        session.onCommand(PlaylistScreen2.rootCmd);
        assertEquals(5, choose(session, "New tracks").getState().items.length);
    }

    /** Letters typed on "My tracks" keep the tracks whose names hold them. */
    @Test
    public void searchFiltersMyTracks() throws Exception {
        PlaylistScreen2 session = startWithMusic();
        session.onCommand(PlaylistScreen2.rootCmd);
        choose(session, "My tracks");
        type(new int[] {Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4});
        assertEquals("[Low Tide]", java.util.Arrays.asList(names(shownList())).toString());
    }

    /** A new playlist gets tracks, is renamed, loses a track and is deleted, its file with it. */
    @Test
    public void playlistIsMadeEditedAndDeleted() throws Exception {
        PlaylistScreen2 session = startWithMusic();
        session.onCommand(PlaylistScreen2.rootCmd);
        option(session, "shop.plCreate", null);
        type(new int[] {Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM9, Canvas.KEY_NUM9, -5});
        Playlist2 mix = PlaylistScreen2.library.findPlaylist("mix");
        assertNotNull(mix);
        StoredRecord entry = PlaylistScreen2.library.items[0];

        // ticks for the first two tracks, then the first untick
        session.onCommand(PlaylistScreen2.rootCmd);
        option(session, "pl.cmd.edit", entry);
        shownList().onFlags(new boolean[] {true, true, false, false, false});
        shownList().onSelect();
        System.out.println("DBG after " + PlaylistScreen2.library.findPlaylist("mix").items.length + " " + shownList());
        assertEquals(2, mix.items.length);
        option(session, "pl.cmd.edit", PlaylistScreen2.library.items[0]);
        shownList().onFlags(new boolean[] {false, true, false, false, false});
        shownList().onSelect();
        assertEquals(1, mix.items.length);

        option(session, "pl.cmd.rename", PlaylistScreen2.library.items[0]);
        type(new int[] {Canvas.KEY_NUM2, -5});
        assertEquals("mixa", mix.getName());
        File file = new File(music, "mix.playlist");
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").startsWith("mixa\n"));

        option(session, "pl.cmd.delete", PlaylistScreen2.library.items[0]);
        StartTest.press(midlet, -6);
        assertEquals(0, PlaylistScreen2.library.playlists.length);
        assertTrue(!file.exists());
    }

    /** "Add to playlist" in a track's options puts the track in the playlist picked, after a choice of tracks too. */
    @Test
    public void trackIsAddedToThePlaylistPicked() throws Exception {
        PlaylistScreen2 session = startWithMusic();
        PlaylistScreen2.library.createPlaylist("mix", new StoredRecord[0]);
        Playlist2 mix = PlaylistScreen2.library.findPlaylist("mix");
        session.onCommand(PlaylistScreen2.rootCmd);
        option(session, "pl.cmd.edit", PlaylistScreen2.library.items[0]);
        shownList().onFlags(new boolean[] {false, false, false, false, true});
        shownList().onSelect();
        assertEquals(1, mix.items.length);

        session.onCommand(PlaylistScreen2.rootCmd);
        choose(session, "My tracks");
        StoredRecord track = shownList().getItem();
        option(session, "shop.plAdd", track);
        shownList().onSelect();
        assertEquals(2, mix.items.length);
        assertEquals(track, mix.items[1]);
        String file = new String(java.nio.file.Files.readAllBytes(new File(music, "mix.playlist").toPath()), "UTF-8");
        assertTrue(file.endsWith("\n" + track.source + "\n"));
    }

    /** Plays the row of the list shown whose text starts with the label. */
    private void play(PlaylistScreen2 session, String label) throws InterruptedException {
        PlaylistScreen page = shownList();
        StoredRecord[] rows = page.getState().items;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].getDisplayName().startsWith(label)) {
                session.onItemSelected(page, rows[i]);
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The player pauses on its fire key, skips both ways, and goes on with the next track at the end (needs a sound device). */
    @Test
    public void playerPausesSkipsAndGoesOnAtTheEnd() throws Exception {
        PlaylistScreen2 session = startWithMusic();
        session.onCommand(PlaylistScreen2.rootCmd);
        choose(session, "My tracks");
        play(session, "Anna Berg - Morning");
        MediaPlayback playback = MediaPlayback.getInstance();
        assertTrue(AbstractMidpScreen.getInstance().displayable instanceof PlayerScreen);
        assertEquals(2, playback.getState());
        StartTest.press(midlet, -5);
        assertEquals(3, playback.getState());
        Thread.sleep(500); // the player's buttons follow the state at its next tick
        StartTest.press(midlet, -5);
        assertEquals(2, playback.getState());

        // "Update library" makes every record anew; skipping goes on from the track playing
        StoredRecord before = PlaylistScreen2.currentSong;
        session.onCommand(PlaylistScreen2.syncCmd);
        for (int i = 0; i < 50 && PlaylistScreen2.currentSong == before; i++) {
            Thread.sleep(100);
        }
        session.onCommand(Command2.nextSongCmd);
        assertEquals("Second Wind", PlaylistScreen2.currentSong.title);
        session.onCommand(Command2.previousSongCmd);
        assertEquals("Morning Light", PlaylistScreen2.currentSong.title);

        playback.setMediaTime(playback.getDuration() - 200000);
        for (int i = 0; i < 30 && PlaylistScreen2.currentSong.title.equals("Morning Light"); i++) {
            Thread.sleep(100);
        }
        assertEquals("Second Wind", PlaylistScreen2.currentSong.title);
        for (int i = 0; i < 20 && playback.getState() != 2; i++) {
            Thread.sleep(100); // the next track is being opened
        }
        assertEquals(2, playback.getState());

        // a track whose file went away after the scan: its error message stays in front
        assertTrue(new File(music, MusicFiles.fileName(2)).delete());
        session.onCommand(PlaylistScreen2.rootCmd);
        choose(session, "My tracks");
        play(session, "Coastline - Low");
        assertEquals(LabeledScreen.class, AbstractMidpScreen.getInstance().displayable.getClass());
        session.onCommand(Command2.stopCmd);
    }

    /** A video file opens in the video screen, its picture placed under the header. */
    @Test
    public void videoOpensInTheVideoScreen() throws Exception {
        PlaylistScreen2 session = startWithMusic();
        session.onCommand(PlaylistScreen2.rootCmd);
        choose(session, "My tracks");
        play(session, "clip");
        assertTrue(AbstractMidpScreen.getInstance().displayable instanceof VideoPlayerScreen);
        VideoControl video = (VideoControl) MediaPlayback.getInstance().getVideoControl();
        assertEquals(176, video.getDisplayWidth());
        assertTrue(video.getDisplayY() > 0);
        assertEquals(6000000, MediaPlayback.getInstance().getDuration());
        session.onCommand(Command2.stopCmd);
    }
}
