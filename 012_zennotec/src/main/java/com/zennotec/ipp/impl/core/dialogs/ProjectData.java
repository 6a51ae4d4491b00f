/*
 * Immutable pair of a project's name and engineer, fixed by the constructor and read through the
 * two getters.
 */
package com.zennotec.ipp.impl.core.dialogs;

/**
 * Information about a project
 *
 *
 */
public class ProjectData {
	private String projectName;
	private String projectEngineer;

	public ProjectData(String projectName, String projectEngineer) {
		this.projectName = projectName;
		this.projectEngineer = projectEngineer;
	}

	public String getProjectEngineer() {
		return projectEngineer;
	}

	public String getProjectName() {
		return projectName;
	}
}
