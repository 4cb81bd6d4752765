import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * A page that accepts user input by means of keypad.
 */
public final class MessagePage extends LabeledScreen implements
    CommandListener2 {
  public Object target;
  private TextField messageBox;
  private Object payload;
  private Object cancelTarget;
  private String title;
  private int lastState;
  
  private CommandListener2 listener;
  public static final Command2 deleteCharCommand = new Command2("pl.cmd.deleteChar",
      3);

  /**
   * Constructor.
   * 
   * @param l
   *          A <code>CommandListener</code>.
   * @param t
   *          Title of the page.
   * @param q
   *          Question to ask user for.
   * @param m
   *          Predefined default message.
   * @param cT
   *          This will be passed to the listener in case of canceling.
   * @param p
   *          At the end, if enter was pressed, this will be passed to the
   *          listener.
   */
  public MessagePage(final CommandListener2 l, final String t,
      final String q, final String m, final Object cT, final Object p) {
    super(t, q + "\n ", null, (TextStyle) SkinRegistry
        .getInstance().getSkin("page.message"));
    // -1 matches no state, so the first updateCommands call always builds the commands.
    lastState = -1;
    listener = null;
    payload = p;
    cancelTarget = cT;
    listener = l;
    title = t;
    super.setListener((CommandListener2) this);
    final TextStyle style = (TextStyle) SkinRegistry
        .getInstance().getSkin("page.message");
    messageBox = new TextField(m, t, style,
        hasPointerEvents(), null);
    // The text field's show mode depends on whether the device reports a pound key.
    messageBox.setShowMode(AbstractMidpScreen.getPoundKey() != 0);
    ((Page) this).setContent(messageBox, false);
    AbstractMidpScreen.getInstance().onStatus(this, (String) null);
    updateCommands();
    ((Page) this).inputLocked = false;
    ((Page) this).setRepeatEnabled(true);
  }
  
  public final String getText() {
    return messageBox.text;
  }

  /**
   * Updates the commands according to current state.
   */
  private void updateCommands() {
    // Commands are rebuilt only when the state changes. Typing within the same state leaves them
    // untouched.
    Command2 command1 = null;
    Command2 command2 = null;
    boolean enabled1 = false;
    boolean enabled2 = false;
    int state = -1;
    if (messageBox.text.length() == 0) {
      // case 1: Buffer is empty.
      command1 = Command2.msgCancelCmd;
      enabled1 = true;
      state = 0;
    } else if (messageBox.cursor == 0) {
      // case 2: Cursor is at beginning of non-empty buffer.
      state = 1;
      command1 = Command2.jukeboxOptionsCmd;
      enabled1 = false;
      command2 = Command2.msgCancelCmd;
      enabled2 = true;
    } else {
      // case 3: Message is not empty, cursor is not at beginning.
      state = 2;
      command1 = Command2.jukeboxOptionsCmd;
      enabled1 = false;
      command2 = deleteCharCommand;
      enabled2 = true;
    }
    if (state != lastState) {
      lastState = state;
      ((Page) this).clearCommands();
      if (command1 != null)
        ((Page) this).addCommand(command1, enabled1);
      if (command2 != null)
        ((Page) this).addCommand(command2, enabled2);
    }
  }

  /**
   * Returns the title of this page.
   * 
   * @return The title of this page.
   */
  public final String getTitle() {
    return title;
  }
  
  /**
   * Pointer events are ignored.
   */
  public final void pointerPressed(int x, int y){}
  public final void pointerReleased(int x, int y){}

  /**
   * Forwards key events to the list box.
   * 
   * @param code
   *          Key code.
   */
  public final void keyReleased(final int code) {
    final int simleTextEvent = Page.mapKey(this, code);
    if (((Page) this).softKeyBar == null
        || !((Page) this).softKeyBar.handlesKey(code)) {
      // A key goes first to the key handler, then to the text field. If neither consumes it, event
      // 8 submits the payload, but only for non-empty text. Any other key falls through to the
      // base class.
      if (messageBox.onKey(code, simleTextEvent, ((Page) this).repeating)) {
        updateCommands();
        repaint();
        return;
      } else if (simleTextEvent == 8
          && messageBox.text.length() > 0) {
        onCommand(payload);
        return;
      }
    }
    super.keyReleased(code);
  }

  /**
   * Handles commands.
   * 
   * @param command
   *          Reference to command object.
   */
  public final void onCommand(final Object command) {
    if (command == deleteCharCommand) {
      messageBox.backspace();
      updateCommands();
      repaint();
    } else if (command == Command2.jukeboxOptionsCmd) {
      // Options opens a menu offering the payload and cancel commands, with this page as the
      // listener.
      Object args[] = new Object[] { payload,
          Command2.msgCancelCmd };
      AbstractMidpScreen.getInstance().invokeCommand(
          title, args, this);
    } else if (command == Command2.msgCancelCmd) {
      // Cancel hands the listener the cancel target given at construction, not the command itself.
      listener.onCommand(cancelTarget);
    } else if (command == Command2.optionsBackCmd) {
      // Coming back from the options menu shows this page again.
      AbstractMidpScreen.getInstance().showDisplayable((Displayable) this);
    } else {
      listener.onCommand(command);
    }
  }

  /**
   * Resets the input tracking state when the page is shown.
   */
  public final void showNotify() {
    // Restores the same input settings the constructor sets, each time the page is shown.
    super.showNotify();
    ((Page) this).inputLocked = false;
    ((Page) this).setRepeatEnabled(true);
  }
}
