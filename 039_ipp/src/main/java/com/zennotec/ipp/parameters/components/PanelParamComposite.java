/*
 * Builds the SWT parameters pane for one panel object: a name field, buttons for basic and
 * application settings, and a grid of buttons that each open a custom editor for one of the
 * panel's applications. The widgets are created in init and then bound to the panel in initData,
 * which attaches the panel to every button and enables only the editor buttons whose application
 * the panel holds. The pane registers itself as a listener on the panel so later renames and
 * application add, remove, enable and disable events keep the name field and the button states in
 * step, and it removes itself in dispose. Name edits are written back to the panel on Enter or
 * focus loss, after a project-wide uniqueness check.
 */
package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.applications.ApplicationsSettingsDialog;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.panel.PanelBasicSettingsDialog;

import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Acts as its own listener for editor-button clicks, name-field focus and keys, scrolled-composite
 * resizes and panel model events; the empty handlers exist only to satisfy those interfaces.
 */
public class PanelParamComposite extends DefaultExpandComposite 
	implements SelectionListener, FocusListener, KeyListener, ControlListener, IObjectListener {
	
	//objects
	private Composite elementsComposite;
	/**
	 * The panel being edited; set in initData and also the object the listener is registered on,
	 * so dispose removes the listener from this same object.
	 */
	private IPanel panelData;
	
	// controls
	private CTextField nameText;
	
	/**
	 * Editor buttons, one per application kind; each is enabled only while the panel holds the
	 * matching application, as decided by getApplicationButton.
	 */
	private Button timeswitchBtn;
	private Button simulationBtn;
	private Button routinessBtn;
	private Button controlUnitBtn;
	private Button errAndAlertBtn;
	private Button logicBtn;
	private Button sceneBtn;
	private Button accessBtn;
	private Button irRemoteBtn;
	/**
	 * The basic and application settings buttons are never disabled by setButtonsState or by model
	 * events, unlike the editor buttons.
	 */
	private Button basicButton;
	private Button appButton;
	private Button mobileBtn;
	private Button simpleWeeklyBtn;
	
	/**
	 * Property descriptors of the panel, read once in initData; their editor sub-groups feed the
	 * basic settings dialog.
	 */
	private PropertyDescriptorGroup descriptor;
	
	public PanelParamComposite(Composite parent, IPanel panelData) {
		super(parent);
		// initData reads nameText and every button, so the widgets must already exist here, which
		// means init has to have run before this call.
		initData(panelData);
	}

	@Override
	protected void init() {
		super.init();
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);
	}

	private void initData(IPanel panelData) {
		this.panelData = panelData;
		panelData.addIObjectChangeListener(this);
		String name = panelData.getName();
		// A panel without a name shows an empty field rather than passing null to setText.
		if(name == null) {
			name = "";
		}
		descriptor = panelData.getPropertyDescriptors();
		nameText.setText(name);
		basicButton.setData(panelData);
		appButton.setData(panelData);
		timeswitchBtn.setData(panelData);
		simulationBtn.setData(panelData);
		routinessBtn.setData(panelData);
		controlUnitBtn.setData(panelData);
		errAndAlertBtn.setData(panelData);
		logicBtn.setData(panelData);
		sceneBtn.setData(panelData);
		accessBtn.setData(panelData);
		irRemoteBtn.setData(panelData);
		mobileBtn.setData(panelData);
		simpleWeeklyBtn.setData(panelData);
		setButtonsState();
	}
	
	/**
	 * Resets all eleven editor buttons to disabled, then enables one per application the panel
	 * reports; applications with no matching button are skipped. For example, a panel holding only
	 * a scene application ends with just sceneBtn enabled.
	 */
	private void setButtonsState() {
		timeswitchBtn.setEnabled(false);
		simulationBtn.setEnabled(false);
		routinessBtn.setEnabled(false);
		controlUnitBtn.setEnabled(false);
		errAndAlertBtn.setEnabled(false);
		logicBtn.setEnabled(false);
		sceneBtn.setEnabled(false);
		accessBtn.setEnabled(false);
		irRemoteBtn.setEnabled(false);
		mobileBtn.setEnabled(false);
		simpleWeeklyBtn.setEnabled(false);
		List<IApplication> apps = panelData.getApplications();
		for(int i = 0; i < apps.size(); i++) {
			Button button = getApplicationButton(apps.get(i));
			if(button != null)
				button.setEnabled(true);
		}
	}
	
	private void createComponents(Composite parent) {
		// create composite where other content will be placed
		elementsComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// Two columns: the fixed-width name and settings column on the left, the editor-button
		// area on the right.
		layout.numColumns = 2;
		elementsComposite.setLayout(layout);
		elementsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);
		
		createLeftComposite(elementsComposite);
		createRightComposite(elementsComposite);
		// Repaints at once and runs a layout pass that flushes cached sizes, so the newly added
		// children are sized and shown.
		parent.redraw();
		parent.update();
		parent.layout(true);
	}
	
	private void createLeftComposite(Composite parent) {
		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginHeight = 0;
		leftComposite.setLayout(layout);
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData();
		gridData.widthHint = 195;
		leftComposite.setLayoutData(gridData);
		
		// create name label
		Label nameLabel = new Label(leftComposite, SWT.NONE);
		GridData nameLayoutData = new GridData();
		nameLabel.setText(Messages.getString("PanelParamComposite.Name"));
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		nameLayoutData.widthHint = 185;
		nameLabel.setLayoutData(nameLayoutData);
		
		// create name text field
		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData();
		nameData.widthHint = 185;
		nameText.setLayoutData(nameData);
		
		// create basic settings button
		basicButton = new Button(leftComposite, SWT.NONE);
		GridData basicButtonGridData = new GridData();
		basicButton.setText(Messages.getString("PanelParamComposite.BasicSettings"));
		basicButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		basicButtonGridData.heightHint = 18;
		basicButton.setLayoutData(basicButtonGridData);
		basicButton.setBackground(ColorHolder.parametersBackgroundColor); 
		basicButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				// Routed to a dedicated method because this class's own widgetSelected only tells
				// the editor buttons apart.
				PanelParamComposite.this.basicSettingsAction();
			}
			
		});
		
		Composite appComposite = new Composite(leftComposite, SWT.NONE);
		GridLayout appLayout = new GridLayout();
		appLayout.horizontalSpacing = 0;
		appLayout.marginWidth = 0;
		appLayout.marginLeft = 0;
		appLayout.marginRight = 0;
		// The top margin of 13 sets the application settings button apart from the basic settings
		// button above it.
		appLayout.marginTop = 13;
		appComposite.setLayout(appLayout);
		appComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData appGridData = new GridData(GridData.FILL_BOTH);
		appGridData.widthHint = 175;
		appComposite.setLayoutData(appGridData);
		// create application settings button
		appButton = new Button(appComposite, SWT.LEFT | SWT.PUSH);
		GridData appButtonGridData = new GridData();
		appButton.setText(Messages.getString("PanelParamComposite.ApplicationsSettings"));
		appButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		appButtonGridData.heightHint = 18;
		appButtonGridData.widthHint = 175;
		appButton.setLayoutData(appButtonGridData);
		appButton.setBackground(ColorHolder.parametersBackgroundColor); 
		appButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				PanelParamComposite.this.appSettingsAction();
			}
		});
	}
	
	private void createRightComposite(Composite parent) {
		Composite rightComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 5;
		layout.marginHeight = 0;
		layout.numColumns = 3;
		rightComposite.setLayout(layout);
		rightComposite.setBackground(ColorHolder.parametersBackgroundColor);
		
		ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 4);
		createButtons1(rightComposite);
	}
	
	private void createButtons1(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 16;
		layout.verticalSpacing = 7;
		layout.marginWidth = 10;
		layout.marginLeft = 0;
		layout.marginHeight = 0;
		layout.numColumns = 3;
		// Equal-width columns keep the three button columns aligned; a GridLayout fills cells row
		// by row, so the creation order below fixes where each button appears.
		layout.makeColumnsEqualWidth = true;
		container.setLayout(layout);
		container.setBackground(ColorHolder.parametersBackgroundColor);
		GridData data = new GridData(GridData.FILL_VERTICAL);
		data.widthHint = 579;
		container.setLayoutData(data);
		
		// create custom editors label
		Label nameLabel = new Label(container, SWT.NONE);
		GridData nameLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		nameLabel.setText(Messages.getString("PanelParamComposite.CustomEditors"));
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		// Spanning all three columns puts the heading on a row of its own, so the buttons start on
		// the next row.
		nameLayoutData.horizontalSpan = 3;
		nameLabel.setLayoutData(nameLayoutData);
		
		// create buttons for app. editors
		timeswitchBtn = createButton(container, Messages.getString("PanelParamComposite.AnnualTimeswitch"));
		simulationBtn = createButton(container, Messages.getString("PanelParamComposite.PresenceSimulation"));
		irRemoteBtn = createButton(container, Messages.getString("PanelParamComposite.IrRemoteControlFunctions"));
		routinessBtn = createButton(container, Messages.getString("PanelParamComposite.WeeklyRoutines"));
		controlUnitBtn = createButton(container, Messages.getString("PanelParamComposite.ControlUnit"));
		mobileBtn = createButton(container, Messages.getString("PanelParamComposite.MobileApplication"));
		logicBtn = createButton(container, Messages.getString("PanelParamComposite.LogicFunctions"));
		errAndAlertBtn = createButton(container, Messages.getString("PanelParamComposite.ErrorAndAlertNotice"));
		simpleWeeklyBtn = createButton(container, Messages.getString("PanelParamComposite.SimpleWeeklyTimers"));
		sceneBtn = createButton(container, Messages.getString("PanelParamComposite.EditScenes"));
		accessBtn = createButton(container, Messages.getString("PanelParamComposite.AccessControl"));
		
	}
	
	private Button createButton(Composite parent, String name) {
		Button result = new Button(parent, SWT.LEFT | SWT.PUSH);
		result.setText(name);
		// Every editor button shares this pane as its selection listener, so widgetSelected tells
		// them apart by event source.
		result.addSelectionListener(this);
		result.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		result.setBackground(ColorHolder.parametersBackgroundColor); 
		GridData buttonData = new GridData(GridData.FILL_HORIZONTAL);
		buttonData.heightHint = 18;
		buttonData.widthHint = 175;
		result.setLayoutData(buttonData);
		result.pack();
		return result;
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Maps the clicked button to an application class name and an editor ID, looks the application
	 * up on the panel, and opens its editor dialog only when both were found. A click from any
	 * other source, or on a button whose application the panel lacks, does nothing.
	 */
	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		IApplication app = null;
		String id = null;
		if(timeswitchBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.calendar.CalendarApplication");
			id = "Calendar";
		} else if(simulationBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.simulated.SimulatedPresenceApplication");
			id = "SIMULATED PRESENCE";
		} else if(routinessBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.weekly.WeeklyTimersApplication");
			id = "Weekly";
		} else if(controlUnitBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.alarm.AlarmApplication");
			id = "Alarm";
		} else if(errAndAlertBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.fault.FaultAlarmApplication");
			id = "Fault";
		} else if(logicBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication");
			id = "Logic";
		} else if(sceneBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.scene.SceneApplication");
			id = "Scene";
		} else if(accessBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.access.AccessControlApplication");
			id = "Access Control";
		} else if(irRemoteBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.irremote.IRRemoteEditorApplication");
			id = "IR Remote Control";
		} else if(mobileBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.mobile.MobileApplication");
			id = "Mobile";
		} else if(simpleWeeklyBtn.equals(src)) {
			app = getPanelApp("com.zennotec.ipp.impl.editors.app.simple.weekly.SimpleWeeklyTimersApplication");
			id = "Simple Weekly";
		}
		
		if(app != null && id != null) {
			EditorChanger.openEditorDialog(parent.getShell(), app, id);
		}
	}	
	
	/**
	 * Scans the panel's applications in order and returns the first whose class has exactly the
	 * given fully qualified name. IWrapper instances are unwrapped first so the comparison sees
	 * the wrapped class rather than the wrapper. Returns null when nothing matches or the list is
	 * empty.
	 */
	private IApplication getPanelApp(String clazz) {
		List<IApplication> apps = panelData.getApplications();
		IApplication res = null;
		for(IApplication app: apps) {
			app = app instanceof IWrapper
				? (IApplication)((IWrapper) app).getRealObject()
				: app;
			if(app.getClass().getName().equals(clazz)) {
				res = app;
				break;
			}
		}
		return res;
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Leaving the name field commits the edit, so typing a name and clicking elsewhere saves it
	 * without pressing Enter.
	 */
	public void focusLost(FocusEvent e) {
		Object src = e.getSource();
		if(src.equals(nameText)) {
			changePanelName();
		}
	}

	public void keyPressed(KeyEvent e) {
		Object src = e.getSource();
		// Only Enter commits; every other key just edits the text.
		if(src.equals(nameText) && e.character == SWT.CR) {
			changePanelName();
		}
	}
	
	/**
	 * Trims the input and stores it only when it is non-empty and unique; otherwise puts the
	 * panel's current name back in the field. Example: entering "  Hall  " stores "Hall", while
	 * entering only spaces restores the old name without any dialog.
	 */
	private void changePanelName() {
		String name = nameText.getText().trim();
		if(!"".equals(name) && isUniqueName(name)) {
			panelData.setName(name);
		} else {
			nameText.setText(panelData.getName());
			// Clearing the marker after the rollback lets the same duplicate name raise the error
			// dialog again the next time it is entered.
			dialogShownForName = null;
		}
	}
	
	/**
	 * Holds the name for which the duplicate-name dialog was last shown. A repeated check of that
	 * same name returns false without opening a second dialog, for instance when focusLost fires
	 * again while the dialog is open.
	 */
	private String dialogShownForName = null;
	private boolean isUniqueName(String newName) {
		// skip showing the error dialog again for the same name
		if(newName.equals(dialogShownForName)) {
			return false;
		}
		// Walks every panel on every level of the active project; null level lists and null panel
		// vectors are skipped, so a project with no panels accepts any name.
		Project project = Project.getActiveProject();
		Vector<String> v = project.getLevels();
		if(v != null) {
			for(String level : v) {
				Vector<IPanel> panels = project.getPanels(level);
				if(panels != null) {
					for(IPanel panel : panels) {
						// The edited panel is excluded, so committing its current name again does
						// not count as a duplicate.
						if(panel != panelData) {
							if(newName.equals(panel.getName())) {
								dialogShownForName = newName;
								MessageDialog.openErrorDialog(parent.getShell(), 
										Messages.getString("ControlUtils.IncorrectValue"), 
										Messages.getString("PanelParamComposite.NotUniqueName"));
								return false;
							}
						}
					}
				}
			}
		}
		dialogShownForName = null;
		return true;
	}

	public void keyReleased(KeyEvent e) {
	}

	public void controlMoved(ControlEvent e) {
	}

	/**
	 * Keeps paging on a scrolled composite equal to one visible screen. With a client area 400
	 * wide and 300 high, a vertical page step scrolls 300 pixels and a horizontal page step
	 * scrolls 400.
	 */
	public void controlResized(ControlEvent e) {
		Object source = e.getSource();
		if(source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) source;
			Rectangle clientArea = sc.getClientArea();
			ScrollBar verticalBar = sc.getVerticalBar();
			if(verticalBar != null)
				verticalBar.setPageIncrement(clientArea.height);
			ScrollBar horBar = sc.getHorizontalBar();
			if(horBar != null)
				horBar.setPageIncrement(clientArea.width);
		}
		
	}
	
	private void basicSettingsAction() {
		PanelBasicSettingsDialog dialog = new PanelBasicSettingsDialog(parent.getShell(), descriptor.getEditorSubGroups(), panelData);
		dialog.open();	
	}

	private void appSettingsAction() {
		// Only applications with generic editors are offered; a null or empty result shows an
		// information message instead of an empty dialog.
		List<IApplication> apps = ParamUtils.getAppsWithGenericEditors(panelData.getApplications());
		if(apps!=null && apps.size()!=0 ) {
			ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(parent.getShell(), panelData, apps);
			dialog.open();
		} else {
			MessageDialog.openInformationDialog(parent.getShell(), Messages.getString("PanelParamComposite.Warning"), Messages.getString("PanelParamComposite.NoApplications"));
		}
	}

	/**
	 * Handles two kinds of event: a name change of this panel itself, and events whose parent is
	 * this panel, which are checked for application changes. The panel may be a wrapper, so in the
	 * rename case the event element is compared with the wrapped object instead.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		IObject elem = evt.getElement();
		boolean isSameObject = panelData instanceof IWrapper ? elem == ((IWrapper)panelData).getRealObject() : elem == panelData;
		if(isSameObject && evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
			// Skips a disposed field and text that already matches, so a rename made from this
			// field does not rewrite its own text.
			if(nameText != null && !nameText.isDisposed() && !nameText.getText().equals(elem.getName())) {
				nameText.setText(elem.getName());
			}
		} else if(panelData.equals(evt.getParent())) {
			// When a container is reported, each of its direct children is handled as the event's
			// element, so a group of applications updates every matching button.
			if(elem instanceof IContainer) {
				Vector<IObject> children = ((IContainer)elem).getChildren();
				for(IObject child : children) {
					proccessAppEvent(child,evt);
				}
			}
			else {
				proccessAppEvent(elem, evt);
			}	
		} 
	}
	
	/**
	 * Add and enable events turn the application's button on, and remove and disable events turn
	 * it off. Other event types and objects that are not applications leave the buttons untouched.
	 */
	private void proccessAppEvent(IObject elem, IObjectEvent evt) {
		if(elem instanceof IApplication) {
			IObjectEvent.Type type = evt.getType();
			if(type == IObjectEvent.Type.IOBJECT_ADD || type == IObjectEvent.Type.APPLICATION_ENABLED) {
				Button button = getApplicationButton((IApplication)elem);
				if(button != null && !button.isDisposed()) {
					button.setEnabled(true);
				}
			} else if(type == IObjectEvent.Type.IOBJECT_REMOVE || type == IObjectEvent.Type.APPLICATION_DISABLED) {
				Button button = getApplicationButton((IApplication)elem);
				if(button != null && !button.isDisposed()) {
					button.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Returns the editor button for an application by comparing the ID that EditorChanger reports
	 * with the same literals that widgetSelected passes when opening editors. Returns null when
	 * the ID has no button.
	 */
	private Button getApplicationButton(IApplication app) {
		String appID = EditorChanger.getApplicationID(app);
		if(appID == "Calendar") {
			return timeswitchBtn;
		}
		if(appID == "SIMULATED PRESENCE") {
			return simulationBtn;
		}
		if(appID == "Weekly") {
			return routinessBtn;
		}
		if(appID == "Alarm") {
			return controlUnitBtn;
		}
		if(appID == "Fault") {
			return errAndAlertBtn;
		}
		if(appID == "Logic") {
			return logicBtn;
		}
		if(appID == "Scene") {
			return sceneBtn;
		}
		if(appID == "Access Control") {
			return accessBtn;
		}
		if(appID == "IR Remote Control") {
			return irRemoteBtn;
		}		
		if(appID == "Mobile") {
			return mobileBtn;
		}
		if(appID == "Simple Weekly") {
			return simpleWeeklyBtn;
		}
		return null;
	}

	@Override
	public void dispose() {
		if(panelData != null) {
			// Moving focus off the name field before teardown fires focusLost, which commits a
			// pending name edit while the panel and widgets still exist. The listener is removed
			// afterwards so later model events no longer reach disposed widgets.
			if(!accessBtn.isDisposed()) {
				if(nameText.isFocusControl())
					accessBtn.setFocus();
			}
			panelData.removeIObjectChangeListener(this);
		}
		super.dispose();
	}
	
}
