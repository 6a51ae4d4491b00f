/*
 * Runs consistency checks from three buttons (current view, panel, whole project) and lists the
 * results as clickable rows in a scrolling area. Each button handler clears the previous rows,
 * gets a Vector of ConsistencyCheckError from ConsistencyChecker and passes it to showErrors.
 * showErrors adds warnings before infos and stops after 100 messages. Rows are keyed by the
 * checked object's hashCode in temp and errors, so several messages about one object merge into
 * one row. Clicking a row's heading reads back the object stored on the label and opens the
 * matching editor through EditorChanger.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.ConsistencyCheckError;
import com.zennotec.ipp.core.util.ConsistencyChecker;
import com.zennotec.ipp.help.Messages;
import com.zennotec.ipp.library.util.DefaultExpandComposite;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Composite for performing consistency checks.
 */
public class ConsistencyCheckComposite extends DefaultExpandComposite implements SelectionListener, MouseListener {
	
	private Button currentViewButton;
	private Button panelButton;
	private Button projectButton;
	
	private Composite checkComposite;
	/**
	 * Maps an object's hashCode to the row composite that shows it. removeErrorLinks disposes
	 * every value, and addLink reuses any row found here.
	 */
	private Hashtable temp = new Hashtable();
	/**
	 * Holds the hashCodes of objects that already have a row and is checked before a new row is
	 * built. The local variables named errors in the check methods hide this field.
	 */
	private Vector errors = new Vector();
	/**
	 * The "..." label added when the 100-message cap is reached. It is kept so the next check can
	 * dispose it.
	 */
	private Label dotsLabel;
	
	private ScrolledComposite sc;
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public ConsistencyCheckComposite(Composite parent) {
		
		super(parent);
		
	}
	
	/**
	 * Creates the ui for the composite.
	 * @see com.zennotec.ipp.library.util.DefaultExpandComposite#init()
	 */
	protected void init() {
		
		super.init();
		
		expandComposite.setBackground(ColorHolder.helpBackgroundColor);
		expandComposite.setLayout(new GridLayout(1, false));

		int style = SWT.H_SCROLL | SWT.V_SCROLL;
		sc = new ScrolledComposite(expandComposite, style);
				
		GridLayout scLayout = new GridLayout();
		scLayout.marginWidth = 0;
		scLayout.marginHeight = 0;
		sc.setLayout(scLayout);
		GridData scData = new GridData(GridData.FILL_BOTH);
		scData.grabExcessHorizontalSpace = true;
		scData.grabExcessVerticalSpace = true;
		sc.setLayoutData(scData);

		// Holds the three buttons, then one row per checked object; rows are added and disposed as
		// checks run.
		checkComposite = new Composite(sc, SWT.NONE);
		checkComposite.setBackground(ColorHolder.helpViewsBackgroundColor);
		GridData checkData = new GridData(GridData.FILL_BOTH);
		checkComposite.setLayoutData(checkData);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 30;
		layout.marginTop = 17;
		layout.verticalSpacing = 8;
		checkComposite.setLayout(layout);
		
		
		currentViewButton = new Button(checkComposite, SWT.NONE);
		GridData currentViewData = new GridData();
		currentViewData.grabExcessHorizontalSpace = true;
		currentViewData.widthHint = 135;
		currentViewData.heightHint = 20;
		currentViewButton.setLayoutData(currentViewData);
		currentViewButton.setText(Messages.getString("check.current.view.button"));
		// All three buttons share this class as listener, and widgetSelected tells them apart by
		// event source.
		currentViewButton.addSelectionListener(this);
		currentViewButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		
		
		panelButton = new Button(checkComposite, SWT.NONE);
		GridData panelData = new GridData();
		panelData.widthHint = 135;
		panelData.heightHint = 20;
		panelButton.setLayoutData(panelData);
		panelButton.setText(Messages.getString("check.panel.button"));
		panelButton.addSelectionListener(this);
		panelButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		
		
		projectButton = new Button(checkComposite, SWT.NONE);
		GridData projectData = new GridData();
		projectData.widthHint = 135;
		projectData.heightHint = 20;
		projectButton.setLayoutData(projectData);
		projectButton.setText(Messages.getString("check.project.button"));
		projectButton.addSelectionListener(this);
		projectButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
	
		// With expand set on both axes the content fills the viewport, and scrollbars appear only
		// once the viewport is smaller than the minimum size set in layoutCheckComposite.
		sc.setContent(checkComposite);
		checkData.grabExcessHorizontalSpace = true;
		checkData.grabExcessVerticalSpace = true;
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.setBackground(ColorHolder.helpBackgroundColor);

	}
		
