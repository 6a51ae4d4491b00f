package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.library.util.DefaultExpandComposite;
import com.zennotec.ipp.parameters.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * This class defines the generic parameters panel of a control frame. It
 * offers a button that opens the advanced settings dialog of the associated
 * operation.
 * 
 */
public class DefCFParametersComposite extends DefaultExpandComposite implements SelectionListener {

	/**
	 * The composite that contains the elements of this panel.
	 */
	private Composite elementsComposite;

	/**
	 * The button used to show extra parameters.
	 */
	private Button extraParamsButton;

	/**
	 * Reference to the operation object.
	 */
	private IOperation operationData;

	/**
	 * Constructor for DefCFParametersComposite.
	 * 
	 * @param parent
	 *            the parent UI component.
	 * @param operation
	 *            the operation object.
	 */
	public DefCFParametersComposite(Composite parent, IOperation operation) {
		super(parent);
		// operationData is assigned only after super(parent) returns, so any code that the
		// superclass constructor runs still sees it as null.
		initData(operation);
	}

	/**
	 * Initialize GUI components.
	 */
	@Override
	protected void init() {
		super.init();

		// This follows super.init(), so expandComposite is configured only after the superclass
		// initialisation has run.
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);
	}

	/**
	 * Store operation reference.
	 * 
	 * @param operation
	 *            the operation object.
	 */
	private void initData(IOperation operation) {
		this.operationData = operation;

	}

	/**
	 * Create UI components of this panel.
	 * 
	 * @param parent
	 *            the parent UI component.
	 */
	private void createComponents(Composite parent) {
		// Build the component children.
		// The general parameters composite
		elementsComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginLeft = 5;
		layout.marginRight = 12;
		layout.marginBottom = 20;
		layout.marginHeight = 0;

		elementsComposite.setLayout(layout);
		elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		// A preferred height of only 3 pixels keeps the panel from asking for room for its
		// content. The grab flags above still let it expand into whatever space the parent gives
		// it.
		gridData.heightHint = 3;
		elementsComposite.setLayoutData(gridData);

		extraParamsButton = new Button(elementsComposite, SWT.PUSH);
		extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings"));
		GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
		extraParamsButton.setLayoutData(buttonData);
		extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
		extraParamsButton.addSelectionListener(this);

	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// No code required.
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 * 
	 * @param event
	 *            the selection event.
	 */
	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		// Only extraParamsButton has this listener, but the source check keeps any other selection
		// from opening the dialog.
		if (src.equals(extraParamsButton)) {
			performExtraParamsAction();
		}
	}

	/**
	 * Show properties dialog
	 */
	public void performExtraParamsAction() {
		// operationData and its property descriptors must be non-null here. The dialog is parented
		// to the shell of this panel's parent.
		PropertiesDialog dialog = new PropertiesDialog(parent.getShell(),
				operationData.getPropertyDescriptors().getDialogSubGroups(), operationData);
		dialog.open();

	}

}
