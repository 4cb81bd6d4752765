/**
 * Wraps a playlist as a kind-2 record titled with its name and item count, like "Rock [12]".
 */
public final class PlaylistEntry extends StoredRecord {
   public Playlist2 playlist;

   public PlaylistEntry(Playlist2 pl) {
      super("", "", "", pl.getName() + " [" + ((Playlist)pl).items.length + "]");
      this.kind = 2;
      this.playlist = pl;
   }
}
