import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract base for platform specific activity.
 */

public abstract class AbstractMidpScreen {
    private static AbstractMidpScreen instance;
    public MIDlet midlet;
    private static boolean hasKeyMap;
    private static int keyCodeSlot1;
    private static int keyCodeSlot2;
    private static int keyCodeSlot3;
    private static int keyCodeSlot4;
    private static int keyCodeSlot5;
    private static int keyCodeSlot6;
    private static int width;
    private static int height;
    private static Hashtable[] keyMaps = null;
    private static int mapIndex = 0;
    private static boolean numbersMode;
    private static boolean boldFontAllowed = true;
    public static int clearKey = Canvas.KEY_STAR;
    public static int poundKey = Canvas.KEY_POUND;

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public static AbstractMidpScreen getInstance() {
        return instance;
    }

    public final void install(AbstractMidpScreen instance2) {
        instance = instance2;

        ContentTypes.setVideoSupported(hasVideoControl());

        boldFontAllowed = (Application.getInstance()).config.getBoolean("boldFontAllowed", true);
    }

    public Displayable displayable;
    private int backlightSeconds = -1;

    public abstract DownloadListener createEntry(InputListener item, String id, String type, String value, boolean hasLabel, boolean choiceSource);

    public abstract void showDisplayable(Displayable d);

    public abstract Object handleEvent(Object source, CommandListener2 listener);

    public abstract Playlist getModel();

    /**
     * Formats a number of seconds as m:ss, mm:ss or h:mm:ss.
     */
    public static String formatTime(int time) {
        int seconds = time;
        int ss1 = seconds % 10;
        seconds /= 10;
        int ss2 = seconds % 6;
        seconds /= 6;
        int mm1 = seconds % 10;
        seconds /= 10;
        int hh1 = seconds % 6;
        seconds /= 6;
        int hh2 = seconds;
        StringBuffer buf = new StringBuffer();
        if (hh2 > 0) {
            buf.append(hh2).append(':').append(hh1).append(mm1).append(':').append(ss2).append(ss1);
        } else {
            if (hh1 > 0) {
                buf.append(hh1).append(mm1).append(':').append(ss2).append(ss1);
            } else {
                buf.append(mm1).append(':').append(ss2).append(ss1);
            }
        }
        return buf.toString();
    }

    public abstract void invokeCommand(String name, Object[] params, CommandListener2 listener);

    public abstract void postMessage(String method, String displayable, Object source, Object param, CommandListener2 resultHandler);

    public final Font getFont(String variant) {
        int savedFontMode = fontSizeMode;
        boolean boldForce = forceBold;
        fontSizeMode = 0;
        forceBold = false;
        Font font = createFont(variant);
        fontSizeMode = savedFontMode;
        forceBold = boldForce;
        return font;
    }

    public static Font createFont(String variant) {
        int style = 0;
        if (forceBold || variant.endsWith("BoldFont")) {
            style = 1;
        }
        int size = 0;
        if (fontSizeMode == 8 || variant.startsWith("small")) {
            size = 8;
        } else {
            if (fontSizeMode == 16 || variant.startsWith("large")) {
                size = 16;
            }
        }
        if (!boldFontAllowed) {
            style = 0;
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, style, size);
    }

    public static int fontSizeMode = 0;
    public static boolean forceBold = false;

    public static void setHighlight(boolean hasFocus) {
        Displayable d = getInstance().displayable;
        if (d instanceof Page) {
            ((Page) d).setActive(hasFocus);
        }
    }

    public static void setHighlightLocked(boolean locked) {
        Displayable d = getInstance().displayable;
        if (d instanceof Page) {
            ((Page) d).inputLocked = locked;
        }
    }

    public abstract void onCommand(CommandListener2 command);

    public abstract boolean isBusy();

    public abstract void onStatus(Object o, String status);

    public boolean paintOverlay(Canvas g, Graphics g2) {
        return false;
    }

    public final void flashBacklight2() {
        if (backlightSeconds > 0) {
            Display.getDisplay(midlet).flashBacklight(backlightSeconds * 1000);
        }
    }

    public boolean hasVideoControl() {
        try {
            Class.forName("javax.microedition.media.control.VideoControl");
            return true;
        } catch (Throwable t) {
            // class not present on this device
        }
        return false;
    }

    public boolean hasPointerEvents() {
        return false;
    }

    public void setFocusable(boolean b) {
    }

    public static Object getKeyAction(int keyCode) {
        if (hasKeyMap && keyCode != 0) {
            if (keyCode == keyCodeSlot1) {
                return Command2.previousSongCmd;
            }
            if (keyCode == keyCodeSlot2) {
                return Command2.playerPlayCmd;
            }
            if (keyCode == keyCodeSlot3) {
                return Command2.nextSongCmd;
            }
            if (keyCode == keyCodeSlot4) {
                return Command2.stopCmd;
            }
            if (keyCode == keyCodeSlot5) {
                return Command2.volumePlusCmd;
            }
            if (keyCode == keyCodeSlot6) {
                return Command2.volumeMinusCmd;
            }
        }
        return null;
    }

    public static void setKeyMap(int slot1, int slot2, int slot3, int slot4, int slot5, int slot6) {
        if ((slot1 == 0 || slot2 == 0 || slot3 == 0) && slot4 == 0 && (slot5 == 0 || slot6 == 0)) {
            hasKeyMap = false;
            return;
        }
        hasKeyMap = true;
        keyCodeSlot1 = slot1;
        keyCodeSlot2 = slot2;
        keyCodeSlot3 = slot3;
        keyCodeSlot4 = slot4;
        keyCodeSlot5 = slot5;
        keyCodeSlot6 = slot6;
    }

