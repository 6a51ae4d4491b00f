/*
 * Builds a WebLinkComposite over a proxied IOperation whose text and link descriptors are proxies
 * backed by the values map. The test then changes the stored link and sends a repaint event. It
 * checks that the link field shows the new value and that a later focus loss keeps that value
 * stored.
 */
package com.zennotec.ipp.parameters.controlframes;

import static org.junit.Assert.assertEquals;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.properties.PropertyDescriptor;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web link control frame's parameters (SWT under Xvfb).
 */
public class WebLinkCompositeTest {

	/**
	 * Runs once before the tests, so the default registry provider is in place before
	 * MetaDataManager first loads.
	 */
	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// MetaDataManager asks the extension registry for resource providers when it loads; the
		// test runs without the platform, so an empty registry answers.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	/** the stored values of the web link, by property id */
	private final Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * Builds a descriptor proxy for one id. getId and getDescriptionKey answer the id,
	 * getCurrentValue reads values, and setValue stores its second argument there. All other calls
	 * return null, which a method with a primitive return type would turn into a
	 * NullPointerException.
	 */
	private PropertyDescriptor property(final String id) {
		return (PropertyDescriptor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PropertyDescriptor.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getId":
					case "getDescriptionKey":
						return id;
					case "getCurrentValue":
						return values.get(id);
					case "setValue":
						values.put(id, args[1]);
						return null;
					default:
						return null;
					}
				});
	}

	@Test
	public void linkSetOnTheWebLinkStaysWhenTheLinkFieldLosesFocus() {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		Shell shell = new Shell(Display.getDefault());
		// the workbench's edit and project menus, which the text fields update
		ActionRegistry.setEditMenu(new MenuManager());
		ActionRegistry.setProjectMenu(new MenuManager());
		try {
			final PropertyDescriptor text = property("CP-WEBLINK.BUTTON_TEXT_STATIC");
			final PropertyDescriptor link = property("CP-WEBLINK.LINK");
			IOperation webLink = (IOperation) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IOperation.class }, (proxy, method, args) -> {
						if (method.getName().equals("getPropertyDescriptor")
								&& args[0] == IOperation.GeneralPDKeys.GENERAL_TEXT_1_PD) {
							return text;
						}
						if (method.getName().equals("getPropertyDescriptor")
								&& args[0] == IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD) {
							return link;
						}
						// equals answers by identity, since a null answer cannot be unboxed to its
						// boolean result.
						return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
					});
			// The link starts as Byte 3, so the composite has a value to read when it is built.
			values.put("CP-WEBLINK.LINK", Byte.valueOf((byte) 3));
			WebLinkComposite composite = new WebLinkComposite(shell, webLink);
			Text linkText = findText(shell, link);

			// settings copied from another web link bring bookmark 5, then the frame is repainted
			values.put("CP-WEBLINK.LINK", Byte.valueOf((byte) 5));
			// The repaint request is the only way the composite learns that the stored value
			// changed to 5.
			composite.iObjectStateChanged(new IObjectEvent(webLink, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null));
			assertEquals("5", linkText.getText());
			// Fires FocusOut directly, so the shell need not be visible or focused. The stored
			// value must stay 5 and must not be overwritten with the 3 the field first showed.
			linkText.notifyListeners(SWT.FocusOut, new Event());
			assertEquals("5", String.valueOf(values.get("CP-WEBLINK.LINK")));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Searches depth-first for the Text whose data is the very object given, here the descriptor
	 * the composite attached to the field. Returns null when none matches.
	 */
	private static Text findText(Composite parent, Object data) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text && child.getData() == data) {
				return (Text) child;
			}
			if (child instanceof Composite) {
				Text found = findText((Composite) child, data);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
