/*
 * Builds and drives a wheel-shaped player screen: a background page, an optional logo, a wheel
 * image, a centre play button with four surrounding buttons, a playlist bar and an optional soft
 * key bar. updateLayout reads the "wheelPage" skin once and fills the static components list, then
 * adjustScroll and layoutContent place everything relative to the page offset. Key events go first
 * to the soft key bar, then to mapped key actions, and finally to arrow and fire navigation, which
 * moves focus among the buttons and refreshes the title text through updateFocus. Nearly all state
 * is static, so it is shared by every instance and kept between them; a null wheelConfig is what
 * marks it as not yet built.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main player UI (wheel)
 */
public class WheelPlayerScreen extends Canvas implements CommandListener, Paintable {

    /**
     * Created only when buildOptionsMenu returns at least one entry, so it may stay null;
     * commandAction compares against it by identity.
     */
    private Command optionsCommand;
    private CommandListener2 owner;

    /**
     * Paint list in insertion order: page first, then logo, wheel, buttons, control bar and header
     * icon, so later entries are drawn over earlier ones.
     */
    public static Vector components = new Vector();

    public static ImagePage mainPage;

    public static ImageSprite logo;

    public static ImageSprite wheel;

    public static ButtonWidget playButton;
    public static ButtonWidget firstButton;
    public static ButtonWidget secondButton;
    public static ButtonWidget thirdButton;
    public static ButtonWidget fourthButton;
    public static ButtonWidget focusedButton;

    /**
     * Ordered fourth, first, second, third; keyReleased indexes this array by direction, with
     * LEFT, UP, RIGHT and DOWN going to slots 0 to 3 respectively.
     */
    public static ButtonWidget[] buttons;
    public static RecordHeader wheelConfig;

    public static Size screenSize;

    public static Command exitCommand;

    public static ImageSprite nowPlayingIcon;

    public static ImageSprite controlBar;
    public static RecordEntry titles;
    /**
     * Title text origin, computed in layoutContent (or forced in compact mode) and read by paint.
     */
    private static int textX;
    private static int textY;

    private static Font titleFont;
    public SoftKeyBar softKeys;

    public static String titleText;
    private static int titleColor;

    /**
     * When set, the content is not scrolled to fit the screen
     */
    public static boolean fixedLayout = false;

    /**
     * When set, layoutContent ignores the page offset and centres the wheel in the space above the
     * playlist bar and soft keys.
     */
    public static boolean centered = false;

    /** Show header icon in the playlist bar? */
    private boolean showHeaderIcon = true;

    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Compact mode hides the playlist bar graphics
     */
    public static boolean compactMode = false;

    /**
     * Shifts the page so the wheel centre lands in the middle of the area above the button
     * background, but only when the page image is wider than the screen or the wheel's bottom edge
     * (its y plus height) falls below the top of that background; it then always re-lays out the
     * content. Example: 240x320 screen, background height 40, wheel at rating 20, bitrate 60, size
     * 200x200 gives dx 120, dy 140, offX 120, offY 160, so the page offset becomes (0, -20).
     */
    public final void adjustScroll() {
        Image wheelImage = ImageCache.loadImage(wheelConfig.genre);
        Settings context1 = (Settings)(SkinRegistry.getInstance()).getSkin("player.image.buttonBackground");
        Image buttonImage = ImageCache.loadImage(context1.title);
        int maxY = wheelConfig.bitrate + wheelImage.getHeight();
        int minY = screenSize.height - buttonImage.getHeight();

        if (!fixedLayout) {

            // Check if anything is off screen

            if ((mainPage.image != null && screenSize.width < mainPage.image.getWidth()) || maxY > minY) {

                // Scroll content by centering the wheel image

                int dx = screenSize.width / 2;
                // Vertical centre of the screen area left above the button background image.
                int dy = (screenSize.height - buttonImage.getHeight()) / 2;

                int offX = wheelConfig.rating + wheelImage.getWidth() / 2;
                int offY = wheelConfig.bitrate + wheelImage.getHeight() / 2;

                // Do not scroll further than the wheel center

                if (dy > offY) {
                    // Caps dy at the wheel centre's page y, so the page is never moved down from
                    // its top position.
                    dy = offY;
                }

                // Extra vertical offset in landscape

                if (WheelPlayerScreen.this.getWidth() > WheelPlayerScreen.this.getHeight()) {
                    int yOfsLandscape = Application.getInstance().config.getInt("wpYofsLandscape", 0);
                    // Lowering offY by the configured amount pushes the whole page down by that
                    // many pixels when the canvas is wider than tall.
                    offY -= yOfsLandscape;
                }

                mainPage.setOffset(dx - offX, dy - offY);
            }

        }

        // Runs whether or not the offset changed, so positions always follow the current page
        // offset and screen size.
        layoutContent();

    }

