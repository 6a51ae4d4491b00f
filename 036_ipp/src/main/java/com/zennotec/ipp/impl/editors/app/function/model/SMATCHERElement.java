/*
 * Models a string matcher block whose input count follows its SMATCHERElement.PARAM_COUNT
 * property: one text input, that many compare-string inputs, and a last enable terminal renamed J.
 * Setting that property goes through updateInputsCount, which resizes the terminals, updates the
 * figure in the open editor if there is one, and drops incoming connections whose terminal no
 * longer exists. Outputs are fixed at three (match, inverted match and parse error), with output 1
 * listed as inverted. Property descriptors come from MetaDataManager as loaded by the static
 * block.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;

import java.util.Vector;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class SMATCHERElement extends Element {
    
    final public static Image ICON = createImage("IP_LB_LE_txt_filter.png");
    
    public final Dimension defaultSize = new Dimension(56, 80);
    
    private static final long serialVersionUID = 1L;
    private static String XML_ID = "SMATCHERElement";
    
    /**
     * Path to element 
     */
    private static final String PKG_PATH =
            "/com/zennotec/ipp/impl/editors/app/function/model";

    // Loading configuration file
    static {
        // Loaded once per class; failures are logged and the class still initializes.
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
            LogUtil.logError(SMATCHERElement.class,
                    "Failed to load configuration XML", t);
        }
    }
  
    @Override
    public PropertyDescriptorGroup getPropertyDescriptors() {
        return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
    }
    
    public SMATCHERElement() {
        this(null);
        // The no-argument path starts with three inputs (text, one compare string and J) and three
        // outputs; the parent-taking constructor sets none of these.
        setInTerminalsCount(3);
        setOutTerminalsCount(3);
        inversedOutputs.addElement(1);
    }
    
    public SMATCHERElement(IGenericContainer parent) {
        super(parent);
    }
    
    @Override
    public Image getIcon() {
        return ICON;
    }
    
    @Override
    public void setProperty(String key, Object value) {
        // The value is stored first; only for PARAM_COUNT are the inputs then rebuilt, and that
        // value must be a Byte for the cast below.
        super.setProperty(key, value);
        if(key.equals("SMATCHERElement.PARAM_COUNT"))
            updateInputsCount((Byte)value);
    }
    
    private void updateInputsCount(Byte count){
        // A null count is treated as 1. The two increments then add the text input and the enable
        // terminal, so a count of 3 gives 5 inputs.
        if(count==null)
            count = 1;
        count++;
        count++;
        setInTerminalsCount(count);
        // The figure is updated only when an editor is open and holds a figure for this element.
        if(LogicEditorApplication.editor!=null){
          ElementFigure setFigure = (ElementFigure)LogicEditorApplication.editor.findFigure(this);
    
          if(setFigure!=null)
              setFigure.setInputsCount(count, true);
        }
        
        Vector<Connection> conns = getTargetConnections();
        // Walks incoming connections from last to first; each is detached, then either discarded
        // or reattached.
        for (int i = conns.size()-1; i >= 0; i--) {
            Connection conn = conns.elementAt(i);

            conn.detachSource();
            conn.detachTarget();

            // Keeps connections on J and on letters below 'A'+count-1. With count 5 the bound is
            // E, so terminals A to D stay, while E and later lose both ends and their entry in
            // inputs.
            if (conn.getTargetElement().charAt(0) != 'J' &&
                    conn.getTargetElement().charAt(0) >= 'A'+count-1) {
                (conn).setSource(null);
                (conn).setTarget(null);
                if(inputs.containsKey(conn.getTargetElement().charAt(0)))
                    inputs.remove(Character.valueOf(conn.getTargetElement().charAt(0)));
            } else {
                (conn).attachSource();
                (conn).attachTarget();
            }
            
        }
    }
    @Override
    public void setInTerminalsCount(int count) {
        super.setInTerminalsCount(count);
        // Renames the last input terminal to J so it acts as the enable input whatever the count;
        // count must be at least 1, or the index is -1.
        TERMINALS_IN[count-1] = "J";
    }
    /**
     *  {@inheritDoc}<br>
     *  Terminals number 0 - text input terminal, other number - compared string input.<br>
     *  The last terminal is EN (enabled) terminal<br>
     */
    @Override
    public String getInputToolTipText(int anchor) {
        String tt = null;
        
        switch (anchor) {
        case 0:
            tt = Resources.getString("TextInputTT");
            break;
        default:
            tt = Resources.getString("CompareStringTT") + ' ' + anchor;
            break;
        }
        
        // Applied after the switch, so the last index of TERMINALS_IN shows the enable text even
        // though the default branch numbered it as a compare string.
        if(anchor==TERMINALS_IN.length-1)
            tt =  Resources.getString("EnableTT");

        return tt;
    }
    
    @Override
    public String getOutputToolTipText(int anchor) {
        String tt = null;
        
        // Order matches the outputs: 0 match, 1 the inverted match listed in inversedOutputs, 2
        // parse error; any other index falls back to Element.
        switch (anchor) {
        case 0:
            tt = Resources.getString("MatchTT");
            break;
        case 1:
            tt = Resources.getString("InvMatchTT");
            break;
        case 2:
            tt = Resources.getString("ParseErrorTT");
            break;
        default:
            tt = super.getOutputToolTipText(anchor);
        }
        
        return tt;
    }
}
