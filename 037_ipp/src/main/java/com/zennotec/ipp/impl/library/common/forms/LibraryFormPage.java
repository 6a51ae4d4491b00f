/*
 * Base for library pages: it builds a scrolling container, puts a borderless canvas inside it and
 * lets the subclass fill that canvas through createMainFields. The workbook calls createControl,
 * which runs createPartControl. When tabs change, becomesInvisible clears the owning tab
 * composite's selection, and becomesVisible lays the page out again and gives it focus. Each page
 * keeps a link to its LibraryTabComposite, and its dispose tears that composite down too.
 */
package com.zennotec.ipp.impl.library.common.forms;

import com.zennotec.ipp.impl.library.common.LibraryTabComposite;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * this is the page generically used to display parts in the library.
 */
public abstract class LibraryFormPage implements IFormPage
{
	/**
	 * Scroll amounts per step and per page that initializeScrollBars applies to both bars.
	 */
	static public final int HBAR_INCREMENT = 10;
	static public final int HPAGE_INCREMENT = 40;
	static public final int VBAR_INCREMENT = 10;
	static public final int VPAGE_INCREMENT = 40;

	static public final int CONTROL_ELEMENTS_TYPE = 0; // project elements except applications, sms, constants, application choice
	static public final int APPLICATION_ELEMENTS_TYPE = 1; // applications elements, check groups, sms, constants, application choice
	
	private LibraryTabComposite tabComposite;
	private Control control;
	private Composite compositeControl;
	
    /**
     * Ties the page to its tab composite; the widgets are built later, in createControl.
     */
    public LibraryFormPage(LibraryTabComposite tabComposite, Composite parent, String title)
	{
		this.tabComposite = tabComposite;
	}

	public void setFocus()
	{
	}

	/**
	 * Disposes the control first and clears it; it then disposes the owning tab composite as well,
	 * so one page's dispose also empties that composite's page list.
	 */
	public void dispose() {
			
		if (control != null)
		{
			control.dispose();
			control = null;
		}
			
		if (getShell() != null) getShell().dispose();
		if (tabComposite != null)
		{
			tabComposite.dispose();
			tabComposite = null;
		}
		}
	
	/**
	 * Order matters: the scrolling parent comes first, then the canvas, then the subclass fields,
	 * then pack to size the canvas to those fields, and only then is the canvas set as the
	 * scrolled content.
	 */
	public void createPartControl(Composite parent)
	{
		control = createParent(parent);
		
		compositeControl = new Canvas((Composite) control, SWT.NONE);
		// INHERIT_DEFAULT lets the child controls take on the canvas background.
		compositeControl.setBackgroundMode(SWT.INHERIT_DEFAULT);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginLeft = 0;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		compositeControl.setLayout(layout);
		GridData gdFormControl = new GridData(GridData.FILL_BOTH);
		compositeControl.setLayoutData(gdFormControl);
		compositeControl.setFocus();

		createMainFields(compositeControl);

		(compositeControl).pack();

		Control formControl = compositeControl;

		// A ScrolledComposite scrolls only its content control, so the canvas must be set here; a
		// subclass whose createParent returns a plain composite skips this step.
		if (control instanceof ScrolledComposite)
		{
			ScrolledComposite sc = (ScrolledComposite)control;
			sc.setContent(formControl);
		}
		
		 gdFormControl = new GridData(GridData.FILL_BOTH); 
		formControl.setLayoutData(gdFormControl);
		
		}
		
	abstract public Control createMainFields(Composite parent);
		
	protected Composite createParent(Composite parent)
	{
		Composite result = null;

		// Both expand flags make the content stretch to fill the visible area of the scrolled
		// composite.
		ScrolledComposite scomp = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		scomp.setExpandHorizontal(true);
		scomp.setExpandVertical(true);
		// These increments of 20 are replaced by initializeScrollBars below, which sets 10 per
		// step and 40 per page.
		scomp.getVerticalBar().setIncrement(20);
		scomp.getHorizontalBar().setIncrement(20);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginLeft = 0;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		scomp.setLayout(layout);
		GridData gdScrolledComposite = new GridData(GridData.FILL_BOTH);
		scomp.setLayoutData(gdScrolledComposite);
		initializeScrollBars(scomp);
		result = scomp;
		return result;
		}
		
	/**
	 * A bar can be null when the scrolled composite lacks the matching scroll style, hence the
	 * checks.
	 */
	private void initializeScrollBars(ScrolledComposite scomp)
	{
		ScrollBar hbar = scomp.getHorizontalBar();
		if (hbar != null)
		{
			hbar.setIncrement(HBAR_INCREMENT);
			hbar.setPageIncrement(HPAGE_INCREMENT);
		}
		ScrollBar vbar = scomp.getVerticalBar();
		if (vbar != null)
		{
			vbar.setIncrement(VBAR_INCREMENT);
			vbar.setPageIncrement(VPAGE_INCREMENT);
		}
	}	
	
	public boolean contextMenuAboutToShow(IMenuManager manager)
	{
		return true;
	}
	
	public void createControl(Composite parent)
	{
		createPartControl(parent);
	}
	
	/**
	 * Clears the tab composite selection so nothing stays selected from the page being left; the
	 * result is true in every case.
	 */
	public boolean becomesInvisible(IFormPage newPage)
	{
		getTabComposite().setSelection(new StructuredSelection());

		return true;
	}
	
	public void becomesVisible(IFormPage oldPage)
	{
		update();
		setFocus();
	}
	
	public Control getControl()
	{
		return control;
	}	
	
	/**
	 * Null before createControl has run or once the control is disposed.
	 */
	public Shell getShell()
	{
		if (control == null || control.isDisposed()) return null;
		return control.getShell();
	}
	
	public String getLabel()
	{
		return getTitle();
	}
	
	
	public LibraryTabComposite getTabComposite()
	{
		return tabComposite;
	}
	
	/**
	 * Compares by identity with the workbook's current page, so it is false once the tab composite
	 * has lost its workbook in dispose.
	 */
	public boolean isVisible()
	{
		return getTabComposite().getCurrentPage() == this;
	}

	
	/**
	 * Needs createControl to have run, since control is used without a check; the control is
	 * hidden during the refresh and shown again.
	 */
	public void update()
	{
		control.setVisible(false);
		
		// createParent returns a ScrolledComposite, so by default no layout call is made; it runs
		// only when a subclass supplies another parent.
		if (!(control instanceof ScrolledComposite))
		{
			((Composite) control).layout(true);
		}
		
		control.setVisible(true);
	}
}
