/**
 * Skin entry that names an image resource: "string,/name.png".
 */
public final class ImageHolder extends ConfigItem {
	public String image;

	public ImageHolder(String line) throws Exception {
		super(line);
		// The image name is the field that follows the entry's string.
		image = nextString();
	}
}
