/*
 * Shows a modal dialog with a header line, a scrollable message body and a footer line, on top of
 * SettingDialog's shell, gradient frame and OK/Cancel bar. The static openers build the dialog and
 * block in SettingDialog.open until the shell is disposed. OK stores the OK marker as the result
 * before disposing, while Cancel or the window close box leave the result null. The boolean given
 * to the constructor is passed on as SettingDialog's hideCancel, so the information variant shows
 * only an OK button.
 */
package com.zennotec.ipp.core.gui;

import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.core.util.HelpUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ScrollableMessageDialog extends SettingDialog {
    private String message = "";

    private String header = "";

    private String footer = "";

    /**
     * Returned by open after OK. It carries no value, so it is meant to be compared by reference.
     */
    public final static Object OK = new Object();

    public ScrollableMessageDialog(Shell shell, String title, String header,
            String message, String footer, boolean info) {
        super(shell, title, info);
        this.message = GuiUtil.separateInLines(message);
        // Turns off the title text that SettingDialog.paintControl would draw; the window bar
        // still shows the title.
        super.drawHeading = false;

        this.header = header;
        this.footer = footer;
    }

    /**
     * Returns OK if the user pressed OK, otherwise null (Cancel or window close).
     */
    public static Object openMessageDialog(Shell parent, String title,
            String header, String message, String footer) {
        ScrollableMessageDialog messageDialog = new ScrollableMessageDialog(
                parent, title, header, message, footer, false);
        return messageDialog.open();
    }

    /**
     * The Cancel button is hidden here, and the result of open is discarded.
     */
    public static void openInformationDialog(Shell parent, String title,
            String header, String message, String footer) {
        ScrollableMessageDialog messageDialog = new ScrollableMessageDialog(
                parent, title, header, message, footer, true);
        messageDialog.open();
    }

    protected void initContent(Composite parent) {
        // dialog components
        Composite msgComposite = new Composite(parent, SWT.NONE);
        msgComposite.setLayout(new GridLayout(1, false));
        msgComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label headerLabel = new Label(msgComposite, SWT.NONE);
        headerLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label separator1 = new Label(msgComposite, SWT.SEPARATOR
                | SWT.HORIZONTAL);
        separator1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Only the height of the scrolled area is bounded, through the heightHint set further
        // down.
        ScrolledComposite sc = new ScrolledComposite(msgComposite, SWT.V_SCROLL
                | SWT.H_SCROLL);
        GridData scGD = new GridData(GridData.FILL_HORIZONTAL);
        sc.setLayoutData(scGD);
        sc.setLayout(new GridLayout(1, false));
        Label separator2 = new Label(msgComposite, SWT.SEPARATOR
                | SWT.HORIZONTAL);
        separator2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label footerLabel = new Label(msgComposite, SWT.NONE);
        footerLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The message label is a child of the scrolled area, not of msgComposite, so creating it
        // after the footer keeps the row order: header, separator, message, separator, footer.
        Label msgLabel = new Label(sc, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        msgLabel.setLayoutData(gd);
        gd.grabExcessVerticalSpace = false;
        sc.setContent(msgLabel);

        headerLabel.setText(header);
        msgLabel.setText(message);
        footerLabel.setText(footer);
        headerLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
        msgLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
        footerLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
        // The natural size of the whole message becomes the scrolled minimum size: the viewport
        // stretches to fill its space but shows scroll bars once it is smaller than this size.
        Point size = msgLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        sc.setMinSize(size);
        // Caps the visible message height at 300 pixels. A 520-pixel message gets a 300-pixel
        // viewport and a vertical scroll bar; a 120-pixel one is shown whole. This must be set
        // here, before SettingDialog.resizeShell packs the shell.
        scGD.heightHint = Math.min(size.y, 300);
        msgLabel.setSize(size);
    }

    protected void okPressed() {
        // Disposing the shell ends the event loop in SettingDialog.open, which then returns this
        // result.
        result = OK;
        // Dispose the shell
        shell.dispose();
    }

    public void widgetSelected(SelectionEvent e) {
        // The superclass handles OK and Cancel; the help button is handled only here.
        super.widgetSelected(e);
        if (e.getSource() == helpButton) {
            HelpUtil.openHelp("modal_scrollableMessage");
        }
    }

}
