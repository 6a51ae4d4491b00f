/*
 * Model of a multiply block in the logic editor with a variable number of inputs and one output.
 * The static block registers its property metadata with MetaDataManager under XML_ID, and
 * getPropertyDescriptors reads it back. Setting the INPUT_COUNT property through setProperty
 * resizes the input terminals and updates the drawn figure if the editor already shows one. It
 * then re-anchors or drops each incoming connection, depending on whether its terminal letter
 * still exists.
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

public class MULTIPLYElement extends Element {

    public MULTIPLYElement(IGenericContainer parent) {
        super(parent);
    }

    public static final Image ICON = createImage("IP_LB_LE_multilpier.png");
    public final Dimension defaultSize = new Dimension(56, 60);

    private static final long serialVersionUID = 1L;
    private static String XML_ID = "MULTIPLYElement";
    private static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function/model";

    static {
        // Runs once at class load; any Throwable, such as a missing XML or localized properties
        // resource, is only logged, so the class still loads without its metadata.
        try {
            MetaDataManager.load(XML_ID, LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
                    LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
        } catch (Throwable t) {
            LogUtil.logError(MULTIPLYElement.class, "Failed to load configuration XML", t);
        }
    }

    /**
     * Only the no-argument constructor sets the default two inputs and one output; the parent
     * constructor leaves terminal counts to Element.
     */
    public MULTIPLYElement() {
        this(null);
        setInTerminalsCount(2);
        setOutTerminalsCount(1);
    }

    @Override
    public Image getIcon() {
        return ICON;
    }

    @Override
    public PropertyDescriptorGroup getPropertyDescriptors() {
        return (PropertyDescriptorGroup) MetaDataManager.get(XML_ID);
    }


    @Override
    public void setProperty(String key, Object value) {
        super.setProperty(key, value);
        if (key.equals("MULTIPLYElement.INPUT_COUNT")) {
            this.updateInputsCount((Byte) value);
        }
    }

    private void updateInputsCount(Byte count) {
        if (count == null) {
            count = (byte) 2;
        }
        setInTerminalsCount(count);
        if (LogicEditorApplication.editor != null) {
            ElementFigure figure = (ElementFigure) LogicEditorApplication.editor.findFigure(this);
            if (figure != null) {
                figure.setInputsCount(count, true);
            }
        }
        Vector<Connection> conns = this.getTargetConnections();
        for (int i = conns.size() - 1; i >= 0; i--) {
            Connection conn = conns.elementAt(i);
            /*
             * Detach the starting points and ending points of connections, as the length of connection may change, which will halt the repaints for
             * a while
             */
            conn.detachSource();
            conn.detachTarget();
            // Input terminals are lettered from 'A', so with count 3 the bound is 'A'+3, i.e. 'D'.
            // Connections on A, B and C are re-attached, while one on D or later loses both ends
            // and its letter is removed from inputs.
            if (conn.getTargetElement().charAt(0) < (byte) 'A' + count) {
                conn.attachSource();
                conn.attachTarget();
            } else {
                conn.setSource(null);
                conn.setTarget(null);
                this.inputs.remove(conn.getTargetElement().charAt(0));
            }
        } // for
    }
}
