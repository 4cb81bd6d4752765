/**
 * A MainMidlet whose screen factory returns an AppStartup bound to this MIDlet.
 */
public class Digicont extends MainMidlet
{
    public final AppScreen createScreen()
    {
        return new AppStartup(this);
    }
}
