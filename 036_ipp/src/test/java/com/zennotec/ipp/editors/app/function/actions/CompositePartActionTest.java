/*
 * Tests CompositePartAction against a stub part whose adapter lookup hands out this test's
 * CommandStack, using a Counter command that raises its count on execute and lowers it on undo.
 * Commands passed to the action run through that stack, so undoing the stack reverses them. A
 * command that cannot execute, or a null command, leaves the stack with nothing to undo.
 * Enablement comes from the `enabled` field through the overridden calculateEnabled.
 */
package com.zennotec.ipp.editors.app.function.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.editors.app.function.CompositePart;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

public class CompositePartActionTest {

	private final CommandStack stack = new CommandStack();

	private final CompositePart part = new CompositePart() {
		public void createPartControl(Composite parent) {
		}

		public Object getAdapter(Class adapter) {
			// The part answers only the CommandStack adapter, with the shared stack, so the first
			// test's stack.undo can reverse what the action ran.
			return adapter == CommandStack.class ? stack : null;
		}
	};

	/**
	 * Value returned by calculateEnabled; the third test flips it to see when the action reads it
	 * again.
	 */
	private boolean enabled;

	private final CompositePartAction action = new CompositePartAction(part) {
		protected boolean calculateEnabled() {
			return enabled;
		}
	};

	private static class Counter extends Command {
		int count;
		boolean executable = true;

		public boolean canExecute() {
			return executable;
		}

		public void execute() {
			count++;
		}

		public void undo() {
			count--;
		}
	}

	@Test
	public void commandsRunOnThePartsStackAndCanBeUndone() {
		Counter c = new Counter();
		action.execute(c);
		assertEquals(1, c.count);
		stack.undo();
		assertEquals(0, c.count);
	}

	@Test
	public void commandThatCannotRunIsSkipped() {
		Counter c = new Counter();
		c.executable = false;
		action.execute(c);
		action.execute(null);
		assertEquals(0, c.count);
		assertFalse(stack.canUndo());
	}

	@Test
	public void lazyEnablementFollowsTheStateOnlyWhenLazy() {
		enabled = true;
		assertTrue(action.isEnabled());
		// With lazy calculation off, isEnabled keeps the cached true after `enabled` turns false,
		// until update re-reads it.
		action.setLazyEnablementCalculation(false);
		enabled = false;
		assertTrue(action.isEnabled());
		action.update();
		assertFalse(action.isEnabled());
	}
}
