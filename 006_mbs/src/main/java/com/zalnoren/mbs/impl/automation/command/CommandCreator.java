/*
 * Supplies a pool with fresh six-slot string arrays, one per request.
 */
package com.zalnoren.mbs.impl.automation.command;

import com.zalnoren.util.pool.ObjectCreator;

public class CommandCreator implements ObjectCreator {
	public Object getInstance() throws Exception {
		return new String[6];
	}
}
