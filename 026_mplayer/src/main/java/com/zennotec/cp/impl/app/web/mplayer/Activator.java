package com.zennotec.cp.impl.app.web.mplayer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.mplayer.jsp.Mplayer;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator{

	/**
	 * All fields below must be set before super.start, since the base class methods read them.
	 */
	public void start(BundleContext bc) throws Exception {
		//parameters for this application (needed by base class BaseWebApplication methods)
		// mandatory: has to be set!
		jspAlias="/mplayer";
		
		//mandatory: 0->base system params, 1->lang params, 2->application params
		this.group=2;
		
		// mandatory: also used for CP configuration path registration
		this.appType = "CP-MP3";
		
		// mandatory: resource type for application specific component java properties
		this.resourceType = "mplayer";

		// mandatory: start index for the component IDs (should be different for each application)
		this.startIndex = 48000;

		// mandatory: access instance of the JSP class
		this.jsp = new Mplayer();
		
		// mandatory: type of application instance (=0 -> Single instance, =1 -> Multi/Single instance, =2 -> Multi instance)
		this.instanceType = 1;

		// mandatory: type of configuration (=0 -> configuration service, =1 -> Managed Service Factory)
		this.configType = 1;
		
		this.pid = "bje.cp.mplayerweb.debug";

		// call basic start method of abstract class
		super.start(bc);
	}
	
	/**
	 * A new application object is created per configured instance, as the Managed Service Factory
	 * setup allows several.
	 */
	public BaseWebApplication newInstance() {
		return new MplayerCPWebApplication();
	}
}
