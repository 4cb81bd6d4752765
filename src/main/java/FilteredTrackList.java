public final class FilteredTrackList extends SettingItem {
    public FilteredTrackList(StoredRecord[] tracks) {
        // The tracks array is stored as the value itself, not a copy.
        super("pl.filteredTracks", true, 13);
        ((AbstractSetting) this).value = tracks;
    }

    public final boolean isEditable() {
        return true;
    }
}
