package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * Shutter operation with a three-button layout: down on button 1, state icon or animation on
 * button 2, up on button 3. It always reports valid.
 */
public class Shutter extends BasicOperation {

    // ==================================================================
    // Constants
    // ==================================================================

    // object type id used to connect this group descriptors with the properties
    private static final String GENERIC_ID = "Shutter"; //$NON-NLS-1$

    // S I Z E Settings
    private static final String FRAME_SIZE = "CP-BLINDS.CTRL_FRAME_SIZE"; //$NON-NLS-1$

    // I C O N S E T U P
    private static final String GENERAL_ICON_ANIMATION_PD = "BUTTON_ICON_ANIMATION"; //$NON-NLS-1$
    /**
     * Key suffixes resolved through getID; up belongs to button 3 and down to button 1.
     */
    private static final String GENERAL_ICON_UP_PD = "ICON_UP"; //$NON-NLS-1$
    private static final String GENERAL_ICON_DOWN_PD = "ICON_DOWN"; //$NON-NLS-1$

    // ==================================================================
    // Static instance variables
    // ==================================================================
    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

    // property frame type
    private static final PropertyDescriptor FRAME_TYPE_PD;

    // PDs whose visibility depends on the state type, mapped to the state type value they belong to (-1 = all)
    private static final Map<PropertyDescriptor, Integer> SPECIAL_VISIBILITY_PROPS;

