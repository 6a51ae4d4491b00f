package com.zennotec.ipp.core.util;

import org.junit.Test;

public class HelpUtilTest {

	@Test
	public void helpMapLoads() throws Exception {
		// every Help button goes through this class; without its map it fails to initialise
		Class.forName(HelpUtil.class.getName());
	}
}
