package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.ui.LabelUI;

/**
 * A <B>PTicker</B> instance displays a short text string (single line). The text value is
 * simulated to run along the label; when the text continues beyond the boundaries of the
 * label, left characters are replaced with the next characters as the string extends from
 * left to right. It mimics a news flash information line.
 */

public class PTicker extends PLabel implements ActionListener {
    
    /**
     * Fires every 400 ms by default and this ticker is its only listener; each tick rotates the
     * displayed text by one character. setDelay changes the period.
     */
    protected Timer tickTimer = new Timer(400, this);
    /**
     * The text as the caller set it. The label's own text is a padded, repeated copy built by
     * setExtendedString.
     */
    protected String tickerText = null;
    /**
     * Set only by startTimer, and only when there is text to scroll. stopTimer checks it, so a
     * ticker that was never started does not touch the timer.
     */
    protected boolean isRunning = false;

    // A string that is put before the text set to fill in the blanks between
    // the end of the text and its beginning, as the string is moved along 
    // the label. Default value is three space characters.
    public static final String SPACER = "   ";
    

    /**
     * Creates a <B>PTicker</B> label with no image and
     * with no ticker text. The contents of the label
     * are centered horizontally.
     */

    public PTicker() {
        this(null);
    }

    /**
     * Creates a <B>PTicker</B> label with the given ticker text.
     * The contents of the label are centered horizontally.
     */
    
    public PTicker(String tickerText) {
        // The displayed string is not built here. It is built by setTickerText, or by setBounds
        // once the size changes.
        this.tickerText = tickerText;
        // The repeated string is built to be at least as wide as the label, so it is clipped to
        // the label.
        setClipText(true);
        setHorizontalAlignment(0);
    }

    /**
     * Starts the ticker scrolling run.
     */
    
    public void startTimer() {
        // Null or empty text is never scrolled. The timer is not started and isRunning stays
        // false.
        if ( (tickerText != null) && (tickerText.length() > 0) ) {
            tickTimer.start();
            isRunning = true;
        }
    }

    /**
     * Stops the ticker scrolling run.
     */
    
    public void stopTimer() {
        if (isRunning)
            tickTimer.stop();
    }
    
    /**
     * Returns the text string that this ticker label displays.
     * 
     * @return the text string that this ticker label displays.
     */
    
    public String getTickerText() {
        return tickerText;
    }
    
    /**
     * Sets the text to be displayed by this ticker.
     * 
     * @param tickerText the ticker text.
     */
    
    public void setTickerText(String tickerText) {
        // Compared by reference: an equal but distinct string still rebuilds the display, while
        // the same instance does nothing.
        if (tickerText != this.tickerText) {
            // Must be assigned before setExtendedString, which tests the field rather than its
            // argument for null.
            this.tickerText = tickerText;
            setExtendedString(tickerText);
            revalidate();
            repaint();
        }
    }
    
    /**
     * Returns the number of milliseconds between two scrolling steps of this PTicker.
     * 
     * @return the delay period.
     */
    
    public int getDelay() {
        return tickTimer.getDelay();        
    }
    
    /**
     * Sets the number of milliseconds between two scrolling steps of this PTicker.
     * 
     * @param delay the delay period in milliseconds.
     */
     
    public void setDelay(int delay) {
        tickTimer.setDelay(delay);
    }

    /**
     * Returns the preferred size for this component.
     * 
     * @returns The preferredSize field value if non-null, the size of the ticker
     * text if it and the font are set, <code>super.getPreferredSize()</code> otherwise.
     */

    public Dimension getPreferredSize() {
        if (preferredSize != null)
            return Dimension.getDimension(preferredSize.width, preferredSize.height);
        
        Font font = getFont();
        
        // Measured from the raw tickerText, not the repeated display string, so the preferred size
        // does not grow with the label's width.
        if ( (tickerText != null) && (font != null) ) {
            Insets insets = getInsets();
            Image icon = getIcon();
            LabelUI ui = (LabelUI)getUI();
            Dimension prefSize = ( (ui != null) ? ui.getPreferredSize(this, icon, tickerText, font, insets) : super.getPreferredSize());
            // Only the insets go back to the Recycler; prefSize belongs to the caller.
            Recycler.recycle(insets);
            return prefSize;
        }
        else
            return super.getPreferredSize();
    }

