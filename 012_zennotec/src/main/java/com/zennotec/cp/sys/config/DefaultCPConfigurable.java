package com.zennotec.cp.sys.config;

/**
 * A {@link CPConfigurable} that keeps its configuration tree in {@link #root}. Each change, by
 * {@link #setConfig(ConfigNode)} or {@link #setProperty(String[], String, Object)}, runs the hook
 * {@link #configurationUpdated()} and is then reported to the configuration listener (the
 * configuration store, which saves it and posts the change).
 */
public class DefaultCPConfigurable implements CPConfigurable {

	protected ConfigNode root;

	private final String appType;
	private final int appId;
	private final boolean binary;
	private ConfigNodeListener configListener;

	/**
	 * @param appType the application type
	 * @param appId the instance, -1 for the single instance
	 * @param binary whether the configuration is kept in its binary form (the panel's
	 *            configuration store keeps every tree so)
	 */
	public DefaultCPConfigurable(String appType, int appId, boolean binary) {
		this.appType = appType;
		this.appId = appId;
		this.binary = binary;
	}

	public ConfigNode getConfig() {
		return root;
	}

	public void setConfig(ConfigNode config) {
		root = config;
		changed();
	}

	public String getType() {
		return appType;
	}

	public int getInstanceId() {
		return appId;
	}

	public boolean isBinary() {
		return binary;
	}

	/**
	 * @param listener told of each change of the configuration, null for none
	 */
	public void setConfigListener(ConfigNodeListener listener) {
		configListener = listener;
	}

	/**
	 * @param path the names of the nodes from the root (path[0], the root's name) down
	 * @param key the property
	 * @return the property of the node at the path, null when the node or the property is absent
	 */
	public Object getProperty(String[] path, String key) {
		ConfigNode node = root;
		for (int i = 1; node != null && i < path.length; i++) {
			node = node.getChild(path[i]);
		}
		return node != null ? node.getProperty(key) : null;
	}

	/**
	 * Sets the property of the node at the path, creating the missing nodes (and the root, named
	 * path[0]), then reports the change.
	 * 
	 * @param path the names of the nodes from the root (path[0], the root's name) down
	 * @param key the property
	 * @param value the value, null to remove the property
	 */
	public void setProperty(String[] path, String key, Object value) {
		if (root == null) {
			root = new ConfigNode();
			root.setName(path[0]);
		}
		ConfigNode node = root;
		for (int i = 1; i < path.length; i++) {
			ConfigNode child = node.getChild(path[i]);
			if (child == null) {
				child = new ConfigNode();
				child.setName(path[i]);
				node.addChild(child);
			}
			node = child;
		}
		node.setProperty(key, value);
		changed();
	}

	private void changed() {
		configurationUpdated();
		ConfigNodeListener listener = configListener;
		if (listener != null) {
			listener.ConfigNodeChanged(root);
		}
	}

	/**
	 * Hook run after each change of the configuration.
	 */
	protected void configurationUpdated() {
	}

	/**
	 * Drops the configuration and the listener.
	 */
	public void dispose() {
		configListener = null;
		root = null;
	}
}
