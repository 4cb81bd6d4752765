/**
 * Four edges plus padding, margin and minimum size, with a cursor that starts at top and that
 * advance moves by a delta.
 */
public final class Bounds {
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int cursor;
	public int minWidth;
	public int minHeight;
	public int padX;
	public int padY;
	public int marginX;
	public int marginY;
	private boolean shrunk = false;

	private Bounds() {
	}

	public Bounds(int left, int top, int right, int bottom, Size padding,
	              Point size, Size margin, int startX) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		minWidth = size.pointX;
		minHeight = size.pointY;
		padX = padding.width;
		padY = padding.height;
		marginX = margin.width;
		marginY = margin.height;
		cursor = top;
	}

	public final void advance(int delta) {
		cursor = cursor + delta;
	}

	/**
	 * Only the first call moves the edges: left 0, right 100, shrink(4) gives 4 and 96, and later
	 * calls change nothing.
	 */
	public final void shrink(int delta) {
		if (shrunk == false) {
			shrunk = true;
			left = left + delta;
			right = right - delta;
		}
	}
}
