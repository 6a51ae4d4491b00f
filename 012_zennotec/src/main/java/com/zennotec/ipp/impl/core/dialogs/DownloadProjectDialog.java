/*
 * Shows a modal dialog for downloading the active project. It has a help button, a painted header
 * area holding the CommonOperations controls, and Cancel and Download buttons. The constructor
 * builds and centres the shell, and open() then runs the event loop until the shell is disposed.
 * One listener handles all three buttons: Download asks for confirmation when the project has
 * group address folders and then runs the DOWNLOAD operation, while Cancel or a refused
 * confirmation disposes the shell, which ends open().
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.core.util.HelpUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * The dialog is its own paint and selection listener, so both callbacks tell widgets apart by
 * comparing them with the stored fields.
 */
public class DownloadProjectDialog implements PaintListener, SelectionListener {

    protected Shell shell;
    protected IPanel selectedPanel;

    private Shell parent;
    private Composite outerMainComposite;
    private Image helpImage;
    private Color backgroundBottom;

    private Button helpButton;
    private Button okButton;
    private Button cancelButton;
    private Display display;

    /**
     * Created in init with this dialog passed in, and used by the Download button to run the
     * operation.
     */
    private CommonOperations commonOperations;

    /**
     * Constructor for DownloadProjectDialog.
     * @param parent_
     */
    public DownloadProjectDialog(Shell parent_) {
        super();

        parent = parent_;
        display = parent.getDisplay();

        // The whole widget tree is built here, so open() only has to show it.
        init();
    }

    /**
     * Builds the dialog contents.
     */
    private void init() {
        /*****************************
         * platform independent shell
         */
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
        // The shell can be resized but never to less than 580 by 100 pixels.
        shell.setMinimumSize(580, 100);
        shell.setText(Messages.getString("project.download.dialog.title"));

        /**************************************************************
         * background color & image
         */
        backgroundBottom = shell.getDisplay().getSystemColor(SWT.COLOR_WHITE);
        helpImage = ResourceManager.getImage("IP_TB_help_def.png", null);

        /**************
         * main layout
         */
        final GridLayout mainLayout = new GridLayout(2, false);
        mainLayout.marginBottom = 0;
        mainLayout.marginHeight = 4;
        mainLayout.marginTop = 0;
        mainLayout.marginLeft = 0;
        mainLayout.marginWidth = 4;
        mainLayout.marginRight = 0;
        mainLayout.horizontalSpacing = 4;
        shell.setLayout(mainLayout);
        shell.setBackground(ColorHolder.footerProjectDialogColor);

        /**************************************
         * outer main composite holding the
         * help button, heading and content
         */
        GridData gd;
        GridLayout gl;
        outerMainComposite = new Composite(shell, SWT.NONE);
        // The outer composite paints its own gradient and outline in paintControl, and
        // INHERIT_FORCE makes its children use the composite's background.
        outerMainComposite.addPaintListener(this);
        outerMainComposite.setBackground(backgroundBottom);
        outerMainComposite.setBackgroundMode(SWT.INHERIT_FORCE);
        gd = new GridData(GridData.FILL_VERTICAL);
        // Spans both columns of the shell's two-column layout.
        gd.horizontalSpan = 2;
        gd.horizontalAlignment = SWT.FILL;
        outerMainComposite.setLayoutData(gd);
        gl = new GridLayout(2, false);
        gl.marginBottom = 18;
        gl.marginHeight = 0;
        gl.marginTop = 4;
        gl.marginLeft = 18;
        gl.marginWidth = 0;
        gl.marginRight = 18;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        outerMainComposite.setLayout(gl);

        /**********
         * help button
          */
        helpButton = new Button(outerMainComposite, SWT.FLAT);
        gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        // Spanning both columns and aligned to the end, the help button sits alone at the right of
        // the first row.
        gd.horizontalSpan = 2;
        gd.heightHint = 16;
        gd.widthHint = 16;
        helpButton.setLayoutData(gd);
        helpButton.setImage(helpImage);
        helpButton.addSelectionListener(this);

        /*******************
         * HEADER
         */
        final Label heading = new Label(outerMainComposite, SWT.NONE);
        heading.setForeground(ColorHolder.headerProjectDialogColor);

        gd = new GridData();
        gd.horizontalAlignment = GridData.BEGINNING;
        // A width hint of 0 together with grabExcessHorizontalSpace lets the heading take whatever
        // width is left instead of forcing the dialog wider.
        gd.widthHint = 0;
        gd.grabExcessHorizontalSpace = true;
        heading.setLayoutData(gd);

        // An empty 16-pixel spacer fills the second column beside the heading, matching the help
        // button's width hint.
        final Label fake = new Label(outerMainComposite, SWT.NONE);
        gd = new GridData();
        gd.widthHint = 16;
        gd.heightHint = 0;
        fake.setLayoutData(gd);

        /**************************
         * Add common operations to
         * the outer main composite
         */
        commonOperations = new CommonOperations(outerMainComposite, SWT.NONE, this);

        /*******************
         * buttons
         */
        initButtonComposite();

        /**************************
         * center on the parent
         */
        shell.pack();

        // Centres the shell on the parent. For a parent at x 100 that is 1000 wide and a shell 600
        // wide, x = 100 + (1000 - 600) / 2 = 300; y is worked out the same way.
        final Rectangle bounds = parent.getBounds();
        final int shellWidth = shell.getBounds().width;
        final int shellHeight = shell.getBounds().height;
        shell.setBounds(new Rectangle(bounds.x + (bounds.width - shellWidth) / 2, bounds.y + (bounds.height - shellHeight) / 2,
                        shellWidth, shellHeight));
    }

