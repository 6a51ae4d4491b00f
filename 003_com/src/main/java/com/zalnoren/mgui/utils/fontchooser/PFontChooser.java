package com.zalnoren.mgui.utils.fontchooser;

import com.zalnoren.mgui.AbstractTitlePane;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PDialog;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.gfx.Font;

/**
 * PFontChooser is an easy to use font chooser dialog.
 */
public class PFontChooser extends PDialog
{

	PFontChooserPanel pfcPanel;

	Action ok;
	Action cancel;

	boolean isOk = false;

/**
 * Constructs a new PFontChooser dialog instance with the specified parameters.
 */
	public PFontChooser(PComponent window, String title)
	{
		// The owner is the current desktop when window is null, the window itself when it is an
		// AbstractWindow, otherwise its enclosing window.
		super(
			window == null? Env.getShared().getCurrentDesktop()
						  : window instanceof AbstractWindow?
			(AbstractWindow)window
						  : (AbstractWindow)PGUIUtilities.getWindow(window),
			title == null? "Font Chooser" : title,
			true
			);

		pfcPanel = new PFontChooserPanel();
		getContentPane().add(pfcPanel);

		AbstractTitlePane atp = getTitlePane();
		if(atp != null)
		{
			// Button action 1 is treated as OK and 0 as cancel. Without a title pane neither is
			// hooked, so showDialog always returns null.
			ok = atp.getButtonAction(1);
			cancel = atp.getButtonAction(0);
		}

		if(ok != null)
			ok.addActionListener(this);
		if(cancel != null)
			cancel.addActionListener(this);
	}

	public PFontChooserPanel getPanel()
	{
		return pfcPanel;
	}

/**
 * Shows the dialog with specified properties and returns the selected font.
 */
	public Font showDialog(String title, String preview, Font initialFont)
	{
		setTitle(title == null? "Font Chooser" : title);
		if(preview != null)
			pfcPanel.setPreviewText(preview);
		if(initialFont != null)
			pfcPanel.setPreviewFont(initialFont);

		// Reset so that an OK from an earlier showing does not carry into this result.
		isOk = false;

		pack();
		estimateLocation();

		setVisible(true);
		// isOk is read right after setVisible(true), so it reflects the pressed button only if
		// that call blocks until the dialog is hidden.
		return (isOk? pfcPanel.getSelectedFont() : null);
	}

/**
 * Overrides actionPerformed(ActionEvent) in PDialog in order to handle button 
 * events.
 */
	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);
		Object obj = e.getSource();

		if(obj == ok)
		{
			isOk = true;
			setVisible(false);
		}
		else if(obj == cancel)
		{
			isOk = false;
		}
	}

/**
 * Disposes the dialog and detaches it from the button actions.
 */
	public void dispose()
	{
		if (isDisposed()) return;
		// After dispose, getPanel returns null.
		pfcPanel = null;

		if(ok != null)
		{
			ok.removeActionListener(this);
			ok = null;
		}
		if(cancel != null)
		{
			cancel.removeActionListener(this);
			cancel = null;
		}
		super.dispose();
	}

/**
 * Checks if the ok button is pressed.
 */
	public boolean isOK()
	{
		return isOk;
	}
}
