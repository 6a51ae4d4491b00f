/*
 * Builds and runs an SWT parameter panel for one IOperation: a name field and icon-type combo on
 * the left, two state icons with browse buttons and two text fields in the center, and an
 * advanced-settings button on the right. Each control stores its PropertyDescriptor, or a
 * PropertyData pairing, via setData, and the handlers read it back to write values into the
 * operation. Text edits commit on focus loss or Enter, and type changes go through DoManager as
 * one undoable operation. The panel listens to the operation and its parent, refreshing on repaint
 * and rename events and disposing itself when either is removed.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.IconChooserPropertiesDialog;
import com.zennotec.ipp.parameters.common.PropertiesDialog;
import com.zennotec.ipp.parameters.common.PropertyData;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * General Light Composite.
 */
public class LightPushButtonComposite extends DefaultExpandComposite implements SelectionListener, FocusListener,
      KeyListener, ModifyListener, IObjectListener
{

   /**
    * Root of the three columns. It is set to null once disposed, which lets dispose run its
    * cleanup only once.
    */
   private Composite elementsComposite;

   private CTextField nameText;

   /**
    * The operation being edited; every property read and write in this class goes through it.
    */
   private IOperation operationData;

   /**
    * Parent captured once at construction; a remove event for it also disposes this panel.
    */
   private IGenericContainer operationParent;

   private Combo typeCombo;

   private Composite rightComposite;

   private CTextField value1Text;

   private Label value1Icon;

   private Button value1Browse;

   private CTextField value2Text;

   private Label value2Icon;

   private Button value2Browse;

   private Button extraParamsButton;

   /**
    * Descriptor group whose dialog sub-groups feed the advanced-settings dialog.
    */
   private PropertyDescriptorGroup descriptor;

   public LightPushButtonComposite(Composite parent, IOperation operation)
   {
      super(parent);
      // All building happens in initData, which fills expandComposite, the container inherited
      // from the base class.
      initData(operation);
   }

   private void initData(IOperation operation)
   {
      // Must be assigned before createComponents, because every create method reads property
      // descriptors from operationData.
      operationData = operation;
      operationParent = operation.getParent();
      if (operation != null)
      {
         descriptor = operation.getPropertyDescriptors();
      }

      expandComposite.setBackground(ColorHolder.parametersBackgroundColor);

      // The widgets exist only after this call, so filling the combo must come after it.
      createComponents(expandComposite);

      // update combo
      PropertyDescriptor typePD = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
      // This fills the combo from the type descriptor's current value; updateData repeats the same
      // call after later changes.
      ControlUtils.setComboValues(typePD, operationData, typeCombo, true);

      // Listening on both the operation and its parent lets iObjectStateChanged react to this
      // operation's events and to the parent's removal; dispose removes both registrations again.
      operation.addIObjectChangeListener(this);
      if (operationParent != null)
      {
         operationParent.addIObjectChangeListener(this);
      }

   }

   /**
    * Re-reads only the name and the type combo from the operation. It runs after the advanced
    * dialog closes and on CF_REPAINT_REQUEST; icons and the two value texts are refreshed instead
    * by setEnableComponents.
    */
   private void updateData()
   {
      // update name
      PropertyDescriptor namePD = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
      // The descriptor is attached again because modifyTextField casts the field's data back to a
      // PropertyDescriptor to know what to write.
      nameText.setData(namePD);
      Object value = ControlUtils.getValue(namePD, operationData);
      // set
      nameText.setText(value == null ? "" : value.toString()); //$NON-NLS-1$
      // update combo
      PropertyDescriptor typePD = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
      ControlUtils.setComboValues(typePD, operationData, typeCombo, true);
   }

   /**
    * Creates all components for the Light parameters.
    * @param parent Parent composite
    */
   private void createComponents(Composite parent) // NO_UCD
   {

      // create main composite
      elementsComposite = new Composite(parent, SWT.NONE);
      // Three columns with zero spacing and margins put the left, center and right sub-composites
      // side by side; the only gap is the 6 pixel bottom margin.
      GridLayout layout = new GridLayout();
      layout.horizontalSpacing = 0;
      layout.verticalSpacing = 0;
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      layout.marginBottom = 6;
      layout.numColumns = 3;
      elementsComposite.setLayout(layout);

      // set layout data
      GridData data = new GridData(GridData.FILL_BOTH);
      data.grabExcessHorizontalSpace = true;
      elementsComposite.setLayoutData(data);

      // set style
      elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);

      // add components
      createLeftComposite(elementsComposite);
      // GridLayout fills cells in creation order, so these three calls give column one to the left
      // part, column two to the center and column three to the right.
      createCenterComposite(elementsComposite);
      createRightComposite(elementsComposite);

   }

   /**
    * Create left sub-component, it is used for the name and type of the light
    * control frame.
    * @param parent Parent composite
    */
   private void createLeftComposite(Composite parent) // NO_UCD
   {
      // create main composite
      Composite leftComposite = new Composite(parent, SWT.NONE);
      // Three columns: each label takes the first cell, and the name field and combo each span the
      // other two.
      GridLayout layout = new GridLayout();
      layout.marginWidth = 0;
      layout.marginLeft = 10;
      layout.marginHeight = 0;
      layout.numColumns = 3;
      layout.verticalSpacing = 4;
      leftComposite.setLayout(layout);

      // set style
      leftComposite.setBackground(ColorHolder.parametersBackgroundColor);

      // set layout data
      GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
      // The 3 pixel height is only the preferred size; FILL_VERTICAL still stretches the composite
      // to the row, while 345 fixes its preferred width.
      gridData.heightHint = 3;
      gridData.widthHint = 345;
      leftComposite.setLayoutData(gridData);

      Label nameLabel = new Label(leftComposite, SWT.RIGHT);
      GridData nameLayoutData = new GridData(GridData.FILL_HORIZONTAL);
      nameLabel.setText(Messages.getString("DimmingControlFrameComposite.Name")); //$NON-NLS-1$
      ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
      nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
      // maximum size
      nameLayoutData.widthHint = 85;
      nameLabel.setLayoutData(nameLayoutData);

      // Name Text
      this.nameText = ControlUtils.createText(leftComposite, this);
      GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
      nameData.horizontalSpan = 2;
      this.nameText.setLayoutData(nameData);

      PropertyDescriptor namePD = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
      // The descriptor stored here is what modifyTextField and updateData rely on to map this
      // field to the name property.
      nameText.setData(namePD);
      Object value = ControlUtils.getValue(namePD, operationData);
      this.nameText.setText(value == null ? "" : value.toString()); //$NON-NLS-1$

      Label layoutLabel = new Label(leftComposite, SWT.RIGHT);
      GridData lLayoutData = new GridData(GridData.FILL_HORIZONTAL);
      PropertyDescriptor pd = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
      // The label text comes from the type descriptor's description key for this operation rather
      // than from the message bundle.
      layoutLabel.setText(pd.getDescriptionKey(operationData));
      ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
      layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
      // maximum size
      lLayoutData.widthHint = 85;
      // add space between name and type
      lLayoutData.verticalIndent = 8;
      layoutLabel.setLayoutData(lLayoutData);

      this.typeCombo = ControlUtils.createCombo(leftComposite, this);
      // The combo's data is the type descriptor; modifyText and executeComboChange both read it
      // back from here.
      typeCombo.setData(pd);
      GridData layoutComboGridData = new GridData(GridData.FILL_HORIZONTAL);
      layoutComboGridData.heightHint = 12;
      // add space between name and type
      layoutComboGridData.verticalIndent = 8;
      layoutComboGridData.horizontalSpan = 2;
      typeCombo.setLayoutData(layoutComboGridData);
   }

   /**
    * Create Center sub-component.
    * @param parent Parent composite
    */
   private void createCenterComposite(Composite parent) // NO_UCD
   {

      // create main composite
      Composite centerComposite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.marginWidth = 0;
      layout.marginLeft = 10;
      layout.marginHeight = 0;
      // Four columns; each value row uses a label and a text field spanning two columns.
      layout.numColumns = 4;
      layout.verticalSpacing = 4;
      centerComposite.setLayout(layout);

      // set color
      centerComposite.setBackground(ColorHolder.parametersBackgroundColor);

      // set layout data
      GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
      gridData.heightHint = 3;
      gridData.widthHint = 345;
      centerComposite.setLayoutData(gridData);

      // create separator
      ControlUtils.createSeparator(centerComposite, SWT.VERTICAL, 4);

      // The switch-off group is built before the switch-on group, each adding a label, an icon
      // label and a browse button.
      createSwitchOffGroup(centerComposite);
      createSwitchOnGroup(centerComposite);

      // text 1
      PropertyDescriptor value1TextProp = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_1_PD);
      // label
      Label label1 = new Label(centerComposite, SWT.RIGHT);
      label1.setText(value1TextProp.getDescriptionKey(operationData));
      ControlUtils.setFontStyle(label1, SWT.BOLD);
      gridData = new GridData(GridData.FILL_HORIZONTAL);
      gridData.grabExcessHorizontalSpace = true;
      label1.setLayoutData(gridData);
      label1.setBackground(ColorHolder.parametersBackgroundColor);

      value1Text = ControlUtils.createText(centerComposite, this);
      // The descriptor stored in data lets setEnableComponents and modifyTextField map this field
      // back to its property.
      value1Text.setData(value1TextProp);
      Object value = ControlUtils.getValue(value1TextProp, operationData);
      // A null property value is shown as an empty field.
      value1Text.setText(value == null ? "" : value.toString()); //$NON-NLS-1$
      GridData value1Data = new GridData(GridData.FILL_HORIZONTAL);
      value1Data.widthHint = 110;
      value1Data.horizontalSpan = 2;
      value1Text.setLayoutData(value1Data);

      // text 2
      PropertyDescriptor value2TextProp = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);
      // The label variable is reused for the second row; the first label keeps its own layout
      // data.
      label1 = new Label(centerComposite, SWT.RIGHT | SWT.SHADOW_IN);
      label1.setText(value2TextProp.getDescriptionKey(operationData));
      ControlUtils.setFontStyle(label1, SWT.BOLD);
      gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
      gridData.grabExcessHorizontalSpace = true;
      label1.setLayoutData(gridData);
      label1.setBackground(ColorHolder.parametersBackgroundColor);

      value2Text = ControlUtils.createText(centerComposite, this);
      value2Text.setData(value2TextProp);
      value = ControlUtils.getValue(value2TextProp, operationData);
      value2Text.setText(value == null ? "" : value.toString()); //$NON-NLS-1$
      // A fresh GridData is made because SWT layout data must not be shared between two controls.
      value1Data = new GridData(GridData.FILL_HORIZONTAL);
      value1Data.widthHint = 110;
      value1Data.horizontalSpan = 2;
      value2Text.setLayoutData(value1Data);

   }

   /**
    * Create extra parameters sub-component.
    * @param parent Parent composite
    */
   private void createRightComposite(Composite parent) // NO_UCD
   {
      this.rightComposite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.verticalSpacing = 2;
      layout.marginWidth = 0;
      layout.marginLeft = 15;
      layout.marginRight = 12;
      layout.marginHeight = 0;
      layout.numColumns = 2;
      // Two columns hold the separator and the advanced-settings button.
      rightComposite.setLayout(layout);

      // set style
      rightComposite.setBackground(ColorHolder.parametersBackgroundColor);

      // set layout data
      GridData gridData = new GridData(GridData.FILL_BOTH);
      gridData.grabExcessHorizontalSpace = true;
      gridData.grabExcessVerticalSpace = true;
      gridData.heightHint = 3;
      rightComposite.setLayoutData(gridData);

      // create separator
      ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

      // create button for properties
      extraParamsButton = new Button(rightComposite, SWT.PUSH);
      // This button is the only source that makes widgetSelected open the advanced-settings
      // dialog.
      extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
      extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
      // FILL_BOTH with END alignment places the button in the bottom-right of the column.
      GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
      extraParamsButton.setLayoutData(buttonData);
      extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
      extraParamsButton.addSelectionListener(this);
   }

   /**
    * Used to hold all shared components that are used for the switch off
    * group controls.
    * @param composite Parent composite
    */
   private void createSwitchOffGroup(Composite composite) // NO_UCD
   {
      // icon 1
      PropertyDescriptor value1TextProp = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE1_PD);
      // label
      Label label = new Label(composite, SWT.RIGHT);
      label.setText(value1TextProp.getDescriptionKey(operationData));
      ControlUtils.setFontStyle(label, SWT.BOLD);
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      gridData.grabExcessHorizontalSpace = true;
      label.setLayoutData(gridData);
      label.setBackground(ColorHolder.parametersBackgroundColor);

      // A 27 by 27 bordered label shows the switch-off icon; setImage scales the image to fit it.
      value1Icon = ControlUtils.createBorderLabel(composite, 27, 27, SWT.CENTER);
      PropertyDescriptor value1IconProp = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE1_PD);
      // The descriptor must be stored before setImage, which reads it from the label's data.
      value1Icon.setData(value1IconProp);
      setImage(value1Icon);

      value1Browse = new Button(composite, SWT.PUSH);
      value1Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
      // PropertyData pairs the icon property with its label, so browseImageAction knows both which
      // property to edit and which label to refresh.
      value1Browse.setData(new PropertyData(value1IconProp, value1Icon));
      value1Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
      GridData layoutComboGridData = new GridData();
      layoutComboGridData.heightHint = 20;
      value1Browse.setLayoutData(layoutComboGridData);
      // Selection on this button is routed by widgetSelected to browseImageAction.
      value1Browse.addSelectionListener(this);
   }

   /**
    * Used to hold all shared components that are used for the switch on
    * group controls.
    * @param composite Parent composite
    */
   private void createSwitchOnGroup(Composite composite) // NO_UCD
   {
      // icon 2
      PropertyDescriptor value2TextProp = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE2_PD);
      // label
      Label label = new Label(composite, SWT.RIGHT | SWT.SHADOW_IN);
      // This second icon row mirrors the first, with its own descriptor from
      // GENERAL_ICON_STATE2_PD.
      label.setText(value2TextProp.getDescriptionKey(operationData));
      ControlUtils.setFontStyle(label, SWT.BOLD);
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
      label.setLayoutData(gridData);
      label.setBackground(ColorHolder.parametersBackgroundColor);

      // The switch-on icon label, sized 28 by 28, is filled from its property in the same way.
      value2Icon = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
      PropertyDescriptor value2IconProp = operationData
            .getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE2_PD);
      value2Icon.setData(value2IconProp);
      setImage(value2Icon);

      value2Browse = new Button(composite, SWT.PUSH);
      value2Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
      // As with the first button, the PropertyData links this button to the second icon label.
      value2Browse.setData(new PropertyData(value2IconProp, value2Icon));
      value2Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
      GridData layoutComboGridData = new GridData();
      layoutComboGridData.heightHint = 20;
      value2Browse.setLayoutData(layoutComboGridData);
      value2Browse.addSelectionListener(this);
   }

   @Override
   public void widgetDefaultSelected(SelectionEvent e) // NO_UCD
   {
      // nothing
   }

   @Override
   public void widgetSelected(SelectionEvent event) // NO_UCD
   {

      // Sources are matched against the stored button fields; a selection from any other source is
      // ignored.
      Object src = event.getSource();
      if (src.equals(extraParamsButton))
      {
         performExtraParamsAction();

      }
      else if (src.equals(value1Browse) || src.equals(value2Browse))
      {
         // Both matched sources are Buttons carrying PropertyData, which browseImageAction reads.
         browseImageAction((Button) src);
      }

   }

   /**
    * Will take the descriptions of the contained elements to display Extra
    * params parameters using the generic PropertiesDialog.
    */
   public void performExtraParamsAction() // NO_UCD
   {

      // The dialog gets the descriptor group's dialog sub-groups and edits operationData itself;
      // afterwards updateData refreshes the name and type, guarded by the name field's disposal
      // state.
      PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor.getDialogSubGroups(),
            operationData);
      // open dialog to get
      dialog.open();
      // update, unless the area replaced this composite while the dialog was open
      if (!nameText.isDisposed())
         updateData();
   }

   @Override
   public void focusGained(FocusEvent e) // NO_UCD
   {
      // nothing here
   }

   @Override
   public void focusLost(FocusEvent e) // NO_UCD
   {
      // Leaving a text field commits its content; only Text sources are handled, and only while an
      // operation is set.
      Object src = e.getSource();
      if (src instanceof Text && operationData != null)
      {
         modifyTextField((Text) src);
      }
   }

   @Override
   public void keyPressed(KeyEvent e) // NO_UCD
   {
      // Enter commits through the same path as focus loss, so a later focus loss writes the same
      // text again.
      Object src = e.getSource();
      if (src instanceof Text)
      {
         // enter pressed
         if (e.character == SWT.CR)
         {
            modifyTextField((Text) src);
         }
      }
   }
   

   /**
    * Writes a field's text to the property held in its data, or reverts an empty field. For
    * example, clearing the name and tabbing away restores the current name, while a single space
    * is not empty and is written as the new value.
    */
   private void modifyTextField(Text textField)
   {
      String name = textField.getText();
      PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
      // check empty
      // name does not have to be unique
      if (!"".equals(name))  //$NON-NLS-1$
      {
         //execute the actions and update objects
         pd.setValue(operationData, name);
         
      }
      else
      // restore and do nothing
      {
         // The reverted text is read from the descriptor's current value, shown as empty when
         // null.
         Object current = pd.getCurrentValue(operationData);
         textField.setText(current == null ? "" : current.toString()); //$NON-NLS-1$
      }
   }

   @Override
   public void keyReleased(KeyEvent e) // NO_UCD
   {
      // not used
   }

   /**
    * Select image for type.
    * @param btn Browse button holding the property data
    */
   private void browseImageAction(Button btn) // NO_UCD
   {
      // The button's PropertyData names both the property the icon dialog edits and the label to
      // refresh afterwards.
      PropertyData data = (PropertyData) btn.getData();

      IconChooserPropertiesDialog iconDialog = new IconChooserPropertiesDialog(parent.getShell(), data
            .getProp(), operationData);
      // The label is re-read from the property after the dialog returns, whether or not a new icon
      // was chosen.
      iconDialog.open();
      // update image
      setImage((Label) data.getSwtControl());
      data.getSwtControl().redraw();
   }

   /**
    * Sets the image to the label from its property value.
    * @param label Label control to hold image
    */
   private void setImage(Label label)
   {
      // The label's data holds the icon descriptor stored when the label was built.
      PropertyDescriptor prop = (PropertyDescriptor) label.getData();
      Object value = ControlUtils.getValue(prop, operationData);

      // A null property value passes null as the image name to ObjectUtil.getImage together with
      // the descriptor.
      String imageValue = null;
      if (value != null)
      {
         imageValue = value.toString();
      }
      // imageFitIn scales the looked-up image to the label before it is set.
      label.setImage(ControlUtils.imageFitIn(label, ObjectUtil.getImage(imageValue, prop)));
   }

   /**
    * True only while executeComboChange runs from modifyText. A combo modification that arrives
    * during that call writes the value directly and skips building a second undo operation.
    */
   private boolean started = false;

   @Override
   public void modifyText(ModifyEvent e)
   {
      Object src = e.getSource();
      if (src.equals(typeCombo))
      {
         // The index is zero-based and -1 means nothing is selected; the stored type is one-based,
         // so picking the third entry (index 2) stores Byte 3.
         byte selIndex = (byte) typeCombo.getSelectionIndex();
         // check index
         if (selIndex != -1)
         {
            if (!started)
            {
               // execute the actions and update objects
               started = true;
               // The flag is set around this call so nested combo events take the direct branch
               // below.
               executeComboChange(selIndex);
               started = false;

            }
            else
            {

               ((PropertyDescriptor) typeCombo.getData())
                     .setValue(operationData, new Byte((byte) (selIndex + 1)));
               // The direct branch still refreshes enablement, since the new type can change which
               // icon and text controls are visible.
               setEnableComponents();
            }
         }
      }

   }

   /**
    * Executes the controlFrame property change type, as a IDoManagerOperation.
    * @param selIndex The index of the type.
    */
   private void executeComboChange(byte selIndex)
   {
      // The current value is read as a Byte and compared in one-based form. For example, a current
      // value of 2 with index 1 selected means no change, so only enablement is refreshed and no
      // undo entry is created.
      byte oldSelection = ((Byte) ((PropertyDescriptor) typeCombo.getData()).getCurrentValue(operationData))
            .byteValue();
      if (oldSelection == selIndex + 1)
      {
         // nothing changed
         setEnableComponents();
         return;
      }

      // The status flag starts true before execution and is read back after it; anything run
      // during the batch that clears it causes the change to be rolled back.
      DoManager.getInstance().setOperationStatus("BUBBLE_OPERATION", true); //$NON-NLS-1$
      // start batching forward
      DoManager.getInstance().startForwardBatch();
      IDoManagerOperation op = new ComboChangeOperation((PropertyDescriptor) typeCombo.getData(), oldSelection,
            (byte) (selIndex + 1));
      // Executing through DoManager runs ComboChangeOperation.execute, which writes the new value
      // and updates the controls.
      DoManager.getInstance().execute(op);
      // stop batching forward its bubble
      boolean success = DoManager.getInstance().getOperationStatus("BUBBLE_OPERATION"); //$NON-NLS-1$

      // On success, stopping the batch keeps the change and its bubbled work together.
      if (success)
      {
         DoManager.getInstance().stopForwardBatch();
      }
      else
      {
         // stop bubbling and cancel operations
         DoManager.getInstance().stopAddToHistoryState();
         // undo all changes
         try
         {
            // Adding to history is paused around this undo so the rollback itself is not recorded;
            // the undo writes the old value back and ignores both null arguments.
            op.undo(null, null);
         }
         catch (ExecutionException excep)
         {

            // A failed rollback is only printed; execution continues with re-enabling history and
            // cancelling the batch.
            excep.printStackTrace();
         }
         DoManager.getInstance().startAddToHistoryState();
         
         // cancel forward execution
         DoManager.getInstance().cancelForwardBatch();
      }

   }

   /**
    * Undoable type change that writes one-based Byte values through the combo's descriptor and
    * refreshes the icon and text controls after each write, using the outer panel's operation.
    */
   private class ComboChangeOperation extends AbstractOperation implements IDoManagerOperation
   {

      private PropertyDescriptor pd = null;

      private byte oldValue = -1;

      private byte newValue = -1;

      ComboChangeOperation(PropertyDescriptor pd, byte oldValue, byte newValue)
      {
         super(Messages.getString("PropertyDescriptorImpl.setValueOp")); //$NON-NLS-1$
         // Adding DoManager's default context places this operation in that context's undo
         // history.
         addContext(DoManager.getDefaultContext());

         this.pd = pd;
         this.oldValue = oldValue;
         this.newValue = newValue;
      }

      @Override
      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         // Execute and redo do the same work: write the new value and refresh enablement.
         pd.setValue(operationData, new Byte(newValue));
         // enable or disable icon panels
         setEnableComponents();
         return Status.OK_STATUS;

      }

      @Override
      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         pd.setValue(operationData, new Byte(newValue));
         // enable or disable icon panels
         setEnableComponents();

         return Status.OK_STATUS;
      }

      @Override
      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         // Undo restores the value that was current when the operation was built.
         pd.setValue(operationData, new Byte(oldValue));
         setEnableComponents();
         return Status.OK_STATUS;

      }

      @Override
      public IObject getChangedIObject()
      {
         // The edited operation is reported as the changed object for this step.
         return operationData;
      }

      /**
       * A type change removes no objects, and that is signalled by returning null.
       */
      @Override
      public List<IObject> getRemovedIObjects()
      {
         // nothing
         return null;
      }

   }

   /**
    * Enable or disable icon items on switch icon left panels.
    */
   private void setEnableComponents()
   {

      // This runs only while the icon widgets exist, since the undo operation can call it after
      // the panel is disposed.
      if (value1Icon != null && !value1Icon.isDisposed())
      {
         // Icons and text fields hold a PropertyDescriptor in their data, while the browse buttons
         // hold PropertyData, hence the branch below.
         Control[] controls =
         {value1Icon, value2Icon, value1Browse, value2Browse, value1Text, value2Text};
         for (Control c : controls)
         {
            Object data = c.getData();
            PropertyDescriptor pd = null;
            if (data instanceof PropertyDescriptor)
            {
               pd = (PropertyDescriptor) data;
            }
            else
            {
               pd = ((PropertyData) data).getProp();
            }
            // Each control's enabled state follows its property's visibility for the current
            // operation, so a type change can grey out icons, buttons and texts.
            boolean enable = pd.isVisible(operationData);
            c.setEnabled(enable);
            // reset name and icon
            if (c instanceof Label)
            {
               // Labels re-read their icon, and text fields re-read their value below; buttons
               // only change enabled state.
               setImage((Label) c);
            }
            else if (c instanceof CTextField)
            {
               Object value = ControlUtils.getValue((PropertyDescriptor) c.getData(), operationData);

               ((CTextField) c).setText(value == null ? "" : value.toString()); //$NON-NLS-1$
            }
         }
      }
   }

   /**
    * Disposes of all obtained resources by the composite.
    */
   @Override
   public void dispose()
   {

      if (elementsComposite != null)
      {
         // Moving focus off the name field while its widgets still exist lets the field's
         // focus-lost handling run before disposal.
         if (typeCombo != null && !typeCombo.isDisposed() && nameText.isFocusControl())
         {

            typeCombo.setFocus();
         }
         // These removals match the two registrations made in initData.
         operationData.removeIObjectChangeListener(this);
         if (operationParent != null)
         {
            operationParent.removeIObjectChangeListener(this);
         }
         // dispose current composite
         elementsComposite.dispose();
         // Setting this to null makes later dispose calls do nothing.
         elementsComposite = null;
      }
   }

   /**
    * Overridden method. Method will be invoked whenever an IObjectEvent is
    * fired.
    * 
    * @param evt the invoked IObjectEvent
    */
   public void iObjectStateChanged(IObjectEvent evt)
   {

      // check element
      IObject elem = evt.getElement();
      // check it's the same operation

      boolean isSameObject = (operationData instanceof IWrapper) ? (elem == ((IWrapper) operationData).getRealObject())
            : elem == operationData;
      // When operationData is an IWrapper, events carry the wrapped object, so the comparison uses
      // getRealObject; events arriving after the name field is disposed are ignored.
      if (isSameObject && nameText != null && !nameText.isDisposed())
      {
         if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST)
         {
            // A repaint request refreshes the name and type combo from the operation.
            updateData();
         }
         // notify name change
         else if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE)
         {
            // The name field is rewritten only when it differs from the object's name.
            if (!nameText.getText().equals(elem.getName()))
            {
               // change label
               nameText.setText(elem.getName());
            }
         }
         // notify remove event and dispose
         else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE)
         {
            // Removal of the edited operation disposes this panel and unregisters its listeners.
            dispose();
         }
      }
      // check group is being deleted
      else if (elem == operationParent)
      {
         // Removal of the parent also disposes the panel; other parent events are ignored.
         if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE)
         {
            dispose();
         }
      }

   }

}
