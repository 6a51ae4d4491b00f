package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * Represents a simple nand element. It has a minimum of 2 inputs and 1 output. No extra
 * in and out elements are to be used with it.
 */
public class NANDElement extends Element {

    // ================================================================================
    // ========= C O N S T A N T S ====================================================
    // ================================================================================
    /** icon for nand */
    private static final Image NAND_ICON = createImage("/icons/logiceditor/nand16.gif");

    /** default size for this element */
    public static final Dimension defaultSize = new Dimension(60, 81);

    private static final long serialVersionUID = 0x1L;
    /** 2 Allowable in terminals */
    public static final String[] TERMINALS_IN = { "A", "B" };
    /** 1 Allowable Out terminal */
    public static final String[] TERMINALS_OUT = { "1" };

    // ================================================================================
    // ================================================================================
    // ================================================================================

    public NANDElement(IGenericContainer parent) {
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
        // One icon is created when the class loads and is shared by every NAND element.
        return NAND_ICON;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSize(Dimension d) {
        // The passed dimension is ignored, so every NAND element keeps its default size of 60x81.
        super.setSize(defaultSize);
    }

    /**
     * nand is called by default NAND 1234567 for example
     */
    public String toString() {
        return "NAND " + hashCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zennotec.ipp.impl.editors.app.function.model.Element#getInTerminals()
     */
    @Override
    public String[] getInTerminals() {
        // This is always the same shared two-entry array, whatever input count the base class
        // holds. Callers that read its length get 2.
        return TERMINALS_IN;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zennotec.ipp.impl.editors.app.function.model.Element#getOutTerminals()
     */
    @Override
    public String[] getOutTerminals() {
        // This returns the shared one-entry array. Changing it affects every NAND element.
        return TERMINALS_OUT;
    }
}
