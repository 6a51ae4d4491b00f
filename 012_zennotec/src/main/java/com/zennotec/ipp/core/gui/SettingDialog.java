/*
 * Provides the common frame for modal settings dialogs: a shell with a help button, a painted
 * heading over a gradient, a content area filled by the subclass, and an OK/Cancel bar. open
 * builds everything in a fixed order (main composite, subclass content, buttons), sizes the shell
 * and centres it on its parent, then runs its own event loop until the shell is disposed, and
 * returns result. Subclasses implement initContent and okPressed and set result before disposing
 * the shell. The class registers itself as selection listener on its buttons, so clicks reach
 * subclasses through widgetSelected.
 */
package com.zennotec.ipp.core.gui;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageHolder;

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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class SettingDialog extends Dialog implements PaintListener,
        SelectionListener {

    protected Shell shell;

    private Composite outerMainComposite;

    protected Button helpButton;

    /**
     * Shared by all instances and reassigned to the display's white system color on every
     * initMainComposite. System colors belong to the display and are not disposed here.
     */
    protected static Color backgroundBottom = null;

    protected static Image helpImage = null;

    protected Label heading = null;

    protected Button cancelButton;

    protected Button okButton;

    protected String title;

    /**
     * Stays null unless a subclass assigns it, so Cancel or closing the window makes open return
     * null.
     */
    protected Object result = null;

    /**
     * Read at paint time; when false, paintControl leaves out the title text.
     */
    protected boolean drawHeading = true;

    /**
     * When true, no Cancel button is created and cancelButton stays null.
     */
    private boolean hideCancel = false;

    public SettingDialog(Shell parent, String title) {
        super(parent, SWT.APPLICATION_MODAL);
        setText(title);
        this.title = title;
    }

    public SettingDialog(Shell parent, String title, boolean hideCancel) {
        super(parent, SWT.APPLICATION_MODAL);
        setText(title);
        this.title = title;
        this.hideCancel = hideCancel;
    }

    /**
     * Only updates the field. Called before open, it sets both the shell text and the painted
     * heading. Called afterwards, it changes only the painted heading, at the next repaint.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public Object open() {
        Shell parent = getParent();
        // Create the shell
        shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL | SWT.BORDER
                | SWT.CLOSE | SWT.RESIZE);
        // generate and set main composite
        initMainComposite();
        // init the content
        initContent(outerMainComposite);
        // add a button composite
        initButtonComposite();

        // Sizing comes after the content and the button bar exist, so pack measures them. Centring
        // then uses the final size.
        resizeShell();
        centerShell();
        // Open the shell
        shell.open();
        // Hook for subclasses. It is called once the shell is visible, before focus goes to OK and
        // before the event loop starts.
        postOpen();
        if (okButton != null) {
            okButton.forceFocus();
        }
        // Makes Enter in the dialog act on the OK button.
        shell.setDefaultButton(okButton);
        Display display = parent.getDisplay();
        // Blocks the caller while dispatching events. Only disposal of the shell ends the loop,
        // whether through okPressed, cancelPressed or the window close box.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // Return the result
        return result;
    }

    protected void resizeShell() {

        // pack computes the preferred height, then the width is fixed at 631 pixels whatever the
        // content asks for.
        shell.pack();
        shell.setSize(631, shell.getBounds().height);
    }

    /**
     * Only usable after open has created the shell; before that, shell is null.
     */
    public void setSize(int width, int height) {
        shell.setSize(width, height);
    }

    private void centerShell() {
        Rectangle bounds = getParent().getBounds();

        int shellWidth = shell.getBounds().width;
        int shellHeight = shell.getBounds().height;

        // Centres on the parent using integer division. A parent at x=100 with width 1000 and a
        // 631-wide shell gives x = 100 + 369/2 = 284. A shell larger than the parent gets a
        // negative offset and extends past the parent's left or top edge.
        shell.setBounds(new Rectangle(bounds.x
                + ((bounds.width - shellWidth) / 2), bounds.y
                + ((bounds.height - shellHeight) / 2), shellWidth, shellHeight));
    }

    protected void initMainComposite() {
        backgroundBottom = shell.getDisplay().getSystemColor(SWT.COLOR_WHITE);
        helpImage = ImageHolder.TOOL_BAR_HELP_DEF_ICON;

        // main shell
        GridLayout mainLayout = new GridLayout(2, false);
        // The shell has two columns: the outer composite spans both, and the button bar created
        // later occupies the first.
        mainLayout.marginBottom = 0;
        mainLayout.marginHeight = 4;
        mainLayout.marginTop = 0;
        mainLayout.marginLeft = 0;
        mainLayout.marginWidth = 4;
        mainLayout.marginRight = 0;
        mainLayout.verticalSpacing = 10;
        mainLayout.horizontalSpacing = 4;
        shell.setLayout(mainLayout);
        shell.setBackground(ColorHolder.footerProjectDialogColor);
        shell.setText(title);

        // main composite
        outerMainComposite = new Composite(shell, SWT.NONE);
        // Registers paintControl, so the gradient, outline and title are drawn on this composite.
        outerMainComposite.addPaintListener(this);
        outerMainComposite.setFont(FontsHolder.HEADINGS_FONT);
        outerMainComposite.setBackground(backgroundBottom);
        // Children take this composite's white background even if they set their own.
        outerMainComposite.setBackgroundMode(SWT.INHERIT_FORCE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        gd.horizontalAlignment = SWT.FILL;
        outerMainComposite.setLayoutData(gd);
        // Two columns inside: the help button fills the first row across both, heading and a
        // 16-pixel filler share the second, and subclass content starts on the third.
        GridLayout gl = new GridLayout(2, false);
        gl.marginBottom = 19;
        gl.marginHeight = 0;
        gl.marginTop = 4;
        gl.marginLeft = 19;
        gl.marginWidth = 0;
        gl.marginRight = 3;
        gl.verticalSpacing = 2;
        gl.horizontalSpacing = 0;
        outerMainComposite.setLayout(gl);

        // help button
        helpButton = new Button(outerMainComposite, SWT.FLAT);
        gd = new GridData();
        gd.horizontalAlignment = SWT.END;
        gd.horizontalSpan = 2;
        gd.heightHint = 16;
        gd.widthHint = 16;
        helpButton.setLayoutData(gd);
        helpButton.setImage(helpImage);
        helpButton.addSelectionListener(this);

        // heading
        heading = new Label(outerMainComposite, SWT.NONE);
        heading.setForeground(ColorHolder.headerProjectDialogColor);
        heading.setFont(FontsHolder.HEADINGS_FONT);
        gd = new GridData();
        gd.horizontalAlignment = SWT.BEGINNING;
        // The heading label never gets text. It only reserves a 40-pixel-high slot whose location
        // paintControl uses to draw the title. widthHint 0 combined with grabbing lets it take the
        // leftover width without widening the dialog.
        gd.heightHint = 40;
        gd.widthHint = 0;

        gd.grabExcessHorizontalSpace = true;
        heading.setLayoutData(gd);
        // Zero-height filler in the second column, 16 pixels wide to match the help button above
        // it.
        Label fake = new Label(outerMainComposite, SWT.NONE);
        gd = new GridData();
        gd.widthHint = 16;
        gd.heightHint = 0;
        fake.setLayoutData(gd);

    }

    protected abstract void initContent(Composite composite);

    protected abstract void okPressed();

    /**
     * Leaves result untouched, so open returns whatever it holds (null by default).
     */
    protected void cancelPressed() {
        // Dispose the shell
        shell.dispose();
    }

    protected void initButtonComposite() {
        // create button composite
        Composite btnComposite = new Composite(shell, SWT.NONE);
        GridData gd1 = new GridData();
        gd1.grabExcessHorizontalSpace = true;
        gd1.horizontalAlignment = SWT.FILL;
        btnComposite.setLayoutData(gd1);
        // Two columns. With Cancel shown, Cancel sits in the first column, pushed right by a
        // 317-pixel indent, and OK follows in the second. With Cancel hidden, OK alone takes the
        // first column and gets that indent and the right alignment instead.
        GridLayout gl1 = new GridLayout();
        gl1.marginTop = 0;
        gl1.marginBottom = 17;
        gl1.numColumns = 2;
        gl1.marginRight = 11;
        gl1.horizontalSpacing = 24;
        btnComposite.setLayout(gl1);

        btnComposite.setBackground(ColorHolder.footerProjectDialogColor);
        // Put down the cancel button
        if (!hideCancel) {
            cancelButton = new Button(btnComposite, SWT.NONE);
            cancelButton.setText(Messages.getString("settings.cancel"));
            GridData cancelButtonGridData = new GridData();
            cancelButtonGridData.grabExcessHorizontalSpace = true;
            cancelButtonGridData.horizontalAlignment = SWT.END;
            cancelButtonGridData.horizontalIndent = 317;
            cancelButtonGridData.widthHint = 80;
            cancelButtonGridData.heightHint = 20;
            cancelButton.setLayoutData(cancelButtonGridData);
        }

        // Put down the Ok button
        okButton = new Button(btnComposite, SWT.NONE);
        okButton.setText(Messages.getString("settings.ok"));
        GridData okButtonGridData = new GridData();
        if (hideCancel) {
            okButtonGridData.grabExcessHorizontalSpace = true;
            okButtonGridData.horizontalAlignment = SWT.END;
            okButtonGridData.horizontalIndent = 317;
        }

        okButtonGridData.widthHint = 80;
        okButtonGridData.heightHint = 20;
        okButton.setLayoutData(okButtonGridData);

        // attach buton listeners
        if (!hideCancel) {
            // Guarded because cancelButton is null when hideCancel is set.
            cancelButton.addSelectionListener(this);
        }
        okButton.addSelectionListener(this);

    }

    /**
     * Default-selection events are ignored.
     */
    public void widgetDefaultSelected(SelectionEvent e) {

    }

    public void widgetSelected(SelectionEvent event) {
        Object src = event.getSource();
        // equals is called on the event source, so a null cancelButton simply fails the test.
        // Other sources, such as the help button, fall through for subclasses to handle.
        if (src.equals(cancelButton)) {
            cancelPressed();
        } else if (src.equals(okButton)) {
            okPressed();
        }
    }

    public void paintControl(PaintEvent e) {
        if (e.widget.equals(outerMainComposite)) {
            e.gc.setForeground(ColorHolder.backgroundProjectDialogColor);
            e.gc.setBackground(backgroundBottom);
            // Vertical gradient over the top 50 pixels, from the dialog background color down to
            // white.
            e.gc.fillGradientRectangle(0, 0, outerMainComposite.getBounds().width,
                    50, true);
            e.gc.setForeground(ColorHolder.outlineProjectDialogColor);
            // Subtracting 1 from width and height keeps the 1-pixel outline inside the composite's
            // bounds.
            e.gc.drawRectangle(0, 0,
                                               outerMainComposite.getBounds().width - 1,
                                               outerMainComposite.getBounds().height - 1);
            if (drawHeading) {
                e.gc.setForeground(ColorHolder.headerProjectDialogColor);
                // The title is drawn 4 pixels above the heading label's top, transparently, so the
                // gradient shows through.
                e.gc.drawText(title, heading.getLocation().x, heading
                        .getLocation().y - 4, SWT.DRAW_TRANSPARENT);
            }
        }

    }

    protected void postOpen() {

    }

    /**
     * Null before open, and disposed once the dialog has closed.
     */
    public Shell getShell() {
        return shell;
    }
}
