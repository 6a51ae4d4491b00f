/*
 * Builds a tab folder with a group address page and an internal group address page, plus a scene
 * page when requested, and routes commands and refreshes to those pages. Editing commands go to
 * whichever group address page is shown, falling back to the plain one. Refresh, listener and
 * used-by updates go to both pages. A shared address vector is kept here, filled through
 * addAddresses, and handed to each new-address creation. Print output walks each page's model tree
 * depth first, sorting siblings with AddressesSorter.
 */
package com.zennotec.ipp.library.actions.base;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.common.LibraryTabComposite;
import com.zennotec.ipp.library.actions.ActionsViewComposite;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * The tabs of the group address area: group addresses, internal group addresses and, when asked
 * for, scenes. The commands of the area go to the group address page that is shown.
 */
public class AddressesTabComposite {

	private LibraryTabComposite tabComposite;
	private GroupAddressesFormPage gaPage;
	private GroupAddressesFormPage internalGaPage;
	private SceneFormPage scenePage;
	/** every group address (leaf) of both pages */
	private Vector<AddressesElement> allAddresses = new Vector<>();

	/**
	 * Every page is registered before createPartControl runs, so the folder builds them together.
	 * When hasScene is false, scenePage stays null and getScenePage returns null.
	 */
	public AddressesTabComposite(boolean withActions, Composite parent, ActionsViewComposite actionsView,
			boolean hasScene, boolean hasReleased) {
		tabComposite = new LibraryTabComposite(parent);
		tabComposite.setFirstPageId(LibraryTabComposite.GROUP_ADRS_PAGE);

		gaPage = new GroupAddressesFormPage(withActions, tabComposite, this, LibraryTabComposite.GROUP_ADRS_PAGE,
				actionsView, GroupAddressesFormPage.GROUP_ADDRESS_TYPE, hasReleased);
		tabComposite.addPage(LibraryTabComposite.GROUP_ADRS_PAGE, gaPage);

		internalGaPage = new GroupAddressesFormPage(withActions, tabComposite, this,
				LibraryTabComposite.INTERNAL_GROUP_ADRS_PAGE, actionsView,
				GroupAddressesFormPage.INTERNAL_GROUP_ADDRESS_TYPE, hasReleased);
		tabComposite.addPage(LibraryTabComposite.INTERNAL_GROUP_ADRS_PAGE, internalGaPage);

		if (hasScene) {
			scenePage = new SceneFormPage(tabComposite, this, LibraryTabComposite.SCENE_PAGE, actionsView);
			tabComposite.addPage(LibraryTabComposite.SCENE_PAGE, scenePage);
		}
		tabComposite.createPartControl(parent);
	}

	/**
	 * @return the group address page shown, or the group address page when the scenes are shown
	 */
	private GroupAddressesFormPage getCurrentPage() {
		// The null check covers calls after dispose. Any page other than the internal one, the
		// scene page included, maps to the plain group address page.
		if (tabComposite != null && tabComposite.getCurrentPage() == internalGaPage)
			return internalGaPage;
		return gaPage;
	}

	/**
	 * true selects the internal page; in getGAModel and setGAModel this flag is called the free
	 * folder flag.
	 */
	private GroupAddressesFormPage getPage(boolean internal) {
		return internal ? internalGaPage : gaPage;
	}

	public void createNewLevel() {
		getCurrentPage().createNewLevel();
	}

	public void createNewAddress() {
		getCurrentPage().createNewAddress(allAddresses);
	}

	public void editAction() {
		getCurrentPage().editAction();
	}

	public void deleteUnusedGAsAction() {
		getCurrentPage().deleteUnusedGAs();
	}

	public void setPopupMenu(boolean popupVisible) {
		gaPage.setPopupMenu(popupVisible);
		internalGaPage.setPopupMenu(popupVisible);
	}

	public Vector<AddressesElement> getAllAddresses() {
		return allAddresses;
	}

	/**
	 * Keeps the caller's vector itself, so later addAddresses calls go into that same vector.
	 */
	public void setAllAddresses(Vector<AddressesElement> addresses) {
		allAddresses = addresses;
	}

	/**
	 * Equal elements are skipped, so adding one twice leaves a single entry, and removeAddresses
	 * then drops it completely.
	 */
	public void addAddresses(AddressesElement address) {
		if (!allAddresses.contains(address))
			allAddresses.addElement(address);
	}

	public void removeAddresses(AddressesElement address) {
		allAddresses.removeElement(address);
	}

