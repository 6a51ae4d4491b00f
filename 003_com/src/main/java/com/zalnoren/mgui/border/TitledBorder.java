package com.zalnoren.mgui.border;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIConstants;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * A titled border with an optional title.
 * <p>
 * </p>
 * 
 * <b>See also:</b> {@link AbstractBorder}
 * 
 */
public class TitledBorder extends AbstractBorder implements PGUIConstants {

	/* Title positions */
	/** Position the text at the top and above the border */
	public static final int ABOVE_TOP = 1;

	/** Position the text at the top and in the border */
	public static final int TOP = 2;

	/** Position the text at the top and below the border */
	public static final int BELOW_TOP = 3;

	/** Position the text at the bottom and above the border */
	public static final int ABOVE_BOTTOM = 4;

	/** Position the text at the bottom and in the border */
	public static final int BOTTOM = 5;

	/** Position the text at the bottom and below the border */
	public static final int BELOW_BOTTOM = 6;

	/** Default title position: at the top */
	public static final int DEFAULT_POSITION = TOP;

	/** Default title justification: on the left side of the border */
	public static final int DEFAULT_JUSTIFICATION = 2;

	protected String borderTitle = "";

	protected AbstractBorder borderType;

	protected int position = DEFAULT_POSITION;

	protected int justification = DEFAULT_JUSTIFICATION;

	protected Font font;

	protected Color color;

	protected PComponent titleComponent;

	/**
	 * Bounds the title component was laid out at during the last paint. getComponentBounds hands
	 * out a copy.
	 */
	protected Rectangle componentBounds = Rectangle.getRectangle(0, 0, 0, 0);

	protected boolean paintingTitleComponent = true;

	/**
	 * The custom flags record whether border, font and color were set explicitly, so
	 * updateBorderUI reloads only the defaults.
	 */
	private boolean customBorder = false;

	private boolean customTitleFont = false;

	private boolean customTitleColor = false;

	protected static final int EDGE_SPACING = 2;

	protected static final int INNER_BORDER_SPACING = 2;

	protected static final int TEXT_Y_SPACING = 1;

	protected static final int TEXT_X_SPACING = 1;

	protected static final int TEXT_EDGE_OFFSET = TitledBorder.EDGE_SPACING;

	/**
	 * Creates a titled border with a default line border and the given title.
	 * 
	 * @param title The border title
	 */
	public TitledBorder(String title) {
		this(null, title, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null, null);
	}

