/**
 * Declares the contract between playback code and a view: notification calls push records, states
 * and flags into the implementer, and matching getters read the same kinds of values back. No call
 * order is fixed here.
 */
public interface PlaybackCallbacks {
    public void onEvent(final StoredRecord trackEvent);

    public void reloadTrack(final StoredRecord tasked);

    public void setBusy(final boolean busy);

    /**
     * The three Object parameters are untyped, so the implementer must know what each caller
     * passes.
     */
    public void onOpen(final String label, final PlaylistScreen2 payload, final SettingItem status, final StoredRecord whatParent, final Object whatDeployed, final Object whatResign, final String path);

    public void onState(final SettingItem value);

    public void setEnabled(final boolean value);

    public void onFlags(final boolean[] value);

    public void onUpdate(final StoredRecord modified);

    public String getTitle();

    public Page getModel();

    public SettingItem getState();

    public StoredRecord getItem();

    public boolean[] getFlags();

    public boolean isActive();

    public int getSelectedIndex();

    public SettingItem getStatus();

    public String getPageTitle();

    public void refresh();
}