    // ==================================================================
    // Static code block
    // ==================================================================
    static {
        // extracts the gui-descriptors from the loaded descriptor-group
        MetaDataManager.load(GENERIC_ID, Shutter.class.getResourceAsStream("Shutter_properties.xml"), //$NON-NLS-1$
                Shutter.class.getResourceAsStream("Shutter_" + MetaDataManager.getLocalizationLanguage() + ".properties")); //$NON-NLS-1$ //$NON-NLS-2$
        // Must follow the load call, since the group is looked up from the loaded metadata.
        BasicOperation.fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), //
                guiMutators);

        // set instance variables to given properties
        FRAME_TYPE_PD = (PropertyDescriptor) MetaDataManager.get("CP-BLINDS.CTRL_FRAME_TYPE"); //$NON-NLS-1$

        // Both entries use -1, so they match every state type in setVisibleOverride.
        SPECIAL_VISIBILITY_PROPS = new HashMap<PropertyDescriptor, Integer>();
        SPECIAL_VISIBILITY_PROPS.put((PropertyDescriptor) MetaDataManager.get("CP-BLINDS.STATE_TYPE"), Integer.valueOf(-1)); //$NON-NLS-1$
        SPECIAL_VISIBILITY_PROPS.put((PropertyDescriptor) MetaDataManager.get("CP-BLINDS.VALUE_FORMAT"), Integer.valueOf(-1)); //$NON-NLS-1$
    }

    // ==================================================================
    // Constructors
    // ==================================================================

    public Shutter() throws IPPObjectOperationException {
        // Library template with no parent and type extension -1.
        this(null, -1, true);
    }

    public Shutter(final IGenericContainer parent, final int typeExtension, final boolean libraryTemplate)
            throws IPPObjectOperationException {
        super(parent, typeExtension, -1, libraryTemplate);

        addSizeMutator((PropertyDescriptor) MetaDataManager.get("CP-BLINDS.CTRL_FRAME_SIZE")); //$NON-NLS-1$

        // default value format for the status value
        setProperty("$DP3_VALUE_FORMAT", Byte.valueOf((byte) 1)); //$NON-NLS-1$

        // register with metadata-manager to receive property changed events
        MetaDataManager.addWeakMetaDataListener(this);

        // prevent all these property initialisations from going onto undo stack
        DoManager.getInstance().stopAddToHistoryState();
        // default icons for the states and the up/down buttons
        final PropertyDescriptor state1 = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE1")); //$NON-NLS-1$
        // Default state icons, set while history recording is off. State 2 gets "013/2" and state
        // 3 gets "013/1".
        state1.setValue(this, "013/0"); //$NON-NLS-1$
        final PropertyDescriptor state2 = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE2")); //$NON-NLS-1$
        state2.setValue(this, "013/2"); //$NON-NLS-1$
        final PropertyDescriptor state3 = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE3")); //$NON-NLS-1$
        state3.setValue(this, "013/1"); //$NON-NLS-1$

        final PropertyDescriptor incr = (PropertyDescriptor) MetaDataManager.get("CP-BLINDS.ICON_UP"); //$NON-NLS-1$
        // These match the fallback images in getDefaultButtonImage: "052" for up on button 3,
        // "053" for down on button 1.
        incr.setValue(this, "052"); //$NON-NLS-1$
        final PropertyDescriptor decr = (PropertyDescriptor) MetaDataManager.get("CP-BLINDS.ICON_DOWN"); //$NON-NLS-1$
        decr.setValue(this, "053"); //$NON-NLS-1$

        // Pairs with the stop call above, so later edits are recorded for undo again.
        DoManager.getInstance().startAddToHistoryState();
    }

    @Override
    protected void init() {
        pkgPath = "/com/zennotec/ipp/impl/objects/operations"; //$NON-NLS-1$
        genericId = GENERIC_ID;

        subType = OperationConstants.GROUP_SHUTTER;
        nameKey = "HEADLINE_TEXT"; //$NON-NLS-1$
        cfgName = "CP-BLINDS"; //$NON-NLS-1$

        // PALETTE ENTRY
        setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_wind_1col.png"); //$NON-NLS-1$ //$NON-NLS-2$
        // ROOM VIEW ICONS
        setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_wind_1.png"); //$NON-NLS-1$ //$NON-NLS-2$
        // Icons for the two room view sizes.
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_1_wind.png"); //$NON-NLS-1$ //$NON-NLS-2$
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon2", "IP_CF_room_view_size_2_wind.png"); //$NON-NLS-1$ //$NON-NLS-2$
        // size limits in the room views with nine and twelve sections
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.min.size", IOperation.BubbleSize.SIZE_46_46); //$NON-NLS-1$
        // Minimum and maximum bubble sizes for room views with nine and twelve sections.
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.max.size", IOperation.BubbleSize.SIZE_95_46); //$NON-NLS-1$
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.min.size", IOperation.BubbleSize.SIZE_70_70); //$NON-NLS-1$
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.max.size", IOperation.BubbleSize.SIZE_140_70); //$NON-NLS-1$
    }

    // ==================================================================
    // Methods
    // ==================================================================

    // a shutter is always valid
    @Override
    public Status isValid() {
        // No property is checked; every configuration is accepted.
        return Status.OK_STATUS;
    }

    @Override
    public IOperation.LTKeys getLayoutKind() {
        // Three buttons, matching the indexes 1 to 3 used by the button methods below.
        return IOperation.LTKeys.THREE_BUTTON_LAYOUT;
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor(final IOperation.GeneralPDKeys generalKey) {
        String id = null;

        switch (generalKey) {
        case GENERAL_NAME_PD:
            id = getID("HEADLINE_TEXT"); //$NON-NLS-1$
            break;
        case GENERAL_ICON_TYPE_PD:
            id = getID("BUTTON_ICON_TYPE"); //$NON-NLS-1$
            break;
        case GENERAL_ICON_STATE1_PD:
            id = getID("BUTTON_ICON_STATE1"); //$NON-NLS-1$
            break;
        case GENERAL_ICON_STATE2_PD:
            id = getID("BUTTON_ICON_STATE2"); //$NON-NLS-1$
            break;
        case GENERAL_ICON_STATE3_PD:
            id = getID("BUTTON_ICON_STATE3"); //$NON-NLS-1$
            break;
        case GENERAL_ICON_STATE4_PD:
            // The fourth state slot maps to the animation descriptor, not to a fourth state icon.
            id = getID(GENERAL_ICON_ANIMATION_PD);
            break;
        default:
            break;
        }

        // Keys without a case pass a null ID to the lookup.
        return (PropertyDescriptor) MetaDataManager.get(id);
    }

    @Override
    protected List<PropertyDescriptor> getGuiMutators() {
        return guiMutators;
    }

    @Override
    public void iObjectStateChanged(final MetaDataEvent evt) {
        // The superclass sees every event, including ones not about this object.
        super.iObjectStateChanged(evt);
        // is the change coming DIRECTLY from this object? if so...
        if (evt.getUpdated() == this) {
            // ...react on a change of the FRAME TYPE
            if (evt.getSource() == FRAME_TYPE_PD) {
                // Assumes the frame type is a non-null Byte. Type 3 sets the triggered feedback to
                // 1; any other type clears the state type overrides.
                if (((Byte) FRAME_TYPE_PD.getCurrentValue(this)).intValue() == 3) {
                    ((PropertyDescriptor) MetaDataManager.get("CP-BLINDS.STATE_FEEDBACK_TRIGGERED")).setValue(this, Byte.valueOf((byte) 1)); //$NON-NLS-1$
                } else {
                    setVisibleOverride(-1, false);
                }
            }

            if (evt.getSource() == (PropertyDescriptor) MetaDataManager.get("CP-BLINDS.BUTTON_ICON_TYPE")) { //$NON-NLS-1$
                // re-apply the state icons
                final PropertyDescriptor state1 = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE1")); //$NON-NLS-1$
                // Each state icon is written back with its own current value, so it is applied
                // again under the new icon type.
                state1.setValue(this, state1.getCurrentValue(this));
                final PropertyDescriptor state2 = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE2")); //$NON-NLS-1$
                state2.setValue(this, state2.getCurrentValue(this));
                final PropertyDescriptor state3 = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE3")); //$NON-NLS-1$
                state3.setValue(this, state3.getCurrentValue(this));
            }
        }
    }

    /**
     * Sets or clears per-object overrides for the properties in SPECIAL_VISIBILITY_PROPS. With
     * feedback false and no STATE_TYPE override it does nothing. An entry of -1 matches any state
     * type.
     */
    private void setVisibleOverride(final int stateTypePdVal, final boolean feedback) {
        if (feedback == false && getIppProperty("CP-BLINDS.STATE_TYPE") == null) { //$NON-NLS-1$
            // nothing overridden, so we can stop here!
            return;
        }

        // go through all props that are affected by the StateType attribute value and enable/disable them!
        for (final PropertyDescriptor pd : SPECIAL_VISIBILITY_PROPS.keySet()) {
            final int maxVal = SPECIAL_VISIBILITY_PROPS.get(pd).intValue();

            // does the property match the current state type (with wildcards!)?
            if (maxVal == stateTypePdVal || maxVal == -1) {
                // When feedback is false, matching entries are also set to null, so a clear
                // removes every override.
                setIppProperty(pd.getId(), feedback == true ? Boolean.TRUE : null);
            } // on no match we DISABLE
            else {
                setIppProperty(pd.getId(), null);
            }
        }

        // Values are reset only when overrides are being cleared.
        if (feedback == false) {
            for (final PropertyDescriptor pd : SPECIAL_VISIBILITY_PROPS.keySet()) {
                // reset the values for this property
                pd.setValue(this, null);
            }
        }
    }

    @Override
    public Image getDefaultButtonImage(final int buttonIndex) {
        switch (buttonIndex) {
        case 1:
            // Fallback image for the down button.
            return ImageGroupHolder.getImage("053", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
        case 2:
            // state icon or animation, depending on the BUTTON_ICON_TYPE property
        {
            final PropertyDescriptor type = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_TYPE")); //$NON-NLS-1$
            Object value = type.getCurrentValue(this);
            // A non-default icon type shows the first state icon. A null or default type falls
            // through to the animation.
            if (value != null && !value.equals(type.getDefaultValue(this))) {
                return ImageGroupHolder.getImage("013/0", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            final PropertyDescriptor animPD = (PropertyDescriptor) MetaDataManager.get(getID(GENERAL_ICON_ANIMATION_PD));
            value = animPD.getCurrentValue(this);
            // Assumes the animation value is a String.
            return ImageGroupHolder.getImage((String) value, "IP_CF_ANIM"); //$NON-NLS-1$
        }
        case 3:
            return ImageGroupHolder.getImage("052", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Indexes other than 1 to 3 have no default image.
        return null;
    }

    @Override
    public Object getPropertyDescriptor(final IOperation.PDKeys internalKey, final int buttonIndex) {
        String id = null;
        // All three buttons are icon buttons; only the icon descriptor differs.
        if (buttonIndex == 1) {
            if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
                return IOperation.PDKeys.STATIC_BUTTON_ICON;
            } else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON) {
                id = getID(GENERAL_ICON_DOWN_PD);
            }
        } else if (buttonIndex == 2) {
            if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
                return IOperation.PDKeys.STATIC_BUTTON_ICON;
            } else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON) {
                // defer the decision to which icon to show based on the BUTTON_ICON_TYPE property
                final PropertyDescriptor type = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_TYPE")); //$NON-NLS-1$
                final Object value = type.getCurrentValue(this);
                // Here a null current value counts as non-default and selects state 1. The default
                // type leaves the ID null, so button 2 gets no icon descriptor.
                if (!type.getDefaultValue(this).equals(value)) {
                    id = getID("BUTTON_ICON_STATE1"); //$NON-NLS-1$
                }
            }
        } else if (buttonIndex == 3) {
            if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
                return IOperation.PDKeys.STATIC_BUTTON_ICON;
            } else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON) {
                id = getID(GENERAL_ICON_UP_PD);
            }
        }

        // Unmatched button indexes or keys have no descriptor.
        if (id == null) {
            return null;
        }

        return MetaDataManager.get(id);
    }
}
