/**
 * A progress screen that shows elapsed time and, once the estimate settles, an estimated total.
 * onEvent returns false after cancel is pressed.
 */
public final class SyncDialog extends LabeledScreen implements ProgressListener, CommandListener2 {
    
    private LabelItem2 label;
    private ProgressBar progressBar;

    private long startTime;
    /**
     * Zero means nothing has been shown yet, so the first onEvent always refreshes the screen.
     */
    private long nextUpdate = 0;
    private boolean cancelled = false;

    /**
     * The estimate from the previous refresh. Once estimateStable is set it stays set until
     * onStart clears it.
     */
    private int lastEstimate;
    private boolean estimateStable;

    public static final Command2 CANCEL_KEY = new Command2("sync.cancel");

    public SyncDialog() {
        super(Application.getString("sync.title"),
            Application.getString("sync.text"), null,
            (TextStyle)SkinRegistry.getInstance().
            getSkinOrDefault("page.streaming", "page.message"));

        label = new LabelItem2(this.skin, "", -1);
        label.loadFont("smallPlainFont");
        label.setActive(true);

        ProgressBarItem pbi = (ProgressBarItem)SkinRegistry.getInstance().
            getSkin("streaming.progressBar");
        progressBar = new ProgressBar(pbi);

        this.addItem(new SpacerItem(12));
        this.addItem(label);
        this.addItem(progressBar);

        this.addCommand(CANCEL_KEY, true);
        this.setListener((CommandListener2)this);
    }

    public final void relayout() {
        super.relayout();
        if(progressBar != null) {
            // fix widths
            Rect b = progressBar.clip;
            // Stretches the progress bar so the gap on its right matches its left offset b.x.
            b.width = getScreenSize().width - b.x * 2;
            progressBar.clip = b;
        }
    }

    public void onCommand(Object token) {
        if(token == CANCEL_KEY) {
            cancelled = true;
        }
    }

    public void onStart() {
        startTime = System.currentTimeMillis();
        lastEstimate = 0;
        estimateStable = false;
    }

    public boolean onEvent(int count, int total) {
        long time = System.currentTimeMillis();

        // Refreshes at most once every 500 ms. Events in between only report the cancel state.
        if(nextUpdate == 0 || time >= nextUpdate) {
            nextUpdate = time + 500;
            // Elapsed milliseconds since onStart. Example: 4000 ms after 4 of 10 items gives (4000
            // / 4) * 10 = 10000 ms. The time per item is rounded down before the multiply.
            int span = (int)(time - startTime);

            // estimated total time: time per item so far times the item count
            int est = (count > 0)?(span / count) * total:0;

            // the estimate is shown once it stays within 10% of the previous one
            if(lastEstimate != 0 && count > 1 && !estimateStable) {
                // Example: a previous estimate of 10000 and a new one of 10500 give a tolerance of
                // 1050. Since 10500 lies inside 8950..11050, the total starts showing.
                int tolerance = est / 10;
                if(est < lastEstimate + tolerance &&
                        est > lastEstimate - tolerance) {
                    estimateStable = true;
                }
            }

            lastEstimate = est;
            
            // formatTime is given whole seconds, rounded down.
            String text = AbstractMidpScreen.formatTime(span / 1000);
            if(estimateStable) {
                text += " / " + AbstractMidpScreen.formatTime(est / 1000);
            }

            label.text = text;
    
            progressBar.setProgress(count, total);
            repaint();
        }

        // Returning false asks the caller to stop. The result stays true until CANCEL_KEY arrives
        // through onCommand.
        return !cancelled;
    }

    public void onStop() {
    }
}
