package com.zalnoren.mgui.lcd;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.utils.Hashtable;

/**
 * A LCD component.
 */

public class PLCDDisplay extends PComponent {
	/**
	 * Segment styles: OUTLINE draws only the edges, FLAT only fills the segments, and FILLED fills
	 * them and draws the edges.
	 */
	public final static int OUTLINE = 0;
	public final static int FILLED = 1;
	public final static int FLAT = 2;

	private final static int DEFAULT_NUMBER_OF_DIGITS = 8;
	private final static int DEFAULT_SEGMENT_STYLE = OUTLINE;
	/**
	 * Digit height is PROPORTION times the digit width. setDigitHeight relies on this.
	 */
	private final static int PROPORTION = 2;
	private final static int GAP = 10;

	/**
	 * Order matters. getSegments reaches entries by fixed offsets ('A' to 'F' start at 12, the
	 * rest at 10 + n), so inserting or moving an entry shifts every character after it. paint
	 * passes each bit of a mask separately to drawSegment and tests only bits 0x01 to 0x200.
	 */
	private static final int SEGMENTS[] = { 0x77, // '0'
			0x24, // '1'
			0x5d, // '2'
			0x6d, // '3'
			0x2e, // '4'
			0x6b, // '5'
			0x7b, // '6'
			0x25, // '7'
			0x7f, // '8'
			0x6f, // '9'
			0x08, // '-'
			0x80, // '.'
			0x3f, // 'A'
			0x7a, // 'b'
			0x53, // 'C'
			0x7c, // 'd'
			0x5b, // 'E'
			0x1b, // 'F'
			0x3a, // 'h'
			0x3e, // 'H'
			0x52, // 'L'
			0x78, // 'o'
			0x1f, // 'P'
			0x18, // 'r'
			0x70, // 'u'
			0x76, // 'U'
			0x6e, // 'y'
			0x300, // ':'
			0x02, // '\''
			0x0f, // degree sign
			0x00 // ' '
	};

	/**
	 * Masks added here are used only for characters that getSegments has no built-in case for.
	 */
	protected Hashtable segmentsHashtable;

	protected int segmentStyle;
	protected boolean smallDecimalPoint;
	protected char[] chars;

	protected Color lightColor = Color.white;
	protected Color darkColor = Color.black;

	/**
	 * width and length are recomputed from the component size on every paint, and then length is
	 * always 5 * width. Before the first paint, getDigitWidth and getPreferredSize see the initial
	 * length of 50.
	 */
	protected int width = 10;
	protected int length = 50;
	protected int preferredWidth = width;

	public PLCDDisplay() {
		this(DEFAULT_NUMBER_OF_DIGITS);
	}

	public PLCDDisplay(int digits_count) {
		this(digits_count, DEFAULT_SEGMENT_STYLE);
	}

	public PLCDDisplay(int digits_count, int segmentStyle) {
		chars = new char[digits_count];
		this.segmentStyle = segmentStyle;
		segmentsHashtable = new Hashtable();
	}

	public void dispose() {
		// After dispose, getDigits returns null; it is the only reader shown that checks chars for
		// null.
		chars = null;
		segmentsHashtable = null;
		super.dispose();
	}

	/**
	 * Returns whether the LCD display has a small decimal point.
	 * 
	 * @return whether the LCD display has a small decimal point
	 */
	public boolean useSmallDeciamalPoint() {
		return smallDecimalPoint;
	}

	/**
	 * Sets if the LCD display should have small decimal point. <br>
	 * The default value is <code>false</code>.
	 * 
	 * @param smallDecimalPoint
	 *            true to set a small decimal point
	 */
	public void setSmallDecimalPoint(boolean smallDecimalPoint) {
		this.smallDecimalPoint = smallDecimalPoint;
		repaint();
	}

	/**
	 * Returns the number of digits.
	 * 
	 * @return the number of digits
	 */
	public int getDigitCount() {
		return chars.length;
	}

	/**
	 * Returns the digit size.
	 * 
	 * @return the digit size
	 */
	public Dimension getDigitSize() {
		return Dimension.getDimension(length, 2 * length);
	}