    /**
     * Relies on the soft key bar having been created beforehand (init calls updateLayout first) so
     * the command lands in the bar instead of the native command area.
     */
    public final void addOptionsCommand() {
        Object[] options = buildOptionsMenu();
        if (options.length > 0) {
            this.optionsCommand = new Command(Application.getString("player.cmd.options"), Command.ITEM, 1);
            addCommand(optionsCommand);
        }
    }

    /**
     * Add command to this screen
     *
     * @param cmd
     *            the command
     */
    @Override
    public void addCommand(Command cmd) {
        // With a soft key bar, commands are kept only in the bar and ordered by priority there;
        // the canvas itself never sees them.
        if (softKeys != null) {
            softKeys.addCommand(cmd);
            return;
        } else {
            super.addCommand(cmd);
        }
    }

    /**
     * Return options menu
     *
     * @return array of commands
     */
    public Object[] buildOptionsMenu() {

        // Built afresh on each call, so the menu reflects the configuration and subscription state
        // at the moment it opens.
        Vector commands = new Vector();
        addDefaultCommands(commands, true);

        // The help entry is added only if the help text key exists.
        if (Application.hasKey("pageHelp.wheelPage")) {
            commands.addElement(Command2.pageHelpCmd);
        }

        Object[] array = new Object[commands.size()];
        commands.copyInto(array);
        return array;
    }

    /**
     * The entries every options menu starts with; withMenu adds the way to the jukebox menu.
     */
    public static void addDefaultCommands(Vector commands, boolean withMenu) {

        // More commands

        if (Application.isDebugLevel()) {
            // The entries are appended in a fixed order: debug logging, SRL deletion, subscription
            // status and renewal, song recognition, then the menu command when requested.
            commands.addElement(Command2.debugLoggingCmd);
        }

        // The result is discarded; the call happens before the static hasCore check.
        MediaBase.getInstance();
        // The delete entry needs the core present and both the showDeleteSRL and subscription
        // flags set.
        if (MediaBase.hasCore() && Application.getInstance().config.getBoolean("showDeleteSRL", false)
                && Application.getInstance().config.getBoolean("subscription", false)) {
            commands.addElement(Command2.debugDeleteSrlCmd);
        }

        if (Application.getInstance().config.getBoolean("showSubscriptionStatusInMenu", false)
                && Application.getInstance().config.getBoolean("subscription", false)) {

            commands.addElement(Command2.showSubscriptionCmd);

            // Renewal is offered only when the media base state is non-zero and a saved subscribed
            // flag is true.
            if (MediaBase.getInstance().getState() != 0
                    && Application.getInstance().config.getSavedBoolean("isSubscribed", false)) {
                commands.addElement(Command2.renewSubscriptionCmd);
            }

        }

        // song recognition, where an upload target for the recorded sample is configured
        if (Application.getInstance().config.getString("server.shazam") != null) {
            commands.addElement(Command2.shazamCmd);
        }

        // Static, so other screens can build the same leading entries and leave out the menu
        // command.
        if (withMenu) {
            commands.addElement(PlaylistScreen2.menuCommand);
        }
    }

