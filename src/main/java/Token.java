/**
 * Holds a text and an index of -1; only the first constructor argument is kept.
 */
public final class Token {

    public String text = null;

    public int index = -1;

    public Token(String text, String second, String third) {
        this.text = text;
    }

}