	/**
	 * Sets the number of digits.
	 * 
	 * @param digitsCount
	 *            the number of digits
	 * @throws NegativeArraySizeException
	 *             if digitsCount is negative
	 */
	public void setDigitCount(int digitsCount) {
		char[] tempChars = chars;
		chars = new char[digitsCount];
		int c = tempChars.length < chars.length ? tempChars.length
				: chars.length;
		for (int i = 0; i < c; i++) {
			chars[i] = tempChars[i];
		}
		repaint();
	}

	/**
	 * Returns the segment style.
	 * 
	 * @return the segment style
	 */
	public int getSegmentStyle() {
		return segmentStyle;
	}

	/**
	 * Sets the segment style. <br>
	 * Correct values are one of OUTLINE, FILLED or FLAT.
	 * 
	 * @param segmentStyle
	 *            the segment style
	 */
	public void setSegmentStyle(int segmentStyle) {
		this.segmentStyle = segmentStyle;
		repaint();
	}

	/**
	 * Returns the digits in the LCD display.
	 * 
	 * @return the digits in the LCD display
	 */
	public String getDigits() {
		if (chars == null) {
			return null;
		}
		return new String(chars);
	}

	/**
	 * Returns the width of the digit.
	 * 
	 * @return the width of the digit
	 */
	public int getDigitWidth() {
		return length;
	}

	/**
	 * Returns the height of the digit.
	 * 
	 * @return the height of the digit
	 */
	public int getDigitHeight() {
		return length << 1;
	}

	/**
	 * Sets the preferred width of the digit.
	 * 
	 * @param width
	 *            the width of the digit. The preferred values for this property
	 *            are multiples of 5.
	 */
	public void setDigitWidth(int width) {
		// Stored as the segment thickness, one fifth of the digit width. For example, 50 gives 10;
		// integer division truncates other values.
		preferredWidth = width / 5;
	}

	/**
	 * Sets the preferred height of the digit.
	 * 
	 * @param height
	 *            the height of the digit. The preferred values for this
	 *            property are multiples of 10.
	 */
	public void setDigitHeight(int height) {
		// The height is 5 * PROPORTION thickness units. For example, 100 gives 10.
		preferredWidth = height / (5 * PROPORTION);
	}

