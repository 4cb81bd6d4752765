/**
 * Shows a download or preview screen: a header track item, a status label with a percentage and a
 * progress bar, then an optional label and bar for playback progress. The download task pushes
 * byte counts through setProgress, and refreshStatus turns those counts and the MediaPlayback
 * singleton's position and duration into label text and bar state. buildUi must run before
 * refreshStatus or startPlaybackIfReady, since both bars are created there. relayout runs only
 * while layoutPending is false, and setItem, sizeChanged, buildUi and startPlaybackIfReady clear
 * it to force a fresh layout. When playback is not allowed from the start, the play label and bar
 * are inserted at insertIndex once playback is first seen running.
 */
public class DownloadPage extends LabeledScreen implements DownloadListener {
    
    public TrackInfo headerItem;
    public StoredRecord callback;
    private String statusText;
    private LabelItem2 progressLabel;
    public ProgressBar progressBar;
    private String playProgressText;
    public LabelItem2 playProgressLabel;
    public ProgressBar playProgressBar;
    public int insertIndex;
    private ActionItem chargedNotice;
    private boolean completed;
    public boolean preview;
    public boolean playbackAllowed;
    public boolean layoutPending;
    private boolean playbackStarted;
    private boolean finishedShown;
    public InputListener downloadTask;
    private int downloaded;
    private int total;
    private String prefetchingMessage;
    
    
    public DownloadPage(InputListener task, String title, String message,
                       String info, boolean preview, boolean playbackAllowed) {
        super(title, null, null,
              (TextStyle) SkinRegistry.getInstance().getSkinOrDefault("page.streaming", "page.message"));
        this.downloadTask = task;
        this.preview = preview;
        this.playbackAllowed = playbackAllowed;
        this.headerItem = new TrackInfo(this.skin, true);
        // The message is prefixed with a bold tag and the info string goes in the first field; the
        // remaining fields stay empty.
        this.headerItem.setTrackFields(info, "<B>" + message, null, null, null, null, 0);
        setListener(task);
    }
    

    /** Download progress updates. */
    public final void setProgress(int notused, int downloaded, int total, int notused2, boolean busy) {
        // Only stores the counts; nothing on screen changes until the next refreshStatus reads
        // them.
        this.downloaded = downloaded;
        this.total = total;
        this.busy = busy;
    }

    
    public final void setItem(DataEvent event) {
        headerItem.setImage(event);
        // Clearing the flag first lets relayout actually run again now that the header image may
        // have changed its height.
        layoutPending = false;
        relayout();
        invalidate();
    }
    
    public void setCallback(StoredRecord record) {
        this.callback = record;
    }
    
    
    public final void onFocus(boolean focused) {
    }
    
    
    public void relayout() {
        // The flag makes repeated calls cheap: layout is redone only after something resets
        // layoutPending to false.
        if (!layoutPending) {
            layoutPending = true;
            super.relayout();
            if (progressBar != null) {
                Rect clip;
                clip = progressBar.clip;
                // Bar width is the screen width minus the left offset on both sides, so the bar is
                // centred: on a 240 wide screen with x 10 it becomes 220.
                int width = getScreenSize().width - clip.x * 2;
                clip.width = width;
                progressBar.clip = clip;
                
                // Both bars get the same width; buildUi creates them together, so playProgressBar
                // is set whenever progressBar is.
                clip = playProgressBar.clip;
                clip.width = width;
                playProgressBar.clip = clip;
            }
        }
    }


