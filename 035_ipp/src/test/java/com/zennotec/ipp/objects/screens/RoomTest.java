/*
 * Checks that writing a Room to a clipboard zip stream leaves its node's coordinate and
 * name-position properties unchanged. The class setup installs an empty default extension registry
 * only when none exists, and the teardown releases it only in that case, so a registry from
 * another test is left alone.
 */
package com.zennotec.ipp.objects.screens;

import static org.junit.Assert.assertEquals;

import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.objects.screens.fp.RoomData;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoomTest {

	/**
	 * Set only when this class installed the default registry provider, so teardown never releases
	 * one it did not create.
	 */
	private static boolean ownRegistry;

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// MetaDataManager asks the extension registry for resource providers when it loads; an
		// empty one answers, unless another test of this run has already set one.
		if (RegistryFactory.getRegistry() == null) {
			Object token = new Object();
			// One object serves as both the master and the user token of the new registry.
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

	@Test
	public void copyingToTheClipboardKeepsTheRoomsCoordinates() throws Exception {
		Room room = new Room();
		// a room drawn on a 12-inch floor plan
		RoomData rd = new RoomData(new int[] { 10, 200, 200, 10 }, new int[] { 20, 20, 150, 150 });
		rd.setNameX(40);
		rd.setNameY(60);
		room.setRoomGUI(CSType.PLAN5, rd);
		// Snapshot of the properties before the save, so the loop below compares them with the
		// values after it.
		Hashtable<String, Object> before = new Hashtable<String, Object>(room.getNode().getProperties());

		// The written bytes are thrown away, and try-with-resources closes the zip stream; only
		// the save's effect on the room is checked.
		try (ZipOutputStream out = new ZipOutputStream(new ByteArrayOutputStream())) {
			room.saveInClipboard(out);
		}

		for (String key : new String[] { Room.X_COORD, Room.Y_COORD, Room.X_NAME, Room.Y_NAME }) {
			// The key is the assertion message, so a failure names the property that changed.
			assertEquals(key, before.get(key), room.getNode().getProperty(key));
		}
	}
}
