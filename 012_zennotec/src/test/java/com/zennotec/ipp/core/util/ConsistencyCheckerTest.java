package com.zennotec.ipp.core.util;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.config.ConfigNode;

import org.junit.Test;

public class ConsistencyCheckerTest {

	/** A sequence that runs one that runs it again gets a depth, so the panel check goes on. */
	@Test
	public void sequencesCallingEachOtherGetADepth() {
		ConfigNode sequences = new ConfigNode();
		sequences.setName("SEQUENCES");
		for (int i = 0; i < 2; i++) {
			ConfigNode sequence = new ConfigNode();
			sequence.setName("SEQUENCE" + i);
			sequence.setProperty("$STEP0", "SEQUENCE.SEQUENCE" + (1 - i));
			sequences.addChild(sequence);
		}
		ConfigNode automation = new ConfigNode();
		automation.setName("CP-AUTOMATION");
		automation.addChild(sequences);
		ConfigNode root = new ConfigNode();
		root.addChild(automation);

		assertEquals(2, ConsistencyChecker.checkInnerLevel(null, root, 0));
	}
}
