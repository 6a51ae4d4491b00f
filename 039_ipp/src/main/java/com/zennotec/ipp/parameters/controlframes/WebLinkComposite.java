/*
 * Builds an SWT parameter panel for a web-link operation: a bold-labelled editable text bound to
 * the operation's first general text property, a read-only field for its second general text
 * property with a browse-bookmark button, and an advanced-settings button that opens a properties
 * dialog. Each text field carries its PropertyDescriptor as widget data, so focus loss and the
 * Enter key write the typed text back through modifyTextField. Browsing looks up an application
 * node named CP-BROWSER in the parent panel, lets the user pick a bookmark and stores its byte
 * index as one undo batch. The composite listens to the operation and to its parent: repaint
 * requests refresh both fields, and remove events dispose the widgets and unregister the
 * listeners.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.PropertiesDialog;
import com.zennotec.ipp.parameters.dialogs.ListBookmarksDialog;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Composite for the web link control frame.
 */
public class WebLinkComposite extends DefaultExpandComposite implements
		SelectionListener, FocusListener, KeyListener, IObjectListener {

	/**
	 * Holds every widget of this panel; while it is non-null the panel is live, and dispose uses
	 * it as the guard so listeners are removed only once.
	 */
	private Composite elementsComposite;
	/**
	 * Operation being edited; every property value is read from it and written back to it.
	 */
	private IOperation operationData;
	private Composite rightComposite;

	/**
	 * Editable field whose widget data is the GENERAL_TEXT_1_PD descriptor.
	 */
	private CTextField value1Text;

	private Button extraParamsButton;
	/**
	 * Property groups of the operation; their dialog sub groups fill the advanced-settings dialog.
	 */
	private PropertyDescriptorGroup descriptor;
	private Button browseLink;

	/**
	 * Read-only field whose widget data is the GENERAL_TEXT_2_PD descriptor; it shows the selected
	 * bookmark index.
	 */
	private CTextField linkText;

	/**
	 * Parent container, also listened to so its events reach iObjectStateChanged; may be null.
	 */
	private IGenericContainer operationParent;
	
	/**
	 * Help id handed to the bookmarks dialog.
	 */
	private String helpId;

	public WebLinkComposite(Composite parent, IOperation operation) {
		super(parent);
		initData(operation);
		this.helpId = "modal_editPage";
	}

	/**
	 * Widgets are built before the listeners are registered, so an incoming event never finds the
	 * text fields or the button still null.
	 */
	private void initData(IOperation operation) {
		operationData = operation;
		operationParent = operation.getParent();
		if(operation!=null) {
			descriptor = operation.getPropertyDescriptors();
		}
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);
		
		operationData.addIObjectChangeListener(this);
		
		if(operationParent != null) {
			operationParent.addIObjectChangeListener(this);			
		}
	}

	/**
	 * Called after the properties dialog closes and on repaint requests; an absent value shows as
	 * an empty field rather than "null".
	 */
	private void updateData() {
		// updates the text of the text fields according to current operation properties values
		PropertyDescriptor value1TextProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_1_PD);
		Object value2 = ControlUtils.getValue(value1TextProp, operationData);
		value1Text.setText(value2 == null ? "" : value2.toString());
		
		PropertyDescriptor linkProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);
		// The link field shows GENERAL_TEXT_2_PD itself, the same property it writes back to.
		if (linkProp != null) {
			Object value3 = ControlUtils.getValue(linkProp, operationData);
			linkText.setText(value3 == null ? "" : value3.toString());
		}
	}

	/**
	 * Three columns with zero spacing; the left and right composites fill the first two of them.
	 */
	private void createComponents(Composite parent) {

		elementsComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 6;
		layout.numColumns = 3;
		elementsComposite.setLayout(layout);

		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		elementsComposite.setLayoutData(data);
		elementsComposite
				.setBackground(ColorHolder.parametersBackgroundColor);

		createLeftComposite(elementsComposite);
		createRightComposite(elementsComposite);
	}

	private void createLeftComposite(Composite parent) {
		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		layout.numColumns = 4;
		leftComposite.setLayout(layout);

		leftComposite
				.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
		gridData.heightHint = 3;
		// The left part keeps a fixed width hint of 345 pixels, while the right part takes the
		// extra space.
		gridData.widthHint = 345;
		leftComposite.setLayoutData(gridData);

		// create for value 1
		createValue1Group(leftComposite);
		
		createBrowseGroup(leftComposite);
	}

	private void createRightComposite(Composite parent) {
		rightComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginLeft = 15;
		layout.marginRight = 12;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		rightComposite.setLayout(layout);

		rightComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.heightHint = 3;
		rightComposite.setLayoutData(gridData);

		// Vertical separator
		ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

		// Advanced Settings button
		extraParamsButton = new Button(rightComposite, SWT.PUSH);
		extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
		extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		// The button fills its cell and aligns to the bottom-right corner.
		GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
		extraParamsButton.setLayoutData(buttonData);
		extraParamsButton
				.setBackground(ColorHolder.parametersBackgroundColor);
		extraParamsButton.addSelectionListener(this);
	}

	/**
	 * First row of the four-column left grid: the label takes one column and the text field spans
	 * the remaining three.
	 */
	private void createValue1Group(Composite composite) {
		PropertyDescriptor value1TextProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_1_PD);

		// LABEL
		Label label = new Label(composite, SWT.RIGHT);
		label.setText(value1TextProp.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label, SWT.BOLD);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);

		// TEXT FIELD
		value1Text = ControlUtils.createText(composite, this);
		value1Text.setData(value1TextProp);
		Object value = ControlUtils.getValue(value1TextProp, operationData);
		value1Text.setText(value == null ? "" : value.toString()); //$NON-NLS-1$
		GridData value1Data = new GridData(GridData.FILL_HORIZONTAL);
		value1Data.horizontalSpan = 3;
		value1Text.setLayoutData(value1Data);
	}
	
	/**
	 * Second row of the same grid: label (1 column), link field (1) and browse button (2), again
	 * four columns in total.
	 */
	private void createBrowseGroup(Composite composite) {
		PropertyDescriptor value1TextProp = operationData
			.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);

		// LABEL
		Label label = new Label(composite, SWT.RIGHT);
		label.setText(value1TextProp.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label, SWT.BOLD);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);
		
		// Text field for the link
		linkText = ControlUtils.createText(composite, this);
		// Not editable, so its value changes only through the bookmark dialog or the DEL key.
		linkText.setEditable(false);
		linkText.setData(value1TextProp);
		Object value = ControlUtils.getValue(value1TextProp, operationData);
		linkText.setText(value == null ? "" : value.toString()); //$NON-NLS-1$
		GridData value1Data = new GridData(GridData.FILL_HORIZONTAL);
		value1Data.widthHint = 120;
		linkText.setLayoutData(value1Data);
		
		//Browse Bookmark Button
		browseLink = new Button(composite, SWT.PUSH);
		browseLink.setText(Messages.getString("WebLinkComposite.BrowseBookmark")); //$NON-NLS-1$
		browseLink.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData layoutGridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
		layoutGridData.heightHint = 20;
		layoutGridData.widthHint = 140;
		layoutGridData.horizontalSpan = 2;
		browseLink.setLayoutData(layoutGridData);
		browseLink.addSelectionListener(this);
		
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		// Both buttons register this object, so the source decides which action runs.
		if (src.equals(extraParamsButton)) {
			performExtraParamsAction();
		} else if(src.equals(browseLink)) {
			browseLinkAction();
		}
		
	}

	/**
	 * Opening properties dialog
	 */
	public void performExtraParamsAction() {
		// The dialog edits the operation directly; updateData afterwards pulls any changed values
		// into the two fields.
		PropertiesDialog dialog = new PropertiesDialog(parent.getShell(),
				descriptor.getDialogSubGroups(), operationData);
		dialog.open();
		updateData();
	}
	
	/**
	 * Opening bookmarks list
	 */
	protected void browseLinkAction(){
		
		// Looks up the first object of the APPLICATIONS type in the parent panel whose node name
		// is CP-BROWSER; if there is none, an information message is shown and nothing is stored.
		IPanel parentPanel = ObjectUtil.getParentPanel(operationData);
		IObject webBrowser = null;
		
		// get the web browser to display
		Vector<IObject> allPossibleObjects = ParamUtils.getAllObjectsForType(parentPanel, ParamUtils.APPLICATIONS, false);
		
		for (int i = 0; i < allPossibleObjects.size(); i++) {
			IObject next = allPossibleObjects.elementAt(i);
			if (next.getNode().getName().equals("CP-BROWSER")) //$NON-NLS-1$
			{
				webBrowser = next;
				break;
			}
		}
		
		// if no web browser available
		if(webBrowser == null) {
			MessageDialog.openInformationDialog(parent.getShell(), Messages.getString("WebLinkComposite.webbrowser.missing.title"), //$NON-NLS-1$ 
					Messages.getString("WebLinkComposite.webbrowser.missing.msg")); //$NON-NLS-1$
			return;
		}

		ListBookmarksDialog dialog = new ListBookmarksDialog(parent.getShell(),
				Messages.getString("WebLinkComposite.BrowseBookmark"), parentPanel, //$NON-NLS-1$ 
				webBrowser, 3,helpId);
		dialog.open();
		// A value of -1 means the dialog closed without a bookmark being chosen.
		byte index = dialog.getSelectedBookmarkIndex();
		// if a bookmark was selected, store and show its index
		if (index != -1) {
			// Start and stop around the property write so it is recorded as a single undo step;
			// choosing bookmark 4, for example, stores the byte 4 and the field shows "4".
			DoManager.getInstance().startBackwardBatch();
			byte bindex = dialog.getSelectedBookmarkIndex();
			// set the selected bookmark index
			PropertyDescriptor pageProp = (PropertyDescriptor) linkText.getData();
			pageProp.setValue(operationData, bindex);
			linkText.setText(Byte.toString(bindex));
			DoManager.getInstance().stopBackwardBatch();
		}
	}

	/**
	 * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
	 */
	public void focusGained(FocusEvent e) {
	}

	/**
	 * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
	 */
	public void focusLost(FocusEvent e) {
		// Leaving any text field commits its text to the descriptor stored as its data.
		Object src = e.getSource();
		if (src instanceof CTextField && operationData != null) {
			modifyTextField((CTextField) src);
		}
	}

	/**
	 * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
	 */
	public void keyPressed(KeyEvent e) {
		Object src = e.getSource();
			if (src instanceof CTextField) {
			CTextField textField = (CTextField) src;
			// Enter commits just like focus loss; DEL on the link field sets its property to null
			// and blanks it, while DEL in the other field is left to normal editing.
			if (e.character == '\r') {
				modifyTextField(textField);
			} else if (e.keyCode == SWT.DEL) {
				// DEL clears the link
				if (textField == linkText) {
					((PropertyDescriptor)textField.getData()).setValue(operationData, null);
					textField.setText(""); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Non-empty text is stored as a String. Empty text is never written; the field is refilled
	 * with the current property value instead, so clearing a field that held "Home" shows "Home"
	 * again.
	 */
	private void modifyTextField(CTextField textField) {
		String name = textField.getText();
		PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
		if (!"".equals(name)) { //$NON-NLS-1$
			pd.setValue(operationData, name);
		} else {
			Object value = pd.getCurrentValue(operationData);
			if (value == null) {
				value = ""; //$NON-NLS-1$
			}
			textField.setText(value.toString());
		}
	}

	/**
	 * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
	 */
	public void keyReleased(KeyEvent e) {

	}

	/**
	 * Removes both listeners and disposes the widgets; because elementsComposite is then null, a
	 * second call does nothing.
	 */
	@Override
	public void dispose() {
		if (elementsComposite != null) {
			operationData.removeIObjectChangeListener(this);
			
			if(operationParent != null) {
				operationParent.removeIObjectChangeListener(this);			
			}
			
			elementsComposite.dispose();
			elementsComposite = null;
		}
	}

	/**
	 * Events from both the operation and its parent arrive here; only those whose element is the
	 * operation, or the real object behind a wrapper, are handled.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {

		IObject elem = evt.getElement();

		boolean isSameObject = false;

		if (operationData instanceof IWrapper) {
			isSameObject = (elem == ((IWrapper) operationData).getRealObject());
		} else {
			isSameObject = (elem == operationData);
		}

		// The disposed check keeps events that arrive after teardown from touching destroyed
		// widgets.
		if (isSameObject && extraParamsButton != null
				&& !extraParamsButton.isDisposed()) {
			// control frame has been reloaded (ie properties has changed or
			// panel is being duplicated)
			if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
				updateData();
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
				// close composite if necessary
				dispose();
			}
		}

	}



}
