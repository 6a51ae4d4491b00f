package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * Represents a simple junction. It has a maximum of 4 inputs and 4 outputs. No extra
 * in and out elements are to be used with it.
 */
public class JunctionElement extends Element {

    // ================================================================================
    // ========= C O N S T A N T S ====================================================
    // ================================================================================
    /** icon for junction */
    private static final Image JUNCTION_ICON = createImage("/icons/logiceditor/junction16.gif");

    /** default size for this element */
    public static final Dimension defaultSize = new Dimension(9, 9);

    private static final long serialVersionUID = 0x1L;
    /** 4 Allowable in terminales */
    public static final String[] TERMINALS_IN = { "A", "B", "C", "D" };
    /** 4 Allowable 4 Out terminals */
    public static final String[] TERMINALS_OUT = { "1", "2", "3", "4" };

    // ================================================================================
    // ================================================================================
    // ================================================================================

    public JunctionElement(IGenericContainer parent) {
        super(parent);
    }

    // ================================================================================
    // ========= G E T T E R S =======================================================
    // ================================================================================
    /**
     * {@inheritDoc}
     */
    @Override
    public Image getIcon() {
        // One icon is created when the class loads and is shared by every junction.
        return JUNCTION_ICON;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSize(Dimension d) {
        // The passed dimension is ignored, so the junction is always 9x9 and cannot be resized.
        super.setSize(defaultSize);
    }

    /**
     * JUNCTION is called by default Junction 1234567 for example
     */
    public String toString() {
        // The suffix is hashCode(), so two junctions get the same label only if their hash codes
        // are equal.
        return "Junction " + hashCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zennotec.ipp.impl.editors.app.function.model.Element#getInTerminals()
     */
    @Override
    public String[] getInTerminals() {
        // This returns the shared static array itself, so changing an entry changes the terminal
        // names of every junction.
        return TERMINALS_IN;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zennotec.ipp.impl.editors.app.function.model.Element#getOutTerminals()
     */
    @Override
    public String[] getOutTerminals() {
        // There are always the same four output names "1" to "4", whatever count the base class
        // may hold.
        return TERMINALS_OUT;
    }
}
