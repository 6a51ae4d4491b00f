/*
 * Receives ConfigNode changes; an ancestor's listeners get their own node, not the one that
 * changed.
 */
package com.zennotec.cp.sys.config;

public interface ConfigNodeListener {
	public void ConfigNodeChanged(ConfigNode configNode);

}
