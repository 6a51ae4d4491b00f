/*
 * Draws and drives a scroll bar made of a track, a draggable thumb and two arrow buttons, acting
 * as its own layout manager and as listener for mouse, model, property, button and timer events.
 * installUI stores the scroll bar and then installs defaults, child buttons and listeners in that
 * order, and uninstallUI tears them down in reverse. layout sizes the buttons and trackRect, then
 * evaluateThumbLocation maps the model value onto thumbRect, and model changes rerun that mapping.
 * Presses on the track scroll by block and start a repeating timer, drags on the thumb map pixel
 * position back to a value, and the arrow buttons scroll by unit. thumbRect, trackRect and
 * tbInsets are pooled objects shared by painting, layout and event code and handed back to the
 * Recycler on uninstall.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.BoundaryModel;
import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PArrowButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIConstants;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.ColorBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseInputListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.ScrollBarUI;

/**
 * One instance serves one scroll bar, since its fields hold that bar, its buttons, geometry and
 * drag state; the empty layout hooks leave all placement to layout.
 */
public class ScrollBarUIImpl2 extends ComponentUIImpl implements ScrollBarUI,
        LayoutManager, PGUIConstants, ChangeListener, MouseInputListener,
        PropertyChangeListener, ActionListener {

    /**
     * Returns a new instance for every component, because the fields hold per-scroll-bar state.
     */
    public static ComponentUI createUI(PComponent c) {
        return new ScrollBarUIImpl2();
    }

    /** Holds the minimum thumb size to use for this scroll bar. */
    protected Dimension minimumThumbSize;

    /** Holds the maximum thumb size to use for this scroll bar. */
    protected Dimension maximumThumbSize;

    /** The track highlight color, taken from the look and feel. */
    protected Color trackHighlightColor;

    /**
     * The scroll bar this ScrollBarUI is installed to.
     *
     * @see #installUI
     */
    protected PScrollBar scrollbar;

    /** Used to increase the scroll bar's value. */
    protected PArrowButton incrButton;

    /** Used to decrease the scroll bar's value. */
    protected PArrowButton decrButton;

    /**
     * True while the thumb is being dragged. This is set in mousePressed()
     * and cleared in mouseReleased().
     *
     * @see #mouseDragged
     */
    protected boolean isDragging;

    /**
     * Gives the location of the Thumb, this is a pooled object that is
     * returned to the Recycler on uninstall.
     */
    protected Rectangle thumbRect;

    /**
     * Gives the location of the track that the thumb slides in, this is a
     * pooled object that is returned to the Recycler on uninstall.
     */
    protected Rectangle trackRect;

    /**
     * Used to cache which part of the track should be rendered highlighted.
     * This must be one of NO_HIGHLIGHT, DECREASE_HIGHLIGHT, or
     * INCREASE_HIGHLIGHT.
     *
     * @see #scrollByBlock
     */
    protected int trackHighlight;

    /**
     * No part of the track is highlighted; set on install and again when the mouse is released.
     */
    protected final static int NO_HIGHLIGHT = 0;

    /**
     * Highlights the track from its start up to the thumb's leading edge; set when a block scroll
     * moves toward smaller values.
     */
    protected final static int DECREASE_HIGHLIGHT = 1;

    /**
     * Highlights from the thumb's trailing edge to the track end; set when a block scroll moves
     * toward larger values.
     */
    protected final static int INCREASE_HIGHLIGHT = 2;

    /**
     * Timer used to auto repeat the scrolling of the thumb when the user
     * presses and holds down on the track. This has an initial delay of 300ms.
     *
     *  @see #installListeners
     */
    protected Timer scrollTimer;

    /**
     * Sign of the pending scroll: +1 for the increase button or a press at or past the thumb, -1
     * otherwise. mousePressed and actionPerformed set it, and the repeat timer reads it on every
     * tick.
     */
    protected int direction;

    /**
     * Fill color of the thumb's inner area and of the scroll bar background.
     */
    protected Color scrollBarColor;

    /**
     * Color of the track and thumb borders and of the thumb's grip lines.
     */
    protected Color scrollBarColorF;

    /**
     * Base fill of the whole track, drawn before any highlight.
     */
    protected Color defBackground;

    /**
     * Read from the look and feel and passed to the repeat Timer when installListeners creates it.
     */
    protected int scrollSpeed;

    /**
     * Keeps the grab point fixed under the cursor so the thumb does not jump on the first drag
     * event; cleared to 0 on release.
     */
    int offset; //the offset when dragging mouse for scrolling

    /**
     * Press coordinates recorded in mousePressed; drags do not update them, so the repeat timer
     * compares the thumb against the original press point.
     */
    int currentMouseX;

    int currentMouseY;

    /**
     * Border drawn around the thumb; its insets decide where the thumb fill and grip lines start.
     */
    AbstractBorder thumbBorder;

    /**
     * Border drawn around the whole track rectangle after the fill and highlight.
     */
    AbstractBorder trackBorder;

    /**
     * Insets of thumbBorder, taken once in installDefaults and recycled in uninstallComponents.
     */
    Insets tbInsets;

    /**
     * Reads the four colors from the look and feel; installDefaults calls it before building the
     * borders, which use scrollBarColorF.
     */
    protected void configureScrollBarColors() {

        scrollBarColor = LookAndFeel.getLFColor(
                "PScrollBar", "Background");
        scrollBarColorF = LookAndFeel.getLFColor(
                "PScrollBar", "Foreground");
        defBackground = LookAndFeel.getLFColor(
                "Defaults", "Background");
        trackHighlightColor = LookAndFeel.getLFColor("Defaults",
                "Shadow");
    }

    /**
     * scrollbar must be stored first, because all three install steps read it; listeners come last
     * so no event arrives before the buttons, rectangles and timer they use exist.
     */
    public void installUI(PComponent c) {

        scrollbar = (PScrollBar) c;
        installDefaults(c);
        installComponents(c);
        installListeners(c);
    }

    /**
     * Runs the install steps in reverse: listeners and the timer go first so no event reaches this
     * UI while its buttons and pooled rectangles are being released and set to null.
     */
    public void uninstallUI(PComponent c) {

        uninstallListeners(c);
        uninstallComponents(c);
        uninstallDefaults(c);

        scrollbar = null;
    }

    /**
     * Rectangles and dimensions come from the pools and go back to the Recycler in
     * uninstallDefaults. The maximum thumb size of 1000 is also the length used when the range is
     * empty, which hides the thumb on any track up to 1000 pixels long.
     */
    protected void installDefaults(PComponent c) {

        thumbRect = Rectangle.getRectangle(0, 0, 0, 0);
        trackRect = Rectangle.getRectangle(0, 0, 0, 0);

        scrollSpeed = LookAndFeel.getLFInt("ScrollBar", "Scroll speed");
        int thumbSize = LookAndFeel.getLFInt("ScrollBar",
                "Minimum thumb size");
        minimumThumbSize = Dimension.getDimension(thumbSize, thumbSize);

        maximumThumbSize = Dimension.getDimension(1000, 1000);
        trackHighlight = NO_HIGHLIGHT;

        configureScrollBarColors();

        // orientation 1 is vertical, 0 is horizontal
        boolean vtz = scrollbar.getOrientation() == 1;
        // Track and thumb borders are built from scrollBarColorF, with a different set of sides
        // left null for each orientation.
        trackBorder = vtz ?
                new ColorBorder(null, scrollBarColorF, null, null) : new ColorBorder(scrollBarColorF, null, null, null);
        thumbBorder = vtz ?
                new ColorBorder(scrollBarColorF, scrollBarColorF, scrollBarColorF, null) :
                        new ColorBorder(scrollBarColorF, scrollBarColorF, null, scrollBarColorF);

        // tbInsets is recycled in uninstallComponents, not in uninstallDefaults.
        tbInsets = thumbBorder != null ?
                thumbBorder.getBorderInsets(c) : Insets.getInsets(0, 0, 0, 0);

        scrollbar.setEnabled(scrollbar.isEnabled());

        scrollbar.setBackground(scrollBarColor);
    }

    /**
     * Orientations 0 and 1 each get their own pair of arrow direction codes, which propertyChange
     * reuses when the orientation changes; any other orientation creates no buttons. Setting this
     * object as layout manager makes layout, not the container, place the buttons.
     */
    protected void installComponents(PComponent c) {

        // arrow directions for the increase and decrease buttons
        switch (scrollbar.getOrientation()) {
        case 0:
            incrButton = new PArrowButton(3);
            decrButton = new PArrowButton(7);
            break;
        case 1:
            incrButton = new PArrowButton(5);
            decrButton = new PArrowButton(1);
            break;
        default:
            break;
        }
        scrollbar.setLayout(this);
        scrollbar.add(incrButton);
        scrollbar.add(decrButton);
    }

    /**
     * Removes and disposes both arrow buttons before clearing the layout manager, then returns
     * tbInsets to the pool.
     */
    protected void uninstallComponents(PComponent c) {

        c.remove(incrButton);
        c.remove(decrButton);
        incrButton.dispose();
        decrButton.dispose();
        //this is to internal uninstall of layout manager
        c.setLayout(null);
        incrButton = null;
        decrButton = null;
        if (tbInsets != null) {
            Recycler.recycle(tbInsets);
        }
        tbInsets = null;
    }

    /**
     * The model listener goes on the model current at install time; propertyChange moves it when
     * the model is replaced. The timer is only created here, and mousePressed starts it, with its
     * first repeat after the 300 ms initial delay.
     */
    protected void installListeners(PComponent c) {

        scrollbar.addMouseListener(this);
        scrollbar.addMouseMotionListener(this);
        scrollbar.getModel().addChangeListener(this);
        scrollbar.addPropertyChangeListener(this);

        if (incrButton != null) {
            incrButton.addActionListener(this);
        }
        if (decrButton != null) {
            decrButton.addActionListener(this);
        }

        scrollTimer = new Timer(scrollSpeed, this);
        scrollTimer.setInitialDelay(300);
    }

    /**
     * The timer is stopped before its listener is removed so no tick reaches actionPerformed
     * during teardown; the change listener is removed from whatever model the bar holds now.
     */
    protected void uninstallListeners(PComponent c) {

        scrollTimer.stop();
        scrollTimer.removeActionListener(this);
        scrollTimer = null;
        if (incrButton != null) {
            incrButton.removeActionListener(this);
        }
        if (decrButton != null) {
            decrButton.removeActionListener(this);
        }
        scrollbar.getModel().removeChangeListener(this);
        scrollbar.removeMouseListener(this);
        scrollbar.removeMouseMotionListener(this);
        scrollbar.removePropertyChangeListener(this);
    }

    /**
     * Returns the pooled thumb sizes and both rectangles to the Recycler and nulls the fields so
     * this object no longer refers to recycled instances.
     */
    protected void uninstallDefaults(PComponent c) {

        scrollbar.setBorder(null);
        if (minimumThumbSize != null) {
            Recycler.recycle(minimumThumbSize);
        }
        minimumThumbSize = null;
        if (maximumThumbSize != null) {
            Recycler.recycle(maximumThumbSize);
        }
        maximumThumbSize = null;
        Recycler.recycle(thumbRect);
        Recycler.recycle(trackRect);
        thumbRect = null;
        trackRect = null;
    }

    /**
     * The track is painted before the thumb so the thumb lies on top of the track fill and
     * highlight.
     */
    public void paint(Graphics g, PComponent c) {

        paintTrack(g, c); //c is the scrollbar
        paintThumb(g, c);
    }

    /**
     * Minimum and maximum both return the preferred size, which covers only the two buttons.
     */
    public Dimension getMinimumLayoutSize(PComponent c) {

        return getPreferredLayoutSize(c);
    }

    /**
     * Stacks the arrow buttons along the scroll direction and takes the larger cross size; two
     * 16x16 buttons give 16 wide by 32 high when vertical. Each button's size is recycled after
     * use.
     */
    public Dimension getPreferredLayoutSize(PComponent c) {

        Dimension d = Dimension.getDimension(0, 0);

        if (scrollbar.getOrientation() == 1) {
            if (incrButton != null) {
                Dimension temp = incrButton.getPreferredSize();
                d.height += temp.height;
                d.width = Math.max(d.width, temp.width);
                Recycler.recycle(temp);
            }
            if (decrButton != null) {
                Dimension temp = decrButton.getPreferredSize();
                d.height += temp.height;
                d.width = Math.max(d.width, temp.width);
                Recycler.recycle(temp);
            }
        } else { // HORIZONTAL
            if (incrButton != null) {
                Dimension temp = incrButton.getPreferredSize();
                d.width += temp.width;
                d.height = Math.max(d.height, temp.height);
                Recycler.recycle(temp);
            }
            if (decrButton != null) {
                Dimension temp = decrButton.getPreferredSize();
                d.width += temp.width;
                d.height = Math.max(d.height, temp.height);
                Recycler.recycle(temp);
            }
        }

        return d;
    }

    public Dimension getMaximumLayoutSize(PComponent c) {

        return getPreferredLayoutSize(c);
    }

    /**
     * Fills the whole trackRect, then during a block scroll overpaints the stretch between track
     * end and thumb on the scroll side. A vertical track at y 20, height 100, with the thumb at y
     * 50 and DECREASE_HIGHLIGHT fills y 20 to 50, 30 pixels. The highlight is skipped when the
     * thumb is hidden, since an empty rectangle has no edge to measure from.
     */
    protected void paintTrack(Graphics g, PComponent c) {

        boolean vtz = scrollbar.getOrientation() == 1;
        int tx = trackRect.x;
        int ty = trackRect.y;
        int tw = trackRect.width;
        int th = trackRect.height;
        g.setColor(defBackground);
        g.fillRect(tx, ty, tw, th);
        if (trackHighlight != NO_HIGHLIGHT && !thumbRect.isEmpty()) {
            g.setColor(trackHighlightColor);
            if (trackHighlight == DECREASE_HIGHLIGHT) {
                if (vtz) {
                    g.fillRect(tx, ty, tw, thumbRect.y - ty);
                } else {
                    g.fillRect(tx, ty, thumbRect.x - tx, th);
                }
            } else {
                if (vtz) {
                    int start = thumbRect.y + thumbRect.height;
                    g.fillRect(tx, start, tw, ty + th - start);
                } else {
                    int start = thumbRect.x + thumbRect.width;
                    g.fillRect(start, ty, tx + tw - start, th);
                }
            }
        }
        if (trackBorder == null) {
            return;
        }
        trackBorder.paint(c, g, tx, ty, tw, th);
    }

    protected void paintThumb2(Graphics g, PComponent c) {
        if (thumbBorder == null) {
            return;
        }

        int w = thumbRect.width;
        int h = thumbRect.height;
        int x = thumbRect.x;
        int y = thumbRect.y;

        thumbBorder.paint(c, g, x, y, w, h);

        g.setColor(scrollBarColor);
        g.fillRect(x + tbInsets.left, y + tbInsets.top,
                w - tbInsets.right - tbInsets.left,
                h - tbInsets.top - tbInsets.bottom);


        //draw 3 lines
        g.setColor(scrollBarColorF);
        if (scrollbar.getOrientation() == 1) {
            int ll = w - tbInsets.left - tbInsets.right -
                    5;//the length of lines. 5 = 2 * 2 pixels (border
                                    // between border and lines) + line thick (1 pixel)
            int py; //start y position of the lines
            int px; //start x position of the lines
            //locate the start y and x position of the lines
            py = y + (h - tbInsets.top - tbInsets.bottom) / 2 - 2 +
                    tbInsets.top;
            px = x + tbInsets.left + 2;
            // Lines fall at py, py+2 and py+4, so starting 2 above the inner centre centres the
            // group.
            for (int i = 0; i < 3; i++) {
                g.drawLine(px, (py + i * 2), (px + ll), (py + i * 2));
            }
        } else {
            // Same as the vertical case with axes swapped: vertical lines whose length is the
            // inner height minus 5.
            int ll = h - tbInsets.top - tbInsets.bottom -
                    5;//the length of lines. 5 = 2 * 2 pixels (border
                                     //between border and lines) + line thick (1 pixel)
            int py; //start y position of the lines
            int px; //start x position of the lines
            //locate the start y and x position of the lines
            py = y + tbInsets.top + 2;
            px = x + (w - tbInsets.left - tbInsets.right) / 2 +
                    tbInsets.top - 2;
            for (int i = 0; i < 3; ++i) {
                g.drawLine((px + i * 2), py, (px + i * 2), (py + ll));
            }
        }
    }

    /**
     * Draws only when the thumb rectangle is non-empty and the bar is enabled, so a disabled bar
     * shows just the track.
     */
    protected void paintThumb(Graphics g, PComponent c) {

        if (!thumbRect.isEmpty() && scrollbar.isEnabled()) {
            boolean vtz = scrollbar.getOrientation() == 1;
            int tx = thumbRect.x;
            int ty = thumbRect.y;
            int tw = thumbRect.width;
            int th = thumbRect.height;
            paintThumb2(g, c);
        }
    }

    /**
     * Returns the pooled field itself, which uninstallDefaults recycles, so callers must not
     * recycle it.
     */
    protected Dimension getMinimumThumbSize() {

        return minimumThumbSize;
    }

    protected Dimension getMaximumThumbSize() {

        return maximumThumbSize;
    }

    /**
     * Buttons are placed directly by layout, so the per-child hooks have nothing to record.
     */
    public void addLayoutComponent(PComponent name, Object c) {
    }

    public void removeLayoutComponent(PComponent c) {
    }

    public void invalidateLayout(PComponent c) {
    }

    /**
     * Places the decrease button just above the increase button at the bottom and gives the track
     * everything above them. Height 40, no insets and 16-pixel buttons give incrY 24, decrY 8 and
     * a track of 8; at height 20 the 32 pixels of buttons do not fit, so each gets 10 and the
     * track height becomes 0.
     */
    protected void layVertScrollbar(PScrollBar sb) {

        Dimension sbSize = sb.getSize();
        Insets sbInsets = sb.getInsets();

        int incrHeight = incrButton.getPreferredSize().height;
        int decrHeight = decrButton.getPreferredSize().height;
        int sumButtonHeight = decrHeight + incrHeight;
        int gaugeHeight = sbSize.height - sbInsets.top - sbInsets.bottom;

        // Allocate space to the buttons, if necessary.
        if (gaugeHeight < sumButtonHeight) {
            incrHeight = decrHeight = gaugeHeight / 2;
        }

        // Lay out the buttons.
        int incrY = sbSize.height - sbInsets.bottom - incrHeight;
        int decrY = incrY - decrHeight;
        int buttonWidth = sbSize.width - (sbInsets.left + sbInsets.right);

        decrButton.setBounds(sbInsets.left, decrY, buttonWidth, decrHeight);
        incrButton.setBounds(sbInsets.left, incrY, buttonWidth, incrHeight);

        // Resize the track.
        // Resize the thumb to match the new gaugeHeight.
        trackRect.setBounds(sbInsets.left, sbInsets.top, buttonWidth, decrY
                - sbInsets.top);
        // The thumb is recomputed after trackRect changes because its length and position derive
        // from the track size.
        evaluateThumbLocation(sb);
        Recycler.recycle(sbSize);
        Recycler.recycle(sbInsets);
    }

    /**
     * Any model change reruns the thumb mapping; setThumbBounds repaints only if the rectangle
     * actually moves.
     */
    public void stateChanged(ChangeEvent e) {

        evaluateThumbLocation(scrollbar);
    }

    /**
     * Thumb length is track length times visible over range, clamped between the minimum and
     * maximum thumb sizes; when that fills the whole track, or the range is empty, the thumb is
     * hidden with zero bounds. Position scales value minus min over range minus visible onto the
     * free track length, with values at or past max minus visible pinned to the track end.
     */
    protected void evaluateThumbLocation(PScrollBar sb) {

        Insets sbInsets = sb.getInsets();
        float visible = (float) sb.getVisibleAmount();
        float range = (float) (sb.getMaximum() - sb.getMinimum());
        BoundaryModel model = scrollbar.getModel();
        if (sb.getOrientation() == 1) {
            float tH = (float) trackRect.height;
            // Track 100, visible 10 and range 0 to 100 give length 10, raised to the minimum thumb
            // size if that is larger; value 45 then gives y = trackRect.y + (int)(0.5 + 45 * 90 /
            // 90) = trackRect.y + 45.
            int tHH = Math.min(Math.max(range <= 0f ? getMaximumThumbSize().height
                            : (int) ((tH * visible) / range), getMinimumThumbSize().height),
                    getMaximumThumbSize().height);
            if (tHH >= (int) tH) {
                setThumbBounds(0, 0, 0, 0);
            } else {
                int tW = trackRect.width;
                int value = model.getValue();
                int max = model.getMax() - (int) visible;
                int y = 0;
                if (value < max) {
                    y = (int) (0.5f + ((value - model.getMin()) * (tH - tHH))
                            / (range - visible))
                            + trackRect.y;
                } else {
                    y = trackRect.y + trackRect.height - tHH;
                }
                // Rounding can carry the thumb past the track end, so it is pulled back to end
                // flush.
                if (y + tHH > trackRect.y + trackRect.height) {
                    y = trackRect.y + trackRect.height - tHH;
                }
                setThumbBounds(trackRect.x, y, tW, tHH);
            }
        } else { // HORIZONTAL

            float tW = (float) trackRect.width;
            int tWW = Math.min(Math.max(range <= 0f ? getMaximumThumbSize().width
                            : (int) (tW * (visible / range)), getMinimumThumbSize().width),
                    getMaximumThumbSize().width);

            // Compute new thumb position and the repaint the entire
            // scrollbar.
            int tH = trackRect.height;
            // Starts at the track end, the place for values at or past max minus visible; only
            // smaller values are scaled. The scaled position is offset by the left inset, which
            // equals trackRect.x as layHorScrollbar sets it.
            int x = trackRect.x + trackRect.width - tWW;
            if (sb.getValue() < sb.getMaximum() - sb.getVisibleAmount()) {
                x = (int) (0.5f + ((tW - tWW) * ((sb.getValue() - sb
                        .getMinimum()) / (range - visible))))
                        + sbInsets.left;
            }

            if (tWW >= (int) tW) {
                setThumbBounds(0, 0, 0, 0);
            } else {
                if (x + tWW > trackRect.x + trackRect.width) {
                    x = trackRect.x + trackRect.width - tWW;
                }
                setThumbBounds(x, trackRect.y, tWW, tH);
            }
        }
        Recycler.recycle(sbInsets);
    }

    /**
     * Mirror of layVertScrollbar: both buttons sit at the right end, decrease left of increase,
     * and the track takes the width to their left.
     */
    protected void layHorScrollbar(PScrollBar sb) {

        Dimension sbSize = sb.getSize();
        Insets sbInsets = sb.getInsets();

        int incrWidth = incrButton.getPreferredSize().width;
        int decrWidth = decrButton.getPreferredSize().width;
        int sumButtonWidth = decrWidth + incrWidth;
        int gaugeWidth = sbSize.width - sbInsets.left - sbInsets.right;

        // Allocate space to the buttons, if necessary.
        if (gaugeWidth < sumButtonWidth) {
            incrWidth = decrWidth = gaugeWidth / 2;
        }

        // Lay out the buttons.
        int incrX = sbSize.width - sbInsets.right - incrWidth;
        int decrX = incrX - decrWidth;
        int buttonHeight = sbSize.height - (sbInsets.top + sbInsets.bottom);

        decrButton.setBounds(decrX, sbInsets.top, decrWidth, buttonHeight);
        incrButton.setBounds(incrX, sbInsets.top, incrWidth, buttonHeight);

        // Resize the track.
        trackRect.setBounds(sbInsets.left, sbInsets.top, decrX - sbInsets.left,
                buttonHeight);

        evaluateThumbLocation(sb);
        Recycler.recycle(sbSize);
        Recycler.recycle(sbInsets);
    }

    /**
     * Orientation 1 is laid out vertically; every other value is laid out horizontally.
     */
    public void layout(PComponent c) {

        PScrollBar sb = (PScrollBar) c;

        if (sb.getOrientation() == 1) {
            layVertScrollbar(sb);
        } else {
            layHorScrollbar(sb);
        }
    }

    /**
     * Skips all work when bounds are unchanged; otherwise repaints the union of old and new
     * rectangles so the old thumb image is erased. Moving a 12x20 thumb at x 0 from y 10 to y 30
     * repaints (0, 10, 12, 40).
     */
    protected void setThumbBounds(int x, int y, int width, int height) {

        if (thumbRect.x == x && thumbRect.y == y && thumbRect.width == width
                && thumbRect.height == height) {
            return;
        }
        // Update thumb bounds and repaint the union of old and new bounds.
        int minX, minY, maxX, maxY, oldMaxX, oldMaxY;
        maxX = x + width;
        oldMaxX = thumbRect.x + thumbRect.width;
        maxY = y + height;
        oldMaxY = thumbRect.y + thumbRect.height;

        minX = x > thumbRect.x ? thumbRect.x : x;
        minY = y > thumbRect.y ? thumbRect.y : y;
        maxX = maxX > oldMaxX ? maxX : oldMaxX;
        maxY = maxY > oldMaxY ? maxY : oldMaxY;

        thumbRect.setBounds(x, y, width, height);
        scrollbar.repaint(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Returns the live pooled rectangle, not a copy.
     */
    protected Rectangle getThumbBounds() {

        return thumbRect;
    }

    protected Rectangle getTrackBounds() {

        return trackRect;
    }

    /**
     * Moves the value by one blockIncrement toward the sign of direction and marks that side of
     * the track highlighted until mouseReleased clears it. Locking on the scroll bar keeps the
     * read of the old value and the write of the new one together for other code that locks on the
     * same object.
     */
    protected void scrollByBlock(int direction) {

        synchronized (scrollbar) {
            int oldValue = scrollbar.getValue();
            int blockIncrement = scrollbar.getBlockIncrement();
            int delta = direction > 0 ? blockIncrement : -blockIncrement;
            int newValue = oldValue + delta;
            scrollbar.setValue(newValue);

            trackHighlight = direction > 0 ? INCREASE_HIGHLIGHT
                    : DECREASE_HIGHLIGHT;
            scrollbar.repaint(trackRect.x, trackRect.y, trackRect.width,
                    trackRect.height);
        }
    }

    /**
     * Same as scrollByBlock but with unitIncrement and no highlight; the arrow buttons use it.
     */
    protected void scrollByUnit(int direction) {

        synchronized (scrollbar) {
            int delta;

            int oldValue = scrollbar.getValue();
            int unitIncrement = scrollbar.getUnitIncrement();
            delta = direction > 0 ? unitIncrement : -unitIncrement;
            int newValue = oldValue + delta;
            scrollbar.setValue(newValue);
        }
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }

    public void mouseMoved(MouseEvent e) {

    }

    /**
     * Ends every press: clears highlight, drag state and offset, stops the repeat timer and ends
     * the adjusting phase begun in mousePressed. The track is repainted only if a highlight was
     * showing.
     */
    public void mouseReleased(MouseEvent e) {

        if (!scrollbar.isEnabled()) {
            return;
        }
        if (trackHighlight != NO_HIGHLIGHT) {
            scrollbar.repaint(trackRect.x, trackRect.y, trackRect.width,
                    trackRect.height);
        }
        trackHighlight = NO_HIGHLIGHT;
        isDragging = false;
        offset = 0;
        scrollTimer.stop();
        scrollbar.setValueIsAdjusting(false);
    }

    /**
     * A press on the thumb only arms dragging and records the grab offset. A press elsewhere picks
     * direction by which side of the thumb's leading edge it falls on, or of the bar's midpoint
     * when the thumb is hidden, scrolls one block at once and starts the repeat timer.
     */
    public void mousePressed(MouseEvent e) {

        if (!scrollbar.isEnabled()) {
            return;
        }
        scrollbar.setValueIsAdjusting(true);
        currentMouseX = e.getX();
        currentMouseY = e.getY();

        if (thumbRect.contains(currentMouseX, currentMouseY)) {
            offset = (scrollbar.getOrientation() == 0) ? (currentMouseX -
                    thumbRect.x)
                    : (currentMouseY - thumbRect.y);
            isDragging = true;
            return;
        } else {
            isDragging = false;
        }

        Dimension sbSize = scrollbar.getSize();
        int thumbPos = 0;

        // A hidden thumb on a 200-pixel horizontal bar uses x 100 as the dividing point.
        if (thumbRect.isEmpty()) {
            thumbPos = scrollbar.getOrientation() == 0 ? sbSize.width >> 1
                    : sbSize.height >> 1;
        } else {
            thumbPos = scrollbar.getOrientation() == 0 ? thumbRect.x
                    : thumbRect.y;
        }

        switch (scrollbar.getOrientation()) {
        case 0:
            if (thumbRect.isEmpty()) {
                direction = currentMouseX < thumbPos ? -1 : +1;
            } else {
                direction = currentMouseX < thumbPos ? -1 : +1;
            }
            break;
        case 1:
            if (thumbRect.isEmpty()) {
                direction = currentMouseY < thumbPos ? -1 : +1;
            } else {
                direction = currentMouseY < thumbPos ? -1 : +1;
            }
            break;
        default:
            break;
        }

        scrollByBlock(direction);
        // If the first block scroll already moved the thumb under the press point, no repeat is
        // started.
        if (!thumbRect.contains(currentMouseX, currentMouseY)) {
            scrollTimer.stop();
            scrollTimer.start();
        }

        Recycler.recycle(sbSize);
    }

    /**
     * Moves the thumb so the grab offset stays under the cursor, clamped to the track, then maps
     * its position back to a value. A track at y 10, height 100, with a 20-pixel thumb allows
     * positions 10 to 90; cursor y 60 with offset 5 puts the thumb at 55, and min 0, max 200,
     * extent 20 give (int)(0.5 + 45 * 180 / 80) = 101. At the end position the value is set to max
     * minus extent exactly, so rounding cannot stop short of the end.
     */
    public void mouseDragged(MouseEvent e) {

        if (!scrollbar.isEnabled() || !isDragging) {
            return;
        }

        int newThumbPos = 0;
        int newValue = 0;
        int maxPos, minPos;
        BoundaryModel model = scrollbar.getModel();
        Insets sbInsets = scrollbar.getInsets();
        if (scrollbar.getOrientation() == 1) {
            minPos = trackRect.y;
            maxPos = trackRect.y + trackRect.height - thumbRect.height;
            newThumbPos = Math.min(maxPos,
                    Math.max(minPos, e.getY() - offset));
            setThumbBounds(thumbRect.x, newThumbPos, thumbRect.width,
                    thumbRect.height);
        } else {
            minPos = trackRect.x;
            maxPos = trackRect.x + trackRect.width - thumbRect.width;
            newThumbPos = Math.min(maxPos,
                    Math.max(minPos, e.getX() - offset));
            setThumbBounds(newThumbPos, thumbRect.y, thumbRect.width,
                    thumbRect.height);
        }

        if (newThumbPos == maxPos) {
            scrollbar.setValue(model.getMax() - model.getExtent());
        } else {
            newValue = (int) (0.5f + (newThumbPos - minPos)
                    * ((float) (model.getMax() - model.getExtent()) - model
                            .getMin()) / (maxPos - minPos));
            scrollbar.setValue(newValue + model.getMin());
        }
        Recycler.recycle(sbInsets);

    }

    /**
     * Button clicks scroll one unit; timer ticks keep scrolling by block in the pressed direction
     * until the thumb reaches the press point, then stop the timer.
     */
    public void actionPerformed(ActionEvent e) {

        Object src = e.getSource();

        if (src == incrButton || src == decrButton) {
            direction = src == incrButton ? 1 : -1;
            scrollByUnit(direction);
        } else if (src == scrollTimer) {
            if (shouldScroll(true, direction)) {
                scrollByBlock(direction);
            } else {
                scrollTimer.stop();
            }
        }
    }

    /**
     * With isThumb true, returns false once the thumb's edge facing dir has reached or passed the
     * recorded press coordinate; moving down with the thumb ending at y 80 and a press at y 75
     * stops the scroll.
     */
    private boolean shouldScroll(boolean isThumb, int dir) {

        if (isThumb) {
            if (scrollbar.getOrientation() == 1) {
                if (dir > 0) {
                    if (thumbRect.y + thumbRect.height >= currentMouseY) {
                        return false;
                    }
                } else {
                    if (thumbRect.y <= currentMouseY) {
                        return false;
                    }
                }
            } else {
                if (dir > 0) {
                    if (thumbRect.x + thumbRect.width >= currentMouseX) {
                        return false;
                    }
                } else {
                    if (thumbRect.x <= currentMouseX) {
                        return false;
                    }
                }
            }
        } else {
            if (dir > 0) {
                if (scrollbar.getValue() + scrollbar.getVisibleAmount() >= scrollbar
                        .getMaximum()) {
                    return false;
                }
            } else if (dir < 0) {
                if (scrollbar.getValue() <= scrollbar.getMinimum()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * On a model swap, moves the change listener from the old model to the new one, then repaints
     * and revalidates the bar. On an orientation change only the arrow directions change, using
     * the same code pairs as installComponents, with a new value whose hashCode is 0 treated as
     * horizontal.
     */
    public void propertyChange(PropertyChangeEvent event) {

        String name = event.getPropertyName();
        Object obj = event.getNewValue();

        if (name.equals("model")) {
            BoundaryModel oldModel = (BoundaryModel) event.getOldValue();
            BoundaryModel newModel = (BoundaryModel) obj;
            oldModel.removeChangeListener(this);
            newModel.addChangeListener(this);
            scrollbar.repaint();
            scrollbar.revalidate();
        } else if (name.equals("orientation")) {
            boolean isHorizontal = obj.hashCode() == 0;
            incrButton.setDirection(isHorizontal ? 3 : 5);
            decrButton.setDirection(isHorizontal ? 7 : 1);
        }
    }
}
