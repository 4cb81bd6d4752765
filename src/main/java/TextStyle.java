/**
 * Parses a text layout record from a string through ConfigItem's readers. Two leading fields are
 * skipped, then title, year, author, edition, width, height, margins, line spacing, tab size and
 * font name follow in fixed order. The fallback font name and font size are read only when
 * isEnabled reports true. Otherwise they take the main font name and the height.
 */
public final class TextStyle extends ConfigItem {
  public int width;
  public int height;
  public int marginLeft;
  public int marginRight;
  public int marginTop;
  public int marginBottom;
  public int lineSpacing;
  public int tabSize;
  public String fontName;
  public String fallbackFontName;
  public int fontSize;
  public String title;
  public int year;
  public String author;
  public int edition;

  public TextStyle() {
  }

  public TextStyle(String s) throws Exception {
    super(s);
    nextString();
    nextString();
    title = nextString();
    year = nextColor();
    author = nextString();
    edition = nextColor();
    width = nextColor();
    height = nextColor();
    marginLeft = nextInt();
    marginTop = nextInt();
    marginRight = nextInt();
    marginBottom = nextColor();
    lineSpacing = nextInt();
    tabSize = nextInt();
    fontName = nextString();
    if (isEnabled()) {
      fallbackFontName = nextString();
    } else {
      fallbackFontName = fontName;
    }
    if (isEnabled()) {
      fontSize = nextColor();
    } else {
      fontSize = height;
    }
  }
}
