/*
 * Shows form pages as tabs of a CTabFolder. The folder's items, the pages and their enabled flags
 * share one index, so every add and remove touches all three together. Tab clicks and selectPage
 * both go through changePage, which lets the old page refuse to be left and otherwise notifies the
 * listeners. createControl must run before addPage or selectPage, because both use the folder.
 */
package com.zennotec.ipp.impl.library.common;

import com.zennotec.ipp.impl.library.common.forms.IFormPage;
import com.zennotec.ipp.impl.library.common.forms.IFormSelectionListener;
import com.zennotec.ipp.impl.library.common.forms.IFormWorkbook;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A workbook that shows each form page on a tab of a CTabFolder. Pages can be disabled: their
 * controls are disabled and their tabs cannot be selected.
 */
public class CustomWorkbook implements IFormWorkbook {

	private final int tabStyle;
	private CTabFolder folder;
	private final Vector<IFormPage> pages = new Vector<>();
	/**
	 * This list runs parallel to pages: the entry at index i tells whether page i may be selected.
	 */
	private final Vector<Boolean> enabled = new Vector<>();
	private final Vector<IFormSelectionListener> listeners = new Vector<>();
	private IFormPage currentPage;
	private boolean firstPageSelected;

	public CustomWorkbook(int tabStyle) {
		this.tabStyle = tabStyle;
	}

	public void createControl(Composite parent) {
		folder = new CTabFolder(parent, SWT.FLAT | tabStyle);
		folder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = folder.indexOf((CTabItem) e.item);
				// The folder has already switched tabs, so the selection is pushed back to the
				// current page's tab. When there is no current page, the disabled tab stays shown
				// but no page change happens.
				if (index >= 0 && !enabled.get(index).booleanValue()) {
					// a disabled page keeps the previous tab selected
					int current = pages.indexOf(currentPage);
					if (current >= 0)
						folder.setSelection(current);
					return;
				}
				if (index >= 0)
					changePage(pages.get(index));
			}
		});
	}

	public Control getControl() {
		return folder;
	}

	public void addPage(IFormPage page) {
		// The tab is appended, so its folder index equals the page's position in pages.
		CTabItem item = new CTabItem(folder, SWT.NONE);
		item.setText(page.getLabel());
		page.createControl(folder);
		item.setControl(page.getControl());
		pages.add(page);
		enabled.add(Boolean.TRUE);
	}

	public void removePage(IFormPage page) {
		int index = pages.indexOf(page);
		if (index < 0)
			return;
		if (folder != null && !folder.isDisposed())
			folder.getItem(index).dispose();
		pages.remove(index);
		enabled.remove(index);
		if (currentPage == page)
			currentPage = null;
	}

	public void selectPage(IFormPage page) {
		int index = pages.indexOf(page);
		if (index < 0)
			return;
		// The tab is switched first. If changePage is refused, it puts the old tab back.
		folder.setSelection(index);
		changePage(page);
	}

	public void selectPage(int index) {
		if (index >= 0 && index < pages.size())
			selectPage(pages.get(index));
	}

	private void changePage(IFormPage page) {
		IFormPage oldPage = currentPage;
		if (oldPage == page)
			return;
		// When the old page returns false from becomesInvisible, the switch is cancelled:
		// currentPage stays, its tab is reselected and no listener is told.
		if (oldPage != null && !oldPage.becomesInvisible(page)) {
			folder.setSelection(pages.indexOf(oldPage));
			return;
		}
		currentPage = page;
		page.becomesVisible(oldPage);
		// Listeners are called on a copy, so one can add or remove listeners while being notified.
		for (IFormSelectionListener listener : new Vector<>(listeners))
			listener.formSelected(page);
	}

	public void addFormSelectionListener(IFormSelectionListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeFormSelectionListener(IFormSelectionListener listener) {
		listeners.remove(listener);
	}

	public IFormPage getCurrentPage() {
		return currentPage;
	}

	public boolean isFirstPageSelected() {
		return firstPageSelected;
	}

	public void setFirstPageSelected(boolean flag) {
		firstPageSelected = flag;
	}

	/**
	 * Disables every page.
	 */
	public void disablePages() {
		// Only the flags and the controls change. The tabs stay, but selecting one bounces back to
		// the current page.
		for (int i = 0; i < pages.size(); i++)
			setPageEnabled(i, false);
	}

	public void setPageEnabled(int index, boolean enable) {
		if (index < 0 || index >= pages.size())
			return;
		enabled.set(index, Boolean.valueOf(enable));
		Control control = pages.get(index).getControl();
		if (control != null && !control.isDisposed())
			control.setEnabled(enable);
	}

	public void dispose() {
		listeners.clear();
		pages.clear();
		enabled.clear();
		currentPage = null;
		// The folder is null afterwards, so createControl must run again before pages are added.
		if (folder != null && !folder.isDisposed())
			folder.dispose();
		folder = null;
	}
}
