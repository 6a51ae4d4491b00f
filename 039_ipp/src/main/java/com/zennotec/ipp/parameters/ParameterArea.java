/*
 * Shows an editor for the parameters of whatever object is selected in the editors area, inside a
 * collapsible expand bar. Selection events go to one reusable Runnable that runs on the UI thread
 * after 0 ms for a double click and after 100 ms otherwise. It picks a composite by the object's
 * type, and for operations by config node name. It then disposes the previous composite and
 * installs the new one as the content of a shared scrolled composite. The bar, header and scrolled
 * composite are static and are set by init(), so the show and hide runnables act on the instance
 * that was initialized last. A print action collects property tables for the current object, or
 * for the active project if nothing has been selected yet.
 */
package com.zennotec.ipp.parameters;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.GeneralView;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.gui.print.IPPPrintDocument;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.parameters.common.DefCFParametersComposite;
import com.zennotec.ipp.parameters.components.ContainerParamComposite;
import com.zennotec.ipp.parameters.components.ControlScreenParamComposite;
import com.zennotec.ipp.parameters.components.EmptyComposite;
import com.zennotec.ipp.parameters.components.PanelParamComposite;
import com.zennotec.ipp.parameters.components.WelcomeScreenParamComposite;
import com.zennotec.ipp.parameters.controlframes.ApplicationParametersComposite;
import com.zennotec.ipp.parameters.controlframes.CamLinkComposite;
import com.zennotec.ipp.parameters.controlframes.DimmerComposite;
import com.zennotec.ipp.parameters.controlframes.LightPushButtonComposite;
import com.zennotec.ipp.parameters.controlframes.NamedControlFrameComposite;
import com.zennotec.ipp.parameters.controlframes.PageComposite;
import com.zennotec.ipp.parameters.controlframes.RTCComposite;
import com.zennotec.ipp.parameters.controlframes.RoomComposite;
import com.zennotec.ipp.parameters.controlframes.RoomViewComposite;
import com.zennotec.ipp.parameters.controlframes.SceneComposite;
import com.zennotec.ipp.parameters.controlframes.SequenceComposite;
import com.zennotec.ipp.parameters.controlframes.ShutterComposite;
import com.zennotec.ipp.parameters.controlframes.StepSwitchComposite;
import com.zennotec.ipp.parameters.controlframes.WebLinkComposite;
import com.zennotec.ipp.parameters.navigator.ApplicationNavigationComposite;
import com.zennotec.ipp.parameters.navigator.ControlScreenNavigationComposite;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * This class manages the parameters composite
 */
public class ParameterArea implements SelectionListener, ControlListener {
	
	/**
	 * value of title to be displayed in exanded bar
	 */
	public static final String PARAMS_TITLE = Messages.getString("ParameterArea.ParametersTitle"); //$NON-NLS-1$
		
	/**
	 * the expandbar container
	 */
	private static IPExpandBar bar;
			
	/**
	 * parent of ParametersArea
	 */
	private Composite parent;
		
	/**
	 * the composite that contais the object parameters
	 */
	private static ScrolledComposite scrolled;
	
	/**
	 * the parameters composite currently shown
	 */
	private DefaultExpandComposite newComposite;

	/**
	 * Title header of the bar, created in init(); the show and hide runnables use it as the widget
	 * of a synthetic mouse event.
	 */
	private static Composite header;

		

	/**
	 * Constructor
	 * @param parent SWT parent of ParametersArea
	 */
	public ParameterArea(Composite parent) {
		// Must be set before init(), which builds every widget under this parent.
		this.parent = parent;
		// add selection listener for the composite that holds the editors
		ActionRegistry.addSelectionListener(GeneralView.getEditorsComposite(), this);
	
		init();
	}
		
	/**
	 * Field initializers run before the constructor body, so this exists by the time init()
	 * registers it.
	 */
	PrintActionImpl printAction = new PrintActionImpl();