    /**
     * Returns the minimum size for this component.
     * 
     * @returns The minimumSize field if non-null, otherwise the result
     * of the getPreferredSize() method.
     */
    
    public Dimension getMinimumSize() {
        return (minimumSize == null) ? getPreferredSize() : Dimension.getDimension(minimumSize.width, minimumSize.height);
    }
    
    /**
     * Returns the maximum size for this component.
     * 
     * @returns The result of the getPreferredSize() method.
     */
    
    public Dimension getMaximumSize() {
        // Maximum is the preferred size, so layouts that honour it never stretch the ticker past
        // its text.
        return getPreferredSize();
    }
    
    /**
     * A utility method used to convert the text string set to the ticker
     * in such format that will allow it to be scrolled. This method 
     * repeats the text, each time preceded by the SPACER string, until
     * it is at least as wide as the label. With this 
     * assumption the string will look as if it scrolls from right to left.
     */
    
    protected void setExtendedString(String str) {
        // Tests the field, not str; both callers pass the field, so they agree.
        if (tickerText == null) {
            setText("");
        }
        else {
            Font font = getFont();
            Insets insets = getInsets();
            Image icon = getIcon();
            LabelUI ui = (LabelUI)getUI();
            StringBuffer buf = new StringBuffer();
            // The leading SPACER separates the end of the text from its start once rotation wraps
            // characters around. For example, "NEWS" becomes "   NEWS".
            buf.append(SPACER);
            buf.append(str);
            // Flags 13 and 12 stay set only while the text is rebuilt and are cleared before
            // returning. Every setText in between runs with them set.
            setFlag(AVOID_REVALIDATE, true);
            setFlag(AVOID_REPAINT, true);
            setText(buf.toString());
            // Read after setText. If the label has no width yet (0), the loop never runs and a
            // single copy is shown.
            int width = getWidth();
            
            if (ui != null) {
                Dimension textSize = ui.getPreferredSize(this, icon, buf.toString(), font, insets);
                // Adds one more SPACER plus text per pass and measures again. With a 100 px label
                // and 40 px per copy, widths go 40, 80, 120, so three copies are used.
                while ( textSize.width < width ) {
                    buf.append(SPACER);
                    buf.append(str);
                    String txt = buf.toString();
                    textSize = ui.getPreferredSize(this, icon, txt, font, insets);
                    setText(txt);
                }
                Recycler.recycle(textSize);
            }
            setFlag(AVOID_REVALIDATE, false);
            setFlag(AVOID_REPAINT, false);
            Recycler.recycle(insets);
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        // Compared before super.setBounds updates _bounds. A change of height alone also rebuilds
        // the text.
        boolean widthChanged = (_bounds.width != width || _bounds.height != height);
        super.setBounds(x, y, width, height);
        
        if (widthChanged)
           setExtendedString(tickerText);
    }

    /**
     * Handles the action events of the scrolling Timer: on each of them
     * the ticker moves on to display the next character of the text.
     * Events from other sources are ignored.
     * 
     * @param event The <code>ActionEvent</code> instance to be handled.
     */
    
    public void actionPerformed(ActionEvent event) {
        // Only ticks from this ticker's own timer rotate the text.
        if (event.getSource() == tickTimer) {
            String text = getText();
            
            // Guards substring(1), which would throw on an empty string.
            if (text.length() > 0) {
                // Moves the first character to the end: "   NEWS" becomes "  NEWS ", so the text
                // appears to move left.
                setText(text.substring(1) + text.substring(0, 1));
            }
        }
    }
    
    /*
     * This method perform final steps to destroy a given ticker instance.
     */
    
    public void dispose() {
        // Stopped and detached before the reference is dropped. After dispose, startTimer,
        // getDelay and setDelay throw NullPointerException.
        tickTimer.stop();
        tickTimer.removeActionListener(this);
        tickTimer = null;
        super.dispose();
    }
}
