package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Map;

public class ObjectData {
		/** Parsed configuration of the object. */
		ConfigNode configuration;
		/** Raw version of the configuration contents. */
		String cfg;
		/** Current Instance ID. */
		int instanceId;
		/** Previous Instance ID. */
		int oldInstanceId;
		/** Map of cross references to their IDs. */
		Map<String,Integer> crossRefIds;
		/** ID of the objects cross reference. */
		int crossRefId;
		
}
