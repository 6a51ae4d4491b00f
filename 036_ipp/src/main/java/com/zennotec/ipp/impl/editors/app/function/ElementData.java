/*
 * Pairs an element with an array of two group-address list slots; both slots start as null until
 * lists are assigned to them.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import java.util.LinkedList;
import java.util.List;

public class ElementData
{
	public Element element;
	@SuppressWarnings("unchecked")
	public List<GroupAddress>[] ga = new LinkedList[2];
}
