/*
 * Builds and maintains a tree of ProjectElement nodes that mirrors the active Project: a root
 * folder, a cross-reference folder with three subfolders, nested panel-level folders, and for each
 * panel a navigation structure with its screens, containers and applications, plus a folder of
 * always-present applications. As nodes are built, the supplied listener is attached to the
 * underlying objects. A second, template listener is either attached at once or, while it is still
 * unset, queued in templateVector until setTemplateListener supplies it. Lookup methods walk the
 * tree recursively by name or by object, unwrapping IWrapper objects in cross-reference folders.
 * The add, rename and remove methods keep the Project's panels and levels in step with edits to
 * the tree.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.ICrossReference;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.Messages;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

public class ProjectModel {

  /**
   * IDs of two always-present applications that addApplicationInPanel gives no node in the
   * additional-applications folder, although it still attaches the listener to them.
   */
  private static final String FILE_BROWSER_APP_ID = "com.zennotec.ipp.impl.objects.applications.FileBrowser";
  private static final String NOTIF_CENTER_APP_ID = "com.zennotec.ipp.impl.objects.applications.NotificationCenter";

  /**
   * Used only to label the root folder, as "Project " + prjName.
   */
  private String prjName = "";

  /**
   * Root of the tree, created by init with a null parent. Searches by name or object start here,
   * and the cross-reference searches compare parent names against its name.
   */
  private ProjectElementFolder project;

  private IObjectListener listener;
  /**
   * Stays null until setTemplateListener is called; while it is null, addTemplateListenerTo queues
   * objects in templateVector instead of attaching anything.
   */
  private IObjectListener templateListener;

  /**
   * setTemplateListener walks these objects but does not clear the vector, so each later call with
   * a non-null listener attaches both listeners again to every queued object.
   */
  private Vector<IObject> templateVector = null;

  /**
   * Project.getActiveProject() must return a project here and again inside init, which always
   * builds the tree from the active project.
   */
  public ProjectModel(IObjectListener listener) {
    this(Project.getActiveProject().getName(), listener);
  }

  /**
   * root only sets the label of the root folder. The tree is still read from
   * Project.getActiveProject(). init runs between stopAddToHistoryState and startAddToHistoryState
   * on the DoManager.
   */
  public ProjectModel(String root, IObjectListener listener) {
    prjName = root;
    this.listener = listener;
    // Must exist before init, because createPanel calls addTemplateListenerTo, which appends to
    // this vector while templateListener is still null.
    templateVector = new Vector<IObject>();

    DoManager.getInstance().stopAddToHistoryState();
    init();
    DoManager.getInstance().startAddToHistoryState();
  }

  /**
   * Runs in a fixed order: it creates the root, registers the listener on the project, creates the
   * cross-reference folder with its three subfolders, fills those subfolders from the project's
   * cross-reference map, and finally builds levels and panels.
   */
  private void init() {
    final Project active = Project.getActiveProject();

    project = new ProjectElementFolder(null, "Project " + prjName);
    project.setProjectObject(active);
    active.addIObjectChangeListener(listener);

    // Cross References
    final ProjectElementFolder crossReferences = new ProjectElementFolder(project, Messages
        .getString("ProjectModel.CrossReferences"), ProjectElement.CROSS_REFERENCES_FOLDER); //$NON-NLS-1$
    // Function Screens
    new ProjectElementFolder(crossReferences, Messages.getString("ProjectModel.FunctionScreens"), //$NON-NLS-1$
        ProjectElement.FUNCTION_FOLDER);
    // Application Screens
    new ProjectElementFolder(crossReferences, Messages.getString("ProjectModel.ApplicationScreens"), //$NON-NLS-1$
        ProjectElement.APPLICATION_FOLDER);
    // Control Frames
    new ProjectElementFolder(crossReferences, Messages.getString("ProjectModel.ControlFrames"), //$NON-NLS-1$
        ProjectElement.CONTROL_FOLDER);

    // Each map value is a list of objects. A null or empty list is skipped. Otherwise only the
    // list's first object can get a node, and only if at least one object in the list has a panel
    // root according to ProjectTreeView.getRoot.
    final Map<Integer, List<IObject>> crossRefsMap = active.getCrossReferences();
    if (crossRefsMap != null) {
      for (final List<IObject> list : crossRefsMap.values()) {
        if (list != null && list.size() > 0) {
          IObject object = list.get(0);
          boolean hasParent = false;
          for (final IObject tmpObj : list) {
            final IPanel root = ProjectTreeView.getRoot(tmpObj);
            if (root != null) {
              hasParent = true;
              break;
            }
          }
          if (hasParent) {
            try {
              // The node's object becomes the result of create(null). If create throws, the error
              // is logged and object keeps list.get(0), so a node is still made from the original
              // first entry.
              object = object.create(null);
            } catch (final IPPObjectOperationException e) {
              Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));
            }

            ProjectElement findPrjEl = null;
            int kind = -1;
            final String name = object.getName();
            // The order of these tests decides the folder. An object that is both an IOperation
            // and an IScreen goes to Control Frames. Any other type leaves findPrjEl null, and no
            // node is made.
            if (object instanceof IOperation) {
              // Searches the whole tree from the root by name, depth first, which finds the
              // subfolders created above by their localized names.
              findPrjEl = findProjectElement(Messages.getString("ProjectModel.ControlFrames")); //$NON-NLS-1$
              kind = ProjectElement.CONTROL;
            } else if (object instanceof IScreen) {
              findPrjEl = findProjectElement(Messages.getString("ProjectModel.FunctionScreens")); //$NON-NLS-1$
              kind = ProjectElement.FUNCTION;
            } else if (object instanceof IApplication) {
              findPrjEl = findProjectElement(Messages.getString("ProjectModel.ApplicationScreens")); //$NON-NLS-1$
              kind = ProjectElement.APPLICATION;
            }

            if (findPrjEl != null) {
              // Acts as a duplicate guard. The folder is searched in cross-reference mode, where
              // wrapped nodes are unwrapped. If two map entries yield equal objects, only the
              // first one gets a node.
              final ProjectElement findChangedEl = findProjectElement(findPrjEl, object, true);
              if (findChangedEl == null) {
                // The element is built with findPrjEl as its parent. The local variable is kept
                // only to set the project object.
                final ProjectElement element = new ProjectElementImpl(findPrjEl, name, kind);
                element.setProjectObject(object);
              }
            }
          }
        }
      }
    }
    // panels and levels
    initLevelsPanels(active);
  }

  /**
   * Each non-null level string gets its panels. An empty level means the root; any other level is
   * split by loadLevels into nested folders. For example, level "A/B" gives folder A under the
   * root and folder B under A, and the panels of "A/B" go into B. With no level list at all, the
   * panels of level "" go under the root.
   */
  private void initLevelsPanels(final Project active) {

    final Vector<String> levels = active.getLevels();
    if (levels != null) {
      // create panel levels
      for (int i = 0; i < levels.size(); i++) {
        final String level = levels.elementAt(i);
        if (level != null) {

          ProjectElementFolder logicPanelGroup = project;
          if (!level.equals("")) { //$NON-NLS-1$
            // The cast holds because loadLevels returns either the folder it was given or a folder
            // it found or created.
            logicPanelGroup = (ProjectElementFolder) loadLevels(level, project);
          }

          // fill panels in their levels
          final Vector<IPanel> panels = active.getPanels(level);
          if (panels != null) {
            for (int j = 0; j < panels.size(); j++) {
              final IPanel panelData = panels.elementAt(j);
              createPanel(logicPanelGroup, panelData);
            }
          }
        }
      }
    } else {
      // fill panels in root
      final Vector<IPanel> panels = active.getPanels("");
      if (panels != null) {
        for (int i = 0; i < panels.size(); i++) {
          final IPanel panelData = panels.elementAt(i);
          createPanel(project, panelData);
        }
      }
    }
  }

  /**
   * Passing null only stores null, so objects seen later are queued again. Passing a non-null
   * listener attaches it and the main listener to every object queued so far.
   */
  public void setTemplateListener(final IObjectListener listener) {
    templateListener = listener;
    if (templateListener != null) {
      for (final IObject object : templateVector) {
        object.addIObjectChangeListener(templateListener);
        object.addIObjectChangeListener(this.listener);
      }
    }
  }

  /**
   * StringTokenizer skips empty tokens, so "/A//B/" produces the same folders as "A/B". The result
   * is the deepest folder reached, or parent itself when the string has no tokens.
   */
  private ProjectElement loadLevels(final String complexLevel, final ProjectElement parent) {

    final StringTokenizer st = new StringTokenizer(complexLevel, "/"); //$NON-NLS-1$

    ProjectElementFolder logicPanelGroup = (ProjectElementFolder) parent;
    while (st.hasMoreTokens()) {
      final String next = st.nextToken();
      // Searches the direct children of the folder reached so far for an element with this name
      // and no project object, and reuses the first one found. Otherwise a new level folder (kind
      // 10) is added under the folder reached so far.
      ProjectElement findPrjEl = null;
      if (logicPanelGroup.hasChildren()) {
        for (final ProjectElement child : logicPanelGroup.getChildren()) {
          // A panel node carries its IPanel as project object, so the null test stops a panel from
          // being taken as a level folder with the same name.
          if (next.equals(child.getName()) && child.getProjectObject() == null) {
            findPrjEl = child;
            break;
          }
        }
      }
      if (findPrjEl == null) {
        logicPanelGroup = new ProjectElementFolder(logicPanelGroup, next, ProjectElement.PANEL_LEVEL);
      } else {
        // The cast assumes that any matching child without a project object is a
        // ProjectElementFolder.
        logicPanelGroup = (ProjectElementFolder) findPrjEl;
      }

    }
    return logicPanelGroup;
  }

  /**
   * Walks the tree depth first in pre-order and does not test parent itself. A child matches when
   * its name equals name, or both are null, and its project object equals object, or both are
   * null. The first match found is returned.
   */
  private ProjectElement findProjectElement(final String name, final IObject object, final ProjectElement parent) {
    if (parent.hasChildren()) {
      final Vector<ProjectElement> children = parent.getChildren();
      for (int i = 0; i < children.size(); i++) {
        final ProjectElement element = children.elementAt(i);
        final String tmpName = element.getName();
        // && binds tighter than ||, so this reads as (both names non-null and equal) or (both
        // names null).
        if (tmpName != null && name != null && tmpName.equals(name) || tmpName == null && name == null) {
          final IObject prjObject = element.getProjectObject();
          if (prjObject == null && object == null || prjObject != null && object != null && prjObject.equals(object)) {
            return element;
          }
        }
        final ProjectElement foundEl = findProjectElement(name, object, element);
        if (foundEl != null) {
          return foundEl;
        }
      }
    }
    return null;
  }

  /**
   * Starts at the root, so the cross-reference subfolders are searched as well.
   */
  public ProjectElement findProjectElement(final String name) {
    return findProjectElement(project, name);
  }

  /**
   * The walk is pre-order and descends into each child before testing the next sibling. For
   * example, with children X (containing "N") and "N", the "N" inside X is returned, not the
   * direct child.
   */
  public ProjectElement findProjectElement(final ProjectElement parent, final String name) {
    if (parent.hasChildren()) {
      final Vector<ProjectElement> children = parent.getChildren();
      for (int i = 0; i < children.size(); i++) {
        final ProjectElement element = children.elementAt(i);
        final String tmpName = element.getName();
        if (tmpName != null && name != null && tmpName.equals(name) || tmpName == null && name == null) {
          return element;
        }
        final ProjectElement foundEl = findProjectElement(element, name);
        if (foundEl != null) {
          return foundEl;
        }
      }
    }
    return null;
  }

  /**
   * Makes name unique among the direct children of parent only; deeper nodes are not checked. For
   * example, with children "Screen" and "Screen 1", the name "Screen" becomes "Screen 2".
   * parent.getChildren() must not return null.
   */
  public String findName(final ProjectElement parent, final String name) {
    String result = name;
    final Vector<ProjectElement> children = parent.getChildren();
    final Vector<String> names = new Vector<String>();
    for (int i = 0; i < children.size(); i++) {
      final ProjectElement element = children.elementAt(i);
      final String templName = element.getName();
      if (names.indexOf(templName) == -1) {
        names.addElement(templName);
      }

    }

    String tmpName = name;
    int count = 1;
    while (names.indexOf(tmpName) != -1) {
      // The suffix is always added to the original name, so the candidates run "Screen 1", "Screen
      // 2" and never "Screen 1 2".
      tmpName = name + " " + count; //$NON-NLS-1$
      count++;
    }
    result = tmpName;
    return result;
  }

  public String findPanelName(final String name) {
    return findPanelName(name, false);
  }

  /**
   * Makes name unique among all PANEL nodes reachable through the root and the level folders. With
   * addCopy, the first clash gives "Copy of P". Because count has already reached 2 on the next
   * pass, the following attempts give "Copy (2) of P", "Copy (3) of P". Without addCopy the
   * attempts are "P 1", "P 2". For example, with existing names "P" and "Copy of P", the result is
   * "Copy (2) of P".
   */
  public String findPanelName(final String name, final boolean addCopy) {
    String result = name;
    Vector<String> names = new Vector<String>();
    names = findPanelsName(project, names);

    String tmpName = name;
    int count = 1;
    while (names.indexOf(tmpName) != -1) {
      if (addCopy) {
        if (count == 1) {
          tmpName = "Copy of " + name; //$NON-NLS-1$
        } else {
          tmpName = "Copy (" + count + ") of " + name; //$NON-NLS-1$ //$NON-NLS-2$
        }
      } else {
        tmpName = name + " " + count; //$NON-NLS-1$
      }
      count++;
    }
    result = tmpName;
    return result;
  }

  /**
   * Collects only PANEL names, following the descent rules of findElementsName.
   */
  public Vector<String> findPanelsName(final ProjectElement parent, final Vector<String> result) {
    return findElementsName(parent, ProjectElement.PANEL, result);
  }

  /**
   * Collects the distinct names of elements of kind elKind into result and returns it; result must
   * not be null. Any kind other than PANEL_LEVEL or PANEL is treated as PANEL. The walk descends
   * only through PROJECT and PANEL_LEVEL, so names inside a panel are not gathered.
   */
  public Vector<String> findElementsName(final ProjectElement parent, int elKind, Vector<String> result) {
    if (elKind != ProjectElement.PANEL && elKind != ProjectElement.PANEL_LEVEL) {
      elKind = ProjectElement.PANEL;
    }

    final Vector<ProjectElement> children = parent.getChildren();
    for (final ProjectElement child : children) {
      final int kind = child.getProjectKind();
      if (kind == elKind) {
        final String name = child.getName();
        if (result.indexOf(name) == -1) {
          result.addElement(name);
        }
      }

      if ((kind == ProjectElement.PROJECT || kind == ProjectElement.PANEL_LEVEL)
        && child.hasChildren()) {
        result = findElementsName(child, elKind, result);
      }
    }
    return result;
  }

  /**
   * Takes the first panel template in ObjectsRegistry that has no children and whose panel type
   * equals type, instantiates it with create(null), and attaches the listener. It then builds the
   * panel node, the navigation structure folder with its welcome-screen node, and the
   * additional-applications folder. The search stops at the first match or at the first exception.
   */
  public ProjectElement createPanel(final ProjectElement parent, final String name, final IPanel.Types type) {
    final IObject[] panelObjects = ObjectsRegistry.getObject(IObject.Type.PANEL, null);
    IPanel panelObject = null;
    if (panelObjects != null) {
      for (int i = 0; i < panelObjects.length; i++) {
        final IObject object = panelObjects[i];
        final Vector<IObject> children = object.getChildren();
        if (children == null || children.size() == 0) {
          try {
            if (((IPanel) object).getPanelType() == type) {
              panelObject = (IPanel) ((IPanel) object).create(null);
              panelObject.addIObjectChangeListener(listener);
              break;
            }
          } catch (final IPPObjectOperationException e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));
            // An exception ends the search, so the remaining templates are not tried, even those
            // of the requested type.
            break;
          }
        }
      }
    }

    final ProjectElement panel = new ProjectElementImpl(parent, name, ProjectElement.PANEL);
    DoManager.getInstance().stopAddToHistoryState();
    // The finally block turns history recording back on even if setName throws, so only the rename
    // runs with history stopped.
    try {
      panelObject.setName(name);
    } finally {
      DoManager.getInstance().startAddToHistoryState();
    }
    panel.setProjectObject(panelObject);

    final ProjectElement navigationStruct = new ProjectElementImpl(panel, Messages
        .getString("ProjectModel.NavigationStructure"), ProjectElement.PANEL_FOLDER); //$NON-NLS-1$
    final ProjectElement welcomeScreen = new ProjectElementImpl(navigationStruct, Messages
        .getString("ProjectModel.WelcomeScreen"), ProjectElement.SCREEN); //$NON-NLS-1$
    // Only the welcome screen gets a node here. Unlike createPanel(ProjectElement, IPanel), the
    // panel's other children are not walked, and the panel object itself is not passed to
    // addTemplateListenerTo.
    final IScreen welcomeIScreen = panelObject.getWelcomeScreen();

    DoManager.getInstance().stopAddToHistoryState();
    DoManager.getInstance().startAddToHistoryState();
    welcomeIScreen.addIObjectChangeListener(listener);
    welcomeScreen.setProjectObject(welcomeIScreen);
    addTemplateListenerTo(welcomeIScreen);

    addApplicationInPanel(panel, panelObject);

    return panel;
  }

  /**
   * Mirrors an existing panel. It first runs ProjectTreeView.walkGAs over three config nodes of
   * the panel and over the logic editor application's child nodes. It then builds the navigation
   * structure: the welcome screen, each direct screen, each container with its screens and
   * applications, and each direct application. The listener and the template handling are applied
   * to the panel, to these objects, and to the children of each screen.
   */
  public ProjectElement createPanel(final ProjectElement parent, final IPanel panelObject) {
    ConfigNode node = panelObject.getNode("CP-SCR");//$NON-NLS-1$
    ProjectTreeView.walkGAs(panelObject, node, true, panelObject);
    node = panelObject.getNode("CP-DSPL");//$NON-NLS-1$
    ProjectTreeView.walkGAs(panelObject, node, true, panelObject);
    node = panelObject.getNode("CP-SYS-PREFS");//$NON-NLS-1$
    ProjectTreeView.walkGAs(panelObject, node, true, panelObject);

    final List<IApplication> apps = panelObject.getAlwaysPresentApplications();
    for (int i = 0; i < apps.size(); i++) {
      // Matches the exact class name, so a subclass of that application does not qualify.
      if (apps.get(i).getClass().getName().equals("com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication")) {//$NON-NLS-1$
        node = panelObject.getAlwaysPresentApplications().get(i).getNode();
        for (int j = 0; j < node.getChildrenCount(); j++) {
          final ConfigNode child = node.getChildAt(j);
          // Child nodes whose names begin with "IPP-" are skipped; every other child is walked.
          if (!child.getName().startsWith("IPP-")) {//$NON-NLS-1$
            ProjectTreeView.walkGAs(apps.get(i), child, true, panelObject);
          }
        }
      }
    }
    final IScreen welcomeIScreen = panelObject.getWelcomeScreen();

    final ProjectElement panel = new ProjectElementImpl(parent, panelObject.getName(), ProjectElement.PANEL);
    panelObject.addIObjectChangeListener(listener);
    addTemplateListenerTo(panelObject);
    panel.setProjectObject(panelObject);

    final ProjectElement navigationStruct = new ProjectElementImpl(panel, Messages
        .getString("ProjectModel.NavigationStructure"), ProjectElement.PANEL_FOLDER); //$NON-NLS-1$
    final ProjectElement welcomeScreen = new ProjectElementImpl(navigationStruct, Messages
        .getString("ProjectModel.WelcomeScreen"), ProjectElement.SCREEN); //$NON-NLS-1$
    welcomeIScreen.addIObjectChangeListener(listener);
    welcomeScreen.setProjectObject(welcomeIScreen);
    addTemplateListenerTo(welcomeIScreen);
    // getChildren() must not return null here, because the enhanced for loop would throw.
    final Vector<IObject> welcomeChildren = welcomeIScreen.getChildren();
    for (final IObject welcomeEl : welcomeChildren) {
      welcomeEl.addIObjectChangeListener(listener);
      addTemplateListenerTo(welcomeEl);
    }

    final Vector<IObject> children = panelObject.getChildren();
    // Only IScreen, IContainer and IApplication children get nodes, in the panel's child order.
    // Since IScreen is tested first, an object that is also an IContainer becomes a screen node.
    for (int i = 0; i < children.size(); i++) {
      final IObject element = children.elementAt(i);
      if (element instanceof IScreen) {
        final IScreen screen = (IScreen) element;
        final ProjectElement tmpScreen = new ProjectElementImpl(navigationStruct, screen.getName(),
            ProjectElement.SCREEN);
        screen.addIObjectChangeListener(listener);
        addTemplateListenerTo(screen);
        tmpScreen.setProjectObject(screen);

        final Vector<IObject> screenChildren = screen.getChildren();
        for (final IObject screenEl : screenChildren) {
          screenEl.addIObjectChangeListener(listener);
          addTemplateListenerTo(screenEl);
        }
      } else if (element instanceof IContainer) {
        final IContainer container = (IContainer) element;
        final ProjectElement tmpContainer = new ProjectElementImpl(navigationStruct, container.getName(),
            ProjectElement.CONTAINER);
        container.addIObjectChangeListener(listener);
        addTemplateListenerTo(container);
        tmpContainer.setProjectObject(container);

        final Vector<IObject> contChildren = container.getChildren();
        // Goes one level deep: screens and applications inside a container get nodes, while any
        // other kind of child, including a nested container, is skipped.
        for (int j = 0; j < contChildren.size(); j++) {
          final IObject contEl = contChildren.elementAt(j);
          if (contEl instanceof IScreen) {
            final IScreen screen = (IScreen) contEl;
            final ProjectElement tmpScreen = new ProjectElementImpl(tmpContainer, screen.getName(),
                ProjectElement.SCREEN);
            screen.addIObjectChangeListener(listener);
            addTemplateListenerTo(screen);
            tmpScreen.setProjectObject(screen);

            final Vector<IObject> screenChildren = screen.getChildren();
            for (final IObject screenEl : screenChildren) {
              screenEl.addIObjectChangeListener(listener);
              addTemplateListenerTo(screenEl);
            }
          } else if (contEl instanceof IApplication) {
            final IApplication appl = (IApplication) contEl;
            final ProjectElement tmpApplication = new ProjectElementImpl(tmpContainer, appl.getName(),
                ProjectElement.APPLICATION);
            appl.addIObjectChangeListener(listener);
            addTemplateListenerTo(appl);
            tmpApplication.setProjectObject(appl);
          }
        }
      } else if (element instanceof IApplication) {
        final IApplication appl = (IApplication) element;
        final ProjectElement tmpApplication = new ProjectElementImpl(navigationStruct, appl.getName(),
            ProjectElement.APPLICATION);
        appl.addIObjectChangeListener(listener);
        addTemplateListenerTo(appl);
        tmpApplication.setProjectObject(appl);
      }
    }

    // Also attaches the listener to every always-present application, whether or not it is enabled
    // for the panel.
    addApplicationInPanel(panel, panelObject);

    return panel;
  }

  /**
   * Returns null unless parent is a PANEL or a PANEL_FOLDER. For a PANEL, the container goes into
   * the panel's navigation structure folder, which is created if it is missing. Screens inside the
   * container get nodes and template handling, but their children get template handling only.
   */
  public ProjectElement createContainer(final ProjectElement parent, final IContainer containerObject) {
    final int kind = parent.getProjectKind();
    if (kind != ProjectElement.PANEL && kind != ProjectElement.PANEL_FOLDER) {
      return null;
    }

    ProjectElement mainParent = null;
    if (kind == ProjectElement.PANEL) {
      // This is a depth-first search under parent, so any descendant with the navigation-structure
      // name is accepted, not only a direct child.
      final ProjectElement findProjectElement = findProjectElement(parent, Messages
          .getString("ProjectModel.NavigationStructure")); //$NON-NLS-1$
      if (findProjectElement == null) {
        mainParent = new ProjectElementImpl(parent, Messages.getString("ProjectModel.NavigationStructure"), //$NON-NLS-1$
            ProjectElement.PANEL_FOLDER);
      } else {
        mainParent = findProjectElement;
      }
    } else {
      mainParent = parent;
    }

    final ProjectElement container = new ProjectElementImpl(mainParent, containerObject.getName(),
        ProjectElement.CONTAINER);
    containerObject.addIObjectChangeListener(listener);
    addTemplateListenerTo(containerObject);
    container.setProjectObject(containerObject);

    final Vector<IObject> children = containerObject.getChildren();
    for (int i = 0; i < children.size(); i++) {
      final IObject element = children.elementAt(i);
      if (element instanceof IScreen) {
        final IScreen screen = (IScreen) element;
        final ProjectElement tmpScreen = new ProjectElementImpl(container, screen.getName(), ProjectElement.SCREEN);
        screen.addIObjectChangeListener(listener);
        addTemplateListenerTo(screen);
        tmpScreen.setProjectObject(screen);

        // screen children are not listened
        final Vector<IObject> screenChildren = screen.getChildren();
        for (final IObject screenEl : screenChildren) {
          addTemplateListenerTo(screenEl);
        }
      } else if (element instanceof IApplication) {
        final IApplication appl = (IApplication) element;
        final ProjectElement tmpApplication = new ProjectElementImpl(container, appl.getName(),
            ProjectElement.APPLICATION);
        appl.addIObjectChangeListener(listener);
        addTemplateListenerTo(appl);
        tmpApplication.setProjectObject(appl);
      }
    }
    return container;
  }

  /**
   * Accepts a CONTAINER parent as well as a PANEL or PANEL_FOLDER, and returns null for any other
   * kind. A PANEL parent is resolved to its navigation structure folder, just as in
   * createContainer.
   */
  public ProjectElement createScreen(final ProjectElement parent, final IScreen screenObject) {
    final int kind = parent.getProjectKind();
    if (kind != ProjectElement.PANEL && kind != ProjectElement.PANEL_FOLDER
        && kind != ProjectElement.CONTAINER) {
      return null;
    }

    ProjectElement mainParent = null;
    if (kind == ProjectElement.PANEL) {
      final ProjectElement findProjectElement = findProjectElement(parent, Messages
          .getString("ProjectModel.NavigationStructure")); //$NON-NLS-1$
      if (findProjectElement == null) {
        mainParent = new ProjectElementImpl(parent, Messages.getString("ProjectModel.NavigationStructure"), //$NON-NLS-1$
            ProjectElement.PANEL_FOLDER);
      } else {
        mainParent = findProjectElement;
      }
    } else {
      mainParent = parent;
    }

    final ProjectElement screen = new ProjectElementImpl(mainParent, screenObject.getName(), ProjectElement.SCREEN);
    screenObject.addIObjectChangeListener(listener);
    addTemplateListenerTo(screenObject);
    screen.setProjectObject(screenObject);

    // screen children are not listened
    final Vector<IObject> children = screenObject.getChildren();
    for (int i = 0; i < children.size(); i++) {
      final IObject element = children.elementAt(i);
      addTemplateListenerTo(element);
    }
    return screen;
  }

  /**
   * Queuing lets objects built before setTemplateListener still receive the template listener
   * later. Once it is set, objects are attached directly and nothing is queued.
   */
  private void addTemplateListenerTo(final IObject object) {
    if (templateListener != null) {
      object.addIObjectChangeListener(templateListener);
    } else {
      templateVector.addElement(object);
    }
  }

  /**
   * The "additional applications" folder is created on the first application enabled for the
   * panel. For example, if only the file browser is enabled, the folder exists but holds no node.
   * The listener is attached to every application, enabled or not.
   */
  private void addApplicationInPanel(final ProjectElement panel, final IPanel panelObject) {
    ProjectElement software = null;
    for (final IApplication app : panelObject.getAlwaysPresentApplications()) {
      if (app.isEnabled(panelObject)) {
        if (software == null) {
          software = new ProjectElementImpl(panel, Messages.getString("ProjectModel.AdditionalApplications"), //$NON-NLS-1$
              ProjectElement.PANEL_OPTIONAL_FOLDER);
        }
        final String id = app.getID();
        // getID() must not return null here.
        if (!id.equals(FILE_BROWSER_APP_ID) && !id.equals(NOTIF_CENTER_APP_ID)) {
          final ProjectElement prjEl = new ProjectElementImpl(software, app.getName(), ProjectElement.APPLICATION);
          prjEl.setProjectObject(app);
        }
      }
      app.addIObjectChangeListener(listener);
    }
  }

  /**
   * PROJECT nodes are ignored. Any ProjectElementFolder, including a level folder, is added under
   * the root whatever parent it records; any other element is added to its own recorded parent.
   */
  public void addProjectElement(final ProjectElement prjEl) {
    final int kind = prjEl.getProjectKind();
    if (kind != ProjectElement.PROJECT) {
      if (prjEl instanceof ProjectElementFolder) {
        project.addProjectElement(prjEl);
      } else {
        final ProjectElement parent = prjEl.getParent();
        parent.addProjectElement(prjEl);
      }
    }

  }

  /**
   * Registers two level strings. For example, if getPathInProject() returns "A" and the name is
   * "B", the levels "A" and "A/B" are added.
   */
  public void addPanelLevelInProject(final ProjectElement prjLevel) {
    final Project activeProject = Project.getActiveProject();
    activeProject.addLevel(prjLevel.getPathInProject());
    activeProject.addLevel(prjLevel.getPathInProject() + '/' + prjLevel.getName());
  }

  /**
   * Adds the node's IPanel at its path unless the Project already has a panel with the same name
   * at that level. The match is by name, not identity. The node's project object must be an IPanel
   * for the cast to hold.
   */
  public void addPanelInProject(final ProjectElement panel) {
    final String pathInProject = panel.getPathInProject();
    final String name = panel.getName();
    final Project activePrj = Project.getActiveProject();
    final Vector<IPanel> panels = activePrj.getPanels(pathInProject);

    boolean contains = false;
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        final IPanel iPanel = panels.elementAt(i);
        if (iPanel.getName().equals(name)) {
          contains = true;
          break;
        }
      }
    }

    if (!contains) {
      activePrj.addPanel((IPanel) panel.getProjectObject(), pathInProject);
    }
  }

  /**
   * Works like the overload that takes a ProjectElement, but reads the level from the panel's
   * "level" property and passes it to getPanels and addPanel as it is.
   */
  public void addPanelInProject(final IPanel panel) {
    final String pathInProject = (String) panel.getIppProperty("level");
    final String name = panel.getName();
    final Project activePrj = Project.getActiveProject();
    final Vector<IPanel> panels = activePrj.getPanels(pathInProject);

    boolean contains = false;
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        final IPanel iPanel = panels.elementAt(i);
        if (iPanel.getName().equals(name)) {
          contains = true;
          break;
        }
      }
    }

    if (!contains) {
      activePrj.addPanel(panel, pathInProject);
    }
  }

  /**
   * Uses the same name check, then inserts the panel at index within its level.
   */
  public void addPanelInProject(final IPanel panel, final int index) {
    final String pathInProject = (String) panel.getIppProperty("level");
    final String name = panel.getName();
    final Project activePrj = Project.getActiveProject();
    final Vector<IPanel> panels = activePrj.getPanels(pathInProject);

    boolean contains = false;
    if (panels != null) {
      for (int i = 0; i < panels.size(); i++) {
        final IPanel iPanel = panels.elementAt(i);
        if (iPanel.getName().equals(name)) {
          contains = true;
          break;
        }
      }
    }

    if (!contains) {
      activePrj.addPanel(panel, pathInProject, index);
    }
  }

  /**
   * Searches the whole tree outside the cross-reference folder.
   */
  public ProjectElement findProjectElement(final IObject object) {
    return findProjectElement(object, false);
  }

  public ProjectElement findProjectElement(final IObject object, final boolean inCrossReference) {
    return findProjectElement(project, object, inCrossReference);
  }

  /**
   * In normal mode, a child named like the cross-reference folder is skipped together with its
   * subtree. In cross-reference mode, only children of the root, the cross-reference folder or its
   * three subfolders are tested or descended into, so panels are never searched. In that mode a
   * wrapper node is unwrapped when object is not itself a wrapper. A direct match ends the loop.
   */
  public ProjectElement findProjectElement(final ProjectElement prjEl, final IObject object, final boolean inCrossReference) {
    ProjectElement result = null;
    final Vector<ProjectElement> children = prjEl.getChildren();
    final String parentName = prjEl.getName();

    for (int i = 0; i < children.size(); i++) {
      final ProjectElement prjElement = children.elementAt(i);
      final String name = prjElement.getName();
      // skip CROSS_REFERENCES
      if (inCrossReference || !name.equals(Messages.getString("ProjectModel.CrossReferences"))) { //$NON-NLS-1$
        boolean findRes = true;
        if (inCrossReference) {
          if (!parentName.equals(Messages.getString("ProjectModel.CrossReferences")) //$NON-NLS-1$
              && !parentName.equals(Messages.getString("ProjectModel.FunctionScreens")) //$NON-NLS-1$
              && !parentName.equals(Messages.getString("ProjectModel.ApplicationScreens")) //$NON-NLS-1$
              && !parentName.equals(Messages.getString("ProjectModel.ControlFrames")) //$NON-NLS-1$
              && !parentName.equals(project.getName())) {
            // restrict the search to the cross reference folders
            findRes = false;
          }
        }
        if (findRes) {
          Object projectObject = prjElement.getProjectObject();
          // find object
          if (projectObject != null && object != null) {
            if (inCrossReference) {
              if (projectObject instanceof IWrapper && !(object instanceof IWrapper)) {
                projectObject = ((IWrapper<?>) projectObject).getRealObject();
              }
            }
            if (projectObject.equals(object)) {
              result = prjElement;
              break;
            } else if (object instanceof IApplication && projectObject instanceof IApplication) {
              if (projectObject instanceof IWrapper && object instanceof IWrapper) {
                if (projectObject.equals(object)) {
                  result = prjElement;
                  break;
                }
              } else {
                if (projectObject.equals(object)) {
                  result = prjElement;
                  break;
                }
              }
            }
          }
          if (result == null) {
            result = findProjectElement(prjElement, object, inCrossReference);
          }
        }
      }
    }
    return result;
  }

  /**
   * Always works in cross-reference mode, restricted to the same folders as findProjectElement.
   * When both the node's object and the target are wrapped applications, both are unwrapped before
   * comparing. From then on, target stays unwrapped for the remaining siblings and the deeper
   * calls.
   */
  public ProjectElement findCrossRefElement(final ProjectElement prjEl, final IObject object) {
    Object target = object;
    ProjectElement result = null;
    final Vector<ProjectElement> children = prjEl.getChildren();
    final String parentName = prjEl.getName();

    for (int i = 0; i < children.size(); i++) {
      final ProjectElement prjElement = children.elementAt(i);
      boolean findRes = true;

      if (!parentName.equals(Messages.getString("ProjectModel.CrossReferences")) //$NON-NLS-1$
          && !parentName.equals(Messages.getString("ProjectModel.FunctionScreens")) //$NON-NLS-1$
          && !parentName.equals(Messages.getString("ProjectModel.ApplicationScreens")) //$NON-NLS-1$
          && !parentName.equals(Messages.getString("ProjectModel.ControlFrames")) //$NON-NLS-1$
          && !parentName.equals(project.getName())) {
        findRes = false;
      }

      if (findRes) {
        Object projectObject = prjElement.getProjectObject();
        // find object
        if (projectObject != null && target != null) {
          if (projectObject instanceof IWrapper && !(target instanceof IWrapper)) {
            projectObject = ((IWrapper<?>) projectObject).getRealObject();
          }

          if (projectObject.equals(target)) {
            result = prjElement;
            break;
          } else if (target instanceof IApplication && projectObject instanceof IApplication) {
            if (projectObject instanceof IWrapper && target instanceof IWrapper) {
              final ICrossReference obj = ((IWrapper<?>) projectObject).getRealObject();
              target = ((IWrapper<?>) target).getRealObject();
              if (obj.equals(target)) {
                result = prjElement;
                break;
              }
            } else {
              if (projectObject.equals(target)) {
                result = prjElement;
                break;
              }
            }
          }
        }
        if (result == null) {
          result = findCrossRefElement(prjElement, (IObject) target);
        }
      }
    }
    return result;
  }

  /**
   * Collects, in pre-order, every node below prjEl whose object is a cross reference and either
   * equals object or is a wrapper whose real object equals it. If object is null or not a cross
   * reference, result is returned unchanged. A null result starts a new vector.
   */
  public Vector<ProjectElement> findAllProjectElement(final ProjectElement prjEl, final IObject object,
      Vector<ProjectElement> result) {

    if (result == null) {
      result = new Vector<ProjectElement>(1);
    }
    final Vector<ProjectElement> children = prjEl.getChildren();
    if (object != null && object.isCrossReference()) {
      for (int i = 0; i < children.size(); i++) {
        final ProjectElement prjElement = children.elementAt(i);
        final IObject elObject = prjElement.getProjectObject();
        if (elObject != null && elObject.isCrossReference()) {
          if (elObject instanceof IWrapper) {
            final IWrapper<?> wrapper = (IWrapper<?>) elObject;
            if (wrapper.getRealObject().equals(object)) {
              result.addElement(prjElement);
            }
          } else {
            if (elObject.equals(object)) {
              result.addElement(prjElement);
            }
          }
        }
        result = findAllProjectElement(prjElement, object, result);
      }
    }
    return result;
  }

  /**
   * Adds each object in the subtree that has a cross-reference child matching object, whether an
   * IOperation equal to it or an IWrapper whose real object equals it. Each parent is added at
   * most once, thanks to the indexOf test. Every child is walked recursively, whether or not it
   * matched.
   */
  public Vector<IObject> findAllOperationParents(final IObject parObj, final IObject object, Vector<IObject> result) {

    if (result == null) {
      result = new Vector<IObject>(1);
    }
    final Vector<IObject> children = parObj.getChildren();
    if (object != null && object.isCrossReference() && children != null) {
      for (int i = 0; i < children.size(); i++) {
        final IObject elObject = children.elementAt(i);
        if (elObject != null && elObject.isCrossReference()
            && (elObject instanceof IOperation || elObject instanceof IWrapper)) {
          if (elObject instanceof IWrapper) {
            final IWrapper<?> wrapper = (IWrapper<?>) elObject;
            if (wrapper.getRealObject().equals(object) && result.indexOf(parObj) == -1) {
              result.addElement(parObj);
            }
          } else {
            if (elObject.equals(object) && result.indexOf(parObj) == -1) {
              result.addElement(parObj);
            }
          }
        }
        result = findAllOperationParents(elObject, object, result);
      }
    }
    return result;
  }

  /**
   * Removes, from every IScreen in the subtree, each cross-reference IOperation or IWrapper child
   * that matches object. Real objects are compared whenever either side is a wrapper. The loop
   * runs from the last index down, so if remove shrinks children, the indices not yet visited do
   * not change.
   */
  public void removeAllOperation(final IObject parObj, final IObject object) {
    final Vector<IObject> children = parObj.getChildren();
    if (object != null && object.isCrossReference() && children != null) {
      for (int i = children.size() - 1; i >= 0; i--) {
        final IObject elObject = children.elementAt(i);
        if (parObj instanceof IScreen && elObject != null && elObject.isCrossReference()
            && (elObject instanceof IOperation || elObject instanceof IWrapper)) {
          final IScreen screen = (IScreen) parObj;
          if (elObject instanceof IWrapper) {
            final IWrapper<?> wrapper = (IWrapper<?>) elObject;
            if (object instanceof IWrapper) {
              if (wrapper.getRealObject().equals(((IWrapper<?>) object).getRealObject())) {
                screen.remove(elObject, true);
              }
            } else {
              if (wrapper.getRealObject().equals(object)) {
                screen.remove(elObject, true);
              }
            }

          } else {
            if (object instanceof IWrapper) {
              if (elObject.equals(((IWrapper<?>) object).getRealObject())) {
                screen.remove(elObject, true);
              }
            } else {
              if (elObject.equals(object)) {
                screen.remove(elObject, true);
              }
            }
          }
        }
        // Recursion also descends into a child that was just removed from its screen.
        removeAllOperation(elObject, object);
      }
    }
    // For a panel, the welcome screen is walked as well, using the same matching.
    if (parObj instanceof IPanel) {
      final IScreen welcomeScreen = ((IPanel) parObj).getWelcomeScreen();
      removeAllOperation(welcomeScreen, object);
    }
  }

  public ProjectElementFolder getProject() {
    return project;
  }

  /**
   * For a level folder whose name changes, the ancestor names up to the project node are joined.
   * Going from the nearest parent B up to A gives parentPath "A/B/". renamePanelLevels then
   * receives "/A/B/new/" first and "/A/B/old/" second. The node is renamed in every case.
   */
  public void renameProjectElement(final ProjectElement prjEl, final String newName) {
    final Project activePrj = Project.getActiveProject();
    final int kind = prjEl.getProjectKind();

    if (kind == ProjectElement.PANEL_LEVEL && !prjEl.getName().equals(newName)) {
      final String name = prjEl.getName();
      String parentPath = "";
      ProjectElement parent = prjEl.getParent();
      while (parent != null && parent.getProjectKind() != ProjectElement.PROJECT) {
        parentPath = parent.getName() + '/' + parentPath;
        parent = parent.getParent();
      }

      activePrj.renamePanelLevels('/' + parentPath + newName + '/', '/' + parentPath + name + '/');
    }
    prjEl.setName(newName);
  }

  public void removeProjectElement(final ProjectElement prjEl) {
    removeProjectElement(prjEl, false);
  }

  /**
   * For a PANEL with a parent and an IPanel object, the panel is removed from the Project and the
   * node is detached. The level passed is the node's path under a level folder and "" otherwise; a
   * panel node without a parent is left alone. For a PANEL_LEVEL, the level path + "/" + name is
   * removed before the node is detached. Any other node is only detached.
   */
  public void removeProjectElement(final ProjectElement prjEl, final boolean clear) {
    final Project activePrj = Project.getActiveProject();
    final int kind = prjEl.getProjectKind();

    if (kind == ProjectElement.PANEL) {
      final IObject prjObject = prjEl.getProjectObject();
      if (prjObject instanceof IPanel) {
        final ProjectElement parent = prjEl.getParent();
        if (parent != null) {
          String level = "";
          if (parent.getProjectKind() == ProjectElement.PANEL_LEVEL) {
            level = prjEl.getPathInProject();
          }

          activePrj.removePanel((IPanel) prjObject, level);

          prjEl.removeFromParent(clear);
        }
      }
    } else if (kind == ProjectElement.PANEL_LEVEL) {
      activePrj.removeLevel(prjEl.getPathInProject() + '/' + prjEl.getName());
      prjEl.removeFromParent(clear);
    } else {
      prjEl.removeFromParent(clear);
    }
  }

  /**
   * Reads the level from the panel's "level" property and updates only the Project; the tree is
   * not changed.
   */
  public void removePanel(final IPanel panel, final boolean clear) {
    if (panel != null) {
      final String level = (String) panel.getIppProperty("level");
      final Project activePrj = Project.getActiveProject();
      activePrj.removePanel(panel, level);
    }
  }

  /**
   * Makes the same Project updates as removeProjectElement, but leaves the node in the tree.
   */
  public void removePanelFromProject(final ProjectElement prjEl) {
    final Project activePrj = Project.getActiveProject();
    final int kind = prjEl.getProjectKind();

    if (kind == ProjectElement.PANEL) {
      final IObject prjObject = prjEl.getProjectObject();
      if (prjObject instanceof IPanel) {
        final ProjectElement parent = prjEl.getParent();
        if (parent != null) {
          String level = "";
          if (parent.getProjectKind() == ProjectElement.PANEL_LEVEL) {
            level = prjEl.getPathInProject();
          }

          activePrj.removePanel((IPanel) prjObject, level);
        }
      }
    } else if (kind == ProjectElement.PANEL_LEVEL) {
      activePrj.removeLevel(prjEl.getPathInProject() + '/' + prjEl.getName());
    }
  }

  /**
   * Gives every node with a project object that object's current name. The root's direct children
   * are only passed down, and refreshChildrenNames renames just the children of its argument, so
   * the root's direct children keep their names.
   */
  public void refreshModel() {
    final Vector<ProjectElement> children = project.getChildren();
    for (int i = children.size() - 1; i >= 0; i--) {
      refreshChildrenNames(children.elementAt(i));
    }
  }

  /**
   * Renames each child from its object and then recurses, so the whole subtree is covered. Nodes
   * without an object, such as folders, keep their names.
   */
  private void refreshChildrenNames(final ProjectElement element) {
    if (element == null) {
      return;
    }
    final Vector<ProjectElement> children = element.getChildren();
    if (children != null) {
      for (final ProjectElement child : children) {
        final IObject childObject = child.getProjectObject();
        if (childObject != null) {
          child.setName(childObject.getName());
        }
        refreshChildrenNames(child);
      }
    }
  }
}