    /**
     * Exit resets the current player controller; options first shows the play title as status,
     * then opens the menu with results delivered to the owner given at construction.
     */
    public void commandAction(Command command, Displayable arg1) {

        if (command == exitCommand) {
            PlayerController.current().reset();
        } else if (command == optionsCommand) {
            AbstractMidpScreen.getInstance().onStatus(null, titles.version);
            AbstractMidpScreen.getInstance().invokeCommand(Application.getString("options.title"), buildOptionsMenu(),
                    owner);

        }

    }

    /**
     * Create the screen; options menu commands go to the given owner
     */
    public WheelPlayerScreen(CommandListener2 owner) {
        // Only the owner and the header icon flag are set here; the layout is built later by init
        // or sizeChanged.
        this.owner = owner;
        showHeaderIcon = Application.getInstance().config.getBoolean("showHeaderIcon", true);
    }

    /**
     * Walks every ButtonWidget in components, setting each one's selected flag by whether it is
     * the given button, records the given button as focusedButton, then refreshes the title text
     * for it.
     */
    private void selectButton(ButtonWidget selectedButton) {
        for (int i = 0; i < components.size(); i++) {
            Object component = components.elementAt(i);
            if (component instanceof ButtonWidget) {
                ButtonWidget button = (ButtonWidget)component;
                if (button == selectedButton) {
                    button.selected = false;
                } else {
                    button.selected = true;
                }
                if (button == selectedButton) {
                    focusedButton = button;
                }

            }
        }
        updateFocus();
    }

    /**
     * The background colour is read from the year field of the "page.options" text style, and the
     * image name from the wheel skin; ImagePage skips loading when that name is "null".
     */
    public static ImagePage createPage(Size size) {
        int bg = ((TextStyle)(SkinRegistry.getInstance()).getSkin("page.options")).year;
        return new ImagePage(wheelConfig.name, bg, size);
    }

    /**
     * Initialize page for first time use
     */
    public final void init() {

        // Create commands

        exitCommand = new Command(Application.getString("cmd.exit"), Command.EXIT, 0);

        // Must run before the commands are added, because it creates the soft key bar that
        // addCommand routes into.
        updateLayout(getWidth(), getHeight());

        // Install commands

        addCommand(exitCommand);
        addOptionsCommand();
        setCommandListener(this);
    }

