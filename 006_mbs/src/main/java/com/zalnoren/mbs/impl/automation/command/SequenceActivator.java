/*
 * Makes sure a sequence store service exists, then builds the sequence command provider against
 * the bundle context and gives it this bundle's log. Stop releases the provider before closing
 * that shared log.
 */
package com.zalnoren.mbs.impl.automation.command;

import com.zalnoren.mbs.impl.automation.command.sequence.MemorySequenceStore;
import com.zalnoren.mbs.impl.automation.command.sequence.SequenceConmmandProviderImpl;
import com.zalnoren.mbs.service.automation.command.sequence.spi.SequenceStore;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class SequenceActivator implements BundleActivator {
	private SequenceConmmandProviderImpl sequenceCP;
	private Log log;

	public void start(BundleContext bc) throws Exception {
		log = new Log(bc);
		// the provider starts once a sequence store exists; without another one, keep them in memory
		if (bc.getServiceReference(SequenceStore.class.getName()) == null)
			bc.registerService(SequenceStore.class.getName(), new MemorySequenceStore(), null);
		sequenceCP = new SequenceConmmandProviderImpl(bc, log);
	}

	public void stop(BundleContext bc) {
		// Assumes start finished, since both fields are set only there.
		sequenceCP.release();
		log.close();		
	}
}
