/*
 * Wraps a screen or application object in a composite that paints a two-pixel shadow, acts as a
 * text drag source and offers a copy/help context menu. setData moves the IObject change listener
 * from the old object to the new one and passes the new one to processData, which stores it and
 * hands it to the actions factory. Later state-change events run processData again. The menu is
 * rebuilt on every show, and the factory's object is refreshed first.
 */
package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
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
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/**
 * A Composite that IScreen or IApplication objects are wrapped in, so that they can be dragged
 * by the user.
 */
public class ScreenApplicationContainer extends Composite 
			implements PaintListener, IObjectListener, IMenuListener
{
	// Whether this is an IScreen object - to draw the background differently
	boolean isScreen = false;
	
	// The object this container is attached to
	IObject applicationObject = null;
	
	// The drag sources of this container
	Vector<DragSource> dragSources = new Vector<DragSource>();
	
	// Whether the mouse is currently down
	boolean isMouseDown = false;
	
	// Actions factory
	ActionsFactory actionsFactory;
	
	/** The popup menu */
	private Menu fContextMenu;
	
	/**
	 * Owns the context menu; it is disposed along with the menu in dispose().
	 */
	private MenuManager menuMgr;
	
	/**
	 * 
	 * @param isScreen Whether this container holds an IScreen object.
	 */
	public ScreenApplicationContainer(Composite parent, boolean isScreen)
	{
		super(parent, SWT.NONE);
		
		this.isScreen = isScreen;
		
		// The initial size equals the layout's left and top margins, so any child is placed from
		// (71, 31), beyond this starting area.
		setSize(71, 31);
		
		// Set the layout
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginLeft = 71;
		gridLayout.marginTop = 31;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		
		// Layout data for this container inside its parent's grid: zero size hints, aligned to the
		// start while still grabbing spare width.
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 0;
		gridData.heightHint = 0;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.grabExcessHorizontalSpace = true;
		
		// Set up the drag source
		DragSource dragSource = new DragSource(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		// Kept in a vector so that setTransfer below and addDragListener apply to every drag
		// source.
		dragSources.add(dragSource);
		
		addPaintListener(this);
		
		this.setLayout(gridLayout);
		this.setLayoutData(gridData);
		
		if (isScreen)
			setBackground(ColorHolder.emptyPageColor);
		else
			setBackground(ColorHolder.applicationColor);
		
		// Add the transfer types to the drag source.
		for (int i = 0; i < dragSources.size(); i++)
		{
			dragSources.elementAt(i).setTransfer(new Transfer[] {TextTransfer.getInstance()});
		}
		
		// Create the actions
		actionsFactory = new ActionsFactory(this);
		
		// Create the menu
		menuMgr= new MenuManager("ElementsPopupMenu");
		// The menu is emptied before each show, so menuAboutToShow must add all items again each
		// time; otherwise they would pile up.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this);
		
		// Create the context menu
		fContextMenu = menuMgr.createContextMenu(parent);
		setMenu(fContextMenu);
		// Also runs when a parent is disposed, which does not call dispose() here.
		addDisposeListener(e -> {
			// Removing the listener here stops a disposed container from staying registered on its
			// object.
			if (getData() instanceof IObject)
				((IObject)getData()).removeIObjectChangeListener(this);
		});
	}
	
	public void addDragListener(DragSourceListener listener)
	{
		for (int i = 0; i < dragSources.size(); i++)
			dragSources.elementAt(i).addDragListener(listener);
	}
	
	public void setData(Object data)
	{
		Object oldData = getData();
		// Detaching from the old object first means it can no longer trigger processData on this
		// container.
		if (oldData instanceof IObject)
			((IObject)oldData).removeIObjectChangeListener(this);
		
		super.setData(data);
		
		if (data instanceof IObject)
		{
			IObject obj = (IObject)data;
			obj.addIObjectChangeListener(this);
			
			// Process the data
			processData(obj);
		}
		
		// A null only resets the background in processData; applicationObject and the actions
		// factory keep the previous object.
		if (data == null)
		{
			processData((IObject)data);
		}
	}
	
	private void processData(IObject data)
	{
		if (data == null)
		{
			if (isScreen)
				setBackground(ColorHolder.emptyPageColor);
			else
				setBackground(ColorHolder.applicationColor);
			
			return;
		}
		
		applicationObject = data;
		
		actionsFactory.setIObject(applicationObject);
		
		// Passing true discards cached layout data so children are laid out afresh.
		layout(true);
	}
	
	public IObject getApplicationObject()
	{
		return applicationObject;
	}
	
	public void iObjectStateChanged(IObjectEvent event)
	{
		// Events can arrive after disposal, and touching a disposed widget would throw.
		if (isDisposed() == false)
		{
			processData((IObject)getData());
		}	
	}

	public void paintControl(PaintEvent e)
	{
		try
		{
			// Data that is not an IObject throws ClassCastException here, and the catch below logs
			// it.
			IObject data = (IObject)getData();
			
			if (data instanceof IScreen || data instanceof IApplication || data instanceof IWrapper)
			{
				// If painting this object
				Object source = e.getSource();
				// Draw only when this container itself is being painted.
				if (source == this)
				{
					Rectangle bounds = getBounds();
					
					Color oldColour = e.gc.getForeground();
					e.gc.setForeground(ColorHolder.shadowColor);
					// Two-pixel shadow on the right and bottom edges; for bounds 71×31 the lines
					// are at x = 70 and 69 and at y = 30 and 29.
					e.gc.drawLine(bounds.width - 1, 1, bounds.width - 1, bounds.height);
					e.gc.drawLine(bounds.width - 2, 1, bounds.width - 2, bounds.height);
					e.gc.drawLine(1, bounds.height - 1, bounds.width, bounds.height - 1);
					e.gc.drawLine(1, bounds.height - 2, bounds.width, bounds.height - 2);
					
					// Repaints the top-right and bottom-left ends of the shadow in the library
					// background colour, so the shadow looks offset.
					e.gc.setForeground(ColorHolder.libraryBackgroundColor);
					e.gc.drawLine(bounds.width - 2, 0, bounds.width - 1, 0);
					e.gc.drawLine(0, bounds.height - 2, 0, bounds.height - 1);
					
					e.gc.setForeground(oldColour);
				}
			}
		}
		catch (Throwable t)
		{
			// Errors from painting are logged instead of thrown out of the paint callback.
			Activator.getDefault().getLog().log(new com.zennotec.ipp.core.objects.Status(IStatus.ERROR, "com.zennotec.ipp.library", t.getMessage(), null, t));
		}
		
	}

	public void menuAboutToShow(IMenuManager manager)
	{
		// Refreshes the factory's object before it fills the just-emptied menu.
		actionsFactory.setIObject(getApplicationObject());
		
		actionsFactory.prepareMenu(manager);
	}
	
	public void dispose()
	{
		// super.dispose() fires the dispose listener, which removes the change listener, before
		// the fields are cleared.
		super.dispose();
		actionsFactory = null;
		applicationObject = null;
		dragSources = null;
		
		menuMgr.dispose();
		menuMgr = null;
		fContextMenu.dispose();
		fContextMenu = null;
	}
}
