import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Software key bar widget
 */
public final class SoftKeyBar {

    // Global static variables

    /** Soft key codes */
    public static int[] softKeyCodes;

    /** Skin resource */
    public static RecordHeader2 config;

    /** Font */
    private static Font defaultFont;

    public static boolean initialized;

    /** Enables drawing of the bar */
    public static boolean drawEnabled = true;


    // Per-instance variables

    /** Upper-left corner location and size */
    public Rect bounds;

    private Font font;
    private Image background;
    private int backgroundColor;
    private boolean[] pressed;

    public int textColor;
    public int highlightColor;

    private static final int L_CMD = 0;
    private static final int R_CMD = 1;

    public Command[] commands;

    private Command centerCommand;
    private boolean centerPressed;

    /** Keycode to map into back command */
    private int backKeyCode;

    /** True if the right side key behaves as back command */
    public boolean skRightIsBack;

    /**
     * Reads the static config and softKeyCodes, so create() must have loaded both before this
     * runs; create() returns null rather than calling this when either is missing.
     */
    public SoftKeyBar() {

        loadFont();

        // Initialize color range
        backgroundColor = config.count;
        textColor = config.version;
        highlightColor = config.flags;

        // There is one command slot and one pressed flag per soft key code, so paint() expects at
        // least two codes for L_CMD and R_CMD.
        this.commands = new Command[softKeyCodes.length];
        this.pressed = new boolean[softKeyCodes.length];

        // Pick up back key

        Preferences preferences = Application.getInstance().config;
        // A value of 0 means no back key; handleKeyEvent skips the back mapping when the value is
        // 0.
        backKeyCode = preferences.getInt("hardkey.backChar", 0);

        if (config.description != null) {
            background = ImageCache.loadImage(config.description);
        }

        // Determine which side the back key is on.

        skRightIsBack = preferences.getBoolean("hardkey.skRightIsBack", true);

    }

    public static void setDefaultFont(Font font) {
        defaultFont = font;
    }

    /**
     * Load font from skin resource
     */
    private void loadFont() {
        // A font set through setDefaultFont takes precedence over the skin font, including on
        // later calls from layout().
        if (defaultFont != null) {
            font = defaultFont;
            return;
        }

        font = AbstractMidpScreen.createFont(config.name);
    }

    /**
     * Get preferred height
     */
    public final int getHeight() {
        // With a background image, the bar is exactly as tall as the image and the top and bottom
        // padding are not added.
        if (background != null) {
            return background.getHeight();
        }
        // For example, a font height of 16 with top 2 and bottom 3 gives 21.
        return font.getHeight() + config.top + config.bottom;
    }

    public final void clearCommands() {
        for (int i = 0; i < commands.length; i++) {
            commands[i] = null;
            pressed[i] = false;
        }
        centerCommand = null;
        centerPressed = false;
    }

