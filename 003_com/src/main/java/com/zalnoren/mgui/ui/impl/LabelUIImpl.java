package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.LabelUI;

/**
 *  This is the base implementation of the <code>ComponentUI</code> class
 *  for <code>Labels</code> and their inheritance. It contains basic label rendering
 *  and layouting methods, various method for size and location requests made
 *  from component, and other small but useful utility. Casting to the
 *  <code>PLabel</code> class is used to provide the label presentation to the
 *  component. Most of these methods could be overrided in derived classes to
 *  provide specialized label presentation. Usually <code>LabelUIImpl</code> objects
 *  are shared between <code>PLabels</code>.
 */
public class LabelUIImpl extends ComponentUIImpl implements LabelUI {

    /**
     * An only instance of the label UI
     */
    protected static LabelUIImpl labelUI = new LabelUIImpl();

    /**
     * Creates and returns a <code>ComponentUI</code> implementation
     * for this component. The same shared instance is returned for
     * every label.
     *
     * @param component this is the component for which UI
     *        implementation is requested.
     *
     * @return an implementation of the <code>ComponentUI</code>
     *         for this component.
     */
    public static ComponentUI createUI(PComponent component) {
        // Every label shares this one instance, so per-label state must live on the PLabel and not
        // in fields of this class.
        return labelUI;
    }

    /**
     * Layouts a label. It calculates where the icon and text should be shown.
     * It makes this calculation taking to account the current alignment
     * flags and set text and icon. In right-to-left orientation left and right
     * alignments and horizontal text positions are inverted.
     *
     * @param label the <code>PLabel</code> which is layouted.
     *
     * @param icon the current label icon.
     *
     * @param labelText text set to label
     *
     * @param fm font metrics
     *
     * @param viewRct the Rectangle object for storying label view. Its state
     *        isn't modified.
     *
     * @param iconRect the Rectangle object for storying icon view. Its state
     *        is modified.
     *
     * @param textRect the Rectangle object for storying text view. Its state
     *        is modified.
     *
     * @return the actual displayed label text.
     */
    protected String labelLayout(PLabel label, Image icon, String labelText,
            Font fm, Rectangle viewRct, Rectangle iconRect, Rectangle textRect) {
            //if we are RTL "invert" left and right alignemnts
            boolean isRTL = label.isRightToLeft();
            int hAlign = label.getHorizontalAlignment();
            int hTextPos = label.getHorizontalTextPosition();

            // Only the local copies are swapped. The label's own alignment and text-position
            // properties keep their stored values.
            if (isRTL) {
                // 2/10 (left, leading) become 11 (trailing); 4/11 (right, trailing) become 10 (leading)
                if (hAlign == 2 || hAlign == 10) {
                    hAlign = 11;
                } else if (hAlign == 4 || hAlign == 11) {
                    hAlign = 10;
                }

                if (hTextPos == 2 || hTextPos == 10) {
                    hTextPos = 11;
                } else if (hTextPos == 4 || hTextPos == 11) {
                    hTextPos = 10;
                }
            }

            // Only iconRect and textRect are written here. The returned text may be shorter than
            // labelText when the label clips its text.
            return PGUIUtilities.layoutCompoundLabel(fm, labelText, icon,
                    label.getVerticalAlignment(), hAlign,
                    label.getVerticalTextPosition(), hTextPos,
                    label.getLineInterleave(), viewRct, iconRect, textRect,
                    label.getIconTextGap(), label.getClipText());
    }

//  OVERRIDDEN COMPONENTUI METHODS
    /**
     * This method returns the maximal size of the component represented by
     * this UI object. For <code>LabelUIImpl</code> this is same as the
     * preferred size.
     *
     * @param component the component to be rendered.
     *
     * @return a <code>Dimension</code> object containing the width and
     *         the height of the component.
     *
     * @see #getPreferredSize(PComponent)
     */
    public Dimension getMaximumSize(PComponent component) {
        return getPreferredSize(component);
    }

    /**
     * This method returns the preferred size of the component represented by
     * this UI object.
     *
     * @param component the component to be rendered.
     *
     * @return a <code>Dimension</code> object containing the width and
     *         the height of the component.
     *
     * @see #getMinimumSize(PComponent)
     */

