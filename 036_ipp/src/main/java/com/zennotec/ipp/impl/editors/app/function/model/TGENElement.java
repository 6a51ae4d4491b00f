/*
 * Models a logic-editor block whose input count follows its PARAM_COUNT property. Input 0 keeps
 * the base tooltip, input 1 is a command, the middle inputs are parameters and the last input is
 * an enable terminal named K. Property metadata is loaded once per class from an XML file and a
 * localized properties file. Setting PARAM_COUNT resizes the inputs, updates the figure in the
 * open editor, and cuts wires that end on inputs that no longer exist.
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

public class TGENElement extends Element
{
    private static final long serialVersionUID = 1L;

    private static String XML_ID = "TGENElement";

    private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

    public final static Image ICON = createImage("IP_LB_LE_telegram.png");

    public final Dimension defaultSize = new Dimension(56, 100);

    public TGENElement(IGenericContainer parent)
    {
        super(parent);
    }

    /**
     * Runs once when the class loads; a failure to read either resource is only logged, so class
     * loading still succeeds.
     */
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
            LogUtil.logError(TGENElement.class, "Failed to load configuration XML", t);
        }
    }

    /**
     * The terminal counts are set only on this no-arg path; building with a parent leaves whatever
     * the base class sets.
     */
    public TGENElement()
    {
        this(null);

        setInTerminalsCount(4);
        setOutTerminalsCount(2);
    }

    @Override
    public Image getIcon()
    {
        return ICON;
    }

    @Override
    public PropertyDescriptorGroup getPropertyDescriptors()
    {
        return (PropertyDescriptorGroup)MetaDataManager.get(XML_ID);
    }

    @Override
    public void setProperty(String key, Object val)
    {
        super.setProperty(key, val);
        // The value is cast to Byte, so this property must hold a Byte or null.
        if( key.equals("TGENElement.PARAM_COUNT"))
            updateInputsCount((Byte)val);
    }

    /**
     * Turns a parameter count into an input count of parameters plus three: data, command and
     * enable. Example: null becomes 1, the pre-increment gives 2, and the two increments give 4,
     * which matches the four inputs of the no-arg constructor.
     */
    private void updateInputsCount(Byte val)
    {
        if (val == null)
            val = (byte)1;

        int cnt = ++val;
        cnt++;
        cnt++;

        setInTerminalsCount((byte)cnt);

        if (LogicEditorApplication.editor != null) {
            ElementFigure fig = (ElementFigure)LogicEditorApplication.editor.findFigure(this);
            if (fig != null)
                fig.setInputsCount((byte)cnt, true);
        }

        // Each incoming wire is detached and then either reattached or cut. With 4 inputs the
        // bound is 65 + 3, which is 'D'. Wires on A, B and C stay, while D and later are cut and
        // removed from inputs. The K enable terminal is never cut.
        Vector<Connection> cl = getTargetConnections();
        Connection c;

        // Walks from the last connection down, so removals during the pass do not skip entries.
        for (int i = cl.size() - 1; i >= 0; --i) {
            c = cl.elementAt(i);
            c.detachSource();
            c.detachTarget();

            if (!(c.getTargetElement().charAt(0) == 'K') &&
                (c.getTargetElement().charAt(0) >= (65 + (byte)cnt - 1))) {
                c.setSource(null);
                c.setTarget(null);

                if (inputs.containsKey(Character.valueOf(c.getTargetElement().charAt(0))))
                    inputs.remove(Character.valueOf(c.getTargetElement().charAt(0)));
            }
            else {
                c.attachSource();
                c.attachTarget();
            }
        }
    }

    /*
     * Local version, addons K / enable of inputs
     *
     * @see com.zennotec.ipp.impl.editors.app.function.model.Element#setInTerminalsCount(int)
     */
    @Override
    public void setInTerminalsCount(int cnt)
    {
        super.setInTerminalsCount(cnt);
        // Renames the last input to K after the base call sizes the terminals, so the enable
        // terminal sits at the end whatever the count; cnt must be at least 1.
        TERMINALS_IN[cnt-1] = "K";
    }

    @Override
    public String getInputToolTipText(int index)
    {
        String tt = null;
        switch (index) {
            case 0 :
                tt = super.getInputToolTipText(index);
                break;
            case 1 :
                tt = Resources.getString("CommandTT");
                break;
            default :
                tt = Resources.getString("ParameterTT") + " " + (index - 1);
                break;
        }

        // Checked after the switch so the last input reads as enable even when the default branch
        // labelled it a parameter.
        if(index == (TERMINALS_IN.length - 1))
            tt = Resources.getString("EnableTT");

        return tt;
    }

    @Override
    public String getOutputToolTipText(int index)
    {
        String tt = null;
        switch (index) {
            case 0 :
                tt = Resources.getString("TextOutTT");
                break;
            case 1 :
                tt = Resources.getString("OutLengthTT");
                break;
            default :
                tt = super.getOutputToolTipText(index);
                break;
        }

        return tt;
    }
}
