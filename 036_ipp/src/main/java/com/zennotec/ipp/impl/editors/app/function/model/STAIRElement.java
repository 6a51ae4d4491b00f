/*
 * Models a stair-lighting block with three inputs, two outputs and a fixed 56 by 80 size. Its
 * property descriptors are loaded once per class into MetaDataManager from an XML file and a
 * localized properties file, and getPropertyDescriptors fetches them by XML_ID. The tooltip
 * methods name input 1 as delay time, input 2 as flash count and output 1 as error, leaving other
 * indexes to Element.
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
 * Stairs lighting element<br>
 */
public class STAIRElement extends Element {
    
    /**
     * Static links to icon located in plugin resources. 
     */
    public static final Image ICON = createImage("IP_LB_LE_stairlight.png");

    /**
     * Default element size.
     */
    public final Dimension defaultSize = new Dimension(56,80);
    
    private static final long serialVersionUID = 1L;
    private static String XML_ID = "STAIRElement";
    
    /**
     * Path to element 
     */
    private static final String PKG_PATH =
            "/com/zennotec/ipp/impl/editors/app/function/model";

    // Loading configuration file
    static {
        // Static load: a missing XML or properties stream, or any error inside load, is only
        // logged.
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
            LogUtil.logError(STAIRElement.class,
                    "Failed to load configuration XML", t);
        }
    }

    @Override
    public PropertyDescriptorGroup getPropertyDescriptors() {
        return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
    }
    
    public STAIRElement() {
        // Passes null as parent; the terminal counts are set in the parent-taking constructor, so
        // both construction paths get them.
        this(null);
    }

    public STAIRElement(IGenericContainer parent) {
        super(parent);
        // Three inputs and two outputs; the tooltip methods below cover input indexes 1 and 2 and
        // output index 1 of these.
        setInTerminalsCount(3);
        setOutTerminalsCount(2);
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
        // Ignores d and always applies defaultSize, so user resizing has no effect.
        super.setSize(defaultSize);
    }
    
    @Override
    public String getInputToolTipText(int anchor) {
        String tt = null;
        
        switch (anchor) {
        // Input 0 has no case here, so it gets Element's tooltip like any index past 2.
        case 1:
            tt = Resources.getString("DelayTimeTT");
            break;
        case 2:
            tt = Resources.getString("FlashCountTT");
            break;
        default:
            tt = super.getInputToolTipText(anchor);
        }
        
        return tt;
    }
    
    @Override
    public String getOutputToolTipText(int anchor) {
        String tt = null;
        
        switch (anchor) {
        // Only output 1 is named as the error output; output 0 uses Element's text.
        case 1:
            tt = Resources.getString("ErrorTT");
            break;
        default:
            tt = super.getOutputToolTipText(anchor);
        }
        
        return tt;
    }
}
