package org.welnetra.services.cu.generator;

/**
 * A controller of a DefaultControlUnit that names its action methods, besides those whose names
 * start with "_cu_".
 */
public interface ControlUnitController {

	String[] getActions();
}
