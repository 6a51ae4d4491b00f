/*
 * Works as an SWT splitter built from three labels in a one-column grid. Dragging either outer
 * strip runs the mouseDown, mouseMove and mouseUp sequence, with each position reported to
 * selection listeners as an Event. Listeners may clear doit to veto a position. With SMOOTH style
 * the sash also moves itself; otherwise only the listeners act on the event. Releasing on the
 * middle grip hides or shows the attached control, tells the IView, and sends a jump-to-position
 * event. mouseUp calls the view directly, so setView must come before the grip is used with an
 * attached control.
 */
package com.zennotec.ipp.impl.core;

import com.zennotec.ipp.core.IView;
import com.zennotec.ipp.core.resources.ResourceManager;

import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Sash made of a grip label between two 6-pixel strips. Dragging the strips moves the sash, and
 * releasing on the grip toggles the attached control.
 */
public class CustomSash extends Composite implements MouseListener, MouseMoveListener, MouseTrackListener {
	/**
	 * Sets the preferred length along the sash in computeSize; across the sash the size is 3
	 * pixels plus the border.
	 */
	static final int DEFAULT_WIDTH = 64;
	static final int DEFAULT_HEIGHT = 64;
	Vector<Listener> selectionListeners = new Vector<Listener>();
	/**
	 * Holds the grip label. Its only listener is a mouse listener, so it can toggle the attached
	 * control but never starts a drag.
	 */
	Control closeBtn;

	/**
	 * While this is null, grip releases do nothing and toggleAttached returns at once.
	 */
	Control attached = null;
	private IView view;

	/**
	 * Both cursors are released when the sash is disposed.
	 */
	private Cursor sizensCursor = new Cursor(getDisplay(), SWT.CURSOR_SIZENS);
	private Cursor sizeweCursor = new Cursor(getDisplay(), SWT.CURSOR_SIZEWE);
	private Label downLabel;
	private Label upLabel;
	/**
	 * Holds the grip's layout data; layout(boolean) rewrites its heightHint on every pass.
	 */
	private GridData gd;
	
	

