/*
 * Wraps one Composite that fills its parent with a single-column, margin-free grid, which
 * subclasses populate through getControl. The constructor stores the parent before calling the
 * overridable init, so init always has a parent, but a subclass override of init runs before that
 * subclass's own field initializers. dispose releases the composite once and detaches it from a
 * ScrolledComposite parent.
 */
package com.zennotec.ipp.library.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class DefaultExpandComposite {

	protected Composite parent;
	protected static int footBarHeight = 10;
	protected Composite expandComposite;

	// Constructor....
	public DefaultExpandComposite(Composite parent) {
		this.parent = parent;
		init();
	}

	// initialize the component....
	protected void init() {
		expandComposite = new Composite(parent, SWT.NONE) {

			/*
			 * (non-Javadoc)
			 *
			 * @see org.eclipse.swt.widgets.Control#computeSize(int, int)
			 */
			public Point computeSize(int wHint, int hHint) {
				// Sizing a disposed composite prints a stack trace that shows the caller, then
				// still delegates to the superclass.
				if(isDisposed()) {
					Thread.dumpStack();
				}
				return super.computeSize(wHint, hHint);
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see org.eclipse.swt.widgets.Control#computeSize(int, int, boolean)
			 */
			public Point computeSize(int wHint, int hHint, boolean changed) {
				if(isDisposed()) {
					Thread.dumpStack();
				}
				return super.computeSize(wHint, hHint, changed);
			}
		};

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		expandComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		expandComposite.setLayoutData(data);
	}

	// get the item control composite
	public Composite getControl() {
		return expandComposite;
	}

	public void dispose() {
		if (expandComposite != null) {
			expandComposite.dispose();
			// Clearing the content keeps a live ScrolledComposite from holding the disposed child.
			if ((parent instanceof ScrolledComposite)
					&& (!parent.isDisposed())) {
				((ScrolledComposite) parent).setContent(null);
			}
			expandComposite = null;
		}
	}
}
