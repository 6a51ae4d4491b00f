/*
 * Loads an XML application config from the classpath and runs the "first" event through
 * RequestProcessorBase.callHandlers. It checks that the chain of forwards ends at the view
 * "/done.html" and that the state buffer then holds "second". It also checks the roles of the
 * event and the view chosen for an exception. Step and ToNext are the simplest Event and
 * EventHandler possible: one always validates, the other always answers "next".
 */
package org.welnetra.services.webfw.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Dictionary;
import java.util.Hashtable;

import org.cynolio.tm2.errors.Errors;
import org.cynolio.tm2.event.Context;
import org.cynolio.tm2.event.Event;
import org.cynolio.tm2.event.EventHandler;
import org.junit.Test;
import org.osgi.service.http.HttpContext;
import org.welnetra.services.webfw.channel.FakeHttp;
import org.welnetra.services.webfw.util.ContextWrapper;
import org.welnetra.services.webfw.util.RequestProcessorBase;
import org.welnetra.services.webfw.waf.ExceptionDef;
import org.welnetra.services.webfw.waf.ForwardDef;

public class XMLAppConfigTest {

    public static class Step implements Event {
        public boolean validate(Errors errors) {
            return true;
        }
    }

    public static class ToNext implements EventHandler {
        public String handle(Event event, Context context) {
            return "next";
        }
    }

    /**
     * Only the resource path is supplied here; the servlets are empty and there is no HttpContext,
     * because the test only drives events.
     */
    static class Config extends XMLAppConfig {
        Config() throws Exception {
            load("org/welnetra/services/webfw/util/xml/tm2-test.xml");
        }

        public Dictionary getServlets() {
            return new Hashtable();
        }

        public HttpContext getHttpContext() {
            return null;
        }
    }

    @Test
    public void eventsFollowTheirForwardsToTheView() throws Exception {
        Config config = new Config();
        ContextWrapper context = new ContextWrapper();
        context.init(FakeHttp.request("GET", "/app", null, FakeHttp.session("S1")), new Errors());
        // callHandlers fills this buffer as it follows forwards; after the call it reads "second",
        // the event the chain passed through.
        StringBuffer state = new StringBuffer();

        // The result is the last forward reached, which must be a plain path rather than another
        // event.
        ForwardDef view = RequestProcessorBase.callHandlers("first", config.getEvent("first"), config, context, state);

        assertEquals("/done.html", view.getPath());
        assertFalse(view.isEvent());
        assertEquals("second", state.toString());
        assertEquals("webaccess", config.getRoles("first").elementAt(0));

        ExceptionDef error = config.getExceptionView(new IllegalStateException());
        assertEquals("/error.html", error.getPath());
    }
}
