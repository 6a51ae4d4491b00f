/*
 * Builds a flat row of 20 by 20 icon buttons inside the given parent and keeps, in a static map,
 * one bar per workbench page, keyed by the hash code of the page active when the bar was created.
 * getActiveInstance and getInstance look a bar up through a window's active page, and
 * getToolBarViews returns all registered bars. A later bar created for the same page replaces the
 * earlier one in the map.
 */
package com.zennotec.ipp.library.util;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.library.Activator;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ToolBarView {

	// Define types available 
	public static final int PROJECT_BAR_TYPE = 0;
	public static final int ACTION_BAR_TYPE = 1;
	
	public static final int PROJECT_BAR_COLUMNS = 4;
	public static final int ACTION_BAR_COLUMNS = 3;
	
	/**
	 * Entries are added only by the constructor; keys are page hash codes boxed as Integer.
	 */
	private static HashMap toolBarViewInstances = new HashMap();
	
	Composite barComposite = null;
	
	private int type = PROJECT_BAR_TYPE;

	public ToolBarView(Composite parent) {
		this(parent, PROJECT_BAR_TYPE);
	}
	
	public ToolBarView(Composite parent, int toolbarType) {
		// Any type other than the two constants falls back to the project bar.
		if (toolbarType != PROJECT_BAR_TYPE && toolbarType != ACTION_BAR_TYPE)
			toolbarType = PROJECT_BAR_TYPE;
		
		type = toolbarType;
		
		createPartControl(parent);
		
		// A bar built with no running workbench or no active page is not registered and cannot be
		// found by the lookups.
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null && window.getActivePage() != null)
				toolBarViewInstances.put(new Integer(window.getActivePage().hashCode()), this);
		}
	}
	
	public int getToolBarType() {
		return type;
	}
	
	/**
	 * Uses the first workbench window when none is active; a NullPointerException during the
	 * lookup is logged and null is returned.
	 */
	public static ToolBarView getActiveInstance() {
		ToolBarView resultView = null;
		IWorkbenchWindow window;
		try {
			window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			
			if (window == null) {
				IWorkbenchWindow[] windows = 
					PlatformUI.getWorkbench().getWorkbenchWindows();
				
				if (windows != null && windows.length > 0)
					window = windows[0];
			}
			resultView = getInstance(window);
		} catch (NullPointerException e) {
    		Activator.getDefault().getLog().log(new Status(
    				IStatus.ERROR, Activator.PLUGIN_ID, 
    				e.getMessage(), null, e));
		}
		return resultView;
	}
	
	public static ToolBarView getInstance(IWorkbenchWindow window) {
		if (window != null) {
			// A window with no active page makes the hashCode call throw, which getActiveInstance
			// catches.
			IWorkbenchPage activePage = window.getActivePage();
			return (ToolBarView)
			toolBarViewInstances.get(new Integer(activePage.hashCode()));
		}

		return null;
	}

	public static ToolBarView[] getToolBarViews() {
		Iterator iter = toolBarViewInstances.values().iterator();
		// Copies the bars in the map's unspecified iteration order.
		ToolBarView[] result = new ToolBarView[toolBarViewInstances.size()];
		int i = 0;
		while (iter.hasNext())
			result[i++] = (ToolBarView) iter.next();
		return result;
	}

	/**
	 * Creates the bar composite inside the given parent.
	 */
	public void createPartControl(Composite parent) {
		parent.setBackground(ColorHolder.pushButtonColor);
		
		barComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginLeft = 0;
        layout.marginTop = 0;
        layout.marginRight = 0;
        layout.marginBottom = 0;
		// Buttons flow left to right under a RowLayout, which is why createButton gives them
		// RowData.
		barComposite.setLayout(new RowLayout());
		barComposite.setBackground(ColorHolder.pushButtonColor);
	}

	public Button createButton(Image iconImg) {
		Button button = new CButton(barComposite, SWT.FLAT | SWT.PUSH);
		button.setLayoutData(new RowData(20, 20));
		button.setBackground(ColorHolder.libraryBackgroundColor);
		button.setForeground(ColorHolder.libraryBackgroundColor);
		button.setImage(iconImg);
		return button;
	}
	
	/**
	 * Draws a 17 by 17 outline at (1,1) over the native button on each paint and each enable
	 * change; a new GC starts with the button's foreground, so the outline uses the color
	 * setEnabled chose.
	 */
	public class CButton extends Button implements PaintListener {
		public CButton(Composite parent, int style) {
			super(parent, style);
			this.addPaintListener(this);
		}
	 
		/* (non-Javadoc)
		 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
		 * Added empty override so not checking the sub classing. 
		 */
		public void checkSubclass() {
		}
	 
	    @Override
	    public void setEnabled(final boolean enabled) {
	    	super.setEnabled(enabled);
	    	if (enabled) {
	    		setForeground(ColorHolder.libraryBackgroundColor);
	    	}
	    	else {
	    		// Disabled buttons get the system widget shadow color for their outline.
	    		setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
	    	}
	    	
			paint();
	    }

		public void paintControl(PaintEvent e) {
			paint();
		}
		
		private void paint() {
			// Each paint creates and disposes its own GC.
			GC gc = new GC(this);
			
			gc.drawRectangle(1,  1,  17,  17);
			
			gc.dispose();
		}
	}

}
