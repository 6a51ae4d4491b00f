/*
 * Shows context help as bundled HTML pages in an embedded browser. The page for an id comes from
 * the contexthelp properties map, with projectlevel.html as the fallback. Any link whose location
 * contains the ohlink_ marker is cancelled in the browser and sent to the workbench help system
 * instead, with the target looked up in the onlinehelpids map. Both maps load a language-specific
 * file first and fall back to the plain one.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.library.util.DefaultExpandComposite;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class HelpComposite extends DefaultExpandComposite implements LocationListener {

	private Browser browser;

	private static final String ONLINE_HELP_LINK = "ohlink_";
		
	Properties map;
	Properties ohmap; //map for online help ids.

	
	public HelpComposite(Composite parent) {
		
		super(parent);
		
	}
	
	protected void init() {
		
		super.init();

		map = new Properties();
		loadMap(map, "contexthelp");

		ohmap = new Properties();
		loadMap(ohmap, "onlinehelpids");

		browser = new Browser(expandComposite, SWT.NONE);
		GridData browserData = new GridData(GridData.FILL_BOTH);
		browserData.grabExcessHorizontalSpace = true;
		browserData.grabExcessVerticalSpace = true;
		browser.setLayoutData(browserData);
		browser.addLocationListener(this);
		openContextHelp("context.panel");
		
		
	}
	
	/**
	 * The id context.panel, used at startup, loads "/resources/" plus whatever file name the map
	 * gives; an unknown id loads /resources/projectlevel.html.
	 */
	public void openContextHelp(String id){
		
		String page = map.getProperty(id);
		
		if(page == null){
			page = "projectlevel.html";
		}
		openHTMLPage("/resources/"+page);
		
	}
	
	private void openHTMLPage(String page) {
		
		// Resolved inside this plugin's bundle through Activator. On IOException the stack trace
		// is printed and the browser keeps its current page.
		URL url = Activator.getDefault().getBundle().getResource(page);
		
		try {
			
			// a file: URL: the browser cannot show pages inside the bundle jar
			browser.setUrl(FileLocator.toFileURL(url).toString());
			
		} catch (IOException e1) {
			
			e1.printStackTrace();
			
		}
		
	}

	
	public void changed(LocationEvent event) {

		try {

			loadOnlineHelp(event.location);
			
		} catch (Throwable t) {
		
			t.printStackTrace();
		
		}
		
	}

	public void changing(LocationEvent event) {
		
		// Setting doit to false stops the browser from navigating to an online help link; every
		// other location loads normally.
		event.doit = loadOnlineHelp(event.location);

	}
	
	
	public void dispose() {
		
		if (browser != null) {
			
			browser.dispose();
			browser = null;
			
		}
		
	}	

	private boolean loadOnlineHelp(String location) {
		
		// A null location is treated as empty, and therefore allowed.
		if(location == null) location = "";
		
		// indexOf > 0 needs the marker to come after at least one character. The text after it is
		// the key, so a location ending in ohlink_intro looks up intro in ohmap.
		if(location.indexOf(ONLINE_HELP_LINK) > 0){
			
			location = location.substring(location.indexOf(ONLINE_HELP_LINK) + ONLINE_HELP_LINK.length());
			String page = ohmap.getProperty(location);
			PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(page);
			
			return false;
			
		}
		
		return true;
		
	}
	
	protected static void loadMap(Properties loadinto, String filename) {
		
		// The language defaults to en, so with filename contexthelp the first try is
		// contexthelp_en.properties, resolved relative to HelpArea's package.
		String lang = System.getProperty("IPP.language", "en");
		
		try {
			boolean loaded = false;
			if(lang != null){
				try (InputStream in = HelpArea.class.getResourceAsStream(filename+"_"+lang+".properties")) {
					loadinto.load(in);
					loaded = true;
				} catch (FileNotFoundException ex) {
					System.out.println("No file for context help ("+filename+"_"+lang+".properties) found for the language "+lang);
				} catch (Exception ex) {
					// If the localized file is missing, getResourceAsStream returns null and load
					// throws, which lands here; loaded stays false and the plain file is tried
					// next.
					System.out.println("Error loading "+filename+"_"+lang+".properties");
				}
				
			}
			if(!loaded){
				try (InputStream in = HelpArea.class.getResourceAsStream(filename+".properties")) {
					loadinto.load(in);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	
}