	/**
	 * Creates a titled border of the specified <code>type</code> with an empty title.
	 * 
	 * @param border The border type
	 */
	public TitledBorder(AbstractBorder border) {
		this(border, "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null, null);
	}

	/**
	 * Creates a titled border of the specified <code>type</code> with the given title.
	 * 
	 * @param border The border type
	 * @param title The border title
	 */
	public TitledBorder(AbstractBorder border, String title) {
		this(border, title, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null, null);
	}

	/**
	 * Creates a titled border of the specified <code>type</code> and given <code>title</code>, title <code>font</code>, title <code>color</code> and
	 * title <code>titleJustification</code> and <code>titlePosition</code>.
	 * 
	 * @param border The border type
	 * @param title The border title
	 * @param titleJustification Horizontal justification
	 * @param titlePosition Vertical position
	 */
	public TitledBorder(AbstractBorder border, String title, int titleJustification, int titlePosition) {
		this(border, title, titleJustification, titlePosition, null, null, null);
	}

	/**
	 * Creates a titled border of the specified <code>type</code> and given <code>title</code>, title <code>font</code>, title <code>color</code> and
	 * title <code>titleJustification</code> and <code>titlePosition</code>.
	 * 
	 * @param border The border type
	 * @param title The border title
	 * @param titleJustification Horizontal justification
	 * @param titlePosition Vertical position
	 * @param titleFont Title font
	 */
	public TitledBorder(AbstractBorder border, String title, int titleJustification, int titlePosition, Font titleFont) {
		this(border, title, titleJustification, titlePosition, titleFont, null, null);
	}

	/**
	 * Creates a titled border of the specified <code>type</code> and given <code>title</code>, title <code>font</code>, title <code>color</code> and
	 * title <code>titleJustification</code> and <code>titlePosition</code>.
	 * 
	 * @param border The border type
	 * @param title The border title
	 * @param titleJustification Horizontal justification
	 * @param titlePosition Vertical position
	 * @param titleFont Title font
	 * @param titleColor Title color
	 */
	public TitledBorder(AbstractBorder border, String title, int titleJustification, int titlePosition, Font titleFont, Color titleColor) {
		this(border, title, titleJustification, titlePosition, titleFont, titleColor, null);
	}

	/**
	 * Creates a titled border of the specified <code>type</code> and given <code>title</code>, title <code>font</code>, title <code>color</code> and
	 * title <code>titleJustification</code> and <code>titlePosition</code>.
	 * 
	 * @param border The border type
	 * @param title The border title
	 * @param titleJustification Horizontal justification
	 * @param titlePosition Vertical position
	 * @param titleFont Title font
	 * @param titleColor Title color
	 * @param titleComponent Title component
	 */
	public TitledBorder(AbstractBorder border, String title, int titleJustification, int titlePosition, Font titleFont, Color titleColor, PComponent titleComponent) {
		// setTitle runs before setTitleComponent. Each call ends in evaluateTitleText, which
		// creates a PLabel whenever there is no title component, so after construction
		// titleComponent is never null. A null argument therefore gives a new PLabel carrying the
		// title.
		this.setBorder(border);
		this.setTitle(title);
		this.setTitleFont(titleFont);
		this.setTitleColor(titleColor);
		this.setTitleJustification(titleJustification);
		this.setTitlePosition(titlePosition);
		this.setTitleComponent(titleComponent);
	}

	/**
	 * Paint the border for the specified component.
	 * 
	 * @param c The component
	 * @param g The graphics object used for painting
	 * @param x The horizontal position to paint the border
	 * @param y The vertical position to paint the border
	 * @param width The width of the allocated area in which to paint the border
	 * @param height The height of the allocated area in which to paint the border
	 */
	public void paint(PComponent c, Graphics g, int x, int y, int width, int height) {
		int borderX = x;
		int borderY = y;
		int borderWidth = width;
		int borderHeight = height;

		// The border is inset by EDGE_SPACING on every side. For x 0 and width 100 it starts at x
		// 2 with width 96.
		borderX += TitledBorder.EDGE_SPACING;
		borderY += TitledBorder.EDGE_SPACING;
		borderWidth -= (TitledBorder.EDGE_SPACING * 2);
		borderHeight -= (TitledBorder.EDGE_SPACING * 2);

		int labelX, labelY, labelWidth, labelHeight;

		int position = this.getTitlePosition();

		PComponent tl = this.getTitleComponent();
		if (tl != null) {
			// Color and font are pushed to the title component on every paint so changes made
			// through the setters take effect. getBorderInsets does the same, so both measure the
			// same preferred size.
			tl.setForeground(this.getTitleColor());
			tl.setFont(getTitleFont());
		}

		Dimension size = (tl == null) ? Dimension.getDimension(0, 0) : tl.getPreferredSize();

		AbstractBorder border = this.getBorder();
		// The inner border's insets are used to place the title across, above or below its line.
		Insets insets = (border == null) ? Insets.getInsets(0, 0, 0, 0) : border.getBorderInsets(c);

		labelX = labelY = labelWidth = labelHeight = 0;
		int availTextWidth = borderWidth;
		int temp = borderWidth;
		labelWidth = size.width;
		labelHeight = size.height;
		int borderLabelY = borderY;
		int borderLabelX = borderX;
		int borderLabelHeight = borderHeight;
		int borderLabelWidth = borderWidth;

		// determine position of label
		if (tl != null && size.width > 0 && size.height > 0) {
			// edge is the label height plus a 1-pixel gap, the space the title takes beside the
			// line.
			int edge = (size.height + 1);
			int offset = size.height / 2;
			switch (position) {
				case ABOVE_TOP:
					// The label sits at the top of the area, and the border is pushed down by its
					// height plus 1.
					labelY = borderLabelY;
					if (border != null) {
						borderLabelY += (edge);
						borderLabelHeight -= (edge);
					}
					break;
				case TOP:
					// TOP centers the label and the line in a band as high as the larger of the
					// two, so the line runs through the label. Label height 15 and top inset 1
					// give max 15 with labelY at the band top, and the border moves down 7 and
					// shrinks by 7.
					int max = Math.max(insets.top, size.height);
					labelY = borderLabelY + ((max - size.height) / 2);
					if (border != null) {
						borderLabelY += ((max - insets.top) / 2);
						borderLabelHeight -= ((max - insets.top) / 2);
					}
					break;
				case BELOW_TOP:
					// The label goes just inside the border's top inset, and the border itself
					// keeps its full size.
					labelY = borderLabelY + insets.top + 1;
					break;
				case ABOVE_BOTTOM:
					labelY = borderLabelY + borderLabelHeight - insets.bottom - edge;
					break;
				case BOTTOM:
					int maxValue = Math.max(insets.bottom, size.height);
					// Works like TOP but at the bottom. Only the height shrinks, so the bottom
					// line moves up to cross the label's middle.
					labelY = borderLabelY + borderLabelHeight - size.height + ((maxValue - size.height) / 2);
					if (border != null) {
						borderLabelHeight -= ((maxValue - insets.bottom) / 2);
					}
					break;
				case BELOW_BOTTOM:
					// The label takes the bottom rows, and the border is shortened by the label
					// height plus 1 to clear it.
					labelY = borderLabelY + borderLabelHeight - size.height;
					if (border != null) {
						borderLabelHeight -= (edge);
					}
					break;
				// setTitlePosition accepts only the six values handled above, so this branch is
				// reached only for a position set directly on the field.
				default:
			}
			// temp becomes the width the title may take. With borderWidth 96 and side insets of 1
			// it is 96 - (1 + 1 + 2 + 4) = 88, and left or right justification takes another 2,
			// leaving 86.
			temp -= insets.left + insets.right + TitledBorder.EDGE_SPACING + (TitledBorder.TEXT_EDGE_OFFSET * 2);

			// setTitleJustification admits only 0, 2 and 4, the three cases below.
			switch (justification) {
				case 0: // centered
					labelX = borderLabelX + insets.left + ((borderLabelWidth - size.width) / 2) + TitledBorder.TEXT_X_SPACING;
					break;
				case DEFAULT_JUSTIFICATION: // left
					labelX = borderLabelX + insets.left + TitledBorder.TEXT_X_SPACING + TitledBorder.TEXT_EDGE_OFFSET;
					temp -= TitledBorder.TEXT_EDGE_OFFSET;
					break;
				case 4: // right
					labelX = borderLabelX + borderLabelWidth - size.width - insets.right - TitledBorder.TEXT_X_SPACING - TitledBorder.TEXT_EDGE_OFFSET;
					temp -= TitledBorder.TEXT_EDGE_OFFSET;
					break;
			}
		}

		// A title wider than the space is cut to temp instead of overflowing the border. Without a
		// title, the width and the label position stay 0.
		labelWidth = (size.width < temp) ? size.width : temp;
		this.componentBounds.setBounds(labelX, labelY, labelWidth, labelHeight);

		// Clip, color and font are saved here and restored at the end. The clip is changed per
		// piece below, and the title component may set its own font and color.
		Rectangle clip = g.getClipBounds();

		Color oldColor = g.getColor();
		Font oldFont = g.getFont();

		// Paint Border
		if (border != null) {
			if (tl != null && size.width != 0 && size.height != 0) {

				Rectangle borderRectangle = Rectangle.getRectangle(x, y, width, height);
				// The border is painted once per rectangle of the area outside the label, widened
				// by 1 pixel on each side. The clip is set to each rectangle in turn, so the
				// border line is left out behind the title.
				Rectangle labeRectangle = Rectangle.getRectangle(labelX - 1, labelY, labelWidth + 2, labelHeight);
				Rectangle[] difference = PGUIUtilities.computeDifference(borderRectangle, labeRectangle);
				if (difference != null && difference.length > 0) {
					for (int i = 0; i < difference.length; i++) {
						PGUIUtilities.computeIntersection(clip.x, clip.y, clip.width, clip.height, difference[i]);
						g.setClip(difference[i].x, difference[i].y, difference[i].width, difference[i].height);
						border.paint(c, g, borderLabelX, borderLabelY, borderLabelWidth, borderLabelHeight);
						// Each difference rectangle and both source rectangles go back to the
						// recycler once painted.
						Recycler.recycle(difference[i]);
					}
				}
				Recycler.recycle(borderRectangle);
				Recycler.recycle(labeRectangle);
			} else { // if there isn't label component border is painted normally.
				border.paint(c, g, borderLabelX, borderLabelY, borderLabelWidth, borderLabelHeight);
			}
		}

		// Paint TitleComponent
		if (tl != null) {
			// Bounds are set even when this border does not paint the title component, so they
			// match componentBounds for whoever paints it.
			tl.setBounds(labelX, labelY, labelWidth, labelHeight);

			if (this.isPaintingTitleComponent()) {
				tl.setBounds(labelX, labelY, labelWidth, labelHeight);

				// The label clip is limited to the clip in effect on entry, so the title never
				// paints outside it.
				Rectangle labelClip = Rectangle.getRectangle(labelX, labelY, labelWidth, labelHeight);
				PGUIUtilities.computeIntersection(clip.x, clip.y, clip.width, clip.height, labelClip);
				g.setClip(labelClip.x, labelClip.y, labelClip.width, labelClip.height);

				// The component paints in its own coordinates, and the translate is undone right
				// after.
				g.translate(labelX, labelY);
				tl.paint(g);
				g.translate(-labelX, -labelY);

				Recycler.recycle(labelClip);
			}
		}

		// restore font, color and clip
		g.setFont(oldFont);
		g.setColor(oldColor);
		g.setClip(clip);

		// oldColor and clip are recycled only after being set back on g. size is recycled last,
		// after its final use above.
		Color.recycle(oldColor);
		Recycler.recycle(clip);

		Dimension.recycle(size);
	}

	/**
	 * Re-implements {@link AbstractBorder#getBorderInsets(PComponent)} method.
	 */
	public Insets getBorderInsets(PComponent c) {
		// Starts from a zeroed Insets so nothing from a previous use carries into the result.
		return this.getBorderInsets(c, Insets.getInsets(0, 0, 0, 0));
	}

	/**
	 * Re-implements {@link AbstractBorder#getBorderInsets(PComponent, Insets)} method.
	 */
	public Insets getBorderInsets(PComponent c, Insets insets) {
		// EDGE_SPACING on every side matches the inset paint applies before drawing the inner
		// border.
		int left = TitledBorder.EDGE_SPACING;
		int top = TitledBorder.EDGE_SPACING;
		int right = TitledBorder.EDGE_SPACING;
		int bottom = TitledBorder.EDGE_SPACING;

		int position = this.getTitlePosition();

		PComponent titleComp = this.getTitleComponent();
		if (titleComp != null) {
			titleComp.setForeground(this.getTitleColor());
			titleComp.setFont(this.getTitleFont());
		}

		Dimension size = (titleComp == null) ? Dimension.getDimension(0, 0) : titleComp.getPreferredSize();

		AbstractBorder border = this.getBorder();

		if (insets == null) {
			insets = Insets.getInsets(0, 0, 0, 0);
		}

		// The inner border may fill and return the same insets object. All its values are read
		// below before being overwritten with the totals at the end.
		Insets borderInsets = (border == null) ? insets : border.getBorderInsets(c, insets);

		if (titleComp != null && size.width > 0 && size.height > 0) {

			int edge = (size.height + 1);

			switch (position) {
				case ABOVE_TOP:
					// Whether the title sits above or below the top line, its height plus 1 is
					// added on top of the border's own inset.
					top += edge + borderInsets.top;
					bottom += borderInsets.bottom;
					break;
				case TOP:
					// At TOP the line runs through the title, so only the larger of label height
					// and top inset is added. Label 15 and inset 1 give top 2 + 15 + 2 = 19.
					top += Math.max(size.height, borderInsets.top);
					bottom += borderInsets.bottom;
					break;
				case BELOW_TOP:
					top += edge + borderInsets.top;
					bottom += borderInsets.bottom;
					break;
				case ABOVE_BOTTOM:
					top += borderInsets.top;
					bottom += edge + borderInsets.bottom;
					break;
				case BOTTOM:
					top += borderInsets.top;
					bottom += Math.max(size.height, borderInsets.bottom);
					break;
				case BELOW_BOTTOM:
					top += borderInsets.top;
					bottom += edge + borderInsets.bottom;
					break;
				default:
			}
			/*
			 * Add the text edge offset on every side
			 */
			top += TitledBorder.TEXT_EDGE_OFFSET;
			bottom += TitledBorder.TEXT_EDGE_OFFSET;
			left += borderInsets.left + TitledBorder.TEXT_EDGE_OFFSET;
			right += borderInsets.right + TitledBorder.TEXT_EDGE_OFFSET;
		} else {
			// Without a usable title, each side is EDGE_SPACING plus the border inset plus
			// TEXT_EDGE_OFFSET. With a 1-pixel LineBorder that is 2 + 1 + 2 = 5.
			top += borderInsets.top + TitledBorder.TEXT_EDGE_OFFSET;
			left += borderInsets.left + TitledBorder.TEXT_EDGE_OFFSET;
			bottom += borderInsets.bottom + TitledBorder.TEXT_EDGE_OFFSET;
			right += borderInsets.right + TitledBorder.TEXT_EDGE_OFFSET;
		}

		Dimension.recycle(size);

		borderInsets.top = top;
		borderInsets.left = left;
		borderInsets.bottom = bottom;
		borderInsets.right = right;
		return borderInsets;
	}

	/**
	 * Returns the border.
	 */
	public AbstractBorder getBorder() {
		return this.borderType;
	}

	/**
	 * Sets the inner border with the specified <code>type</code>. If <code>type</code> is <code>null</code> a black line border with a thickness of 1
	 * will be used.
	 * 
	 * @param border the border to set
	 */
	public void setBorder(AbstractBorder border) {
		// A null border is replaced by a 1-pixel black LineBorder and recorded as not custom, so
		// updateBorderUI replaces it again.
		this.customBorder = border != null;
		this.borderType = (border == null) ? (new LineBorder(Color.black)) : border;
	}

	/**
	 * Returns the title font.
	 */
	public Font getTitleFont() {
		return this.font;
	}

	/**
	 * Sets the title font. If <code>font</code> is <code>null</code>, the font from the border's {@link LookAndFeel} will be used.
	 * 
	 * @param font to set
	 */
	public void setTitleFont(Font font) {
		this.customTitleFont = font != null;
		// A null font is replaced by the look-and-feel default and flagged so updateBorderUI
		// reloads it.
		this.font = (font == null) ? LookAndFeel.getLFFont("Defaults", "Font") : font;
	}

	/**
	 * Returns the title color.
	 */
	public Color getTitleColor() {
		return this.color;
	}

	/**
	 * Sets the title color. If <code>color</code> is <code>null</code> the foreground color from the border's {@link LookAndFeel} will be used.
	 * 
	 * @param color to set
	 */
	public void setTitleColor(Color color) {
		this.customTitleColor = color != null;
		// A null color is replaced by the look-and-feel foreground and flagged so updateBorderUI
		// reloads it.
		this.color = (color == null) ? LookAndFeel.getLFColor("Defaults", "Foreground") : color;
	}

	/**
	 * Returns the <code>title</code> displayed by this <code>TitledBorder</code>.
	 */
	public String getTitle() {
		return this.borderTitle;
	}

	/**
	 * Sets the <code>title</code> to be displayed by this <code>TitledBorder</code>.
	 * 
	 * @param title to set
	 */
	public void setTitle(String title) {
		// Setting the title at once pushes the text to the title component, or creates a PLabel if
		// there is none.
		this.borderTitle = title;
		evaluateTitleText();
	}

	/**
	 * Returns the vertical position of the title of the border, that is relative to the border.
	 * 
	 * @return The vertical position of the title
	 * @see TitledBorder#ABOVE_TOP
	 * @see TitledBorder#TOP
	 * @see TitledBorder#BELOW_TOP
	 * @see TitledBorder#ABOVE_BOTTOM
	 * @see TitledBorder#BOTTOM
	 * @see TitledBorder#BELOW_BOTTOM
	 */
	public int getTitlePosition() {
		return this.position;
	}

	/**
	 * Sets the vertical <code>position</code> of the title of the border, relative to the border.
	 * <p>
	 * </p>
	 * The following constants are allowed: {@link TitledBorder#ABOVE_TOP} <br>
	 * {@link TitledBorder#TOP} <br>
	 * {@link TitledBorder#BELOW_TOP} <br>
	 * {@link TitledBorder#ABOVE_BOTTOM} <br>
	 * {@link TitledBorder#BOTTOM} <br>
	 * {@link TitledBorder#BELOW_BOTTOM} <br>
	 * {@link TitledBorder#DEFAULT_POSITION}
	 * <p>
	 * </p>
	 * The default position is always <code>TOP</code>.
	 * 
	 * @param position to set
	 */
	public void setTitlePosition(int position) {
		// Any value other than the six positions throws. DEFAULT_POSITION equals TOP.
		if (position == TitledBorder.ABOVE_TOP || position == TitledBorder.TOP || position == TitledBorder.BELOW_TOP || position == TitledBorder.ABOVE_BOTTOM
				|| position == TitledBorder.BOTTOM || position == TitledBorder.BELOW_BOTTOM || position == TitledBorder.DEFAULT_POSITION) {
			this.position = position;
		} else {
			throw (new IllegalArgumentException(position + " is not a valid title position."));
		}
	}

	/**
	 * Returns the horizontal justification for the title of the border, that is relative to the border.
	 * 
	 * @return The horizontal justification of the title: 0 centers it, 2 aligns it left, 4 aligns it right
	 * @see TitledBorder#DEFAULT_JUSTIFICATION
	 */
	public int getTitleJustification() {
		return this.justification;
	}

	/**
	 * Sets the horizontal <code>justification</code> of the title of the border, relative to the border.
	 * <p>
	 * The following values are allowed: 0 (centered), {@link TitledBorder#DEFAULT_JUSTIFICATION} (left) and 4 (right)
	 * </p>
	 * The default justification is {@link TitledBorder#DEFAULT_JUSTIFICATION}.
	 * 
	 * @param justification to set
	 */
	public void setTitleJustification(int justification) {
		// Only 0 (centered), 2 (left) and 4 (right) are accepted, and paint places the title only
		// for these.
		if (justification == TitledBorder.DEFAULT_JUSTIFICATION || justification == 0 || justification == 4) {
			this.justification = justification;
		} else {
			throw (new IllegalArgumentException(justification + " is not a valid title justification."));
		}
	}

	/**
	 * Returns the <code>PComponent</code> responsible for the rendering of the title.
	 * 
	 * @return The title component
	 */
	public PComponent getTitleComponent() {
		return this.titleComponent;
	}

	/**
	 * Sets a given <code>PComponent</code> <code>comp</code> responsible for the rendering of the title.
	 * 
	 * @param comp A component to be used for rendering the title
	 */
	public void setTitleComponent(PComponent comp) {
		// Setting the same non-null component again does nothing. Null is stored and then replaced
		// with a fresh PLabel carrying the title.
		if (this.titleComponent == comp && comp != null) {
			return;
		}
		this.titleComponent = comp;
		evaluateTitleText();
	}

	/**
	 * Passes the title text to the title component, creating a label for it if there is none
	 */
	protected void evaluateTitleText() {
		if (this.titleComponent != null) {
			// Only PLabel and AbstractButton receive the text. Other components are kept as they
			// are.
			if (this.titleComponent instanceof PLabel) {
				((PLabel) this.titleComponent).setText(this.getTitle());
			} else if (this.titleComponent instanceof AbstractButton) {
				((AbstractButton) this.titleComponent).setText(this.getTitle());
			}
		} else {
			this.titleComponent = new PLabel(this.getTitle());
		}
	}

	/**
	 * Gets the <code>Rectangle</code> of the title component
	 * 
	 * @return A <code>Rectangle</code> object containing component's bounds.
	 */
	public Rectangle getComponentBounds() {
		// Returns a copy, so callers cannot change the stored bounds.
		return Rectangle.getRectangle(this.componentBounds.x, this.componentBounds.y, this.componentBounds.width, this.componentBounds.height);
	}

	/**
	 * Sets whether the <code>TitledBorder</code> should paint its title component in its
	 * {@link TitledBorder#paint(PComponent, Graphics, int, int, int, int) paint method}.
	 * 
	 * @param paint boolean value that indicates whether the <code>TitledBorder</code> should paint its title
	 */
	public void setPaintingTitleComponent(boolean paint) {
		this.paintingTitleComponent = paint;
	}

	/**
	 * Gets the boolean value that indicates if the <code>TitledBorder</code> is painting it's title component
	 * 
	 * @return A <code>boolean</code> value indicating whether the <code>TitledBorder</code> paints its title component
	 */
	public boolean isPaintingTitleComponent() {
		return this.paintingTitleComponent;
	}

	/**
	 * Reloads the defaults from the look and feel for everything that was not set explicitly
	 */
	public void updateBorderUI(PComponent pc) {
		// Only values not set explicitly are reloaded. pc is revalidated and repainted whenever a
		// default was reloaded, because the font changes the title size and thus the insets, so pc
		// must not be null then.
		if (!customBorder) {
			setBorder(null);
		}
		if (!customTitleFont) {
			setTitleFont(null);
		}
		if (!customTitleColor) {
			setTitleColor(null);
		}
		if (!customBorder || !customTitleFont || !customTitleColor) {
			pc.revalidate();
			pc.repaint();
		}
	}
}