    public void sizeChanged(int width, int height) {
        // A new screen size invalidates the cached layout, so the guard in relayout is reset
        // before the parent handles the change.
        layoutPending = false;
        super.sizeChanged(width, height);
    }
    
    
    public final void buildUi() {
        addItem(headerItem);
        addBlankLine();
        if (this.preview) {
            statusText = Application.getString("preview.preparing");
        } else {
            statusText = Application.getString("download.preparing");
        }
        
        // The status label text is replaced each refresh by statusText plus a percentage once a
        // total is known.
        this.progressLabel = new LabelItem2(skin, statusText, -1);
        this.progressLabel.setActive(true);
        addItem(this.progressLabel);
        
        ProgressBarItem barItem = (ProgressBarItem)
            SkinRegistry.getInstance().getSkin("streaming.progressBar");
            
        this.progressBar = new ProgressBar(barItem);
        
        addItem(this.progressBar);
        // A skin with a non-zero margin gets a blank line of spacing below the download bar.
        if (barItem.margin != 0) {
            addBlankLine();
        }

        this.playProgressText = Application.getString("download.playProgressTxt");
        this.playProgressLabel = new LabelItem2(skin, this.playProgressText, -1);
        this.playProgressLabel.setActive(true);

        Application app = Application.getInstance();
        // With showPrefetchMsg set, the play label starts with the prefetching text instead of the
        // plain play progress text.
        if (app.config.getBoolean("showPrefetchMsg", false)) {
            this.prefetchingMessage = Application.getString("player.prefetching");
            this.playProgressLabel.text = this.prefetchingMessage;
        }
        // The play label is shown now only if playback is allowed or there is a prefetch message
        // to show; otherwise startPlaybackIfReady inserts it later.
        if (this.playbackAllowed || this.prefetchingMessage != null) {
            addItem(this.playProgressLabel);
        }
        
        // The play bar is always created, even when not added, because relayout and refreshStatus
        // update it unconditionally.
        this.playProgressBar = new ProgressBar(barItem);
        
        if (this.playbackAllowed) {
            addItem(this.playProgressBar);
        } else {
            // Remembers the slot just after the items added so far, where the play label and bar
            // are inserted once playback starts.
            this.insertIndex = getItemCount();
        }
        if (!this.preview) {
            String msg = Application.getString("download.playing");
            LabelItem2 item;
            (item = new LabelItem2(skin, msg)).loadFont("mediumItalicFont");
            // An empty playing message adds no item.
            if (msg.length() != 0) {
                addItem(item);
            }
            String msg2 = Application.getString("download.charged")
                + "\n ";
            chargedNotice = new ActionItem(skin, msg2);
            // The notice item is created either way so refreshStatus can later set the done text;
            // it is only added when either message has text.
            if (Application.getString("download.charged").length() > 0
                || Application.getString("download.done.msg2").length() > 0) {
                addItem(chargedNotice);
            }
        }
        setPlayCommand();

        setInitialized(true);
        // Leaves the flag cleared so the first relayout after building lays out all the new items.
        layoutPending = false;
    }
    