    /**
     * Update layout
     */
    public final boolean updateLayout(int width, int height) {

        // Create soft key bar

        if (softKeys == null) {

            // May be null, in which case commands fall back to the canvas and full-screen mode is
            // not forced.
            softKeys = AbstractMidpScreen.getInstance().getSettings();

            if (softKeys != null) {
                int h = softKeys.getHeight();
                // Provisional placement at the bottom edge; layoutContent later narrows it by the
                // page's horizontal margin.
                softKeys.setBounds(0, height - h, width, h);
            }
        }

        if (softKeys != null) {
            // Set fullscreen so that our window determines screen size
            setFullScreenMode(true);
        }

        boolean updated = false;

        if (wheelConfig == null) {

            // Clears any previous widgets so a rebuild starts from the page again.
            components.removeAllElements();

            try {

                // read page resource
                wheelConfig = (RecordHeader)(SkinRegistry.getInstance()).getSkin(
                    "wheelPage");

                // Read text resources

                titles = (RecordEntry)(SkinRegistry.getInstance()).getSkin("SDAtitle");

                screenSize = new Size(width, height);
                mainPage = createPage(screenSize);

                components.addElement(mainPage);

                // The skin uses the literal text "null" to mean no logo, leaving logo null;
                // layoutContent checks for that.
                if (!wheelConfig.author.equals("null")) {
                    logo = new ImageSprite(ImageCache.loadImage(wheelConfig.author));
                    components.addElement(logo);
                }

                wheel = new ImageSprite(ImageCache.loadImage(wheelConfig.genre));
                components.addElement(wheel);

                // Every button is created with no selected image, so only its normal image is
                // drawn and its size is taken from that image.
                playButton = new ButtonWidget(wheelConfig.codec, null, wheelConfig.channels,
                        wheelConfig.sampleRate, Command2.emptyCmd, 0);

                components.addElement(playButton);

                firstButton = new ButtonWidget(wheelConfig.format, null, wheelConfig.flags, wheelConfig.size,
                        Command2.versionCmd, 0);

                components.addElement(firstButton);

                secondButton = new ButtonWidget(wheelConfig.path, null, wheelConfig.index, wheelConfig.offset,
                        WheelPlayerScreen.createPlayerHandle(), 0);

                components.addElement(secondButton);

                thirdButton = new ButtonWidget(wheelConfig.label, null, wheelConfig.level, wheelConfig.depth,
                        Command2.myTracksCmd, 0);

                components.addElement(thirdButton);

                fourthButton = new ButtonWidget(wheelConfig.comment, null, wheelConfig.version, wheelConfig.revision,
                        Command2.settingsCmd, 0);

                components.addElement(fourthButton);

                buttons = new ButtonWidget[] { fourthButton, firstButton, secondButton, thirdButton };

                // Playlist bar, then layout and initial focus
                initPlaylist();

                // Must follow initPlaylist, since layoutContent positions the control bar and uses
                // the title font that it creates.
                adjustScroll();

                selectButton(playButton);

            } catch (Exception e) {
                // Any failure during the build is only reported; wheelConfig may already be set,
                // so later calls take the resize branch instead of retrying.
                Application.reportException(7542, e);
            }

            // Set even after a failed build, so sizeChanged still repaints.
            updated = true;

        } else {
            // A resize only recomputes the page offset and layout when the dimensions really
            // differ; selecting the focused button again always refreshes the title.
            updated = width != screenSize.width || height != screenSize.height;
            if (updated) {
                screenSize = new Size(width, height);
                // setSize clears the cached page offset, so adjustScroll starts from the default
                // offset for the new size before it may override it.
                mainPage.setSize(screenSize);
                adjustScroll();
            }
            selectButton(focusedButton);
        }

        return updated;
    }

