/*
 * A room-view link operation that loads its property metadata once per class and fills a shared
 * GUI mutator list. Each instance sets default values while undo recording is paused. Validation
 * reads the room and link IDs and searches the parent panel's object tree for a screen with that
 * instance ID and enough subpages. Changes to the frame-size choice are turned into separate X and
 * Y sizes, and re-parenting realigns the frame-size type with the panel size.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

public class RoomViewLink extends BasicOperation {

    // ==================================================================
    // Constants
    // ==================================================================

    private static final String GENERIC_ID = "RoomViewLink"; //$NON-NLS-1$

    /**
     * Passed to getID when the second general text descriptor is requested; no other general key
     * resolves to an ID here.
     */
    private static final String GENERAL_ROOMVIEW_LINK = "$LINK"; //$NON-NLS-1$

    // ==================================================================
    // Static instance variables
    // ==================================================================

    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

    // properties
    private static final PropertyDescriptor ROOM_ID_PD;
    private static final PropertyDescriptor LINK_ID_PD;

    // ==================================================================
    // Static code block
    // ==================================================================
    static {
        // Must run before the descriptor lookups below, which read what this load registers; the
        // localized properties file is chosen by the current localization language.
        MetaDataManager.load(GENERIC_ID, RoomViewLink.class.getResourceAsStream("RoomViewLink_properties.xml"), //$NON-NLS-1$
                RoomViewLink.class.getResourceAsStream("RoomViewLink_" + MetaDataManager.getLocalizationLanguage() + ".properties")); //$NON-NLS-1$ //$NON-NLS-2$

        // Filled once for the class, so every instance returns this same list from getGuiMutators.
        BasicOperation.fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);

        // Cached once; isValid casts their current values to Byte and Integer, so the metadata
        // must hold those types.
        ROOM_ID_PD = (PropertyDescriptor) MetaDataManager.get("CP-RVLINK.$ROOM_ID"); //$NON-NLS-1$
        LINK_ID_PD = (PropertyDescriptor) MetaDataManager.get("CP-RVLINK.$LINK_ID"); //$NON-NLS-1$
    }

    // ==================================================================
    // Constructors
    // ==================================================================

    public RoomViewLink() throws IPPObjectOperationException {
        // No parent, type extension -1, and marked as a library template.
        this(null, -1, true);
    }

    public RoomViewLink(final IGenericContainer parent, final int typeExtension, final boolean libraryTemplate) throws IPPObjectOperationException {
        super(parent, typeExtension, -1, libraryTemplate);

        // Z-mutator changes to this descriptor are handled in iObjectStateChanged rather than
        // passed to the superclass.
        addSizeMutator((PropertyDescriptor) MetaDataManager.get("CP-RVLINK.FRAME_SIZE")); //$NON-NLS-1$

        // prevent all these property initialisations from going onto undo stack
        DoManager.getInstance().stopAddToHistoryState();

        // set default values
        setProperty("$DP0_VALUE_FORMAT", Byte.valueOf((byte) 1)); //$NON-NLS-1$
        // These defaults are set between the stop and start calls, so creating an instance adds no
        // undo steps.
        setProperty("DATATYPE", Byte.valueOf((byte) 2)); //$NON-NLS-1$
        setProperty("$DP0_DATATYPE", Byte.valueOf((byte) 0x05)); //$NON-NLS-1$

        // Turns undo recording back on, so edits made after construction are recorded again.
        DoManager.getInstance().startAddToHistoryState();
    }

    @Override
    protected void init() {
        pkgPath = "/com/zennotec/ipp/impl/objects/operations"; //$NON-NLS-1$
        genericId = GENERIC_ID;

        subType = OperationConstants.GROUP_ROOM_VIEW;
        nameKey = "HEADLINE_TEXT"; //$NON-NLS-1$
        cfgName = "CP-RVLINK"; //$NON-NLS-1$

        setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png"); //$NON-NLS-1$ //$NON-NLS-2$

        // hide from editor
        setIppProperty("IPP.HideInEditor", Boolean.TRUE); //$NON-NLS-1$
    }

    // ==================================================================
    // Methods
    // ==================================================================

    @Override
    public Object getPropertyDescriptor(final IOperation.PDKeys internalKey, final int buttonIndex) {
        // we have a static second button; make it text!
        if (buttonIndex == 2 && internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
            // Only button 2's kind query gets an answer; every other key and index pair yields
            // null.
            return IOperation.PDKeys.STATIC_BUTTON_TEXT;
        }
        return null;
    }

    @Override
    public Status isValid() {

        // Stays null unless checkLink finds a match; a null result becomes the error status below.
        Status res = null;

        // retrieve the value for the room & link ID; if not available mark as invalid!
        final Object r = ROOM_ID_PD.getCurrentValue(this);
        final Object l = LINK_ID_PD.getCurrentValue(this);

        // both available?
        if (r != null && l != null) {

            // A value of any other type here would throw ClassCastException rather than produce an
            // error status.
            final byte roomId = ((Byte) r).byteValue();
            final int linkId = ((Integer) l).intValue();

            // get the group panel
            final IPanel parentPanel = ObjectUtil.getParentPanel(this);

            // The panel is passed twice: once as the context for resolving instance IDs, and once
            // as the root of the search.
            res = checkLink(parentPanel, parentPanel, roomId, linkId);
        }

        // Covers a missing room or link ID as well as a failed search. For example, roomId 3 and
        // linkId 7 pass only if some screen has instance ID 7 and at least 3 subpage names.
        if (res == null) {
            // An error with the raw room ID attached; r may be null here.
            res = Util.makeStatus(IStatus.ERROR, Messages.getString("RoomViewLink.invalid.link"), r); //$NON-NLS-1$
        }
        return res;
    }

    // check if there is a screen with the id 'linkId' and at least 'roomId' subpages in it!
    private Status checkLink(final IPanel panel, final IObject obj, final byte roomId, final int linkId) {

        // go through all children
        for (final IObject child : obj.getChildren()) {

            if (child instanceof IScreen) {
                // The instance ID is resolved relative to the panel. Because the check is length
                // >= roomId, a roomId of 0 or below is satisfied by any screen with a matching ID.
                if (child.getInstanceID(panel) == linkId) {
                    final IScreen sp = (IScreen) child;
                    // enough subpages?
                    if (sp.getSubPageNames().length >= roomId) {
                        return Util.OK_STATUS;
                    }
                }

                // Screens are never searched recursively, even if they also hold children. A
                // matching screen with too few subpages does not end the search, so a later screen
                // with the same ID can still match.
                continue;
            }

            if (child instanceof IContainer) {
                // The search is depth-first, and the first OK found in a nested container ends it.
                final Status res = checkLink(panel, child, roomId, linkId);
                // did we get something back?
                if (res != null) {
                    return res;
                }
            }
        }

        // Null means no match in this subtree, which lets the caller keep looking or report the
        // error.
        return null;
    }

    @Override
    public String getDefaultButtonText(final int buttonIndex) {
        // the 'real' link (to navigate through the screens)
        if (buttonIndex == 2) {
            // Button 2 defaults to empty text; other buttons fall back to the superclass.
            return ""; //$NON-NLS-1$
        }

        return super.getDefaultButtonText(buttonIndex);
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor(final IOperation.GeneralPDKeys generalKey) {
        String id = null;

        switch (generalKey) {
        case GENERAL_TEXT_2_PD:
            id = getID(GENERAL_ROOMVIEW_LINK);
            break;
        default:
            break;
        }

        return (PropertyDescriptor) MetaDataManager.get(id);
    }

    @Override
    protected List<PropertyDescriptor> getGuiMutators() {
        return guiMutators;
    }

    @Override
    public void iObjectStateChanged(final MetaDataEvent evt) {
        // Only descriptor events about this object are handled; all other events are ignored and
        // not passed to the superclass.
        if (evt.getUpdated() == this //
                && evt.getSourceType() == MetaDataEvent.Source.PD) {
            final PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
            // if null ignore event
            if (src == null) {
                return;
            }
            // Non-Z size changes go to the superclass. Z-mutator changes are handled below and are
            // not forwarded.
            if (src.getSizeMutator() != PropertyDescriptor.SizeMutator.Z_MUTATOR) {
                super.iObjectStateChanged(evt);
                return;
            }

            if (!src.getId().equals("CP-RVLINK.FRAME_SIZE")) { //$NON-NLS-1$
                return;
            }

            // These defaults also apply to unrecognized values, so an unknown selection writes
            // X=1, Y=2.
            int x = 1;
            int y = 2;
            // For example, a value of 0x03 selects X=1 and Y=4, and 0x02 sets both to 2.
            final byte val = ((Byte) evt.getNewValue()).byteValue();
            switch (val) {
            case 0x01:
                x = 1;
                y = 2;
                break;
            case 0x02:
                y = x = 2;
                break;
            case 0x03:
                x = 1;
                y = 4;
                break;
            case 0x04:
                x = 1;
                y = 5;
                break;
            default: // ignore setting!
                break;
            }

            final PropertyDescriptor FRAME_SIZE_X_PD = (PropertyDescriptor) MetaDataManager.get("CP-RVLINK.FRAME_SIZE_X"); //$NON-NLS-1$
            // X is written before Y; each write goes through the descriptor's setValue for this
            // object.
            FRAME_SIZE_X_PD.setValue(this, Byte.valueOf((byte) x));

            final PropertyDescriptor FRAME_SIZE_Y_PD = (PropertyDescriptor) MetaDataManager.get("CP-RVLINK.FRAME_SIZE_Y"); //$NON-NLS-1$
            FRAME_SIZE_Y_PD.setValue(this, Byte.valueOf((byte) y));

        }

    }

    // ensures that after loading the correct size of icon is used for this object!
    @Override
    public void setParent(final IGenericContainer parent) {
        // The superclass runs first so the new parent is in place before the panel lookup.
        super.setParent(parent);

        // Detaching (a null parent) skips the size realignment.
        if (parent == null) {
            return;
        }

        final IPanel panel = ObjectUtil.getParentPanel(parent);

        final PropertyDescriptorImpl dh = (PropertyDescriptorImpl) MetaDataManager.get("CP-SYS-PREFS.PANEL_SIZE"); //$NON-NLS-1$
        final PropertyDescriptorImpl pd = (PropertyDescriptorImpl) MetaDataManager.get("CP-RVLINK.FRAME_SIZE"); //$NON-NLS-1$

        // get the current value
        final Byte panelSize = (Byte) dh.getCurrentValue(panel);
        // Read before valueChanged changes the type, so the previous choice can be restored
        // afterwards.
        final Byte frameSize = (Byte) pd.getCurrentValue(this);

        // and the type of drop-down PDs
        final com.zennotec.ipp.core.properties.Type t = pd.getExtendedType(this);

        // check if it is still valid?
        if (t.getId() != null && !t.getId().endsWith(Byte.toString(panelSize.byteValue()))) {
            // update the type to the panel size and restore the previous value without firing events
            MetaDataManager.disableEvents();
            // The type is refreshed from the panel-size descriptor first, then the saved frame
            // size is written back. Events stay disabled until enableEvents, so the restore does
            // not reach iObjectStateChanged.
            pd.valueChanged(this, dh);
            pd.setValue(this, frameSize);
            MetaDataManager.enableEvents();
        }
    }

    @Override
    public String getName() {
        // Every instance shows the same localized name, whatever its properties.
        return Messages.getString("RoomViewLink"); //$NON-NLS-1$
    }
}
