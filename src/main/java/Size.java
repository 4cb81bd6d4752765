/**
 * Mutable width and height pair; toString gives "w,h = 10,20" for (10,20).
 */
public final class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final String toString() {
		return (new StringBuffer()).append("w,h = ").append(this.width).append(",").append(this.height).toString();
	}
}