    /**
     * Layout content after screen size changed
     */
    public final void layoutContent() {

        // The page offset is the origin for all skin coordinates below unless centered mode
        // replaces it.
        Point p = mainPage.getOffset();

        if (logo != null) {
            // moveWPtitle defaults to true, so by default the logo moves with the page; the
            // top-right option is only reached when it is turned off.
            if (Application.getInstance().config.getBoolean("moveWPtitle", true)) {
                // Move with the page
                logo.setPosition(wheelConfig.year + p.pointX, wheelConfig.trackCount + p.pointY);
            } else if (Application.getInstance().config.getBoolean("moveWPtitleToTopRight", false)) {
                // Top-right
                logo.setPosition(getWidth() - logo.getWidth(), 0);
            } else {
                // Top-left
                logo.setPosition(wheelConfig.year, wheelConfig.trackCount);
            }
        }

        int dx = 0;
        int dy = 0;

        if (centered) {

            // In centered mode the skin coordinates are used without the page offset; dx and dy
            // carry the shift instead.
            p = new Point(0, 0); // override

            // Example: 240 wide canvas and 200 wide wheel gives dx 20.
            dx = (getWidth() - wheel.getWidth()) / 2;

            // Space below the wheel reserved for the playlist bar and soft keys; with 320 height,
            // 30 and 20 reserved and a 200 high wheel, dy is 135 - 100 = 35.
            int pykis = isEnabled() ? controlBar.getHeight() : 0;
            int skalk = softKeys != null ? softKeys.getHeight() : 0;

            dy = (getHeight() - pykis - skalk) / 2 - wheel.getHeight() / 2;

            wheel.setPosition(dx, dy);

            // Turns dx and dy into the shift from the wheel's skin position, so the buttons keep
            // their skin offsets relative to the wheel.
            dx -= wheelConfig.rating;
            dy -= wheelConfig.bitrate;

        } else {
            wheel.setPosition(wheelConfig.rating + p.pointX, wheelConfig.bitrate + p.pointY);
        }

        // Each button is its skin position plus the centred shift (zero when not centred) plus the
        // page offset.
        playButton.setPosition(dx + wheelConfig.channels + p.pointX, dy + wheelConfig.sampleRate + p.pointY);
        firstButton.setPosition(dx + wheelConfig.flags + p.pointX, dy + wheelConfig.size + p.pointY);
        secondButton.setPosition(dx + wheelConfig.index + p.pointX, dy + wheelConfig.offset + p.pointY);
        thirdButton.setPosition(dx + wheelConfig.level + p.pointX, dy + wheelConfig.depth + p.pointY);
        fourthButton.setPosition(dx + wheelConfig.version + p.pointX, dy + wheelConfig.revision + p.pointY);

        // Layout softkeys

        int mx = Math.max(0, p.pointX);

        // Stays 0 without a soft key bar so the control bar sits on the bottom edge.
        int softKeyBarHeight = 0;
        if (softKeys != null) {
            softKeyBarHeight = softKeys.getHeight();
            // mx is the page's left margin when positive; the bar is inset by it on both sides, so
            // it spans the page width on wide screens.
            softKeys.setBounds(mx, screenSize.height - softKeyBarHeight, screenSize.width - 2 * mx, softKeyBarHeight);
        }

        // Layout playlist

        if (isEnabled()) {

            // The playlist bar sits directly above the soft key bar.
            controlBar.setPosition(mx, screenSize.height - controlBar.getHeight() - softKeyBarHeight);

            // The icon is placed titles.width pixels in from the margin and vertically centred on
            // the control bar.
            nowPlayingIcon.setPosition(mx + titles.width,
                    controlBar.clip.y + controlBar.clip.height / 2 - nowPlayingIcon.getHeight() / 2);

            textX = mx + ((TextStyle)(SkinRegistry.getInstance()).getSkin("page.playlist")).marginLeft;
            // Centres the title line vertically within the control bar.
            textY = controlBar.clip.y + controlBar.clip.height / 2 - titleFont.getHeight() / 2;

        }

        // Compact mode always puts the text at x = 4, overriding the margin computed above.
        if (compactMode) {
            textX = 4;
        }

    }

    /**
     * Create player handle
     *
     * @return the default server
     */
    public static Object createPlayerHandle() {
        // Handed to the second button as its action, so focusing that button notifies the session
        // with this server object.
        return ServerAccess.getDefaultServer();
    }

    public void paint(Graphics g) {

        // While an overlay is painting, nothing of this screen is drawn.
        if (AbstractMidpScreen.getInstance().paintOverlay(this, g)) {
            // Overlay ongoing - don't paint
            return;
        }

        if (g != null) {

            // Paint components

            for (int i = 0; i < components.size(); i++) {
                // Every element of components must be a BaseWidget or this cast fails.
                BaseWidget widget = (BaseWidget)components.elementAt(i);
                widget.paint(g);
            }

            // Title text is drawn after all widgets so it sits over the control bar.
            if (titleText != null && isEnabled()) {

                g.setFont(titleFont);
                g.setColor(titleColor);

                g.drawString(titleText, textX, textY, Graphics.TOP | Graphics.LEFT);

            }

            // Soft keys are drawn last so they stay on top of the page content.
            if (softKeys != null) {
                softKeys.paint(g);
            }
        }

    }

