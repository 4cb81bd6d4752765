/**
 * Parses a record into header fields by reading values in sequence through the inherited
 * nextString and nextInt calls. Java runs these field initializers right after super(record)
 * returns and in declaration order, so each field takes the value at its position in the record.
 */
public final class RecordHeader extends ConfigItem {
    /**
     * Reordering, adding or removing any field shifts every later value onto the wrong field.
     */
    public String        name        = nextString();
    public String        author      = nextString();
    public int           year        = nextInt();
    public int           trackCount  = nextInt();
    public String        genre       = nextString();
    public int           rating      = nextInt();
    public int           bitrate     = nextInt();
    public String        codec       = nextString();
    public int           channels    = nextInt();
    public int           sampleRate  = nextInt();
    public String        format      = nextString();
    public int           flags       = nextInt();
    public int           size        = nextInt();
    public String        path        = nextString();
    public int           index       = nextInt();
    public int           offset      = nextInt();
    public String        label       = nextString();
    public int           level       = nextInt();
    public int           depth       = nextInt();
    public String        comment     = nextString();
    public int           version     = nextInt();
    public int           revision    = nextInt();
    public String        description = nextString();

    public RecordHeader(final String record) throws Exception {
       super(record);
       // remaining values are read but not kept
       nextString();
       nextString();
       nextString();
       nextString();
       nextString();
       nextString();
    }
}
