package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.help.Messages;
import com.zennotec.ipp.library.util.IPExpandBar;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.swt.widgets.Composite;

/**
 * Action of Tools › Notes: shows the notes section of the help pane and collapses the others.
 */
public class NotesAction implements Runnable {

	/**
	 * The expand bar of the help pane; set by the Tools menu before run().
	 */
	public IPExpandBar bar;

	public void run() {

		String notesHeader = Messages.getString("my.notes.header");
		Hashtable<String, Composite> hash = bar.getExpandControls();
		Enumeration<String> keys = hash.keys();
		while (keys.hasMoreElements()) {
			String h = keys.nextElement();
			bar.setControlVisible(hash.get(h), h.equals(notesHeader));
			bar.changeHeaderIcons(h);
		}
	}
}