    //Returns the preferred size of label based on the currently displayed icon
    public Dimension getPreferredSize(PComponent component) {
        Dimension prefSize = null;
        PLabel label = (PLabel) component;
        String text = label.getText();
        Image icon = label.getIcon();
        Insets insets = label.getInsets();
        Font font = label.getFont();
        int dx = insets.left + insets.right;
        int dy = insets.top + insets.bottom;

        // there is no icon and no text that can be measured
        if (icon == null && (text == null || text != null && font == null)) {
            prefSize = Dimension.getDimension(dx, dy);
        } else if ((text == null) || ((icon != null) && (font == null))) {
            prefSize = Dimension.getDimension(icon.getWidth() + dx, icon.getHeight() + dy);
        } else {
            // Text and font are both present here; the icon may still be null.
            prefSize = getPreferredSize(label, icon, text, font, insets);
        }

        // Insets come from the Recycler pool and go back to it, so they must not be used after
        // this line.
        Recycler.recycle(insets);

        return prefSize;
    }
    
    public Dimension getPreferredSize(PLabel label, Image icon, 
            String text, Font font, Insets insets) {
        Dimension prefSize = null;
        
        int dx = insets.left + insets.right;
        int dy = insets.top + insets.bottom;

        Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
        Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);
        // A huge view keeps the layout from clipping or wrapping to the current bounds, so this
        // measures the natural extent. Its origin cancels out in r - l and b - t.
        Rectangle viewRect = Rectangle.getRectangle(dx, dy, Short.MAX_VALUE, Short.MAX_VALUE);
        
        labelLayout(label, icon, text, font, viewRect, iconRect, textRect);

        //  iconRect and textRect are filled by the layout

        int l = Math.min(iconRect.x, textRect.x);
        int r = Math.max(iconRect.x + iconRect.width, textRect.x + textRect.width);
        int t = Math.min(iconRect.y, textRect.y);
        int b = Math.max(iconRect.y + iconRect.height, textRect.y + textRect.height);
        // find the preferred width and height
        prefSize = Dimension.getDimension(r - l, b - t);

        // add the insets
        prefSize.width += dx;
        prefSize.height += dy;

//        recycle objects
        Recycler.recycle(iconRect);
        Recycler.recycle(textRect);
        Recycler.recycle(viewRect);
        
