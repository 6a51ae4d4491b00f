package com.zalnoren.mgui.utils.colorchooser;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.border.CompoundBorder;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.layout.TabLayout;

/**
 * The <code>PColorChooserPanel</code> provides a two main panels: 
 * panel with color controls and panel with number fields. 
 * The <code>ColorControls</code> panel allows the end 
 * user to specify colors in a very natural manner.
 * The number fields permit a colors to be specified 
 * by direct numeric input of the controlling channels, 
 * such as hue, saturation and lightness (HSL) or 
 * red, green and blue (RGB).
 * <p> 
 * This panel allows the picked or editted color to be 
 * checked on a the rectangle filled with the selected 
 * color.
 * 
 */
public class PColorChooserPanel extends PPanel {

    /**
     * Constant for a change that updates all components.
     */
    public static final int DEFAULT = 0;

    /**
     * Constant for a change made in the <code>RGB</code> number field.
     */
    public static final int RGB = 1;

    /**
     * Constant for a change made in the <code>HSL</code> number field.
     */
    public static final int HSL = 2;

    /**
     * Constant for a change made in the color controls.
     */
    public static final int CONTROL = 3;

    /**
     * List to hold the listeners of the color chooser.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * The left top panel that contains two color boxes.
     */
    protected ColorBoxes colorBoxes;

    /**
     * The right top panel component that is used by this color chooser 
     * to control the position of the cursors.
     */
    protected ColorControls colorControls;

    /**
     * The bottom panel with two number fields
     * for displaying and editing the HSL and
     * RGB values.
     */
    protected NumPanel numPanel;

    /**
     * The rectangle that will display the picked color.
     */
    protected PPanel samplePanel = new PPanel();

    /**
     * The event that will be send to all change listeners
     */
    private ChangeEvent evt;

    //The class for change listeners
    static Class changeListenerClass;

    /**
     * Creates a <code>PColorChooserPanel</code> instance
     * and adds the components of the <code>ColorBoxes</code>,
     * the color controls component and the number 
     * field panel with the HSL and RGB number fields.
     * The main <code>PComponent</code> uses a
     * <code>TabLayout</code> manager.
     */
    public PColorChooserPanel() {
        samplePanel.setOpaque(true);
        // The sample square's side is 2.8 times the default font height; a 10 pixel font gives 28.
        int dim = (int)(LookAndFeel.getLFFont("Defaults", "Font").getHeight() * 2.8);
        samplePanel.setPreferredSize(Dimension.getDimension(dim, dim));
        colorControls = new ColorControls();
        // Construction order matters. NumPanel needs colorControls, and ColorBoxes needs numPanel.
        // setNumPanel then links the controls back to the number fields.
        numPanel = new NumPanel(this, colorControls);
        colorBoxes = new ColorBoxes(numPanel);
        colorControls.setNumPanel(numPanel);
        // DEFAULT fills every field and control with white. This also sets the sample and fires a
        // change event before any listener can be registered.
        numPanel.setRGB(Color.white, PColorChooserPanel.DEFAULT);
        setLayout(new TabLayout(1));

        PComponent leftPanel = new PPanel(new TabLayout(0, 0, 0, true));

        PComponent rightPanel = new PPanel(new TabLayout(0, 0, 0, true));

        PComponent sampleColor = new PPanel();
        sampleColor.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), new LineBorder(Color.black)));
        sampleColor.add(samplePanel);
        setSampleColor(Color.white);

        add(leftPanel);
        add(rightPanel);

        leftPanel.add(colorBoxes);
        leftPanel.add(colorControls);
        rightPanel.add(sampleColor);
        rightPanel.add(numPanel);
    }


    /**
     * Returns the selected from this color chooser 
     * panel color.
     *
     * @return The picked <code>Color</code>. 
     */
    public Color getColor() {
        // The color is built from the RGB value of the sample background rather than returning the
        // background object itself.
        return Color.getColor(samplePanel.getBackground().getRGB(), null);
    }


    /**
     * Sets specified color as the background color of 
     * the panel that displays the picked color and 
     * repaint it.
     * Also this method fires a <code>ChangeEvent</code>
     * to all listeners added to this component.
     *
     * @param c The picked <code>Color</code>. 
     */
    protected void setSampleColor(Color c) {
        samplePanel.setBackground(c);
        fireChangeEvent();
    }


    /**
     * Adds specified <code>ChangeListener</code> to 
     * the list of listeners for this component. The 
     * listener will be notified if some <code>ChangeEvent</code>
     * is fired by this color chooser.
     *
     * @param l The listener to add.
     */
    public void addChangeListener(ChangeListener l) {
        // The listener class is looked up by name on first use and cached in a static field shared
        // by all instances.
        listenerList.add(changeListenerClass == null ? (changeListenerClass = classForName(
                "com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
    }


    /**
     * Remove the specified <code>ChangeListener</code> 
     * from the list of listeners.
     *
     * @param l The listener to remove.
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(changeListenerClass == null ? (changeListenerClass = classForName(
                "com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
    }


    /**
     * Fires a <code>ChangeEvent</code> to all listeners,
     * added to this component.
     */
    protected void fireChangeEvent() {       
        // One event object, created on first use, is reused for every notification.
        evt = evt == null ? new ChangeEvent(this) : evt;

        //Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // The list holds pairs of class and listener, so i starts at the class slot of the last
        // pair. An empty list gives -2 and the loop does not run.
        int length = listeners.length - 2;
        //Process the listeners last to first, notify those that are interested in this event
        for (int i = length; i >= 0; i-=2) {
            if (listeners[i] != null && listeners[i] == 
                    (changeListenerClass == null ? (changeListenerClass = classForName(
                    "com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass)) {
                // A failing listener does not stop the others from being notified. The failure is
                // logged only when Env.DEBUG is set.
                try{
                    ((ChangeListener)listeners[i+1]).stateChanged(evt);
            	}catch(Throwable t){
            		if(Env.DEBUG){
            			PGUIUtilities.log(1, "", t);
            		}
            	}
            }
        }
    }


    /**
     * Sets specified color as current selected color.
     * This method recalculates the values of the 
     * selected color and sets them in the number
     * fields and on the color control elements. 
     * The selected color component is also cahnged.
     *
     * @param c The <code>Color</code> to set.
     */
    public void setColor(Color c) {
        // DEFAULT refreshes the fields, the controls and the sample. A null color is ignored.
        numPanel.setRGB(c, PColorChooserPanel.DEFAULT);
    }

    /**
     * Loads the class with the given name, rethrowing a missing
     * class as <code>NoClassDefFoundError</code>.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException cnfe) {
            // Turning the checked exception into an error spares callers from declaring
            // ClassNotFoundException.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
