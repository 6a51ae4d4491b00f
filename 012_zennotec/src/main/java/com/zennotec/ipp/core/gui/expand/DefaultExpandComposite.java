package com.zennotec.ipp.core.gui.expand;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * This class is used to create a composite inside an ExpandItem.
 * Classes that extend DefaultExpandComposite must ensure that the method
 * dispose is invoked.
 */
public abstract class DefaultExpandComposite {

	protected Composite parent;
	protected static int footBarHeight = 10;
	protected Composite expandComposite;
	
	
	/**
	 * init() is called from this constructor, so an overriding init() in a subclass runs before
	 * that subclass's own field initializers.
	 */
	public DefaultExpandComposite(Composite parent) {
		this.parent = parent;
		init();
	}
	
	/**
	 * Creates the control modeling this component inside the parent composite.
	 * This method is invoked from the constructor.
	 */
	protected void init(){
		// This composite is the one getControl() returns. Both computeSize overrides print a stack
		// trace when asked to size it after disposal, then still delegate to the superclass.
		expandComposite = new Composite(parent,SWT.NONE){
			@Override
			public Point computeSize(int wHint, int hHint) {
				if (this.isDisposed())
					Thread.dumpStack();
				
				return super.computeSize(wHint, hHint);
			}
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				if (this.isDisposed()) {
					Thread.dumpStack();
				}
				return super.computeSize(wHint, hHint, changed);
			}
		};
		GridLayout layout = new GridLayout();
		layout.numColumns=1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		expandComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace=true;
		expandComposite.setLayoutData(data);
	}
	
	public Composite getControl(){
		return expandComposite;
	}
	
	/**
	 * Resources used in the Expand Composite must be disposed
	 */
	public void dispose(){
		if (expandComposite!=null) {				
			expandComposite.dispose();
			// The ScrolledComposite content is cleared only while the parent is alive, because SWT
			// throws on calls to a disposed widget.
			if (parent instanceof ScrolledComposite) {
				if (!parent.isDisposed())
					((ScrolledComposite)parent).setContent(null);
			}
			// After nulling, a repeated dispose() does nothing and getControl() returns null.
			expandComposite = null;
		}
	}
}
