public final class FilteredTrackList extends SettingItem {
    public FilteredTrackList(StoredRecord[] tracks) {
        // The tracks array becomes the list's items itself, not a copy.
        super("pl.filteredTracks", true, 13);
        ((Playlist) this).items = tracks;
    }

    public final boolean isEditable() {
        return true;
    }
}
