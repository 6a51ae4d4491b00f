package com.zennotec.ipp.impl.library;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.library.core.GAAction;
import com.zennotec.ipp.library.core.GAExportAction;
import com.zennotec.ipp.library.core.SearchAction;
import com.zennotec.ipp.library.core.TemplatesAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The activator class controls the plug-in life cycle of the library bundle and registers the
 * library's menu actions with the core.
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.zennotec.ipp.library"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	private static BundleContext bc;

	public Activator() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		bc = context;
		plugin = this;
		IPPCore.getInstance().registerAction("com.zennotec.ipp.core.gaimport", new GAAction());
		IPPCore.getInstance().registerAction("com.zennotec.ipp.core.gaexport", new GAExportAction());
		IPPCore.getInstance().registerAction("com.zennotec.ipp.search", new SearchAction());
		IPPCore.getInstance().registerAction("com.zennotec.ipp.tools.templates", new TemplatesAction());
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @param name file name
	 * @return the file of that name in the bundle's data area, or null without one
	 */
	public static File getTempFile(String name) {
		return (bc == null) ? null : bc.getDataFile(name);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Checks that the file is well-formed XML before it is imported.
	 *
	 * @param path the file
	 * @throws SAXException if it is not well-formed XML
	 * @throws IOException if it cannot be read
	 */
	public void validateResource(String path) throws SAXException, IOException {
		InputStream in = new FileInputStream(path);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.newSAXParser().parse(in, new DefaultHandler());
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} finally {
			in.close();
		}
	}
}
