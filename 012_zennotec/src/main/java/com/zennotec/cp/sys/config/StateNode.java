package com.zennotec.cp.sys.config;

/**
 * A node of an application's current state (e.g. the raw values of its data points), exported
 * next to its configuration. It has the same tree, properties and binary form as a
 * {@link ConfigNode}.
 */
public class StateNode extends ConfigNode {
}
