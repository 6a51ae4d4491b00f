/*
 * Builds the scene control-frame parameter panel and writes the edited name back to an IOperation.
 * The constructor builds the widgets via init and createComponents, then initData loads the
 * operation's title and picks the first layout type. The left side holds the name field, a
 * text-or-icon type choice, and the text and icon inputs. The right side holds the scene link
 * choices and an edit button that opens a PropertiesDialog on the same operation. The class
 * registers itself as the listener for its own widgets and reacts to four events: focus loss,
 * Enter and text changes commit or toggle state, and the edit button opens the dialog.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.PropertiesDialog;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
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

public class SceneControlFrameComposite extends DefaultExpandComposite implements
        SelectionListener, ISelectionChangedListener, FocusListener,
        KeyListener, ModifyListener {

    /**
     * Localized choices for the layout type. Index order matters: modifyText treats index 0 as
     * text mode and any other index as icon mode.
     */
    public static final String[] LAYOUT_TYPES = {
            Messages.getString("SceneControlFrameComposite.Text"),
            Messages.getString("SceneControlFrameComposite.Icon") };

    // backgound composite
    private Composite elementsComposite;
    private CTextField nameText;

    private IOperation operationData;
    private Combo typeCombo;

    private Text textTypeName;
    private Composite rightComposite;

    private Combo sceneCombo;

    private Combo sceneNumberCombo;
    private Button sceneButton;
    private Label iconLabel;
    private Button iconButton;

    /**
     * objectData may be null. In that case the name field stays empty and no edits are written
     * back.
     */
    public SceneControlFrameComposite(Composite parent, IOperation objectData) {
        super(parent);
        // initData dereferences nameText and typeCombo, which are only assigned in
        // createComponents, reached from init, so those widgets must exist before this call.
        initData(objectData);
    }

    /**
     * Paints the expand area in the parameter background colour before adding the child widgets,
     * so the panel reads as one surface.
     */
    protected void init() {
        super.init();

        expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
        createComponents(expandComposite);
    }

    /**
     * Keeps the operation for later commits and the edit dialog, fills the name field from its
     * TITLE property, and selects index 0, the text layout type.
     */
    private void initData(IOperation objectData) {
        this.operationData = objectData;
        if (objectData != null) {
            String name = (String) objectData.getProperty(IScreen.Keys.TITLE.getKey());
            nameText.setText(name);
        }
        typeCombo.select(0);
    }

    /**
     * Creates the three-column container with no spacing or margins except 6 pixels at the bottom,
     * then adds the left and right sections in that order.
     */
    private void createComponents(Composite parent) {
        this.elementsComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginBottom = 6;
        layout.numColumns = 3;
        this.elementsComposite.setLayout(layout);

        GridData data = new GridData(GridData.FILL_BOTH);
        data.grabExcessHorizontalSpace = true;
        this.elementsComposite.setLayoutData(data);
        this.elementsComposite
                .setBackground(ColorHolder.parametersBackgroundColor);

        createLeftComposite(this.elementsComposite);
        createRightComposite(this.elementsComposite);
    }

    /**
     * Uses a three-column grid: a label in the first column, and each input spanning the other
     * two, so the rows line up.
     */
    private void createLeftComposite(Composite parent) {
        Composite leftComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginLeft = 10;
        layout.marginHeight = 0;
        layout.numColumns = 3;
        leftComposite.setLayout(layout);
        leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
        GridData gridData = new GridData(GridData.FILL_VERTICAL | SWT.BEGINNING);
        gridData.heightHint = 3;
        gridData.widthHint = 205;
        leftComposite.setLayoutData(gridData);

        Label nameLabel = new Label(leftComposite, SWT.RIGHT);
        GridData nameLayoutData = new GridData();

        nameLabel.setText(Messages.getString("SceneControlFrameComposite.Name"));
        ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
        nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
        nameLabel.setLayoutData(nameLayoutData);

        nameText = ControlUtils.createText(leftComposite, this);
        GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
        nameData.horizontalSpan = 2;
        nameText.setLayoutData(nameData);
        // Stores the TITLE property key on the widget itself; focusLost and keyPressed read it
        // back with getData to know which property to set.
        nameText.setData(IScreen.Keys.TITLE.getKey());

        Label layoutLabel = new Label(leftComposite, SWT.RIGHT);
        GridData lLayoutData = new GridData();
        layoutLabel.setText(Messages.getString("SceneControlFrameComposite.Type"));
        ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
        layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);

        lLayoutData.verticalIndent = 8;
        layoutLabel.setLayoutData(lLayoutData);

        // Registering this class as the listener lets modifyText switch between text and icon
        // inputs whenever the type changes.
        typeCombo = ControlUtils.createCombo(leftComposite, this);
        typeCombo.setItems(LAYOUT_TYPES);
        GridData layoutComboGridData = new GridData(
                GridData.FILL_HORIZONTAL);
        layoutComboGridData.horizontalSpan = 2;
        layoutComboGridData.heightHint = 12;
        layoutComboGridData.verticalIndent = 8;
        typeCombo.setLayoutData(layoutComboGridData);

        // Labelluft

        new Label(leftComposite, SWT.NORMAL);

        textTypeName = ControlUtils.createText(leftComposite, this);
        GridData textTypeData = new GridData(GridData.FILL_HORIZONTAL);
        textTypeData.widthHint = 80;
        textTypeData.horizontalSpan = 2;
        textTypeName.setLayoutData(textTypeData);

        // Filler for column one again, so the icon preview and browse button share the two
        // right-hand columns.
        new Label(leftComposite, SWT.NORMAL);

        // Icon Label
        iconLabel = new Label(leftComposite, 1024);
        GridData imageLayoutData = new GridData(GridData.FILL_HORIZONTAL
                | GridData.HORIZONTAL_ALIGN_END);
        // Shows the default import image until another icon is set. modifyText restores this same
        // image on each type change.
        iconLabel.setImage(ResourceManager.getImage("IP_TB_import_def.png",
                null));
        ControlUtils.setFontStyle(iconLabel, SWT.BOLD);
        iconLabel.setBackground(ColorHolder.parametersBackgroundColor);
        iconLabel.setLayoutData(imageLayoutData);

        iconButton = new Button(leftComposite, SWT.PUSH);
        iconButton.setText(Messages.getString("SceneControlFrameComposite.BrowseImage"));
        iconButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData iconButtonData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        iconButtonData.heightHint = 20;
        iconButton.setLayoutData(iconButtonData);
        // The button reports to widgetSelected, but only sceneButton is acted on there.
        iconButton.addSelectionListener(this);
    }

    /**
     * Four-column grid for the scene section, separated from the left section by a vertical
     * separator.
     */
    private void createRightComposite(Composite parent) {
        rightComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.verticalSpacing = 5;
        layout.marginWidth = 0;
        layout.marginLeft = 5;
        layout.marginHeight = 0;
        layout.numColumns = 4;
        rightComposite.setLayout(layout);
        rightComposite.setBackground(ColorHolder.parametersBackgroundColor);
        GridData gridData = new GridData(
                GridData.FILL_BOTH | SWT.BEGINNING);
        gridData.grabExcessHorizontalSpace = true;
        gridData.heightHint = 3;
        rightComposite.setLayoutData(gridData);

        ControlUtils
                .createSeparator(rightComposite, SWT.VERTICAL, 3);

        // Label Luft

        Label helpLabel = new Label(rightComposite, SWT.NULL);
        GridData helpData = new GridData(GridData.FILL_BOTH);
        helpData.verticalSpan = 4;
        helpData.grabExcessHorizontalSpace = true;
        helpLabel.setLayoutData(helpData);
        helpLabel.setBackground(ColorHolder.parametersBackgroundColor);

        Label sceneLabel = new Label(rightComposite, SWT.RIGHT);
        GridData sceneData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

        sceneLabel.setText(Messages.getString("SceneControlFrameComposite.VerknupfungMitSzene"));
        ControlUtils.setFontStyle(sceneLabel, SWT.BOLD);
        sceneLabel.setBackground(ColorHolder.parametersBackgroundColor);

        sceneData.verticalIndent = 8;
        sceneLabel.setLayoutData(sceneData);

        sceneCombo = ControlUtils.createCombo(rightComposite, this);
        sceneCombo.setItems(LAYOUT_TYPES);
        GridData layoutComboGridData = new GridData();
        layoutComboGridData.heightHint = 12;
        layoutComboGridData.widthHint = 100;
        layoutComboGridData.verticalIndent = 8;
        sceneCombo.setLayoutData(layoutComboGridData);
        sceneCombo.setSize(-1, 12);

        Label sceneNumberLabel = new Label(rightComposite, SWT.RIGHT);
        GridData sceneNumberLabelData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

        sceneNumberLabel.setText(Messages.getString("SceneControlFrameComposite.SceneNumber"));
        ControlUtils.setFontStyle(sceneNumberLabel, SWT.BOLD);
        sceneNumberLabel.setBackground(ColorHolder.parametersBackgroundColor);
        sceneNumberLabel.setLayoutData(sceneNumberLabelData);

        // The 30-pixel width hint keeps this combo narrow next to its label.
        sceneNumberCombo = ControlUtils.createCombo(rightComposite, this);
        sceneNumberCombo.setItems(LAYOUT_TYPES);
        GridData sceneNumberData = new GridData();
        sceneNumberData.heightHint = 12;
        sceneNumberData.widthHint = 30;
        sceneNumberData.verticalIndent = 8;
        sceneNumberCombo.setLayoutData(sceneNumberData);
        sceneNumberCombo.setSize(-1, 12);

        // Filler cell so the edit button lands in the next column rather than at the row start.
        new Label(rightComposite, SWT.NORMAL);

        sceneButton = new Button(rightComposite, SWT.PUSH);
        sceneButton.setText(Messages.getString("SceneControlFrameComposite.EditScene"));
        sceneButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData buttonData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        buttonData.widthHint = 80;
        sceneButton.setLayoutData(buttonData);
        sceneButton.addSelectionListener(this);
    }

    public void selectionChanged(SelectionChangedEvent event) {
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * The source is compared by identity through equals, so only clicks on sceneButton do
     * anything. Other buttons reaching this listener, such as iconButton, are ignored.
     */
    public void widgetSelected(SelectionEvent event) {
        Object src = event.getSource();
        if (src.equals(sceneButton)) {
            editSceneAction();
        }
    }

    /**
     * Needs a non-null operationData, because the dialog's sub-groups come from its property
     * descriptors and the operation itself is passed as the object to edit. The dialog is parented
     * to the shell of the inherited parent composite.
     */
    protected void editSceneAction() {
        PropertiesDialog dialog = new PropertiesDialog(parent.getShell(),
                operationData.getPropertyDescriptors().getDialogSubGroups(),
                operationData);
        dialog.open();

    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Commits the name when the field loses focus. An empty field is skipped, so a stored title is
     * never cleared: if the user deletes "Lobby" and tabs away, the title stays "Lobby".
     */
    public void focusLost(FocusEvent e) {
        Object src = e.getSource();

        if (src.equals(nameText)) {
            if (operationData != null) {
                String name = nameText.getText();
                // Compared with the literal on the left, so a null text would just count as
                // non-empty rather than throw here.
                if (!"".equals(name)) {
                    operationData
                            .setProperty((String) nameText.getData(), name);
                }
            }
        }
    }

    /**
     * Lets Enter commit the name without leaving the field. Typing "Hall" and pressing Enter sets
     * the TITLE property to "Hall", with the same empty-text rule as focusLost.
     */
    public void keyPressed(KeyEvent e) {
        Object src = e.getSource();

        if (src.equals(nameText)) {
            // Only the carriage-return character triggers a commit; other keys just edit the text
            // until focus moves.
            if (e.character == SWT.CR && operationData != null) {
                String name = nameText.getText();
                if (!"".equals(name)) {
                    operationData
                            .setProperty((String) nameText.getData(), name);
                }
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    /**
     * Reacts only to typeCombo changes and switches between the text input and the icon controls.
     */
    public void modifyText(ModifyEvent e) {
        Object src = e.getSource();

        if (src.equals(typeCombo)) {
            // Index 0 enables textTypeName and disables the icon controls; index 1 does the
            // reverse. An index of -1, meaning no selection, is not 0, so it also counts as icon
            // mode.
            boolean textSelected = typeCombo.getSelectionIndex() == 0;
            textTypeName.setEnabled(textSelected);
            iconLabel.setEnabled(!textSelected);
            iconButton.setEnabled(!textSelected);
            // Resets the preview to the default image on every type change.
            iconLabel.setImage(ResourceManager.getImage("IP_TB_import_def.png",
                    null));
        }

    }
}
