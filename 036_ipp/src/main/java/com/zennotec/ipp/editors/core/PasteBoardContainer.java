package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.ResourceManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Displays an iObject in a very thin, small image, used for drag and drop purposes only
 * 
 */
public class PasteBoardContainer extends Label implements PaintListener {

	private Vector<DragSource> dragSources = new Vector<DragSource>();

	/**
	 * Constructs a PasteBoardContainer to be drawn on the paste board and do drag and drop stuff
	 * 
	 * @param parent
	 *            the composite this will be drawn onto
	 * @param source
	 *            the object this will represent (not used)
	 */
	public PasteBoardContainer(Composite parent, IObject source) {
		super(parent, SWT.NONE);
		// One drag source covers the whole label, allows move, copy and link, and carries only
		// plain text.
		dragSources.add(new DragSource(this, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK));

		for (int i = 0; i < dragSources.size(); i++)
			dragSources.elementAt(i).setTransfer(new Transfer[] { TextTransfer.getInstance() });

		super.setText(" ");
	}

	/**
	 * This control paints itself only after some caller adds a paint listener, since the
	 * constructor registers none.
	 */
	public void addPaintListener(PaintListener liste) {
		super.addPaintListener(liste);
		super.addPaintListener(this);
	}

	public void setData(Object data) {
		super.setData(data);
	}

	public void addDragListener(DragSourceListener listener) {
		for (int i = 0; i < dragSources.size(); i++)
			dragSources.elementAt(i).addDragListener(listener);
	}

	public void paintControl(PaintEvent e) {
		// The box and name are drawn through this separate GC, which is disposed at the end, while
		// the fill bars below use the event's GC.
		GC gc = new GC(this);
		IObject data = (IObject) getData();
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));

		if (data instanceof IContainer) {
			gc.drawText(data.getName(), 95, 0, SWT.DRAW_TRANSPARENT);

			// shadow
			gc.setBackground(ColorHolder.shadowGAColor);
			gc.fillRectangle(2, 2, 91, 51);

			// background
			gc.setBackground(isApplication(data) ? ColorHolder.applicationBackgroundColor
					: ColorHolder.emptyContainerBackgroundColor);
			gc.fillRectangle(0, 0, 91, 51);

			// container shape
			gc.setBackground(isApplication(data) ? ColorHolder.applicationColor : ColorHolder.emptyContainerColor);
			gc.fillRectangle(10, 10, 71, 32);
			gc.drawRectangle(10, 10, 71, 32);

			// points
			int maxCount = 6;
			// Six bars 5 px apart, each 3 px tall, run from y 13 to 40. The colour switches to
			// filled at i == 6 - childCount, so the last childCount bars are filled. For example,
			// 2 children fill bars 4 and 5. With 0 children, or with more than six, no bar is
			// filled.
			int childCount = ((IContainer) data).getChildren().size();
			e.gc.setForeground(ColorHolder.emptyColor);
			int x = 67;
			int y = 13;
			for (int i = 0; i < maxCount; i++) {

				if ((maxCount - i - childCount) == 0)
					e.gc.setForeground(ColorHolder.filledColor);

				e.gc.drawLine(x, y + (5 * i), x + 11, y + (5 * i));
				e.gc.drawLine(x, y + (5 * i) + 1, x + 11, y + (5 * i) + 1);
				e.gc.drawLine(x, y + (5 * i) + 2, x + 11, y + (5 * i) + 2);
			}
		} else if (data instanceof IScreen || data instanceof IContainer
				|| (data instanceof IApplication && !(((IApplication) data).isCompact() && EditorArea.getActiveEditor() != "navigation.editor"))) {
			// The name starts at x 75, and 78 px of the control's width are kept back for the
			// screen shape.
			gc.drawText(shortenText(gc, data.getName(), this.getSize().x - 78), 75, 0, SWT.DRAW_TRANSPARENT);

			// shadow
			gc.setBackground(ColorHolder.shadowGAColor);
			gc.fillRectangle(2, 2, 71, 32);

			// screen shape
			gc.setBackground(isApplication(data) ? ColorHolder.applicationColor : ColorHolder.emptyPageColor);

			gc.fillRectangle(0, 0, 71, 32);
		} else {
			Image image = getImage(data);
			// The name sits 2 px right of the icon.
			gc.drawText("" + data.getName(), image.getImageData().width + 2, 0, SWT.DRAW_TRANSPARENT);
			gc.drawImage(image, 0, 0);
		}
		gc.dispose();
	}

	/**
	 * Shortens the text with a trailing "..." so that it fits into the given width
	 * 
	 * @param gc
	 *            the gc used to measure the text
	 * @param t
	 *            the text to shorten
	 * @param width
	 *            the available width
	 * @return the text, shortened if needed
	 */
	private String shortenText(GC gc, String t, int width) {
		if (t == null)
			return null;
		// A null text gives null. Text that already fits comes back unchanged.
		int w = gc.textExtent(t).x;
		if (w <= width) {
			return t;
		}

		int i, len = t.length();
		int l = gc.textExtent("...").x;

		// Characters are dropped from the end until the prefix plus "..." fits. If even an empty
		// prefix does not fit, only "..." is returned.
		for (i = len - 1; i >= 0; i--) {
			if (gc.textExtent(t.substring(0, i)).x + l <= width) {
				break;
			}
		}
		return t.substring(0, Math.max(i, 0)) + "...";
	}

	/**
	 * Returns the library icon of the object
	 * 
	 * @param obj
	 *            the object
	 * @return the icon image
	 */
	private Image getImage(IObject obj) {
		return ResourceManager.getImage("" + obj.getIppProperty("com.zennotec.ipp.objects.operations.libicon"), null);
	}

	/**
	 * This is true for an APPLICATION-type object or for a container that has a group.
	 */
	boolean isApplication(IObject obj) {
		if (obj.getType() == IObject.Type.APPLICATION)
			return true;

		if (obj instanceof IContainer && ((IContainer) obj).getGroup() != null)
			return true;

		return false;
	}

	/**
	 * Left empty so SWT allows Label to be subclassed.
	 */
	public void checkSubclass() {
	}

}
