/*
 * Immutable holder for a panel's type, name and installation strings, set once in the constructor
 * and only read afterwards.
 */
package com.zennotec.ipp.impl.core.dialogs;

public class PanelData {

	private String type;
	private String name;
	private String installation;

	public PanelData(String type, String name, String installation) {
		this.type = type;
		this.name = name;
		this.installation = installation;
	}

	public String getInstallation() {
		return installation;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
