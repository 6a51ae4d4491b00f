/*
 * Tests ModelElement and Element through two minimal subclasses: SampleElement fires property
 * changes, and Part only adds a null icon. The connect helper builds a ConnectionCommand from
 * output "1" of a source to input "A" of a target. The tests cover four behaviours: refusing a
 * connection that closes a loop, undoing a deletion, storing dotted property keys in child nodes,
 * and stopping events after dispose.
 */
package com.zennotec.ipp.impl.editors.app.function.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zennotec.ipp.impl.editors.app.function.model.commands.ConnectionCommand;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.junit.Test;

public class ModelElementTest {

	static class SampleElement extends ModelElement {
		private static final long serialVersionUID = 1L;

		SampleElement() {
			super(null);
		}

		void change(Object value) {
			// The old value is null, so each distinct new value is delivered to listeners.
			firePropertyChange("Element.Size", null, value);
		}
	}

	static class Part extends Element {
		private static final long serialVersionUID = 1L;

		Part() {
			super(null);
		}

		public Image getIcon() {
			return null;
		}
	}

	/**
	 * Tests reach the resulting connection through the target's input slot, as
	 * b.getTargetConnection("A").
	 */
	private static ConnectionCommand connect(Element source, Element target) {
		ConnectionCommand command = new ConnectionCommand(new Connection(), source, 1);
		command.setSourceElement("1");
		command.setTarget(target);
		command.setTargetElement("A");
		return command;
	}

	@Test
	public void connectionThatClosesALoopIsRefused() {
		Part a = new Part();
		Part b = new Part();
		connect(a, b).execute();
		// With a→b already in place, b→a would close a loop, so canExecute returns false.
		assertFalse(connect(b, a).canExecute());
	}

	@Test
	public void undoOfADeletionRestoresTheConnection() {
		Part a = new Part();
		Part b = new Part();
		connect(a, b).execute();
		Connection connection = b.getTargetConnection("A");
		// The one-argument constructor makes a delete command for an existing connection. Undo
		// must restore both the source and the target's slot "A".
		ConnectionCommand delete = new ConnectionCommand(connection);
		delete.execute();
		delete.undo();
		assertSame(a, connection.getSource());
		assertSame(connection, b.getTargetConnection("A"));
	}

	@Test
	public void dottedKeysAreStoredUnderTheNodeNamedAfterTheClass() {
		SampleElement e = new SampleElement();
		e.setProperty("SampleElement.INPUTS.A", "1/2/3");
		assertEquals("1/2/3", e.getProperty("SampleElement.INPUTS.A"));
		// The "SampleElement." prefix matches the class name, so "INPUTS.A" is stored as property
		// "A" of the child node "INPUTS".
		assertEquals("1/2/3", e.getNode().getChild("INPUTS").getProperty("A"));
	}

	@Test
	public void changesReachListenersUntilDisposed() {
		SampleElement e = new SampleElement();
		final List<Object> seen = new ArrayList<Object>();
		e.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				seen.add(evt.getNewValue());
			}
		});
		e.change("first");
		e.dispose();
		e.change("second");
		assertEquals(1, seen.size());
		assertEquals("first", seen.get(0));
		// Dispose also clears the node name.
		assertNull(e.getNodeName());
	}
}