    /**
     * Only called when softKeys is non-null; the raw code picks left or right soft keys and the
     * mapped game action picks the centre command.
     */
    private boolean handleKeyCode(int keyCode, boolean pressed) {

        // First deal with soft key bar

        Command command = softKeys.handleKeyEvent(keyCode, Page.mapKey(this, keyCode), pressed);

        // Returns true when the bar produced a command, which tells the caller to stop processing
        // the key.
        return handleCommand(command, pressed);
    }

    private boolean handleCommand(Command command, boolean pressed) {

        // A command fires on release only; the press just repaints so the bar can show its pressed
        // state.
        if (command != null) {
            if (!pressed) {
                // Perform command
                commandAction(command, this);
            }
            // Request redraw
            repaint();
            return true;
        }

        // A release that matched nothing clears the bar's highlight before repainting.
        if (!pressed) {
            // Discard pressed state info to get screen painted normally
            softKeys.consumePressedState();
            // Request redraw
            repaint();
        }
        return false;
    }

    /**
     * Sends the focused button's action object to the current session listener, if one exists.
     */
    private static void notifyFocusChanged() {
        CommandListener2 owner = PlayerController.current().session;
        if (owner != null) {
            owner.onCommand(focusedButton.action);
        }
    }

    /**
     * Order matters: soft keys first, then mapped key actions, then directional navigation; mapped
     * actions return without a repaint.
     */
    public void keyReleased(int keyCode) {

        if (softKeys != null && handleKeyCode(keyCode, false)) {
            return;
        }

        // Releasing the play action shows the play title status and notifies the session; other
        // mapped actions are ignored here.
        if (AbstractMidpScreen.getKeyAction(keyCode) != null) {
            if (AbstractMidpScreen.getKeyAction(keyCode) == Command2.playerPlayCmd) {
                AbstractMidpScreen.getInstance().onStatus(null, titles.version);
                WheelPlayerScreen.notifyFocusChanged();
            }
            return;
        } else {

            // Each direction moves focus to its button, or back to the play button when the
            // focused button is the one opposite. Example: with focus on the second button, LEFT
            // returns to play; from anywhere else LEFT goes to the fourth button.
            switch (Page.mapKey(this, keyCode)) {
            // Fire shows the status for the focused button and then notifies the session with its
            // action.
            case Canvas.FIRE: {
                activateFocused();
                WheelPlayerScreen.notifyFocusChanged();
                break;
            }
            case Canvas.LEFT: {
                if (focusedButton == buttons[2]) {
                    selectButton(playButton);
                } else {
                    selectButton(buttons[0]);
                }
                break;
            }
            case Canvas.UP: {
                if (focusedButton == buttons[3]) {
                    selectButton(playButton);
                } else {
                    selectButton(buttons[1]);
                }
                break;
            }
            case Canvas.RIGHT: {
                if (focusedButton == buttons[0]) {
                    selectButton(playButton);
                } else {
                    selectButton(buttons[2]);
                }
                break;
            }
            case Canvas.DOWN: {
                if (focusedButton == buttons[1]) {
                    selectButton(playButton);
                } else {
                    selectButton(buttons[3]);
                }
                break;
            }

            }

        }

        // Reached after directional keys and unmapped codes, so the new focus is drawn.
        repaint();

    }

