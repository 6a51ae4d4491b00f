package org.welnetra.services.webfw.util.xml;

import java.util.Vector;

/**
 * One event-mapping entry of the application configuration file, kept while the file is read and
 * then copied into the event definition of the same name.
 */
public class EventMapping
{
	private String eventName;
	private String inputView;
	private String cancelView;
	private String view;
	private Vector handlers;
	private Vector roles;
	private Boolean validate = Boolean.FALSE;

	public EventMapping(String eventName)
	{
		this.eventName = eventName;
	}

	public String getEventName()
	{
		return eventName;
	}

	public String getInputView()
	{
		return inputView;
	}

	public void setInputView(String inputView)
	{
		this.inputView = inputView;
	}

	public String getCancelView()
	{
		return cancelView;
	}

	public void setCancelView(String cancelView)
	{
		this.cancelView = cancelView;
	}

	public String getView()
	{
		return view;
	}

	public void setView(String view)
	{
		this.view = view;
	}

	public Vector getHandlers()
	{
		return handlers;
	}

	public void setHandlers(Vector handlers)
	{
		this.handlers = handlers;
	}

	/**
	 * The roles list is created on the first role, so it is null for a mapping without roles.
	 */
	public void addRole(String role)
	{
		if (roles == null) roles = new Vector(3);
		roles.addElement(role);
	}

	public Vector getRoles()
	{
		return roles;
	}

	public void setValidate(Boolean validate)
	{
		this.validate = validate;
	}

	public boolean isValidate()
	{
		return validate != null && validate.booleanValue();
	}

	public String toString()
	{
		return "EventMapping[" + eventName + ", view=" + view + ", handlers=" + handlers + ", roles=" + roles + "]";
	}
}
