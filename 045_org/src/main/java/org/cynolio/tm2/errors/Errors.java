package org.cynolio.tm2.errors;

import java.util.Vector;

import org.welnetra.services.webfw.util.Releasable;

/**
 * Collects the errors of one request: the key of the message, the property it concerns, the
 * rejected value and the cause. Pooled, so it is emptied by release.
 */
public class Errors implements Releasable
{
	private final Vector entries = new Vector(4);

	public Errors()
	{
	}

	public void add(String key, String property, Object value, Throwable cause)
	{
		entries.addElement(new Object[] {key, property, value, cause});
	}

	public void release()
	{
		entries.removeAllElements();
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer("Errors[");
		for (int i = 0; i < entries.size(); i++) {
			Object[] e = (Object[]) entries.elementAt(i);
			if (i > 0) buf.append(", ");
			buf.append(e[0]).append(':').append(e[1]).append('=').append(e[2]);
		}
		return buf.append(']').toString();
	}
}
