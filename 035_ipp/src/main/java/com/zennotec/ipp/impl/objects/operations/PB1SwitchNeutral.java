/*
 * Defines a neutral variant of the switch operation. It keeps PB1Switch's construction, metadata
 * and validation, changes only its icons, display name and visibility, and marks its node with
 * SWITCH_IS_NEUTRAL.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.impl.objects.Messages;

public class PB1SwitchNeutral extends PB1Switch {

	public PB1SwitchNeutral() throws IPPObjectOperationException {
		super();
	}

	public PB1SwitchNeutral(IGenericContainer parent, int id,
			boolean libraryTemplate) throws IPPObjectOperationException {

		super(parent, id, libraryTemplate);
	}

	@Override
	protected void init() {
		// super.init runs first so that the neutral icon names overwrite the switch icon names it
		// sets.
		super.init();
		setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png");
		getNode().setProperty("SWITCH_IS_NEUTRAL", Boolean.TRUE);

		setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_neutral_3.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_1_neutral.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon2", "IP_CF_room_view_size_3_neutral.png");

	}

	@Override
	public String getDisplayableOperationName() {

		return Messages.getString("PB1Switch.Neutral");

	}

	@Override
	public boolean isVisible(IPanel panel) {
		// Hidden for the R1 release whatever the panel; otherwise the parent decides visibility.
		if (IPPCore.BJE_RELEASE.equals("R1")) {
			return false;
		}
		return super.isVisible(panel);
	}

}
