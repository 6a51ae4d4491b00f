/*
 * Shows a dialog that lists every installed OSGi bundle as "symbolic-name version", sorted
 * alphabetically, above a button for adding a plugin JAR. The constructor fills the bundle list
 * and the display strings through updateData before any widget exists. initContent then builds the
 * widgets that subclasses read: pluginsViewer to show the strings and addJarBtn to hook up.
 * Subclasses supply what the add buttons actually do through addJarBtnPressed and
 * addDirBtnPressed.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.impl.core.Activator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

public abstract class ImportPluginsDialog extends SettingDialog {

    /**
     * Sorted display strings, one per bundle. The field stays null until updateData runs for the
     * first time.
     */
    protected String[] plugins;

    /**
     * Bundles in the order the framework context returned them. This order is not the order of the
     * sorted strings in plugins.
     */
    protected List<Bundle> ippBundles;

    protected ListViewer pluginsViewer;

    protected Button addJarBtn;

    protected abstract void addJarBtnPressed();

    protected abstract void addDirBtnPressed();

    /**
     * ippBundles must be created before updateData runs, because updateData appends to it.
     */
    public ImportPluginsDialog(Shell parent, String title) {
        super(parent, title);
        ippBundles = new ArrayList<Bundle>();
        updateData();
    }

    /**
     * The body runs only while plugins is null, so later calls leave the already-loaded list
     * unchanged.
     */
    protected void updateData() {
        List<String> pluginsList = new ArrayList<String>();
        if (plugins == null) {
            Bundle[] bundles = Activator.bc.getBundles();
            for (int i = 0; i < bundles.length; i++) {
                ippBundles.add(bundles[i]);
            }
            // The array is sized to the bundle count, so toArray below fills this same array
            // rather than allocating a new one.
            plugins = new String[ippBundles.size()];
            Iterator<Bundle> it = ippBundles.iterator();
            while (it.hasNext()) {
                Bundle bundle = it.next();
                // Builds a string such as "org.example.core 1.2.0". The version comes from the raw
                // Bundle-Version manifest header, so a bundle without that header shows "null".
                pluginsList.add(bundle.getSymbolicName() + " " //$NON-NLS-1$
                        + bundle.getHeaders().get("Bundle-Version")); //$NON-NLS-1$
            }
            Collections.sort(pluginsList);
            plugins = pluginsList.toArray(plugins);
        }
    }

    protected void initContent(Composite parent) {
        Composite topComposite = new Composite(parent, SWT.NONE);
        GridLayout topLayout = new GridLayout();
        topLayout.numColumns = 3;
        topLayout.marginHeight = 5;
        topLayout.marginWidth = 5;
        topComposite.setLayout(topLayout);
        // Lets the top area grow in both directions when the dialog is resized.
        topComposite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL
                | GridData.FILL_VERTICAL));

        Label sourceLangLabel = new Label(topComposite, SWT.NONE);
        GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true,
                false);
        // The heading spans all three columns, so it sits on its own row above the list.
        gridData.horizontalSpan = 3;
        sourceLangLabel.setLayoutData(gridData);
        sourceLangLabel
                .setText(Messages.getString("ImportPluginsDialog.bundles")); //$NON-NLS-1$

        Composite sViewerComposite = new Composite(topComposite, SWT.NONE);
        FillLayout sLayout = new FillLayout();
        sViewerComposite.setLayout(sLayout);
        gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, true);
        // Width and height hints give the list an initial size even while it is empty.
        gridData.widthHint = 350;
        gridData.heightHint = 250;
        sViewerComposite.setLayoutData(gridData);
        pluginsViewer = new ListViewer(sViewerComposite, SWT.BORDER
                | SWT.H_SCROLL | SWT.V_SCROLL);

        Composite buttonsComposite = new Composite(topComposite, SWT.NONE);
        topLayout = new GridLayout();
        topLayout.marginHeight = 0;
        topLayout.marginWidth = 0;
        topLayout.verticalSpacing = 10;
        buttonsComposite.setLayout(topLayout);
        // The button column is centred in its cell and hinted to 90 pixels wide. Its GridLayout
        // stacks buttons vertically with 10 pixels between them.
        gridData = new GridData(GridData.CENTER, SWT.BEGINNING, true, false);
        gridData.widthHint = 90;
        buttonsComposite.setLayoutData(gridData);

        addJarBtn = new Button(buttonsComposite, SWT.NONE);
        addJarBtn.setText(Messages.getString("ImportPluginsDialog.plugins.addJar")); //$NON-NLS-1$
        addJarBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    protected void resizeShell() {
        // A fixed size is used instead of packing to the preferred size.
        setSize(530, 400);
    }
}
