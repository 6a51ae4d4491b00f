package com.zennotec.cp.sys.config;

/**
 * A {@link DefaultCPConfigurable} whose configuration is kept in its binary form.
 */
public class BinCPConfigurable extends DefaultCPConfigurable {

	public BinCPConfigurable(String appType, int appId) {
		super(appType, appId, true);
	}
}
