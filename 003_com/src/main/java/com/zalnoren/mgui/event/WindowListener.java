/*
 * Callback interface with one method per WindowEvent type constant, covering opening, closing,
 * maximizing, minimizing, restoring, selection and deselection.
 */
package com.zalnoren.mgui.event;

import java.util.EventListener;

public interface WindowListener extends EventListener {
	public void windowOpened(WindowEvent e);
	public void windowClosing(WindowEvent e);
	public void windowClosed(WindowEvent e);
	public void windowMaximized(WindowEvent e);
	public void windowMinimized(WindowEvent e);
	public void windowRestored(WindowEvent e);
	public void windowSelected(WindowEvent e);
	public void windowDeselected(WindowEvent e);
}
