package com.zennotec.ipp.core.resources;

import static org.junit.Assert.assertNotNull;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class ImageGroupHolderTest {

	/** The animation chooser shows each shutter animation by its id and frames from this group. */
	@Test
	public void animationGroupHoldsTheChoosersAnimations() {
		Display.getDefault();
		for (String id : new String[] { "021", "0215", "023", "02313", "026", "0261" }) {
			assertNotNull(id, ImageGroupHolder.getImage(id, ImageGroupHolder.IP_CF_ANIM_GROUP));
		}
	}
}
