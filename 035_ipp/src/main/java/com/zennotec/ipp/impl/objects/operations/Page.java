package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

/**
 * Page operation, hidden in the editor. It is only valid once a link type and a link id are set.
 */
public class Page extends BasicOperation {
    /**
     * Used both as the metadata group key and as the message key for the display name.
     */
    private static final String GENERIC_ID = "Page";

    /**
     * The id of the General Text property descriptor which holds the page link.
     */
    private static final String GENERAL_TEXT_2_PD = "$LINK";

    /**
     * Filled once in the static block and shared by all Page instances.
     */
    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

    private static final PropertyDescriptor LINK_TYPE_PD;
    private static final PropertyDescriptor LINK_ID_PD;

    static {
        // The metadata must be loaded before any MetaDataManager.get below. For language "de" the
        // localization file is Page_de.properties.
        MetaDataManager.load(GENERIC_ID,
                Page.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/Page_properties.xml"),
                Page.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/Page_" + MetaDataManager.getLocalizationLanguage()
                    + ".properties"));

        PropertyDescriptorGroup pdg = (PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID);
        fillGuiMutators(pdg, guiMutators);

        // These descriptors come from the CP-LINK configuration. isValid reads both for this
        // instance.
        LINK_TYPE_PD = (PropertyDescriptor) MetaDataManager.get("CP-LINK.$LINK_TYPE");
        LINK_ID_PD = (PropertyDescriptor) MetaDataManager.get("CP-LINK.$LINK_ID");
    }

    public Page () throws IPPObjectOperationException {
        // Has no parent, uses object id -1 and is a library template.
        this(null, -1, true);
    }

    public Page(IGenericContainer parent, int objectId, boolean isLibraryTemplate) throws IPPObjectOperationException {
        super(parent, objectId, -1, isLibraryTemplate);

        // The frame size of the link is added as an extra size mutator.
        PropertyDescriptor sizeMutator = (PropertyDescriptor) MetaDataManager.get("CP-LINK.FRAME_SIZE");
        addSizeMutator(sizeMutator);

        // Set the communication properties without recording them in the undo history.
        DoManager.getInstance().stopAddToHistoryState();
        setProperty("$DP0_VALUE_FORMAT", (byte) 1);
        setProperty("DATATYPE", (byte) 2);
        setProperty("$DP0_DATATYPE", (byte) 5);
        // Recording resumes here, so only the three writes above stay out of the undo history.
        DoManager.getInstance().startAddToHistoryState();
    }

    @Override
    protected void init () {
        pkgPath = "/com/zennotec/ipp/impl/objects/operations";

        genericId = GENERIC_ID;
        subType = OperationConstants.GROUP_PAGE;
        nameKey = "HEADLINE_TEXT";
        cfgName = "CP-LINK";

        setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png");

        setIppProperty("IPP.HideInEditor", true);
    }

    @Override
    public Object getPropertyDescriptor (IOperation.PDKeys internalKey, int buttonIndex) {
        String id = null;
        // Only button index 2 has descriptors. Every other index returns null.
        if (buttonIndex == 2) {
            if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
                // This returns a key, not a descriptor: button 2 is a static text button.
                return IOperation.PDKeys.STATIC_BUTTON_TEXT;
            } else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_TEXT) {
                // The text button uses the static button text PD.
                id = getID("BUTTON_TEXT_STATIC");
            }
        }

        return id == null ? null : MetaDataManager.get(id);
    }

    public void saveInClipboard (ZipFile outfile) {
        // Nothing extra is stored in the clipboard for a page.
    }

    @Override
    public Status isValid () {
        String type = (String) LINK_TYPE_PD.getCurrentValue(this);
        Integer id = (Integer) LINK_ID_PD.getCurrentValue(this);
        // Both link type and link id must be set. Otherwise a warning is returned, with
        // the type as argument, which may itself be null.
        return type != null && id != null ? Status.OK_STATUS : Util.makeStatus(IStatus.WARNING, Messages.getString("Page.invalid.link"), type); //$NON-NLS-1$
    }

    @Override
    public String getDefaultButtonText (int buttonIndex) {
        // Override the standard controls default text
        if (buttonIndex == 2) {
            // Button 2 has an empty default text instead of the inherited one.
            return ""; //$NON-NLS-1$
        }
        return super.getDefaultButtonText(buttonIndex);
    }

    @Override
    protected List<PropertyDescriptor> getGuiMutators () {
        return guiMutators;
    }

    @Override
    public String getName () {
        return Messages.getString(GENERIC_ID);
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys generalKey) {
        String id = null;
        switch (generalKey) {
        case GENERAL_TEXT_1_PD:
            id = getID("BUTTON_TEXT_STATIC");
            break;

        case GENERAL_TEXT_2_PD:
            // Here the name refers to this class's "$LINK" field, not the enum constant in the
            // case label.
            id = getID(GENERAL_TEXT_2_PD);
            break;

        default:
            break;
        }
        // For any other key, id stays null and is passed to MetaDataManager.get unchanged.
        return (PropertyDescriptor) MetaDataManager.get(id);
    }}
