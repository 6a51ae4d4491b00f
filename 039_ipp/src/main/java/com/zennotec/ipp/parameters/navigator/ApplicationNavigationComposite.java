/*
 * Builds the SWT block that shows one application in a navigator. The block always has a title
 * field. Depending on where the application sits, it adds a link icon with browse button and
 * visibility combo, an advanced settings button, or both. initData resolves the container (the
 * real parent container, or the panel's wrapper for the application), builds the widgets and
 * listens on that container. Title edits are applied on focus loss or Enter, and combo selections
 * write the container's VISIBLE property. The buttons open dialogs and then refresh the block.
 * Container events refresh the title, icon and combo, and removal of the application disposes the
 * block, which also unregisters the listener.
 */
package com.zennotec.ipp.parameters.navigator;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.applications.ApplicationsSettingsDialog;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.IconChooserPropertiesDialog;
import com.zennotec.ipp.parameters.common.PropertiesDialog;
import com.zennotec.ipp.parameters.common.PropertyData;

import java.util.List;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Represents one application block with necessary data
 */

public class ApplicationNavigationComposite extends DefaultExpandComposite implements SelectionListener, FocusListener, KeyListener,
        IObjectListener, ModifyListener {

    /**
     * Three-column holder for the left and right parts. dispose nulls it and uses it as the guard
     * that runs container cleanup only once.
     */
    private Composite elementsComposite;
    /**
     * Carries namePD as its data for modifyTextField. It stays null when no TITLE descriptor
     * exists, which iObjectStateChanged checks before touching it.
     */
    private CTextField nameText;
    private IApplication applicationData;

    private Composite rightComposite;
    private Button linkBrowse;
    private Button extraParamsButton;

    /**
     * Copied from IPPCore.BJE_PROPS at init. It decides, with the container's child count, whether
     * the right part is built and which action the settings button runs.
     */
    private boolean isBje;
    /**
     * True when the application's direct parent is an IContainer. In that case container is that
     * parent, not a wrapper.
     */
    private boolean inContainer;

    /**
     * Taken from hasCustomEditor. widgetSelected uses it to choose between the application's own
     * createComponent and the shared settings dialog.
     */
    private boolean isAppWithEditor = false;
    /**
     * The container holding the application, or the panel's wrapper of it when the application is not placed in a container.
     */
    private IContainer container;

    /* For linked icon show from container */
    private Label linkIcon;

    /**
     * Looked up under the key "<node name>.TITLE". It is looked up again in updateData, so a
     * refresh picks up the current node name.
     */
    private PropertyDescriptor namePD;

    /**
     * Created only in createLinkGroup, so it is null whenever the link group is not shown. Every
     * use checks for that.
     */
    private Combo visibleCombo;

    /**
     * Joins the node name and the property suffix. A node named "APP1" gives the key "APP1.TITLE".
     */
    static final String NAMES_SEPARATOR = "."; //$NON-NLS-1$

    /**
     * @param parent the parent GUI composite
     * @param application the app which is represented here
     */

    public ApplicationNavigationComposite(Composite parent, IApplication application) {
        super(parent);
        initData(application);
    }

    private void initData(IApplication application) {
        applicationData = application;
        isBje = IPPCore.BJE_PROPS;
        inContainer = application.getParent() instanceof IContainer;

        if (inContainer) {
            container = (IContainer) application.getParent();
        } else {
            // Without a real container, the panel's wrapper map supplies the IContainer for this
            // application, so the rest of the class can treat both placements alike.
            container = ObjectUtil.getParentPanel(application).getWrappers().get(application);
        }

        if (application != null) {
            isAppWithEditor = applicationData.hasCustomEditor();
        }

        expandComposite.setBackground(ColorHolder.parametersBackgroundColor);

        // Must follow the container lookup, because the layout choices read
        // container.getChildren().
        createComponents(expandComposite);
        // Events come from the container, not the application. dispose removes this listener
        // again.
        container.addIObjectChangeListener(this);

        // createLinkGroup only attaches the descriptor, so the combo's entries and selection are
        // filled here, once the widgets exist.
        if (visibleCombo != null) {
            PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get("CP-CONT." //$NON-NLS-1$
                    + IContainer.Keys.VISIBLE.getKey());
            ControlUtils.setComboValues(pd, container, visibleCombo, true);
        }
    }

    /**
     * Refreshes the title, icon and combo from current data. If the TITLE descriptor can no longer
     * be found, it returns before touching any of them.
     */
    private void updateData() {
        namePD = (PropertyDescriptor) MetaDataManager.get("" + //$NON-NLS-1$
                applicationData.getNode().getName() + NAMES_SEPARATOR
                + "TITLE"); //$NON-NLS-1$
        if (namePD == null) {
            return;
        }
        nameText.setData(namePD);
        Object value = ControlUtils.getValue(namePD, applicationData);
        nameText.setText(value == null ? "" : value.toString()); //$NON-NLS-1$

        if (linkIcon != null) {
            setImage(linkIcon);
        }

        if (visibleCombo != null) {
            PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get("CP-CONT." //$NON-NLS-1$
                    + IContainer.Keys.VISIBLE.getKey());
            ControlUtils.setComboValues(pd, container, visibleCombo, true);
        }
    }

    /**
     * Creates all graphical elements of the app representation: left side with name, link icon and visibility. Also the advanced
     * settings button on the right side
     * 
     * @param parent GUI parent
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

        elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);
        createLeftComposite(elementsComposite);

        // The right part is built in BJE mode, or when the application shares its container with
        // at least one other child. With three children and BJE off, only the settings button
        // appears and the link group is skipped.
        if (isBje || (inContainer && container.getChildren().size() >= 2)) {
            createRightComposite(elementsComposite);
        }
    }

    private void createLeftComposite(Composite parent) {
        namePD = (PropertyDescriptor) MetaDataManager.get("" + //$NON-NLS-1$
                applicationData.getNode().getName() + NAMES_SEPARATOR
                + "TITLE"); //$NON-NLS-1$
        // Without a TITLE descriptor, no left part is created, so nameText, linkIcon and
        // visibleCombo all stay null.
        if (namePD == null) {
            return;
        }

        // main composite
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
        gridData.widthHint = 285;
        leftComposite.setLayoutData(gridData);

        // name

        Label nameLabel = new Label(leftComposite, SWT.RIGHT);
        GridData nameLayoutData = new GridData();
        nameLabel.setText(Messages.getString("ApplicationNavigationComposite.Title")); //$NON-NLS-1$
        ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
        nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
        nameLayoutData.widthHint = 95;
        nameLabel.setLayoutData(nameLayoutData);

        nameText = ControlUtils.createText(leftComposite, this);
        GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
        nameData.horizontalSpan = 2;

        nameText.setLayoutData(nameData);
        nameText.setData(namePD);
        Object value = ControlUtils.getValue(namePD, applicationData);
        nameText.setText(value == null ? "" : value.toString()); //$NON-NLS-1$

        // This is the complement of the shared-container case above. A container holding two or
        // more children never shows its icon and visibility controls per application.
        if (!inContainer || container.getChildren().size() < 2) {
            createLinkGroup(leftComposite);
        }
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

        ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

        extraParamsButton = new Button(rightComposite, SWT.PUSH);
        extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
        extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END
                | GridData.VERTICAL_ALIGN_END);
        extraParamsButton.setLayoutData(buttonData);
        extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
        extraParamsButton.addSelectionListener(this);
    }

    private void createLinkGroup(Composite composite) {
        // The icon descriptor is provided by the container for this application. Its description
        // key, resolved against the container, becomes the label text.
        PropertyDescriptor linkIconPd = container.getLinkIconPd(applicationData);

        Label label = new Label(composite, SWT.RIGHT);
        label.setText(linkIconPd.getDescriptionKey(container));
        ControlUtils.setFontStyle(label, SWT.BOLD);
        GridData gridData = new GridData();
        gridData.widthHint = 95;
        label.setLayoutData(gridData);
        label.setBackground(ColorHolder.parametersBackgroundColor);

        linkIcon = ControlUtils.createBorderLabel(composite, 38, 38, SWT.CENTER);
        linkIcon.setData(linkIconPd);
        setImage(linkIcon);

        linkBrowse = new Button(composite, SWT.PUSH);
        linkBrowse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
        // Pairs the descriptor with the icon label, so browseImageAction knows which label to
        // refresh after the dialog closes.
        linkBrowse.setData(new PropertyData(linkIconPd, linkIcon));
        linkBrowse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData layoutComboGridData = new GridData();
        layoutComboGridData.heightHint = 20;
        linkBrowse.setLayoutData(layoutComboGridData);
        linkBrowse.addSelectionListener(this);

        PropertyDescriptor visibleProp = (PropertyDescriptor) MetaDataManager.get("CP-CONT." //$NON-NLS-1$
                + IContainer.Keys.VISIBLE.getKey());
        Label visibleLabel = new Label(composite, SWT.RIGHT);
        GridData visibleLayoutData = new GridData();
        visibleLabel.setText(visibleProp.getDescriptionKey(container));
        ControlUtils.setFontStyle(visibleLabel, SWT.BOLD);
        visibleLabel.setBackground(ColorHolder.parametersBackgroundColor);
        visibleLayoutData.widthHint = 95;
        visibleLabel.setLayoutData(visibleLayoutData);

        visibleCombo = ControlUtils.createCombo(composite, this);
        GridData visibleData = new GridData(GridData.FILL_HORIZONTAL);
        visibleData.horizontalSpan = 2;
        visibleData.grabExcessHorizontalSpace = true;
        visibleCombo.setLayoutData(visibleData);
        // modifyText reads this descriptor back to write the selected visibility.
        visibleCombo.setData(visibleProp);
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        Object src = event.getSource();
        if (src.equals(extraParamsButton)) {
            // A shared container, or BJE off, goes to the application's own editor when it has
            // one, otherwise to the settings dialog. In BJE mode, an application alone in or
            // outside a container instead edits the container's properties.
            if ((inContainer && container.getChildren().size() >= 2) || !isBje) {
                if (isAppWithEditor) {
                    applicationData.createComponent(parent);
                } else {
                    openAppSettingsDialog();
                }
            } else {
                extraParamsAction();
            }
        } else if (src.equals(linkBrowse)) {
            browseImageAction((Button) src);
        }
    }

    protected void extraParamsAction() {
        PropertyDescriptorGroup descriptor = container.getPropertyDescriptors();

        // The dialog edits the container's dialog subgroups. Only a non-null result from open
        // triggers a refresh.
        PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor.getDialogSubGroups(), container);
        if (dialog.open() != null) {
            updateData();
        }
    }

    /**
     * used to open full-featured app editors
     */
    protected void openAppSettingsDialog() {
        IPanel panelData = null;
        // This local shadows the container field. The panel is the direct parent, or else the
        // parent's parent, which is cast to IPanel.
        IGenericContainer container = applicationData.getParent();
        if (container instanceof IPanel) {
            panelData = (IPanel) container;
        } else {
            panelData = (IPanel) container.getParent();
        }
        List<IApplication> apps = ParamUtils.getAppsWithGenericEditors(panelData.getApplications());
        // If no application on the panel has a generic editor, an information message is shown and
        // no dialog opens.
        if ((apps == null) || (apps.size() == 0)) {
            MessageDialog.openInformationDialog(parent.getShell(),
                    Messages.getString("PanelParamComposite.Warning"), Messages.getString("PanelParamComposite.NoApplications")); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        ApplicationsSettingsDialog dialog = new ApplicationsSettingsDialog(parent.getShell(), panelData, apps);
        // When this block shows a wrapper, the wrapped application is selected instead of the
        // wrapper itself.
        dialog.setSelection(applicationData instanceof IWrapper ? (IApplication) ((IWrapper) applicationData).getRealObject()
                : applicationData);
        dialog.open();
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        Object src = e.getSource();
        // applicationData is null after dispose, so a late focus event on the text is ignored.
        if (src instanceof Text && applicationData != null) {
            modifyTextField((Text) src);
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        Object src = e.getSource();
        // Pressing Enter applies the title just as losing focus does.
        if (src instanceof Text && e.character == SWT.CR) {
            modifyTextField((Text) src);
        }
    }

    private void modifyTextField(Text textField) {
        String name = textField.getText();
        PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
        // An empty name is never applied. The field is reset to the descriptor's current value.
        if (!"".equals(name)) { //$NON-NLS-1$
            // A non-empty name is passed on as typed. A later IOBJECT_NAME_CHANGE from the
            // container resyncs the field if the stored value differs.
            applicationData.setName(name);
        } else {
            Object current = pd.getCurrentValue(applicationData);
            textField.setText(current == null ? "" : current.toString());
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    private void browseImageAction(Button btn) {
        PropertyData data = (PropertyData) btn.getData();
        // The label is refreshed after the dialog closes, whether or not the value changed.
        new IconChooserPropertiesDialog(parent.getShell(), data.getProp(), container).open();
        setImage((Label) data.getSwtControl());
        data.getSwtControl().redraw();
    }

    /**
     * setups an image for the label. Uses default image for the corresponding property.
     * 
     * @param label the label holding the property descriptor of the image
     */
    private void setImage(Label label) {
        PropertyDescriptor prop = (PropertyDescriptor) label.getData();
        // The image value is read from the container. A null value reaches getImage as null, so
        // the descriptor's default image can be used.
        Object value = ControlUtils.getValue(prop, container);
        String imageValue = null;
        if (value != null) {
            imageValue = value.toString();
        }
        label.setImage(ControlUtils.imageFitIn(label, ObjectUtil.getImage(imageValue, prop)));
    }

    @Override
    public void iObjectStateChanged(IObjectEvent evt) {
        IObject elem = evt.getElement();
        // Only events from this block's container are handled, and only while the title field is
        // still alive.
        if (elem == container && nameText != null && !nameText.isDisposed()) {
            if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
                updateData();
            } else if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE && namePD != null) {
                Object value = ControlUtils.getValue(namePD, applicationData);
                String name = (value == null ? "" : value.toString()); //$NON-NLS-1$
                // setText runs only when the stored name differs, so matching text already in the
                // field is not rewritten.
                if (!nameText.getText().equals(name)) {
                    nameText.setText(name);
                }
            }
        }
        // Removal of the application itself tears down the whole block.
        if (elem == applicationData && evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
            dispose();
        }
    }

    @Override
    public void dispose() {
        if (elementsComposite != null) {
            // Moving focus off the title field first lets its focusLost apply any pending edit
            // while applicationData is still set.
            if (extraParamsButton != null && !extraParamsButton.isDisposed() && nameText != null && nameText.isFocusControl()) {
                extraParamsButton.setFocus();
            }
            // The listener is removed before the reference is dropped, so the container stops
            // notifying this disposed block.
            container.removeIObjectChangeListener(this);
            container = null;

            elementsComposite.dispose();
            elementsComposite = null;
        }
        applicationData = null;
        super.dispose();
    }

    @Override
    public void modifyText(ModifyEvent e) {
        Object src = e.getSource();
        if (src.equals(visibleCombo)) {
            // The selection index is cast to byte, and -1 means nothing is selected. The stored
            // value is the index plus one, so selecting the third entry (index 2) writes Byte 3.
            byte selIndex = (byte) visibleCombo.getSelectionIndex();
            if (selIndex != -1) {
                ((PropertyDescriptor) visibleCombo.getData()).setValue(container, new Byte((byte) (selIndex + 1)));
            }
        }
    }

}