        return prefSize;
    }

    /**
     * This method returns the minimum size of the component represented by
     * this UI object. For <code>LabelUIImpl</code> this is same as the
     * preferred size.
     *
     * @param component the component to be rendered.
     *
     * @return a <code>Dimension</code> object containing the width and
     *         the height of the component.
     *
     * @see #getPreferredSize(PComponent)
     */
    public Dimension getMinimumSize(PComponent component) {
        return getPreferredSize(component);
    }

    /**
     * Initializes the default properties.
     *
     * @param component the component to be initialized.
     */
    protected void installDefaults(PComponent component) {
        PLabel label = (PLabel) component;

        // A false flag skips the look-and-feel defaults for exactly one install and re-arms
        // itself. This keeps properties set on the label before installUI.
        if (label.isDefaultSetNeeded()) {
            label.setForeground(LookAndFeel.getLFColor("Defaults",
                    "Foreground"));
            label.setBackground(LookAndFeel.getLFColor("Defaults",
                    "Background"));
            label.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
            // Labels are non-opaque by default, so the parent's background shows through.
            label.setOpaque(false);
        } else {
            label.setDefaultSetNeeded(true);
        }
    }

    /**
     * Installs this <code>LabelUIImpl</code> object and
     * <code>PLabel</code> component.
     *
     * @param component the component to be initialized.
     */
    public void installUI(PComponent component) {
        super.installUI(component);
        // Runs after the base install, so these defaults win over anything the base class sets.
        installDefaults((PLabel) component);
    }

    /**
     * Paints the label to the given location relatively to the label.
     *
     * @param g the <code>Graphics</code> to be painted to.
     *
     * @param component a <code>PComponent</code> to be painted. This is
     *        intended to be a <code>PLabel</code> only.
     */
    public void paint(Graphics g, PComponent component) {
        PLabel label = (PLabel) component;
        String text = label.getText();

        // A disabled label paints its disabled icon. If that icon is null and there is no text,
        // nothing is drawn at all.
        Image icon = label.isEnabled() ? label.getIcon()
                                       : label.getDisabledIcon();

        if ((icon == null) && (text == null)) {
            return;
        }

        Insets insets = label.getInsets();

        // The layout here uses the Graphics font, while the size methods measure with the label's
        // own font.
        Font font = g.getFont();
        if (label.isWordwrap()) {
            // The wrap width is the content width plus one. For example, a width of 100 with
            // insets of 5 and 5 wraps at 91.
            text = PGUIUtilities.getWordwrapedString(text, font,
                label.getWidth() - insets.left - insets.right + 1);
        }
        char mnemonics = (char) label.getMnemonic();

        Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
        Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);
        Rectangle viewRect = Rectangle.getRectangle(insets.left, insets.top,
                label.getWidth() - (insets.left + insets.right),
                label.getHeight() - (insets.top + insets.bottom));
        
        String labelText = labelLayout(label, icon, text, font, viewRect,
                iconRect, textRect);
        
        // Multiline handling is chosen from the text returned by the layout, which may be wrapped
        // or clipped.
        final boolean isMultilines = PGUIUtilities.isMultilineString(labelText);
        

        // paint it
        if (icon != null) {
            g.drawImage(icon, iconRect.x, iconRect.y);
        }

        if (text != null) {
            if (label.isEnabled()) { // regular label

                // The text is drawn at its baseline, so the ascent is added to the top of
                // textRect.
                g.setColor(label.getForeground());
                if (isMultilines) {
                    PGUIUtilities.drawMultilineString(g, labelText, textRect.x,
                            textRect.y + font.getAscent(), (textRect.width), label.getJustification(),
                            label.getLineInterleave(), mnemonics);
                } else {
                    PGUIUtilities.drawString(g, labelText, label.getMnemonic(),
                            textRect.x, (textRect.y + font.getAscent()));
                }
            } else { // disabled label

                // the text shadow
                Color background = label.getBackground();
                // A disabled label is embossed. A brighter copy of the background is drawn one
                // pixel down and right, and then the darker copy is drawn at the true position.
                // The darker copy must come second so that it lies on top.
                Color brighter = background.brighter();
                g.setColor(brighter);
                if (isMultilines) {
                    PGUIUtilities.drawMultilineString(g, labelText, textRect.x + 1,
                            textRect.y + 1 + font.getAscent(), (textRect.width),
                            label.getJustification(), label.getLineInterleave(), mnemonics);
                    // Colors from brighter() and darker() are returned to the pool as soon as
                    // their text is drawn.
                    Recycler.recycle(brighter);
                    Color darker = background.darker();
                    g.setColor(darker);
                    PGUIUtilities.drawMultilineString(g, labelText, textRect.x,
                textRect.y + font.getAscent(), (textRect.width),
                label.getJustification(), label.getLineInterleave(), mnemonics);
                    Recycler.recycle(darker);
                } else {
                    PGUIUtilities.drawString(g, labelText, mnemonics,
                        textRect.x + 1,
                        (textRect.y + 1 + font.getAscent()));
                    Recycler.recycle(brighter);
                    
                    Color darker = background.darker();
                    g.setColor(darker);
                    PGUIUtilities.drawString(g, labelText, mnemonics, textRect.x, (textRect.y + font.getAscent()));
                    Recycler.recycle(darker);
                }
            }
        }

        // The wordwrap size is computed only on the first wrapped paint while it is still null.
        // Revalidating afterwards lets the layout pick up the new size; later paints skip this
        // block.
        Dimension size = label.getWordwrapSize();
        if (label.isWordwrap() && (size == null)) {
            Dimension wordwrapSize = getWordwrapSize(label, text, font, textRect, iconRect, 
                    viewRect, icon, insets);
            label.setWordwrapSize(wordwrapSize);
            Dimension.recycle(wordwrapSize);
            label.revalidate();
        }
        
        Recycler.recycle(size);
        Recycler.recycle(iconRect);
        Recycler.recycle(textRect);
        Recycler.recycle(viewRect);
        
        Recycler.recycle(insets);
    }
    
    /**
     * Return the preferred size of wordwrapped label
     * 
     * @param label The parent <code>PLabel</code>
     * @param out The proposed width of the component.
     * @return The preferred size of the wordwrapped label.
     */
    public Dimension getPreferredWordwrapSize(PLabel label, int out) {
        Image icon = null;
        Object size = null;
        
        String text = label.getText();
        icon = (label.isEnabled()) ? label.getIcon() : label.getDisabledIcon();
        if ((icon == null) && (text == null)) {
            // With nothing to show, this returns zero, with no insets, unlike getPreferredSize,
            // which returns the insets.
            return Dimension.getDimension(0, 0);
        }
        
        Insets insets = label.getInsets();
        Font font = label.getFont();
        
        if (label.isWordwrap()) {
            // The wrap width comes from the proposed width out, not the current width; it is the
            // content width plus one.
            text = PGUIUtilities.getWordwrapedString(text, font, out +
                    1 - insets.left - insets.right);
        }
         char mnemonics = (char)label.getMnemonic();
         
        Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
        Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);
        Rectangle viewRect = Rectangle.getRectangle(insets.left, insets.top,
                out - (insets.left + insets.right),
                label.getHeight() - (insets.top + insets.bottom));
        
        labelLayout(label, icon, text, font, viewRect,
                iconRect, textRect);
        
        // getWordwrapSize overwrites textRect, iconRect and viewRect, so they are recycled only
        // after it returns.
        size = getWordwrapSize(label, text, font, textRect, iconRect, viewRect, 
                icon, insets);
        Recycler.recycle(iconRect);
        Recycler.recycle(textRect);
        Recycler.recycle(viewRect);
        Recycler.recycle(insets);
        return (Dimension)size;
    }
    
    /**
     * Evaluates the size of wordwrapped label
     * 
     * @param label The parent <code>PLabel</code>
     * @param text The text to be displayed
     * @param font The label's font
     * @param textRect The text bounds
     * @param iconRect The icon bounds
     * @param viewRect The view bounds
     * @param icon The icon to be displayed
     * @param insets Label's insets
     * @return The evaluated size of wordwrapped text
     */
    public Dimension getWordwrapSize(final PLabel label, final String text, 
            final Font font, final Rectangle textRect, final Rectangle iconRect, 
            final Rectangle viewRect, final Image icon, final Insets insets) {
        // recalculate label.wordwrapSize
        PGUIUtilities.computeUnion(iconRect.x, 
                iconRect.y, iconRect.width, iconRect.height, textRect);
        // The view width is set to the union of icon and text. Its height is unbounded so that
        // wrapped lines are never clipped vertically.
        viewRect.width = textRect.width;
        viewRect.height = Integer.MAX_VALUE;
        
        // evaluate wordwrap text
        PGUIUtilities.layoutCompoundLabel(font, PGUIUtilities
            .getWordwrapedString(text, font, textRect.width + 1), icon,
            label.getVerticalAlignment(), label.getHorizontalAlignment(),
            label.getVerticalTextPosition(), label.getHorizontalTextPosition(),
            label.getLineInterleave(), viewRect, iconRect, textRect,
            label.getIconTextGap(), false);
        
        // textRect now holds the relaid-out text with clipping off. The alignments used are the
        // label's own, not the right-to-left swapped ones from labelLayout.
        return Dimension.getDimension(textRect.width + insets.left + insets.right,
                textRect.height + insets.top + insets.bottom);
    }

    /**
     * Provides the text and icon bounds.
     *
     * @param component the component which is queried.
     *
     * @param iconOnly <code>true</code> to get the icon bounds.
     *
     * @param includeBoth <code>true</code> to get the text and icon common
     *        bounds. If false only the bounds of the first one are shown.
     *
     * @return a <code>Rectangle</code> object with the bounds of the icon,
     *         text or both. <code>includeBoth</code> takes precedence over
     *         <code>iconOnly</code>.
     */
    protected Rectangle getTextIconRect(PComponent component,
        boolean iconOnly, boolean includeBoth) {
        PLabel label = (PLabel) component;
        Image icon = label.getIcon();
        String text = label.getText();
        Font font = label.getFont();
        Insets insets = label.getInsets();
        int dx = insets.left + insets.right;
        int dy = insets.top + insets.bottom;

        Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
        Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);
        Rectangle viewRect = Rectangle.getRectangle(insets.left, insets.top,
                component.getWidth() - dx, component.getHeight() - dy);
        labelLayout(label, icon, text, font, viewRect,
                iconRect, textRect);

        // includeBoth takes precedence over iconOnly.
        Rectangle result = includeBoth ? iconRect.union(textRect)
                                       : (iconOnly ? iconRect : textRect);

        // The result is copied into a fresh pooled rectangle, because iconRect and textRect are
        // recycled just below.
        Rectangle r = Rectangle.getRectangle(result.x, result.y, result.width,
                result.height);
                
        Recycler.recycle(iconRect);
        Recycler.recycle(textRect);
        Recycler.recycle(viewRect);
        
        Recycler.recycle(insets);
        
        return r;
    }

    /**
     * Queries the bounds of the component's icon.
     *
     * @param component the component which is queried.
     *
     * @return a <code>Rectangle</code> object with the bounds of the icon.
     *
     * @see #getTextRect
     * @see #getTextIconRect
     * @see PComponent#getIconRect()
     */
    public Rectangle getIconRect(PComponent component) {
        return getTextIconRect(component, true, false);
    }

    /**
     * Queries the bounds of the component's text.
     *
     * @param component the component which is queried.
     *
     * @return a <code>Rectangle</code> object with the bounds of the text.
     *
     * @see #getIconRect
     * @see #getTextIconRect
     * @see PComponent#getTextRect()
     */
    public Rectangle getTextRect(PComponent component) {
        return getTextIconRect(component, false, false);
    }

    /**
     * Queries the common bounds of the component's icon and text.
     *
     * @param component the component which is queried.
     *
     * @return a <code>Rectangle</code> object with the bounds of the icon
     *         and text.
     *
     * @see #getIconRect
     * @see #getTextRect
     * @see PComponent#getTextIconRect()
     */
    public Rectangle getTextIconRect(PComponent component) {
        return getTextIconRect(component, false, true);
    }
}