    /**
     * Opens the dialog and runs the event loop until it is closed.
     */
    public void open() {
        // Blocks until the shell is disposed, sleeping whenever no events are pending.
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        // The arrow cursor is restored after the loop ends.
        GuiUtil.setCursor(SWT.CURSOR_ARROW);
    }

    /**
     * Build the buttons :)
     */
    private void initButtonComposite() {
        final Composite btnComposite = new Composite(shell, SWT.NONE);
        final GridData gd2 = new GridData();
        gd2.grabExcessHorizontalSpace = true;
        gd2.horizontalAlignment = SWT.FILL;
        btnComposite.setLayoutData(gd2);

        final GridLayout gl1 = new GridLayout();
        gl1.marginTop = 0;
        gl1.marginBottom = 15;
        gl1.numColumns = 2;
        gl1.marginRight = 15;
        gl1.horizontalSpacing = 20;
        btnComposite.setLayout(gl1);
        btnComposite.setBackground(ColorHolder.footerProjectDialogColor);

        cancelButton = new Button(btnComposite, SWT.NONE);
        cancelButton.setText(Messages.getString("project.upload.cancel"));
        final GridData cancelButtonGridData = new GridData();
        cancelButtonGridData.grabExcessHorizontalSpace = true;
        cancelButtonGridData.horizontalAlignment = GridData.END;
        // The large left indent pushes Cancel to the right, next to the Download button.
        cancelButtonGridData.horizontalIndent = 307;
        cancelButtonGridData.widthHint = 90;
        cancelButtonGridData.heightHint = 25;
        cancelButton.setLayoutData(cancelButtonGridData);
        cancelButton.addSelectionListener(this);

        okButton = new Button(btnComposite, SWT.NONE);
        okButton.setText(Messages.getString("project.download.btn.download"));
        final GridData okButtonGridData = new GridData();
        okButtonGridData.widthHint = 90;
        okButtonGridData.heightHint = 25;
        okButton.setLayoutData(okButtonGridData);
        okButton.addSelectionListener(this);
    }

    /**
     * paintControl
     *
     * @param e - object indicating the event
     */
    public void paintControl(PaintEvent e) {

        if (e.widget.equals(outerMainComposite)) {
            e.gc.setForeground(ColorHolder.backgroundProjectDialogColor);
            e.gc.setBackground(backgroundBottom);
            // Paints a 50-pixel vertical gradient at the top, from the background colour to white,
            // then the outline; the minus one keeps the right and bottom edges inside the
            // composite.
            e.gc.fillGradientRectangle(0, 0, outerMainComposite.getBounds().width, 50, true);
            e.gc.setForeground(ColorHolder.outlineProjectDialogColor);
            e.gc.drawRectangle(0, 0, outerMainComposite.getBounds().width - 1, outerMainComposite.getBounds().height - 1);
        }
    }

    /**
     * widgetSelected
     *
     * @param e - object indicating the event
     */
    public void widgetSelected(SelectionEvent e) {

        Widget w = e.widget;

        if (w.equals(helpButton)) {
            // The help button opens the "modal_uploadproject" help topic.
            HelpUtil.openHelp("modal_uploadproject");

        } else if (w.equals(okButton)) {
            try{
                boolean hasGAsFolders = Project.getActiveProject().hasGAsFolders();
                // Confirmation is asked only when the active project has group address folders.
                // Any answer other than YES closes the dialog without downloading.
                if (hasGAsFolders) {
                    final int confirmation = MessageDialog.openConfirmationDialog(shell, Messages.getString("download.question"),
                        Messages.getString("download.delete.msg"));
                    if (confirmation != MessageDialog.YES) {
                        performCancel();
                        return;
                    }
                }
                // The Download button stays disabled while exec runs.
                okButton.setEnabled(false);
                commonOperations.exec(CommonOperations.DOWNLOAD, null);
            }finally{
                // The finally block also runs after the early return above, when the shell is
                // already disposed; the isDisposed check keeps setEnabled off a disposed button,
                // which SWT rejects with an exception.
                if (!okButton.isDisposed()){
                    okButton.setEnabled(true);
                }
            }

        } else if (w.equals(cancelButton)) {
            performCancel();
        }
    }

    /**
     * widgetDefaultSelected
     * @param e - object indicating the event
     */
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Closes the dialog.
     */
    private void performCancel() {
        // Cancel only disposes the shell, which ends the event loop in open().
        dispose();
    }

    protected void dispose() {
        shell.dispose();
    }
}
