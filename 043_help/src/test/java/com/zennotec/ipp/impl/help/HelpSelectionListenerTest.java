/*
 * Checks that each context id the help listener produces, for no object and for five object types,
 * has an entry in the contexthelp map and that the page it names exists under /resources. A
 * HelpArea subclass records the ids instead of opening help, and a proxy stands in for each
 * selected object.
 */
package com.zennotec.ipp.impl.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.ipp.core.objects.IObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The context help page that the help pane opens for the selection in the editors.
 */
public class HelpSelectionListenerTest {

	/**
	 * Each method of the proxy returns value when it is an instance of the method's return type
	 * and null otherwise, so getType() on an IObject stub gives the Type passed in.
	 */
	private static <T> T stub(Class<T> type, Object value) {
		return type.cast(Proxy.newProxyInstance(HelpSelectionListenerTest.class.getClassLoader(), new Class<?>[] { type },
				(proxy, m, args) -> m.getReturnType().isInstance(value) ? value : null));
	}

	@Test
	public void selectionOpensTheHelpPageOfItsKind() throws Exception {
		final List<String> ids = new ArrayList<String>();
		// openHelp is overridden to record each id in call order, giving one id per
		// openContextHelp call.
		HelpArea area = new HelpArea(null) {
			@Override
			public void openHelp(String id) {
				ids.add(id);
			}
		};
		HelpSelectionListener listener = new HelpSelectionListener(area);
		// A null object yields the project id first, which is why projectlevel.html leads the
		// expected list.
		listener.openContextHelp(null);
		for (IObject.Type type : new IObject.Type[] { IObject.Type.PANEL, IObject.Type.CONTAINER, IObject.Type.SCREEN,
				IObject.Type.OPERATION, IObject.Type.APPLICATION }) {
			listener.openContextHelp(stub(IObject.class, type));
		}

		Properties map = new Properties();
		HelpComposite.loadMap(map, "contexthelp");
		List<String> pages = new ArrayList<String>();
		for (String id : ids) {
			String page = map.getProperty(id);
			assertNotNull(id, page);
			assertNotNull(page, getClass().getResource("/resources/" + page));
			pages.add(page);
		}
		assertEquals("[projectlevel.html, panel.html, container.html, screen.html, operation.html, application.html]",
				pages.toString());
	}
}
