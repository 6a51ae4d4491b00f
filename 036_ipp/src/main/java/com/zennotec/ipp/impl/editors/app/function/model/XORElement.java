/*
 * Models an exclusive-or block whose input count follows its INPUT_COUNT property. It starts with
 * two inputs and two outputs, and output 1 is marked inverted. Its size is pinned to a fixed
 * default, and its property metadata loads once per class from XML and localized properties.
 * Changing the input count updates the figure in the open editor and cuts wires on removed inputs.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;

import java.util.Vector;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class XORElement extends Element
{
    private static final long serialVersionUID = 1L;

    private static String XML_ID = "XORElement";

    private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

    public final static Image ICON = createImage("IP_LB_LE_XOR.png");

    public final Dimension defaultSize = new Dimension(56, 60);

    static
    {
        // Load the meta-data from XML for this class.

        try {
            MetaDataManager.load(XML_ID,
                    LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
                    LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_"
                            + MetaDataManager.getLocalizationLanguage() + ".properties"));
        }
        catch (Throwable t) {
            LogUtil.logError(XORElement.class, "Failed to load configuration XML", t);
        }
    }

    @Override
    public PropertyDescriptorGroup getPropertyDescriptors()
    {
        return (PropertyDescriptorGroup)MetaDataManager.get(XML_ID);
    }

    public XORElement()
    {
        this(null);
    }

    /**
     * Unlike the other blocks, the counts are set in this constructor, so both constructors yield
     * two inputs and two outputs. Adding index 1 to inversedOutputs marks the second output as
     * inverted.
     */
    public XORElement(IGenericContainer parent)
    {
        super(parent);

        setInTerminalsCount(2);
        setOutTerminalsCount(2);
        inversedOutputs.addElement(Integer.valueOf(1));
    }

    @Override
    public Image getIcon()
    {
        return ICON;
    }

    @Override
    public void setSize(Dimension newSize)
    {
        // Ignores the requested size and always applies defaultSize, so every resize request ends
        // at 56 by 60.
        super.setSize(defaultSize);
    }

    @Override
    public void setProperty(String key, Object val)
    {
        super.setProperty(key, val);
        // The value is cast to Byte, so this property must hold a Byte or null.
        if( key.equals("XORElement.INPUT_COUNT"))
            updateInputsCount((Byte)val);
    }

    private void updateInputsCount(Byte val)
    {
        // A missing value falls back to the two-input default that the constructor sets.
        if (val == null)
            val = (byte)2;

        setInTerminalsCount(val.byteValue());

        if (LogicEditorApplication.editor != null) {
            ElementFigure fig = (ElementFigure)LogicEditorApplication.editor.findFigure(this);
            if (fig != null)
                fig.setInputsCount(val.byteValue(), true);
        }

        Vector<Connection> cl = getTargetConnections();
        Connection c;

        // Walks from the last connection down, so removals during the pass do not skip entries.
        for (int i = cl.size() - 1; i >= 0; --i) {
            c = cl.elementAt(i);
            c.detachSource();
            c.detachTarget();

            // Keeps wires whose target terminal letter is below 'A' plus the count. With 3 inputs
            // the bound is 'D': wires on A, B and C reattach, while D and later are cut and their
            // entries are removed from inputs.
            if (c.getTargetElement().charAt(0) < (65 + val.intValue())) {
                c.attachSource();
                c.attachTarget();
            }
            else {
                c.setSource(null);
                c.setTarget(null);

                inputs.remove(Character.valueOf(c.getTargetElement().charAt(0)));
            }
        }
    }
}
