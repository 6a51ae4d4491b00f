/*
 * Shows the active project's history notes in a scrolling two-column table, lets the user write a
 * new note stamped with the current time, and offers a check box for whether this dialog is shown
 * again. The table is filled once while the content is built: entries are read through the history
 * data's cursor, which is then reset, and a title row and blank rows pad the table to a minimum
 * height. OK stores a non-empty note, saves the check box state and closes the dialog. The check
 * box state is also saved on every click.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.HistoryData;
import com.zennotec.ipp.core.HistoryEntry;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.BasicDialog;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class HistoryDialog extends BasicDialog {

    private Table table;
    /**
     * Minimum number of table rows, the title row included, that fillTable pads up to.
     */
    private int visibleLines = 5;

    /**
     * Date text shown beside the note field, taken once when the dialog is constructed.
     */
    private String currentDate;
    /**
     * History data of the project that is active when the dialog is created.
     */
    private HistoryData hd = Project.getActiveProject().getHistoryData();
    private Text txt;
    private Button checkBox;
    private ScrolledComposite c;
    private CComposite ccomp;

    private class CComposite extends Composite implements PaintListener {

        public CComposite(Composite parent, int style) {
            super(parent, style);
            addPaintListener(this);
        }

        public void checkSubclass() {
        }

        public void paintControl(PaintEvent e) {
            e.gc.setForeground(ColorHolder.createDialogCompositeColor);
            // drawRectangle covers width plus one pixel, so subtracting 1 keeps the right and
            // bottom edges inside; for example, a composite 200 pixels wide gets an outline from x
            // 0 to 199.
            e.gc.drawRectangle(0, 0, getSize().x - 1, getSize().y - 1);
        }
    }

    /**
     * Simple constructor.
     */
    public HistoryDialog() {
        // Display.getCurrent() works only on the UI thread, so the dialog must be constructed
        // there. While no shell has the focus (no window manager) the workbench window is the parent.
        super(Display.getCurrent().getActiveShell() != null ? Display.getCurrent().getActiveShell()
                : PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), Messages.getString("history.title"));
        this.currentDate = HistoryData.getCurrentDateAsString();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.zennotec.ipp.core.gui.BasicDialog#initContent(org.eclipse.swt.widgets.Composite)
     */
    protected void initContent(Composite parent) {
        parent.setBackground(backgroundBottom);

        GridLayout parentLayout = new GridLayout(1, false);
        parentLayout.marginLeft = 14;
        parentLayout.marginRight = 14;
        parentLayout.marginBottom = 14;
        parent.setLayout(parentLayout);

        // SWT.CENTER equals SWT.EMBEDDED: on GTK a native window that shows none of its children.
        ccomp = new CComposite(parent, SWT.NONE);
        GridLayout ccompLayout = new GridLayout(2, false);

        ccompLayout.marginTop = 24;
        ccompLayout.marginBottom = 3;
        ccompLayout.marginLeft = 6;
        ccompLayout.marginRight = 6;
        ccomp.setLayout(ccompLayout);

        GridData gg = new GridData(GridData.FILL_BOTH);
        gg.grabExcessHorizontalSpace = true;
        // FILL_BOTH is applied first and its horizontal alignment is then replaced by CENTER, so
        // the framed composite fills vertically but is centred horizontally while still grabbing
        // extra width.
        gg.horizontalAlignment = GridData.CENTER;
        ccomp.setLayoutData(gg);

        ccomp.setBackground(backgroundBottom);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        // The scrolled composite spans both columns and takes its height from the size computed
        // below.
        c = new ScrolledComposite(ccomp, SWT.V_SCROLL | SWT.BORDER);
        c.setLayout(new GridLayout(1, false));
        c.setLayoutData(gd);

        table = new Table(c, SWT.MULTI | SWT.FULL_SELECTION);
        table.setBackground(backgroundBottom);

        Point p = table.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        p = c.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        c.setSize(p);
        table.setSize(p);

        // gd still belongs to the scrolled composite here, so the computed height becomes its grid
        // height hint before gd is reassigned for the table.
        gd.heightHint = p.y;
        c.setContent(table);
        gd = new GridData(GridData.FILL_BOTH);
        table.setLayoutData(gd);
        table.setLinesVisible(true);
        TableColumn tc1 = new TableColumn(table, SWT.NONE);
        tc1.setWidth(60);
        TableColumn tc2 = new TableColumn(table, SWT.NONE);
        tc2.setWidth(500);
        TableItem header = new TableItem(table, SWT.BORDER);
        // The column titles are an ordinary first row, not a table header, so they count toward
        // visibleLines and are drawn like data rows.
        header.setText(new String[] { "Date", "Note" });

        fillTable();

        Label label = new Label(ccomp, SWT.NONE);
        gd = new GridData();
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = GridData.BEGINNING;
        gd.widthHint = 50;
        label.setLayoutData(gd);
        label.setText(currentDate);

        txt = new Text(ccomp, SWT.V_SCROLL | SWT.BORDER);
        // Focus goes to the note field so the user can start typing there.
        txt.forceFocus();
        gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 80;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        txt.setLayoutData(gd);

        checkBox = new Button(ccomp, SWT.CHECK);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        checkBox.setLayoutData(gd);
        checkBox.setText(Messages.getString("history.showHistory"));
        // The check box starts ticked, and each click is written straight to the history data.
        checkBox.setSelection(true);
        checkBox.addSelectionListener(this);

        // After the rows are added, the table is resized to its full preferred size, so the
        // scrolled composite can scroll over rows beyond its own height.
        p = table.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        table.setSize(p);
    }

    /**
     * Fills the table with the history entries and pads it with empty rows.
     */
    private void fillTable() {
        HistoryEntry he;
        // Entries are read with getPrevEntry until it returns null, and each one becomes a row
        // with its formatted date and note.
        while ((he = hd.getPrevEntry()) != null) {
            String note = he.getNote();
            long l = he.getDate();
            String date = HistoryData.getDateFromLong(l);

            TableItem ti = new TableItem(table, SWT.NONE);
            ti.setText(new String[] { date, note });
        }

        // reset is called after the loop has moved the history data's cursor, so a later reader of
        // hd does not start from where this loop stopped.
        hd.reset();

        // Padding counts every existing row, the title row included. A title row and two entries
        // make three rows, so two blank rows are added to reach five; with five or more rows
        // nothing is added.
        for (int i = table.getItems().length; i < visibleLines; i++) {
            TableItem ti = new TableItem(table, SWT.NONE);
            ti.setText(new String[] { "", "" });
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.zennotec.ipp.core.gui.BasicDialog#okPressed()
     */
    protected void okPressed() {
        // A note is stored only when the field is not empty, stamped with the current time in
        // milliseconds.
        if (!txt.getText().equals("")) {
            String str = txt.getText();
            //Replace the Windows line breaks with spaces
            str = str.replaceAll("\r\n", " ");
            long l = new Date().getTime();
            hd.addEntry(l, str);
        }
        //Save the selection
        hd.setShowHistoryDialog(checkBox.getSelection());
        // The check box state is saved again, and the shell is disposed whether or not a note was
        // added.
        shell.dispose();
    }

    /**
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent e) {
        // Cancel disposes the shell without storing the note, but any check box change was already
        // saved when it was clicked.
        Object obj = e.getSource();
        if (obj == helpButton)
            HelpUtil.openHelp("modal_exit");
        else if (obj == cancelButton)
            shell.dispose();
        else if (obj == okButton)
            okPressed();
        else if (obj == checkBox) {
            hd.setShowHistoryDialog(checkBox.getSelection());
        }
    }

    public void paintControl(PaintEvent e) {
        // Paints the outer composite: a 50 pixel vertical gradient from the project dialog
        // background to the bottom background, a one-pixel outline, and the title in the headings
        // font.
        if (e.widget.equals(outerMainComposite)) {
            e.gc.setForeground(ColorHolder.backgroundProjectDialogColor);
            e.gc.setBackground(backgroundBottom);
            e.gc.fillGradientRectangle(0, 0, outerMainComposite.getBounds().width, 50, true);
            e.gc.setForeground(ColorHolder.outlineProjectDialogColor);
            e.gc.drawRectangle(0, 0, outerMainComposite.getBounds().width - 1,
                    outerMainComposite.getBounds().height - 1);
            e.gc.setForeground(ColorHolder.headerProjectDialogColor);
            e.gc.setFont(FontsHolder.HEADINGS_FONT);
            // With SWT.DRAW_TRANSPARENT the title is drawn over the gradient without a
            // background fill, 4 pixels above the heading label's position.
            e.gc.drawText(title, heading.getLocation().x, heading.getLocation().y - 4, SWT.DRAW_TRANSPARENT);
        }
    }
}
