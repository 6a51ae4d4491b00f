/*
 * Shows one operation's icon in the library and lets the user drag it, open its context menu and
 * see a pressed frame. The composite and its icon label are both drag sources offering text
 * transfer, and paint and mouse listeners added to the container also go to the label. setData
 * registers the container as change listener on the IObject it is given. processData then stores
 * that object and hands it to the ActionsFactory, which fills the context menu each time it opens.
 */
package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.objects.base.actions.ActionsFactory;

import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

public class OperationContainer extends Composite implements PaintListener, IObjectListener, IMenuListener {
	
	/**
	 * Only assigned by setMouseDown, which does not redraw; the caller must trigger a repaint for
	 * the frame to appear or vanish.
	 */
	boolean isMouseDown = false;

	Label iconLabel;
	IObject operationObject = null;
	
	/**
	 * Holds two entries: the container first, then the icon label.
	 */
	Vector<DragSource> dragSources = new Vector<DragSource>();
	
	ActionsFactory actionsFactory;
	private Menu fContextMenu;

    private MenuManager menuMgr;

	public OperationContainer(Composite parent, Image iconImg) {
		super(parent, SWT.NONE);

		setBackground(ColorHolder.operationContainerBackgroundColor);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 0;
		layout.verticalSpacing = 0;
		
		GridData data = new GridData();
		data.horizontalAlignment = SWT.BEGINNING;
		data.verticalAlignment = SWT.CENTER;
		data.grabExcessHorizontalSpace = true;
		
		//create drag source on this composite
		dragSources.add(new DragSource(this,
				DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK));

		setLayout(layout);
		setLayoutData(data);
		
		iconLabel = new Label(this, SWT.NONE);
		iconLabel.setImage(iconImg);
		
		GridData iconData = new GridData();
		iconData.horizontalAlignment = SWT.CENTER;
		iconData.verticalAlignment = SWT.CENTER;
		iconData.grabExcessHorizontalSpace = true;

		//create drag source on the control element
		dragSources.add(new DragSource(iconLabel, DND.DROP_COPY
				| DND.DROP_MOVE | DND.DROP_LINK));
		
		iconLabel.setLayoutData(iconData);		
		
		// Must come after iconLabel is created, because the override below also registers the
		// listener on the label.
		addPaintListener(this);
		
		for (int i = 0; i < dragSources.size(); i++) {
		    DragSource dragSource = dragSources.elementAt(i);
		    
		    // define drag transfer data type
		    dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		}
		
		actionsFactory = new ActionsFactory(this);
        
        menuMgr = new MenuManager("ElementsPopupMenu");
        // Items are removed before each showing, so menuAboutToShow rebuilds them from the current
        // operation every time.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(this);

		fContextMenu = menuMgr.createContextMenu(parent);
        setMenu(fContextMenu);
        iconLabel.setMenu(fContextMenu);
        // Also runs when a parent is disposed, which does not call dispose() here. The menu
        // belongs to the parent, so it is disposed with this container.
        addDisposeListener(e -> {
            if (getData() instanceof IObject)
                ((IObject)getData()).removeIObjectChangeListener(this);
            menuMgr.dispose();
        });
	}
	
	/**
	 * The same listener goes to both drag sources, so dragging the frame or the icon behaves
	 * alike.
	 */
	public void addDragListener(DragSourceListener listener) {
		for (int i = 0; i < dragSources.size(); i++) {
		    DragSource dragSource = dragSources.elementAt(i);
		    
		    dragSource.addDragListener(listener);
		}
	}

	/**
	 * The listener moves from the old IObject to the new one, so only the current data sends
	 * change events. Null or non-IObject data leaves operationObject as it was, since processData
	 * returns on null and is not called for other types.
	 */
	@Override
	public void setData(Object data) {
		Object oldData = getData();
		if (oldData instanceof IObject)
			((IObject)oldData).removeIObjectChangeListener(this);
		super.setData(data);
		
		if (data instanceof IObject) {
			IObject obj = (IObject)data;
			obj.addIObjectChangeListener(this);
			processData(obj);
		}
		
		if (data == null)
			processData((IObject)data);
	}
	
	@Override
	public void addPaintListener(PaintListener listener) {
		super.addPaintListener(listener);
		iconLabel.addPaintListener(listener);
	}
	
	@Override
	public void addMouseListener(MouseListener listener) {
		super.addMouseListener(listener);
		iconLabel.addMouseListener(listener);		
	}
	
	private void processData(IObject data) {
		if(data == null) {
			return;
		}

		// save the operation object
		operationObject = data;
		actionsFactory.setIObject(operationObject);
	}

	public IObject getOperationObject() {
		return operationObject;
	}

	/**
	 * Re-reads getData instead of using the event, and does nothing once the widget is disposed.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		
		if (!isDisposed())
			processData((IObject)getData());
	}

	public void setMouseDown(boolean isMouseDown) {
		this.isMouseDown = isMouseDown;
	}

	/**
	 * Draws three nested rectangles sized from the icon label, two in the focus color and the
	 * inner one in the empty color, then restores the foreground. For the container's own event
	 * the frame is shifted to the label's x; for the label's event it starts at 0. Example: label
	 * bounds x=10, 40 by 30 give (10,0,39,29), (11,1,37,27) and (12,2,35,25). Any Throwable is
	 * logged to the plug-in log rather than escaping the paint.
	 */
	public void paintControl(PaintEvent e) {
		try {
		if (isMouseDown) {
			Color tmp = e.gc.getForeground();
			e.gc.setForeground(ColorHolder.focusOutsideColor);
			Rectangle bounds = iconLabel.getBounds();
			
			int x = 0;
			if (e.getSource() instanceof Composite)
				x = bounds.x;
				
			e.gc.drawRectangle(x, 0, bounds.width-1, bounds.height-1);
			e.gc.drawRectangle(x+1, 1, bounds.width-3, bounds.height-3);
			e.gc.setForeground(ColorHolder.emptyColor);
			e.gc.drawRectangle(x+2, 2, bounds.width-5, bounds.height-5);
			e.gc.setForeground(tmp);
		}
		} catch (Throwable t) {
			Activator.getDefault().getLog().log(
					new Status(
							IStatus.ERROR, "com.zennotec.ipp.library",
							t.getMessage(), null, t));
		}
		
	}

    /**
     * The object is set again before filling, so the menu reflects the current operation.
     */
    public void menuAboutToShow(IMenuManager manager) {
        actionsFactory.setIObject(getOperationObject());
        actionsFactory.prepareMenu(manager);
    }

    @Override
    public void dispose() {
        fContextMenu = null;
        if(menuMgr != null) {
            menuMgr.removeMenuListener(this);
            menuMgr = null;
        }
        
        if(dragSources != null) {
            dragSources.clear();
            dragSources = null;
        }
        
        operationObject = null;
        
        super.dispose();
    }

}
