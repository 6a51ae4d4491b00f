/*
 * Wraps a JFace action so it can also be run as a workbench command with an optional key binding.
 * All registration happens during construction. The command is defined under the edit category if
 * it is absent, and a handler forwards execution to run(). A child context of the window context
 * is defined and activated, and a user binding in the default scheme is stored through the binding
 * service. Since the handler calls run(), a subclass that overrides run() gets menu and keyboard
 * invocation from the same code.
 */
package com.zennotec.ipp.impl.core.actions;

import com.zennotec.ipp.impl.core.Activator;

import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Category;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.contexts.Context;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.Scheme;
import org.eclipse.jface.bindings.keys.KeyBinding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;

public class SAction extends Action {

	/**
	 * Registration happens inside the constructor, before any subclass constructor body runs, so
	 * registerShortcut relies only on its parameters and never on subclass fields.
	 */
	public SAction(String text, ImageDescriptor image, String id, IWorkbenchWindow window, String sc) {

		super(text, image);
		registerShortcut(id, text, sc);
	}

	protected void registerShortcut(String id, final String name, String shortcut) {

		try {

			ICommandService commandService = PlatformUI.getWorkbench().getService(
					ICommandService.class);

			IHandlerService handlerService = PlatformUI.getWorkbench().getService(
					IHandlerService.class);

			IBindingService bindingService = PlatformUI.getWorkbench().getService(
					IBindingService.class);

			IContextService contextService = PlatformUI.getWorkbench().getService(
					IContextService.class);

			// 1. Category
			// 2. Command
			// 3. KeyBinding

			Category editCat = commandService.getCategory("org.eclipse.ui.category.edit");

			// getCommand returns a handle even for unknown ids; the command is only defined the
			// first time this id is seen, so a later action with the same id keeps the first name
			// and category.
			Command scmd = commandService.getCommand(id);

			if (!scmd.isDefined()) {
				scmd.define(name, null, editCat);
			}

			// The handler calls run() through dynamic dispatch, so a subclass override, not
			// Action.run, executes when the command fires.
			IHandler handler = new AbstractHandler() {

				public Object execute(ExecutionEvent event) throws ExecutionException {

					SAction.this.run();

					return null;
				}
			};

			// Link the handler with the command
			handlerService.activateHandler(id, handler);

			// Setup the context of the keybindings
			String sampleContextId = "sampleViewContext"; //$NON-NLS-1$
			String parentContextId = "org.eclipse.ui.contexts.window"; //$NON-NLS-1$

			Context sampleContext = contextService.getContext(sampleContextId);

			// Defined on every start: the bindings saved by an earlier start bring it back without
			// its parent, and only below the window context do its bindings win over the window's.
			sampleContext.define(name, null, parentContextId);

			contextService.activateContext(sampleContextId);

			// Collect the bindings we will use
			String defaultSchemeId = "org.eclipse.ui.defaultAcceleratorConfiguration"; //$NON-NLS-1$

			Scheme defaultScheme = bindingService.getScheme(defaultSchemeId);

			// The command is bound without parameters, so the search below compares command ids
			// only.
			ParameterizedCommand pscmd = new ParameterizedCommand(scmd, null);

			if (shortcut != null) {
				// A malformed shortcut throws ParseException, which skips the binding and is
				// logged below; the command, handler and context stay registered.
				KeySequence keySequence = KeySequence.getInstance(shortcut);

				KeyBinding binding = new KeyBinding(keySequence, pscmd, defaultSchemeId, sampleContextId, null, null,
						null, Binding.USER);

				Binding[] bindings = bindingService.getBindings();

				boolean found = false;

				// Any existing binding for this command id counts as found, whatever its key, so a
				// different shortcut for an already bound command is not added.
				for (int i = 0; i < bindings.length; i++) {
					if (bindings[i].getParameterizedCommand() != null) {
						if (bindings[i].getParameterizedCommand().getId().equals(id)) {
							found = true;
							break;
						}
					}
				}

				if ( !found ) {
					// The new binding goes first and the old ones follow; with three existing
					// bindings the saved array has four, the new one at index 0 and the old ones
					// at 1 to 3.
					Binding[] newBindings = new Binding[bindings.length + 1];

					newBindings[0] = binding;
					System.arraycopy(bindings, 0, newBindings, 1, bindings.length);

					bindingService.savePreferences(defaultScheme, newBindings);
				} else {
					// A binding saved by an earlier start was read before its command existed and
					// is not active yet; saving the set again activates it.
					bindingService.savePreferences(defaultScheme, bindings);
				}
			}
		}
		catch (ParseException e) {

			// IOException comes from savePreferences; both failures are only logged, so the action
			// is still created and usable from menus without a shortcut.
			Activator.log(Status.ERROR, this.getClass().getName() + " failed to register shortcut " + name + " sc: "
					+ shortcut, e);

		}
		catch (IOException e) {

			Activator.log(Status.ERROR, this.getClass().getName() + " failed to register shortcut " + name + " sc: "
					+ shortcut, e);

		}
	}
}
