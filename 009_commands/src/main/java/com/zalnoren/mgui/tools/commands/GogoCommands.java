package com.zalnoren.mgui.tools.commands;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.felix.service.command.CommandSession;
import org.apache.felix.service.command.Function;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Hands every registered PluggableCommands service to the Felix Gogo shell: each name of each of
 * its commands becomes a shell command in the scope of its group ("mgui:minimize", "min", ...)
 * that runs PluggableCommands.executeCommand with the typed arguments.
 */
public class GogoCommands extends ServiceTracker {

  public GogoCommands(BundleContext context) {
    super(context, Commands.MGUI_PLUGGABLE_COMMANDS, null);
  }

  /**
   * Registers the shell commands of a new PluggableCommands service; their registrations are
   * the tracked object.
   */
  public Object addingService(ServiceReference ref) {
    final PluggableCommands commands = (PluggableCommands) context.getService(ref);
    Vector regs = new Vector();
    CommandInfo[] infos = commands.getCommandsInfo();
    for (int i = 0; infos != null && i < infos.length; i++) {
      String[] names = infos[i].getNames();
      for (int j = 0; j < names.length; j++) {
        final String name = names[j];
        Hashtable props = new Hashtable(2);
        props.put("osgi.command.scope", commands.getGroupName());
        props.put("osgi.command.function", new String[] {name});
        regs.addElement(context.registerService(Function.class.getName(), new Function() {
          public Object execute(CommandSession session, List arguments) {
            String[] args = new String[arguments.size()];
            for (int k = 0; k < args.length; k++) {
              args[k] = String.valueOf(arguments.get(k));
            }
            commands.executeCommand(name, args, session.getConsole());
            return null;
          }
        }, props));
      }
    }
    return regs;
  }

  public void removedService(ServiceReference ref, Object regs) {
    for (int i = 0; i < ((Vector) regs).size(); i++) {
      ((ServiceRegistration) ((Vector) regs).elementAt(i)).unregister();
    }
    context.ungetService(ref);
  }
}
