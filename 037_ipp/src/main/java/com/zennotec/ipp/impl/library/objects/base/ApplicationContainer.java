/*
 * Draws one library tile for an IObject and keeps it in step with that object. setData moves the
 * tile's change listener from the old IObject to the new one, and each change event reruns
 * processData, which stores the object, hands it to the ActionsFactory and lays the tile out
 * again. A base container holds a vector of child tiles given by setChildren; setUsedApplication
 * and paintControl walk those children to mark which ones are in use and to repaint them. The
 * popup menu is emptied and refilled from the factory each time it opens.
 */
package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.objects.base.actions.ActionsFactory;

import java.util.List;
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
 * ApplicationContainer
 * 
 *
 */
public class ApplicationContainer extends Composite implements PaintListener, IObjectListener, IMenuListener	
{
	Composite insideComp;
	String name;
	/**
	 * isEmpty picks the empty colors, isBaseContainer picks the larger base layout and frame, and
	 * isCollapsed and isFirst only change how the top-right corner pixels are painted.
	 */
	boolean isBaseContainer=false, isEmpty=false, isCollapsed= false, isFirst=false;
	IObject applicationObject = null;
	
	/**
	 * The constructor adds a single DragSource on this control; setTransfer and addDragListener
	 * act on every entry.
	 */
	Vector<DragSource> dragSources = new Vector<DragSource>();
	boolean isMouseDown = false;
	/**
	 * Set by setUsedApplication, it selects the used fill color and is brought back in line by
	 * isUsedApplication.
	 */
	boolean isUsed = false;
	
	
	Vector<ApplicationContainer> children = new Vector<ApplicationContainer>();
	
	/**
	 * Number of three-line bars drawn at the right edge. paintControl sets it from the container's
	 * fixed children, or back to 6 for an empty base container that has none.
	 */
	int childCount = 6;
	
	ActionsFactory actionsFactory;
	
	private Menu fContextMenu;
	private MenuManager menuMgr;
		
	/**
	 * ApplicationContainer Constructor
	 * 
	 * @param parent
	 * @param name
	 * @param isEmpty
	 * @param isBaseContainer
	 */
	public ApplicationContainer(Composite parent, String name, boolean isEmpty,boolean isBaseContainer)
	{
		this(parent, name, isEmpty, isBaseContainer, false);
	}
	
