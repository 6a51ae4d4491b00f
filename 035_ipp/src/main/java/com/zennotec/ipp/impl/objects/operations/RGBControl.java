/*
 * Defines the RGB control operation, whose static block loads its property metadata once from an
 * XML file and a language-specific properties file and collects the GUI mutators shared by all
 * instances. Each instance sets its identifiers and icons in init and reports a height of one or
 * two rows from the on/off control setting. It also listens for metadata events about itself.
 * Adding a group address to certain data points writes their data type and value format
 * properties, and removing the last one clears them; setting the on/off control to 3 turns on both
 * send-with flags.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * RGB Control - Control for red, green and blue colour lamps.
 * <p>
 * The data point types of the control GAs are set when a GA is added and cleared when the last GA of a data point is removed.
 */
public class RGBControl extends BasicOperation {
    private static final String GENERIC_ID = "RGBControl";

    /**
     * Filled once by the static block and handed out by getGuiMutators, so every instance shares
     * this one list.
     */
    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
    
    /**
     * Stripped from a data point id to get its number, so "CP-RGB.DATA_POINTS.DP5" becomes "5".
     */
    private static final String DP_PREFIX = "CP-RGB.DATA_POINTS.DP";

    static {
        MetaDataManager.load(GENERIC_ID,
                RGBControl.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/RGBControl_properties.xml"),
                RGBControl.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/RGBControl_"
                + MetaDataManager.getLocalizationLanguage() + ".properties"));
        // Must follow the load call, since the group is fetched from MetaDataManager under the
        // same id that load registered.
        fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
    }

    public RGBControl () throws IPPObjectOperationException {
        // Builds a library template with no parent and object id -1.
        this(null, -1, true);
    }

    public RGBControl(IGenericContainer parent, int objectId, boolean isLibraryTemplate) throws IPPObjectOperationException {
        super(parent, objectId, -1, isLibraryTemplate);
    }

    @Override
    protected void init () {
        pkgPath = "/com/zennotec/ipp/impl/objects/operations";

        genericId = GENERIC_ID;
        subType = OperationConstants.GROUP_RGB;
        nameKey = "HEADLINE_TEXT";
        cfgName = "CP-RGB";
        // Library and room view icons and default room view sizes
        setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_light_1col.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_dim_2.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_2_dimmer.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.def.size", IOperation.BubbleSize.SIZE_121_46);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.def.size", IOperation.BubbleSize.SIZE_176_70);
    }

    @Override
    protected List<PropertyDescriptor> getGuiMutators () {
        return guiMutators;
    }

    @Override
    public Object getPropertyDescriptor (IOperation.PDKeys internalKey, int buttonIndex) {
        // Only the static button kind is answered, for any button index, and the answer is the
        // icon kind; every other key gives null.
        if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
            return IOperation.PDKeys.STATIC_BUTTON_ICON;
        } else {
            return null;
        }
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys generalKey) {
        String id = null;
        switch (generalKey) {

        // This is the only key mapped to an id; for any other key id stays null and that null is
        // passed to the lookup.
        case GENERAL_NAME_PD:
            id = getID("HEADLINE_TEXT");
            break;

        default:
            break;
        }
        return (PropertyDescriptor) MetaDataManager.get(id);
    }

   @Override
    public Image getDefaultButtonImage (int buttonIndex) {
        // The same image is returned whatever the button index.
        return ImageGroupHolder.getImage("001/2", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public Status isValid () {
        return Status.OK_STATUS;
    }

    @Override
    public int getHeight () {
        PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get("CP-RGB.RGB_ON_OFF_CONTROL");
        // Value 2 gives a height of 2 rows; 1, 3 or any other value gives 1.
        byte value = (Byte) pd.getCurrentValue(this);
        return value != 2 ? 1 : 2;
    }

    @Override
    public void iObjectStateChanged (MetaDataEvent evt) {
        super.iObjectStateChanged(evt);

        // Events about other objects also reach this listener after the superclass has handled
        // them, so only events for this control go on.
        if (evt.getUpdated() != this) {
            return;
        }

        if (evt.getSourceType() == MetaDataEvent.Source.DATAPOINT && evt.getSource() instanceof DataPointDescriptor) {
            DataPointDescriptor dpd = (DataPointDescriptor) evt.getSource();
            String dpId = dpd.getId();
            // Any number not listed below, for example "1", leaves all properties unchanged on
            // both add and remove.
            String dpNumber = dpId.substring(DP_PREFIX.length());

            if (evt.getType() == MetaDataEvent.Type.GA_ADDED_EVENT) {
                // Data points 2, 3, 4, 6 and 7 all receive data type 5 and value format 1.
                if (dpNumber.equals("2") || dpNumber.equals("3") || dpNumber.equals("4") || dpNumber.equals("6") || dpNumber.equals("7")) {
                    // Set the data point type and value format for these data points
                    setProperty("$DP" + dpNumber + "_DATATYPE", (byte) 5); //$NON-NLS-1$ //$NON-NLS-2$
                    setProperty("$DP" + dpNumber + "_VALUE_FORMAT", (byte) 1); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (dpNumber.equals("5")) {
                    // Data point 5 only gets a data point type
                    setProperty("$DP" + dpNumber + "_DATATYPE", (byte) 18); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else if (evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT) {
                // Clear the data point settings once the last GA is removed
                if (dpd.getAddresses(this).size() == 0) {
                    // With two addresses on data point 3, removing one leaves one address, so both
                    // properties stay; only removing the second clears them.
                    if (dpNumber.equals("2") || dpNumber.equals("3") || dpNumber.equals("4") || dpNumber.equals("6") || dpNumber.equals("7")) {
                        // The cleared properties are the same ones the add branch sets: data type
                        // and value format here, data type alone for data point 5.
                        setProperty("$DP" + dpNumber + "_DATATYPE", null); //$NON-NLS-1$ //$NON-NLS-2$
                        setProperty("$DP" + dpNumber + "_VALUE_FORMAT", null); //$NON-NLS-1$ //$NON-NLS-2$
                    } else if (dpNumber.equals("5")) {
                        setProperty("$DP" + dpNumber + "_DATATYPE", null); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        } else if (evt.getSourceType() == MetaDataEvent.Source.PD && evt.getSource() instanceof PropertyDescriptor) {
            PropertyDescriptor src = (PropertyDescriptor) evt.getSource();

            if (src.getId().equals("CP-RGB.RGB_ON_OFF_CONTROL")) {
                Byte value = (Byte) src.getCurrentValue(this);
                // The null check keeps the comparison from unboxing a missing value; values other
                // than 3 leave both send flags as they are, without resetting them to false.
                if (value != null && value == 3) {
                    // On/off control mode 3 sends with both on and off
                    PropertyDescriptor pdOn = (PropertyDescriptor) MetaDataManager.get("CP-RGB.RGB_SEND_WITH_ON");
                    pdOn.setValue(this, Boolean.TRUE);

                    PropertyDescriptor pdOff = (PropertyDescriptor) MetaDataManager.get("CP-RGB.RGB_SEND_WITH_OFF");
                    pdOff.setValue(this, Boolean.TRUE);
                }
            }
        }
    }
}
