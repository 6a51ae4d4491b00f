package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.resources.ResourceManager;

import org.eclipse.swt.graphics.Image;

/**
 * A Step Switch operation object.
 */
public class StepSwitch2 extends StepSwitch {

    /**
     * The value 2 selects this class in the loaders, and it makes getWidth add one unit to the
     * frame size.
     */
    protected static final Byte STEP_TYPE = Byte.valueOf((byte) 2);

    public StepSwitch2() throws IPPObjectOperationException {
        this(null, -1, true);
    }

    /**
     * Only the library icon differs from the base here; the room view properties set by
     * StepSwitch1 are not set.
     */
    public StepSwitch2(IGenericContainer parent, int id, boolean libraryTemplate) throws IPPObjectOperationException {
        super(parent, id, libraryTemplate, STEP_TYPE);
        setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_2col.png");
    }

    /**
     * Used to determine the layout rules for the object.
     *
     * @return the layout key.
     */
    public LTKeys getLayoutKind() {
        // It uses a slider layout instead of the three-button layout of the base class.
        return LTKeys.SLIDER_LAYOUT_RIGHT;
    }

    /**
     * Gets the default image for a button.
     *
     * @param buttonIndex the button which requires an icon
     * @return the default image, or null for an unknown button.
     */
    public Image getDefaultButtonImage(int buttonIndex) {
        // There are two buttons: the state icon and the slider progress image. Any other index
        // gives null.
        switch (buttonIndex) {
            case 1:
                return ImageGroupHolder.getImage("080/0", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
            case 2:
                return ResourceManager.getImage("/icons/IP_CF_APP_slider/IP_slider_progress.png", null); //$NON-NLS-1$
            default:
                return null;
        }
    }

    /**
     * Gets the property descriptor for a button.
     *
     * @return The button kind or property descriptor if the button exists,
     *         null otherwise.
     */
    public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex) {
        // Button 1 maps to the OFF state icon. Button 2 reports its kind but has no icon
        // descriptor, so asking for its icon gives null.
        String id = null;
        if (buttonIndex == 1) {
            if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
                return IOperation.PDKeys.STATIC_BUTTON_ICON;
            } else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON)
                id = getID(GENERAL_ICON_STATE1_PD);
        } else if (buttonIndex == 2) {
            if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
                return IOperation.PDKeys.STATIC_BUTTON_ICON;
            }
        }
        if (id == null) return null;
        return MetaDataManager.get(id);
    }
}
