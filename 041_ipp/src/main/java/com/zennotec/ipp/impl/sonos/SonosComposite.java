/*
 * Builds the expandable Sonos parameters panel: a bold name label and text field on the left, and
 * a separator with Search and Advanced Settings buttons on the right. The text field writes the
 * application's name when focus leaves it or Enter is pressed. The composite listens to the
 * application and its parent, so outside name changes refresh the field and removal disposes the
 * widgets. Search asks the plugin's SonosTracker for coordinators and either reports that none
 * were found or opens a SonosDialog bound to the application. Advanced Settings opens the
 * application settings dialog for the enclosing panel.
 */
package com.zennotec.ipp.impl.sonos;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.applications.ApplicationsSettingsDialog;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The composite containing the CTextField for the Sonos name.
 */
public class SonosComposite extends DefaultExpandComposite implements SelectionListener, FocusListener,
      KeyListener, IObjectListener {

   /** This composite is positionned directly on the parent  !**/
   private org.eclipse.swt.widgets.Composite elementsComposite;

   /**
    * Hidden by initData when the application carries the IPP.CompactFree property; dispose also
    * uses it as the place to move focus.
    */
   private Button extraParamsButton;
   private Button searchButton;
   /**
    * The unwrapped application being edited; name edits, listener registration and the Search
    * dialog all use this object rather than any wrapper passed in.
    */
   private IApplication applicationData;
   private CTextField nameText;
   /**
    * Parent of the application as passed in, kept so dispose can unregister from the same
    * container that initData registered with.
    */
   private IGenericContainer appParent;

   /**
    * initData runs after super(parent) and dereferences nameText and extraParamsButton, so those
    * widgets must already exist by then.
    */
   public SonosComposite(Composite parent, IApplication app) {
      super(parent);
      initData(app);
   }

   /**
    * Paints the expand area in the parameters background colour and fills it with the name row and
    * the button row.
    */
   protected void init() {
      super.init();
      expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
      createComponents(expandComposite);
   }

   private void initData(IApplication app) {
      //if it is a wrapper, then get the real object since we don't care about the wrapper object :-)
      if (app instanceof IWrapper) {
         applicationData = (IApplication) ((IWrapper) app).getRealObject();
      } else {
         applicationData = app;
      }

      // The parent is read from the object as passed in, which may be the wrapper, not from the
      // unwrapped applicationData.
      appParent = app.getParent();

      nameText.setText(applicationData.getName());

      // Registering on both the application and its parent routes their events to
      // iObjectStateChanged; dispose removes both registrations again.
      applicationData.addIObjectChangeListener(this);
      if (appParent != null) {
         appParent.addIObjectChangeListener(this);
      }
      // The button is hidden whenever the property is present at all, whatever its value.
      if (applicationData.getIppProperty("IPP.CompactFree") != null) { //$NON-NLS-1$
         extraParamsButton.setVisible(false);
      }
   }

   /**
    * Create the various components.
    */
   private void createComponents(Composite parent) {
      //first we create a composite that holds the widgets on the left and
      //the buttons on the right
      elementsComposite = new org.eclipse.swt.widgets.Composite(parent, SWT.NONE);
      // Three columns with no spacing or margins except 6 pixels at the bottom; the left and right
      // composites fill the first two cells in order.
      GridLayout layout = new GridLayout();
      layout.horizontalSpacing = 0;
      layout.verticalSpacing = 0;
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      layout.marginBottom = 6;
      layout.numColumns = 3;
      elementsComposite.setLayout(layout);
      GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
      data.grabExcessHorizontalSpace = true;
      elementsComposite.setLayoutData(data);
      elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);

      createLeftComposite(elementsComposite);
      createRightComposite(elementsComposite);
   }

   private void createLeftComposite(Composite parent) {
      Composite leftComposite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.marginWidth = 0;
      layout.marginLeft = 10;
      layout.marginHeight = 0;
      layout.numColumns = 3;
      layout.verticalSpacing = 4;
      leftComposite.setLayout(layout);
      leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
      GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
      gridData.heightHint = 3;
      // A fixed 285-pixel width hint keeps the name area the same width however the window is
      // sized.
      gridData.widthHint = 285;

      leftComposite.setLayoutData(gridData);
      // Name label
      Label nameLabel = new Label(leftComposite, SWT.RIGHT);
      GridData nameLayoutData = new GridData();
      nameLabel.setText(Messages.getString("DimmingControlFrameComposite.Name"));
      ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
      nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
      // A 65-pixel width hint on the label starts the text field at a fixed offset from the left
      // margin.
      nameLayoutData.widthHint = 65;
      nameLabel.setLayoutData(nameLayoutData);

      nameText = ControlUtils.createText(leftComposite, this);
      GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
      // The field spans the remaining two of the left composite's three columns.
      nameData.horizontalSpan = 2;
      nameText.setLayoutData(nameData);
   }

   public void focusGained(FocusEvent e) {
   }

   public void focusLost(FocusEvent e) {
      Object src = e.getSource();
      // Leaving a text field commits its text; the null check skips the commit while no
      // application is attached.
      if ((src instanceof Text) && applicationData != null) {
         modifyTextField((Text) src);
      }
   }

   public void keyPressed(KeyEvent e) {
      Object src = e.getSource();
      // Only Enter (SWT.CR) commits the text; other keys are left to the text control.
      if ((src instanceof Text) && e.character == SWT.CR) {
         modifyTextField((Text) src);
      }
   }

   /**
    * An empty entry is never written to the application. The field reverts instead: clearing
    * "Kitchen" and pressing Enter shows "Kitchen" again. Any non-empty text, even only spaces, is
    * stored as it is.
    */
   private void modifyTextField(Text textField) {
      String name = textField.getText();
      if (!"".equals(name)) { //$NON-NLS-1$
         applicationData.setName(name);
      } else {
         textField.setText(applicationData.getName());
      }
   }

   public void keyReleased(KeyEvent e) {
   }

   /**
    * Create the composite on the right containing the buttons "Search" and "Advanced Settings".
    */
   private void createRightComposite(Composite parent) {

      // The right side grabs the remaining width and height, with a vertical separator in its
      // first column and the button holder in its second.
      Composite rightComposite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.verticalSpacing = 2;
      layout.marginWidth = 0;
      layout.marginLeft = 15;
      layout.marginRight = 12;
      layout.marginHeight = 0;
      layout.numColumns = 2;
      rightComposite.setLayout(layout);
      rightComposite.setBackground(ColorHolder.parametersBackgroundColor);
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
      gridData.grabExcessHorizontalSpace = true;
      gridData.grabExcessVerticalSpace = true;
      gridData.heightHint = 3;
      rightComposite.setLayoutData(gridData);

      ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

      // Inner holder for the two buttons, aligned to the bottom-right of its cell.
      Composite aa = new Composite(rightComposite, SWT.NONE);
      layout = new GridLayout();
      layout.verticalSpacing = 2;
      layout.marginWidth = 0;
      layout.marginLeft = 15;
      layout.marginRight = 0;
      layout.marginHeight = 0;
      layout.numColumns = 2;
      aa.setLayout(layout);
      GridData buttonData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL
            | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
      aa.setLayoutData(buttonData);
      aa.setBackground(ColorHolder.parametersBackgroundColor);

      // create search button
      searchButton = new Button(aa, SWT.PUSH);
      searchButton.setText(com.zennotec.ipp.sonos.Messages.getString("button.search")); //$NON-NLS-1$
      searchButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
      buttonData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
      searchButton.setLayoutData(buttonData);
      searchButton.setBackground(ColorHolder.parametersBackgroundColor);
      searchButton.addSelectionListener(this);

      // create advanced settings button
      extraParamsButton = new Button(aa, SWT.PUSH);
      extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
      extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
      buttonData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL
            | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
      extraParamsButton.setLayoutData(buttonData);
      extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
      extraParamsButton.addSelectionListener(this);
   }

   public void widgetDefaultSelected(SelectionEvent e) {
   }

   public void widgetSelected(SelectionEvent event) {
      Object src = event.getSource();
      // The source is matched against the two buttons; any other source is ignored.
      if (src.equals(extraParamsButton)) {
         openAppSettingsDialog();
      } else if (src.equals(searchButton)) {
         SonosTracker tracker = Activator.getDefault().getSonosTracker();
         // Without a tracker nothing happens and no dialog is shown.
         if (tracker != null) {
            List<String> coordinators = tracker.getCoordinators();
            // A null or empty coordinator list, for example when no Sonos device is tracked, leads
            // to the information dialog instead of the room table.
            if (coordinators == null || coordinators.size() == 0) {
               openNoRoomsDialog(this.parent.getShell());
            } else {
               // The dialog title reuses the Search button label and the help id is empty;
               // applicationData has to be a Sonos for the cast to succeed.
               SonosDialog dialog = new SonosDialog(parent.getShell(), com.zennotec.ipp.sonos.Messages
                     .getString("button.search"), //$NON-NLS-1$
                     (Sonos) applicationData, ""); //$NON-NLS-1$
               openRoomsDialog(dialog);
            }
         }
      }
   }

   protected void openAppSettingsDialog() {
      IPanel panelData = null;
      // Picks the panel whose applications are listed: the direct parent if it is a panel,
      // otherwise the grandparent cast to IPanel.
      IGenericContainer container = applicationData.getParent();
      if (container instanceof IPanel) {
         panelData = (IPanel) container;
      } else if (container != null) {
         panelData = (IPanel) container.getParent();// in case of a cf
         // opened inside a group
      }

      // on cree une liste temporaire pour le cas ou le control frame n'a
      // pas de panel parent
      if (panelData == null) {
         // With no panel, the dialog gets a null panel and a one-element list, so it offers only
         // this application's settings.
         List<IApplication> apps = new ArrayList<IApplication>();
         apps.add(applicationData);// on ne mieux rouvrir que sa propre
         // page de reglages
         ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(this.parent.getShell(),
               panelData, apps);
         dialog.setSelection(applicationData);
         dialog.open();
         return;
      }

      // Only applications with generic editors are listed. This application is appended if it is
      // missing, so setSelection can select it. A null or empty result shows a warning instead of
      // the dialog.
      List<IApplication> apps = ParamUtils.getAppsWithGenericEditors(panelData.getApplications());
      if (apps != null && apps.size() != 0) {
         if (!apps.contains(applicationData)) {
            apps.add(applicationData);
         }
         ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(this.parent.getShell(),
               panelData, apps);
         dialog.setSelection(applicationData);
         dialog.open();
      } else {
         MessageDialog.openInformationDialog(parent.getShell(), Messages
               .getString("PanelParamComposite.Warning"), //$NON-NLS-1$
               Messages.getString("PanelParamComposite.NoApplications")); //$NON-NLS-1$
      }

   }

   /**
    * Handles only events for the edited application: repaint requests and name changes copy the
    * object's name into the field, and removal disposes the widgets. Events about the parent
    * container fail the identity check and are ignored.
    */
   public void iObjectStateChanged(IObjectEvent evt) {
      IObject elem = evt.getElement();
      boolean isSameObject;
      if (applicationData instanceof IWrapper) {
         isSameObject = (elem == ((IWrapper) applicationData).getRealObject());
      } else {
         isSameObject = (elem == applicationData);
      }
      if (isSameObject && nameText != null && !nameText.isDisposed()) {

         if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST
               || evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
            // Skipping setText when the text already matches leaves the field untouched after the
            // user's own commit, which writes the same name back.
            if (!nameText.getText().equals(elem.getName())) {
               nameText.setText(elem.getName());
            }
         } else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
            dispose();
         }
      }
   }

   /**
    * Runs its body at most once, because elementsComposite is set to null at the end and later
    * calls then do nothing.
    */
   public void dispose() {
      if (elementsComposite != null) {
         // so that if the focus was on the text that is to be disposed,
         // the focus switches elsewhere first
         if (!extraParamsButton.isDisposed()) {
            // Focus is moved off the text field before it is disposed, but only while the button
            // still exists to receive it.
            if (nameText.isFocusControl()) {
               extraParamsButton.setFocus();
            }
         }

         // Unregisters from the same two objects that initData registered with, so no further
         // events reach disposed widgets.
         applicationData.removeIObjectChangeListener(this);
         if (appParent != null) {
            appParent.removeIObjectChangeListener(this);
         }
         elementsComposite.dispose();
         elementsComposite = null;
      }
   }

   /**
    * Opens a modal dialog with all rooms which has been found by user.
    * <p>It is executed synchronous via {@link Display#syncExec(Runnable)} Method.
    * @param dialog the Dialog
    */
   private void openRoomsDialog(final SonosDialog dialog) {
      // syncExec runs the dialog on the display's UI thread and blocks the caller until the
      // runnable returns; when called from the UI thread it runs at once.
      Display.getDefault().syncExec(new Runnable() {
         @Override
         public void run() {
            dialog.open();
         }
      });
   }

   /**
    * Opens a modal dialog with information, that no devices found.
    * <p>This method is typical called whenever a search didn't run into any results.
    * <p>It is executed synchronous via {@link Display#syncExec(Runnable)} Method.
    */
   private void openNoRoomsDialog(final Shell parent) {
      // Shows the no-devices message on the UI thread, with the caller blocked until the runnable
      // finishes.
      Display.getDefault().syncExec(new Runnable() {
         @Override
         public void run() {
            MessageDialog.openInformationDialog(parent, com.zennotec.ipp.sonos.Messages.getString("info.dialog.title.no.sonos.devices"), //$NON-NLS-1$
                  com.zennotec.ipp.sonos.Messages.getString("info.dialog.msg.no.sonos.devices")); //$NON-NLS-1$
         }
      });
   }
}
