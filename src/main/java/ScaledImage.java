/*
 * Draws an Image resized to scaledWidth by scaledHeight using nearest-neighbour sampling. Source
 * rows are read with getRGB into one scratch buffer and scaled rows are drawn with drawRGB from
 * another. setImage records the source size and setSize picks the target size; drawScaled does the
 * work, and paint adapts it to Component. The two 5000-int buffers are shared across instances
 * through static weak references, so they can be reclaimed once no instance holds them.
 */
import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScaledImage implements Component {
	public Image image;
	public int imageWidth;
	public int imageHeight;

	public int scaledWidth;
	public int scaledHeight;

	private int[] srcPixels;
	private int[] dstPixels;

	private static Object cachedSrcRef;
	private static Object cachedDstRef;

	public final int getLeft() {
		return scaledWidth;
	}

	public final int getTop() {
		return scaledHeight;
	}

	public final void setImage(Image newImage) {
		this.image = newImage;
		if (this.image != null) {
			imageWidth = this.image.getWidth();
			imageHeight = this.image.getHeight();
		}
	}

	public final void setSize(int newWidth, int newHeight, boolean fit) {
		if (fit) {
			this.scaledWidth = newWidth;
			this.scaledHeight = newHeight;
		} else if (imageWidth * 100 / newWidth > imageHeight * 100 / newHeight) {
			this.scaledWidth = newWidth;
			this.scaledHeight = this.scaledWidth * imageHeight / imageWidth;
		} else {
			this.scaledHeight = newHeight;
			this.scaledWidth = this.scaledHeight * imageWidth / imageHeight;
		}
	}

	private void allocateBuffers() {
		// Once an instance holds both buffers, it keeps them.
		if (srcPixels != null && dstPixels != null) {
			return;
		}

		if (cachedSrcRef == null) {
			srcPixels = new int[5000];
			dstPixels = new int[5000];
			cachedSrcRef = new WeakReference(srcPixels);
			cachedDstRef = new WeakReference(dstPixels);
		} else {
			Object srcObj = ((WeakReference) cachedSrcRef).get();
			Object dstObj = ((WeakReference) cachedDstRef).get();
			// If either weak reference was cleared, the cache is dropped and the recursive call
			// takes the allocation branch.
			if (srcObj instanceof int[] && dstObj instanceof int[]) {
				srcPixels = (int[]) srcObj;
				dstPixels = (int[]) dstObj;
			} else {
				cachedSrcRef = null;
				cachedDstRef = null;
				allocateBuffers();
			}
		}
	}

	public final void drawScaled(Graphics g, int x, int y, Rect clip) {
		if (scaledWidth == 0 || scaledHeight == 0 || image == null) {
			return;
		}

		if (clip != null && !clip.overlapsRange(y, scaledHeight)) {
			return;
		}

		allocateBuffers();

		int w = imageWidth;
		int h = imageHeight;
		int nw = scaledWidth;
		int nh = scaledHeight;
		int[] src = srcPixels;
		int[] dst = dstPixels;

		// Horizontal sampling adds an integer step plus a remainder accumulator. E.g. w 10, nw 4
		// gives step 2, remainder 2, and reads source columns 0, 2, 5, 7.
		int xstep = w / nw;
		int xacc = w % nw;
		int ystep = h / nh;
		int yacc = h % nh;

		int srcIndex = 0;
		int dstIndex = 0;
		int acc = 0;

		// current image row
		int row = -1;
		// first row not loaded
		int rowBound = 0;

		int rowDelta = 1;

		// Number of whole source rows the source buffer holds, e.g. 50 rows for width 100.
		int bufferRows = src.length / w;

		int rowStart = 0;

		int firstDstIndex = 0;
		// The destination buffer is flushed in whole rows only, e.g. nw 60 gives 83 rows, 4980
		// ints.
		int maxDstIndex = (dst.length / nw) * nw;

		int translateX = g.getTranslateX();
		int translateY = g.getTranslateY();

		// translate coordinates to graphics origin
		g.translate(-translateX, -translateY);

		// apply screen translation
		x += translateX;
		y += translateY;

		// Drawing uses absolute coordinates, so the caller's clip is shifted here and shifted back
		// at the end.
		if (clip != null) {
			clip.x += translateX;
			clip.y += translateY;
		}

		int bottomCut = 0;
		int topCut = 0;
		if (clip != null) {
			// Rows of the scaled image lying above and below the clip are skipped.
			topCut = Math.max(0, clip.y - y);
			bottomCut = Math.max(0, y + nh - clip.y - clip.height);
			if (topCut > 0) {
				// topCut is snapped to a source row boundary. E.g. h 100, nh 200, topCut 7 gives
				// source row 3 and topCut 6; row is set to 2 so the first step lands on row 3.
				int sourceTopCut = topCut * h / nh;
				topCut = sourceTopCut * nh / h;
				row = sourceTopCut - 1;
			}
		}

		int displayedH = nh - bottomCut - topCut;
		y += topCut;

		while (displayedH-- > 0) {
			// rowDelta 0 happens when upscaling (ystep 0) and means the previous destination row
			// is repeated rather than sampled again.
			if (rowDelta > 0) {
				row += rowDelta;

				// current image row out of the buffer?
				if (row >= rowBound) {
					// fill buffer from current image row
					int rows = Math.min(h - row, bufferRows);
					// load source rows as ARGB pixels
					image.getRGB(src, 0, w, 0, row, w, rows);
					srcIndex = 0;
					rowBound = row + rows;
				} else {
					// After a scanned row, srcIndex already points at the next row, because the
					// steps over nw pixels add up to w; this skips the rest of rowDelta.
					srcIndex += (rowDelta - 1) * w;
				}

				rowStart = dstIndex;

				// scale the destination row pixel by pixel
				int pixels = nw;
				int colAcc = 0;
				while (pixels-- > 0) {
					dst[dstIndex++] = src[srcIndex];
					srcIndex += xstep;
					colAcc += xacc;
					if (colAcc >= nw) {
						colAcc -= nw;
						srcIndex += 1;
					}
				}
			} else {
				// last row repeat not completed
				if (rowStart != dstIndex) {
					// repeat last row
					System.arraycopy(dst, rowStart, dst, dstIndex, nw);
				}
				dstIndex += nw;
			}
			// Vertical step for the next row. E.g. h 100, nh 40 gives step 2, remainder 20, so
			// deltas alternate 2, 3.
			rowDelta = ystep;
			acc += yacc;
			if (acc >= nh) {
				acc -= nh;
				rowDelta += 1;
			}

			if (dstIndex == maxDstIndex) {
				// filled the destination buffer, draw it now
				g.drawRGB(dst, 0, nw, x, y, nw, maxDstIndex / nw, true);
				dstIndex = 0;
				y += maxDstIndex / nw;
			}
		}

		int remainingRows = nh - bottomCut - topCut;
		// Rows left after the full-block flushes, e.g. 200 rows in 83-row blocks leaves 34.
		int remainingPixels = remainingRows % (maxDstIndex / nw);
		if (remainingPixels > 0) {
			g.drawRGB(dst, 0, nw, x, y, nw, remainingPixels, true);
		}

		// translate back to the original position
		g.translate(translateX, translateY);

		if (clip != null) {
			clip.x -= translateX;
			clip.y -= translateY;
		}
	}

	public final void paint(Graphics g, int topX, int topY, int gridSize,
			int highlightColor, int x, int y, Rect clip) {
		// Converts the component position to a draw origin relative to topX and topY.
		drawScaled(g, x - topX, y - topY, clip);
	}

	public final void setPosition(int x, int y) {
	}

	public final Component getParent() {
		return this;
	}

	public final int getDepth() {
		return 0;
	}

	public final boolean isFocusable() {
		return false;
	}

	public final boolean isSelectable() {
		return false;
	}

	public final void select() {
	}
}
