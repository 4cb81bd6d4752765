import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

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

    /** A video file plays for the duration its header gives, pauses where it was, then ends. */
    @Test
    public void videoPausesAndReachesTheEnd() throws Exception {
        Player player = Manager.createPlayer(new ByteArrayInputStream(MusicFiles.video(1)), "video/3gpp");
        final Vector events = new Vector();
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object data) {
                events.addElement(event);
            }
        });
        assertEquals(1000000, player.getDuration());
        assertNotNull(player.getControl("VideoControl"));
        player.start();
        Thread.sleep(300);
        player.stop();
        long paused = player.getMediaTime();
        assertTrue(paused >= 200000 && paused < 1000000);
        Thread.sleep(300);
        assertEquals(paused, player.getMediaTime());
        player.start();
        Thread.sleep(1200);
        assertEquals(Player.PREFETCHED, player.getState());
        assertEquals(PlayerListener.END_OF_MEDIA, events.lastElement());
        player.close();
    }

    /** A track pauses without ending (the host's player would close and report the end). */
    @Test
    public void trackPausesWithoutEnding() throws Exception {
        Player player = Manager.createPlayer(new ByteArrayInputStream(MusicFiles.wave(2)), "audio/x-wav");
        final Vector events = new Vector();
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object data) {
                events.addElement(event);
            }
        });
        assertEquals(6000000, player.getDuration());
        player.start();
        Thread.sleep(500);
        player.stop();
        Thread.sleep(300);
        assertEquals(Player.PREFETCHED, player.getState());
        assertTrue(player.getMediaTime() > 0);
        assertTrue(!events.contains(PlayerListener.END_OF_MEDIA));
        player.close();
    }
}
