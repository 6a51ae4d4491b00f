package com.zalnoren.util.pcommands;

/**
 * Describes one command of a {@link PluggableCommands} group: its names (the full one and the
 * shortcuts), its help text and its parameters.
 */
public class CommandInfo {

  private final String[] names;
  private final String description;
  private final String[] params;

  public CommandInfo(String[] names, String description, String[] params) {
    this.names = names;
    this.description = description;
    this.params = params;
  }

  public String[] getNames() {
    return names;
  }
}
