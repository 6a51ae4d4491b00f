package com.zalnoren.mbs.impl.browser.core.render.helpers;

/**
 * Any thread started in this group is capped at the group's maximum priority.
 */
class BrowserAppletThreadGroup extends ThreadGroup {

	BrowserAppletThreadGroup(ThreadGroup parent, String name)
	{
		super(parent, name);
		// applet threads run just below normal priority
		this.setMaxPriority(4);
	}
	
	BrowserAppletThreadGroup(String name)
	{
		// The group is placed under the calling thread's group.
		this(Thread.currentThread().getThreadGroup(), name);
	}
}
