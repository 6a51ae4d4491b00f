package com.zennotec.cp.sys.impl.dpe.eib;

import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.knx.weinzierl.FilterTabFrame;

import java.io.IOException;

/**
 * Work with the filter table for EIBNet
 *
 */

public class FilterTab {

	/**
	 * Writes the given filter table through the data link
	 * @param filterTable hex string with filter table
	 * @param dLink data link used to send the table
	 */	
	public static void send(String filterTable, DataLink dLink) throws IOException, InterruptedException {

		byte[] table = new byte[4096];
		// Needs at least 8192 hex characters, two per byte; extra ones are ignored, fewer throw.
		// E.g. "0AFF" gives 0x0A, then (byte)0xFF = -1.
		for (int i = 0; i < table.length * 2; i += 2) {
			table[i/2] = (byte) Integer.parseInt(filterTable.substring(i, i+2), 16);
		}

		FilterTabFrame fTab = new FilterTabFrame(0xF123);
		
		fTab.setFilterTab(table);
		
		// Send request for writing new filter table
		dLink.dataRequest(fTab);
		
		// Logging
		if (EIBCommLog.isDebugOn(EIBCommLog.KNX_ROUTER_LEVEL)) {

			EIBCommLog.debug("DPE_EIBCOMM", EIBCommLog.KNX_ROUTER_LEVEL,
		    		"FilterTabFrame WRITE.");
		    		
		}

		fTab = null;
		table = null;
		filterTable = null;

	}
}
