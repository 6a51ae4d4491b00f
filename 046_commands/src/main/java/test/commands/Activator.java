/*
 * Registers a Commands instance as a PluggableCommands service, named by its class string, with
 * its group name and help text as service properties.
 */
package test.commands;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the commands of this bundle as a PluggableCommands service, for the command shell.
 */
public class Activator implements BundleActivator {

	/**
	 * Kept so that stop can unregister the service; it is reset to null, so a second stop does
	 * nothing.
	 */
	private ServiceRegistration reg;

	public void start(BundleContext context) throws Exception {
		Commands commands = new Commands();
		Properties properties = new Properties();
		properties.put("description", commands.getGroupHelpMessage());
		properties.put("group", commands.getGroupName());
		reg = context.registerService("com.zalnoren.util.pcommands.PluggableCommands", commands,
				properties);
	}

	public void stop(BundleContext context) throws Exception {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
	}
}
