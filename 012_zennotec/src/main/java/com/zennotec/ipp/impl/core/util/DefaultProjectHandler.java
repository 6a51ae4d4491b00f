package com.zennotec.ipp.impl.core.util;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.impl.core.ProjectManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the project tree (project_tree_r2.xml, written by
 * {@link XMLProjectUtil#writeProjectTreeXML}): the project element makes the new active project,
 * each level element adds a level, and each panel element is handed to
 * {@link ProjectManager#addPanelLevel} so the panel is loaded from its zip afterwards.
 */
public class DefaultProjectHandler extends DefaultHandler {

	private Project project;
	private String level;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (XMLProjectUtil.PROJECT_TAG.equals(qName)) {
			project = new Project(attributes.getValue(XMLProjectUtil.NAME_TAG));
		} else if (XMLProjectUtil.LEVEL_TAG.equals(qName)) {
			level = attributes.getValue(XMLProjectUtil.NAME_TAG);
			project.addLevel(level);
		} else if (XMLProjectUtil.PANEL_TAG.equals(qName)) {
			ProjectManager.addPanelLevel(level, attributes.getValue(XMLProjectUtil.NAME_TAG),
					attributes.getValue("type")); //$NON-NLS-1$
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (XMLProjectUtil.LEVEL_TAG.equals(qName)) {
			level = null;
		}
	}

	public void dispose() {
		project = null;
		level = null;
	}
}
