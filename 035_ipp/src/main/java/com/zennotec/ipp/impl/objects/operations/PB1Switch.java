/*
 * Defines a single-button switch push-button operation on the CP-PB1 configuration. As in the
 * scene variant, a static block loads the PB1Switch metadata and fills a shared GUI mutator list.
 * Construction ensures a SWITCH configuration node exists and then writes default state 1 and
 * state 2 icon values. Lookups map six general keys and static button 2 to descriptor ids.
 * Validation checks the width computed against the parent panel, and a change of icon type or edge
 * rewrites both icon states.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Image;

public class PB1Switch extends PB1 {

	private static final String GENERIC_ID = "PB1Switch";

	private static final List<PropertyDescriptor> guiMutators = new ArrayList<>();

	static {
		// Loads PB1Switch_properties.xml and the localized PB1Switch_<language>.properties before
		// fillGuiMutators reads the group back.
		MetaDataManager.load(GENERIC_ID, PB1Switch.class
				.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/"
						+ GENERIC_ID + "_properties.xml"), PB1Switch.class
				.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/"
						+ GENERIC_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
		fillGuiMutators(
				(PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID),
				guiMutators);
	}

	public PB1Switch() throws IPPObjectOperationException {
		this(null, -1, true);
	}

	public PB1Switch(IGenericContainer parent, int id, boolean libraryTemplate)
			throws IPPObjectOperationException {
		super(parent, id, libraryTemplate);

		// The SWITCH node is added only when absent; the two icon defaults below are written in
		// either case.
		ConfigNode typeChild = configuration.getChild("SWITCH");
		if (typeChild == null) {
			typeChild = new ConfigNode();
			typeChild.setName("SWITCH");
			configuration.addChild(typeChild);
		}

		DoManager.getInstance().stopAddToHistoryState();

		PropertyDescriptor state1 =

		(PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE1"));
		state1.setValue(this, "001/2");

		PropertyDescriptor state2 =

		(PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE2"));
		state2.setValue(this, "001/0");

		DoManager.getInstance().startAddToHistoryState();
	}

	@Override
	protected void init() {
		this.pkgPath = "/com/zennotec/ipp/impl/objects/operations";
		this.genericId = GENERIC_ID;
		// Unlike the scene variants, the subtype is GROUP_PB1 and the room-view sizes are given as
		// min/max pairs instead of a single default size.
		this.subType = OperationConstants.GROUP_PB1;

		this.nameKey = "HEADLINE_TEXT";
		this.cfgName = "CP-PB1";

		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_light_1col.png");

		setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_rocker_light_3.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_1_light.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon2", "IP_CF_room_view_size_3_light.png");

		setIppProperty("com.zennotec.ipp.objects.operations.room.view9.min.size", IOperation.BubbleSize.SIZE_46_46);
		setIppProperty("com.zennotec.ipp.objects.operations.room.view9.max.size", IOperation.BubbleSize.SIZE_143_46);

		setIppProperty("com.zennotec.ipp.objects.operations.room.view12.min.size", IOperation.BubbleSize.SIZE_70_70);
		setIppProperty("com.zennotec.ipp.objects.operations.room.view12.max.size", IOperation.BubbleSize.SIZE_246_70);

	}

	@Override
	public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex) {

		String id = null;
		// For button 2, the kind lookup returns the STATIC_BUTTON_ICON key itself and the icon
		// lookup returns the state 1 icon descriptor; every other combination returns null.
		if (buttonIndex == 2) {

			if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
				return IOperation.PDKeys.STATIC_BUTTON_ICON;
			}

			if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON) {
				id = getID("BUTTON_ICON_STATE1");
			}
		}
		if (id == null) {
			return null;
		}
		return MetaDataManager.get(id);
	}

	@Override
	public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys generalKey) {
		String id = null;
		// Six general keys map to this switch's descriptors; an unmapped key leaves id null and
		// passes null to MetaDataManager.get.
		switch (generalKey) {
		case GENERAL_NAME_PD:
			id = getID("HEADLINE_TEXT");
			break;
		case GENERAL_ICON_TYPE_PD:
			id = getID("BUTTON_ICON_TYPE");
			break;
		case GENERAL_ICON_STATE1_PD:
			id = getID("BUTTON_ICON_STATE1");
			break;
		case GENERAL_ICON_STATE2_PD:
			id = getID("BUTTON_ICON_STATE2");
			break;
		case GENERAL_TEXT_1_PD:
			id = getID("BUTTON_TEXT_STATE1");
			break;
		case GENERAL_TEXT_2_PD:
			id = getID("BUTTON_TEXT_STATE2");
			break;
		default:
			break;

		}
		return (PropertyDescriptor) MetaDataManager.get(id);
	}

	@Override
	public Status isValid(IPanel panel) {

		return Status.OK_STATUS;

	}
	
	@Override
	public Status isValid() {

		IPanel panel = ObjectUtil.getParentPanel(this);
		// calcWidth decides validity from the parent panel and the parent container. Only an empty
		// string counts as success, so any other result, null included, becomes an ERROR status
		// that carries that message and this object.
		String errorMessage = calcWidth(panel, parent);
		if (!"".equals(errorMessage)) {
			return new Status(IStatus.ERROR, "dummy", errorMessage, this);
		}
		return Status.OK_STATUS;
	}

	@Override
	protected List<PropertyDescriptor> getGuiMutators() {
		return guiMutators;
	}

	/**
	 * Overridden to return one
	 */
	@Override
	public Image getDefaultButtonImage(int buttonIndex) {
		// buttonIndex is ignored; every button gets the same image.
		return ImageGroupHolder
				.getImage("001/2", //$NON-NLS-1$
						"IP_CF_HCF"); //$NON-NLS-1$
	}

	@Override
	public void iObjectStateChanged(MetaDataEvent evt) {
		super.iObjectStateChanged(evt);
		if (evt.getUpdated() == this
				&& evt.getSourceType() == MetaDataEvent.Source.PD) {
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			if (src == null) {
				return;
			}
			// Reacts when either the icon type descriptor or the fixed CP-PB1.SWITCH.EDGE id
			// changes on this object.
			if (src.getId().equals(getID("BUTTON_ICON_TYPE"))
					|| src.getId().equals("CP-PB1.SWITCH.EDGE")) {

				// set both icon states again to their current values
				PropertyDescriptor state1 = (PropertyDescriptor) MetaDataManager
						.get(getID("BUTTON_ICON_STATE1"));
				// Each state is written back with the value it already holds, so no new icon is
				// chosen here; only what setValue does with that value is repeated after the
				// change.
				Object value = state1.getCurrentValue(this);
				state1.setValue(this, value);

				PropertyDescriptor state2 = (PropertyDescriptor) MetaDataManager
						.get(getID("BUTTON_ICON_STATE2"));
				value = state2.getCurrentValue(this);
				state2.setValue(this, value);

			}

		}

	}

}
