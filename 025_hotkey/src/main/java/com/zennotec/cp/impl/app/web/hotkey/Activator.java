/*
 * Sets the hotkey web application's alias, type codes, JSP and configuration id on inherited
 * activator fields, then runs the inherited startup, and supplies a new application object on each
 * request.
 */
package com.zennotec.cp.impl.app.web.hotkey;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.hotkey.jsp.Hotkey;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {

	@Override
	public void start(BundleContext bc) throws Exception {
		this.jspAlias = "/hotkey";
		this.group = 1;
		this.appType = "CP-SYS-HKEY";
		this.resourceType = "hotkey";
		this.startIndex = 14400;
		this.jsp = new Hotkey();
		this.instanceType = 1;
		this.configType = 0;
		this.pid = "bje.cp.hotkeyweb.debug";
		// Called last, so every field above is already set when the inherited startup runs.
		super.start(bc);
	}
	
	@Override
	public BaseWebApplication newInstance() {
		return new HotkeyCPWebApplication();
	}

}