	public CustomSash(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		
		// Creation order fixes the grid order: upper strip, grip, lower strip.
		upLabel = new Label(this, SWT.NONE);
		closeBtn = new Label(this, SWT.NONE);
		((Label)closeBtn).addMouseListener(this);
		closeBtn.update();

		downLabel = new Label(this, SWT.NONE);
		GridData gdUp = new GridData(GridData.FILL_VERTICAL);
		gdUp.widthHint = 6;
		gdUp.minimumWidth = 6;
		upLabel.setLayoutData(gdUp);
		GridData gdDown = new GridData(GridData.FILL_VERTICAL);
		gdDown.widthHint = 6;
		gdDown.minimumWidth = 6;
		downLabel.setLayoutData(gdDown);
		// GridData(6, 30) is a 6 by 30 hint; the height is later replaced from the sash height in
		// layout(boolean).
		gd = new GridData(6, 30);
		gd.widthHint = 6;
		gd.minimumWidth = 6;
		gd.minimumHeight = 30;

		closeBtn.setLayoutData(gd);

		upLabel.addMouseListener(this);
		upLabel.addMouseMoveListener(this);
		downLabel.addMouseListener(this);
		downLabel.addMouseMoveListener(this);

	
		// This listener forwards to mouseMove, which acts only while a drag is in progress.
		upLabel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				mouseMove(e.x, e.y);
			}
		});

		// The overridden layout reads gd, so it is called only after gd exists.
		super.layout(true);
		layout(true);


		// A HORIZONTAL sash moves up and down, so it gets the north-south cursor; any other sash
		// gets the east-west one.
		if ((getStyle() & SWT.HORIZONTAL) != 0) {
			setCursor(sizensCursor);
			closeBtn.setCursor(sizensCursor);
		} else {
			setCursor(sizeweCursor);
			closeBtn.setCursor(sizeweCursor);
		}

		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				sizensCursor.dispose();
				sizeweCursor.dispose();
			}
		});
	}

	public void setView(IView view) {
		this.view = view;
	}

	/**
	 * @param vertical
	 *            true for the vertical grip image, false for the horizontal one
	 */
	public void setCloseBtnImage(boolean vertical) {
		if (vertical)
			closeBtn.setBackgroundImage(ResourceManager.getImage(("IP_WIN_grip.png"), null));
		else
			closeBtn.setBackgroundImage(ResourceManager.getImage(("IP_WIN_grip1.png"), null));
		closeBtn.update();
	}

	/**
	 * Sets the control that is associated with the receiver.
	 * 
	 * @param attached
	 */
	public void setAttachedControl(Control attached) {
		this.attached = attached;

	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Relaying out after a bounds change recomputes the grip height from the new height.
		layout();

	}

	@Override
	public void setBounds(Rectangle rect) {
		super.setBounds(rect);
		layout();
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		mouseDown(e.x, e.y, e.getSource());

	}

	/**
	 * Starts a drag only for events from the sash or its two strips, and only when the attached
	 * control is absent or visible. The grab offset is the pointer minus the sash origin, both in
	 * display coordinates; a press 3 pixels into a sash gives startX 3. Listeners then get an
	 * event with the current bounds, and dragging begins only if they leave doit true.
	 */
	public void mouseDown(int x, int y, Object src) {
		if (src != this && src != upLabel && src != downLabel)
			return; // not our source
		setFocus();
		if (attached != null && !attached.isVisible()) // sanity check
			return;
		Composite track = getParent();
		Point pt = getDisplay().map(this, null, x, y);
		Rectangle rect = getBounds();
		Point origin = track.toDisplay(rect.x, rect.y);
		startX = pt.x - origin.x;
		startY = pt.y - origin.y;

		lastX = rect.x;
		lastY = rect.y;
		int width = rect.width, height = rect.height;

		Event event = new Event();
		event.x = lastX;
		event.y = lastY;
		event.width = width;
		event.height = height;
		event.doit = true;
		if ((getStyle() & SWT.SMOOTH) == 0)
			event.detail = SWT.DRAG;
		sendSelectionEvent(event);
		// A listener may have disposed the sash during the event.
		if (isDisposed())
			return;

		if (event.doit) {
			dragging = true;
			lastX = event.x;
			lastY = event.y;
			if (isDisposed())
				return;
			track.update();
			drawBand(event.x, event.y, width, height);

			if ((getStyle() & SWT.SMOOTH) != 0)
				setBounds(event.x, event.y, width, height);
		}
	}

	/**
	 * Holds the sash position saved when the attached control is hidden, used as the target when
	 * it is shown again.
	 */
	int lastValue = 0;
	boolean dragging;
	int startX;
	int startY;
	int lastX;
	int lastY;
	static final int INCREMENT = 1;
	static final int PAGE_INCREMENT = 9;

	/**
	 * A release from any source other than the sash or its strips comes from the grip. Hiding
	 * saves the current x for a vertical sash, or y for a horizontal one. Showing a vertical sash,
	 * when the attached control's x is positive and lastValue is more than 6 past it, moves
	 * lastValue to that x minus 194. For example, x 300 and lastValue 400 give 94 > 0, so
	 * lastValue becomes 106.
	 */
	public void mouseUp(MouseEvent e) {
		if (e.getSource() != this && e.getSource() != upLabel && e.getSource() != downLabel && attached != null) {
			attached.setVisible(!attached.isVisible());
			if (!attached.isVisible()) {
				view.closeView();
				lastValue = (getStyle() & SWT.HORIZONTAL) == 0 ? getBounds().x : getBounds().y;
			} else {
				view.openView();
				if (((getStyle() & SWT.VERTICAL) != 0) && attached.getBounds().x > 0) {
					if (((lastValue - attached.getBounds().x) - 6) > 0) {
						lastValue = attached.getBounds().x - 194;
					}

				}
			}
			Event event = new Event();
			// When shown, both coordinates jump to lastValue. When hidden, the sash goes to 0 if
			// the attached control lies before it, otherwise to the far edge: a parent 800 wide
			// and a sash 18 wide give 782.
			event.x = attached.isVisible() ? lastValue : attached.getBounds().x < getBounds().x ? 0 : getParent()
					.getBounds().width - getBounds().width;
			event.y = attached.isVisible() ? lastValue : attached.getBounds().y < getBounds().y ? 0 : getParent()
					.getBounds().height - getBounds().height;
			event.width = 0;
			event.height = 0;
			event.doit = true;
			sendSelectionEvent(event);

		}
		// After a drag, one final event reports the last position, and a SMOOTH sash moves there
		// if the listeners leave doit true.
		if (!dragging)
			return;
		dragging = false;
		Rectangle rect = getBounds();
		int width = rect.width, height = rect.height;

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
	 * Tells if the attached control (if any) is visible.
	 * 
	 * @return true if the attached control exists and is visible.
	 */
	public boolean isExpanded() {
		return attached != null && attached.isVisible();
	}

	/**
	 * Expand or hide the associated control.
	 */
	public void toggleAttached() {
		// Like the grip release, but skips the view when it is null and keeps lastValue on reopen.
		// Before the sash is laid out it has no position to remember for the reopening, so it
		// stays as it is.
		if (attached == null || getBounds().width == 0)
			return;

		attached.setVisible(!attached.isVisible());
		if (view != null)
			if (!attached.isVisible()) {
				view.closeView();
			} else
				view.openView();
		// The sash position is recorded with or without a view, so reopening restores it.
		if (!attached.isVisible())
			lastValue = (getStyle() & SWT.HORIZONTAL) == 0 ? getBounds().x : getBounds().y;

		// Builds the same jump event as the grip release in mouseUp.
		Event event = new Event();
		event.x = attached.isVisible() ? lastValue : attached.getBounds().x < getBounds().x ? 0 : getParent()
				.getBounds().width - getBounds().width;
		event.y = attached.isVisible() ? lastValue : attached.getBounds().y < getBounds().y ? 0 : getParent()
				.getBounds().height - getBounds().height;
		event.width = 0;
		event.height = 0;
		event.doit = true;
		sendSelectionEvent(event);

	}

	public void mouseMove(MouseEvent e) {
		mouseMove(e.x, e.y);
	}

	/**
	 * The new origin is the pointer in parent coordinates minus the grab offset, clamped to
	 * between 0 and the client size minus the sash size on the moving axis. With client width 800,
	 * sash width 18 and startX 3, a pointer at 50 gives 47 and one at 900 gives 782. An unchanged
	 * position sends no event, and a veto keeps the previous lastX and lastY.
	 */
	public void mouseMove(int x, int y) {
		if (!dragging)
			return;
		Composite track = getParent();
		Point pt = getDisplay().map(this, track, x, y);
		Rectangle rect = getBounds(), clientRect = track.getClientArea();
		int width = rect.width, height = rect.height;
		int newX = lastX, newY = lastY;
		if ((getStyle() & SWT.VERTICAL) != 0) {
			int clientWidth = clientRect.width;
			newX = Math.min(Math.max(0, pt.x - startX), clientWidth - width);
		} else {
			int clientHeight = clientRect.height;
			newY = Math.min(Math.max(0, pt.y - startY), clientHeight - height);
		}
		if (newX == lastX && newY == lastY)
			return;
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
		track.update();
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
	 * Null is ignored, but duplicates are kept, and each copy is notified.
	 */
	public void addSelectionListener(Listener listener) {
		if (listener == null)
			return;
		selectionListeners.add(listener);
	}

	/**
	 * A hint replaces the computed size on its axis, but the border is still added. A horizontal
	 * sash with border 1 and no hints gives 66 by 5.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		int border = getBorderWidth();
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

	void drawBand(int x, int y, int width, int height) {
	}

	public void removeSelectionListener(Listener listener) {
		if (listener == null)
			return;
		selectionListeners.remove(listener);
	}

	/**
	 * doit is forced to true before the listeners run, so a caller's earlier value is lost and
	 * only a listener can clear it. If a listener throws, the error is logged and the remaining
	 * listeners miss that event.
	 */
	private void sendSelectionEvent(Event e) {
		try {
			e.doit = true;
			e.widget = this;
			for (int i = 0; i < selectionListeners.size(); i++)
				selectionListeners.elementAt(i).handleEvent(e);
			layout();
		} catch (Throwable t) {
			Activator.log(IStatus.ERROR, CustomSash.this.getClass().getName()
					+ " dispatchEvent(): error sending selection event: " + e, t);
		}
	}

	/**
	 * Instructs the receiver to recursively lay out its contents.
	 * <p>
	 * This method is a convenience for <code>layout(true)</code>.
	 * </p>
	 * 
	 * @see #layout(boolean)
	 */
	@Override
	public void layout() {
		layout(true);
	}

	/**
	 * Sizes the grip to an eighth of the sash height (at least 30 pixels) and lays out the
	 * contents. The argument is ignored; the layout is always recursive.
	 * 
	 * @param changed
	 *            ignored
	 */
	@Override
	public void layout(boolean changed) {
		Rectangle current = getBounds();
		// The grip height is an eighth of the sash height, at least 30: a height of 400 gives 50,
		// and 160 gives 30.
		int height = Math.max(30, current.height / 8);
		gd.heightHint = height;
		super.layout(true);

		closeBtn.setVisible(true);
		super.layout(true);

	}

	@Override
	public Point computeSize(int hint, int hint2) {
		Point size = super.computeSize(hint, hint2);
		System.out.println("CustomSash.computeSize() " + size);
		return size;
	}

	@Override
	public Point getSize() {
		return super.getSize();
	}

	@Override
	public Rectangle getBounds() {
		return super.getBounds();
	}

	@Override
	public void setCapture(boolean capture) {
		super.setCapture(capture);

	}

}
