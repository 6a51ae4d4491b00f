package com.zennotec.ipp.core;

import static org.junit.Assert.assertEquals;

import com.zennotec.ipp.core.objects.IObject;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

/**
 * Template files of the library and the objects loaded from them, kept in pairs.
 */
public class TemplateFilesHolderTest {

	private static IObject template(final String name) {
		return (IObject) Proxy.newProxyInstance(IObject.class.getClassLoader(), new Class<?>[] { IObject.class },
				(proxy, method, args) -> "equals".equals(method.getName()) ? proxy == args[0]
						: "hashCode".equals(method.getName()) ? System.identityHashCode(proxy)
						: "toString".equals(method.getName()) ? name : null);
	}

	@Test
	public void templatesStayWithTheirFiles() {
		TemplateFilesHolder holder = TemplateFilesHolder.getInstance();
		holder.removeTemplateFiles();
		File unnamed = new File("templates", "unnamed.ipt");
		File shutters = new File("templates", "shutters.ipt");
		File lights = new File("templates", "lights.ipt");
		holder.addTemplateFile(unnamed);
		holder.addTemplateFile(shutters);
		holder.addTemplateFile(lights);
		try {
			// the first file gives no object, so only the later two get a template
			IObject shuttersTemplate = template("shutters");
			IObject lightsTemplate = template("lights");
			holder.addTemplate(shuttersTemplate, shutters);
			holder.addTemplate(lightsTemplate, lights);
			holder.replaceTemplate(template("other"), unnamed);
			assertEquals(shutters, holder.getFile(shuttersTemplate));
			assertEquals(lights, holder.getFile(lightsTemplate));
			assertEquals(Arrays.asList(shuttersTemplate, lightsTemplate), holder.getTemplates());

			// a file that gives no object is dropped; the others keep their templates
			holder.deleteTemplateFile(null, unnamed.getPath());
			assertEquals(shutters, holder.getFile(shuttersTemplate));
			assertEquals(lights, holder.getFile(lightsTemplate));
		} finally {
			holder.removeTemplateFiles();
		}
	}
}