    /**
     * Keeps the slots ordered by ascending priority with the filled slots packed at the front. A
     * command that is already present is not added again, and a command is dropped when every slot
     * is full and none has a higher priority value.
     */
    public final void addCommand(Command cmd) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == cmd) {
                return; // already there
            } else if (commands[i] == null) {
                commands[i] = cmd;
                return;
            } else if (cmd.getPriority() < commands[i].getPriority()) {
                // make room and insert
                for (int k = i + 1; k < commands.length; k++) {
                    commands[k] = commands[k - 1];
                }
                commands[i] = cmd;
                return;
            }
        }
        // slot not found - ignore command
    }

    /**
     * Clears every slot holding cmd and shifts later commands down over the gaps, so that the
     * filled slots stay contiguous from index 0.
     */
    public final void removeCommand(Command cmd) {
        int gaps = 0;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == cmd) {
                commands[i] = null;
                gaps++;
            } else if (gaps > 0) {
                // Compact
                commands[i - gaps] = commands[i];
                commands[i] = null;
            }
        }
    }

    private static boolean isBackCommand(Command cmd) {
        if (cmd != null && cmd.getCommandType() == Command.BACK) {
            return true;
        }
        return false;
    }

    /**
     * Determine if keycode is handled
     *
     * @param keyCode raw key code
     * @return true if the key is a soft key or a back key with a back command present
     */
    public final boolean handlesKey(int keyCode) {
        // The back key counts as handled only while a BACK-type command is present; any listed
        // soft key code counts whether or not its slot holds a command.
        if (keyCode == backKeyCode) {
            for (int i = 0; i < commands.length; i++) {
                if (isBackCommand(commands[i])) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < softKeyCodes.length; i++) {
                if (softKeyCodes[i] == keyCode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handle key event (including center key)
     * @param keyCode raw key code, also used for soft keys
     * @param keyAction mapped abstract key code, only used for center key
     * @param pressed pressed or release
     * @return a command if the soft key was pressed
     */
    public final Command handleKeyEvent(int keyCode, int keyAction, boolean pressed) {

        // The center command takes FIRE before any raw key code mapping, and it is returned on
        // both press and release.
        if (centerCommand != null && keyAction == Canvas.FIRE) {
            centerPressed = pressed;
            return centerCommand;
        }

        // Map key raw to left and right

        for (int i = 0; i < softKeyCodes.length; i++) {
            // When the right soft key acts as back, key codes are read in reverse order, so the
            // last code maps to slot 0. paint() applies the same swap so that labels match the
            // keys.
            int ii = skRightIsBack ? (softKeyCodes.length - i - 1) : i;
            if (softKeyCodes[ii] == keyCode) {
                this.pressed[i] = pressed;
                return commands[i];
            }
        }

        if (backKeyCode != 0 && keyCode == backKeyCode) {

            // Only the slots holding a BACK command are marked pressed; all other pressed flags
            // are cleared.
            for (int i = 0; i < commands.length; i++) {
                this.pressed[i] = pressed && isBackCommand(commands[i]);
            }

            for (int i = 0; i < commands.length; i++) {
                if (isBackCommand(commands[i])) {
                    return commands[i];
                }
            }

        }

        return null;
    }

    /**
     * Fetch and consume pressed state info
     * Used to force redraw when result not returned by the above handler
     * @return true when in pressed state
     */
    public final boolean consumePressedState() {
        // Reports whether any soft key or the center key was pressed, and clears all flags so that
        // the next repaint draws the normal state.
        boolean result = false;
        for (int i = 0; i < pressed.length; i++) {
            result |= pressed[i];
            pressed[i] = false; // consumed
        }
        if (centerPressed) {
            result = true;
            centerPressed = false;
        }
        return result;
    }

    public final void layout(Bounds bnd) {
        loadFont();
        int h = getHeight();
        // Bounds fields are used as given: minWidth as x, minHeight + padY - h as y, and padX as
        // the width. The bar is placed so that its bottom edge sits at minHeight + padY.
        bounds = new Rect(
            bnd.minWidth,
            bnd.minHeight + bnd.padY - h,
            bnd.padX,
            h);
    }

    public final void setBounds(int x, int y, int w, int h) {
        bounds = new Rect(x, y, w, h);
    }

    /**
     * Paint the object
     */
    public final void paint(Graphics graphics) {

        if (!drawEnabled) {
            return;
        }

        // Paint background

        if (backgroundColor != -1) {
            // Fills the full bounds before the image is drawn, so any area outside the image still
            // shows the background color.
            graphics.setColor(backgroundColor);
            graphics.fillRect(
                bounds.x,
                bounds.y,
                bounds.width,
                bounds.height);
        }

        if (background != null) {
            graphics.drawImage(
                background,
                bounds.x,
                bounds.y,
                Graphics.TOP | Graphics.LEFT);
        }

        // Paint commands

        String leftCommand = commands[L_CMD] != null ?
            commands[L_CMD].getLabel() : null;
        boolean leftPressed = pressed[L_CMD];

        String rightCommand = commands[R_CMD] != null ?
            commands[R_CMD].getLabel() : null;
        boolean rightPressed = pressed[R_CMD];

        // Swap commands if so instructed

        if (skRightIsBack) {
            // Mirrors the slot reversal in handleKeyEvent, so slot 0 is drawn on the right when
            // skRightIsBack is set.
            String tmp = leftCommand;
            leftCommand = rightCommand;
            rightCommand = tmp;
            boolean tmp2 = leftPressed;
            leftPressed = rightPressed;
            rightPressed = tmp2;
        }

        graphics.setFont(font);

        int textY = bounds.y;
        if (background != null) {
            // Centers the text vertically in the image. For example, an image height of 30 and a
            // font height of 16 gives an offset of 7.
            textY += (background.getHeight() - font.getHeight()) / 2;
        }

        if (leftCommand != null) {
            graphics.setColor(leftPressed ? highlightColor : textColor);
            graphics.drawString(
                " " + leftCommand, // Extra space in bold style
                bounds.x + config.left,
                textY + config.top,
                Graphics.TOP | Graphics.LEFT);
        }

        if (rightCommand != null) {
            graphics.setColor(rightPressed ? highlightColor : textColor);
            graphics.drawString(
                rightCommand + " ", // Extra space in bold style
                bounds.x + bounds.width - config.right,
                textY + config.top,
                Graphics.TOP | Graphics.RIGHT);
        }

        // Paint center if its not null or if it is requested explicitly

        String center = null;
        // A configured center label is shown only when at least one side command exists; a center
        // command is shown on its own.
        if ((Application.hasKey("softkey.center") && (leftCommand != null || rightCommand != null))
                || centerCommand != null) {
            center = centerCommand != null ?
                    centerCommand.getLabel() :
                    Application.getString("softkey.center");
            // Skipped when the label repeats a side label, so the same text is not drawn twice.
            if (!center.equals(leftCommand) && !center.equals(rightCommand)) {
                graphics.setColor(centerPressed ? highlightColor : textColor);
                graphics.drawString(
                    center,
                    bounds.x + bounds.width / 2,
                    textY + config.top,
                    Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Create widget according to platform specific parameters
     */
    public static SoftKeyBar create() {
        // Skin lookup and key lookup run only once per process. A missing skin or soft key code is
        // not retried, and every later call returns null.
        if (!initialized) {

            // Load skin parameters

            initialized = true;

            if (config == null) {
                SkinRegistry sr;
                if ((sr = SkinRegistry.getInstance()).hasSkin("softkeyBar.default")) {
                    config = (RecordHeader2)(sr.getSkin("softkeyBar.default"));
                }
            }

            if (softKeyCodes == null) {
                Preferences pref;
                int skLeft = (pref = Application.getInstance().config).getInt("hardkey.skLeft", 0);
                int skRight = pref.getInt("hardkey.skRight", 0);
                // Both key codes must be non-zero; otherwise no soft key bar is created.
                if (skLeft != 0 && skRight != 0) {
                    softKeyCodes = new int[] { skLeft, skRight };
                }
            }
        }

        if (softKeyCodes == null || config == null) {
            return null;
        }

        // Create instance

        return new SoftKeyBar();
    }

}
