package com.zalnoren.mgui.utils.colorchooser;

import com.zalnoren.mgui.PNumberField;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.layout.TabLayout;

/**
 * Provides a <code>Panel</code> 
 * with two <code>PNumberField</code>s for displaying and editing RGB
 * and HSL values.
 */

public class NumPanel extends PPanel {

    /**
     * The Action to be performed when the HSL values are changed.
     */
    protected ColorAction hslAction = new ColorAction(this, 6, 0, 9);

    /**
     * The Action to be performed when the RGB values are changed.
     */
    protected ColorAction rgbAction = new ColorAction(this, 5, 0, 9);

    /**
     * The labels for the RGB values
     */
    protected static final String[] rgb = new String[] {" R:", " G:", " B:"};

    /**
     * The labels for the HSL values
     */
    protected static final String[] hsl = new String[] {" H:", " S:", " L:"};

    /**
     * The minimum RGB value
     */
    protected static final int minRGB[] = {0, 0, 0};

    /**
     * The minimum HSL value
     */
    protected static final int minHSL[] = {0, 0, 0};

    /**
     * The max RGB value
     */
    protected static final int maxRGB[] = {255, 255, 255};

    /**
     * The max HSL value
     */
    protected static final int maxHSL[] = {239, 240, 240};

    /**
     * The HSL number field columns.
     */
    protected static final int[] colHSL = {3, 3, 3};

    /**
     * The RGB number field columns.
     */
    protected static final int[] colRGB = {3, 3, 3};

    /**
     * The default HSL values.
     */
    protected static final int[] defaultHSL = {0, 0, 240};

    /**
     * The default RGB values.
     */
    protected static final int[] defaultRGB = {255, 255, 255};

    /**
     * The panel for the HSL values.
     */
    protected PNumberField hslField = new PNumberField(defaultHSL, minHSL, maxHSL, colHSL, hsl);

    /**
     * The panel for the RGB values
     */
    protected PNumberField rgbField = new PNumberField(defaultRGB, minRGB, maxRGB, colRGB, rgb);

    /**
     * The <code>ColorControl</code> object
     */
    protected ColorControls colorControls;

    /**
     * The <code>PColorChooserPanel</code> object
     */
    protected PColorChooserPanel colorChooserPanel;

    /**
     * The maximum value for saturation and lightness.
     */
    public static final int max = 240;


    /**
     * The maximum value for hue.
     */
    public static final int hueMax = 239;
    /**
     * Holds a color built from the number fields; it is handed to Recycler.recycle before being
     * replaced by the next one.
     */
    private Color forRecColor;


    /**
     * Constructs a <code>NumPanel</code> instance
     * and adds <code>HSL</code> and <code>RGB</code>
     * panels with text fields for displaying and 
     * editing the color values.
     * @param colorChooserPanel The <code>PColorChooserPanel</code>
     * component.
     * @param colorControls The <code>ColorControls</code> component
     * that is used by this panel.
     */
    public NumPanel(PColorChooserPanel colorChooserPanel, ColorControls colorControls) {

        setLayout(new TabLayout(2, 2, 1, false, false));
        this.colorControls = colorControls;
        this.colorChooserPanel = colorChooserPanel;
        setBorder(new EmptyBorder(2, 2, 2, 2));

        // Three columns fit the widest allowed value, 255 for RGB and 240 for HSL.
        for (int i = 0; i < 3; i++) {
            hslField.getTextField(i).setColumns(3);
            rgbField.getTextField(i).setColumns(3);
        }

        add(hslField);
        add(rgbField);
        
        // Listeners are attached only after both fields are built and added, so the default values
        // are not reported as changes.
        enableRGBListeners();
        enableHSLListeners();
    }


    private void enableRGBListeners() {
        rgbField.addChangeListener(rgbAction);
    }

    private void disableRGBListeners() {
        rgbField.removeChangeListener(rgbAction);
    }

    private void enableHSLListeners() {
        hslField.addChangeListener(hslAction);
    }

    private void disableHSLListeners() {
        hslField.removeChangeListener(hslAction);
    }


    /**
     * Sets the color values and repaints the graphic 
     * components used in this color chooser panel.
     * Called from the <code>ColorBoxes</code>,
     * <code>ColorControl</code> and <code>NumPanel</code>
     * components if there are any changes in the picked color.
     * @param color The picked <code>Color</code>.
     * @param origin the panel which has invoked
     * this method.
     */
    protected void setRGB(Color color, int origin) {
        // A null color changes nothing, not even the sample.
        if (color == null) {
            return;
        }

        float[] hsb = new float[3];
        colorChooserPanel.setSampleColor(color);

        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        // Fills hsb with hue, saturation and brightness in the range 0..1; brightness is shown in
        // the L field.
        hsb = Color.RGBtoHSB(r, g, b, hsb);

        // origin names the component that made the change (RGB 1, HSL 2, CONTROL 3). That
        // component is not rewritten, so typed values are not replaced by rounded ones. DEFAULT
        // (0) updates every component.
        if (origin != 1) {
            // The listener is removed while writing, so these values do not reach rgbAction as a
            // user edit.
            disableRGBListeners();
            rgbField.setValue(0, r);
            rgbField.setValue(1, g);
            rgbField.setValue(2, b);
            enableRGBListeners();
        }
        if (origin != 2) {
            disableHSLListeners();
            // Scaling truncates. For example, a hue of 0.5 gives (int)(0.5 * 239) = 119, and a
            // brightness of 1.0 gives 240.
            hslField.setValue(0, (int)(hsb[0] * NumPanel.hueMax));
            hslField.setValue(1, (int)(hsb[1] * NumPanel.max));
            hslField.setValue(2, (int)(hsb[2] * NumPanel.max));
            enableHSLListeners();
        }
        if (origin != 3) {
            colorControls.setCurrentValue(hsb);
        }
    }


    /**
     *
     * See the specification in <code>PComponent</code>.
     */
    public Dimension getPreferredSize() {
        Dimension d = hslField.getPreferredSize();
        Insets ins = getInsets();

        // The height is two stacked fields, each as tall as the HSL field, plus insets and a 2
        // pixel gap. A 20 pixel field with 2 pixel insets gives 2*20 + 2 + 2 + 2 = 46.
        d.width += ins.left + ins.right;
        d.height = 2 * d.height + ins.top + ins.bottom + 2;
        // ins goes back to the Recycler and is not used after this point.
        Recycler.recycle(ins);

        return d;
    }


    /**
     *
     * See the specification in <code>PComponent</code>.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }


    /**
     * Performs color change after some value of the HSL 
     * number field has changed.
     */
    public void performHSLChange() {
        int[] hsl = hslField.getValues();
        // The divisors match hueMax and max, so the field ranges map onto 0..1. For example, H =
        // 239 gives a hue of 1.0.
        Color c = Color.getColor(Color.HSBtoRGB(hsl[0] / 239.0f, hsl[1] / 240f, hsl[2] / 240f) | 0, null);
        // Origin 2 leaves the HSL field as the user typed it.
        setRGB(c, 2);
        if (forRecColor != null){
        	Recycler.recycle(forRecColor);
        	forRecColor = c;
        }
    }


    /**
     * Performs color change after some value of the RGB 
     * number field has changed.
     */
    public void performRGBChange() {
        int[] rgb = rgbField.getValues();
        Color c = Color.getColor(rgb[0], rgb[1], rgb[2], null);
        // Origin 1 leaves the RGB field as the user typed it.
        setRGB(c, 1);
        Recycler.recycle(forRecColor);
        forRecColor = c;
    }
    
}
