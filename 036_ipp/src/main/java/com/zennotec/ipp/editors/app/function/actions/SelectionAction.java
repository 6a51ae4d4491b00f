package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.ICompositePart;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Action that uses an ISelection to perform its actions.
 */
public abstract class SelectionAction extends CompositePartAction
{

    private ISelectionProvider provider;

    /**
     * The current selection
     */
    private ISelection selection;

    /**
     * Constructor for SelectionAction.
     * @param part
     * @param style
     */
    public SelectionAction(ICompositePart part, int style)
    {
        super(part, style);
    }

    /**
     * Constructor for SelectionAction.
     * @param part
     */
    public SelectionAction(ICompositePart part)
    {
        super(part);
    }

    @Override
    public void dispose()
    {
        // After dispose the selection is empty rather than null, so getSelectedObjects returns an
        // empty list.
        selection = StructuredSelection.EMPTY;
        super.dispose();
    }

    /**
     * Returns a list of <code>Object</code> that are currently selected.
     * @return session selected objects list
     */
    @SuppressWarnings("unchecked")
    protected List<Object> getSelectedObjects()
    {
        // A null or non-structured selection yields the shared immutable empty list. Callers must
        // not modify the result.
        if (!(getSelection() instanceof IStructuredSelection))
            return Collections.EMPTY_LIST;
        return ((IStructuredSelection) getSelection()).toList();
    }

    /**
     * Returns the current selection.
     * @return the selection
     */
    protected ISelection getSelection()
    {
        return selection;
    }

    /**
     * This is called when the selection changes. By default, the action is refreshed.
     */
    protected void handleSelectionChanged()
    {
        refresh();
    }

    /**
     * Sets the current selection.
     * @param selection - the current selection
     */
    protected void setSelection(ISelection selection)
    {
        this.selection = selection;
        handleSelectionChanged();
    }
    
    // The provider's selection is taken over on each update().
    public void setSelectionProvider(ISelectionProvider provider)
    {
        this.provider = provider;
    }
    
    @Override
    public void update()
    {
    	// A null provider or null provider selection keeps the previous selection. refresh still
    	// runs, so enablement is recalculated either way.
    	if ((provider != null)&&(provider.getSelection() != null))
    		setSelection(provider.getSelection());
    	super.refresh();
    }

}
