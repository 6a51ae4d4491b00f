/*
 * Gives folder nodes their own type, which the paint listener tests for; the two-argument
 * constructor leaves the kind at PROJECT.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

public class ProjectElementFolder extends ProjectElementImpl {
	public ProjectElementFolder(ProjectElement parent, String folder) {
		super(parent, folder);
	}
	
	public ProjectElementFolder(ProjectElement parent, String folder, int kind) {
		super(parent, folder, kind);
	}
}
