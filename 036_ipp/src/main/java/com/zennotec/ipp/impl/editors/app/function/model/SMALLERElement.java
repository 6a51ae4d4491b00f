/*
 * Models a less-than comparison block with two inputs and two outputs, the second listed as
 * inverted. Its property descriptors are loaded once per class from SMALLERElement.xml and a
 * localized properties file and fetched from MetaDataManager by XML_ID.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class SMALLERElement extends Element {

    public SMALLERElement(IGenericContainer parent) {
        super(parent);
    }

    public static final Image ICON = createImage("IP_LB_LE_smaller.png");
    
    public final Dimension defaultSize = new Dimension(56, 60);
    
    private static final long serialVersionUID = 1L;
    private static String XML_ID = "SMALLERElement";
    
    /**
     * Path to element 
     */
    private static final String PKG_PATH =
            "/com/zennotec/ipp/impl/editors/app/function/model";

    // Loading configuration file
    static {
        // Class-load step; errors are logged so a missing resource does not stop the class from
        // loading.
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
            LogUtil.logError(SMALLERElement.class,
                    "Failed to load configuration XML", t);
        }
    }
  
    public SMALLERElement() {
        // Only the no-argument constructor sets two inputs, two outputs and the inverted second
        // output; the parent-taking one does none of this.
        this(null);
        setInTerminalsCount(2);
        setOutTerminalsCount(2);
        // Output index 1 goes into inversedOutputs; output 0 stays non-inverted.
        inversedOutputs.addElement(1);
        
    }

    public Image getIcon() {
       return ICON;
    }
    @Override
    public PropertyDescriptorGroup getPropertyDescriptors() {
        // Returns the group stored under XML_ID by the static block.
        return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
    }
}