	/**
	 * ApplicationContainer Constructor
	 * 
	 * @param parent
	 * @param name
	 * @param isEmpty
	 * @param isBaseContainer
	 * @param isFirst
	 */
	public ApplicationContainer(Composite parent, String name, boolean isEmpty,boolean isBaseContainer,boolean isFirst)
	{
		super(parent,SWT.NONE);
		
		this.name=name;
		this.isBaseContainer=isBaseContainer;
		this.isEmpty = isEmpty;
		this.isFirst =isFirst;
		
		// Base tiles are 93x43 and others 93x41; the left and top margins put any layout children
		// to the right of and below the drawn area.
		setSize(93,isBaseContainer?43:41);
		
		GridLayout layout =new GridLayout();		 
		layout.marginHeight=0;
		layout.marginLeft=93;
		layout.marginTop=isBaseContainer?53:41;
		layout.marginWidth=0;
		layout.verticalSpacing=0;
		layout.horizontalSpacing=0;
	
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint=0;
		data.heightHint=0;
		// This overwrites the FILL alignment set by FILL_HORIZONTAL, so the cell grabs extra width
		// but the tile itself is not stretched across it.
		data.horizontalAlignment =GridData.BEGINNING;
		data.grabExcessHorizontalSpace =true;			
		// Accepts copy, move and link operations; the loop below limits its transfer type to text.
		dragSources.add(new DragSource(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK));
		
		addPaintListener(this);
		
		setLayout(layout);	
		setLayoutData(data);
		
		if(isEmpty)
		{
			setBackground(ColorHolder.emptyContainerBackgroundColor);
		}
		else
		{
			setBackground(ColorHolder.applicationBackgroundColor);
		}		
		
				
		// Every drag source carries only TextTransfer data.
		for( int i = 0; i < dragSources.size(); i++ )
			dragSources.elementAt( i ).setTransfer(new Transfer[] { TextTransfer.getInstance() });
	
		
		actionsFactory = new ActionsFactory(this);
		
		// With remove-all-when-shown, the manager clears the menu before each menuAboutToShow call
		// rebuilds it through the ActionsFactory.
		menuMgr = new MenuManager("ElementsPopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this);
		// The menu is created on the parent control but installed on this tile.
		fContextMenu = menuMgr.createContextMenu(parent);
		setMenu(fContextMenu);
		// Also runs when a parent is disposed, which does not call dispose() here.
		addDisposeListener(e -> {
			if(getData() instanceof IObject)
				((IObject)getData()).removeIObjectChangeListener(this);
		});
	}
	
	/**
	 * 
	 * @return boolean
	 */
	public boolean isBaseContainer()
	{
		return this.isBaseContainer;
	}
	
	/**
	 * 
	 * @return name
	 */
	public String getApplicationContainerName()
	{
		return this.name;
	}
	
	/**
	 * 
	 * @param dsl
	 */
	public void addDragListener( DragSourceListener dsl )
	{
		for( int i = 0; i < dragSources.size(); i++ )
			dragSources.elementAt( i ).addDragListener( dsl );
	}	
		
	/**
	 * 
	 * @param children
	 */
	public void setChildren(Vector<ApplicationContainer> children)
	{
		this.children = children;
	}
	
	public Vector<ApplicationContainer> getApplicationChildren()
	{
		return this.children;
	}
	
	/**
	 * Set Data,IObject->processData
	 */
	@Override
	public void setData(Object data)
	{
		// The tile is unregistered from the previous IObject before the new data is stored, so it
		// listens to at most one object. Setting the same object again removes the listener and
		// adds it back.
		Object oldData = getData();
		if(oldData instanceof IObject)
			((IObject)oldData).removeIObjectChangeListener(this);
		super.setData(data);
		if(data instanceof IObject)
		{
			IObject obj =(IObject)data;
			obj.addIObjectChangeListener(this);
			processData(obj);
		}
		
		// Null data goes through processData to reset the background; data that is neither null
		// nor an IObject is only stored.
		if(data ==null)
		{
			processData((IObject)data);
		}
	}
	
	/**
	 * processData(IObject data)
	 * 
	 * @param data
	 */
	private void processData(IObject data)
	{
		// On null only the background is reset; applicationObject keeps the last object, so
		// getApplicationObject still returns it.
		if(data!=null)
		{
			this.applicationObject =data;
		}
		else
		{
			setBackground(ColorHolder.applicationBackgroundColor);
			return;
		}
		
		this.actionsFactory.setIObject(this.applicationObject);
		
		layout(true);
	}
	
	/**
	 * 
	 * @return applicationObject
	 */
	public IObject getApplicationObject()
	{
		return this.applicationObject;
	}
	
	/**
	 * Set Used(boolean)
	 * 
	 * @param isUsed
	 */
	public void setUsedApplication(boolean isUsed)
	{
		// Empty tiles ignore the call and keep their used flag.
		if(!isEmpty)
		{
			this.isUsed = isUsed;
			
			// A base tile also works out each child's used state from a list of the objects in
			// use.
			if(this.isBaseContainer)
			{
				IObject activeEditorObject = null;
				// By default the list is the container's own children. It is replaced by the
				// active panel's applications only when the container has a group and the active
				// editor object is an IPanel.
				Vector<IObject> vector = this. applicationObject.getChildren();
				List<IApplication> applications = null;
				if(this.applicationObject instanceof IContainer && ((IContainer)applicationObject).getGroup()!=null)
				{
					activeEditorObject = EditorChanger.getActiveEditorObject();
					if(activeEditorObject instanceof IPanel)
					{
						IPanel panel = (IPanel) activeEditorObject;
						applications = panel.getApplications();
						vector = new Vector<IObject>();
						for(int i=0;i<applications.size();i++)
						{
							IApplication application = applications.get(i);
							vector.addElement(application);
						}
					}
					
				}
				
				// A child counts as used when any entry in the list has the same runtime class as
				// the child's object. A base child repeats this for its own children.
				for(int i=0;i<this.children.size();i++)
				{
					ApplicationContainer element =children.elementAt(i);
					IObject object = element.getApplicationObject();
					element.setUsedApplication(this.hasObjectInVec(object,vector));
				}
				
				redraw();
			}
		}
	}
	
	/**
	 * 
	 * @param object
	 * @param vector
	 * @return boolean
	 */
	private boolean hasObjectInVec(IObject object ,Vector<IObject> vector)
	{
		// Matching is by runtime class, not identity: a wrapper is unwrapped first, then any entry
		// whose class equals the object's class counts. A null object or an empty vector gives
		// false.
		if(object!=null)
		{
			Class<? extends IObject> objClass = object.getClass();
			for(int i=0;i<vector.size();i++)
			{
				Object o = vector.elementAt(i);
				if(o instanceof IWrapper)
				{
					o=((IWrapper)o).getRealObject();
				}
				if(o.getClass().equals(objClass))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @return used
	 */
	public boolean isUsedApplication()
	{
		// Only a non-empty base tile whose object is an IContainer asks the active editor; every
		// other tile returns the stored flag.
		if(this.applicationObject!=null && this.applicationObject instanceof IContainer  && this.isBaseContainer && !this.isEmpty)
		{
			IContainer container = (IContainer)this.applicationObject;
			
			IObject activeEditorObject  = EditorChanger.getActiveEditorObject();
			if(activeEditorObject instanceof IPanel)
			{
				// The container counts as used when it is not enabled for the active panel.
				boolean retVal = !container.isEnabled((IPanel)activeEditorObject);
				
				// When the computed value differs from the stored flag, setUsedApplication updates
				// the flag and the children. For example, stored false and computed true leads to
				// setUsedApplication(true).
				if(retVal && !this.isUsed || !retVal && this.isUsed)
				{
					this.setUsedApplication(retVal);
				}
				return retVal;
			}
		}
		return this.isUsed;
	}
	
	/**
	 * iObjectStateChanged
	 */
	public void iObjectStateChanged(IObjectEvent event) 
	{
		// The refresh is skipped once the widget is disposed, because processData changes its
		// background and layout.
		if( !this.isDisposed() )
		{
			this.processData((IObject)this.getData());
		}
	}
	
	/**
	 * paintControl(PaintEvent e)
	 */
	public void paintControl(PaintEvent e) 
	{
		try
		{
			// The cast fails for data that is not an IObject; the Throwable catch at the end logs
			// that failure, or any drawing failure, instead of letting the paint event fail.
			IObject data = (IObject) this.getData();
			if(data instanceof IContainer)
			{
				Object source = e.getSource(); 
				// Only paint events raised on this tile itself are drawn.
				if(source == this)
				{
					IContainer container = (IContainer) data;
					
					Vector<IObject> dataChildren=	container.getFixedChildren();
					int size = dataChildren.size();
					// For example, three fixed children draw three bars, and an empty base
					// container with none draws the default six.
					if(size != 0) this.childCount= dataChildren.size();
					if(size == 0&& this. isEmpty && this.isBaseContainer)this.childCount=6;
					Rectangle bounds = this.getBounds();
					
					Color insideBackground=ColorHolder.emptyContainerColor;
					if(this.isEmpty==false)
					{
						insideBackground = this.isUsedApplication()?ColorHolder.applicationUsedColor:ColorHolder.applicationColor; 
					}
					
					e.gc.setBackground(insideBackground);
					// The inner fill is always a 71x31 box at (10,10), whatever the tile's bounds.
					e.gc.fillRectangle(10+0, 10+0, 71, 31);
					
					// Bars start 25 pixels left of the right edge. Each bar is three one-pixel
					// lines, 12 wide, with bar i starting at y = 12 + 5i, so six bars cover y 12
					// to 39.
					int x= bounds.width-25, y=12;
					Color tmp = e.gc.getForeground();
					e.gc.setForeground(ColorHolder.filledColor);
					for(int i=0;i<this.childCount;i++)
					{
						e.gc.drawLine(x,y+5*i,x+12,y+5*i);
						e.gc.drawLine(x,y+5*i+1,x+12,y+5*i+1);
						e.gc.drawLine(x,y+5*i+2,x+12,y+5*i+2);
					}
					
					if(this.isBaseContainer)
					{
						// A pressed base tile gets a two-pixel focusOutsideColor frame and an
						// inner emptyColor line, inset by 21 from width and height. Otherwise a
						// focus rectangle is drawn in the same place.
						if(this.isMouseDown)
						{
							e.gc.setForeground(ColorHolder.focusOutsideColor);
							e.gc.drawRectangle(10+0, 10+0, bounds.width-21, bounds.height - 21);
							e.gc.drawRectangle(10+1, 10+1, bounds.width-21-2, bounds.height - 21-2);
							
							e.gc.setForeground(ColorHolder.emptyColor);
							e.gc.drawRectangle(10+2, 10+2, bounds.width-21-4, bounds.height - 21-4);
						}
						else
						{
							e.gc.setForeground(ColorHolder.lightGrayBorderColor);
							e.gc.drawFocus(10+0, 10+0, bounds.width-21, bounds.height - 21);
						}
						
						// Repainting a base tile also repaints every child, so used states worked
						// out above appear on them.
						for(int i=0;i<this.children.size();i++)
						{
							ApplicationContainer element =children.elementAt(i);
							element.redraw();
						}
					}
					else
					{
						if(this.isMouseDown)
						{
							e.gc.setForeground(ColorHolder.focusOutsideColor);
							// Non-base frames subtract 11 instead of 21 from the height. A 41-high
							// tile gets a 30-high frame, while a 43-high base tile gets a 22-high
							// one.
							e.gc.drawRectangle(10+0, 10+0, bounds.width-21, bounds.height - 11);
							e.gc.drawRectangle(10+1, 10+1, bounds.width-21-2, bounds.height - 11-2);
							
							e.gc.setForeground(ColorHolder.emptyColor);
							e.gc.drawRectangle(10+2, 10+2, bounds.width-21-4, bounds.height - 11-4);
						}
					}
					
					Rectangle allBounds = this.getBounds();
					
					// The right-edge shadow is two columns wide; base tiles also get a two-row
					// bottom shadow.
					e.gc.setForeground(ColorHolder.shadowColor);
					e.gc.drawLine(allBounds.width-1,1,allBounds.width-1,allBounds.height);
					e.gc.drawLine(allBounds.width-2,1,allBounds.width-2,allBounds.height);
					
					if(this.isBaseContainer)
					{
						e.gc.drawLine(1,allBounds.height-1,allBounds.width,allBounds.height-1);
						e.gc.drawLine(1,allBounds.height-2,allBounds.width,allBounds.height-2);
					}
					
					// The top-right corner pixels take the library background for empty tiles,
					// collapsed base tiles and the first non-base tile; otherwise they stay in the
					// shadow color.
					if(this.isEmpty || this.isCollapsed && this.isBaseContainer||!this.isBaseContainer && this.isFirst)
					{
						e.gc.setForeground(ColorHolder.libraryBackgroundColor);
					}
					e.gc.drawPoint(allBounds.width-1,0);
					e.gc.drawPoint(allBounds.width-2,0);
					
					if(this.isBaseContainer)
					{	
						// Base tiles always paint the bottom-left corner pixels in the library
						// background.
						e.gc.setForeground(ColorHolder.libraryBackgroundColor);	
						e.gc.drawPoint(0,allBounds.height-1);
						e.gc.drawPoint(0,allBounds.height-2);
					}
					
					// Puts back the GC foreground that was saved before drawing.
					e.gc.setForeground(tmp);
				}
			}
			else if(data instanceof IApplication)
			{
				// Application tiles share the container fill, the pressed frame for non-base tiles
				// and the right shadow and corner, but draw no bars, no base frame or bottom
				// shadow, and do not check the event source.
				Rectangle bounds = this.getBounds();
				
				Color insideBackground=ColorHolder.emptyContainerColor;
				if(this.isEmpty==false)
				{
					insideBackground = this.isUsedApplication()?ColorHolder.applicationUsedColor:ColorHolder.applicationColor; 
				}
				
				e.gc.setBackground(insideBackground);
				e.gc.fillRectangle(10+0, 10+0, 71, 31);
								
				Color tmp = e.gc.getForeground();
				e.gc.setForeground(ColorHolder.filledColor);
									
				if(!this.isBaseContainer)
				{
					if(this.isMouseDown)
					{
						e.gc.setForeground(ColorHolder.focusOutsideColor);
						e.gc.drawRectangle(10+0, 10+0, bounds.width-21, bounds.height - 11);
						e.gc.drawRectangle(10+1, 10+1, bounds.width-21-2, bounds.height - 11-2);
						
						e.gc.setForeground(ColorHolder.emptyColor);
						e.gc.drawRectangle(10+2, 10+2, bounds.width-21-4, bounds.height - 11-4);
					}
				}
				
				Rectangle allBounds = this.getBounds();
				
				e.gc.setForeground(ColorHolder.shadowColor);
				e.gc.drawLine(allBounds.width-1,1,allBounds.width-1,allBounds.height);
				e.gc.drawLine(allBounds.width-2,1,allBounds.width-2,allBounds.height);
											
				if(this.isEmpty || this.isCollapsed && this.isBaseContainer||!this.isBaseContainer && this.isFirst)
				{
					e.gc.setForeground(ColorHolder.libraryBackgroundColor);
				}
				e.gc.drawPoint(allBounds.width-1,0);
				e.gc.drawPoint(allBounds.width-2,0);
								
				e.gc.setForeground(tmp);
			}
		} catch (Throwable t)
		{
			// Any failure while painting goes to the plug-in log under the library id and is not
			// rethrown.
			Activator.getDefault().getLog().log(
					new Status(IStatus.ERROR, "com.zennotec.ipp.library",
							t.getMessage(), null, t));
		}
	}
	
	/**
	 * 
	 * @param count
	 */
	public void setChildCount(int count)
	{
		// The next paint overwrites this value when the container has fixed children, or when an
		// empty base container has none.
		this.childCount = count;
	}
	
	/**
	 * 
	 * @param collapsed
	 */
	public void setCollapsed(boolean collapsed)
	{
		// Only a base tile whose name differs from the localized empty-container name takes the
		// flag; all others ignore it.
		if(!this.name.equals(Messages.getString("ObjectCommonComposite.EmptyContainer")) && this.isBaseContainer)
			this.isCollapsed = collapsed;
	}

	/**
	 * menuAboutToShow
	 */
	public void menuAboutToShow(IMenuManager manager) 
	{
		// The factory gets the current object each time the menu opens, because the manager
		// emptied the menu before this call.
		this.actionsFactory.setIObject(this.getApplicationObject());
		this.actionsFactory.prepareMenu(manager);
	}
	
	/**
	 * 
	 * @param isMouse
	 */
	public void setMouseDown(boolean isMouse)
	{
		// Only the flag is stored; the pressed frame appears once the tile is redrawn.
		this.isMouseDown = isMouse;
	}
	
	@Override
	public void dispose() {
		// super.dispose() fires the dispose listener registered in the constructor; the menu
		// manager is released after the widget.
		super.dispose();
		
		menuMgr.dispose();
		
		this.actionsFactory = null;
		this.applicationObject = null;
	}
	
}
