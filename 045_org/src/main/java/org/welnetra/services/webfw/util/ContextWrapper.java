package org.welnetra.services.webfw.util;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.cynolio.tm2.errors.Errors;
import org.cynolio.tm2.event.Context;

/**
 * The Context handed to event handlers, over the current servlet request. Pooled: it is bound to a
 * request with init and unbound with release. Attributes set as mappable are remembered so that a
 * redirect can carry them as query parameters.
 */
public class ContextWrapper implements Context, Releasable
{
	private HttpServletRequest request;
	private Errors errors;
	private final Vector redirectAttributes = new Vector(4);

	public ContextWrapper()
	{
	}

	public void init(HttpServletRequest request, Errors errors)
	{
		this.request = request;
		this.errors = errors;
	}

	public String getInitParameter(String name)
	{
		return request.getSession(true).getServletContext().getInitParameter(name);
	}

	public Object getRequestAttribute(String name)
	{
		return request.getAttribute(name);
	}

	public void setRequestAttribute(String name, Object value)
	{
		request.setAttribute(name, value);
	}

	public void setRequestAttribute(String name, Object value, boolean mappable)
	{
		request.setAttribute(name, value);
		if (mappable && !redirectAttributes.contains(name)) redirectAttributes.addElement(name);
	}

	public void removeRequestAttribute(String name)
	{
		request.removeAttribute(name);
		redirectAttributes.removeElement(name);
	}

	public Object getSessionAttribute(String name)
	{
		HttpSession session = request.getSession(false);
		return session == null ? null : session.getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value)
	{
		request.getSession(true).setAttribute(name, value);
	}

	public void removeSessionAttribute(String name)
	{
		HttpSession session = request.getSession(false);
		if (session != null) session.removeAttribute(name);
	}

	public void invalidateSession()
	{
		HttpSession session = request.getSession(false);
		if (session != null) session.invalidate();
	}

	public String getSessionId()
	{
		return request.getSession(true).getId();
	}

	public Errors getRequestErrors()
	{
		return errors;
	}

	/**
	 * @return the names of the attributes set as mappable, in the order they were set
	 */
	public Vector getRedirectAttributes()
	{
		return redirectAttributes;
	}

	public void release()
	{
		request = null;
		errors = null;
		redirectAttributes.removeAllElements();
	}
}