    /**
     * Shows the status text matching the focused button; the mapping is the same as in
     * updateFocus.
     */
    private static void activateFocused() {

        if (focusedButton == firstButton) {
            AbstractMidpScreen.getInstance().onStatus(null, titles.url);
        } else if (focusedButton == secondButton) {
            AbstractMidpScreen.getInstance().onStatus(null, titles.author);
        } else if (focusedButton == playButton) {
            AbstractMidpScreen.getInstance().onStatus(null, titles.version);
        } else if (focusedButton == thirdButton) {
            AbstractMidpScreen.getInstance().onStatus(null, titles.description);
        } else if (focusedButton == fourthButton) {
            AbstractMidpScreen.getInstance().onStatus(null, titles.copyright);
        }

    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void keyPressed(int keyCode) {

        // A soft key press is consumed here without flashing the backlight.
        if (softKeys != null && handleKeyCode(keyCode, true)) {
            return;
        }

        AbstractMidpScreen.getInstance().flashBacklight2();

        // Pressing the play action only moves focus to the play button; the status and session
        // notice come on release.
        if (AbstractMidpScreen.getKeyAction(keyCode) != null) {
            if (AbstractMidpScreen.getKeyAction(keyCode) == Command2.playerPlayCmd) {
                selectButton(playButton);
                repaint();
            }
        } else {
            // Keys without a mapped action fall through to the canvas' default handling.
            super.keyPressed(keyCode);
        }

    }

    /**
     * Creates the control bar and the header icon, loads the title font and reads the title
     * colour, all only when the playlist is enabled; the header icon is painted only if
     * showHeaderIcon is set.
     */
    private void initPlaylist() {

        if (isEnabled()) {

            controlBar = new ImageSprite(ImageCache.loadImage(wheelConfig.description));
            nowPlayingIcon = new ImageSprite(ImageCache.loadImage(titles.version));
            nowPlayingIcon.setCentered(true);

            components.addElement(controlBar);

            if (showHeaderIcon) {
                components.addElement(nowPlayingIcon);
            }

            loadFont();

            titleColor = ((TextStyle)SkinRegistry.getInstance()
                    .getSkin("page.playlist")).marginBottom;
        }

        // Compact mode hides both playlist sprites and forces white title text.
        if (compactMode) {
            controlBar.hidden = true;
            nowPlayingIcon.hidden = true;
            titleColor = 0xffffff;
        }

        if (compactMode) {
            textX = 4;
        }

    }

    /**
     * Chooses the title image for the focused button; for the play button, playback state 2
     * replaces the text with the playing label while keeping the icon.
     */
    private void updateFocus() {

        if (focusedButton == playButton) {
            showTitle(titles.version);
            if (MediaPlayback.getInstance().getState() == 2) {
                titleText = Application.getString("wp.ico_playing");
            }
        } else if (focusedButton == firstButton) {
            showTitle(titles.url);
        } else if (focusedButton == secondButton) {
            showTitle(titles.author);
        } else if (focusedButton == thirdButton) {
            showTitle(titles.description);
        } else if (focusedButton == fourthButton) {
            showTitle(titles.copyright);
        }

    }

    /**
     * Loads the given resource as the header icon's alternate image and derives a text key from it
     * by dropping the first character and the last four. Example: "/play.png" gives "play" and the
     * text key "wp.play". Names shorter than five characters make substring throw.
     */
    public final void showTitle(String url) {

        // Overriding image for the title icon

        if (isEnabled()) {
            nowPlayingIcon.altImage = ImageCache.loadImage(url);
            // Trim string down to name
            String name = url.substring(1, url.length() - 4);
            titleText = Application.getString("wp." + name);
        }

    }

    public void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        // Repaints only when updateLayout reports a build or a real change of size.
        if (updateLayout(w, h)) {
            repaint();
        }
    }

    public void showNotify() {
        super.showNotify();

        // Reload font on show
        loadFont();

        // Catches size changes that happened while the screen was hidden; nothing runs before the
        // first build, since screenSize is null until then.
        if (screenSize != null && (screenSize.width != getWidth() || screenSize.height != getHeight())) {
            sizeChanged(getWidth(), getHeight());
        }

    }

    private static void loadFont() {
        // A configured "wp.fixedFont" name takes precedence over the default medium bold font.
        String override = Application.getInstance().config.getString("wp.fixedFont");
        if (override == null) {
            titleFont = AbstractMidpScreen.createFont("mediumBoldFont");
        } else {
            titleFont = AbstractMidpScreen.getInstance().getFont(override);
        }
    }

    /**
     * Paintable entry point that reuses the canvas paint path, overlay check included.
     */
    public final void paint2(Graphics g) {
        paint(g);
    }

    public final boolean isVisible() {

        return true;
    }

}