	/**
	 * Initialize the ParametersArea
	 */
	private void init() {
		Composite composite = new Composite(parent, SWT.NONE);
		
		// The print action is tied to this outer composite, so printing from anywhere inside the
		// parameter area reaches PrintActionImpl.
		ActionRegistry.registerAction(composite, printAction, IPrintAction.class);

		FillLayout flayout = new FillLayout();
		flayout.marginWidth = 3;
		composite.setLayout(flayout);
		composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH));
		composite.setBackground(ColorHolder.emptyColor);		

		
		// Assigning the static field here makes any earlier instance's show, hide and layout calls
		// point at this bar.
		bar = new IPExpandBar(composite, SWT.V_SCROLL);
		
		
		header = bar.createHeaderComposite(PARAMS_TITLE, true);

		bar.setLayoutParentText(PARAMS_TITLE);
		
		// createScrolled() parents itself on bar.getControlComposite(), so the bar must already
		// exist.
		scrolled = createScrolled();
		
		// Placeholder content until the first selection arrives; changePramsControl later disposes
		// it through getContent(), because newComposite never tracks it.
		EmptyComposite emptyComposite = new EmptyComposite(scrolled);
		
		bar.addTitleControl(PARAMS_TITLE, scrolled);
		
		this.scrolled.setContent(emptyComposite.getControl());
		
		bar.getControlComposite().setBackground(ColorHolder.parametersBackgroundColor);
	}
	
	private ScrolledComposite createScrolled() {
		// Expand mode stretches the content to fill the viewport, and the minimum size set in
		// changePramsControl decides when scrollbars appear. Each arrow click scrolls 20 pixels,
		// while the page step is set on resize.
		ScrolledComposite scrolledComposite = new ScrolledComposite(bar.getControlComposite(), SWT.V_SCROLL | SWT.H_SCROLL);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		scrolledComposite.setLayout(layout);

		GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		scrolledComposite.setLayoutData(gd);
		scrolledComposite.setBackground(ColorHolder.parametersBackgroundColor);
		// Resize events let controlResized keep the page increments equal to the visible area.
		scrolledComposite.addControlListener(this);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.getVerticalBar().setIncrement(20);
		scrolledComposite.getHorizontalBar().setIncrement(20);
		
		return scrolledComposite;
	}

	public static void setActiveComposite(String id, IObject data) {		

	}

	public void widgetDefaultSelected(SelectionEvent e) {
		
	}
	
	private IObject currentObject = null;
	private ChangeParamsCompositeThread changeThread = null;

	/**
	 * Coalesces rapid selections: reusing one Runnable means a later timerExec call reschedules
	 * the pending run instead of queuing a second one, and setEvent swaps in the newest event. For
	 * example, a single click at 0 ms schedules a run at 100 ms; a double click at 60 ms then
	 * reschedules it for 0 ms, so only the double-click event is handled. Display.getCurrent()
	 * relies on this being called on the UI thread.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (changeThread == null) {
			changeThread = new ChangeParamsCompositeThread(e);
		}
		else 
			changeThread.setEvent(e);
		
		int detail = e.detail;
		if (detail == 2) {	// double click selection
			Display.getCurrent().timerExec(0, changeThread);
		}
		else // delayed so that a following double click replaces this event
			Display.getCurrent().timerExec(100, changeThread);
		
	}
		
	/**
	 * Chooses the operation composite by the name of the operation's config node. The SCENE test
	 * must stay before the generic CP-PB1 branch, or scene buttons would get the push-button
	 * editor. Unknown node names first ask the operation for its own composite, passing the
	 * operation itself only when it is an IWrapper. If that returns null, a default composite is
	 * used.
	 */
	private void setOperationParemsArea(IOperation operation, Composite parent) {

		
		DefaultExpandComposite composite = null;
				
		String nodeName = operation.getNode().getName();
		// An operation node without children leaves subNodeName null, and "SCENE".equals(null) is
		// false, so it falls through to the later branches.
		ConfigNode subNode = operation.getNode().getChildAt(0);
		String subNodeName = null;
		if (subNode != null) 
			subNodeName = subNode.getName();
		if ("CP-PB1".equals(nodeName) && "SCENE".equals(subNodeName))
			composite = new SceneComposite(parent, operation);
		else if ("CP-PB1".equals(nodeName) || "CP-PB2".equals(nodeName))
			composite = new LightPushButtonComposite(parent, operation);
		else if ("CP-STEPSWITCH".equals(nodeName)) 
			composite = new StepSwitchComposite(parent, operation);
		else if ("CP-RTC".equals(nodeName))
			composite = new RTCComposite(parent, operation);
		else if ("CP-VALTXT".equals(nodeName) || "CP-VSCTRL".equals(nodeName) || "CP-RGB".equals(nodeName) || "CP-KNXAUDIO".equals(nodeName))
			composite = new NamedControlFrameComposite(parent, operation);
		else if ("CP-PB4".equals(nodeName))
			composite = new SequenceComposite(parent, operation);
		else if ("CP-LINK".equals(nodeName))
			composite = new PageComposite(parent, operation);
		else if ("CP-RVLINK".equals(nodeName))
			composite = new RoomViewComposite(parent, operation);
		else if ("CP-WEBLINK".equals(nodeName))
			composite = new WebLinkComposite(parent, operation);
		else if ("ROOM".equals(nodeName))
			composite = new RoomComposite(parent, operation);
		else if ("CP-DIM".equals(nodeName) || "CP-PB3".equals(nodeName))
			composite = new DimmerComposite(parent, operation);
		else if ("CP-BLINDS".equals(nodeName))
			composite = new ShutterComposite(parent, operation);
		else if ("CP-CAMLINK".equals(nodeName))
			composite = new CamLinkComposite(parent, operation);
		else {
			// try to get the vendor-added parameters
			DefaultExpandComposite operationComposite = operation.getParamsComposite(parent,
					operation instanceof IWrapper ? operation : null);
			if (operationComposite != null) {
				composite = operationComposite;
			} else {				
				// create default for all other objects
				composite = new DefCFParametersComposite(parent, operation);
			}
		}		
		
		if (composite == null)
			composite = new EmptyComposite(parent);
		changePramsControl(composite);		
		bar.layout(true);
	}
		

	/**
	 * Swaps the displayed editor. The tracked composite is disposed first. The scroll content is
	 * then disposed only if still alive, because it is usually the control of that same composite,
	 * but it is the untracked placeholder after init().
	 */
	private void changePramsControl(DefaultExpandComposite newComposite) {
		if (this.newComposite != null) {
			this.newComposite.dispose();
		}
		this.newComposite = newComposite;
						
		Control old = scrolled.getContent();
		if (old != null && !old.isDisposed())
			old.dispose();
		
		scrolled.setContent(newComposite.getControl());

		// SWT.DEFAULT for both hints gives the unconstrained preferred size.
		Point size = newComposite.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		scrolled.setMinHeight(size.y);
		scrolled.setMinWidth(size.x);
		
		
		// Layout runs from the scroller inward and then on the bar's control area, so the new
		// content and the bar both pick up the changed size.
		scrolled.layout(true, true);
		newComposite.getControl().layout(true, true);
		bar.getControlComposite().layout(true, true);
	}
	
	/**
	 * Forwards a double click on an operation to the extra-parameters action of the composite
	 * currently shown. In run() that composite has just been rebuilt for the same object by
	 * performSingleClick. Any other object type, or a composite type not listed, leaves the double
	 * click without effect.
	 */
	private void performDoubleClick(Object object) {
		
		
		if (object instanceof IOperation) {			
			
			if (this.newComposite instanceof LightPushButtonComposite) {
				((LightPushButtonComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof StepSwitchComposite) {
				((StepSwitchComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof RTCComposite) {
				((RTCComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof NamedControlFrameComposite) {
				((NamedControlFrameComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof PageComposite) {
				((PageComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof RoomViewComposite) {
				((RoomViewComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof WebLinkComposite) {
				((WebLinkComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof RoomComposite) {
				((RoomComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof DefCFParametersComposite) {
				((DefCFParametersComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof DimmerComposite) {
				((DimmerComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof SequenceComposite) {
				((SequenceComposite) newComposite).performExtraParamsAction();
			}			
			else if (this.newComposite instanceof ShutterComposite) {
				((ShutterComposite) newComposite).performExtraParamsAction();
			}
			else if (this.newComposite instanceof CamLinkComposite) {
				((CamLinkComposite) newComposite).performExtraParamsAction();
			}
			
		}
		
	}
	/**
	 * Type checks run in this order, so an object implementing several of these interfaces gets
	 * the first matching editor. Null or unrecognized data shows the empty composite. When the
	 * active editor is "navigation.editor", screens and applications get navigation composites
	 * instead of parameter composites.
	 */
	private void performSingleClick(Object object) {
		boolean isNavigationLink = EditorChanger.getActiveEditor().equals("navigation.editor");
		
		if (object instanceof IPanel) {			
			changePramsControl(new PanelParamComposite(scrolled, (IPanel) object));
			bar.layout(true);
		} else if (object instanceof IContainer) {
			changePramsControl(new ContainerParamComposite(scrolled, (IContainer) object));
		}
		else if (object instanceof IScreen) {
			IScreen screen = (IScreen) object;
			String subtype = screen.getSubType();
			// Control screens and floor-plan screens share the same editors; any other subtype,
			// including null, shows the empty composite.
			if (IScreen.Types.CONTROL_SCREEN.name().equals(subtype) || IScreen.Types.FLOOR_PLAN_SCREEN.name().equals(subtype)) {
				if (isNavigationLink)
					changePramsControl(new ControlScreenNavigationComposite(scrolled, (IScreen) object));
				else
					changePramsControl(new ControlScreenParamComposite(scrolled, (IScreen) object));				
			}
			else if (IScreen.Types.WELCOME_SCREEN.name().equals(subtype)) {
				changePramsControl(new WelcomeScreenParamComposite(scrolled, (IScreen) object));
				}
			else {
				changePramsControl(new EmptyComposite(scrolled));
			}
			bar.layout(true);
		}
		else if (object instanceof IOperation) {
			setOperationParemsArea((IOperation) object, scrolled);				
		}
		else if (object instanceof IApplication) {
			if (isNavigationLink) {
				changePramsControl(new ApplicationNavigationComposite(scrolled, (IApplication) object));
			}
			else {
				// An application may supply its own parameter composite; a null result falls back
				// to the generic application composite.
				DefaultExpandComposite appComposite = ((IApplication) object).getParamsComposite(scrolled, (IApplication) object);
				if(appComposite != null) {
					changePramsControl(appComposite);
				}
				else {
					changePramsControl(new ApplicationParametersComposite(scrolled, (IApplication) object));								
				}
			}
		}
		else 
		{
			// nothing selected
			changePramsControl(new EmptyComposite(scrolled));
			bar.layout(true);
		}
	}
	

	public void controlMoved(ControlEvent e) {		
	}

	/**
	 * Re-lays out the content for the new size and sets each page increment to the visible extent,
	 * so that with a 300-pixel-high client area page down moves 300 pixels. The client area is
	 * read before layout, and the null checks on the current composite cover resizes before the
	 * first selection or after dispose.
	 */
	public void controlResized(ControlEvent e) {
		Object source = e.getSource();		 
		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite)source;
			Rectangle clientArea = sc.getClientArea ();
			ScrollBar verticalBar = sc.getVerticalBar ();
			
			scrolled.layout(true, true);
			if (newComposite != null && newComposite.getControl() != null && !newComposite.getControl().isDisposed())
				newComposite.getControl().layout(true, true);

			int thumb = clientArea.height;
			if (verticalBar != null) {
				verticalBar.setPageIncrement (thumb);
			}
			ScrollBar horBar = sc.getHorizontalBar();
			if (horBar != null) {
				thumb = clientArea.width;
				horBar.setPageIncrement (thumb);
			}
		}
		
	}

	
	/**
	 * Recursively appends print tables to printTables. A Project expands into every panel of each
	 * of its levels, and null level or panel lists are skipped. Panels, screens, applications and
	 * operations add their own print info, while any other object adds nothing.
	 */
	private void getPropertiesTables(IObject printObject, List<IPrintData> printTables)
	{
		if (printObject instanceof Project)
		{
			Project project = (Project)printObject;
			Vector<String> v = project.getLevels();
			if (v != null)
			{
				for (String level: v)
				{
					Vector<IPanel> panels = project.getPanels(level);
					if (panels != null)
					{
						for (IPanel panel: panels)
						{
							getPropertiesTables(panel, printTables);
						}
					}
				}
			}
		}
		else
		if (printObject instanceof IPanel || printObject instanceof IScreen ||
			printObject instanceof IApplication || printObject instanceof IOperation)
		{
			printTables.addAll(printObject.getPrintInfo(true, -1));
		}
	}
	
	/**
	 * Sends a mouse-down on the header, the same event a user click would send, only while the
	 * scroller is hidden. The matching Hide runnable sends the same event only while it is
	 * visible, so each one acts only when a change is needed.
	 */
	public static class ShowParametersArea implements Runnable {
		public void run() {
			if (!scrolled.isVisible()) {
				Event e = new Event();
				e.widget = header;
				bar.mouseDown(new MouseEvent(e));
			}
		}
	}
	
	public static class HideParametersArea implements Runnable {
		public void run() {
			if (scrolled.isVisible()) {
				Event e = new Event();
				e.widget = header;
				bar.mouseDown(new MouseEvent(e));
			}
		}
	}


	

	public void removeMetaDataListeners() {
		
	}

	/**
	 * Drops a pending selection change, disposes the bar and the current composite, then
	 * unregisters the listener, so this area gets no further selection events.
	 */
	public void dispose() {
		// timerExec with -1 cancels a pending run, so a queued selection cannot touch widgets
		// after they are disposed below.
		if (changeThread != null)
			Display.getCurrent().timerExec(-1, changeThread);
		bar.dispose();
		if (newComposite != null) {
			newComposite.dispose();
			// Clearing the field lets a later resize or double click see that no composite is
			// shown.
			newComposite = null;
		}
		ActionRegistry.removeSelectionListener(this);
	}
	
	// Print implementation
	class PrintActionImpl implements IPrintAction {
		
		/**
		 * With no selection yet, the active project is printed and also stored as currentObject,
		 * so later prints keep using it until a selection arrives.
		 */
		public void print(Control c) {	
			if (currentObject == null)
				currentObject = Project.getActiveProject();
			List<IPrintData> printableTables = new ArrayList<IPrintData>();
			getPropertiesTables(currentObject, printableTables);
			IPPPrintDocument printDoc = new IPPPrintDocument(c.getShell(), true);
			printDoc.addPrintData(printableTables);
			printDoc.print();
		}
	}
	
	/**
	 * Despite the name, it runs on the UI thread through Display.timerExec, never on a thread of
	 * its own; the latest event set by widgetSelected is the one processed.
	 */
	class ChangeParamsCompositeThread implements Runnable {
		
		private SelectionEvent e;
		
		ChangeParamsCompositeThread(SelectionEvent e) {
			this.e = e;
		}
		public void setEvent(SelectionEvent event) {
			this.e = event;
		}
		public void run() {
			// Data that is not an IObject leaves currentObject unchanged but is still dispatched,
			// so it shows the empty composite.
			Object object = e.data;
			if (object instanceof IObject)
				currentObject = (IObject) object;
			
			int detail = e.detail;
			if (detail == 2) {		// double click
				// currentObject was just assigned from this same data, so the test holds for any
				// IObject, and the editor is rebuilt before its double-click action runs.
				if (currentObject == object)
					performSingleClick(object);
				performDoubleClick(object);
			}
			else {			// assume single click			
				performSingleClick(object);
			}
			// The new scroll content is handed to ActionRegistry after every change, so it always
			// refers to the composite now shown.
			ActionRegistry.setNavigatedComponents((Composite) scrolled.getContent(), 10, 1);
		}

		
	}
}
