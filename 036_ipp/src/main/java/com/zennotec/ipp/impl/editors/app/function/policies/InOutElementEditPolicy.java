/*
 * Turns a "SetNewText" request into a SetElementTextCommand that carries the request's "value"
 * text and targets the host's model when that model is an INElement or OUTElement.
 */
package com.zennotec.ipp.impl.editors.app.function.policies;

import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.commands.SetElementTextCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;

public class InOutElementEditPolicy extends ElementComponentEditPolicy {

	@Override
	public Command getCommand(Request request) {
		if ("SetNewText".equals(request.getType())) {
			SetElementTextCommand command = new SetElementTextCommand((String)request.getExtendedData().get("value"));
			Object element = this.getHost().getModel();
			if (element instanceof INElement) {
				command.setChild((INElement)element);
				return command;
			} else if (element instanceof OUTElement) {
				command.setChild((OUTElement)element);
				return command;
			}
		}
		// Every other request type, and a SetNewText request on any other model, is left to the
		// inherited policy.
		return super.getCommand(request);
	}
}
