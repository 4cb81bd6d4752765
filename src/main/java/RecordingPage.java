/*
 * Shows a recording screen with a spacer, a time label and a progress bar, offering only the
 * cancel command. updateProgress sets both label and bar from seconds and repaints, and relayout
 * stretches the bar across the screen with equal side margins.
 */
import javax.microedition.lcdui.Canvas;

public final class RecordingPage extends LabeledScreen {
    private LabelItem2 messageLabel;
    private ProgressBar progressView;

    
    public RecordingPage(CommandListener2 listener) {
        super(Application.getString("shazam.title"),
              Application.getString("shazam.msg.recording"),
              null,
              (TextStyle) SkinRegistry.getInstance().getSkinOrDefault("page.streaming", "page.message"));
        this.messageLabel = new LabelItem2(this.skin, "", -1);
        this.messageLabel.loadFont("smallPlainFont");
        this.messageLabel.setActive(true);
        ProgressBarItem progressBarItem =
            (ProgressBarItem) SkinRegistry.getInstance().getSkin("streaming.progressBar");
        this.progressView = new ProgressBar(progressBarItem);
        addItem(new SpacerItem(12));
        addItem(this.messageLabel);
        addItem(this.progressView);
        addCommand(Command2.streamingCancelCmd, true);
        setListener(listener);
    }

    
    public final void relayout() {
        super.relayout();
        if (this.progressView != null) {
            Rect clip;
            (clip = this.progressView.clip).width = getScreenSize().width - clip.x * 2;
            this.progressView.clip = clip;
        }
    }

    
    public final void updateProgress(int currentSeconds, int totalSeconds) {
        // The label shows current and total time, such as the formatted 30 and 90 seconds
        // separated by a slash.
        this.messageLabel.text = (AbstractMidpScreen.formatTime(currentSeconds)
                                  + " / " + AbstractMidpScreen.formatTime(totalSeconds));
        this.progressView.setProgress(currentSeconds, totalSeconds);
        repaint();
    }
}
