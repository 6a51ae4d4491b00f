/*
 * Hosts the library area inside an SWT parent and gives the rest of the program static access to
 * it. createControl builds a full-size composite without margins or spacing and creates the
 * LibraryArea in a static field. If the active project names a group address file, it imports that
 * file at once through GAAction. Each static accessor forwards to the shared area and does
 * nothing, or returns null, while no area exists, which is the case before createControl and after
 * releaseLibrary. Because the field is static, the area created most recently serves every caller.
 */
package com.zennotec.ipp.library.core;

import com.zennotec.ipp.core.IView;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.dialogs.SearchDialogImpl;
import com.zennotec.ipp.library.actions.base.AddressesElement;
import com.zennotec.ipp.library.actions.base.AddressesModel;
import com.zennotec.ipp.library.actions.base.PanelElement;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class LibraryView implements IView {
    Composite viewComposite;
    /**
     * Set by createControl and cleared by releaseLibrary; the null checks in every static method
     * depend on this.
     */
    static LibraryArea libraryArea;

    //===========================================================================
    //=== Methods
    //===========================================================================

    /** {@inheritDoc} */
    public void createControl(Composite parent) {
        // The parent gets a single-column grid without any margins or spacing, so the view
        // composite can fill it edge to edge.
        viewComposite = new Composite(parent, SWT.NONE);
        GridLayout parentLayout = new GridLayout(1, false);
        parentLayout.marginHeight = 0;
        parentLayout.marginWidth = 0;
        parentLayout.horizontalSpacing = 0;
        parentLayout.verticalSpacing = 0;
        parentLayout.marginTop = 0;
        parentLayout.marginBottom = 0;
        parentLayout.marginLeft = 0;
        parentLayout.marginRight = 0;
        parentLayout.marginHeight = 0;
        parentLayout.marginWidth = 0;
        parentLayout.verticalSpacing = 0;
        parentLayout.horizontalSpacing = 0;
        parent.setLayout(parentLayout);
        // layout(true) makes the parent apply the new layout at once instead of keeping cached
        // sizes.
        parent.layout(true);

        // INHERIT_NONE keeps children from taking the background of this composite.
        viewComposite.setBackgroundMode(SWT.INHERIT_NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginTop = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        viewComposite.setLayout(gridLayout);

        // FILL_BOTH lets the view composite grab and fill all space in both directions.
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.verticalIndent = 0;
        gridData.verticalAlignment = GridData.FILL;
        viewComposite.setLayoutData(gridData);

        // The area must exist before the import below, because setImportGroupAddresses ignores
        // calls while libraryArea is null.
        libraryArea = new LibraryArea(viewComposite);

        // Load GA if defined in the project
        Project project = Project.getActiveProject();
        String path = project.getGroupAddressesPath();
        // A project without a group address path opens with nothing imported; the import runs
        // synchronously inside createControl.
        if (path != null) {
            GAAction action = new GAAction();
            action.run(path);
        }
    }

    /** {@inheritDoc} */
    public void openView() {
    }

    /** {@inheritDoc} */
    public void closeView() {
    }

    public static void selectObjectInView(IObject object) {
        if (libraryArea != null) {
            libraryArea.selectObjectInView(object);
        }
    }

    /**
     * Both lists are handed to the area, and the panels the area returns are then shown in the
     * overview.
     */
    public static void setImportGroupAddresses(Vector<AddressesElement> importGA, Vector<PanelElement> selectedPanels) {
        if (libraryArea != null) {
            Vector<IPanel> addPanels = libraryArea.setImportGroupAddresses(importGA, selectedPanels);
            libraryArea.refreshOverview(addPanels);
        }
    }

    /**
     * Returns all the group addresses known to the library area.
     * 
     * @return the group addresses, or null if no library area exists
     */
    public static Vector<AddressesElement> getAllGroupAddresses() {
        if (libraryArea != null) {
            return libraryArea.getAllGroupAddresses();
        }
        return null;
    }

    public static String[] getEIBTypes() {
        if (libraryArea != null) {
            return libraryArea.getEIBTypes();
        }
        return null;
    }

    public static AddressesModel getGAModel(boolean showSelection) {
        if (libraryArea != null) {
            return libraryArea.getGAModel(showSelection);
        }
        return null;
    }

    /**
     * Refreshing group addresses means refreshing the area's actions.
     */
    public static void refreshGAs() {
        if (libraryArea != null) {
            libraryArea.refreshActions();
        }
    }

    public static IObjectListener getTemplateListener() {
        if (libraryArea != null) {
            return libraryArea.getTemplateIObjectListener();
        }
        return null;
    }

    /**
     * Works without a library area. The selection is read after open returns, using the same
     * arguments the dialog was built with.
     */
    public static IObject doSearch(Shell parent, String title, int type, IPanel parentPanel, boolean forPanel, boolean forMultipleSelection, boolean includeImportedGA) {
        SearchDialogImpl dlg = new SearchDialogImpl(parent, title, type, parentPanel, forPanel, forMultipleSelection, includeImportedGA);
        dlg.open();
        return dlg.getSelectedElement();
    }

    /**
     * Disposing and then clearing the field turns every later static call into a no-op until
     * createControl runs again; a second call does nothing.
     */
    public static void releaseLibrary() {
        if (libraryArea != null) {
            libraryArea.dispose();
            libraryArea = null;
        }
    }

    public static void refreshElementsView() {
        if (libraryArea != null) {
            libraryArea.refreshElementsView();
        }
    }

    public static IPanel getSelectedPanel() {
        if (libraryArea != null) {
            return libraryArea.getSelectedPanel();
        }
        return null;
    }

}
