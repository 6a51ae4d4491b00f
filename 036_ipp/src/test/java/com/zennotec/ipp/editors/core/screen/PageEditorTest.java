/*
 * Builds PageEditor widgets inside a throwaway Shell and checks two behaviours. When focus is on a
 * composite nested inside the editor, ActionRegistry resolves both the print and the paste
 * actions. When setData gets a screen of subtype ROOM, a RoomViewComposite appears somewhere in
 * the editor's widget tree. Each test disposes its shell in finally, so widgets do not outlive the
 * test.
 */
package com.zennotec.ipp.editors.core.screen;

import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IScreen;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PageEditorTest {

	@Test
	public void printAndPasteOfThePageAnswerInsideIt() {
		Shell shell = new Shell(Display.getDefault());
		try {
			PageEditor editor = new PageEditor(shell, SWT.NONE);
			// the print item of a frame's menu asks the frame's parents for the print action
			Composite inside = new Composite(editor, SWT.NONE);
			ActionRegistry.setEditMenu(new MenuManager());
			ActionRegistry.setProjectMenu(new MenuManager());
			// The focused control is a child of the editor, not the editor itself, so the lookup
			// has to climb through its parents.
			ActionRegistry.setFocusedComponentSimple(inside);
			assertTrue(ActionRegistry.getCurrentAction(IPrintAction.class) instanceof IPrintAction);
			assertTrue(ActionRegistry.getCurrentAction(IPasteAction.class) instanceof IPasteAction);
		} finally {
			shell.dispose();
		}
	}

	/**
	 * The screen is a dynamic proxy: getScreenSubType answers ROOM, getCurrentPageChildren an
	 * empty Vector, boolean methods false, int methods 0, and every other method null.
	 */
	@Test
	public void roomViewScreenShowsTheRoomView() {
		// a screen whose layout was set to Room view, with no frames yet
		IScreen screen = (IScreen) Proxy.newProxyInstance(IScreen.class.getClassLoader(), new Class<?>[] { IScreen.class },
				(proxy, method, args) -> method.getName().equals("getScreenSubType") ? CSType.ROOM
						: method.getName().equals("getCurrentPageChildren") ? new Vector<Object>()
								: method.getReturnType() == boolean.class ? Boolean.FALSE
										: method.getReturnType() == int.class ? Integer.valueOf(0) : null);
		Shell shell = new Shell(Display.getDefault());
		try {
			PageEditor editor = new PageEditor(shell, SWT.NONE);
			editor.setData(screen);
			assertTrue(contains(editor, RoomViewComposite.class));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Depth-first search that returns true as soon as the control or any descendant is an instance
	 * of type; non-Composite controls end the recursion.
	 */
	private static boolean contains(Control control, Class<?> type) {
		if (type.isInstance(control)) {
			return true;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (contains(child, type)) {
					return true;
				}
			}
		}
		return false;
	}
}
