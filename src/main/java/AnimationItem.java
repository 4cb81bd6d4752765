/**
 * Skin entry of a busy animation: "animation,count,frame images...,frameDelay,startX,step,offsetY".
 * The first frame stays still; the second one moves by step pixels each frame.
 */
public final class AnimationItem extends ConfigItem {
	public String[] frames;
	public int frameDelay;
	public int startX;
	public int step;
	public int offsetY;

	public AnimationItem(String line) throws Exception {
		super(line);
		// The count decides how many names are read before frameDelay, so a wrong count shifts
		// every later field.
		frames = new String[nextInt()];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = nextString();
		}
		frameDelay = nextInt();
		startX = nextInt();
		step = nextInt();
		offsetY = nextInt();
	}
}
