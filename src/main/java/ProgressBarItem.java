/**
 * Parses its string through ConfigItem's readers: it discards the first string, then reads the
 * name, four integers and two colours. spacing, margin and scale are read in turn only while
 * isEnabled holds; otherwise they keep 4, 4 and 1.
 */
public final class ProgressBarItem extends ConfigItem {
	public String name;
	public int width;
	public int height;
	public int depth;
	public int stride;
	public int firstIndex;
	public int lastIndex;
	public int spacing = 4;
	public int margin = 4;
	public int scale = 1;
	
	public ProgressBarItem (String s) throws Exception {
		super(s);
		
		nextString(); // skipped
		name = nextString();
		
		width = nextInt();
		height = nextInt();
		depth = nextInt();
		stride = nextInt();
		firstIndex = nextColor();
		lastIndex = nextColor();
		
		if (isEnabled()) {
			spacing = nextInt();
		}
		if (isEnabled()) {
			margin = nextInt();
		}
		if (isEnabled()) {
			scale = nextInt();
		}
	}
}
