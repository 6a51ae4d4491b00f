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
    // Reference comparison: this matches only when getId returns this same String instance.
    if(getId() == "com.zennotec.ipp.search") { //$NON-NLS-1$
      // get contribution instance out of IPPCore by clicked Id
      IPPCore.getInstance().externalActionsHash.get("com.zennotec.ipp.search").run(); //$NON-NLS-1$
    }
  }
}
