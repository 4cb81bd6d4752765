/**
 * Config record parsed from a string: after the superclass constructor, field initializers read
 * name, version, flags and count in textual order, then each isEnabled check gates the next
 * optional part, the description and then the left, top, right and bottom ints.
 */
public final class RecordHeader2 extends ConfigItem
{
    public String name = nextString();
    public int version = nextColor();
	public int flags = nextColor();
    public String description;
   	public int count = nextColor();
public int left,top, right, bottom;

    public RecordHeader2(String s)
        throws Exception
    {
        super(s);
        if(isEnabled())
        {
            description = nextString();
            if (isEnabled ( ) )
            {
              left     = nextInt();
              top    = nextInt();
              right   = nextInt();
              bottom  = nextInt();
            }
        }
    }
}