	/**
	 * Returns PLCDDisplay's preffered size. Size consists from digit count, digit 
	 * width, digit height, width of decimal point segment and width of segment which 
	 * separates two digits.
	 * 
	 */
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		int numberOfPoints = getNumberOfPoints();
		// Each full cell is 6 thickness units wide, a small point is 2, and 1 more is added. For
		// example, 8 digits, no points, preferredWidth 10 and no insets give 8 * 60 + 10 = 490
		// wide and 2 * (50 + 10) + 5 = 125 high.
		Dimension size = Dimension.getDimension(insets.left + insets.right
				+ (chars.length - numberOfPoints) * (6 * preferredWidth)
				+ numberOfPoints * 2 * preferredWidth + preferredWidth, insets.top
				+ insets.bottom + (2 * (length + preferredWidth)) + 5);
		Recycler.recycle(insets);
		return size;
	}

	/**
	 * Sets the digits to display. A null value clears the display.
	 * 
	 * @param digits
	 *            the digits to display
	 */
	public void setDigits(String digits) {
		setDigits(digits == null ? null : digits.toCharArray());
	}

	/**
	 * Sets the digits to display. Positions not covered by data are filled
	 * with spaces.
	 * 
	 * @param data
	 *            the digits to display
	 */
	public void setDigits(char[] data) {
		int length = 0;
		if (data != null) {
			length = data.length;
			// Extra input characters are ignored. A null array leaves length 0, so every cell
			// becomes a space.
			length = length < chars.length ? length : chars.length;
		}
		int i;
		for (i = 0; i < length; i++) {
			chars[i] = data[i];
		}
		for (; i < chars.length; i++) {
			chars[i] = ' ';
		}
		repaint();
	}

	/**
	 * Adds segments for non-default char. The segments are used only for
	 * characters that have no segments defined by the default implementation.
	 * 
	 * @param character
	 *            the Character to add segments for
	 * @param segments
	 *            int that determines the segments
	 */
	public void addCharacterSegments(Character character, Integer segments) {
		segmentsHashtable.put(character, segments);
	}

	/**
	 * Returns the segments used to display a character.
	 * 
	 * @return the Integer that represents the segments for the character
	 *         specified as a parameter of this method
	 */
	public Integer getCharacterSegments(Character character) {
		// Unknown characters yield 0, which means no segments.
		return new Integer(getSegments(character.charValue()));
	}

	/**
	 * Reloads the segment colors from the look and feel.
	 */
	public void updateUI() {
		super.updateUI();
		lightColor = LookAndFeel.getLFColor("Defaults",
				"Shadow");
		darkColor = LookAndFeel.getLFColor("Defaults",
				"Dark shadow");
		repaint();
	}

	/**
	 * Draws a segment of the digit.
	 * 
	 * @param g
	 *            the Graphics object to draw with
	 * @param begin
	 *            the beginning coordinates of the segment
	 * @param data
	 *            the segment data
	 */
	protected void drawSegment(Graphics g, Point begin, int data) {

		int w2 = width / 2;
		int[] xs = new int[7];
		int[] ys = new int[7];
		int c = 0;

		// begin is moved along the outline as vertices are added, so the caller must pass a
		// scratch point. paint resets it before every call. For data 0 no vertices are added.
		switch (data) {
		case 0x01:
			addPointToArray(begin, (-length), 0, xs, ys, c++);
			addPointToArray(begin, width, width, xs, ys, c++);
			addPointToArray(begin, (length - width - width), 0, xs, ys, c++);
			addPointToArray(begin, width, (-width), xs, ys, c++);
			break;
		case 0x02:
			begin.x -= ((length - width));
			begin.y += (width + 1);

			addPointToArray(begin, (-width), (-width), xs, ys, c++);
			addPointToArray(begin, 0, length, xs, ys, c++);
			addPointToArray(begin, width, (-w2), xs, ys, c++);
			addPointToArray(begin, 0, (-(length - width - w2)), xs, ys, c++);
			break;
		case 0x04:
			begin.y++;

			addPointToArray(begin, (-width), width, xs, ys, c++);
			addPointToArray(begin, 0, (length - width - w2), xs, ys, c++);
			addPointToArray(begin, width, w2, xs, ys, c++);
			addPointToArray(begin, 0, (-length), xs, ys, c++);
			break;
		case 0x08:
			begin.y += (length + 2);

			addPointToArray(begin, (-width), (-w2), xs, ys, c++);
			addPointToArray(begin, (-length + width + width), 0, xs, ys, c++);
			addPointToArray(begin, (-width), w2, xs, ys, c++);
			addPointToArray(begin, width, w2, xs, ys, c++);
			addPointToArray(begin, (length - width - width), 0, xs, ys, c++);
			addPointToArray(begin, width, (-w2), xs, ys, c++);
			break;
		case 0x10:
			begin.x -= (length - width);
			begin.y += (length + 3 + w2);

			addPointToArray(begin, (-width), (-w2), xs, ys, c++);
			addPointToArray(begin, 0, length, xs, ys, c++);
			addPointToArray(begin, width, (-width), xs, ys, c++);
			addPointToArray(begin, 0, (-(length - width - w2)), xs, ys, c++);
			break;
		case 0x20:
			begin.y += (length + 3);

			addPointToArray(begin, (-width), w2, xs, ys, c++);
			addPointToArray(begin, 0, (length - width - w2), xs, ys, c++);
			addPointToArray(begin, width, width, xs, ys, c++);
			addPointToArray(begin, 0, (-length), xs, ys, c++);
			break;
		case 0x40:
			begin.y += (2 * length + 4);

			addPointToArray(begin, (-width), (-width), xs, ys, c++);
			addPointToArray(begin, (-length + width + width), 0, xs, ys, c++);
			addPointToArray(begin, (-width), width, xs, ys, c++);
			addPointToArray(begin, length, 0, xs, ys, c++);
			break;
		case 0x80:
			if (smallDecimalPoint) {
				begin.x -= width;
			} else {
				begin.x -= length / 2;
			}
			begin.y += (2 * length + 4);

			addPointToArray(begin, 0, (-width), xs, ys, c++);
			addPointToArray(begin, width, 0, xs, ys, c++);
			addPointToArray(begin, 0, width, xs, ys, c++);
			addPointToArray(begin, (-width), 0, xs, ys, c++);
			break;
		case 0x200:
			// lower dot: continues with the upper dot shifted down
			begin.y += length;
		case 0x100:
			begin.y += length / 2 + width;
			begin.x -= length / 2 + w2;

			addPointToArray(begin, 0, (-width), xs, ys, c++);
			addPointToArray(begin, width, 0, xs, ys, c++);
			addPointToArray(begin, 0, width, xs, ys, c++);
			addPointToArray(begin, (-width), 0, xs, ys, c++);
			break;
		default:
			break;
		}

		// In every case the offsets sum to zero, so begin is back at the first vertex. Appending
		// it closes the polygon, which is why the arrays hold 7 entries: up to 6 vertices plus the
		// closing one.
		if (segmentStyle > OUTLINE) {
			xs[c] = begin.x;
			ys[c] = begin.y;
			c++;
			g.setColor(foreground);
			g.fillPolygon(xs, ys, c);
		}

		if (segmentStyle == OUTLINE || segmentStyle == FILLED) {
			g.setColor(lightColor);
			// Some edges are drawn in lightColor and the rest in darkColor, which gives each
			// segment a lit side and a shaded side.
			switch (data) {
			case 0x01:
				g.drawLine(xs[0], ys[0], xs[1], ys[1]);
				g.setColor(darkColor);
				g.drawLine(xs[1], ys[1], xs[2], ys[2]);
				g.drawLine(xs[2], ys[2], xs[3], ys[3]);
				g.drawLine(xs[3], ys[3], xs[0], ys[0]);
				break;
			case 0x02:
				g.drawLine(xs[1], ys[1], xs[2], ys[2]);
				g.drawLine(xs[0], ys[0], xs[1], ys[1]);
				g.setColor(darkColor);
				g.drawLine(xs[2], ys[2], xs[3], ys[3]);
				g.drawLine(xs[3], ys[3], xs[0], ys[0]);
				break;
			case 0x04:
				g.drawLine(xs[0], ys[0], xs[1], ys[1]);
				g.drawLine(xs[1], ys[1], xs[2], ys[2]);
				g.setColor(darkColor);
				g.drawLine(xs[3], ys[3], xs[0], ys[0]);
				g.drawLine(xs[2], ys[2], xs[3], ys[3]);
				break;
			case 0x08:
				g.drawLine(xs[0], ys[0], xs[1], ys[1]);
				g.drawLine(xs[1], ys[1], xs[2], ys[2]);
				g.drawLine(xs[2], ys[2], xs[3], ys[3]);
				g.setColor(darkColor);
				g.drawLine(xs[3], ys[3], xs[4], ys[4]);
				g.drawLine(xs[4], ys[4], xs[5], ys[5]);
				g.drawLine(xs[5], ys[5], xs[0], ys[0]);
				break;
			case 0x10:
				g.drawLine(xs[1], ys[1], xs[2], ys[2]);
				g.drawLine(xs[0], ys[0], xs[1], ys[1]);
				g.setColor(darkColor);
				g.drawLine(xs[2], ys[2], xs[3], ys[3]);
				g.drawLine(xs[3], ys[3], xs[0], ys[0]);
				break;
			case 0x20:
				g.drawLine(xs[0], ys[0], xs[1], ys[1]);
				g.drawLine(xs[1], ys[1], xs[2], ys[2]);
				g.setColor(darkColor);
				g.drawLine(xs[2], ys[2], xs[3], ys[3]);
				g.drawLine(xs[3], ys[3], xs[0], ys[0]);
				break;
			case 0x40:
				g.drawLine(xs[0], ys[0], xs[1], ys[1]);
				g.drawLine(xs[1], ys[1], xs[2], ys[2]);
				g.drawLine(xs[2], ys[2], xs[3], ys[3]);
				g.setColor(darkColor);
				g.drawLine(xs[3], ys[3], xs[0], ys[0]);
				break;
			case 0x80:
			case 0x100:
			case 0x200:
				g.drawLine(xs[0], ys[0], xs[1], ys[1]);
				g.drawLine(xs[1], ys[1], xs[2], ys[2]);
				g.setColor(darkColor);
				g.drawLine(xs[2], ys[2], xs[3], ys[3]);
				g.drawLine(xs[3], ys[3], xs[0], ys[0]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws a relative line in 2 dimensions.
	 */
	private static void lineRelative(Graphics g, Point begin, int xLen,
			int yLen, int[] xPoints, int[] yPoints, int cur) {
		xPoints[cur] = begin.x;
		yPoints[cur] = begin.y;

		g.drawLine(begin.x, begin.y, begin.x += xLen, begin.y += yLen);
	}

	/**
	 * Adds a point to arrays.
	 */
	private static void addPointToArray(Point point, int xAdd, int yAdd,
			int[] xPoints, int[] yPoints, int cur) {
		xPoints[cur] = point.x;
		yPoints[cur] = point.y;

		// increase the point coordinates
		point.x += xAdd;
		point.y += yAdd;
	}

	/**
	 * Returns the segments.
	 * 
	 * @param ch
	 *            the character
	 * @return the segments
	 */
	protected int getSegments(char ch) {
		if (ch >= '0' && ch <= '9') {
			return SEGMENTS[ch - '0'];
		} else if (ch >= 'A' && ch <= 'F') {
			// For example, 'C' maps to 2 + 12 = 14. Upper and lower case share one entry.
			return SEGMENTS[(ch - 'A') + 10 + 2];
		} else if (ch >= 'a' && ch <= 'f') {
			return SEGMENTS[(ch - 'a') + 10 + 2];
		} else {
			switch (ch) {
			case 'R':
			case 'r':
				return SEGMENTS[10 + 13];
			case 'o':
				return SEGMENTS[10 + 11];
			case 'g':
				return SEGMENTS[10 - 1];
			case 'u':
				return SEGMENTS[10 + 14];
			case 'P':
			case 'p':
				return SEGMENTS[10 + 12];
			case 'L':
			case 'l':
				return SEGMENTS[10 + 10];
			case 'H':
				return SEGMENTS[10 + 9];
			case 'h':
				return SEGMENTS[10 + 8];
			case 'U':
				return SEGMENTS[10 + 15];
			case 'Y':
			case 'y':
				return SEGMENTS[10 + 16];
			case 'S':
			case 's':
				// 'S', 'O' and 'g' reuse the masks of the digits 5, 0 and 9.
				return SEGMENTS[5];
			case ':':
				return SEGMENTS[10 + 17];
			case '\'':
				return SEGMENTS[10 + 18];
			case 0xB0:
				return SEGMENTS[10 + 19];
			case '-':
				return SEGMENTS[10];
			case '.':
				return SEGMENTS[11];
			case ' ':
				return SEGMENTS[10 + 20];
			case 'O':
				return SEGMENTS[0];
			default:
				// check if there are any segments specified
				Integer integer = ((Integer) segmentsHashtable
						.get(new Character(ch)));
				return integer != null ? integer.intValue() : 0;
			}
		}
	}

	/**
	 * Gets the number of points in the digits in the LCD display.
	 * 
	 * @return the number of points in the digits in the LCD display
	 */
	private int getNumberOfPoints() {
		int count = 0;

		// Without small points a '.' takes a full cell, so no cell is counted as narrow.
		if (!smallDecimalPoint) {
			return 0;
		}

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '.') {
				count++;
			}
		}

		return count;
	}

	/**
	 * Paints the digits, starting from the rightmost one.
	 */
	public void paint(Graphics g) {
		int seg;

		// get the client rectangle
		Dimension size = getSize();

		// calculate the segment width
		int defaultWidth = size.width
				/ ((6 * (chars.length - getNumberOfPoints()))
						+ (2 * getNumberOfPoints()) + 1);

		int defaultHeight = (size.height - 5) / 12;
		width = defaultWidth < defaultHeight ? defaultWidth : defaultHeight;

		length = 5 * width;

		// calculate where the first digit will begin
		int x = (((size.width - ((chars.length - getNumberOfPoints()) * (length + width)))
				- (getNumberOfPoints() * 2 * width) + width) >> 1);
		int y = ((size.height - (width * 12)) >> 1) + 2;

		// begin painting from the right side
		Point current = Point.getPoint(size.width - x, y);
		Point point = Point.getPoint(0, 0);

		// for every char in the string
		for (int i = chars.length - 1, mask; i >= 0; i--) {
			seg = getSegments(chars[i]);
			mask = 1;

			// for each bit in the mask
			for (int count = 0; count <= 9; count++) {
				point.x = current.x;
				point.y = current.y;

				drawSegment(g, point, seg & mask);
				mask <<= 1;
			}
			if (chars[i] == '.' && smallDecimalPoint) {
				// A small point takes 2 thickness units instead of a full cell of length + width.
				current.x -= 2 * width;
			} else {
				current.x -= length + width;
			}
		}
		Recycler.recycle(size);
		Recycler.recycle(current);
		Recycler.recycle(point);
	}
}
