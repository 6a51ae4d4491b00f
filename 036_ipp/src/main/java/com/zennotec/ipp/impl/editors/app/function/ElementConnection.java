/*
 * Value object for one link between two elements, each end given by an element and a string.
 * Equality and hashing both use all four fields, so connections that are equal also hash alike.
 */
package com.zennotec.ipp.impl.editors.app.function;

import java.util.Objects;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

public class ElementConnection
{
	public Element srcElement;
	public Element trgElement;
	public String source;
	public String target;

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ElementConnection)
		{
			ElementConnection c = (ElementConnection) obj;
			return source.equals(c.source) && target.equals(c.target)
					&& srcElement.equals(c.srcElement) && trgElement.equals(c.trgElement) ;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(source, target, srcElement, trgElement);
	}

	@Override
	public String toString()
	{
		return srcElement + " : " + source + " : " + trgElement + " : " + target ;
	}
}
