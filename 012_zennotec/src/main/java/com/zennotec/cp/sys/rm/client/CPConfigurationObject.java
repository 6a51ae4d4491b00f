package com.zennotec.cp.sys.rm.client;

/**
 * Names a configuration on the panel: the configuration (application) name and its instance id
 * (-1 for the panel's own configuration).
 */
public class CPConfigurationObject {

	private final String cfgName;
	private final int instanceId;

	public CPConfigurationObject(String cfgName, int instanceId) {
		this.cfgName = cfgName;
		this.instanceId = instanceId;
	}

	public String getCfgName() {
		return cfgName;
	}

	public int getInstanceId() {
		return instanceId;
	}
}
