/**
 * Callbacks a playback view exposes for track events, state changes and queries of its current
 * item.
 */
public interface PlaybackCallbacks {
    public void onEvent(final StoredRecord trackEvent);

    public void onRemove(final StoredRecord tasked);

    public void setBusy(final boolean busy);

    public void onOpen(final String label, final Payload payload, final PlaybackState status, final StoredRecord whatParent, final Object whatDeployed, final Object whatResign, final String path);

    public void onState(final PlaybackState value);

    public void setEnabled(final boolean value);

    public void onFlags(final boolean[] value);

    public void onUpdate(final StoredRecord modified);

    public String getTitle();

    public Page getModel();

    public PlaybackState getState();

    public StoredRecord getItem();

    public boolean[] getFlags();

    public boolean isActive();

    public int getIndex();

    public PlaybackState getStatus();

    public String getLabel();

    public void refresh();
}
