/*
 * Lays out and paints a list item whose marker comes from the style's list type: a letter, a roman
 * numeral, a number with a dot, a MarkerItem for types 0 to 2, or an ImageField when a list image
 * is set. The constructor builds the marker. layout lets the container place the children first,
 * then positions the marker and grows the height to fit it. setX, setY and paint carry the marker
 * along with the item. If the list position is 1, the marker is handed to the first
 * ExpandableGroup child and this item stops managing it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OrderedListItem extends LayoutContainer {
	/**
	 * Cleared by the first ExpandableGroup child added, so only that child can ever receive the
	 * marker.
	 */
	private boolean firstLayout = true;
	/**
	 * Zero-based: the numeric and roman markers show index + 1, while letters use index as an
	 * offset from 'a' or 'A'.
	 */
	public int index;
	/**
	 * Null for list type -1 with no image, or after the marker has been moved into an
	 * ExpandableGroup child.
	 */
	private Widget marker;
	/**
	 * Set to the width of a space in the style font on each marker layout and used as the gap
	 * beside the marker.
	 */
	private int markerWidth;

	public OrderedListItem(BrowserPage manager, Widget parent, Style style, boolean consumeSpaces, FormPart styleProvider, int index) {
		super(manager, parent, style, consumeSpaces, styleProvider, false);

		this.index = index;

		createMarker();
	    
		registerWithManager();
	}

	private void createMarker() {
		int listType = style.listStyleType();
		MarkerItem markerItem = null;
		String val = null;
		switch (listType) {
		case -1:
			break;
		case 6:
			// Index 0 gives "a" and index 2 gives "c".
			val = String.valueOf((char)('a' + index));
			break;
		case 7:
			val = String.valueOf((char)('A' + index));
			break;
		case 4:
		case 5:
			// Numbering starts at one, so index 0 becomes "i", or "I" when the type is 5.
			val = toRoman(index + 1, listType == 5);
			break;
		case 0:
		case 1:
		case 2:
			markerItem = new MarkerItem(manager, this, style, true, getStyleProvider(), listType);
			break;
		default:	
			// Covers type 3 and any unlisted type: index 4 gives "5.".
			val = (index + 1) + ".";
			break;
		}
		String imageUrl = style.listStyleImage();

		// An image takes precedence, and the text or MarkerItem built above is passed to
		// ImageField with it.
		if (imageUrl != null) {
			marker = new ImageField(manager, this, style, true, getStyleProvider(), imageUrl, val, markerItem);
			return;
		} else {
			if (val != null) {
				marker = new TextItem2(manager, this, style, true, getStyleProvider(), val);
				return;
			}
			if (markerItem != null) {
				marker = markerItem;
				return;
			}
		}
		// Reached only for type -1 without an image, since types 0 to 2 always leave a MarkerItem.
		marker = null;
	}

	public final void addChild(Widget aElement) {
		super.addChild(aElement);
		if (aElement instanceof ExpandableGroup) {
			if (firstLayout) {
				firstLayout = false;
				// The marker is moved only when it exists and the list position is 1; afterwards
				// this item no longer lays it out, moves it or paints it.
				if ((marker != null) && (style.listStylePosition() == 1)) {
					((ExpandableGroup) aElement).addChild(marker);
					marker = null;
				}
			}
		}
	}

	/**
	 * Greedy subtraction from the largest value down, with the subtractive pairs checked in
	 * between: 1994 gives M, then CM leaving 94, XC leaving 4, IV, so the result is "MCMXCIV".
	 */
	private static String toRoman(int someRoman, boolean uppercase) {
		StringBuffer roman = new StringBuffer();
		while (someRoman >= 1000) {
			roman.append('M');
			someRoman -= 1000;
		}
		if (someRoman >= 900) {
			roman.append("CM");
			someRoman -= 900;
		}
		if (someRoman >= 500) {
			roman.append('D');
			someRoman -= 500;
		}
		if (someRoman >= 400) {
			roman.append("CD");
			someRoman -= 400;
		}
		while (someRoman >= 100) {
			roman.append('C');
			someRoman -= 100;	
		}
		if (someRoman >= 90 ) {
			roman.append("XC");
			someRoman -= 90;
		}
		if (someRoman >= 50) {
			roman.append('L');
			someRoman -= 50;	
		}
		if (someRoman >= 40) {
			roman.append("XL");
			someRoman -= 40;	
		}
		while (someRoman >= 10) {
			roman.append('X');
			someRoman -= 10;	
		}
		// A single check is enough here because the value is below 10 after the tens loop; the
		// same holds for 4 after the fives loop.
		if (someRoman == 9) {
			roman.append("IX");
			someRoman -= 9;
		}
		while (someRoman >= 5) {
			roman.append('V');
			someRoman -= 5;	
		}
		if (someRoman == 4) {
			roman.append("IV");
			someRoman -= 4;
		}
		while (someRoman >= 1) {
			roman.append('I');
			someRoman--;
		}
		String result = roman.toString();
		// The numerals are built in upper case and lowered only for the lower-case list type.
		if (! uppercase) {
			result = result.toLowerCase();
		}
		return result;
	}

	public final void setX(int aPadding) {
		if (marker != null) {
			// Keeps the marker's offset from the item: with x 10, marker x 4 and a new x of 30,
			// the marker moves to 24.
			marker.setX(aPadding + marker.x - x);
		}
		super.setX(aPadding);
	}

	public final void setY(int aHeight) {
		if (marker != null) {
			// Shifts the marker by the same vertical distance the item moves.
			marker.moveY(aHeight - y);
		}
		super.setY(aHeight);
	}

	public final void layout(int aX, int aY, int aMaxwidth, int aMaxheight, int[] someConstraints) {
		super.layout(aX, aY, aMaxwidth, aMaxheight, someConstraints);
		if (marker != null) {
			// Runs after the children are laid out, because the vertical-align cases read the
			// resulting height and may shift the children.
			int padding = layoutMarker(outerWidth(), aMaxheight);
			// The height grows only when the marker, its padding and the outer borders are taller
			// than the content.
			height = Math.max(height,
					(outerTop() + padding + marker.getHeight2() + outerBottom()));
		}
	}

	// places the marker left of the content and returns its vertical padding
	private int layoutMarker(int aMaxwidth, int aMaxheight) {
		if (marker != null) {
			Font font = style.getFont();
			// The space width is subtracted from the line width and added as a gap when the marker
			// is positioned.
			markerWidth = font.charWidth(' ');
			FlowLine line = new FlowLine(x, y, aMaxwidth - markerWidth, aMaxheight, 0, 0, -1);
			marker.layoutLine(line);
			line.flushLine();
			// With x 0, outerWidth 20, a space width of 4 and a marker width of 10, the marker x
			// becomes 6.
			marker.setX(x + outerWidth() - markerWidth -
					marker.width);
			int valign = style.verticalAlign();
			int markerHeight = marker.getHeight2();
			int padding = 0;
			switch (valign) {
			default:
				// Centres the marker against one font line: a font height of 16 and a marker
				// height of 10 give a padding of 3; a taller marker gives 0.
				padding = Math.max(0, (font.getHeight() - markerHeight) / 2);
				break;
			case 2:
			case 3:
			{
				// Type 3 halves the spare space, which centres the marker; type 2 uses all of it,
				// which puts the marker at the bottom. With 30 pixels of content and a marker 10
				// high, the padding is 10 or 20.
				int fl = valign == 3 ? 2 : 1;
				int horizontalBounds = outerTop();
				int sum = height - horizontalBounds - outerBottom();
			
				if (markerHeight < sum) {
					padding = (sum - markerHeight) / fl;
				} else {
					// When the marker is at least as tall as the content, the children are pushed
					// down instead and the item grows by the same amount, leaving the padding at
					// 0.
					int verticalDelta = (markerHeight - sum) / fl;
					shiftAllChildren(verticalDelta);
					height += verticalDelta;
				}
			}
			// Types 2 and 3 fall through to this break; type 1 keeps a padding of 0, which places
			// the marker at the top.
			case 1:
				break;
			}
			marker.setY(y + outerTop() + padding);
			return padding;
		}
		return 0;
	}

	public final void paint(Graphics aGraphics, Rect aClipRect) {
		super.paint(aGraphics, aClipRect);
		if (marker != null) {
			marker.paint(aGraphics, aClipRect);
		}
	}

	public final void handleChange(Widget aNext, Widget aVisiblechild, Widget aDownitem) {
		// The arguments are ignored, and null is passed for all three.
		super.handleChange(null, null, null);
	}

}
