/*
 * Provides a draggable divider with a grip label centred on it that can also collapse and restore
 * an attached control. A mouse press on the divider records where the pointer sits inside it and
 * where the divider sits in the parent, and mouse moves compute a clamped new position. Mouse
 * release ends the drag. Each step is sent to the registered listeners as an Event whose x, y and
 * doit they may change; with SWT.SMOOTH the divider then moves itself. A click on the grip or a
 * call to toggleAttached flips the attached control's visibility, notifies the view and sends a
 * zero-size event with the target position.
 */
package com.zennotec.ipp.editors.app.function;

import com.zennotec.ipp.core.IView;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.editors.app.fault.FaultAlarmApplication;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.LRESULT;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.POINT;
import org.eclipse.swt.internal.win32.RECT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class CustomSash extends Composite implements MouseListener,
		MouseMoveListener, MouseTrackListener, KeyListener {

	static final int DEFAULT_WIDTH = 64;
	static final int DEFAULT_HEIGHT = 64;

	/**
	 * Listeners are called in insertion order by sendSelectionEvent.
	 */
	Vector<Listener> selectionListeners = new Vector<Listener>();

	Control closeBtn;
	Control attached = null;

	private IView view;

	public CustomSash(Composite parent, int style) {
		super(parent, style);

		addMouseListener(this);
		addMouseMoveListener(this);
		addKeyListener(this);
		
		// The grip shares this object's mouse handlers, so mouseUp can tell a grip click apart by
		// its event source.
		closeBtn = new Label(this, SWT.NONE);
		closeBtn.addMouseListener(this);
		closeBtn.update();

		super.layout(true);
		this.layout(true);

		// The cursor follows the orientation: horizontal dividers resize north-south, all others
		// east-west.
		if ((getStyle() & SWT.HORIZONTAL) != 0) {
			setCursor(new Cursor(getDisplay(), SWT.CURSOR_SIZENS));
			closeBtn.setCursor(new Cursor(getDisplay(), SWT.CURSOR_SIZENS));
		} else {
			setCursor(new Cursor(getDisplay(), SWT.CURSOR_SIZEWE));
			closeBtn.setCursor(new Cursor(getDisplay(), SWT.CURSOR_SIZEWE));
		}

	}
	
	public void setView(IView view){
		this.view = view;
	}
	
	/**
	 * True selects the grip image for a vertical layout and false the other image; update()
	 * repaints the grip at once.
	 */
	public void setCloseBtnImage(boolean vertical){
		if(vertical)
			closeBtn.setBackgroundImage(ResourceManager.getImage("IP_WIN_grip.png", null));
		else
			closeBtn.setBackgroundImage(ResourceManager.getImage("IP_WIN_grip1.png", null));
		
		closeBtn.update();
	}

	public void setAttachedControl(Control ctrl) {
		this.attached = ctrl;
	}
	
	/**
	 * Both setBounds overloads re-run layout so the grip stays centred after every move or resize,
	 * including the moves made while dragging.
	 */
	public void setBounds (int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		layout();
	}
	
	public void setBounds (Rectangle rect) {
		super.setBounds(rect);
		layout();
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	/**
	 * Sash position (x or y) recorded when the attached control is hidden.
	 */
	int lastValue = 0;

	/**
	 * Only presses on the divider itself start a drag, and none starts while the attached control
	 * is hidden. For example, with the divider at screen left 500, the pointer at screen x 503 and
	 * the parent's client origin at screen x 100, startX is 3 and lastX is 400.
	 */
	public void mouseDown(final MouseEvent e) {
		if (e.getSource() != this)
			return;
		setFocus();

		if (attached!=null && !attached.isVisible())
			return;

		/* Compute the banding rectangle */
		int hwndTrack = getParent().handle;
		POINT pt = new POINT();
		pt.x = (short) e.x;
		pt.y = (short) e.y;
		RECT rect = new RECT();
		OS.GetWindowRect(handle, rect);
		OS.MapWindowPoints(handle, 0, pt, 1);
		startX = pt.x - rect.left;
		startY = pt.y - rect.top;
		// Converts both corners of the divider's rectangle from screen coordinates into the
		// parent's client coordinates.
		OS.MapWindowPoints(0, hwndTrack, rect, 2);
		lastX = rect.left;
		lastY = rect.top;
		int width = rect.right - rect.left;
		int height = rect.bottom - rect.top;
		Event event = new Event();
		event.x = lastX;
		event.y = lastY;
		event.width = width;
		event.height = height;
		event.doit = true;
		if ((getStyle() & SWT.SMOOTH) == 0)
			event.detail = SWT.DRAG;
		sendSelectionEvent(event);
		if (isDisposed())
			return;
		// A listener can veto the drag by clearing doit, and it can also shift the start position.
		if (event.doit) {
			dragging = true;
			lastX = event.x;
			lastY = event.y;

			/* Redraw the parent to remove the previous banding rectangle */
			if (isDisposed())
				return;
			if (OS.IsWinCE)
				OS.UpdateWindow(hwndTrack);
			else {
				int flags = OS.RDW_UPDATENOW | OS.RDW_ALLCHILDREN;
				OS.RedrawWindow(hwndTrack, null, 0, flags);
			}
			drawBand(event.x, event.y, width, height);
			if ((getStyle() & SWT.SMOOTH) != 0)
				setBounds(event.x, event.y, width, height);
		}
	}

	/**
	 * The drag state is set in mouseDown, updated in mouseMove and cleared in mouseUp.
	 */
	boolean dragging;
	int startX, startY, lastX, lastY;
	static final int INCREMENT = 1;
	static final int PAGE_INCREMENT = 9;

	/**
	 * A release that comes from a source other than the divider (the grip) toggles the attached
	 * control. A release on the divider that ends a drag sends a final event without SWT.DRAG in
	 * detail.
	 */
	public void mouseUp(MouseEvent e) {
		if (e.getSource() != this && attached != null) {
			attached.setVisible(!attached.isVisible());
			if (!attached.isVisible()) {
				view.closeView();
				// The position is stored before the collapse so that reopening restores it. The
				// stored value is x for non-horizontal styles and y for horizontal ones.
				lastValue = (getStyle() & SWT.HORIZONTAL) == 0 ? getBounds().x
						: getBounds().y;
			} else {
				view.openView();
			}
			Event event = new Event();
			// When the attached control is visible, the target is lastValue. When it is hidden,
			// the divider goes to 0 if the control lies before it, or to the far edge otherwise.
			// For example, a parent width of 1000 and a divider width of 3 give 997.
			event.x = attached.isVisible() ? lastValue
					: (attached.getBounds().x < getBounds().x ? 0
							: getParent().getBounds().width
									- getBounds().width);
			event.y = attached.isVisible() ? lastValue
					: (attached.getBounds().y < getBounds().y ? 0
							: getParent().getBounds().height
									- getBounds().height);
			event.width = 0;
			event.height = 0;
			event.doit = true;
			sendSelectionEvent(event);
		}

		if (!dragging)
			return;
		dragging = false;
		RECT rect = new RECT();
		OS.GetWindowRect(handle, rect);
		int width = rect.right - rect.left;
		int height = rect.bottom - rect.top;
		Event event = new Event();
		event.x = lastX;
		event.y = lastY;
		event.width = width;
		event.height = height;
		event.doit = true;
		drawBand(event.x, event.y, width, height);
		sendSelectionEvent(event);
		if (isDisposed())
			return;
		if (event.doit && (getStyle() & SWT.SMOOTH) != 0) {
			setBounds(event.x, event.y, width, height);
		}
	}

	/**
	 * Does the same toggle as a grip click and sends the same event, but it does nothing without
	 * an attached control and skips the view calls when no view is set.
	 */
	public void toggleAttached() {
		if (attached == null)
			return;
		else {
			attached.setVisible(!attached.isVisible());
			if( view != null){
				if (!attached.isVisible()) {
					view.closeView();
				} else {
					view.openView();
				}
			}
			// The sash position is recorded with or without a view, so reopening restores it.
			if (!attached.isVisible()) {
				lastValue = (getStyle() & SWT.HORIZONTAL) == 0 ? getBounds().x
						: getBounds().y;
			}
			Event event = new Event();
			event.x = attached.isVisible() ? lastValue
					: (attached.getBounds().x < getBounds().x ? 0
							: getParent().getBounds().width
									- getBounds().width);
			event.y = attached.isVisible() ? lastValue
					: (attached.getBounds().y < getBounds().y ? 0
							: getParent().getBounds().height
									- getBounds().height);
			event.width = 0;
			event.height = 0;
			event.doit = true;
			sendSelectionEvent(event);
		}

	}

	public void mouseMove(MouseEvent e) {
		if (!dragging)
			return;

		/* Compute the banding rectangle */
		POINT pt = new POINT();
		pt.x = (short) e.x;
		pt.y = (short) e.y;
		int hwndTrack = getParent().handle;
		OS.MapWindowPoints(handle, hwndTrack, pt, 1);
		RECT rect = new RECT();
		RECT clientRect = new RECT();
		OS.GetWindowRect(handle, rect);
		int width = rect.right - rect.left;
		int height = rect.bottom - rect.top;
		OS.GetClientRect(hwndTrack, clientRect);
		int newX = lastX, newY = lastY;
		// Only a VERTICAL divider moves along x; any other style moves along y. The position is
		// clamped to the parent's client area. For example, with areaWidth 800, width 3, startX 1
		// and pt.x 900, the result is min(899, 797) = 797, and pt.x -10 gives 0.
		if ((getStyle() & SWT.VERTICAL) != 0) {
			int areaWidth = clientRect.right - clientRect.left;
			newX = Math.min(Math.max(0, pt.x - startX), areaWidth - width);
		} else {
			int areaHeight = clientRect.bottom - clientRect.top;
			newY = Math.min(Math.max(0, pt.y - startY), areaHeight - height);
		}
		// Events are sent only when the clamped position actually changes.
		if (newX == lastX && newY == lastY)
			return;

		/* Erase the previous rectangle */
		drawBand(lastX, lastY, width, height);
		Event event = new Event();
		event.x = newX;
		event.y = newY;
		event.width = width;
		event.height = height;
		if ((getStyle() & SWT.SMOOTH) == 0)
			event.detail = SWT.DRAG;
		sendSelectionEvent(event);
		if (isDisposed())
			return;
		if (event.doit) {
			lastX = event.x;
			lastY = event.y;
		}

		/* Redraw the parent to remove the banding rectangle */
		if (OS.IsWinCE)
			OS.UpdateWindow(hwndTrack);
		else {
			int flags = OS.RDW_UPDATENOW | OS.RDW_ALLCHILDREN;
			OS.RedrawWindow(hwndTrack, null, 0, flags);
		}
		/* Draw the new rectangle */
		drawBand(lastX, lastY, width, height);
		if ((getStyle() & SWT.SMOOTH) != 0)
			setBounds(lastX, lastY, width, height);
	}

	public void mouseEnter(MouseEvent e) {
	}

	public void mouseExit(MouseEvent e) {
	}

	public void mouseHover(MouseEvent e) {
	}

	/**
	 * Null is ignored, and duplicates are kept, so a listener added twice is called twice.
	 */
	public void addSelectionListener(Listener listener) {
		if (listener == null)
			return;
		selectionListeners.add(listener);
	}

	/**
	 * The thin side defaults to 3 and the long side to 64, with twice the border added on each
	 * axis. The border is added to explicit hints as well.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		int border = this.getBorderWidth();

		int width = border * 2, height = border * 2;
		if ((getStyle() & SWT.HORIZONTAL) != 0) {
			width += DEFAULT_WIDTH;
			height += 3;
		} else {
			width += 3;
			height += DEFAULT_HEIGHT;
		}

		if (wHint != SWT.DEFAULT)
			width = wHint + (border * 2);
		if (hHint != SWT.DEFAULT)
			height = hHint + (border * 2);
		return new Point(width, height);
	}

	/* No banding rectangle is drawn. */
	void drawBand(int x, int y, int width, int height) {
	}

	public void removeSelectionListener(Listener listener) {
		if (listener == null)
			return;
		selectionListeners.remove(listener);
	}

	/**
	 * Resets doit to true before the listeners run, so any listener can veto by setting it false
	 * and callers read the outcome afterwards. A throwable from a listener is logged and skips the
	 * remaining listeners. The final layout re-centres the grip.
	 */
	private void sendSelectionEvent(Event e) {
		try {
			e.doit = true;
			e.widget = this;
			for (int i = 0; i < selectionListeners.size(); i++) {
				Listener listener = (Listener) selectionListeners.elementAt(i);
				listener.handleEvent(e);
			}
			layout();
		} catch (Throwable t) {
			LogUtil.logError(FaultAlarmApplication.class, "sendSelectionEvent()", t);
		}
	}

	/**
	 * The low word of lParam is the hit-test code. Inside the client area, the orientation's
	 * resize cursor is set and ONE is returned; otherwise ZERO is returned.
	 */
	LRESULT WM_SETCURSOR(int wParam, int lParam) {
		int hitTest = lParam & 0xFFFF;
		if (hitTest == 1/* OS.HTCLIENT */) {
			int hCursor = 0;
			if ((getStyle() & SWT.HORIZONTAL) != 0) {
				hCursor = OS.LoadCursor(0, OS.IDC_SIZENS);
			} else {
				hCursor = OS.LoadCursor(0, OS.IDC_SIZEWE);
			}
			OS.SetCursor(hCursor);
			return LRESULT.ONE;
		}
		return LRESULT.ZERO;
	}

	public void keyPressed(KeyEvent e) {

	}

	public void keyReleased(KeyEvent e) {
	}

	public void layout() 
	{
		layout(true);
	}

	/**
	 * Ignores flush. The grip is at least 30 pixels or one eighth of the divider on each axis, and
	 * it is centred. For example, a 3×400 divider gives a 30×50 grip at (-13, 175).
	 */
	public void layout(boolean flush) {
		Rectangle current = this.getBounds();
		int widthBtn = Math.max(30, current.width / 8);
		int heightBtn = Math.max(30, current.height / 8);
		int xBtn = (current.width - widthBtn) / 2;
		int yBtn = (current.height - heightBtn) / 2;
		closeBtn.setBounds(xBtn, yBtn, widthBtn, heightBtn);
		closeBtn.setVisible(true);
	}
}