	/**
	 * @return the project elements of the group address tree and of the internal one; their
	 *         children are the main groups
	 */
	public Vector<AddressesElement> getAllGroupAddresses() {
		Vector<AddressesElement> result = new Vector<>();
		// Each page adds its one root element, so the result always has two entries, plain page
		// first.
		result.add(gaPage.getAllGroupAddresses());
		result.add(internalGaPage.getAllGroupAddresses());
		return result;
	}

	public Vector<IPanel> setImportGroupAddresses(Vector<AddressesElement> addresses, Vector<PanelElement> panels) {
		// Only the plain group address page takes part in the import.
		return gaPage.setImportGroupAddresses(addresses, panels);
	}

	public AddressesModel getGAModel(boolean isFreeGAFolder) {
		return getPage(isFreeGAFolder).getAddressesModel();
	}

	public void setGAModel(AddressesModel model, boolean isFreeGAFolder) {
		getPage(isFreeGAFolder).setAddressesModel(model);
	}

	public void refreshActions() {
		gaPage.refreshActions();
		internalGaPage.refreshActions();
	}

	public void refreshDownloadActions() {
		gaPage.refreshDownloadActions();
		internalGaPage.refreshDownloadActions();
	}

	public void setDoRefresh(boolean doRefresh) {
		gaPage.setDoRefresh(doRefresh);
		internalGaPage.setDoRefresh(doRefresh);
	}

	public void refreshGroupAddress(GroupAddress groupAddress, boolean onlyGroupAddress, IObject parent) {
		gaPage.refreshGroupAddress(groupAddress, onlyGroupAddress, parent);
		internalGaPage.refreshGroupAddress(groupAddress, onlyGroupAddress, parent);
	}

	public void removeUsedFromEditors(Vector<GroupAddress> groupAddressList) {
		gaPage.removeUsedFromEditors(groupAddressList);
		internalGaPage.removeUsedFromEditors(groupAddressList);
	}

	public void setUsedFromEditors(Hashtable<GroupAddress, Integer> groupAddressTable) {
		gaPage.setUsedFromEditors(groupAddressTable);
		internalGaPage.setUsedFromEditors(groupAddressTable);
	}

	public void removeMetaDataListeners() {
		gaPage.removeListeners();
		internalGaPage.removeListeners();
	}

	public SceneFormPage getScenePage() {
		return scenePage;
	}

	/**
	 * @return a table of the group addresses and one of the internal ones, in tree order
	 */
	public List<IPrintData> getPrintTable() {
		List<IPrintData> result = new ArrayList<IPrintData>();
		result.add(getPrintTable(gaPage));
		result.add(getPrintTable(internalGaPage));
		return result;
	}

	private IPrintData getPrintTable(GroupAddressesFormPage page) {
		PrintTableData table = new PrintTableData(page.getTitle(),
				new String[] { Messages.getString("AddressesTabComposite.Address"),
						Messages.getString("AddressesTabComposite.Type"),
						Messages.getString("AddressesTabComposite.Function") });
		// Widths follow the three headers in the ratio 50:25:25, address column widest.
		table.setColWidths(new byte[] { 50, 25, 25 });
		AddressesModel model = page.getAddressesModel();
		if (model != null) {
			// Rows reuse the viewer's label text, so a printed address reads as it does in the
			// tree.
			ILabelProvider labels = (ILabelProvider) page.getViewer().getLabelProvider();
			// The root element itself is not printed; rows start with its children.
			addRows(table, labels, model.getAddressesElement().getChildren());
		}
		return table;
	}

	private void addRows(PrintTableData table, ILabelProvider labels, Vector<AddressesElement> elements) {
		// A null child list ends the recursion for leaf elements.
		if (elements == null)
			return;
		// Sorting a copy leaves the model's own child order untouched.
		Vector<AddressesElement> sorted = new Vector<>(elements);
		// All elements here are address elements, so the sorter never reaches its viewer-based
		// fallback and a null viewer is enough. Levels come before addresses, then ascending
		// address.
		sorted.sort((a, b) -> new AddressesSorter().compare(null, a, b));
		for (AddressesElement element : sorted) {
			List<Object> cells = new ArrayList<Object>();
			cells.add(labels.getText(element));
			cells.add(element.getEIBType() == null ? "" : element.getEIBType());
			cells.add(element.getFunction() == null ? "" : element.getFunction());
			table.addRowData(new PrintTableRowData((byte) 0, cells));
			// Recursing right after each row gives depth-first order: a level's whole subtree is
			// printed before its next sibling.
			addRows(table, labels, element.getChildren());
		}
	}

	public void dispose() {
		if (tabComposite != null) {
			tabComposite.dispose();
			tabComposite = null;
		}
		// After dispose the address list is empty, and since tabComposite is null, getCurrentPage
		// returns the plain page.
		allAddresses = new Vector<>();
	}
}
