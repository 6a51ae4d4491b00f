/*
 * Defines a two-line scene-list variant that reuses PB1Scene's constructor and metadata group and
 * overrides what differs. After the parent has set up SCENE1 and its icons, the constructor sets
 * height to 2, writes list-specific defaults and touches every scene's descriptors. A handler for
 * scene count changes fills default icons for scenes added later. The button lookups point at
 * button 6.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.NumberedDependencyPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;

import org.eclipse.swt.graphics.Image;

public class PB1SceneList extends PB1Scene {

	public PB1SceneList() throws IPPObjectOperationException {
		this(null, -1, true);
	}

	public PB1SceneList(IGenericContainer parent, int id, boolean libraryTemplate)
			throws IPPObjectOperationException {
		super(parent, id, libraryTemplate);

		// this operation is a 2 line compared to the parent which is a 1 line
		height = 2;
		// Writes 2 to both PB_SCENE_TYPE and FRAME_SIZE_VISIBLE_CONDITION inside a history bracket
		// like the parent's.
		DoManager.getInstance().stopAddToHistoryState();
		// set default values for my type.
		((PropertyDescriptor) MetaDataManager.get("CP-PB1.SCENE.PB_SCENE_TYPE"))
				.setValue(this, (byte) 2);
		((PropertyDescriptor) MetaDataManager.get("CP-PB1.FRAME_SIZE_VISIBLE_CONDITION")).setValue(this,
				(byte) 2);
		NumberedDependencyPropertyDescriptor d = (NumberedDependencyPropertyDescriptor) MetaDataManager
				.get("CP-PB1.SCENE_COUNT");

		// touch the sub properties and the data type proxy of every possible scene
		for (int i = 0; i < 64; i++) {
			d.getSubProperties(i);
			String datatypeId = "CP-PB1.SCENE.SCENE" + (i + 1) + '.'
					+ "DATATYPE" + '.' + "proxy";
			PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(datatypeId);
			if (pd != null)
				// initialise
				pd.getId();
		}
		DoManager.getInstance().startAddToHistoryState();
	}

	@Override
	protected void init() {
		this.pkgPath = "/com/zennotec/ipp/impl/objects/operations";
		// The literal equals PB1Scene.GENERIC_ID, so this class uses the parent's loaded metadata
		// group and, through the inherited getGuiMutators, its static mutator list.
		this.genericId = "PB1Scene";
		this.subType = OperationConstants.GROUP_PB4;

		this.nameKey = "HEADLINE_TEXT";
		this.cfgName = "CP-PB1";

		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LIB_CF_scene_2line.png");

		setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_scene_3.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_4_scene.png");

		setIppProperty("com.zennotec.ipp.objects.operations.room.view9.def.size", IOperation.BubbleSize.SIZE_121_46);
		setIppProperty("com.zennotec.ipp.objects.operations.room.view12.def.size", IOperation.BubbleSize.SIZE_176_70);

	}

	@Override
	public String getDisplayableOperationName() {
		return Messages.getString("PB1SceneList");
	}

	@Override
	/**
	 * overidden to return one
	 */
	public Image getDefaultButtonImage(int buttonIndex) {
		// Only button 6 has a default image; every other index returns null.
		switch (buttonIndex) {
		case 6:

			return ImageGroupHolder
					.getImage("100/0", "IP_CF_HCF");

		default:
			return null;
		}
	}

	@Override
	public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex) {

		String id = null;
		// Mirrors PB1Scene but for button 6. The icon lookup still resolves to the first scene's
		// active icon descriptor.
		if (buttonIndex == 6) {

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

	@Override
	public IOperation.LTKeys getLayoutKind() {
		return IOperation.LTKeys.SCENE_LIST_LAYOUT;
	}

	@Override
	public void iObjectStateChanged(MetaDataEvent evt) {
		super.iObjectStateChanged(evt);
		// Reacts only to descriptor events for this object, and only after the parent handler has
		// run; a null source is ignored.
		if (evt.getUpdated() == this
				&& evt.getSourceType() == MetaDataEvent.Source.PD) {
			PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
			if (src == null) {
				return;
			}
			if (src.getId().equals(getID("SCENE_COUNT"))) {

				// Old and new counts arrive boxed as Byte; a value of any other type would fail
				// the cast.
				int old = (Byte) evt.getOldValue();
				int newV = (Byte) evt.getNewValue();

				DoManager.getInstance().stopAddToHistoryState();

				// Only newly added scenes are visited. A change from 1 to 3 runs i = 2 and 3,
				// while a decrease or an unchanged count runs nothing. Each icon default is
				// written only while the property is still null, so values already set on a scene
				// are kept.
				for (int i = old + 1; i <= newV; i++) {
					String state1Id = getID(new StringBuilder().append("SCENE").append('.').append(
							"SCENE").append(i).append('.').append(
							"BUTTON_ICON_INACTIVE").toString());
					Object current = ObjectUtil.getObjectProperty(state1Id,
							this);

					if (current == null) {
						PropertyDescriptor state1 = (PropertyDescriptor) MetaDataManager
								.get(state1Id);
						state1.setValue(this, "100/2");
					}

					String state2Id = getID(new StringBuilder().append("SCENE").append('.').append(
							"SCENE").append(i).append('.').append("BUTTON_ICON_ACTIVE").toString());
					current = ObjectUtil.getObjectProperty(state2Id, this);

					if (current == null) {
						PropertyDescriptor state2 = (PropertyDescriptor) MetaDataManager
								.get(state2Id);
						state2.setValue(this, "100/0");
					}

				}
				DoManager.getInstance().startAddToHistoryState();
			}
		}
	}
}
