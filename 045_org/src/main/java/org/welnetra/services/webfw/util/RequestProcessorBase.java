/*
 * Static helpers for a request front end. callHandlers runs an event's handlers and follows
 * forwards until it reaches a non-event view, and mapRequestToEvent copies request parameters onto
 * an event and collects errors. encodeRedirectURL builds a redirect query string from context
 * attributes, and isUserAuthorizedForEvent checks the user's roles. The ContextWrapper and request
 * attributes carry data between these steps.
 */
package org.welnetra.services.webfw.util;

import com.zalnoren.util.beans.BeanException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.welnetra.services.webfw.introspector.Introspector;
import org.welnetra.services.webfw.introspector.MappingException;
import org.welnetra.services.webfw.introspector.MappingsException;
import org.welnetra.services.webfw.waf.ForwardDef;
import org.welnetra.services.webfw.waf.WebAppConfig;
import org.osgi.service.useradmin.Authorization;
import org.cynolio.tm2.TM2Exception;
import org.cynolio.tm2.errors.Errors;
import org.cynolio.tm2.event.Event;
import org.cynolio.tm2.event.EventHandler;

public class RequestProcessorBase
{
	protected RequestProcessorBase() {}

    /**
     * Runs the handlers of an event and resolves the resulting forward,
     * following event forwards recursively.
     */
    public static ForwardDef callHandlers(
            String eventName, Event event, WebAppConfig app,
            ContextWrapper context, StringBuffer state) throws Exception
    {
		String token = null;
		ForwardDef fwd = null;

		// Exposes the event to handlers and views under its own event name.
		if (event != null)
			context.setRequestAttribute(eventName, event);

		EventHandler[] handlerList = app.getEventHandlers(eventName);

		if (handlerList != null && handlerList.length > 0) {
			if (event == null)
				throw new TM2Exception("No event Type specified for its Handlers");

			// Handlers run in array order; the loop ends at the first null slot or at the first
			// handler that returns a forward name.
			for(int i = 0; i < handlerList.length && handlerList[i] != null; i++) {
				token = handlerList[i].handle(event, context);
				if (token != null) { // one of the handlers returned a Forward
					fwd = app.getForward(token);
					if (fwd.isEvent()) {
						// When state is given it ends up holding the path of the last event
						// forwarded to. For example, a handler returns "ok", and forward "ok" is
						// an event with path "save": state becomes "save" and the handlers of
						// "save" run.
						if (state != null) { state.setLength(0); state.append(fwd.getPath()); }
						// do next event
						return callHandlers(fwd.getPath(), app.getEvent(fwd.getPath()), app, context, state);
					} else {
						break; // next display
					}
				}
			}
		}

		// Reached with no token when there are no handlers or none returned a name; the event's
		// default view is then required.
		if (token == null) {
			// didn't end up with a forward, go with default view
			fwd = app.getView(eventName);
			if (fwd == null)
				throw new TM2Exception("Unable to find default view for event "+ eventName);
			if (fwd.isEvent()) {
				if (state != null) { state.setLength(0); state.append(fwd.getPath()); }
				// render event
				return callHandlers(fwd.getPath(), app.getEvent(fwd.getPath()), app, context, state);
			}

			// Render HTML resource
		}
		return fwd;
	}

    /**
     * maps request parameters to an Event-specific Event instance
     * @param errors instance to register any errors during this process
     * @return states of mapping process
     */
    public static boolean mapRequestToEvent(Event event, boolean validate, HttpServletRequest request, Errors errors)
    {
		boolean passed = true;
		try {
			Introspector.mapProperties(request, event);
		} catch (MappingsException e) {
			passed = false;
			MappingException[] mapexcs = e.getMappingExceptions();
			// Every field that failed to map becomes an error entry under its mapping key; each
			// entry is cast to BeanException to read the property name.
			for(int i = 0; i < mapexcs.length; i++)
				errors.add(mapexcs[i].getKey(), ((BeanException)mapexcs[i]).getProperty(), mapexcs[i].getValue(), mapexcs[i]);
		}
		
		if (validate && event != null) {
			// Validation runs even after a mapping failure, and &= keeps the result false once any
			// step has failed.
			passed &= event.validate(errors);
		}

		((ServletRequest)request).setAttribute("org.cynolio.tm2.ERRORS", errors);
		return passed;
	}

    public static final String encodeRedirectURL(String view, ContextWrapper context)
	{
        final StringBuffer buf = new StringBuffer(view);
        final Vector redirectAttrs = context.getRedirectAttributes();
        if (redirectAttrs != null && redirectAttrs.size() > 0) {
            buf.append('?');
            final int len = redirectAttrs.size();
            // With attributes id=5 and q="a b", view "page.jsp" becomes "page.jsp?id=5&q=a+b"; a
            // missing attribute is encoded as the text "null".
            for(int i = 0; i < len; i++) {
                final String attrKey = redirectAttrs.elementAt(i).toString();
                buf.append(attrKey).append('=').append(encodeQueryValue(context.getRequestAttribute(attrKey)));
                if (i+1 < len) buf.append('&');
            }
        }
        return buf.toString();
	}

	private static String encodeQueryValue(Object value)
	{
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this is not expected; it is
			// rethrown unchecked.
			throw new IllegalStateException(e.toString());
		}
	}

	public static boolean isUserAuthorizedForEvent(String event, WebAppConfig app, HttpServletRequest request)
	{
		boolean result = false;
		Vector roles = app.getRoles(event);

		// An event with no roles is open to everyone. Otherwise one matching role is enough and
		// the loop stops at it, and a session with no authorization object is denied.
		if (roles != null && roles.size() > 0) {
			// Get authorization context from session attribute
			Authorization auth = (Authorization)request.getSession(true).getAttribute("org.osgi.service.useradmin.authorization");
			if (auth != null) {
				for(int i = 0, size = roles.size(); i < size && !result; i++)
					result = auth.hasRole(roles.elementAt(i).toString());
			}
		} else {
			result = true; // no roles
		}

		return result;
	}
}
