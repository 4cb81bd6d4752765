/*
 * Wraps encoded image bytes under a string key and decodes them only on the first getImage call.
 * The bytes are dropped after that call, whether decoding worked or not. Any decode or scale
 * failure yields a shared fallback image that is loaded once from a resource. createScaled and
 * createFitted derive new instances, keyed by the original key plus "WxH", through the
 * nearest-neighbour scaleImage. A static slot remembers one recent item for lookup by key and
 * refuses items showing the fallback image.
 */
import javax.microedition.lcdui.Image;

public final class DataEvent {
	private String key;
	private byte[] imageData;
	private int offset;
	private int length;
	private Image image;
	private static Image fallbackImage;
	/**
	 * Set before loading, so a resource load that yields null is not retried.
	 */
	private static boolean fallbackLoaded;
	private static DataEvent lastItem;
	
	// Lazily loads the out-of-memory fallback image
	private static Image loadFallbackImage () {
		if (!fallbackLoaded) {
			fallbackLoaded = true;
			fallbackImage = ImageCache.loadImage("/OutOfMemory.png");
		}
		return fallbackImage;
	}
	
	/**
	 * Because image is set to the placeholder and not null, getImage will not try to decode again.
	 */
	public final void release () {
		imageData = null; // releases image data
		image = ImageCache.placeholder;
		key = null;
	}
	
	// Empty item showing the placeholder image
	public DataEvent () {
		image = ImageCache.placeholder;
	}
	
	public static void setLastItem (DataEvent item) {
		// Calling getImage here forces decoding; items that fell back to the fallback image are
		// not remembered.
		if (item == null || item.getImage() == loadFallbackImage()) {
			lastItem = null;
		} else {
			lastItem = item;
		}
	}
	
	public static DataEvent getLastItem (String key) {
		// An item with a null key never matches.
		if (lastItem != null && lastItem.key != null && lastItem.key.equals(key)) {
			return lastItem;
		}
		return null;
	}
	
	// Known key/data
	public DataEvent (String k, byte[] d, int locOffset, int dataOffset) {
		key = k;
		imageData = d;
		offset = locOffset;
		length = dataOffset;
		
		// Load fallback image, just in case
		loadFallbackImage();
	}
	
	public DataEvent (String s, byte[] imageData) {
		this(s, imageData, 0, imageData.length);
	}
	
	public final int getWidth2 () {
		return getImage().getWidth();
	}
	
	public final int getHeight3 () {
		return getImage().getHeight();
	}
	
	/**
	 * Out of memory gets one retry after a gc; any other failure, or a second one, reports and
	 * switches to the fallback image. The finally block drops the bytes in every case, so decoding
	 * is attempted at most once.
	 */
	public final Image getImage () {
		if (image == null) {
			if (imageData == null) {
				image = ImageCache.placeholder;
			} else {
				try {
					try {
						image = Image.createImage(imageData, offset, length);
					} catch (java.lang.OutOfMemoryError e) {
						System.gc();
						image = Image.createImage(imageData, offset, length);
					}
				} catch (Throwable t) {
					Application.reportException(132122, t);
					System.out.println("" + 132122 + " " + t);
					imageData = null;
					image = loadFallbackImage();
					System.gc();
				} finally {
					imageData = null;
				}
			}
		}
		return image;
	}
	
	/**
	 * The new key appends the size, e.g. key "cover" with 40 and 30 gives "cover40x30".
	 */
	public final DataEvent createScaled (int aWidth, int aHeight, int ex, boolean en, boolean keepAspect) {
		try {
			return new DataEvent(
					key + aWidth + "x" + aHeight,
					getImage(), aWidth, aHeight, ex, en, keepAspect);
		} catch (Throwable t) {
			Application.reportException(1321229, t);
			System.out.println("" + 1321229 + " " + t);
			return new DataEvent(loadFallbackImage());
		}
	}
	
	// Fallback image
	private DataEvent (Image fallback) {
		image = fallback;
	}
	
	/**
	 * Always keeps the aspect ratio and leaves alpha untouched.
	 */
	public final DataEvent createFitted (int aWidth, int aHeight) {
		return new DataEvent(key + aWidth + "x" + aHeight, getImage(), aWidth, aHeight, 0, false, true);
	}
	
