/*
 * Models a threshold block with three inputs and five outputs, whose property metadata is loaded
 * once per class from an XML file and a localized properties file. Inputs 1 and 2 carry the
 * minimum and maximum levels, while input 0 keeps the base tooltip. Outputs 0 to 4 each get their
 * own localized label, and any higher index falls back to the base class.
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

public class THRESHOLDElement extends Element
{
    private static final long serialVersionUID = 1L;

    private static String XML_ID = "THRESHOLDElement";

    private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

    public final static Image ICON = createImage("IP_LB_LE_treshhold.png");

    public final Dimension defaultSize = new Dimension(56, 120);

    public THRESHOLDElement(IGenericContainer parent)
    {
        super(parent);
    }

    static {
        // Load the meta-data from XML for this class.
        try {
            // Both resource paths are built from XML_ID; a failure is only logged, so class
            // loading still succeeds.
            MetaDataManager.load(XML_ID,
                    LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
                    LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_"
                            + MetaDataManager.getLocalizationLanguage() + ".properties"));
        }
        catch (Throwable t) {
            LogUtil.logError(THRESHOLDElement.class, "Failed to load configuration XML", t);
        }
    }

    /**
     * The terminal counts are set only on this no-arg path; building with a parent leaves whatever
     * the base class sets.
     */
    public THRESHOLDElement()
    {
        this(null);

        setInTerminalsCount(3);
        setOutTerminalsCount(5);
    }

    @Override
    public Image getIcon()
    {
        return ICON;
    }

    @Override
    public PropertyDescriptorGroup getPropertyDescriptors()
    {
        // Looks up the group under the same key that the static block loaded it with.
        return (PropertyDescriptorGroup)MetaDataManager.get(XML_ID);
    }

    @Override
    public String getInputToolTipText(int index)
    {
        String tt = null;
        switch (index) {
            case 1 :
                tt = Resources.getString("MinLevelTT");
                break;
            case 2 :
                tt = Resources.getString("MaxLevelTT");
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
        // Indexes 0 to 4 cover the five outputs set by the no-arg constructor; the default branch
        // only matters if the count is raised.
        switch (index) {
            case 0 :
                tt = Resources.getString("MaxHMinTT");
                break;
            case 1 :
                tt = Resources.getString("MinHMaxTT");
                break;
            case 2 :
                tt = Resources.getString("MaxTT");
                break;
            case 3 :
                tt = Resources.getString("MinTT");
                break;
            case 4 :
                tt = Resources.getString("ErrorTT");
                break;
            default :
                tt = super.getOutputToolTipText(index);
                break;
        }

        return tt;
    }

}
