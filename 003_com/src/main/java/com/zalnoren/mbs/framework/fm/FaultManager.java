package com.zalnoren.mbs.framework.fm;

/**
 * The fault manager service. mGUI looks it up in the service registry when it starts (it is
 * optional) and reports faults to it, such as event dispatch threads that hang.
 */
public interface FaultManager {

	/**
	 * Reports a fault.
	 *
	 * @param code	the fault code
	 * @param msg	a description of the fault
	 */
	public void fault(int code, String msg);
}
