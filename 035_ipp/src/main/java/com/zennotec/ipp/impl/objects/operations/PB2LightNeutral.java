/*
 * A neutral variant of the light operation: its init keeps the parent setup but swaps in neutral
 * icons and sets IS_NEUTRAL on the node, which the parent's load paths test to rebuild this class.
 * It returns its own display name and is hidden when the release constant equals "R1".
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.impl.objects.Messages;

/**
 * The operation PB2LightNeutral 
 */
public class PB2LightNeutral extends PB2Light {

	/**
	 * Runs PB2Light's no-argument constructor, which chains to PB2Light's three-argument
	 * constructor, not the one below.
	 */
	public PB2LightNeutral() throws IPPObjectOperationException {
	}
	
	/**
	 * Constructor
	 *
	 * @param parent The parent container
	 * @param id The assigned id of this instance
	 * @param libraryTemplate The library template flag
	 */
	public PB2LightNeutral(IGenericContainer parent, int id, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, id,  libraryTemplate);
        addSizeMutator((PropertyDescriptor)MetaDataManager.get("CP-PB2.FRAME_SIZE"));
        // Set on the object after the parent constructor, so it overrides any value set there.
        this.setProperty("$DP0_DEC_PLACES", (byte)-1);
	}
	
	@Override
	protected void init()
	{
		// Parent settings come first. Only the four icon names are then replaced, and the bubble
		// sizes and identity fields remain as the parent sets them.
		super.init();
		setIppProperty("com.zennotec.ipp.objects.operations.libicon","IP_LB_CF_neutral_1col.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.libicon","IP_LIB_CF_room_view_neutral_3.png");
		setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1","IP_CF_room_view_size_1_neutral.png");
	    setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon2","IP_CF_room_view_size_3_neutral.png");
		// The load paths read this flag and it takes priority over IS_ROCKER, so a stored neutral
		// operation is rebuilt as this class.
		this.getNode().setProperty("IS_NEUTRAL", true);
	}
	
    /**
     * The parent constructor calls setName(getDisplayableOperationName()), so dynamic dispatch
     * gives a new neutral instance this localized name.
     */
    public String getDisplayableOperationName() {
		return Messages.getString("PB2Light.Neutral");
	}
	@Override
	public boolean isVisible(IPanel panel) {
		// Hidden on any panel for release "R1"; otherwise the parent decides.
		if (IPPCore.BJE_RELEASE.equals("R1"))
			return false;
		else
			return super.isVisible(panel);
	}
}
