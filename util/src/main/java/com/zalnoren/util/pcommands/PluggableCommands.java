package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * A group of console commands, registered as a service under this interface's name.
 */
public interface PluggableCommands {

  /**
   * Runs the command with the given name (any of its names), printing the result.
   */
  public void executeCommand(String commandName, String[] args, PrintStream out);

  /**
   * Describes the commands of the group.
   */
  public CommandInfo[] getCommandsInfo();

  public String getGroupName();

  public String getGroupHelpMessage();
}
