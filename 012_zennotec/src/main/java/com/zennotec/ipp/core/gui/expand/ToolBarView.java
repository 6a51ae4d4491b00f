package com.zennotec.ipp.core.gui.expand;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.core.Activator;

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

/**
 * Utilises {@link ColorHolder} to apply color, borders to draw the widget
 * Utilises Row Layout to add buttons in a row wise manner
 * Internal class creates a button based on Image Supplied 
 * Button also implements a {@link PaintListener} for further rendering of the border
 */
public class ToolBarView{

	// ids for the tool bar types
	public static final int PROJECT_BAR_TYPE = 0;
	public static final int ACTION_BAR_TYPE = 1;

	// columns at the outer level for different group types.
	public static final int PROJECT_BAR_COLUMNS = 4;
	public static final int ACTION_BAR_COLUMNS = 3;

	/**
	 * Keyed by the hash code of an IWorkbenchPage, matching the lookup in getInstance.
	 */
	private static HashMap<Integer,ToolBarView> toolBarViewInstances = new HashMap<Integer,ToolBarView>();

	private int type = PROJECT_BAR_TYPE; 
	Composite barComposite=null;

	public ToolBarView(Composite parent) {
		this(parent, PROJECT_BAR_TYPE);
	}

	public ToolBarView(Composite parent, int type) {
		// Any unknown type falls back to the project bar.
		if (type != PROJECT_BAR_TYPE && type != ACTION_BAR_TYPE) {
			type = PROJECT_BAR_TYPE; // as default
		}
		this.type = type;
		createPartControl(parent);
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null && window.getActivePage() != null) {
			toolBarViewInstances.put(new Integer(window.getActivePage().hashCode()), this);
		}
	}
	
	public int getToolBarType() {
		return type;
	}

	public static ToolBarView getActiveInstance() {
		ToolBarView resultView=null;
		try {
			//the active window may be null, e.g. while exiting.
			IWorkbenchWindow window  = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			
			if (window == null) {
				//fetch all windows attempt to get first element,
				IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
				if (windows != null && windows.length>0) {
					window = windows[0];
				}
			}
			
			resultView = ToolBarView.getInstance(window);
			
		}catch (NullPointerException e) {
			Activator.log(IStatus.ERROR, e.getMessage(), e);
		}
		return resultView;
	}

	public static ToolBarView getInstance(IWorkbenchWindow window) {
		if (window != null) {
			IWorkbenchPage activePage = window.getActivePage();
			// A null active page throws here. Only getActiveInstance catches it.
			return toolBarViewInstances.get(new Integer(activePage.hashCode()));
		}
		return null;
	}

	public static ToolBarView[] getToolBarViews() {
		Iterator<ToolBarView> iter = toolBarViewInstances.values().iterator();
		// The map is not synchronized, so the size and iteration must happen on the same thread
		// that changes it.
		ToolBarView[] result = new ToolBarView[toolBarViewInstances.size()];
		int i = 0;
		while (iter.hasNext()) {
			result[i++] = iter.next();
		}
		return result;
	}

	public void createPartControl(Composite parent) {
		parent.setBackground(ColorHolder.pushButtonColor);
		barComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = ACTION_BAR_COLUMNS;
		layout.horizontalSpacing = 0; // no spacing
		layout.verticalSpacing = 0;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;
		barComposite.setLayout(new RowLayout());
		barComposite.setBackground(ColorHolder.pushButtonColor);	
	}
	
	public Button createButton(Image iconImg){
		Button button = new CButton(barComposite, SWT.PUSH | SWT.FLAT);
		// Each button is fixed at 20x20. The 17x17 rectangle drawn at (1,1) covers pixels 1 to 18,
		// leaving a one-pixel gap on each side.
		button.setLayoutData(new RowData(20, 20));
		button.setBackground(ColorHolder.libraryBackgroundColor);
		button.setForeground(ColorHolder.libraryBackgroundColor);
		button.setImage(iconImg);
		return button;
	}
	
	/**
	 * Class controls rendering of the buttons belonging to {@link ToolBarView}
	 */
	public class CButton extends Button  implements PaintListener{
		
		public CButton(Composite parent, int style){
			super (parent,style);
			this.addPaintListener(this);
		}
		
		/**
		 * Left empty because SWT otherwise rejects subclasses of Button with an invalid-subclass
		 * error.
		 */
		@Override
		public void checkSubclass() {	}
		
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (enabled){
				setForeground(ColorHolder.libraryBackgroundColor);
			} else {
				// A new GC takes the control's foreground, so this colour becomes the border
				// colour. The border is redrawn at once to show the new state.
				setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			}
			paint();
		}
		
		public void paintControl(PaintEvent e){
			paint();
		}
		
		private void paint(){
			// A fresh GC is created per call and disposed straight after, so none stays open
			// between paints.
			GC gc = new GC (this);
			gc.drawRectangle(1, 1, 17, 17);
			gc.dispose ();
		}
	}
}
