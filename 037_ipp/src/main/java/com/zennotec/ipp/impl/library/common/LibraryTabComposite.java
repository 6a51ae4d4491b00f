/*
 * Holds form pages under string ids and shows them as tabs in a workbook, while acting as the
 * selection provider for those pages. Pages are registered with addPage, and createPartControl
 * later builds the workbook control, registers this object as form listener, hands the workbook
 * every recorded page in insertion order and opens the first page. Selection calls are passed on
 * to an internal provider that the pages clear when they are hidden. dispose clears the selection
 * and then drops the pages, the workbook, the provider and the id table, and several methods check
 * for that null state.
 */
package com.zennotec.ipp.impl.library.common;

import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.common.forms.IFormPage;
import com.zennotec.ipp.impl.library.common.forms.IFormSelectionListener;
import com.zennotec.ipp.impl.library.common.forms.IFormWorkbook;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * a tabbed composite
 */
public class LibraryTabComposite implements ISelectionProvider, IFormSelectionListener 
{
	/**
	 * These message texts are looked up once, when the class is initialised.
	 */
	public static String WARNING = Messages.getString("LibraryTabComposite.Warning"); //$NON-NLS-1$
	public static String IGNORE_WARNING_QUESTION = Messages.getString("LibraryTabComposite.Question"); //$NON-NLS-1$

	public static final String APPLICATIONS_PAGE = Messages.getString("LibraryTabComposite.Applications_Page"); //$NON-NLS-1$
	public static final String CONTROLS_PAGE = Messages.getString("LibraryTabComposite.Controls_Page"); //$NON-NLS-1$
	public static final String BASIC_OBJECTS_PAGE = Messages.getString("LibraryTabComposite.BasicObjects_Page"); //$NON-NLS-1$
	public static final String MY_TEMPLATES_PAGE = Messages.getString("LibraryTabComposite.MyTemplates_Page"); //$NON-NLS-1$
	public static final String CROSS_REFS_PAGE = Messages.getString("LibraryTabComposite.CrossRefs_Page"); //$NON-NLS-1$
	public static final String GROUP_ADRS_PAGE = Messages.getString("LibraryTabComposite.GA_Page"); //$NON-NLS-1$
	public static final String INTERNAL_GROUP_ADRS_PAGE = Messages.getString("LibraryTabComposite.IGA_Page"); //$NON-NLS-1$
	public static final String SCENE_PAGE = Messages.getString("LibraryTabComposite.Scene_Page"); //$NON-NLS-1$
	/**
	 * Created in the constructor as a CustomWorkbook; dispose casts it back to that type and sets
	 * it to null.
	 */
	protected IFormWorkbook formWorkbook;
	
	/**
	 * By default the first page shown is the one added under the localised BASIC_OBJECTS_PAGE
	 * text, since showPage finds pages by their id.
	 */
	protected String firstPageId = BASIC_OBJECTS_PAGE;

	protected Object model;
	/**
	 * Maps each id to its page for getPage and showPage, while the pages vector below keeps the
	 * order in which pages were added and so fixes their tab order.
	 */
	private Hashtable<String, IFormPage> table = new Hashtable<>();

	
	private Vector<IFormPage> pages;
	
	private SelectionProvider selectionProvider = new SelectionProvider();

	public LibraryTabComposite(Composite parent) 
	{
		this(parent, SWT.TOP);
	}	

	public LibraryTabComposite(Composite parent, int tabStyle) 
	{
		// The tab style goes to the workbook, for example SWT.TOP from the one-argument
		// constructor.
		formWorkbook = new CustomWorkbook(tabStyle);
		formWorkbook.setFirstPageSelected(true);
		pages = new Vector<>();
	}

	/**
	 * Subclasses can override this to pick another first page; createPartControl reads the id
	 * through this method.
	 */
	protected String getFirstPageId() 
	{
		return firstPageId;
	}

	public void setFirstPageId(String id) {
		firstPageId = id;
	}
	
	/**
	 * Only records the page: it reaches the workbook in createPartControl, so a page added after
	 * that call gets no tab; a second page under the same id replaces the table entry but both
	 * stay in the ordered list.
	 */
	public void addPage(String id, IFormPage page) 
	{
		table.put(id, page);	
		pages.addElement(page);
	}
	
	public void removePage(IFormPage page) 
	{
		formWorkbook.removePage(page);
		pages.removeElement(page);
	}

	public IFormPage getPage(String pageId) 
	{
		return table.get(pageId);
	}
	
	public IFormPage getCurrentPage()
	{
		if(formWorkbook == null)
			return null;
		return formWorkbook.getCurrentPage();
	}
	
	/**
	 * The workbook control must exist before pages are added to it and before the first page is
	 * selected, so this order has to be kept.
	 */
	public void createPartControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		formWorkbook.createControl(composite);

		formWorkbook.addFormSelectionListener(this);

	    Iterator<IFormPage> iter = pages.iterator();
	    while(iter.hasNext())
	    {
	    	IFormPage page = iter.next();
	    	formWorkbook.addPage(page);
	    }
	    
		// Read through the getter so an override wins over the field; a null id leaves no page
		// selected.
		firstPageId = getFirstPageId();
		if (firstPageId != null) {

			showPage(firstPageId);
			formWorkbook.setFirstPageSelected(true);
		}
	}
	
	/**
	 * The selection is cleared first, while the provider still exists, before the fields it relies
	 * on are set to null.
	 */
	public void dispose()
	{
		setSelection(new StructuredSelection());
		if(pages != null)
		{
			pages.clear();
			pages = null;
		}

		if (formWorkbook != null) 
		{
			formWorkbook.removeFormSelectionListener(this);
			((CustomWorkbook)formWorkbook).dispose();
			formWorkbook = null;
		}
		selectionProvider = null;
		table = null;
	}
	
	/**
	 * Looks the page up by id and asks the workbook to select it; the result is null when nothing
	 * was added under that id.
	 */
	public IFormPage showPage(String id) 
	{
		IFormPage page = getPage(id);
		formWorkbook.selectPage(page);
		return page;
		}

	/**
	 * The check keeps calls made after dispose, such as a page clearing the selection, from
	 * failing.
	 */
	public void setSelection(ISelection selection) 
	{
		if (selectionProvider != null)
			selectionProvider.setSelection(selection);
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) 
	{
		selectionProvider.addSelectionChangedListener(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) 
	{
		selectionProvider.removeSelectionChangedListener(listener);
	}

	public ISelection getSelection() 
	{
		if (selectionProvider == null)
			return null;
		return selectionProvider.getSelection();
	}
	
	/**
	 * Selecting a tab needs no action here.
	 */
	public void formSelected(IFormPage page)
	{
	}

	/**
	 * Has an effect only when the workbook is a CustomWorkbook, which covers the one made in the
	 * constructor.
	 */
	public void disablePages()
	{
		if (formWorkbook instanceof CustomWorkbook) 
		{
			CustomWorkbook custom = (CustomWorkbook) formWorkbook;
			custom.disablePages();
		}
	}
	
	public void setPageEnabled(int index, boolean enabled)
	{
		if (formWorkbook instanceof CustomWorkbook) 
		{
			CustomWorkbook custom = (CustomWorkbook) formWorkbook;
			custom.setPageEnabled(index, enabled);
		}
	}

	public void selectPage(int index)
	{
		formWorkbook.selectPage(index);
	}
	
}
