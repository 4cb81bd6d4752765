/*
 * A widget that lays out and paints a track's artist, title, track number, album and an optional
 * extra line beside or above an album image. setTrackFields (or setTrack) stores the text and
 * image, layoutWithHeight positions the fields and picks a scaled image, and paint and onShow act
 * only after a layout has finished. In mode 0 the image sits at the left and the text is indented
 * past it. In mode 2 it sits above the text, and in every nonzero mode it is centred horizontally
 * and capped at 150 wide. Under a height limit, layout repeats, giving something up each pass
 * until the content fits.
 */
import javax.microedition.lcdui.Graphics;

public final class TrackInfo extends BaseWidget {
	private ActionItem artistField, titleField, blankField;
	private ActionItem albumField, extraField;
	/**
	 * The image that is actually drawn: a scaled copy when layout had to shrink it, otherwise the
	 * same object as image.
	 */
	private DataEvent pendingImage;
	public DataEvent image;
	/**
	 * Recomputed on each layout; false when there is no image or when it was dropped to fit the
	 * height.
	 */
	private boolean hasImage;
	private int imageY, imageX;
	private boolean titleFirst;
	private boolean laidOut;
	private int mode;

	public TrackInfo(TextStyle strut, boolean titleFirst) {
		this(strut, null, null, null, null, titleFirst);
	}

	public TrackInfo(TextStyle strut, TextStyle2 artist, TextStyle2 title, 
			 			TextStyle2 album, TextStyle2 extra, boolean t) {
		titleFirst = t;
		artistField = new ActionItem(strut, artist, "artist");
		titleField = new ActionItem(strut, title, "title");
		albumField = new ActionItem(strut, album, "album");
		// Holds the track number, drawn in the album style.
		blankField = new ActionItem(strut, album, "");
		blankField.setIndent(4);
		if (extra != null) {
			extraField = new ActionItem(strut, extra, "");
			// Starts inactive; setTrackFields activates it when its text is not empty.
			extraField.active = false;
		}
		selectable = false;
	}
 	
	public final void setImage(DataEvent image) {
		pendingImage = image;
		this.image = image;
		laidOut = false;
	}

	public final void setTrack(StoredRecord track, String extra, DataEvent img, int mode) {
		String trackNo = null;
		final int n = track.getTrackNumber();
		if (n != -1) {
			final int total = track.getTrackTotal();
			// Gives "3/12" when the total is known and "3." when it is not; a number of -1 leaves
			// no number.
			trackNo = total != -1 ? ("" + n + "/" + total) : ("" + n + '.');
		}
		setTrackFields(track.artist, track.title, trackNo, track.album, extra, img, mode);
	}

	public final void setTrackFields(String artist, String title, String no, String album, String extra, DataEvent image, int mode) {
		this.mode = mode;
		// Mode 1 with an image folds title and artist into the album line, for example "Song -
		// Band", and blanks the other fields.
		if (mode == 1 && image != null) {
			album = title + " - " + artist;
			artist = "";
			title = "";
			no = "";
		}
		setImage(image);
		artistField.setText((artist != null) ? artist : "");
		titleField.setText((title != null) ? title : "");
		blankField.setText((no != null) ? no : "");
		albumField.setText((album != null) ? album : "");
		if (extraField != null) {
			extraField.setText(extra);
			extraField.active = !extraField.isEmpty();
		}
	}

	public final void onShow() {
		if (!laidOut)
			return;
		artistField.onShow();
		titleField.onShow();
		albumField.onShow();
		if (extraField != null)
			extraField.onShow();
	}

	public final void onLayout(Bounds bounds) {
		layoutWithHeight(bounds, -1, false);
	}

