/*
 * Models a tokenizer block with two inputs, text and enable, and eleven outputs: a command at 0,
 * parameters at 1 to 8, and overflow and parse-error flags at 9 and 10. Its property metadata is
 * loaded once per class from an XML file and a localized properties file, and the tooltips are
 * built from localized strings by terminal index.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class TOKENIZERElement extends Element
{
    private static final long serialVersionUID = 1L;

    private static String XML_ID = "TOKENIZERElement";

    private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

    public final static Image ICON = createImage("IP_LB_LE_tokenizer_val.png");

    public final Dimension defaultSize = new Dimension(56, 240);

    static
    {
        // Load the meta-data from XML for this class.
        try {
            // Both resource names are built from XML_ID, so the files must share that key. A
            // failure is only logged, so class loading still succeeds.
            MetaDataManager.load(XML_ID,
                    LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
                    LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_"
                            + MetaDataManager.getLocalizationLanguage() + ".properties"));
        }
        catch (Throwable t) {
            LogUtil.logError(TOKENIZERElement.class, "Failed to load configuration XML", t);
        }
    }

    @Override
    public PropertyDescriptorGroup getPropertyDescriptors()
    {
        return (PropertyDescriptorGroup)MetaDataManager.get(XML_ID);
    }

    /**
     * The 2 inputs and 11 outputs here match the indexes the tooltip methods handle; the parent
     * constructor does not set them.
     */
    public TOKENIZERElement()
    {
        this(null);

        setInTerminalsCount(2);
        setOutTerminalsCount(11);
    }

    public TOKENIZERElement(IGenericContainer parent)
    {
        super(parent);
    }

    @Override
    public Image getIcon()
    {
        return ICON;
    }

    @Override
    public String getInputToolTipText(int index)
    {
        String tt = null;
        switch (index) {
            case 0 :
                tt = Resources.getString("TextInputTT");
                break;
            case 1 :
                tt = Resources.getString("EnableTT");
                break;
            default :
                tt = super.getInputToolTipText(index);
                break;
        }

        return tt;
    }

    @Override
    public String getOutputToolTipText(int index)
    {
        String tt = null;
        switch (index) {
            case 0 :
                tt = Resources.getString("CommandTT");
                break;
            case 9 :
                tt = Resources.getString("POverflowTT");
                break;
            case 10 :
                tt = Resources.getString("ParseErrorTT");
                break;
            default :
                // Parameter labels use the raw index, so output 1 reads as parameter 1 and output
                // 8 as parameter 8.
                tt = Resources.getString("ParamTT") + " " + index;
                break;
        }

        return tt;
    }

}