    public static void setSpecialKeys(int clearKey, int poundKey) {
        AbstractMidpScreen.clearKey = clearKey;
        AbstractMidpScreen.poundKey = poundKey;
    }

    public static int getPoundKey() {
        return poundKey;
    }

    private static void loadKeyMaps() {
        if (keyMaps == null) {
            Preferences prefs = (Application.getInstance()).config;
            String keyMap = prefs.getString("key.map");
            if (keyMap != null && keyMap.startsWith("multimode")) {
                try {
                    DelimitedReader r = new DelimitedReader(keyMap, ' ');
                    r.readField();
                    int number = 0;
                    if (r.hasNext()) {
                        number = Integer.parseInt(r.readField());
                    }
                    keyMaps = new Hashtable[number];
                    int index = 0;
                    while (r.hasNext()) {
                        String name = r.readField();
                        keyMaps[index] = buildKeyMap(prefs.getString("key.map." + name), prefs, name + ".");
                        index++;
                    }
                } catch (Exception ex) {
                    Application.reportException(3423645, ex);
                }
            }
            if (keyMaps == null) {
                keyMaps = new Hashtable[1];
                keyMaps[0] = buildKeyMap(keyMap, prefs, "");
            }
        }
    }

    /**
     * Builds a key code to characters table; in a configured value "[[n]]"
     * stands for the character with code n.
     */
    private static Hashtable buildKeyMap(String keyMap, Preferences prefs, String mapName) {
        Hashtable keyMap2;
        if (keyMap == null) {
            keyMap2 = new Hashtable();
            keyMap2.put(new Integer(Canvas.KEY_NUM1), ".?!,@'-_:;()&\"~10\u00a3$\u20ac+x*/\\|[]=\u00a7");
            keyMap2.put(new Integer(Canvas.KEY_NUM2), "abc2");
            keyMap2.put(new Integer(Canvas.KEY_NUM3), "def3");
            keyMap2.put(new Integer(Canvas.KEY_NUM4), "ghi4");
            keyMap2.put(new Integer(Canvas.KEY_NUM5), "jkl5");
            keyMap2.put(new Integer(Canvas.KEY_NUM6), "mno6");
            keyMap2.put(new Integer(Canvas.KEY_NUM7), "pqrs7");
            keyMap2.put(new Integer(Canvas.KEY_NUM8), "tuv8");
            keyMap2.put(new Integer(Canvas.KEY_NUM9), "wxyz9");
        } else if (keyMap.equals("qwerty")) {
            keyMap2 = new Hashtable();
        } else {
            keyMap2 = new Hashtable();
            try {
                DelimitedReader kr = new DelimitedReader(keyMap, ' ');
                while (kr.hasNext()) {
                    String name2 = kr.readField();
                    if (name2.equals("numbers")) {
                        numbersMode = true;
                    } else {
                        String keys = prefs.getString("key." + mapName + name2);
                        if (keys != null && keys.length() > 0) {
                            int offs = keys.indexOf("[[");
                            if (offs == -1) {
                                keyMap2.put(Integer.valueOf(name2), keys);
                            } else {
                                StringBuffer buf = new StringBuffer();
                                int p = -2;
                                while (offs >= 0) {
                                    if (offs > p + 2) {
                                        buf.append(keys.substring(p + 2, offs));
                                    }
                                    p = keys.indexOf("]]", offs);
                                    if (p < 0 || p <= offs) {
                                        throw new Exception("keymap Expected ]]");
                                    }
                                    buf.append((char) Integer.parseInt(keys.substring(offs + 2, p)));
                                    offs = keys.indexOf("[[", p);
                                }
                                if (p != -1) {
                                    buf.append(keys.substring(p + 2));
                                }
                                keyMap2.put(Integer.valueOf(name2), buf.toString());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Application.reportException(3423644, ex);
            }
        }
        return keyMap2;
    }

    private static String getKeyChars(int keyCode) {
        String str;
        loadKeyMaps();
        str = (String) keyMaps[mapIndex].get(new Integer(keyCode));
        return str;
    }

    public final char translateKey(char previous, int keyCode, boolean called) {
        if (keyCode == clearKey) {
            return '\u0000';
        }
        String keyChars = getKeyChars(keyCode);
        if (keyChars == null) {
            return '\u0000';
        }
        if (called && ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR)) {
            return (char) keyCode;
        }
        if (previous != '\u0000') {
            previous = Character.toLowerCase(previous);
            for (int i = 0; i < keyChars.length(); i++) {
                if (previous == keyChars.charAt(i)) {
                    return keyChars.charAt((i + 1) % keyChars.length());
                }
            }
        }
        return keyChars.charAt(0);
    }

    public static boolean isKeyMapEmpty() {
        loadKeyMaps();
        if (keyMaps[mapIndex].size() == 0) {
            return true;
        }
        return false;
    }

    public final char getTextInputChar(int gameAction, int keyCode) {
        if (keyCode == clearKey) {
            return ' ';
        }
        if (numbersMode && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return (char) keyCode;
        }
        if (gameAction != 0 && !isKeyMapEmpty()) {
            return '\u0000';
        }
        if (keyCode > 0 && ((char) keyCode) > ' ') {
            return (char) keyCode;
        }
        return '\u0000';
    }

    public static boolean isTouchKeypad() {
        return false;
    }

    public abstract Object getResource(String str);

    public boolean hasSideBar() {
        return false;
    }

    public abstract SoftKeyBar getSettings();

    public void onShow() {
    }
}
