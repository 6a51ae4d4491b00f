/*
 * Checks that CSGrid handles an element spanning several cells as one unit: removing at any of its
 * cells, or overwriting one of them, clears all its cells and leaves the neighbours alone. The
 * elements are sized proxies, and the extension registry is installed for the class only when none
 * is set.
 */
package com.zennotec.ipp.objects.screens;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;

import java.lang.reflect.Proxy;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CSGridTest {

	/**
	 * True only when this class installed the registry, so releaseRegistry leaves another test's
	 * registry in place.
	 */
	private static boolean ownRegistry;

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// MetaDataManager asks the extension registry for resource providers when it loads; an
		// empty one answers, unless another test of this run has already set one.
		if (RegistryFactory.getRegistry() == null) {
			Object token = new Object();
			IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
			ownRegistry = true;
		}
	}

	@AfterClass
	public static void releaseRegistry() {
		if (ownRegistry) {
			RegistryProviderFactory.releaseDefault();
		}
	}

	/** A control frame of the given size in cells. */
	private static IObject frame(final int width, final int height) {
		final ConfigNode node = new ConfigNode();
		node.setName("FRAME");
		return (IObject) Proxy.newProxyInstance(CSGridTest.class.getClassLoader(),
				new Class<?>[] { IOperation.class, IGridElement.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getWidth":
						return width;
					case "getHeight":
						return height;
					case "getNode":
						return node;
					case "equals":
						// Identity equality keeps the two 1x1 frames of the same size distinct.
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return "frame " + width + "x" + height;
					default:
						// Every other method gets false, 0 or null by its return type, so the grid
						// can query a frame without failing.
						Class<?> type = method.getReturnType();
						if (type == boolean.class) {
							return false;
						}
						return type.isPrimitive() && type != void.class ? 0 : null;
					}
				});
	}

	@Test
	public void removingAtAnInnerCellKeepsTheNeighbour() throws Exception {
		CSGrid grid = new CSGrid(null, new ConfigNode(), 3, 3);
		IObject big = frame(2, 2);
		IObject small = frame(1, 1);
		grid.set(big, 0, 0, false);
		grid.set(small, 2, 2, false);

		// (1,1) is an inner cell of the 2x2 frame, not its origin; removing there must still
		// return the whole frame and clear (0,0).
		assertSame(big, grid.remove(1, 1));

		assertNull(grid.get(0, 0));
		assertSame(small, grid.get(2, 2));
	}

	@Test
	public void overwritingPartOfAnElementClearsOnlyThatElement() throws Exception {
		CSGrid grid = new CSGrid(null, new ConfigNode(), 2, 3);
		IObject big = frame(2, 2);
		IObject neighbour = frame(1, 1);
		IObject added = frame(1, 1);
		grid.set(big, 0, 0, false);
		grid.set(neighbour, 2, 0, false);

		// The argument true lets set replace the 2x2 frame's cell at (1,0); all of that frame's
		// cells then empty, while the frame at (2,0) stays.
		grid.set(added, 1, 0, true);

		assertNull(grid.get(0, 0));
		assertNull(grid.get(0, 1));
		assertSame(added, grid.get(1, 0));
		assertSame(neighbour, grid.get(2, 0));
	}
}
