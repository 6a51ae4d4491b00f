/*
 * Opens the editor dialog of one application on the currently selected panel, choosing the
 * application from the action id, or runs an externally registered action for the two settings
 * ids. isEnabled fetches the selected panel from ConsistencyChecker and stores it in a field. run
 * reuses that field, so it acts on the panel seen by the most recent isEnabled call. The action is
 * disabled when no panel is selected, while a cross-reference editor is active, or when the panel
 * has no application tied to the action id. The two settings ids are the exception and are enabled
 * whenever a panel is selected.
 */
package com.zennotec.ipp.impl.core.actions;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.util.ConsistencyChecker;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

public class PanelAction extends Action {

  /**
   * Supplies the shell that parents each editor dialog.
   */
  private IWorkbenchWindow window;
  private String id;
  /**
   * Written only by isEnabled; run reads it without refreshing it.
   */
  private IPanel panel;

  /**
   * Only the id is set here; no action definition id or shortcut is assigned.
   */
  PanelAction(String text, String id, IWorkbenchWindow window) {
    super(text);
    this.window = window;
    setId(id);
  }

  public void run() {
    id = getId();
    // Each id is tested against its own string, so at most one branch runs; the first two are
    // chained with else and the rest are separate ifs to the same effect.
    if(id.equals("com.zennotec.ipp.panel.simpresence")) { //$NON-NLS-1$
      // Each branch passes a fully qualified application class id to findApplication and a label
      // to openEditorDialog; findApplication returns null when the panel holds no such
      // application, and that null is passed on unchanged.
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.simulated.SimulatedPresenceApplication"), //$NON-NLS-1$
          "SIMULATED PRESENCE"); //$NON-NLS-1$
    } else if(id.equals("com.zennotec.ipp.panel.calendar")) { //$NON-NLS-1$
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.calendar.CalendarApplication"), //$NON-NLS-1$
          "Calendar"); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.alarm")) { //$NON-NLS-1$
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.alarm.AlarmApplication"), //$NON-NLS-1$
          "Alarm"); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.fault")) { //$NON-NLS-1$
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.fault.FaultAlarmApplication"), //$NON-NLS-1$
          "Fault"); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.timers")) { //$NON-NLS-1$
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.weekly.WeeklyTimersApplication"), //$NON-NLS-1$
          "Weekly"); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.accesscontrol")) { //$NON-NLS-1$
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.access.AccessControlApplication"), //$NON-NLS-1$
          "Access Control"); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.scene")) { //$NON-NLS-1$
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.scene.SceneApplication"), //$NON-NLS-1$
          "Scene"); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.irremote")) { //$NON-NLS-1$
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.irremote.IRRemoteEditorApplication"), //$NON-NLS-1$
          "IR Remote Control"); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.function")) { //$NON-NLS-1$
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication"), //$NON-NLS-1$
          "Logic"); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.mobile")) { //$NON-NLS-1$
      EditorChanger.openEditorDialog(window.getShell(),
          findApplication(panel,
              "com.zennotec.ipp.impl.editors.app.mobile.MobileApplication"), //$NON-NLS-1$
          "Mobile"); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.simple.weekly")) { //$NON-NLS-1$
      EditorChanger
          .openEditorDialog(
              window.getShell(),
              findApplication(panel,
                  "com.zennotec.ipp.impl.editors.app.simple.weekly.SimpleWeeklyTimersApplication"), //$NON-NLS-1$
              "Simple Weekly"); //$NON-NLS-1$
    }
    // The two settings ids are served by actions registered in IPPCore's externalActionsHash under
    // the same id.
    if(id.equals("com.zennotec.ipp.panel.appsettings")) { //$NON-NLS-1$
      IPPCore
          .getInstance().externalActionsHash.get("com.zennotec.ipp.panel.appsettings").run(); //$NON-NLS-1$
    }
    if(id.equals("com.zennotec.ipp.panel.settings")) { //$NON-NLS-1$
      IPPCore
          .getInstance().externalActionsHash.get("com.zennotec.ipp.panel.settings").run(); //$NON-NLS-1$
    }
  }

  /**
   * Scans the panel's applications in order and returns the first whose getID equals id, or null
   * when none does; the id parameter hides the field of the same name.
   */
  private IApplication findApplication(IPanel panel, String id) {
    List<IApplication> apps = null;
    IApplication found = null;
    apps = panel.getApplications();
    for(IApplication app : apps) {
      if(app.getID().equals(id)) {
        found = app;
        break;
      }
    }
    return found;
  }

  /**
   * Besides answering, this refreshes the panel field that run uses, so the enablement check must
   * precede run.
   */
  public boolean isEnabled() {
    List<IApplication> apps = null;
    panel = ConsistencyChecker.getSelectedPanel();
    /*
     * Ensure the actions are greyed out in case a cross reference panel is
     * selected. For this it is checked to see if the active Editor is a
     * cross Reference. In case of a cross reference the method returns
     * false
     */
    if((panel != null)
        && (EditorChanger.getActiveEditorObject().isCrossReference())) {
      // A panel shown in a cross-reference editor is never editable here, even when it holds the
      // application.
      return false;
    }

    // Reached with a non-null active editor check already skipped, since the cross-reference test
    // only runs for a selected panel.
    if(panel == null) {
      return false;
    }

    // This local id shadows the field; only getId() matters here.
    String id = getId();

    // Settings and App settings can always applied, if a panel is selected.
    if(id.equals("com.zennotec.ipp.panel.appsettings") //$NON-NLS-1$
        || id.equals("com.zennotec.ipp.panel.settings")) { //$NON-NLS-1$
      return true;
    }

    // The action is enabled as soon as any application pairs with the id. For example, the timers
    // id needs an application whose EditorChanger.getApplicationID result is compared against
    // "Weekly", the same label run passes to openEditorDialog.
    apps = panel.getApplications();
    for(int i = 0; i < apps.size(); i++) {
      IApplication app = apps.get(i);
      if(id.equals("com.zennotec.ipp.panel.simpresence") //$NON-NLS-1$
          && EditorChanger
              .getApplicationID(app) == "SIMULATED PRESENCE") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.calendar") //$NON-NLS-1$
          && EditorChanger.getApplicationID(app) == "Calendar") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.alarm") //$NON-NLS-1$
          && EditorChanger.getApplicationID(app) == "Alarm") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.fault") //$NON-NLS-1$
          && EditorChanger.getApplicationID(app) == "Fault") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.timers") //$NON-NLS-1$
          && EditorChanger.getApplicationID(app) == "Weekly") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.accesscontrol") //$NON-NLS-1$
          && EditorChanger
              .getApplicationID(app) == "Access Control") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.scene") //$NON-NLS-1$
          && EditorChanger.getApplicationID(app) == "Scene") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.function") //$NON-NLS-1$
          && EditorChanger.getApplicationID(app) == "Logic") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.irremote") //$NON-NLS-1$
          && EditorChanger
              .getApplicationID(app) == "IR Remote Control") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.mobile") //$NON-NLS-1$
          && EditorChanger.getApplicationID(app) == "Mobile") { //$NON-NLS-1$
        return true;
      } else if(id.equals("com.zennotec.ipp.panel.simple.weekly") //$NON-NLS-1$
          && EditorChanger
              .getApplicationID(app) == "Simple Weekly") { //$NON-NLS-1$
        return true;
      }
    }

    // Reached when no application matched, including for ids that no branch lists.
    return false;
  }
}
