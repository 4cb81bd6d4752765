import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.Test;

public class SkinConfigTest {

    /** The type at the start of a line picks the entry class; the fields follow in order. */
    @Test
    public void eachSkinTypeParses() {
        String[][] lines = {
            { "animation,2,/a.png,/b.png,100,0,4,3", "AnimationItem" },
            { "softkeyBar,smallFont,255,255,255,0,0,0,0,0,255", "RecordHeader2" },
            { "slider,8,0,160,6,0,0,0,255,0,0,null", "TagHeader" },
            { "mediaTime,8,0,0,0,0,smallFont,center", "ConfigRecord" },
            { "page,-,-,mediumFont,255,255,255,-,0,0,0,1,1,1,2,2,2,4,4,4,0,0,0,4,8,mediumBoldFont", "TextStyle" },
            { "progressBar,-,/p.png,150,8,8,0,1,1,1,2,2,2", "ProgressBarItem" },
            { "string,/player_bg.png", "ImageHolder" },
            { "pushButton,1,2,/n.png,/s.png,-1,-1,-1", "Settings" },
            { "scrollbar,4,1,0,0,0,255,255,255", "SkinSettings" },
            { "wheelPage,/bg.png,null,0,0,/w.png,1,2,/p.png,3,4,/a.png,5,6,/b.png,7,8,/c.png,9,10,/d.png,11,12,/bar.png", "RecordHeader" },
            { "graphical_title,/t.png,4,4,/a.png,/b.png,/c.png,/d.png,/e.png", "RecordEntry" },
            { "text,0,left,mediumFont,0,0,0,false", "TextStyle2" },
        };
        for (int i = 0; i < lines.length; i++) {
            ConfigItem item = ConfigItem.create(lines[i][0]);
            assertNotNull(lines[i][0], item);
            assertEquals(lines[i][1], item.getClass().getName());
        }
        AnimationItem anim = (AnimationItem) ConfigItem.create(lines[0][0]);
        assertEquals("/b.png", anim.frames[1]);
        assertEquals(100, anim.frameDelay);
        assertEquals(3, anim.offsetY);
        assertEquals("/player_bg.png", ((ImageHolder) ConfigItem.create(lines[6][0])).image);
    }

    /**
     * The shipped skin has an entry, of the class its caller casts to, for each name the screens
     * look up, and every image it names is a resource.
     */
    @Test
    public void shippedSkinServesEveryScreen() throws Exception {
        TestHost.install(true);
        PreferencesTest.start();
        SkinRegistry skins = SkinRegistry.getInstance();
        Hashtable lines = CodecUtil.loadProperties(getClass().getResourceAsStream("/skin.properties"));
        for (Enumeration e = lines.elements(); e.hasMoreElements();) {
            String[] fields = ((String) e.nextElement()).split(",");
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].endsWith(".png")) {
                    assertNotNull(fields[i], getClass().getResourceAsStream(fields[i]));
                }
            }
        }
        String[][] names = {
            { "SDAtitle", "RecordEntry" }, { "scrollbar", "SkinSettings" },
            { "softkeyBar.default", "RecordHeader2" }, { "wheelPage", "RecordHeader" },
            { "page.message", "TextStyle" }, { "page.options", "TextStyle" }, { "page.optionsG", "TextStyle" },
            { "page.playlist", "TextStyle" }, { "page.shop", "TextStyle" }, { "page.player", "TextStyle" },
            { "page.od.player", "TextStyle" }, { "player.image.background", "ImageHolder" },
            { "od.player.image.background", "ImageHolder" }, { "player.image.buttonBackground", "Settings" },
            { "player.image.previous", "Settings" }, { "player.image.next", "Settings" },
            { "player.image.Play", "Settings" }, { "player.image.Pause", "Settings" },
            { "shazam.image.Play", "Settings" }, { "shazam.image.Pause", "Settings" },
            { "player.slider", "TagHeader" }, { "od.player.slider", "TagHeader" },
            { "splash.slider", "TagHeader" }, { "od.splash.slider", "TagHeader" },
            { "player.mediaTime", "ConfigRecord" }, { "od.player.mediaTime", "ConfigRecord" },
            { "player.artist", "TextStyle2" }, { "player.title", "TextStyle2" }, { "player.album", "TextStyle2" },
            { "player.license", "TextStyle2" }, { "pl.player.namepos", "TextStyle2" },
            { "pl.player.artist", "TextStyle2" }, { "pl.player.title", "TextStyle2" },
            { "pl.player.album", "TextStyle2" }, { "od.player.artist", "TextStyle2" },
            { "od.player.title", "TextStyle2" }, { "od.player.album", "TextStyle2" },
            { "od.pl.player.namepos", "TextStyle2" }, { "od.pl.player.artist", "TextStyle2" },
            { "od.pl.player.title", "TextStyle2" }, { "od.pl.player.album", "TextStyle2" },
            { "streaming.progressBar", "ProgressBarItem" }, { "animation.gprs", "AnimationItem" },
        };
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i][0], names[i][1], skins.getSkin(names[i][0]).getClass().getName());
        }
        String[] icons = { "icon.shop", "icon.list.mytracks", "icon.list.playlist", "icon.list.artist",
            "icon.list.newtracks", "icon.list.pending", "icon.list.album", "icon.list.genre",
            "icon.list.mypaidtracks", "icon.playlist.half", "icon.playlist.play", "icon.playlist.nplay",
            "icon.playlist.drmSubscrVideo", "icon.playlist.drmSubscr", "icon.playlist.drmTrialVideo",
            "icon.playlist.drmTrial", "icon.playlist.drmVideo", "icon.playlist.drmTrack",
            "icon.playlist.video", "icon.playlist.default" };
        for (int i = 0; i < icons.length; i++) {
            assertTrue(icons[i], skins.getSkin(icons[i] + "_us") instanceof ImageHolder);
            assertTrue(icons[i], skins.getSkin(icons[i] + "_s") instanceof ImageHolder);
        }
        assertEquals(0x003399, ((TextStyle) skins.getSkin("page.message")).marginBottom);
    }
}