    public final void refreshStatus() {
        // A total of -1 means the size is unknown, so the download bar is shown inactive instead
        // of with a ratio.
        if (total == -1) {
            this.progressBar.active = false;
        } else {
            this.progressBar.active = true;
            this.progressBar.setProgress(downloaded, total);
        }
        MediaPlayback mediaPlayback = MediaPlayback.getInstance();
        int durationInt = mediaPlayback.getDurationSeconds();
        int positionInt = mediaPlayback.getPositionSeconds();
        // The duration is raised to the position so the bar never passes full: position 70 with
        // duration 60 draws as 70 of 70.
        if (positionInt > durationInt) {
            durationInt = positionInt;
        }
        this.playProgressBar.setProgress(positionInt, durationInt);
        // Playback counts as running if a real duration is known or the position has moved;
        // getDurationSeconds turns an unknown duration into 0.
        if ((durationInt != 0 && durationInt != -1) || positionInt != 0) {
            // State 2 is what MediaPlayback.getState returns for a started player; playbackStarted
            // makes the insertion happen only once.
            if (!this.playbackStarted && mediaPlayback.getState() == 2) {
                this.playbackStarted = true;
                startPlaybackIfReady(mediaPlayback);
            }
            this.playProgressLabel.text = (this.playProgressText + " "
                                           + AbstractMidpScreen.formatTime(positionInt)
                                           + " / "
                                           + AbstractMidpScreen.formatTime(durationInt));
        } else {
            if (this.prefetchingMessage != null) {
                this.playProgressLabel.text = this.prefetchingMessage;
            } else {
                this.playProgressLabel.text = this.playProgressText;
            }
            // Timing information vanishing after playback had begun is taken as the end of
            // playback, and the hook fires only once.
            if (this.playbackStarted && !this.finishedShown) {
                this.finishedShown = true;
                onPlaybackStopped(mediaPlayback);
            }
            // After the end has been shown the play label is blanked on every later refresh.
            if (this.finishedShown) {
                this.playProgressLabel.text = "";
            }
        }
        if (total > 0) {
            // Integer percentage, truncated: 150 of 600 gives 25, and 599 of 600 gives 99.
            int percent = downloaded * 100 / total;
            progressLabel.text = statusText + " " + percent + "%";
        }
        // Completion is handled once, and only for a non-zero total that the downloaded count has
        // reached.
        if (downloaded == total && !completed && total != 0) {
            completed = true;
            this.progressLabel.loadFont("mediumBoldFont");
            if (this.chargedNotice != null
                    && Application.getString("download.done.msg2").length() > 0) {
                this.chargedNotice.setText(Application.getString("download.done.msg2"));
                this.chargedNotice.refreshLayout();
            }
            this.progressBar.active = false;
            // keys locked while a broken download was taken up again (DownloadPlayer.showDisplay)
            this.inputLocked = false;
            // Replaces the cancel command with the commands for a finished download.
            this.updateCommands();
        }
        super.refreshStatus();
    }

    public void startPlaybackIfReady(MediaPlayback mediaPlayback) {
        // Only needed when buildUi left the play items out; otherwise they are already on screen.
        if (!playbackAllowed) {
            int idx = insertIndex;
            // If the prefetch message caused buildUi to add the label, it already sits before
            // insertIndex and only the bar is inserted there.
            if (indexOf(playProgressLabel) == -1) {
                insert(playProgressLabel, idx);
                idx++;
            }
            insert(playProgressBar, idx);
            // Inserted items change the layout, so the guard is cleared to let relayout run.
            layoutPending = false;
            relayout();
        }
    }

    /**
     * Empty hook called once from refreshStatus when playback ends; subclasses can override it.
     */
    public void onPlaybackStopped(MediaPlayback mediaPlayback) {
    }

    /**
     * The cancel command is the only command while the download runs.
     */
    public void setPlayCommand() {
        addCommand(Command2.streamingCancelCmd, true);
    }
    
    /**
     * The second argument to addCommand is true only for the first command added, so exactly one
     * command gets it and at least one is always added. With the task enabled and no shutdown
     * flag, the shop command gets true and the player or home command false.
     */
    public void updateCommands() {
        boolean shownCancel = false;
        clearCommands();

        if (this.downloadTask.isEnabled()) {
            addCommand(Command2.downloadShopCmd, true);
            shownCancel = true;
        }
        if (!Application.getInstance().config.getBoolean("shutDownAtEndOfDLorPV", false)) {
            // While the main screen reports busy, home is offered instead of the player command.
            if (AbstractMidpScreen.getInstance().isBusy()) {
                addCommand(Command2.backToWheelHomeCmd, !shownCancel);
            } else {
                addCommand(Command2.downloadPlayerCmd, !shownCancel);
            }
            shownCancel = true;
        }
        if (!shownCancel) {
            addCommand(Command2.backToWheelHomeCmd, true);
        }
    }
    
    public final void refresh() {
        invalidate();
    }

    
    /**
     * Flashes the backlight on every key before normal key handling.
     */
    public void keyPressed(int n) {
        AbstractMidpScreen.getInstance().flashBacklight2();
        super.keyPressed(n);
    }
}
