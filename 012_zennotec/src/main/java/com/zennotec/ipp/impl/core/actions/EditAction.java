package com.zennotec.ipp.impl.core.actions;

import com.zennotec.ipp.core.IPPCore;

import org.eclipse.ui.IWorkbenchWindow;

public class EditAction extends SAction {

  EditAction(String name, String id, IWorkbenchWindow window, String shortcut) {
    super(name, null, id, window, shortcut);
    setId(id);
    setActionDefinitionId(id);
  }

  public void run() {
    // Value comparison: this matches when getId returns a String with the same text.
    if("com.zennotec.ipp.search".equals(getId())) { //$NON-NLS-1$
      // get contribution instance out of IPPCore by clicked Id
      IPPCore.getInstance().externalActionsHash.get("com.zennotec.ipp.search").run(); //$NON-NLS-1$
    }
  }
}
