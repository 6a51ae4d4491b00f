/*
 * Defines a one-scene push-button operation on the CP-PB1 configuration. A static block loads the
 * PB1Scene property metadata and collects its GUI mutators into a list that every instance shares.
 * Construction runs the superclass first. It then makes sure a SCENE node with a first scene child
 * exists and writes default inactive and active icon values for SCENE1. Lookups map general and
 * per-button keys to metadata descriptor ids, and button 2 is the only static icon button.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.NumberedDependencyPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.undo.DoManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class PB1Scene extends PB1 {

	protected static final String GENERIC_ID = "PB1Scene";

	/**
	 * Filled once by the static block and returned by getGuiMutators for every instance; it is not
	 * rebuilt per object.
	 */
	private static final List<PropertyDescriptor> guiMutators = new ArrayList<>();

	static {
		// Resource names are built from GENERIC_ID, e.g. PB1Scene_properties.xml plus
		// PB1Scene_<language>.properties for the current localization language; the group must be
		// loaded here before fillGuiMutators reads it back.
		MetaDataManager.load(GENERIC_ID, PB1Scene.class
				.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/"
						+ GENERIC_ID + "_properties.xml"), PB1Scene.class
				.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/"
						+ GENERIC_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));

		fillGuiMutators(
				(PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID),
				guiMutators);
	}

	protected static final String BUTTON_ICON_ACTIVE_PD = "CP-PB1.SCENE.SCENE1.BUTTON_ICON_ACTIVE";

	public PB1Scene() throws IPPObjectOperationException {
		this(null, -1, true);
	}

	public PB1Scene(IGenericContainer parent, int id, boolean libraryTemplate)
			throws IPPObjectOperationException {
		super(parent, id, libraryTemplate);
		// The SCENE node and its first child are created only when absent, so a configuration that
		// already holds scenes keeps them; the icon defaults below are written either way.
		ConfigNode typeChild = configuration.getChild("SCENE");
		if (typeChild == null) {
			typeChild = new ConfigNode();
			typeChild.setName("SCENE");
			configuration.addChild(typeChild);
		}
		ConfigNode sceneChild = typeChild.getChildAt(0);
		if (sceneChild == null) {
			sceneChild = new ConfigNode();
			sceneChild.setName("SCENE1");
			typeChild.addChild(sceneChild);
		}
		// The two icon writes sit between stopAddToHistoryState and startAddToHistoryState on the
		// shared DoManager, and the start call must stay paired with this stop call.
		DoManager.getInstance().stopAddToHistoryState();

		String state1Id = "SCENE.SCENE1.BUTTON_ICON_INACTIVE";

		PropertyDescriptor state1 = (PropertyDescriptor) MetaDataManager.get(getID(state1Id));
		state1.setValue(this, "100/2");

		String state2Id = "SCENE.SCENE1.BUTTON_ICON_ACTIVE";

		PropertyDescriptor state2 = (PropertyDescriptor) MetaDataManager.get(getID(state2Id));
		state2.setValue(this, "100/0");

		DoManager.getInstance().startAddToHistoryState();
	}

	@Override
	protected void init() {
		this.pkgPath = "/com/zennotec/ipp/impl/objects/operations";
		this.genericId = GENERIC_ID;
		this.subType = OperationConstants.GROUP_PB4;
		this.nameKey = "HEADLINE_TEXT";
		this.cfgName = "CP-PB1";

		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_scene_1col.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_scene_1.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_1_scene.png");

		setIppProperty("com.zennotec.ipp.objects.operations.room.view9.def.size", IOperation.BubbleSize.SIZE_46_46);
		setIppProperty("com.zennotec.ipp.objects.operations.room.view12.def.size", IOperation.BubbleSize.SIZE_70_70);

		// PB_SCENE_TYPE is 1 for this one-scene variant; PB1SceneList writes 2 to the same
		// descriptor.
		DoManager.getInstance().stopAddToHistoryState();
		// set default values for my type.
		((PropertyDescriptor) MetaDataManager.get("CP-PB1.SCENE.PB_SCENE_TYPE"))
				.setValue(this, (byte) 1);

		NumberedDependencyPropertyDescriptor d = (NumberedDependencyPropertyDescriptor) MetaDataManager
				.get("CP-PB1.SCENE_COUNT");

		// touch the sub properties and the data type proxy of every possible scene
		for (int i = 0; i < 64; i++) {
			d.getSubProperties(i);
			String id = "CP-PB1.SCENE.SCENE" + (i + 1) + '.'
					+ "DATATYPE" + '.' + "proxy";
			PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(id);
			if (pd != null)
				// initialise
				pd.getId();
		}
		DoManager.getInstance().startAddToHistoryState();

	}

	@Override
	public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys generalKey) {

		String id = null;

		// Only GENERAL_NAME_PD is mapped, to HEADLINE_TEXT; every other key leaves id null and
		// passes null to MetaDataManager.get.
		switch (generalKey) {
		case GENERAL_NAME_PD:
			id = getID("HEADLINE_TEXT");
			break;

		default:
			break;

		}
		return (PropertyDescriptor) MetaDataManager.get(id);
	}

	@Override
	public Status isValid() {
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
		// buttonIndex is ignored, so every index gets the same image.
		return ImageGroupHolder
				.getImage("100/0", "IP_CF_HCF");
	}

	@Override
	public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex) {

		String id = null;
		// Asking button 2 for its kind returns the STATIC_BUTTON_ICON key itself rather than a
		// descriptor. Asking it for its icon returns the first scene's active icon descriptor. Any
		// other combination returns null.
		if (buttonIndex == 2) {

			if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
				return IOperation.PDKeys.STATIC_BUTTON_ICON;
			}

			if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON) {
				id = BUTTON_ICON_ACTIVE_PD;
			}
		}
		if (id == null) {
			return null;
		}
		return MetaDataManager.get(id);
	}

}
