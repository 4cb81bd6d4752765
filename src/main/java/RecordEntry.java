/**
 * An entry whose fields are read from a configuration line.
 */
public final class RecordEntry extends ConfigItem {
	
	public String name;
	public int width;
	public int height;
  public String url;
  public String author;
  public String description;
  public String version;
  public String copyright;

  /**
   * Values are taken by successive nextString and nextInt calls in this fixed order, width and
   * height as integers; any exception they throw leaves the constructor and no entry is built.
   */
  public RecordEntry(final String line) throws Exception {
    super(line);
    name = nextString();
    width = nextInt();
    height = nextInt();
    url = nextString();
    author = nextString();
    description = nextString();
    version = nextString();
    copyright = nextString();
  }

}