	private void checkCurrentView() {
		
		// Clearing first keeps rows from an earlier check from merging with the new results, since
		// addLink merges messages by object.
		removeErrorLinks();
		
		Vector errors = ConsistencyChecker.checkCurrentView();
		
		showErrors(errors);
		
	}
	
	private void checkPanel() {
		
		removeErrorLinks();
		
		Vector errors = ConsistencyChecker.checkPanel();

		showErrors(errors);

	}
	
	/**
	 * Disposes every result row and the "..." label, empties both lookups and lays out again so
	 * the scroll minimum shrinks back to the buttons alone. The buttons are not in temp, so they
	 * stay.
	 */
	private void removeErrorLinks() {
		
		Enumeration keys = temp.keys();
		while(keys.hasMoreElements()){
			Composite link = (Composite)temp.get(keys.nextElement());
			link.dispose();
		}
		
		if(dotsLabel != null) {
			dotsLabel.dispose();
			dotsLabel = null;
		}
		errors.removeAllElements();
		temp.clear();
		layoutCheckComposite();
		
	}
	
	/**
	 * Shows one message for object, either by creating its row or by extending the existing one.
	 * isError picks the warning icon over the info icon, and layout says whether to lay out at
	 * once.
	 */
	private void addLink(String message, IObject object, boolean isError, boolean layout){
		
		String id = object.getID();
		String heading = object.getName();
		IObject.Type type = object.getType();
		
		// A screen or container is prefixed by its parent's name, so a screen Home under a parent
		// Main reads "Main Home". Applications and panels show only their own name, and every
		// other type is prefixed by its subtype.
		if(type == IObject.Type.SCREEN || type == IObject.Type.CONTAINER) {
			heading = object.getParent().getName()+" "+heading;
		}else if(type != IObject.Type.APPLICATION && type != IObject.Type.PANEL) {
			String subType = object.getSubType();
			heading = subType+" "+heading;			
		}
		
		String errorId = id+"_"+heading;
		
		
		
		// The hashCode is autoboxed to an Integer, so indexOf compares it by value with the stored
		// codes.
		if(errors.indexOf(object.hashCode()) == -1){
			
			Composite errorComposite = new Composite(checkComposite, SWT.NONE);
			GridLayout errorLayout = new GridLayout();
			errorLayout.numColumns = 2;
			errorComposite.setLayout(errorLayout);
			GridData errorData = new GridData(GridData.FILL_HORIZONTAL);
			errorData.verticalIndent = 20;
			errorComposite.setLayoutData(errorData);
			errorComposite.setBackground(ColorHolder.helpViewsBackgroundColor);

			// Children are created in the order icon, heading, message, and the merge branch below
			// relies on indexes 0 and 2.
			Label labelIcon = new Label(errorComposite, SWT.NONE);
			if(isError) {
				labelIcon.setBackgroundImage(ResourceManager.getImage("IP_HELP_warning.png", null));
			} else {
				labelIcon.setBackgroundImage(ResourceManager.getImage("IP_HELP_info.png", null));				
			}
			GridData iconData = new GridData();
			iconData.widthHint = 16;
			iconData.heightHint = 16;
			labelIcon.setLayoutData(iconData);

			Label labelText = new Label(errorComposite, SWT.NONE);
			labelText.setText(heading);
			GridData textData = new GridData();
			labelText.setLayoutData(textData);
			// mouseDown reads this object back to decide which editor to open.
			labelText.setData(object);
			labelText.setBackground(ColorHolder.helpViewsBackgroundColor);
			labelText.addMouseListener(this);
			labelText.setCursor(labelText.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			labelText.setFont(FontsHolder.BASIC_GROUP_FONT);
			

			Label messageText = new Label(errorComposite, SWT.NONE);
			messageText.setText(message);
			GridData msgData = new GridData(GridData.FILL_HORIZONTAL);
			msgData.horizontalSpan = 2;
			messageText.setLayoutData(msgData);
			messageText.setBackground(ColorHolder.helpViewsBackgroundColor);
			messageText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
			

			// Both lookups are filled together, because the else branch expects temp to hold a row
			// for every code in errors.
			errors.addElement(object.hashCode());
			temp.put(object.hashCode(), errorComposite);
		
		
		} else {
			
			Composite errorComposite = (Composite)temp.get(object.hashCode());
			
			// On a merge an error upgrades the icon to warning, but an info never turns a warning
			// back into an info icon.
			if(isError){
				Label labelIcon = (Label)errorComposite.getChildren()[0];
				labelIcon.setBackgroundImage(ResourceManager.getImage("IP_HELP_warning.png", null));
			}
			
			Label messageText = (Label) errorComposite.getChildren()[2];
			// A message already contained in the row's text is not appended again.
			if(messageText.getText().indexOf(message) == -1){
				messageText.setText(messageText.getText().trim() + System.getProperty("line.separator") + message);
			}
			temp.put(object.hashCode(), errorComposite);

		}
		
		
		// showErrors passes false and lays out once at the end instead of once per row.
		if(layout) {
			layoutCheckComposite();
		}
				
	}
	
	/**
	 * Called after rows change, so the scroll minimum follows the content and scrollbars appear
	 * once the content outgrows the viewport.
	 */
	private void layoutCheckComposite() {
				
		// SWT.DEFAULT gives the preferred size used as the scroll minimum.
		Point size = checkComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		
		sc.setMinHeight(size.y);
		sc.setMinWidth(size.x);
		
		// Repositions the children so that rows added or disposed since the last layout show in
		// place.
		checkComposite.layout();
		
	}
	
	/**
	 * Public so that ConsistencyCheckProjectAction can run the whole-project check directly. It
	 * follows the same clear, check and show steps as the button handlers.
	 */
	public void checkProject(){
				
		removeErrorLinks();
		
		Vector errors = ConsistencyChecker.checkProject();

		showErrors(errors);

	}
		
	/**
	 * Two passes over the same list put every warning above every info. count counts addLink
	 * calls, not rows, so merged messages also use up the cap. With 80 errors and 50 infos, all 80
	 * errors and the first 20 infos show, then "...". An empty list only lays out again.
	 */
	public void showErrors(Vector<ConsistencyCheckError> errors){
		
		
		int count = 0;

		int maxShowing = 100;

		// Add all the error messages first.
		for(int i = 0; i < errors.size(); i++) {

			ConsistencyCheckError error = errors.elementAt(i);

			if(error.isError){
				addLink(error.message, error.object, error.isError, false);
				count++;
				if(count == maxShowing) {
					showDotsLabel();
					// Returning here skips the final layout, which showDotsLabel does itself.
					return;
				}
			}

		}
		
		// Then the infos.
		for(int i = 0; i < errors.size(); i++) {

			ConsistencyCheckError error = errors.elementAt(i);

			if(!error.isError){
				addLink(error.message, error.object, error.isError, false);
				count++;
				if(count == maxShowing) {
					showDotsLabel();
					return;
				}
			}

		}

		
		layoutCheckComposite();
		
	}

	private void showDotsLabel() {
		
		dotsLabel = new Label(checkComposite, SWT.NONE);
		dotsLabel.setText("...");
		dotsLabel.setBackground(ColorHolder.helpViewsBackgroundColor);
		layoutCheckComposite();

	}
	
	
	/**
	 * Handler for the check buttons.
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {

		// Events from any other source are ignored.
		if(e.getSource().equals(currentViewButton)){
			
			checkCurrentView();
		
		} else if(e.getSource().equals(panelButton)){
			
			checkPanel();
			
		} else if(e.getSource().equals(projectButton)){
						
				checkProject();
			
		}

	}

	/**
	 * default selected.
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(
	 *      org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * Required by MouseListener; only a single press opens an editor.
	 */
	public void mouseDoubleClick(MouseEvent e) {
		
		
		
	}

	/**
	 * Only heading labels register this listener, so a Label source carries the IObject set in
	 * addLink.
	 */
	public void mouseDown(MouseEvent e) {
		
		if(e.getSource() instanceof Label) {
			
			IObject obj = (IObject) ((Label) e.getSource()).getData();
			
			// The order matters. An application inside a panel or container opens the template
			// editor on itself, and this test must come before the general application case, which
			// opens the page editor on the parent. Containers open the navigation editor on their
			// parent, panels on themselves, and screens open the page editor on themselves. Any
			// other type does nothing.
			if(obj instanceof IApplication && (obj.getParent() instanceof IPanel || obj.getParent() instanceof IContainer)) {
				EditorChanger.setActiveEditor("template.editor", obj);
			} else if(obj instanceof IApplication || obj instanceof IOperation) {
				EditorChanger.setActiveEditor("page.editor", (IObject)obj.getParent());
			} else if(obj instanceof IContainer) {
				EditorChanger.setActiveEditor("navigation.editor", (IObject)obj.getParent());
			} else if(obj instanceof IPanel) {
				EditorChanger.setActiveEditor("navigation.editor", obj);
			} else if(obj instanceof IScreen) {
				EditorChanger.setActiveEditor("page.editor", obj);
			}
			
		}
		
	}

	public void mouseUp(MouseEvent e) {
				
		
	}
	
	/**
	 * Disposes the check composite.
	 */
	public void dispose() {
		
		// Disposing checkComposite also disposes its buttons and rows, as they are its SWT
		// children. The null check makes a second call do nothing.
		if (checkComposite != null) {
			
			checkComposite.dispose();
			checkComposite = null;
			
		}
		
	}
	
}
