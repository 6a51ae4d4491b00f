/*
 * Models a sine block with one input and one output, whose property descriptors are loaded once
 * per class from SINEElement.xml and a localized properties file and read back from
 * MetaDataManager by XML_ID.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class SINEElement extends Element {

    public SINEElement(IGenericContainer parent) {
        super(parent);
    }

    public static final Image ICON = createImage("IP_LB_LE_sine.png");
    
    public final Dimension defaultSize = new Dimension(56, 40);
    
    private static final long serialVersionUID = 1L;
    private static String XML_ID = "SINEElement";
    
    /**
     * Path to element 
     */
    private static final String PKG_PATH =
            "/com/zennotec/ipp/impl/editors/app/function/model";

    // Loading configuration file
    static {
        // Runs once at class load; a missing stream or any error inside load is logged and
        // swallowed, so the class still initializes.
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
            LogUtil.logError(SINEElement.class,
                    "Failed to load configuration XML", t);
        }
    }
  
    public SINEElement() {
        // Only this constructor sets the terminal counts; the constructor taking a parent leaves
        // them as Element sets them.
        this(null);
        setInTerminalsCount(1);
        setOutTerminalsCount(1);
    }

    public Image getIcon() {
       return ICON;
    }
    @Override
    public PropertyDescriptorGroup getPropertyDescriptors() {
        // Reads the group the static block stored under XML_ID; if loading failed, the result
        // depends on what MetaDataManager returns for that key.
        return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
    }
}
