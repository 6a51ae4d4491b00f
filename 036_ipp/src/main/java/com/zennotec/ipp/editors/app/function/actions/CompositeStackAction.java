package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.ipp.editors.app.function.ICompositePart;

import org.eclipse.gef.commands.Command;

public abstract class CompositeStackAction extends CompositePartAction
{
	/**
	 * Constructs the action.
	 */
	public CompositeStackAction( ICompositePart part )
	{
		super( part );
	}

	/**
	 * Gets the label text for the popup command. In this case,
	 * the label text will be the same as the command.
	 * @param command The command to get the label text of.
	 * @return The label text.
	 */
	protected String getLabelForCommand( Command command )
	{
		// Never returns null; a missing command or label yields an empty string.
		if ( command == null )
		{
			return "";
		}
		if ( command.getLabel( ) == null )
		{
			return "";
		}
		else
		{
			return command.getLabel( );
		}
	}
}
