/*
 * Leaf search-tree node for a group address, paired with the object it is assigned to and an
 * optional template element. getParentScreen gives the assignment itself when it is a panel and
 * its direct parent otherwise, and getParentContainer climbs from there to the nearest panel.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;

public class GroupAddressSearchElement extends SearchElement 
{
	private IObject assignment;
	private TemplateElement template;

	public GroupAddressSearchElement(ParentSearchElement  parent, GroupAddress groupAddress, IObject assignment) 
	{
		super(parent, groupAddress);
		this.assignment = assignment;
	}

	/**
	 * Builds a node with no parent search element.
	 */
	public GroupAddressSearchElement(GroupAddress groupAddress, IObject assignment) 
	{
		this(null, groupAddress, assignment);
	}

	public GroupAddress getElement() 
	{
		return (GroupAddress) super.element;
	}

	public String getName() 
	{
			return ((GroupAddress) super.element).getName();
	}

	/**
	 * The assignment must not be null, since it is dereferenced whenever it is not a panel.
	 */
	public IObject getParentScreen()
	{
		if(assignment instanceof IPanel) 
		{
			return assignment;
		}
		else
		{
			return assignment.getParent();
		}
	}

	public IObject getAssignment()
	{
		return assignment;
	}

	/**
	 * Sets the template element that getTemplate returns; it is null until this is called.
	 */
	public void setTemplete(TemplateElement tElement)
	{
		this.template = tElement;
	}

	public TemplateElement getTemplate()
	{
		return template;
	}

	public boolean isParent() 
	{
		return false;
	}

	/**
	 * Example: if the assignment's parent is a group inside a panel, the loop steps from the group
	 * up to the panel; if no ancestor is a panel, the walk ends at null and null is returned.
	 */
	public Object getParentContainer()
	{
		IObject parent = getParentScreen();
		if(parent instanceof IPanel) 
		{
			return parent;
		}
		else
		{
			// walk up until a panel is reached
			while(parent != null && !(parent instanceof IPanel))
			{
				parent = parent.getParent();
			}
		}
		return parent;
	}
}
