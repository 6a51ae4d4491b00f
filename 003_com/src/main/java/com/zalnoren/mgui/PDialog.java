/*
 * Lightweight dialog window whose title pane carries close, OK and help actions. addTitlePane
 * creates these actions, binds close to a Ctrl key stroke, and registers this dialog as a listener
 * for the close action and for its own property changes. propertyChange then keeps close enabled
 * in step with the closable flag, and actionPerformed hides the dialog. contains and isOpaque take
 * the title pane into account, estimateLocation centres the dialog, and dispose undoes the wiring
 * before the superclass disposes.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * This class is a lightweight PDialog with internal appearance.
 * 
 * @see PFrame
 */

public class PDialog extends PWindow implements PropertyChangeListener, ActionListener {

	/**
	 * These actions are shown in the title pane; they are created in addTitlePane and set to null
	 * by dispose.
	 */
	protected Action closeAction;
	protected Action okAction;
	protected Action helpAction;

	/**
	 * Creates empty modal PDialog.
	 */
	public PDialog() {
		this((AbstractWindow)null, (String)null, true);
	}

	public PDialog(AbstractWindow parent) {
		this(parent, null, true);
	}

	public PDialog(String title, boolean modal) {
		this((AbstractWindow)null, title, modal);
	}

	public PDialog(AbstractWindow parent, String title, boolean modal) {
		super(parent);
		this.modal = modal;
		setTitle(title);
	}

	public PDialog(AbstractWindow parent, String title, boolean modal, PLayeredPane parentPane) {
		super(parent, parentPane);
		this.modal = modal;
		setTitle(title);
	}

	/**
	 * The property listener is added only after closeAction exists, because propertyChange
	 * dereferences it; the three actions then fill title pane slots 0, 1 and 2.
	 */
	protected void addTitlePane() {
		Image closeIcon = LookAndFeel.getLFImage("Window.Close");
		Image okIcon = LookAndFeel.getLFImage("Window.OK");
		Image helpIcon = LookAndFeel.getLFImage("Window.Help");

		closeAction = new ActionImpl("Close", closeIcon, null, closeIcon, null, -1);
		registerKeyboardAction(
			closeAction,
			KeyStroke.getKeyStroke(115, KeyEvent.CTRL_MASK),
			WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		closeAction.addActionListener(this);
		addPropertyChangeListener(this);

		titlePane = new AbstractTitlePane();
		titlePane.install(this);

		titlePane.insertAction(closeAction, 0, 0);
		titlePane.insertAction(okAction = new ActionImpl("OK", okIcon, null, okIcon, null, -1), 1, 1);
		titlePane.insertAction(helpAction = new ActionImpl("Help", helpIcon, null, helpIcon, null, -1), 2, 2);

		add(titlePane, "North");
	}

	/**
	 * Only this dialog's own windowClosable change is handled, so both the close button and its
	 * key stroke follow isClosable.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if ((event.getSource() == this)) {
			String property = event.getPropertyName();
			if ("windowClosable".equals(property))
				closeAction.setEnabled(isClosable());
		}
	}

	/**
	 * Only the close action is acted on, and it hides the dialog rather than disposing it.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == closeAction)
			setVisible(false);
	}

	/**
	 * The dialog counts as opaque only if the window is opaque and the title pane, when present,
	 * is opaque too.
	 */
	public boolean isOpaque() {
		PComponent titlePane = this.titlePane;
		return super.isOpaque() && (titlePane == null || titlePane.isOpaque());
	}

	/**
	 * A point inside the title pane bounds is tested in title pane coordinates; for bounds at
	 * (0,0) and point (50,10), this calls titlePane.contains(50,10). Other points go to the
	 * window.
	 */
	public boolean contains(int x, int y) {
		PComponent titlePane = this.titlePane;
		if (titlePane == null) {
			return super.contains(x, y);
		}
		Rectangle rb = titlePane.getBounds();
		boolean res = rb.contains(x, y) ? titlePane.contains(x - rb.x, y - rb.y) : super.contains(x, y);
		Recycler.recycle(rb);
		return res;
	}

    /**
      * Overrides superclass dispose method in order to remove the title pane
      * actions, unregister this <code>PDialog</code> as their listener
      * and uninstall the <code>titlePane</code>.
      *
      * @see #isDisposed
      */

	public void dispose() {
		// Each action is detached from this listener and from the title pane, then cleared, so a
		// repeated dispose skips it; the title pane is uninstalled before the superclass disposes.
		if (helpAction != null) {
			helpAction.removeActionListener(this);
			if (titlePane != null) {
				titlePane.removeAction(helpAction);
			}
			helpAction = null;
		}
		if (okAction != null) {
			okAction.removeActionListener(this);
			if (titlePane != null) {
				titlePane.removeAction(okAction);
			}
			okAction = null;
		}
		if (closeAction != null) {
			closeAction.removeActionListener(this);
			if (titlePane != null) {
				titlePane.removeAction(closeAction);
			}
			closeAction = null;
		}
		if (titlePane != null) {
			titlePane.uninstall(this);
		}
		super.dispose();
	}

	/**
	 * Centers the dialog over its parent window (or the current desktop),
	 * keeping it within the bounds of the parent pane.
	 */

	public void estimateLocation() {
		// Without a parent window, the current desktop is used and parentPane becomes its layered
		// pane. Example: a parent with x 100 and width 400 and a dialog of width 200 give x 200;
		// with a pane width of 300, 200 + 200 exceeds it, so x becomes 100.
		AbstractWindow parent = getParentWindow();
		if (parent == null) {
			parent = Env.getShared().getCurrentDesktop();
			parentPane = parent.getRootPane().getLayeredPane();
		}
		boolean screen = parent instanceof Desktop;
		Rectangle rb = parent.getBounds();
		int x = (rb.x + (rb.width - _bounds.width) / 2);
		int y = ((screen ? 0 : rb.y) + (rb.height - _bounds.height) / 2);
		x = Math.max(0, x);
		y = Math.max(0, y);
		Recycler.recycle(rb);
		rb = parentPane.getBounds();
		x = x + _bounds.width > rb.width
			? rb.width - _bounds.width
			: x;
		y = y + _bounds.height > rb.height
			? rb.height - _bounds.height
			: y;
		Recycler.recycle(rb);
		setLocation(x, y);
	}
}
