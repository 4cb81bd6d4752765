/**
 * Parses a record string: the ConfigItem constructor consumes it, then two ints, a color and two
 * strings are read in order.
 */
public final class ConfigRecord extends ConfigItem { 
    public int startX;
    public int startY;
    public int depth;
    public String title;
    public String label;

    public ConfigRecord(String record) throws Exception 
    {
        super(record);

        startX = nextInt();
        startY = nextInt();
        depth = nextColor();
        title = nextString();
        label = nextString();
    }
}
