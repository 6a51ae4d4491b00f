/*
 * Models an RS flip-flop block for the logic editor with two inputs (set and reset), three outputs
 * (Q, Q' and error) and a fixed 56 by 80 size. The static block registers the class's property
 * descriptors in MetaDataManager under XML_ID, read from an XML file and a properties file for the
 * current localization language. getPropertyDescriptors fetches that group back by the same key.
 * The tooltip methods map terminal indexes to labels and pass any other index on to Element.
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

/**
 * RS flip-flop element<br>
 * RS: R - Reset, S - Set<br>
 */
public class RSElement extends Element {
    
    /**
     * Static links to icon located in plugin resources. 
     */
    public static final Image ICON = createImage("IP_LB_LE_flip-flop.png");
    
    /**
     * Default element size.
     */
    public final Dimension defaultSize = new Dimension(56, 80);
    
    private static final long serialVersionUID = 1L;
    private static String XML_ID = "RSElement";
    
    /**
     * Path to element 
     */
    private static final String PKG_PATH =
            "/com/zennotec/ipp/impl/editors/app/function/model";

    // Loading configuration file
    static {
        // Runs once when the class loads; for a language code such as en, the second stream is
        // read from the model package as RSElement_en.properties. Any failure, including a missing
        // resource, is only logged, so the class still loads and later lookups by XML_ID depend on
        // what MetaDataManager holds.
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
            LogUtil.logError(RSElement.class,
                    "Failed to load configuration XML", t);
        }
    }
  
    @Override
    public PropertyDescriptorGroup getPropertyDescriptors() {
        return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
    }
    
    public RSElement() {
        // Delegates to the parent-taking constructor, so an element made without a container still
        // gets its two inputs and three outputs.
        this(null);
    }
    
    public RSElement(IGenericContainer parent) {
        super(parent);
        setInTerminalsCount(2);
        setOutTerminalsCount(3);
    }

    @Override
    public Image getIcon() {
        return ICON;
    }
    
    /**
     * {@inheritDoc}<br>
     * Element size is constant
     */
    @Override
    public void setSize(Dimension d) {
        // The requested size d is ignored; every resize reapplies defaultSize, so the block always
        // stays 56 by 80.
        super.setSize(defaultSize);
    }
    
    @Override
    public String getInputToolTipText(int anchor) {
        String tt = null;
        
        // Index 0 is the set input and 1 the reset input, matching the two input terminals set in
        // the constructor; any other index gets Element's text.
        switch (anchor) {
        case 0:
            tt = Resources.getString("SetTT");
            break;
        case 1:
            tt = Resources.getString("ResetTT");
            break;
        default:
            tt = super.getInputToolTipText(anchor);
        }
        
        return tt;
    }
    
    @Override
    public String getOutputToolTipText(int anchor) {
        String tt = null;
        
        // Outputs 0 and 1 use fixed labels rather than localized strings; output 2, the third
        // terminal, is the error output.
        switch (anchor) {
        case 0:
            tt = "Q";
            break;
        case 1:
            tt = "Q'";
            break;
        case 2:
            tt = Resources.getString("ErrorTT");
            break;
        default:
            tt = super.getOutputToolTipText(anchor);
        }
        
        return tt;
    }
}
