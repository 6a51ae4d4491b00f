package com.zennotec.ipp.core.util;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;

import org.eclipse.core.runtime.IStatus;

/**
 * Verifies that the user levels set on objects do not exceed the access level of the panel.
 */
public class CompatibilityChecker {
  
  private final static String ACCESS_CFG_NODE = "CP-PIN";
  private final static String ACCESS_LEVEL_NODE = "LEVEL";
  //PANEL_ACCESS_LEVEL - maximal access level of given panel
  private int panelLevel;
  
  /**
   * The panel level is computed once here. The instance check compares against this cached value,
   * so later changes to the panel's applications are not seen.
   */
  public CompatibilityChecker(IPanel panel) {
    panelLevel = getPanelAccessLevel(panel);
  }
  
  /**
   * Checks that the access level of the panel covers the access levels of the object
   * @param panel parent panel
   * @param object any screen or page of the panel 
   * @return status
   */
  public IStatus checkCompatibleAccessLevel(IPanel panel, IObject object) {
    //Obtains maximal access level of given object
    int maxObjLevel = getMaxAccessLevel(object.getNode());
    // Equal levels pass; only an object level strictly above the panel level fails. Example: panel
    // level 3 and a child node with user level 4 give ERROR.
    boolean checkFailed = panelLevel < maxObjLevel;

    return new Status(checkFailed ? IStatus.ERROR : IStatus.OK,
        "com.zennotec.ipp.core", checkFailed ? Messages.getString("panel.check.incompatible.access.level") : null, null); //$NON-NLS-1$
  } 

  /**
   * Checks that the given panel access level covers the access levels of the object
   */
  public static Status checkCompatibleAccessLevel(int panelLevel, IObject object) {
    //Obtains maximal access level of given object
    int maxObjLevel = getMaxAccessLevel(object.getNode());
    boolean checkFailed = panelLevel < maxObjLevel;

    return new Status(checkFailed ? IStatus.ERROR : IStatus.OK,
        "com.zennotec.ipp.core", checkFailed ? Messages.getString("CompatibilityChecker.incompatible.access.level") : null, null); //$NON-NLS-1$
  }

  /**
   * @return maximal access level of given panel
   */
  public static int getPanelAccessLevel(IPanel panel) {
    IApplication access = null;
    for (IApplication app : panel.getApplications()) {
      // Only the first application whose node is named CP-PIN is consulted.
      if (ACCESS_CFG_NODE.equals(app.getNode().getName())) {
        access = app;
        break;
      }
    }
    
    // Stays 0 when there is no such application or no child whose name starts with LEVEL.
    int result = 0; 
    if (access != null && access.getNode() != null) {
      ConfigNode base = access.getNode();
      for (int i = base.getChildrenCount()-1; i>=0; --i) {
        ConfigNode child = base.getChildAt(i);
        // Only the last character of the name is parsed, so LEVEL3 gives 3, LEVEL12 gives 2, and a
        // non-digit ending gives 0. The highest value among the children wins.
        if (child.getName().startsWith(ACCESS_LEVEL_NODE)) {
          //Obtain level value from the last character of the node name, like LEVEL3 
          char tmp = child.getName().charAt(child.getName().length() - 1);
          int level = 0;
          try {
            level = Integer.parseInt(String.valueOf(tmp));
          } catch (NumberFormatException nfe) {
            // ignore: get 0, which is default value
          }
          if (result < level) result = level;
        }
      }
    }
    return result;
  }
  
  /**
   * @return get maximal access level value of ALL nodes. This value is 0 by default 
   * or maximal value from the user level properties of the node and its children
   */
  private static int getMaxAccessLevel(ConfigNode node) {
    // A missing property counts as 0. A value that is not a Number throws ClassCastException.
    Number tmp = (Number)node.getProperty(IScreen.Keys.USER_LEVEL.getKey());
    int level = tmp == null ? 0 : tmp.intValue();

    // Recurses over the whole subtree, so the result is the maximum of the node and all its
    // descendants.
    for (int i = node.getChildrenCount()-1; i >= 0; --i) {
      //For each children node obtain maximal level
      int nodeLevel = getMaxAccessLevel(node.getChildAt(i)); 
      if (level < nodeLevel) level = nodeLevel;
    }
    return level;
  }
}
