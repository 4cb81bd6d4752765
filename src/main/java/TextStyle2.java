/*
 * Reads font size, alignment text, face and style in that order from the config at basePath,
 * skipping one trailing boolean, and maps the alignment word to a Graphics anchor.
 */
import javax.microedition.lcdui.Graphics;

public final class TextStyle2 extends ConfigItem {
	public int fontSize;
	public String alignText;
	public String fontFace;
	public int fontStyle;
	
	public TextStyle2(String basePath) throws Exception {
		super(basePath);
		fontSize = nextInt();
		alignText = nextString();
		fontFace = nextString();
		fontStyle = nextColor();
		nextBoolean();
	}

	public final int getAlignment() {
		return alignText.equals("center") ? Graphics.HCENTER :
				alignText.equals("right") ? Graphics.RIGHT : Graphics.LEFT;
	}
}
