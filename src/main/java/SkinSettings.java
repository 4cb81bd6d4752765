/**
 * Reads a skin configuration string in fixed order through ConfigItem's sequential readers:
 * padding, border thickness, foreground and background. If isEnabled then reports true, one entry
 * is skipped and loaded is cleared, and a second true reads the highlight background. Fields that
 * are not read keep their defaults.
 */
public final class SkinSettings extends ConfigItem {

	public int elementPadding = 4;
    public int borderThickness = 1;
    public int foreground = 0xffffff;
    public int background = 0xffffff;
    public int backgroundHl = 0xffffff;
    public int controlSize = 20;
    public boolean loaded = true;
    
    public SkinSettings(String data) throws Exception {
        super(data);
        elementPadding = nextInt();
        borderThickness = nextInt();
        foreground  = nextColor();
        background  = nextColor();
        if(isEnabled()) {
            super.nextString(); // skip next entry
            loaded = false;
            if(isEnabled()) {
                backgroundHl = nextColor();
            }
        }
    }
}
