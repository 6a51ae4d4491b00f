/*
 * Models a sunrise and sunset block with one enable input and two outputs, sunrise first and
 * sunset second. Its property descriptors are loaded once per class from SUNElement.xml and a
 * properties file for the current localization language. getPropertyDescriptors reads them from
 * MetaDataManager under the same XML_ID.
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

public class SUNElement extends  Element {

    public SUNElement(IGenericContainer parent) {
        super(parent);
    }
    public static final Image ICON = createImage("IP_LB_LE_sunrise_set.png");
    
    public final Dimension defaultSize = new Dimension(56, 60);
    
    private static final long serialVersionUID = 1L;
    private static String XML_ID = "SUNElement";
    
    /**
     * Path to element 
     */
    private static final String PKG_PATH =
            "/com/zennotec/ipp/impl/editors/app/function/model";

    // Loading configuration file
    static {
        // Class-load step; a missing resource or an error in load is logged, so the class still
        // initializes.
        try {
            MetaDataManager.
               load(XML_ID,
                    LogicEditorApplication.class.getResourceAsStream(
                        PKG_PATH + "/" + XML_ID + ".xml"
                       ),
                    LogicEditorApplication.class.getResourceAsStream(
                            PKG_PATH + "/" + XML_ID + "_" +
                                MetaDataManager.getLocalizationLanguage() +
                                    ".properties"
                       )
                   );
        } catch (Throwable t) {
            LogUtil.logError(SUNElement.class,
                    "Failed to load configuration XML", t);
        }
    }
  
    public SUNElement() {
        // Only this constructor sets one input and two outputs; the parent-taking constructor
        // leaves the counts to Element.
        this(null);
        setInTerminalsCount(1);
        setOutTerminalsCount(2);
    }

    public Image getIcon() {
       return ICON;
    }
    @Override
    public PropertyDescriptorGroup getPropertyDescriptors() {
        return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
    }
    
    @Override
    public String getInputToolTipText(int anchor) {
        String tt =  null;
        // Every anchor gets the enable text, since the block's only input is the enable terminal.
        tt =  Resources.getString("EnableTT");
    
        return tt;
    }
    
    /**
     *  {@inheritDoc}<br>
     *  First terminal is Sunrise, second is Sunset
     */
    @Override
    public String getOutputToolTipText(int anchor) {
        String tt = null;
        
        // Index 0 is sunrise and 1 sunset; any higher index falls back to Element.
        switch (anchor) {
        case 0:
            tt = Resources.getString("SunriseTT");
            break;
        case 1:
            tt = Resources.getString("SunsetTT");
            break;
        default:
            tt = super.getOutputToolTipText(anchor);
        }
        
        return tt;
    }
}
