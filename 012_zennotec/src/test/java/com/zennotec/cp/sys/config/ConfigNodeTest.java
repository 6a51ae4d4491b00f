package com.zennotec.cp.sys.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Configuration trees that hold nodes without a name, as a tree's root or a fresh node is.
 */
public class ConfigNodeTest {

	@Test
	public void unnamedNodesAreCopiedAndPassedOverInLookups() {
		ConfigNode src = new ConfigNode();
		src.setProperty("TITLE", "Home");
		src.addChild(new ConfigNode());
		ConfigNode dp = new ConfigNode();
		dp.setName("DP1");
		src.addChild(dp);
		assertEquals(1, src.getChildPosition("DP1"));

		ConfigNode dst = new ConfigNode();
		dst.setName("OLD");
		src.copyTo(dst);
		assertEquals(src, dst);
	}
}
