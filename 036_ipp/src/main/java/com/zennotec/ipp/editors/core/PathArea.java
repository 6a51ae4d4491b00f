/*
 * Shows the path from the project or a root object down to the current object as a row of names
 * separated by ">" characters. setPath builds the array of path objects, moves the change
 * listeners onto them and repaints. paintControl draws each name and records its hit rectangle in
 * areas, which mouseDown, mouseUp and the keyboard methods then read, so clicks depend on a prior
 * paint. Every entry but the last is underlined and opens an editor when clicked, and the
 * "focused_item" data value holds the keyboard-selected index, with -1 meaning none.
 */
package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.KeyboardNavigationCustomizer;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.resources.FontsHolder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

/**
 * Manage the panel paths
 * 
 */
public class PathArea extends Canvas implements MouseListener, PaintListener, DisposeListener, IObjectListener,
		KeyboardNavigationCustomizer, FocusListener {

	/**
	 * Path entries, outermost first and the current object last; areas holds one hit rectangle per
	 * entry at the same index, filled during painting.
	 */
	Object[] objects;
	Rectangle[] areas;

	/**
	 * Shared by every instance and created once, by the first constructor call.
	 */
	static Font pathFont = null;
	static Font pathFontUnderline = null;
	String[] current;
	private Project project;

	/**
	 * Initialize an instance of the PathArea
	 * 
	 * @param parent
	 */
	public PathArea(Composite parent) {
		super(parent, SWT.NONE);
		objects = null;
		areas = null;

		if (pathFont == null) {
			pathFont = FontsHolder.ARIAL_9_BOLD;
			FontData fd = new FontData("Arial", 9, SWT.BOLD);

			// FontData carries no portable underline; paintControl draws the line under the text.
			pathFontUnderline = new Font(getDisplay(), fd);
		}

		addMouseListener(this);
		addFocusListener(this);
		addDisposeListener(this);
		// Keyboard navigation reads these data keys; focused_item starts at -1 so no entry shows
		// the dotted focus box.
		setData("kb_customizer", this);
		setData("focused_item", Integer.valueOf(-1));

		ActionRegistry.setNavigatedComponent(this, 3, 1);
		// The project is listened to as well, so its changes repaint the path; widgetDisposed
		// removes this listener.
		project = Project.getActiveProject();
		project.addIObjectChangeListener(this);
	}

	/**
	 * Each call also registers this canvas as its own painter, so the path is drawn alongside
	 * whatever the caller paints.
	 */
	public void addPaintListener(PaintListener listener) {
		super.addPaintListener(listener);
		super.addPaintListener(this);
	}

	/**
	 * Sets the current container path
	 * 
	 * 
	 * @param child
	 *            the last object of the path
	 */
	public void setPath(IObject child) {
		int count = 0;
		IObject tmp = child;

		// no object: the path only shows the active project
		if (child == null) {
			Object[] pathObjects = new Object[1];
			pathObjects[0] = Project.getActiveProject();
			setPath(pathObjects);
			return;
		}

		// A cross-referenced object is shown alone rather than with its parents.
		if (child.isCrossReference()) {
			Object[] pathObjects = new Object[1];
			pathObjects[0] = child;
			setPath(pathObjects);
			return;
		}

		// First pass counts ancestors, skipping any object named crossReferencePanel; bahGo
		// records that one was met.
		boolean bahGo = false;
		while (tmp != null) {
			if (!tmp.getName().equals("crossReferencePanel"))
				count++;
			else
				bahGo = true;
			tmp = tmp.getParent();
		}

		// this is in case we hit the cross reference panel and recalculate 
		// counters for showing path correctly
		int takvoz = (bahGo ? 1 : 0);

		// Second pass walks the same chain, filling from the end; while the skipped panel is still
		// above, takvoz shifts indices down by one. For child, A, crossReferencePanel, B the loop
		// runs 4 times, placing child at 2 and A at 1, then clears takvoz and puts B at 0, giving
		// [B, A, child].
		Object[] pathObjects = new Object[count];
		tmp = child;
		count = (bahGo ? count + 1 : count);
		for (int i = 0; i < count; i++) {
			if (!tmp.getName().equals("crossReferencePanel"))
				pathObjects[count - i - 1 - takvoz] = tmp;
			else
				takvoz = 0;
			tmp = tmp.getParent();
		}

		setPath(pathObjects);
	}

	/**
	 * Sets the current container path
	 * 
	 * 
	 * @param path
	 *            Path of the container
	 */
	public void setPath(Object[] path) {
		if (path == null)
			return;

		// Listeners move from the old path to the new one so only displayed objects trigger
		// repaints.
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				((IObject) objects[i]).removeIObjectChangeListener(this);
			}
		}

		objects = path;
		// Rectangles stay null until the next paint.
		areas = new Rectangle[path.length];

		for (int i = 0; i < objects.length; i++) {
			((IObject) objects[i]).addIObjectChangeListener(this);
		}

		redraw();
		update();
	}

	private String getName(Object object) {
		if (object instanceof Project)
			return ((Project) object).getName();
		else
			return ((IObject) object).getName();
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		forceFocus();

		// Only link entries are checked, by horizontal position alone; a hit marks that entry as
		// keyboard focused and the redraw toggle repaints the focus box.
		for (int i = 0; i < areas.length - 1; i++) {
			if (areas[i].x <= e.x && (areas[i].x + areas[i].width) >= e.x) {
				setData("focused_item", Integer.valueOf(i));
				setRedraw(false);
				setRedraw(true);
				break;
			}
			if (i == objects.length - 1)
				return;

		}
	}

	public void mouseUp(MouseEvent e) {
		for (int i = 0; i < areas.length; i++) {
			if (areas[i].contains(e.x, e.y)) {
				Object data = objects[i];
				// The last entry is the current object, so clicking it does nothing.
				if (i == objects.length - 1)
					return;

				// The entry type picks the editor: a project opens the panels editor, a panel the
				// navigation editor on itself, a container with a parent the navigation editor on
				// that parent, and a screen the page editor.
				if (data instanceof Project) {
					EditorArea.setActiveEditor("panels.editor", (Project) data);
				}
				if (data instanceof IPanel) {
					EditorArea.setActiveEditor("navigation.editor", (IObject) data);
				}
				if (data instanceof IContainer && ((IObject) data).getParent() != null) {
					EditorArea.setActiveEditor("navigation.editor", ((IObject) data).getParent());
				}
				if (data instanceof IScreen) {
					EditorArea.setActiveEditor("page.editor", (IObject) data);
				}
				break;
			}
		}
	}

	public void paintControl(PaintEvent e) {
		if (objects == null)
			return;

		int y;
		int x = 0;
		int item = ((Integer) getData("focused_item")).intValue();
		Point extent = null;

		GC gc = e.gc;
		gc.setFont(pathFontUnderline);
		// The text top is placed so that the text ends 23 pixels down, whatever the font height.
		y = 23 - e.gc.getFontMetrics().getHeight();

		for (int i = 0; i < objects.length - 1; i++) {
			gc.setFont(pathFontUnderline);
			String name = getName(objects[i]);

			gc.drawText(name, x, y, SWT.DRAW_TRANSPARENT);
			// The underline sits one pixel below the baseline and spans the measured text width.
			int underline = y + gc.getFontMetrics().getAscent() + 1;
			gc.drawLine(x, underline, x + gc.textExtent(name).x - 1, underline);

			if (item == i) {
				int style = gc.getLineStyle();
				Point extent2 = gc.textExtent(name, SWT.DRAW_TRANSPARENT);
				gc.setLineStyle(SWT.LINE_DOT);
				gc.drawRectangle(x, y, extent2.x, extent2.y);
				gc.setLineStyle(style);
			}

			// Each link advances x by its width plus 4, then the separator by its width plus 4; a
			// 50-pixel name at x 0 puts ">" at 54.
			extent = gc.textExtent(name);
			areas[i] = new Rectangle(x, y, extent.x, extent.y);
			x = x + 4 + extent.x;
			gc.setFont(pathFont);
			gc.drawText(">", x, y, SWT.DRAW_TRANSPARENT);
			extent = gc.textExtent(">");
			x = x + 4 + extent.x;
		}

		// The last entry is drawn in the plain font with no underline or separator.
		gc.setFont(pathFont);
		String name = getName(objects[objects.length - 1]);

		gc.drawText(name, x, y, SWT.DRAW_TRANSPARENT);
		extent = gc.textExtent(name);
		areas[objects.length - 1] = new Rectangle(x, y, extent.x, extent.y);
	}

	/**
	 * Any change of a watched object repaints the whole path.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		if (objects != null) {
			redraw();
			update();
		}
	}

	public void widgetDisposed(DisposeEvent e) {
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				((IObject) objects[i]).removeIObjectChangeListener(this);
			}
		}
		if (project != null)
			project.removeIObjectChangeListener(this);
		// Nulling the arrays makes later paints and change events do nothing.
		objects = null;
		areas = null;
		current = null;
	}

	/**
	 * Left or Shift+Tab moves focus one entry back, Right or Tab one forward, with no bounds check
	 * here; next decides beforehand whether the move stays inside this canvas.
	 */
	public void focusNext(int code) {
		int item = ((Integer) getData("focused_item")).intValue();
		forceFocus();
		if (code == SWT.ARROW_LEFT || code == SWT.SHIFT + SWT.TAB)
			setData("focused_item", Integer.valueOf(item - 1));
		if (code == SWT.ARROW_RIGHT || code == SWT.TAB)
			setData("focused_item", Integer.valueOf(item + 1));
		setRedraw(false);
		setRedraw(true);
	}

	/**
	 * Returns null when the move would leave the link entries, past index 0 on the left or
	 * objects.length - 2 on the right, and then clears the focus index; otherwise returns this
	 * canvas.
	 */
	public Widget next(int code) {
		int item = ((Integer) getData("focused_item")).intValue();
		Widget result = null;
		if (code == SWT.ARROW_LEFT || code == SWT.SHIFT + SWT.TAB) {
			if (item <= 0)
				result = null;
			else
				result = this;
		}
		if (code == SWT.ARROW_RIGHT || code == SWT.TAB) {
			if (item >= objects.length - 2)
				result = null;
			else
				result = this;
		}
		if (result == null)
			setData("focused_item", Integer.valueOf(-1));

		return result;
	}

	public void update(MouseEvent e) {

	}

	public void focusGained(FocusEvent e) {
		setData("focused_item", Integer.valueOf(-1));
		setRedraw(false);
		setRedraw(true);
	}

	/**
	 * Skips the request when this canvas already holds focus.
	 */
	public boolean forceFocus() {
		if (isFocusControl())
			return true;
		else
			return super.forceFocus();
	}

	public void focusLost(FocusEvent e) {
		setData("focused_item", Integer.valueOf(-1));
		setRedraw(false);
		setRedraw(true);
	}

	/**
	 * Focus enters at the first link or at the last one, areas.length - 2, since the final entry
	 * is not a link.
	 */
	public void focusedEnd(boolean first) {
		setData("focused_item", Integer.valueOf(first ? 0 : areas.length - 2));
		setRedraw(false);
		setRedraw(true);
	}
}
