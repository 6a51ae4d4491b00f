package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.editors.core.screen.ObjectTreeItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * One group of the logic editor's palette: a title, then a row with icon and name for each element
 * class. A row is dragged onto the worksheet; while it is dragged, dragObject holds its class.
 */
public class ObjectTreeItemE extends ObjectTreeItem implements DragSourceListener {

	/** The element class being dragged from the palette, null when none. */
	public static Object dragObject = null;

	private List<Image> icons;
	private List<Class<?>> classes;
	private String title;
	private DragSource dragSource;

	/**
	 * The lists are copied, so the caller may reuse them for the next group.
	 */
	public ObjectTreeItemE(Composite parent, Color color, IObject app, boolean singleRow, List<Image> icons,
			List<Class<?>> classes, String title) {
		super(parent, color, app, singleRow);
		this.icons = new ArrayList<Image>(icons);
		this.classes = new ArrayList<Class<?>>(classes);
		this.title = title;
		dragSource = new DragSource(content, DND.DROP_COPY | DND.DROP_MOVE);
		dragSource.setTransfer(new Transfer[] { TemplateTransfer.getInstance() });
		dragSource.addDragListener(this);
		initInnerComposite();
	}

	/**
	 * Skipped while the classes are not yet known (during the superclass constructor).
	 */
	protected void initInnerComposite() {
		if (classes != null) {
			super.initInnerComposite();
		}
	}

	/**
	 * The title row, then one row per element class, named as in the function list.
	 */
	protected void generateTree(IObject obj, List<DataPointDescriptor> descriptors, String parent) {
		items.clear();
		items.add(new GAData(null, -1, title, null, -1));
		for (int i = 0; i < classes.size(); i++) {
			String name = Constants.FUNCTION_NAME.get(classes.get(i).getName());
			items.add(new GAData(icons.get(i), 0, name == null ? classes.get(i).getSimpleName() : name, null, i));
		}
	}

	public void mouseDown(MouseEvent e) {
		if (e.button == 1) {
			super.mouseDown(e);
		}
	}

	public void dragEnter(DropTargetEvent event) {
		event.detail = DND.DROP_NONE;
	}

	public void dragOver(DropTargetEvent event) {
		event.detail = DND.DROP_NONE;
	}

	public void dropAccept(DropTargetEvent event) {
		event.detail = DND.DROP_NONE;
	}

	public void drop(DropTargetEvent event) {
		event.detail = DND.DROP_NONE;
	}

	public void dragStart(DragSourceEvent event) {
		Point p = new Point(event.x, event.y);
		int row = p.y / height;
		if (row < 0 || row >= items.size() || items.get(row).getIndex() < 0) {
			event.doit = false;
			return;
		}
		dragObject = classes.get(items.get(row).getIndex());
		TemplateTransfer.getInstance().setTemplate(dragObject);
	}

	public void dragSetData(DragSourceEvent event) {
		event.data = dragObject;
	}

	public void dragFinished(DragSourceEvent event) {
		TemplateTransfer.getInstance().setTemplate(null);
		dragObject = null;
	}

	public Point computeSize() {
		return computeSize(SWT.DEFAULT, SWT.DEFAULT);
	}

	public void dispose() {
		if (dragSource != null && !dragSource.isDisposed()) {
			dragSource.dispose();
		}
		super.dispose();
	}
}
