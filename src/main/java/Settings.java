/**
 * Reads a config section in a fixed order: major, minor, title, url, then a colour it discards.
 */
public final class Settings extends ConfigItem {

	public int major = 0;
	public int minor = 0;
	public String title;
	public String url;
	
	public Settings(String section) throws Exception {
		super(section);
		major = this.nextInt();
		minor = this.nextInt();
		title = this.nextString();
		url = this.nextString();
		this.nextColor();
	}
}
