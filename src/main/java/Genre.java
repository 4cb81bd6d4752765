/**
 * A genre of a track: a number of the genre table (-1 remix, -2 cover) or a free text. Genres are
 * keys of the genre lists, so two numbered genres are equal when their numbers are.
 */
public final class Genre {
	private final int id;
	private final String text;

	/** Text the tag gives after a number, e.g. "Rock" in "(17)Rock". */
	public String label;

	public Genre(String text) {
		// Integer.MIN_VALUE only fills the number of a text genre; equals and hashCode then go by
		// the text alone.
		this.id = Integer.MIN_VALUE;
		this.text = text;
	}

	public Genre(int id) {
		this.id = id;
		this.text = null;
	}

	public final boolean equals(Object other) {
		if (!(other instanceof Genre)) {
			return false;
		}
		Genre genre = (Genre) other;
		// A text genre equals any genre with the same text. label never takes part, so "(17)Rock"
		// and "(17)" are one key.
		return text == null ? genre.text == null && genre.id == id : text.equals(genre.text);
	}

	public final int hashCode() {
		return text == null ? id : text.hashCode();
	}

	/** The name from the genre table, else the tag's own text, else the number. */
	public final String toString() {
		if (text != null) {
			return text;
		}
		String name = BaseEntry.getGenreName(id);
		if (name == null) {
			name = label;
		}
		return name != null ? name : String.valueOf(id);
	}
}
