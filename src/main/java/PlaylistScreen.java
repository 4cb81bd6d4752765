import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PlaylistScreen extends Page implements CommandListener2, PlaybackCallbacks {
  private static Boolean showFontSelection;
  private boolean searchAtTop = true;
  private final Command2 okCommand = new Command2("msg.cmd.ok", 4);
  private final Command2 cancelCommand = new Command2("msg.cmd.cancel");
  private SettingItem source;
  private PlaylistScreen2 actionHandler;
  private Object defaultAction;
  private Object pendingCommand;
  private StoredRecord currentTrack;
  private int headerCount = 0;
  private ImageSprite[] items;
  private Font font;
  private ImagePanel playHeader;
  private TextField searchBar;
  private boolean selecting = false;
  private boolean defaultCommandActive = true;
  private boolean toggleMode = true;
  private boolean reordering;
  private char typedChar = '\u0000';
  private StoredRecord[] tracks;
  private Object savedCommand;
  private int savedIndex;

  public final String getTitle() {
    return this.searchBar != null ? this.searchBar.text : null;
  }

  public final SettingItem getStatus() {
    return this.source;
  }

  public final SettingItem getState() {
    if (this.getTitle() == null)
      return this.source;
    FilteredTrackList filtered;
    (filtered = new FilteredTrackList(this.source.search(this.getTitle()))).weight = this.source.weight;
    return filtered;
  }

  public final void onState(SettingItem source) {
    this.source = source;
    this.tracks = ((Playlist)source).items;
    this.reloadTrack(this.currentTrack);
    this.repaint();
  }

  public final void onOpen(String title, PlaylistScreen2 handler, SettingItem source, StoredRecord track, Object defaultAction, Object pendingCommand, String searchLabel) {
    this.pendingCommand = pendingCommand;
    this.actionHandler = handler;
    this.source = source;
    this.currentTrack = track;
    this.defaultAction = defaultAction;
    TextStyle style = (TextStyle)SkinRegistry.getInstance().getSkin("page.playlist");
    this.font = AbstractMidpScreen.createFont(style.title);
    this.init(style, this);
    if (searchLabel == null) {
      this.searchBar = null;
    } else {
      this.searchBar = new TextField(searchLabel, title, style, this.hasPointerEvents(), this);
      this.searchBar.setShowMode(false);
      this.updateSearchBounds();
    }

    this.tracks = source.search(this.searchBar == null ? null : this.searchBar.text);
    this.setTitle(SettingItem.stripSuffix(title));
    this.setTitleVisible(true);
    this.visible = false;
    this.updateCommands();
    this.onEvent(track);
    this.repaint();
    if (this.searchBar != null) {
      this.selectable = false;
      this.setTextInput(true);
    }

  }

  private void updateSearchBounds() {
    if (this.searchBar != null) {
      this.searchBar.layoutInScroll(super.contentBox.width, super.contentBox.x, this.getHeight(), this.searchAtTop, super.getTopOffset());
    }

  }

  public final void relayout() {
    if (this.playHeader != null) {
      int maxHeight = this.getViewHeight() / 2;
      int maxWidth = super.contentBox.width;
      DataEvent image;
      // shrink the header image so it fits half the view height and the content width
      if ((image = this.playHeader.image) != null && (image.getHeight3() > maxHeight || image.getWidth2() > maxWidth)) {
        DataEvent scaled = image.createFitted(maxWidth, maxHeight);
        this.playHeader.image = scaled;
      }
    }

    this.updateSearchBounds();
    super.relayout();
  }

  private ImageSprite createItem(StoredRecord record) {
    if (this.selecting) {
      if (showFontSelection == null) {
        showFontSelection = Version.toBoolean(Application.getInstance().config.getBoolean("showFontSelection", false));
      }

      CheckBox checkBox = new CheckBox((Settings)null);
      if (showFontSelection) {
        checkBox.updateHeightFromFont(this.font);
      }

      checkBox.gap = this.font.getHeight();
      return checkBox;
    } else {
      SkinRegistry skins = SkinRegistry.getInstance();
      switch(record.kind) {
      case 1:
        return new ImageSprite("icon.list.mytracks", skins);
      case 2:
        return new ImageSprite("icon.list.playlist", skins);
      case 3:
        return new ImageSprite("icon.list.artist", skins);
      case 4:
      case 5:
      case 9:
      case 11:
      default:
        if (!record.isAvailable()) {
          return new ImageSprite("icon.playlist.half", skins);
        } else if (PlaylistScreen2.getCurrentTrack() == record) {
          return new ImageSprite("icon.playlist.play", skins);
        } else if (record.isUnplayable()) {
          return new ImageSprite("icon.playlist.nplay", skins);
        } else if (record.hasLicense()) {
          if (record.isSubscription()) {
            return createVideoItem(record, skins, "icon.playlist.drmSubscrVideo", "icon.playlist.drmSubscr");
          } else {
            return record.isTimeLimited() ? createVideoItem(record, skins, "icon.playlist.drmTrialVideo", "icon.playlist.drmTrial") : createVideoItem(record, skins, "icon.playlist.drmVideo", "icon.playlist.drmTrack");
          }
        } else {
          return createVideoItem(record, skins, "icon.playlist.video", "icon.playlist.default");
        }
      case 6:
        return new ImageSprite("icon.list.newtracks", skins);
      case 7:
        return new ImageSprite("icon.list.pending", skins);
      case 8:
        return new ImageSprite("icon.list.album", skins);
      case 10:
        return new ImageSprite("icon.list.genre", skins);
      case 12:
        return new ImageSprite("icon.list.mypaidtracks", skins);
      }
    }
  }

  private static ImageSprite createVideoItem(StoredRecord record, SkinRegistry skins, String videoIcon, String defaultIcon) {
    if (record.isVideo()) {
      try {
        return new ImageSprite(videoIcon, skins);
      } catch (IllegalArgumentException e) {
        // no video icon in the skin, fall back to the plain one
      }
    }

    return new ImageSprite(defaultIcon, skins);
  }

  public final StoredRecord getItem() {
    int index;
    return (index = super.getSelectedIndex()) >= this.headerCount && index - this.headerCount < this.tracks.length ? this.tracks[index - this.headerCount] : null;
  }

  public final void onCommand(Object command) {
    if (this.actionHandler != null) {
      if (command == MessagePage.deleteCharCommand) {
        if (this.searchBar != null) {
          this.searchBar.backspace();
          this.onSearchDone();
        } else {
          this.repaint();
        }
      } else {
        AbstractMidpScreen screen;
        if (command == Command2.jukeboxOptionsCmd) {
          (screen = AbstractMidpScreen.getInstance()).invokeCommand(super.getPageTitle(), this.actionHandler.createOptions(this, this.getState(), this.getItem()), this);
        } else if (command == Command2.optionsBackCmd) {
          AbstractMidpScreen.getInstance().showDisplayable(this);
        } else if (command != this.okCommand && command != this.cancelCommand) {
          this.actionHandler.onCommand(command);
        } else {
          this.exitReorder(command == this.okCommand);
        }
      }
    }
  }

  public final void onEvent(StoredRecord track) {
    this.clearItems();
    Vector icons = new Vector();
    int selectedIndex = -1;
    if (track != null) {
      if (this.selecting && track.kind == 12) {
        track = null;
      }

      this.currentTrack = track;
    }

    try {
      String filterText = this.searchBar == null ? null : this.searchBar.text;
      this.tracks = this.source.search(filterText);
      if (this.source.order == 9) {
        DataEvent image = null;
        if (this.playHeader != null) {
          image = this.playHeader.image;
        }

        int i;
        if (image == null) {
          // take the image of the first track that has one
          for(i = 0; i < this.tracks.length && (!this.tracks[i].hasIndex() || (image = this.tracks[i].createSource()) == null); ++i) {
          }
        }

        if (image != null) {
          // the header image and the spacer below it take two rows
          icons.addElement(new ImageSprite());
          icons.addElement(new ImageSprite());
          this.playHeader = new ImagePanel(image);
          this.playHeader.reserveHeight = true;
          this.playHeader.centered = true;
          this.playHeader.selectable = false;
          this.addItem(this.playHeader);
          SpacerItem spacer;
          (spacer = new SpacerItem(4)).selectable = false;
          this.addItem(spacer);
        }
      }

      this.headerCount = icons.size();
      TextStyle itemStyle = super.skin;

      for(int i = 0; i < this.tracks.length; ++i) {
        if (this.tracks[i] == this.currentTrack) {
          selectedIndex = i + this.headerCount;
        }

        icons.addElement(this.createItem(this.tracks[i]));
        String label = this.getItemLabel(i);
        ActionItem item = new ActionItem(itemStyle, label, i + this.headerCount);
        item.layoutMode = 2;
        item.selectable = true;
        if (this.selecting && this.tracks[i].kind == 12) {
          item.selectable = false;
        }

        item.setEnabled(true);
        this.addItem(item);
      }

      this.items = new ImageSprite[icons.size()];
      icons.copyInto(this.items);
      super.setIcons(this.items);
      if (this.tracks.length == 0 && this.source instanceof Playlist2 && Application.hasKey("pl.isEmpty")) {
        ActionItem emptyItem = new ActionItem(itemStyle, Application.getString("pl.isEmpty"), 0);
        emptyItem.layoutMode = 2;
        emptyItem.selectable = false;
        this.addItem(emptyItem);
      }
    } catch (Exception e) {
      Application.reportException(690, e);
    }

    if (selectedIndex == -1) {
      selectedIndex = super.getFirstSelectable(true);
    }

    if (selectedIndex >= 0) {
      this.selectItem(selectedIndex, true);
    }

  }

  public final void reloadTrack(StoredRecord track) {
    this.onEvent(track);
    this.relayout();
    this.scrollToItem(super.getSelectedIndex());
    this.repaint();
  }

  public final boolean[] getFlags() {
    boolean[] flags = new boolean[this.items.length - this.headerCount];

    for(int i = this.headerCount; i < this.items.length; ++i) {
      flags[i - this.headerCount] = ((CheckBox)this.items[i]).selected;
    }

    return flags;
  }

  public final void setEnabled(boolean selected) {
    for(int i = this.headerCount; i < this.items.length; ++i) {
      ((CheckBox)this.items[i]).selected = selected;
    }

  }

  public final void onUpdate(StoredRecord track) {
    StoredRecord[] tracks = this.tracks;

    for(int i = this.headerCount; i < this.items.length; ++i) {
      CheckBox checkBox;
      boolean selected;
      if (this.selecting && tracks[i - this.headerCount].kind == 12 && tracks[i - this.headerCount] == track) {
        checkBox = (CheckBox)this.items[this.headerCount];
        selected = true;
      } else {
        checkBox = (CheckBox)this.items[i];
        selected = tracks[i - this.headerCount] == track;
      }

      checkBox.selected = selected;
    }

  }

  public final boolean isActive() {
    return this.selecting;
  }

  public final void setBusy(boolean toggleMode) {
    this.selecting = true;
    this.toggleMode = toggleMode;
  }

  public final void setItemSelected(int index, boolean selected) {
    if (index >= this.headerCount && !this.toggleMode) {
      ((CheckBox)this.items[index]).selected = selected;
    }

    super.setItemSelected(index, selected);
  }

  public void onSelect() {
    if (this.selecting) {
      if (this.pendingCommand != null) {
        this.onCommand(this.pendingCommand);
      }
    } else {
      this.actionHandler.onItemSelected(this, this.getItem());
    }

  }

  public void onFire() {
    if (this.reordering) {
      this.exitReorder(true);
      return;
    }

    if (this.selecting) {
      if (this.toggleMode) {
        if (this.items.length > 0) {
          CheckBox checkBox;
          if ((checkBox = (CheckBox)this.items[super.getSelectedIndex()]) != null) {
            checkBox.selected = !checkBox.selected;
            this.repaint();
          }
          return;
        }
      } else if (this.pendingCommand != null) {
        this.onCommand(this.pendingCommand);
        return;
      }
    } else {
      this.actionHandler.onItemSelected(this, this.getItem());
    }
  }

  public void onDefault() {
    this.onCommand(this.defaultAction);
  }

  private void refreshCommands() {
    super.clearCommands();
    this.updateCommands();
  }

  public final void refresh() {
    if (!this.reordering) {
      this.reordering = true;
      this.savedCommand = this.pendingCommand;
      this.pendingCommand = this.okCommand;
      this.savedIndex = super.getSelectedIndex();
      this.refreshCommands();
    }

  }

  public final void exitReorder(boolean save) {
    if (this.reordering) {
      this.reordering = false;
      this.pendingCommand = this.savedCommand;
      this.refreshCommands();
      if (save) {
        try {
          this.source.reload();
        } catch (Exception e) {
          Application.reportFailure(1074755, e, "Could not save playlist");
        }
      } else {
        // move the item back to where reordering started
        int index = super.getSelectedIndex();
        int delta;
        if ((delta = this.savedIndex - index) != 0) {
          StoredRecord track = this.getItem();
          this.source.sortRange(index, delta);
          this.reloadTrack(track);
        }
      }

      this.repaint();
    }

  }

  public final void pageUp() {
    if (this.reordering) {
      this.moveItem(-1);
    } else {
      super.pageUp();
    }

  }

  private void moveItem(int delta) {
    int index = super.getSelectedIndex();
    StoredRecord track = this.getItem();
    delta = this.source.sortRange(index, delta);
    int scrollOffset = super.getScrollOffset();
    this.onEvent(track);
    super.setSelection(index + delta, false, false);
    this.relayout();
    super.setScrollOffset(scrollOffset);
    this.scrollToItem(super.getSelectedIndex());
    this.repaint();
  }

  public final void pageDown() {
    if (this.reordering) {
      this.moveItem(1);
    } else {
      super.pageDown();
    }

  }

  public final void moveDown() {
    if (this.reordering) {
      this.moveItem(1);
    } else {
      super.moveDown();
    }

  }

  public void keyPressed(int keyCode) {
    AbstractMidpScreen.getInstance().flashBacklight2();
    super.keyPressed(keyCode);
  }

  public final void scrollUp() {
    if (!this.reordering) {
      super.scrollUp();
    }

  }

  public final void scrollDown() {
    if (!this.reordering) {
      super.scrollDown();
    }

  }

  public final void moveUp() {
    if (this.reordering) {
      this.moveItem(-1);
    } else {
      super.moveUp();
    }

  }

  public void keyReleased(int keyCode) {
    if (this.searchBar != null) {
      int action = Page.getKeyAction(this, keyCode);
      if (this.searchBar.onKey(keyCode, action, super.repeating)) {
        this.onSearchDone();
      } else {
        super.keyReleased(keyCode);
      }

    } else {
      AbstractMidpScreen screen = AbstractMidpScreen.getInstance();
      char upperChar;
      if ((upperChar = Character.toUpperCase(screen.translateKey(this.typedChar, keyCode, super.repeating))) == 0) {
        int action;
        if ((action = Page.getKeyAction(this, keyCode)) == 1 || action == 6) {
          this.typedChar = 0;
          this.showKeyIndicator(this.typedChar);

          this.repaint();
        }

        char inputChar;
        if ((inputChar = screen.getTextInputChar(action, keyCode)) != 0) {
          upperChar = Character.toUpperCase(inputChar);
        } else {
          super.keyReleased(keyCode);
        }
      }

      char lowerChar;
      if ((lowerChar = Character.toLowerCase(upperChar)) != 0) {
        this.typedChar = Character.toUpperCase(lowerChar);
        this.showKeyIndicator(upperChar);

        // jump to the first item whose label starts with the typed character
        StoredRecord[] tracks = this.tracks;

        for(int i = 0; i < tracks.length; ++i) {
          String label;
          if ((label = this.getItemLabel(i)).length() != 0 && Character.toLowerCase(label.charAt(0)) == lowerChar) {
            this.selectItem(i + this.headerCount, false);
            break;
          }
        }

        this.repaint();
      }
    }
  }

  public void pointerPressed(int x, int y) {
  }

  public void pointerReleased(int x, int y) {
  }

  private String getItemLabel(int index) {
    BaseEntry entry = this.tracks[index];
    if (this.source.order == 3) {
      return entry.artist;
    } else if (this.source.order == 4) {
      return entry.title;
    } else if (this.source.order == 9) {
      int number = entry.getTrackNumber();
      String label = entry.title;
      if (number != -1) {
        int partCount;
        if ((partCount = entry.getAlbumTotal()) > 1) {
          int partNumber = entry.getAlbumNumber();
          label = number + "," + partNumber + ". " + label;
        } else {
          label = number + ". " + label;
        }
      }

      return label;
    } else {
      return this.source.order == 10 ? entry.artist : entry.buildDisplayName(this.source.weight == 2);
    }
  }

  public PlaylistScreen(String pageId) {
    super.helpKey = pageId;
  }

  public void paint(Graphics g) {
    super.paint(g);
    if (!AbstractMidpScreen.getInstance().hasSideBar()) {
      if (this.searchBar != null) {
        this.searchBar.paint(g);
      }
    }

  }

  public final int getContentHeight() {
    return this.searchBar != null && !this.searchAtTop ? super.getContentHeight() + this.searchBar.clip.height + 4 : super.getContentHeight();
  }

  public void showNotify() {
    super.showNotify();
    if (this.searchBar != null) {
      this.selectable = false;
      this.setTextInput(true);
    }

  }

  public final int getTopOffset() {
    int offset = super.getTopOffset();
    if (this.searchBar != null && this.searchAtTop) {
      offset += this.searchBar.clip.height + 1;
    }

    return offset;
  }

  public final void onSearchDone() {
    boolean searchEmpty;
    if ((searchEmpty = this.searchBar.text.length() == 0 || this.searchBar.cursor == 0) != this.defaultCommandActive) {
      this.refreshCommands();
    }

    this.reloadTrack(this.getItem());
    this.repaint();
  }

  private void updateCommands() {
    if (this.searchBar != null && this.searchBar.text.length() != 0 && this.searchBar.cursor != 0) {
      super.select(MessagePage.deleteCharCommand, true);
      this.defaultCommandActive = false;
    } else if (this.reordering) {
      super.select(this.cancelCommand, true);
      this.defaultCommandActive = false;
    } else {
      super.select(this.defaultAction, true);
      this.defaultCommandActive = true;
    }

    if (this.pendingCommand != null) {
      super.select(this.pendingCommand, false);
    } else {
      super.select(Command2.jukeboxOptionsCmd, false);
    }

  }

  public final void onFlags(boolean[] flags) {
    this.toggleMode = true;
    int index = this.headerCount;

    for(int flagIndex = 0; index < this.items.length; ++flagIndex) {
      ((CheckBox)this.items[index]).selected = flags[flagIndex];
      ++index;
    }

  }

  public final Page getModel() {
    return this;
  }
}
