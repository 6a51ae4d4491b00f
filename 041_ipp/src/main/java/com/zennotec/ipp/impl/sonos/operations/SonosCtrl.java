/*
 * SonosCtrl is the operation that links a panel item to one room of a Sonos application. The
 * static block loads its property metadata once for the class and fills the shared guiMutators
 * list from it. isValid checks two things: that the parent panel holds a CP-SONOS application, and
 * that the stored room id does not exceed that application's room value. getParamsComposite hands
 * editing to SonosCtrlComposite, which writes the room id chosen in the browse dialog.
 */
package com.zennotec.ipp.impl.sonos.operations;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.sonos.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.widgets.Composite;

/**
 * Sonos Control operation
 */
public class SonosCtrl extends BasicOperation {

    /** Generic Id. */
    private static final String GENERIC_ID = "SonosCtrl";

    /** Configuration name. */
    static final String CONFIG_NAME_SONOSCTRL = "CP-SONOSCTRL";

    /** Package path. */
    static final String PKG_PATH = "/com/zennotec/ipp/impl/sonos/operations";

    /** Name property. */
    static final String NAME_PROP = "HEADLINE_TEXT";

    /** Property to retrieve and set a general text 2. */
    private static final String GENERAL_TEXT_2_PD = "$ROOM_ID";

    /** The list of property to create a template bubble. */
    private final static List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

    /** Static Initializer. */
    static {
        // Metadata comes from the XML descriptor next to this class, plus a properties file whose
        // name is built from the current localization language, e.g. PKG_PATH + "/SonosCtrl_" +
        // language + ".properties".
        MetaDataManager.load(GENERIC_ID, SonosCtrl.class.getResourceAsStream(PKG_PATH + "/SonosCtrl_properties.xml"), SonosCtrl.class
                .getResourceAsStream(PKG_PATH + "/SonosCtrl_" + MetaDataManager.getLocalizationLanguage() + ".properties"));

        // This must follow the load, because it reads the group that load registered under
        // GENERIC_ID.
        fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
    }

    /**
     * Constructor 1.
     * 
     * @throws IPPObjectOperationException
     *             an exception if a problem is encountered during the operation construction.
     */
    public SonosCtrl() throws IPPObjectOperationException {
        // The default instance has no parent, id -1, and is flagged as a library template.
        this(null, -1, true);
    }

    /**
     * Constructor 2.
     * 
     * @param parent
     *            the parent.
     * @param id
     *            an id.
     * @param libraryTemplate
     *            a flag indicating whether the operation is a library template.
     * @throws IPPObjectOperationException
     *             an exception if a problem is encountered during the operation construction.
     */
    public SonosCtrl(final IGenericContainer parent, final int id, final boolean libraryTemplate) throws IPPObjectOperationException {
        super(parent, id, -1, libraryTemplate);
        // Height is set after the super constructor, so it replaces whatever BasicOperation
        // assigned.
        height = 4;
    }

    @Override
    protected void init() {
        pkgPath = PKG_PATH;
        genericId = GENERIC_ID;
        subType = OperationConstants.GROUP_SONOS;
        nameKey = NAME_PROP;
        cfgName = CONFIG_NAME_SONOSCTRL;
        // IPP properties
        setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png"); //$NON-NLS-1$ //$NON-NLS-2$
        setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_neutral_3.png"); //$NON-NLS-1$
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_3_neutral.png"); //$NON-NLS-1$
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.def.size", IOperation.BubbleSize.SIZE_132_46); //$NON-NLS-1$
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.def.size", IOperation.BubbleSize.SIZE_212_70); //$NON-NLS-1$
    }

    @Override
    public Status isValid() {
        String errorMessage = "";

        // check if a Sonos is present in the panel
        IPanel parent = ObjectUtil.getParentPanel(this);
        IApplication sonos = null;
        if (parent != null) {
            List<IApplication> apps = parent.getApplications();

            Iterator<IApplication> appIterator = apps.iterator();
            IApplication next;
            while (appIterator.hasNext()) {
                next = appIterator.next();
                // Only the first application whose node is named CP-SONOS is used; any further
                // ones are ignored.
                if (next.getNode().getName().equals("CP-SONOS")) {
                    sonos = next;
                    break;
                }
            }
        }
        // A missing parent panel also ends here, since sonos stays null; no room check is done in
        // that case.
        if (sonos == null) {
            errorMessage += Messages.getString("consistency.check.missing.sonos");
            return new Status(IStatus.ERROR, "dummy", errorMessage, this);
        }

        // assume that the property value is the id in the sonos room list, the id is unique and index from 1.
        Object mandatoryProperty = this.getProperty(CONFIG_NAME_SONOSCTRL + '.' + GENERAL_TEXT_2_PD);
        // Both values are read as Byte, and the Sonos value is treated as the number of rooms,
        // indexed from 1. Example: Sonos value 3 with linked id 4 gives an error, while linked id
        // 3 passes.
        Object sonosProp = sonos.getProperty("CP-SONOS.ROOM");
        if (sonosProp != null && mandatoryProperty != null) {
            int room = ((Byte) sonosProp).intValue();
            int objectRoom = ((Byte) mandatoryProperty).intValue();

            if (room < objectRoom) {
                errorMessage += Messages.format("consistency.check.error.invalid.room.link", new String[] { "" + mandatoryProperty });
            }
        } else if (mandatoryProperty == null) {
            errorMessage += Messages.format("consistency.check.sonos.notlinked", new String[] { "" + mandatoryProperty });
        }

        // Messages accumulate in errorMessage, and any non-empty result becomes an ERROR status
        // that carries this operation.
        if (!"".equals(errorMessage)) {
            return new Status(IStatus.ERROR, "dummy", errorMessage, this);
        } else {
            return Status.OK_STATUS;
        }
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor(final IOperation.GeneralPDKeys generalKey) {
        String id = null;
        switch (generalKey) {
        case GENERAL_NAME_PD:
            id = getID(NAME_PROP);
            break;
        // The text-2 key maps to the same $ROOM_ID property that isValid reads and the browse
        // dialog writes.
        case GENERAL_TEXT_2_PD:
            id = getID("$ROOM_ID");
            break;
        default:
            break;
        }
        return (PropertyDescriptor) MetaDataManager.get(id);
    }

    @Override
    protected List<PropertyDescriptor> getGuiMutators() {
        // Returns the shared static list itself, so every instance sees the same mutators.
        return guiMutators;
    }

    @Override
    public Object getPropertyDescriptor(final IOperation.PDKeys internalKey, final int buttonIndex) {
        // This operation defines no per-button property descriptors.
        return null;
    }

    @Override
    public DefaultExpandComposite getParamsComposite(final Composite parent, final IObject wrapper) {
        // The composite edits the wrapper instead of this operation whenever the wrapper is itself
        // an IOperation.
        return new SonosCtrlComposite(parent, this, wrapper);
    }

}
