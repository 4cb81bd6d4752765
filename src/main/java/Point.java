/**
 * Mutable integer coordinate pair; toString gives "x,y = 3,4" for (3,4).
 */
public final class Point {
	public int pointX;
	public int pointY;

	public Point(int x, int y) {
		this.pointX = x;
		this.pointY = y;
	}

	public final String toString() {
		return (new StringBuffer()).append("x,y = ").append(this.pointX).append(",").append(this.pointY).toString();
	}
}
