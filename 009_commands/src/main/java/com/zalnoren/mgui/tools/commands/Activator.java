package com.zalnoren.mgui.tools.commands;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * When starting this bundle will register an instance of PluggableCommands to some of
 * the registry based command shells or any other type of interaction.
 */
public class Activator implements BundleActivator {
  /**
   * Set only when registerService returns; stays null if registration threw, so stop() then skips
   * unregistering.
   */
  ServiceRegistration reg;
  //the object that provides implementation for the methods
  //which we are registrating in the service registry
  Commands commands;
  //gives the registered pluggable commands to the Gogo shell
  GogoCommands shell;

  /**
   * When starting this bundle will register an instance of PluggableCommands to some of
   * the registry based command shells or any other type of interaction.
   */
  public void start(BundleContext context) throws Exception {
    shell = new GogoCommands(context);
    shell.open();
    commands = new Commands();
    Properties properties = new Properties();
    properties.put("description", commands.getGroupHelpMessage());
    properties.put("group", commands.getGroupName());

    // A registration failure is swallowed so the bundle still starts, and it is printed only when
    // the mgui.debug system property is true.
    try {
      reg = context.registerService (
        Commands.MGUI_PLUGGABLE_COMMANDS,
        commands,
        properties
      );
    } catch (Throwable t) {
      if(Boolean.getBoolean("mgui.debug")) {
        System.out.println("Error occured while registering mGUI pluggable commands");
        t.printStackTrace();
      }
    }
  }

  /**
   * Retract this instance as an PluggableCommands.
   */
  public void stop(BundleContext context) throws Exception {
    try {
      //if there is any registered pluggable commands so we should unregister them
      if(reg != null) {
        reg.unregister();
      }
    } catch (Throwable t) {
      if(Boolean.getBoolean("mgui.debug")) {
        System.out.println("Error occured while unregistering mGUI pluggable commands");
        t.printStackTrace();
      }
    }
    shell.close();
    // Cleared even when unregister threw, so a later start() begins with no stale registration.
    reg = null;
    commands = null;
  }
}