	public final void layoutWithHeight(Bounds bounds, int height, boolean distribute) {
		// Cleared at the start and set only at the end, so paint skips a widget whose layout has
		// not completed.
		laidOut = false;
		final boolean hasExtra = extraField != null && extraField.active;
		int blankWidth = 0, padWidth = 0, padHeight = 0;
		boolean scale = false;

		hasImage = image != null;
		int cy = bounds.cursor;
		
		if (hasImage) {
			final int iw = image.getWidth2(), ih = image.getHeight3();
			// For bounds of 240 by 320 this gives a cap of 80.
			int maxWidth = Math.min(bounds.right / 3, bounds.bottom / 3); // assume square aspect ratio album cover 
			// Without a height limit, the image's own height is the cap.
			int maxHeight = (height == -1) ? ih : height;
			if (mode != 0) {
				maxWidth = Math.min(150, bounds.right);
				maxHeight -= blankField.getIndent();
			}
			// A non-positive cap drops the image entirely.
			if (maxWidth > 0 && maxHeight > 0) {
				if (iw <= maxWidth && ih <= maxHeight) {
					padWidth = iw;
					padHeight = ih;
				} else {
					// The side that overflows more, compared in percent, is clamped and the other
					// follows the aspect ratio. For 200x100 into 80x80, 250 > 125, so the result
					// is 80x40.
					if ((iw * 100) / maxWidth > (ih * 100) / maxHeight) {
						padWidth = maxWidth;
						padHeight = (padWidth * ih) / iw;
					} else {
						padHeight = maxHeight;
						padWidth = (padHeight * iw) / ih;
					}
					scale = true;
				}
				// Mode 0 indents the text by the image width plus a 4-pixel gap.
				if (mode == 0) blankWidth = 4 + padWidth;
			} else {
				hasImage = false;
			}
		}

		blankField.reset(); albumField.reset(); artistField.reset(); 
		titleField.reset();
		if (extraField != null) extraField.reset();
		// -2 means not yet trimmed. Each later holds the line count at which its field was last
		// trimmed, so a field is trimmed again only when its count has changed.
		int titleLines = -2, artistLines = -2, albumLines = -2, extraLines = -2;

		// A line count of 0 hides both the album and the track number.
		if (!Application.getInstance().config.getBoolean("showAlbum", true)) {
			albumField.lines = 0;
		} // config option

		// At most 100 passes, each restarting at cy; continue retries after one more reduction,
		// and break accepts the layout.
		for (int i = 100; i-- > 0;) {
			bounds.cursor = cy;
			// The track number is shown only with the album; without an album both are hidden.
			if (albumField.isEmpty() || albumField.lines == 0) {
				albumField.active = false;
				blankField.active = false;
			} else {
				int albumIndent = 0;

				if (!blankField.isEmpty()) {
					blankField.active = true;
					blankField.onLayout(bounds);
					albumIndent = blankField.getHeight2() + 4;
				} else {
					// A 1x1 clip gives the alignment step below a rectangle to move.
					blankField.clip = new Rect(0, 0, 1, 1);
					blankField.active = false;
				}

				bounds.cursor = cy;
				albumField.active = true;
				albumField.layout(bounds, albumIndent);
				// When the album text does not fill its width, the number moves right by half
				// (alignment 1) or all (alignment 8) of the album clip width minus its
				// getHeight2().
				if (!albumField.fitsWidth()) { // align
					int a = albumField.alignment;
					if (a == 1) {
						Rect r = blankField.clip;
						r.x += (albumField.clip.width - albumField.getHeight2()) / 2;
						blankField.clip = r;
					} else if (a == 8) {
						Rect r = blankField.clip;
						r.x += (albumField.clip.width - albumField.getHeight2());
						blankField.clip = r;
					}
				}
			} 

			// Mode 2 reserves padHeight above the text for the image.
			if (mode == 2 && hasImage) // image above the text
				bounds.cursor += padHeight;

			final int startY = bounds.cursor;
			titleField.active = !titleField.isEmpty();
			artistField.active = !artistField.isEmpty();

			if (titleFirst) {
				if (titleField.active) 
					titleField.layout(bounds, blankWidth);
				if (artistField.active) 
					artistField.layout(bounds, blankWidth);
			} else {
				if (artistField.active) 
					artistField.layout(bounds, blankWidth);	
				if (titleField.active)
					titleField.layout(bounds, blankWidth);
			} 
			if (hasImage) {
				if (mode != 2) {
					final int textHeight = bounds.cursor - startY;
					// An image taller than the text gets the text centred against it and the
					// cursor extended to its bottom: pad 80 with text 40 shifts the text by 20.
					// Otherwise the image is centred against the text.
					if (padHeight > textHeight) {
						shiftY((padHeight - textHeight) / 2);
						imageY = startY; // top
						bounds.cursor = startY + padHeight; // extend clip over image for image area to look more natural
					} else { 
						imageY = startY + ((textHeight - padHeight) / 2);
					}
				} else {
					imageY = startY - padHeight;
				}
			}

			if (hasExtra)
				extraField.onLayout(bounds);

			// Reductions for overflow, in order: drop the image, trim the longer of title and
			// artist by one line, trim the album, trim the extra line, then join title and artist.
			// When none applies, the pass ends with the overflow kept.
			if (height != -1 && (bounds.cursor - cy) > height) {
				if (hasImage) {
					hasImage = false; blankWidth = 0; continue;
				}
				final int titleCount = titleField.getLines(), artistCount = artistField.getLines();
				if (titleCount != titleLines || artistCount != artistLines) {
					if (titleCount > 1) {
						if (titleCount > artistCount) {
							titleField.lines = (titleCount - 1);
							titleLines = titleCount; continue;
						} else {
							artistField.lines = (artistCount - 1);
							artistLines = artistCount; continue;
						}
					} else if (artistCount > 1) {
						if (artistCount > titleCount) {
							artistField.lines = (artistCount - 1);
							artistLines = artistCount; continue;
						} else {
							titleField.lines = (titleCount - 1);
							titleLines = titleCount; continue;
						}
					}
				} 
				if (albumField.active) {
					final int ac = albumField.getLines();
					if (ac > 0) {
						if (ac != albumLines) {
							albumField.lines = (ac - 1);
							albumLines = ac; continue;
						}
					}
				}
				if (hasExtra) {
					final int extra = extraField.getLines();
					if (extra > 1) {
						if (extra != extraLines) {
							extraField.lines = (extra - 1);
							extraLines = extra; continue;
						}
					}
				}
				if (titleField.active && artistField.active) {
					if (titleFirst) {
						// The joined "Title - Artist" goes into the leading field; the emptied one
						// becomes inactive on the next pass, so this happens at most once.
						titleField.setText(titleField.text + " - " + artistField.text);
						artistField.setText("");
					} else { 
						artistField.setText(artistField.text + " - " + titleField.text);
						titleField.setText("");
					}
					continue;
				}
			} 
			break;
		} // for (int i = 100....

		int cover_height = (bounds.cursor - cy);

		// Spare height is shared out. With an extra line, everything moves down a third and the
		// extra line a further third: limit 90 and content 60 give 10, and 20 for the extra line.
		// Without one, everything moves by half, here 15.
		if (height != -1 && distribute && height > cover_height) {
			if (hasExtra) {
				final int xtraHeight = height - cover_height;
				final int delta = xtraHeight / 3;
				shiftAll(delta);
				shiftThird(delta);
			} else {
				final int delta = (height - cover_height) / 2;
				shiftAll(delta);
			}

			cover_height = height;
		}

		this.clip = new Rect(bounds.left, cy, bounds.right, cover_height);
		// A scaled copy is made only when the image was shrunk.
		pendingImage = (hasImage && scale) ? image.createFitted(padWidth, padHeight) : image;

		// imageX is relative to clip.x: 0 in mode 0, otherwise centred, so an 80-wide image on
		// right 240 gives 80.
		if (!hasImage || mode == 0)
			this.imageX = 0;
		else
			imageX = (bounds.right - pendingImage.getWidth2()) / 2;

		laidOut = true;
	}
	public final void paint(Graphics g) {
		if (!active || !laidOut)
			return; 
			if (hasImage && pendingImage != null) {
				final Rect r = clip;
				g.drawImage(pendingImage.getImage(), r.x + imageX, imageY, Graphics.LEFT | Graphics.TOP);
			}
			artistField.paint(g); 
			titleField.paint(g); 
			albumField.paint(g);  
			blankField.paint(g); 
			if (extraField != null) 
				extraField.paint(g);
		}

	/**
	 * Moves only artist, title and the image; album, number and extra stay in place.
	 */
	private void shiftY(int dy) {
		Rect r;
		if ((r = artistField.clip) != null) { r.y += dy; artistField.clip = r; }
		if ((r = titleField.clip) != null) { r.y += dy; titleField.clip = r; }
		imageY += dy;
	}

	private void shiftThird(int dy) {
		Rect r;
		if (extraField != null && (r = extraField.clip) != null) { r.y += dy; extraField.clip = r; }
	}

	/**
	 * Moves every field and the image, the extra line included through shiftThird.
	 */
	private void shiftAll(int dy) {
		shiftY(dy);
		Rect r;
		if ((r = albumField.clip) != null) { r.y += dy; albumField.clip = r; }
		if ((r = blankField.clip) != null) { r.y += dy; blankField.clip = r; }
		shiftThird(dy);
	}

}
