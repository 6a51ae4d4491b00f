package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.ObjectsRegistry;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The pasteboard strip above the editor: shows the objects moved to the pasteboard of the active
 * editor (the Vector given with setData) as PasteBoardContainers. An object is dragged from here
 * back into the editor; once it has a parent again it leaves the pasteboard.
 */
public class ScratchArea extends Composite implements DragSourceListener, PaintListener {

	private Vector<IObject> objects = new Vector<IObject>();

	private PasteBoardContainer dragged;

	public ScratchArea(Composite parent) {
		super(parent, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.wrap = false;
		layout.marginTop = 2;
		layout.marginBottom = 0;
		setLayout(layout);
	}

	/**
	 * Shows the given pasteboard (a Vector of IObjects).
	 */
	@SuppressWarnings("unchecked")
	public void setData(Object data) {
		super.setData(data);
		objects = data instanceof Vector ? (Vector<IObject>) data : new Vector<IObject>();
		for (Control c : getChildren()) {
			c.dispose();
		}
		for (IObject obj : objects) {
			createContainer(obj);
		}
		layout(true, true);
	}

	/**
	 * Puts the object on the pasteboard.
	 */
	public void add(IObject obj) {
		if (!objects.contains(obj)) {
			objects.add(obj);
		}
		createContainer(obj);
		layout(true, true);
		getParent().layout(true);
	}

	private void createContainer(IObject obj) {
		PasteBoardContainer container = new PasteBoardContainer(this, obj);
		container.setData(obj);
		container.setLayoutData(new RowData(160, 53));
		container.addPaintListener(this);
		container.addDragListener(this);
	}

	/**
	 * The containers paint themselves.
	 */
	public void paintControl(PaintEvent e) {
	}

	public void dragStart(DragSourceEvent event) {
		dragged = (PasteBoardContainer) ((DragSource) event.widget).getControl();
		ObjectsRegistry.setCurrentDragSource(dragged.getData(), ObjectsRegistry.DRAG_COMPONENT_SCRATCH_AREA);
	}

	public void dragSetData(DragSourceEvent event) {
		event.data = ((IObject) dragged.getData()).getName();
	}

	/**
	 * An object that was placed in the editor has a parent again and leaves the pasteboard.
	 */
	public void dragFinished(DragSourceEvent event) {
		IObject obj = (IObject) dragged.getData();
		if (obj.getParent() != null) {
			objects.remove(obj);
			dragged.dispose();
			layout(true, true);
		}
		dragged = null;
		ObjectsRegistry.setCurrentDragSource(null, ObjectsRegistry.DRAG_COMPONENT_NONE);
	}
}