	private DataEvent (String k, Image image, int aWidth, int aHeight, int ex, boolean en, boolean keepAspect) {
		key = k;
		try {
			this.image = scaleImage(image, aWidth, aHeight, ex, en, keepAspect);
		} catch (Throwable t) {
			Application.reportException(767, t);
			System.out.println(767 + " " + t);
			this.image = loadFallbackImage();
			System.gc();
		}
	}
	
	// Converts image into other dimensions using simplified Bresenham
	public static Image scaleImage (Image src, int maxWidth, int maxHeight, int alpha,
			boolean withAlpha, boolean keepAspect) {
		try {
			// Fast bail out
			if (src == null) {
				return src;
			}
			int srcWidth = src.getWidth();
			int srcHeight = src.getHeight();
			if (srcWidth <= maxWidth && srcHeight <= maxHeight && keepAspect) {
				return src; // nothing to do, image is smaller or same size
			}

			// Calculate available space for image within maximum bounds
			int width = 0;
			int height = 0;
			if (keepAspect) {
				if ((srcWidth * 100 / maxWidth) > (srcHeight * 100 / maxHeight)) {
					width = maxWidth;
					height = maxWidth * srcHeight / srcWidth;
				} else {
					width = maxHeight * srcWidth / srcHeight;
					height = maxHeight;
				}
			} else {
				width = maxWidth;
				height = maxHeight;
			}

			// Convert color values
			int destWidth_1 = srcWidth;
			int destHeight_1 = srcHeight;
			int[] data1row = new int[destWidth_1];
			int pixelCount = width * height;
			int[] pixels;
			try {
				pixels = new int[pixelCount];
			} catch (java.lang.OutOfMemoryError e) {
				System.gc();
				pixels = new int[pixelCount];
			}
			// Each output column advances by srcWidth / width source pixels, plus one whenever the
			// accumulated remainder reaches width. For 7 source pixels into 3, step 2 and
			// remainder 1 sample columns 0, 2 and 4.
			int stepX_1 = destWidth_1 / width;
			int mulitplyX_1 = destWidth_1 % width;
			int stepY_1 = destHeight_1 / height;
			int mulitplyY_1 = destHeight_1 % height;
			// sn_1 counts source rows to advance before the next output row. It starts at 1 with
			// sy_1 at -1, so row 0 is read first. When it is 0, as in enlarging where stepY_1 is
			// 0, the previous output row is copied rather than read again.
			for (int sy_1 = -1, drc_1 = height, dc_1, sx_1, accX_1,
					accY_1 = 0, sn_1 = 1, di_1 = 0; drc_1-- > 0; ) {
				if (sn_1 > 0) { // decode individual line for each line
					sy_1 += sn_1;
					src.getRGB(data1row, 0, destWidth_1, 0, sy_1, destWidth_1, 1);

					// Decode horizontally just ONCE
					sx_1 = 0;
					dc_1 = width;
					accX_1 = 0;
					while (dc_1-- > 0) {
						pixels[di_1++] = data1row[sx_1];

						// Fast update
						sx_1 += stepX_1;
						accX_1 += mulitplyX_1;
						if (accX_1 >= width) {
							accX_1 -= width;
							sx_1++;
						}
					}
				} else {
					// Simply use previous line, like latest/next-neighbour
					System.arraycopy(pixels, di_1 - width, pixels, di_1, width);
					di_1 += width;
				}
				sn_1 = stepY_1;
				accY_1 += mulitplyY_1;
				if (accY_1 >= height) {
					accY_1 -= height;
					sn_1++;
				}
			}

			// Remove or override alpha values. Not the fastest...
			if (withAlpha) {
				// The low byte of alpha replaces the top byte of every pixel, so every pixel gets
				// the same opacity.
				alpha = (alpha & 0xff) << 24;
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = (pixels[i] & 0xffffff) | alpha;
				}
			}
			// Finish image setup
			return Image.createRGBImage(pixels, width, height, true);
		} catch (java.lang.OutOfMemoryError e) {
			Application.reportException(132123, e);
			System.out.println(132122 + " " + e);
			System.gc();
			return loadFallbackImage();
		}
	}
}
