/*
 * A download page that becomes a shop menu once it is shown outside preview mode. It swaps in the
 * shop commands, adds an entry for creating a playlist and one entry per pending item of the
 * owning DownloadPlayer, then lays itself out again. onCommand handles shop options, seeking and
 * menu navigation itself and forwards everything else to the running download task, or to the
 * listener saved by setListener. Selection depends on the focused item: the add entry opens a
 * playlist page, shop entries submit their key to the download task, and anything else goes back
 * to the page.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public class ShopMenu extends DownloadPage implements CommandListener2 {

  /**
   * Holds the listener given to setListener, while the page registers itself with the superclass
   * so that every command passes through onCommand first.
   */
  private CommandListener2 parent;

  public boolean shown;

  /**
   * Set only when the input listener is a DownloadPlayer; shop entries are built only then.
   */
  private DownloadPlayer playlist;

  /**
   * The create-playlist entry. It is non-null once shop items were added, which stops them being
   * added twice.
   */
  public ActionItem addItem;


  public ShopMenu(InputListener inputListener, String title, String content, String url, boolean fullscreen, boolean layout) {
    super(inputListener, title, content, url, fullscreen, layout);

    if (inputListener instanceof DownloadPlayer) {
      this.playlist = (DownloadPlayer)inputListener;
    }
  }

  public final void setPlayCommand() {
    ((Page)this).select(super.preview?Command2.streamingCancelCmd:Command2.streamingCancelAltCmd, true);
  }

  public final void setCallback(StoredRecord callback) {
    super.setCallback(callback);
    // A callback that arrives after the menu is shown may be the last missing condition for the
    // shop items, so they are added now and the page laid out again.
    if(this.shown && this.addShopItems()) {
      super.layoutPending = false;
      ((DownloadPage)this).relayout();
    }

  }

  private boolean addShopItems() {
    // All four conditions are needed: a callback for the playlist page, a player for the pending
    // items, no preview, and no earlier run.
    if(super.callback != null && this.playlist != null && !super.preview && this.addItem == null) {
      SkinRegistry skin = SkinRegistry.getInstance();
      TextStyle style = ((Page)this).skin;
      this.addItem = new ActionItem(style, Application.getString("shop.plAdd"), 1);
      this.addItem.selectable = true;
      this.addItem.highlightable = true;
      this.addItem.setIcon(new ImageSprite("icon.shop", skin));
      ((Page)this).addItem(this.addItem);
      Vector pendingItems;
      if((pendingItems = this.playlist.pendingItems) != null) {
        for(int i = 0; i < pendingItems.size(); ++i) {
          MetadataEntry entry = (MetadataEntry)pendingItems.elementAt(i);
          // Entries get 2 plus their pendingItems index, after the add entry's 1.
          ActionItem actionItem = new ActionItem(style, entry.genre, 2 + i);
          actionItem.selectable = true;
          actionItem.highlightable = true;
          actionItem.setIcon(new ImageSprite("icon.shop", skin));
          ((Page)this).addItem(actionItem);
        }
      }

      return true;
    } else {
      return false;
    }
  }

  public final void setListener(CommandListener2 parent) {
    this.parent = parent;
    super.setListener(this);
  }

  /**
   * Marks the page as shown. Outside preview it replaces the items with the shop download and
   * options commands and routes commands through this page. The progress bar is then removed and
   * insertIndex stepped back by one before the relayout.
   */
  public final void updateCommands() {
    this.shown = true;
    if(!super.preview) {
      ((Page)this).clearItems();
      ((Page)this).select(Command2.downloadShopCmd, true);
      ((Page)this).select(Command2.shopOptionsCmd, false);
      // setListener(this) leaves parent equal to this, so commands nobody handles are not passed
      // on to a parent.
      this.setListener(this);
    }

    this.addShopItems();
    ((Page)this).removeItem(super.progressBar);
    --super.insertIndex;
    super.layoutPending = false;
    ((DownloadPage)this).relayout();
  }

  /**
   * Removes the playback progress label and bar once playback ends, then lays the page out again.
   */
  public void onPlaybackStopped(MediaPlayback playback) {
    ((Page)this).removeItem(super.playProgressLabel);
    ((Page)this).removeItem(super.playProgressBar);
    super.layoutPending = false;
    ((DownloadPage)this).relayout();
  }

  /**
   * Offers two commands in a menu titled with the localized shop-options string; the choice comes
   * back to commandListener.
   */
  public static void showOptions(CommandListener2 commandListener) {
    Vector commands = new Vector();
    commands.addElement(Command2.backToWheelHomeCmd);
    commands.addElement(Command2.lwShopCmd);
    Object[] cs = new Object[commands.size()];
    commands.copyInto(cs);
    AbstractMidpScreen.getInstance().invokeCommand(Application.getString("shop.options.title"), cs, commandListener);
  }

  /**
   * Branches are tried in order, so the download task and then the parent see only commands no
   * earlier branch took. emptyCmd2 is ignored.
   */
  public final void onCommand(Object command) {
    if(command == Command2.shopOptionsCmd) {
      showOptions(this);
    } else if(command == Command2.emptyCmd2) {
      return;
    } else if(command == Command2.msgOkAltCmd) {
      AbstractMidpScreen.getInstance().showDisplayable((Displayable)this);
      ((DownloadPage)this).onFocus(true);
      ((Page)this).setActive(true);
    } else if(command == Command2.optionsBackCmd) {
      AbstractMidpScreen.getInstance().showDisplayable((Displayable)this);
      ((Page)this).setActive(true);
    } else if(command == Command2.optionsSelectCmd) {
      this.selectItem();
    } else if(command instanceof BrowseEvent) {
      PlayerController ctrl = PlayerController.current();
      ctrl.enqueueAndPlay((BrowseEvent)command);
    } else if(command == Command2.lwShopCmd) {
      // Re-enters onCommand with the default server object, which then takes whichever branch
      // matches its type.
      this.onCommand(ServerAccess.getDefaultServer());
    } else if(command == Command2.streamingCancelAltCmd) {
      // The alternate cancel command is dropped while a play-while-downloading player has not yet
      // started playback.
      if(super.downloadTask instanceof DownloadPlayer) {
        DownloadPlayer dp = (DownloadPlayer)super.downloadTask;
        if(dp.playWhileDownloading && !dp.playbackStarted) {
          return;
        }
      }

      super.downloadTask.onCommand(command);
    } else if(command == Command2.volumePlusCmd) {
      // The volume commands are mapped to seeking in the current playback.
      MediaPlayback.getInstance().seekForward();
    } else if(command == Command2.volumeMinusCmd) {
      MediaPlayback.getInstance().seekBackward();
    } else if(super.downloadTask != null) {
      super.downloadTask.onCommand(command);
    } else if(this.parent != this) {
      this.parent.onCommand(command);
    }
  }

  private static boolean isKeyBlocked() {
    // Always false, so every key event reaches the superclass.
    return false;
  }

  public void keyPressed(int keyCode) {
    if(isKeyBlocked()) {
      return;
    }

    super.keyPressed(keyCode);
  }

  public void keyRepeated(int keyCode) {
    if(isKeyBlocked()) {
      return;
    }

    super.keyRepeated(keyCode);
  }


  public final void selectItem() {
    this.openSelected();
  }

  public final void select() {
    this.openSelected();
  }

  private void openSelected() {
    BaseWidget selected;
    // Nothing happens when no item has focus.
    if((selected = ((Page)this).getFocusedItem()) == null) {
      return;
    }

    if(selected == this.addItem) {
      this.openPlaylistDialog();
    } else if(selected.flags >= 2) {
      // shop entries were added with ids starting at 2
      Vector items = this.playlist.pendingItems;
      MetadataEntry entry = (MetadataEntry)items.elementAt(selected.flags - 2);
      super.downloadTask.onSubmit(entry.key, null, null);
    } else {
      super.select();
    }

  }

  private void openPlaylistDialog() {
    Stack pageStack;
    (pageStack = new Stack()).push(this);
    // The new page gets a stack holding this menu, and pushScreen puts the new page on top of it.
    PlaylistCreatePage createPage = new PlaylistCreatePage(((Page)this).getPageTitle(), super.headerItem, this, pageStack, super.callback);
    createPage.initItems();
    pushScreen(createPage, pageStack);
  }

  public static void pushScreen(Page page, Vector pageStack) {
    // Sets the status area from the author of the SDAtitle skin record before showing the page,
    // then records the page on the stack.
    RecordEntry sdarecord = (RecordEntry)SkinRegistry.getInstance().getSkin("SDAtitle");
    AbstractMidpScreen midp = AbstractMidpScreen.getInstance();
    midp.onStatus(page, sdarecord.author);
    midp.showDisplayable(page);
    pageStack.addElement(page);
  }

  // not getTitle: that would override Displayable.getTitle, which the phone calls on every page
  public final String checkMetadataError() {
    // Delegates to the player, so this needs a DownloadPlayer as input listener.
    return this.playlist.checkMetadataError();
  }
}
