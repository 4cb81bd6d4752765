public final class PlaylistEntry extends MediaEntry {
   public MediaCollection playlist;

   public PlaylistEntry(MediaCollection pl) {
      // The display name shows the item count, such as "Rock [12]"; pl must be a Playlist.
      super("", "", "", pl.getName() + " [" + ((Playlist)pl).items.length + "]");
      this.kind = 2;
      this.playlist = pl;
   }
}
