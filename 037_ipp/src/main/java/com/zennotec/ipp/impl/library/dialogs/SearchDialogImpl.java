/*
 * Runs a name search over the active project's panels and library templates and shows the hits as
 * a tree in a dialog whose widgets come from SearchDialog. The constructor fixes which panels can
 * be searched. The first Find Next press runs the search method for the chosen type; these methods
 * append parent nodes to the shared result vector and record each node's position in
 * resultIndexes, so a later pass can add hits under a node that already exists. The leaves are
 * then flattened into searchList, and further presses step through that list with the inherited
 * counter. Unless the dialog searched on open, each step navigates through doubleClick to select
 * the object in LibraryView. Changing the term, the match-case box, the element type or the scope
 * clears isSearched, so the next press searches again. OK and Cancel decide what
 * getSelectedElement returns.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplatesTreeView;
import com.zennotec.ipp.library.core.LibraryView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Acts as its own listener for double clicks in the result tree, for key presses and text edits in
 * the find combo and, through widgetSelected, for button and combo selections.
 */
public class SearchDialogImpl extends SearchDialog implements IDoubleClickListener, KeyListener, ModifyListener
{
  /**
   * Project whose panels and group addresses are searched; it is read once in the constructor, so
   * a project activated later is not seen by this dialog.
   */
  private Project activeProject;
  /**
   * True while result and searchList match the current inputs; false makes the next Find Next run
   * a fresh search instead of only stepping to the next hit.
   */
  private boolean isSearched = false;
  /**
   * Number of leaf hits in searchList after the last search; 0 disables Find Next once a search
   * has run.
   */
  private int maxSearchResult = 0;
  /**
   * Leaf hits of result flattened depth-first, in the order Find Next visits them; rebuilt by
   * calculateMaxSearchResult after each search.
   */
  private Vector<SearchElement> searchList = new Vector<SearchElement>();
  /**
   * Maps a panel, or the root TemplateElement, to the position of its node in result, so a later
   * pass (for example searchActions after searchAllTypes) adds hits under that node instead of
   * creating a second one.
   */
  private Hashtable<Object, Integer> resultIndexes;
  /**
   * Top-level nodes of the result tree, one per panel or template root with hits; it is the
   * viewer's input, so it is cleared and refilled in place.
   */
  private Vector<ParentSearchElement> result;
  /**
   * Whether the element type combo stays editable; false locks the search to the type chosen in
   * the constructor.
   */
  private boolean enableOtherTypes;
  /**
   * When true, the search runs as soon as the buttons are built, the search-in combo is disabled,
   * no hit is selected automatically and the no-results message is not shown.
   */
  private boolean doSearchOnOpen;
  /**
   * Only searchScreen checks this flag; searchAllTypes and searchControlFrame look at welcome
   * screens regardless of it.
   */
  private boolean includeWelcomeScreen;

  /**
   * Search terms shared by every instance of this dialog, oldest first; 5 is only the initial
   * capacity, and entries are added without a limit.
   */
  private static Vector<String> searchHostory = new Vector<String>(5);

  /**
   * Opens a search over the whole project with no preselected type, other types selectable, no
   * search on open and welcome screens included.
   */
  public SearchDialogImpl(Shell parent, String title)
  {
    this(parent, title, -1, null, true, false, true);
  }

  /**
   * searchType is an index into the element type combo, or -1 to leave it unselected; searchIn
   * limits the search to that one panel, or null for every panel on every level of the active
   * project.
   */
  public SearchDialogImpl(Shell parent, String title, int searchType, IPanel searchIn, boolean enableOtherTypes, boolean doSearchOnOpen, boolean includeWelcomeScreen)
  {
    super(parent, title);

    this.activeProject = Project.getActiveProject();
    this.fPanels = new Vector<IPanel>();

    result = new Vector<ParentSearchElement>();
    resultIndexes = new Hashtable<Object, Integer>();

    if (searchIn == null)
    {
      // Panels are gathered level by level in the order getLevels returns them;
      // findNextButtonSelected maps search-in index i (i > 0) to element i - 1 of this list, so
      // this order decides which panel an index picks.
      Vector<String> levels = activeProject.getLevels();
      for (String level : levels)
      {
        Vector<IPanel> panels = activeProject.getPanels(level);
        // Levels that return null have no panels and are skipped.
        if (panels != null)
        {
          for (IPanel panel : panels)
          {
            fPanels.add(panel);
          }
        }
      }
    }
    else
    {
      fPanels.add(searchIn);
    }

    // searchType is read again in initContent to preselect the element type combo.
    this.searchType = searchType;
    this.enableOtherTypes = enableOtherTypes;
    this.doSearchOnOpen = doSearchOnOpen;
    this.searchIn = searchIn;
    this.includeWelcomeScreen = includeWelcomeScreen;
  }

  @Override
  protected void initContent(Composite parent)
  {
    super.initContent(parent);
    // Typing in the find combo resets isSearched through modifyText, and keyReleased turns Enter
    // into Find Next.
    findCombo.addModifyListener(this);
    findCombo.addKeyListener(this);

    // list the most recent search terms first
    for (int i = searchHostory.size() - 1; i >= 0; i--)
    {
      findCombo.add(searchHostory.get(i));
    }

    // The viewer is bound to the result vector itself, so after a search it only needs a refresh,
    // not a new input.
    tableTreeViewer.setInput(result);

    // All of these selection events reach widgetSelected, which clears isSearched for the option
    // widgets.
    matchCaseChkBx.addSelectionListener(this);
    tabFolder.addSelectionListener(this);
    searchInCombo.addSelectionListener(this);
    elementTypeCombo.addSelectionListener(this);

    // enable search in for Project wide search only
    searchInCombo.setEnabled(!doSearchOnOpen);

    // Double-clicking a hit runs doubleClick, the same navigation that Find Next uses.
    tableTreeViewer.getViewer().addDoubleClickListener(this);

    // The -1 passed by the short constructor keeps the combo's default selection.
    if (searchType != -1)
    {
      elementTypeCombo.select(searchType);
    }
    elementTypeCombo.setEnabled(enableOtherTypes);
  }

  @Override
  protected void initButtonComposite()
  {
    super.initButtonComposite();
    // Buttons built by the superclass are routed to widgetSelected; showAllButton and okButton may
    // be absent, hence the null checks.
    cancelButton.addSelectionListener(this);
    findNextButton.addSelectionListener(this);
    if (showAllButton != null)
    {
      showAllButton.addSelectionListener(this);
    }

    // set the default buttons (e.g. Enter = default)
    if (okButton != null)
    {
      okButton.addSelectionListener(this);
      // Enter activates OK when that button exists, otherwise Find Next.
      shell.setDefaultButton(okButton);
    }
    else
    {
      shell.setDefaultButton(findNextButton);
    }

    // The search on open has to run here, after the buttons exist, because findNextButtonSelected
    // reads the widgets and enables or disables findNextButton; tab 1 then shows the whole result.
    if (doSearchOnOpen)
    {
      findNextButtonSelected();
      tabFolder.setSelection(1);
    }
  }

  /**
   * Refills the given list with every leaf of the result tree and returns its size, which becomes
   * maxSearchResult. Example: a panel node holding a screen node with two address hits, followed
   * by a template node with one hit, gives a list of three, in that order.
   */
  private int calculateMaxSearchResult(Vector<ParentSearchElement> result, Vector<SearchElement> searchList)
  {
    if (searchList.size() > 0)
    {
      searchList.clear();
    }

    for (ParentSearchElement element : result)
    {
      getSearchElements(element, searchList);
    }
    return searchList.size();
  }

  /**
   * Depth-first walk: nested ParentSearchElement nodes are descended into and never added
   * themselves, so only leaves become Find Next targets.
   */
  private void getSearchElements(ParentSearchElement parent, Vector<SearchElement> searchList)
  {
    List<SearchElement> children = parent.getChildren();
    for (SearchElement element : children)
    {
      if (element instanceof ParentSearchElement)
      {
        getSearchElements((ParentSearchElement)element, searchList);
      }
      else
      {
        searchList.add(element);
      }
    }
  }

  @Override
  protected void findNextButtonSelected()
  {
    // The search runs once for each set of inputs; later presses skip straight to stepping through
    // searchList.
    if (!isSearched)
    {
      int objectType = elementTypeCombo.getSelectionIndex();
      boolean isCaseMatch = matchCaseChkBx.getSelection();
      // For case-insensitive matching both the term and each candidate name are lower-cased, and
      // the lowered term is also what goes into the history; for example, 'Light' is stored as
      // 'light'.
      String nameToFined = findCombo.getText();
      int searchInIndex = searchInCombo.getSelectionIndex();

      if (!isCaseMatch) // lets make our search term lower case to compare with the lowered panel names
      {
        nameToFined = nameToFined.toLowerCase();
      }

      // result and resultIndexes are emptied together, so no stored position can point at a node
      // from the previous search.
      result.clear();
      resultIndexes.clear();

      // Search-in index 0 uses every panel and index i > 0 uses fPanels element i - 1; any other
      // index, such as -1 for no selection, leaves the list empty, and the search methods then
      // look only at templates.
      Vector<IPanel> panels = new Vector<IPanel>();
      if (searchInIndex == 0) // search in all panels
      {
        // This shares fPanels itself rather than a copy; the search methods only read it.
        panels = fPanels;
      }
      else if (searchInIndex > 0 && searchInIndex <= fPanels.size()) // search in a single panel
      {
        panels.add(fPanels.get(searchInIndex - 1));
      }

      // Switch to the right element tpye to search on (i.e. screen, operation, assignment etc...)
      switch (objectType)
      {
        // All runs searchAllTypes before searchActions, so the address pass finds the panel and
        // template nodes already recorded in resultIndexes and merges into them. A type index
        // outside 0 to 5 matches no case and leaves result empty.
        case 0: // All
          searchAllTypes(panels, nameToFined, isCaseMatch);
          searchActions(panels, nameToFined, isCaseMatch);
          break;
        case 1: // Assignment
          searchActions(panels, nameToFined, isCaseMatch);
          break;
        case 2: // Control Frames
          searchControlFrame(panels, nameToFined, isCaseMatch);
          break;
        case 3: // Screen
          searchScreen(panels, nameToFined, isCaseMatch);
          break;
        case 4: // Applications
          searchApplications(panels, nameToFined, isCaseMatch);
          break;
        case 5: // Screen and applications
          searchScreen(panels, nameToFined, isCaseMatch);
          searchApplications(panels, nameToFined, isCaseMatch);
      }
      // calculate the total results we found in the panels of the project
      counter = 0; // reset the counter
      tableTreeViewer.getViewer().refresh();// refresh the viewer with the result
      isSearched = true; // keep a flag to indicate this function has been run
      // This must come after the search has finished filling result; it also rebuilds searchList,
      // which getNextElement indexes into.
      maxSearchResult = calculateMaxSearchResult(result, searchList);
      tableTreeViewer.getViewer().expandAll();

      // store search term in combo box to quickly retrieve later
      if (!searchHostory.contains(nameToFined))
      {
        // The history and the combo grow only for a term not already stored, so searching the same
        // term again adds no duplicate; the combo gets the newest term at the top.
        searchHostory.add(nameToFined);
        findCombo.add(nameToFined, 0);
      }

      // if no results are found and we aren't doing a search on open
      // lets show a notification dialog box
      if (maxSearchResult == 0)
      {
        if (!doSearchOnOpen)
        {
          // Shown only for interactive searches; an empty result also leaves Find Next disabled
          // through updateFindNextStatus.
          MessageDialog.openInformationDialog(this.getParent(), Messages.getString("SearchDialog.MsgDlg.Title"), Messages.getString("SearchDialog.MsgDlg.Msg"));
        }
      }
    }

    // when searching on open, don't jump immediately to the first result
    if (!doSearchOnOpen)
    {
      // Example with three hits: counter 0 selects hit 0 and doubleClick sets counter to 1; the
      // third press selects hit 2 and counter becomes 3, which doubleClick wraps back to 0, so
      // Find Next cycles to the first hit again.
      if (counter < maxSearchResult)
      {
        SearchElement elementForSelect = getNextElement();
        if (elementForSelect != null)
        {
          tableTreeViewer.getViewer().setSelection(new StructuredSelection(elementForSelect));
          // Setting the selection only highlights the row; the synthetic double click navigates in
          // LibraryView and advances counter.
          doubleClick(new DoubleClickEvent(tableTreeViewer.getViewer(), tableTreeViewer.getViewer().getSelection()));
          if (counter == maxSearchResult)
          {
            counter = 0;
          }
        }
      }
    }
    updateFindNextStatus(); // update the status of the 'Find Next' and 'Show All' buttons
  }

  /**
   * Depth-first search of the template tree for the node whose template object equals iObject; it
   * returns the first match or null. The node passed in is checked before its children, so a match
   * there is returned without walking further.
   */
  private TemplateElement getTemplate(IObject iObject, TemplateElement template)
  {
    TemplateElement result = null;

    if (iObject.equals(template.getTemplateObject()))
    {
      return template;
    }
    Vector<TemplateElement> templates = template.getChildren();
    for (TemplateElement element : templates)
    {
      result = getTemplate(iObject, element);
      if (result != null)
      {
        break;
      }
    }
    return result;
  }

  private void searchActions(Vector<IPanel> panels, String nameToFind, boolean isCaseMatch)
  {
    // Every group address of the project is scanned, not just those of the chosen panels; the
    // scope is applied to each assignment below.
    HashMap<Integer, GroupAddress> allGroupAddressMap = activeProject.getAllGroupAddress();
    Collection<GroupAddress> allGroupAddress = allGroupAddressMap.values();

    for (GroupAddress groupAddress : allGroupAddress)
    {
      String name = groupAddress.getName();
      if (!isCaseMatch)
      {
        name = name.toLowerCase();
      }
      // Substring match; an empty term matches every name, because indexOf of an empty string
      // returns 0.
      if (name.indexOf(nameToFind) > -1)
      {
        ArrayList<IObject> assignments = groupAddress.getAssignments();
        if (assignments != null && assignments.size() > 0)
        {
          for (IObject assignment : assignments)
          {
            GroupAddressSearchElement addressElement = new GroupAddressSearchElement(groupAddress, assignment);
            // The parent screen and the container decide where the hit goes: a panel container
            // puts it under that panel's node, and a null container sends it to the template
            // lookup.
            IObject parent = addressElement.getParentScreen();
            Object mainParentContainer = addressElement.getParentContainer();

            // ensure the assignment is in the right panel(s)
            if (!(panels.size() == 1 && !panels.get(0).equals(mainParentContainer) || panels.size() == 0 && (mainParentContainer instanceof IPanel)))
            {

              // Reached only for assignments in scope: with one panel selected the container must
              // be that panel, with no panels the container must not be a panel, and with several
              // panels every assignment passes.
              ParentSearchElement parentElement;
              ScreenParentSearchElement screenPSE;

              if (mainParentContainer instanceof IPanel)
              {
                // Reuses the panel node made earlier in this search (possibly by searchAllTypes)
                // and the screen node under it for this parent screen, creating either one when it
                // is missing.
                Integer index = resultIndexes.get(mainParentContainer);
                if (index != null)
                {
                  parentElement = result.get(index.intValue());
                  screenPSE = ((PanelSearchElement)parentElement).getParentScreen(parent);
                  if (screenPSE == null)
                  {
                    screenPSE = new ScreenParentSearchElement(parentElement, parent);
                    parentElement.add(screenPSE);
                  }
                }
                else
                {
                  parentElement = new PanelSearchElement((IPanel)mainParentContainer);
                  result.add(parentElement);
                  // The stored index is the new node's position; nodes are only appended, and only
                  // the last one is ever removed again, so positions stored earlier stay valid.
                  resultIndexes.put(mainParentContainer, new Integer(result.size() - 1));

                  screenPSE = new ScreenParentSearchElement(parentElement, parent);
                  parentElement.add(screenPSE);
                }
                // set a parent to add the child element
                addressElement.setParent(screenPSE);
                screenPSE.add(addressElement);
              }

              // Template branch: runs when the panel list is empty or the assignment has no
              // container, which in all-panels mode means assignments outside any panel.
              if (panels.size() == 0 || mainParentContainer == null)
              {
                TemplateElement template = TemplatesTreeView.getTemplatesModelInstance().getTemplates();
                if (template != null)
                {
                  // check if object belongs to the template
                  TemplateElement templateWrap = getTemplate(assignment, template);
                  if (templateWrap != null)
                  {
                    TemplateElement mainTemplateContainer = templateWrap.getParent();
                    // The template root is keyed by the root TemplateElement, the same key the
                    // screen, control frame and all-types passes use, so template hits share one
                    // root node.
                    Integer index = resultIndexes.get(template);
                    TemplateParentSearchElement mainTemplateElement = null;
                    if (index != null)
                    {
                      mainTemplateElement = (TemplateParentSearchElement)result.get(index.intValue());
                    }
                    else
                    {
                      // add the main parent : template
                      mainTemplateElement = new TemplateParentSearchElement(template);
                      result.add(mainTemplateElement);
                      resultIndexes.put(template, new Integer(result.size() - 1));
                    }

                    TemplateParentSearchElement parentTemplate = null;
                    // Inside the root, hits are grouped by the parent of their template element,
                    // with one node per parent.
                    parentTemplate = mainTemplateElement.getParentTemplate(mainTemplateContainer);
                    if (parentTemplate == null)
                    // add the template's parent container
                    {
                      parentTemplate = new TemplateParentSearchElement(mainTemplateContainer);
                      parentTemplate.setParent(mainTemplateElement);
                      mainTemplateElement.add(parentTemplate);
                    }
                    // add child element (i.e. group address assignment)
                    addressElement.setParent(parentTemplate);
                    addressElement.setTemplete(templateWrap);
                    parentTemplate.add(addressElement);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * For each panel, appends a panel node, fills it with matching screens and removes it again if
   * nothing matched; then the screens in templatesForSearch are matched under one template root
   * node.
   */
  private void searchScreen(Vector<IPanel> panels, String nameToFind, boolean isCaseMatch)
  {
    // iterate through panels in the project
    for (IPanel panel : panels)
    {
      // Each panel gets a fresh node even if an earlier pass already made one, and resultIndexes
      // now points at this new node.
      PanelSearchElement parentElement = new PanelSearchElement(panel);
      result.add(parentElement);
      resultIndexes.put(panel, new Integer(result.size() - 1));

      // add welcome screen
      if (includeWelcomeScreen)
      {
        IScreen welcomeScreen = panel.getWelcomeScreen();
        if (welcomeScreen != null)
        {
          String name = welcomeScreen.getName();
          if (!isCaseMatch)
          {
            name = name.toLowerCase();
          }
          if (name.indexOf(nameToFind) > -1)
          {
            parentElement.add(new ScreenChildSearchElement(parentElement, welcomeScreen));
          }
        }

      }
      // search through its children
      searchScreenName(parentElement, panel.getChildren(), nameToFind, isCaseMatch);

      // remove the parent if doesn't have any child
      if (parentElement.getChildren().size() == 0)
      {
        result.remove(parentElement);
        resultIndexes.remove(parentElement.getElement());
      }
    }
    // When exactly one panel is searched and its name equals the text of the search-in combo, the
    // method returns here and templates are not searched.
    if (panels.size() == 1 && panels.get(0).getName().equals(searchInCombo.getText()))
    {
      return;
    }

    // now search in templates if it isn't a panel search and make sure all panels option is selected (i.e. not just one panel selected)
    if (searchInCombo.getSelectionIndex() == 0 || panels.size() == 0)
    {
      TemplateElement template = TemplatesTreeView.getTemplatesModelInstance().getTemplates();

      // add the main parent : template
      TemplateParentSearchElement parentElement = new TemplateParentSearchElement(template);

      result.add(parentElement);
      resultIndexes.put(template, new Integer(result.size() - 1));

      // templatesForSearch is an inherited list; only its screen entries are matched, by name, and
      // their children are not searched.
      for (TemplateElement tmpElement : templatesForSearch)
      {
        IObject object = tmpElement.getTemplateObject();
        if (object.getType() == IObject.Type.SCREEN)
        {
          String name = ((IScreen)object).getName();
          if (!isCaseMatch)
          {
            name = name.toLowerCase();
          }
          if (name.indexOf(nameToFind) > -1)
          {
            parentElement.add(new TemplateChildSearchElement(parentElement, tmpElement));
          }
        }
      }
      if (parentElement.getChildren().size() == 0)
      {
        result.remove(parentElement);
        resultIndexes.remove(parentElement.getElement());
      }
    }
  }

  /**
   * Works like searchScreen but collects applications into PanelAppSearchElement nodes, with no
   * welcome screen and no early return for a single panel.
   */
  private void searchApplications(Vector<IPanel> panels, String nameToFind, boolean isCaseMatch)
  {
    // iterate through panels in the project
    for (IPanel panel : panels)
    {
      PanelAppSearchElement parentElement = new PanelAppSearchElement(panel);
      result.add(parentElement);
      resultIndexes.put(panel, new Integer(result.size() - 1));

      // search through its children and add to parent if matching
      searchApplicationName(parentElement, panel.getChildren(), nameToFind, isCaseMatch);

      // remove the parent if doesn't have any child
      if (parentElement.getChildren().size() == 0)
      {
        result.remove(parentElement);
        resultIndexes.remove(parentElement.getElement());
      }
    }

    // now search in templates if it isn't a panel search and make sure all panels option is selected (i.e. not just one panel selected)
    if (searchInCombo.getSelectionIndex() == 0 || panels.size() == 0)
    {
      TemplateElement template = TemplatesTreeView.getTemplatesModelInstance().getTemplates();

      // add the main parent : template
      TemplateParentSearchElement parentElement = new TemplateParentSearchElement(template);

      result.add(parentElement);
      resultIndexes.put(template, new Integer(result.size() - 1));

      for (TemplateElement tmpElement : templatesForSearch)
      {
        IObject object = tmpElement.getTemplateObject();
        if (object.getType() == IObject.Type.APPLICATION)
        {
          String name = ((IApplication)object).getName();
          if (!isCaseMatch)
          {
            name = name.toLowerCase();
          }
          if (nameToFind.equals("") || name.indexOf(nameToFind) > -1)
          {
            parentElement.add(new TemplateChildSearchElement(parentElement, tmpElement));
          }
        }
      }
      if (parentElement.getChildren().size() == 0)
      {
        result.remove(parentElement);
        resultIndexes.remove(parentElement.getElement());
      }
    }

  }

  /**
   * Recursive walk of a panel's object tree that adds each matching screen as a direct child of
   * parentElement, so folders never appear in the result tree. A screen's own children are not
   * searched, and a null child list ends the walk.
   */
  private void searchScreenName(ParentSearchElement parentElement, Vector<IObject> children, String nameToFind, boolean isCaseMatch)
  {
    if (children == null)
    {
      return;
    }
    for (IObject child : children)
    {
      String name = child.getName();
      if (!isCaseMatch)
      {
        name = name.toLowerCase();
      }

      if (child.getType() == IObject.Type.SCREEN)
      {
        IScreen screen = (IScreen)child;

        if (name.indexOf(nameToFind) > -1)
        {
          parentElement.add(new ScreenChildSearchElement(parentElement, screen));
        }
      }
      else
      {
        // only objects with children need to be searched through
        if (child.getChildren() != null && child.getChildren().size() > 0)
        {
          // search sub groups (e.g. folders) for other screens
          searchScreenName(parentElement, child.getChildren(), nameToFind, isCaseMatch);
        }
      }
    }
  }

  /**
   * Same walk as searchScreenName, matching applications instead of screens; an application's
   * children are not searched.
   */
  private void searchApplicationName(ParentSearchElement parentElement, Vector<IObject> children, String nameToFind, boolean isCaseMatch)
  {
    if (children == null)
    {
      return;
    }
    for (IObject child : children)
    {
      String name = child.getName();
      if (!isCaseMatch)
      {
        name = name.toLowerCase();
      }

      if (child.getType() == IObject.Type.APPLICATION)
      {
        IApplication app = (IApplication)child;

        if (nameToFind.equals("") || name.indexOf(nameToFind) > -1)
        {
          parentElement.add(new AppChildSearchElement(parentElement, app));
        }
      }
      else
      {
        // only objects with children need to be searched through
        if (child.getChildren() != null && child.getChildren().size() > 0)
        {
          // search sub groups (e.g. folders) for other applications
          searchApplicationName(parentElement, child.getChildren(), nameToFind, isCaseMatch);
        }
      }
    }
  }

  /**
   * Collects operations by name: for each panel the welcome screen's children are searched first,
   * then the panel tree, and panel nodes with no hits are dropped. Inside templates, screens are
   * searched for operations, and template operations are matched by their own names.
   */
  private void searchControlFrame(Vector<IPanel> panels, String nameToFind, boolean isCaseMatch)
  {
    // iterate through panels in the project
    for (IPanel panel : panels)
    {
      PanelSearchElement parentElement = new PanelSearchElement(panel);
      result.add(parentElement);
      resultIndexes.put(panel, new Integer(result.size() - 1));

      // The controls of the welcome screen are searched even when includeWelcomeScreen is false.
      IScreen welcomeScreen = panel.getWelcomeScreen();
      if (welcomeScreen != null)
      {
        searchControlFrameName(parentElement, welcomeScreen.getChildren(), nameToFind, isCaseMatch);
      }

      // search through its children
      searchControlFrameName(parentElement, panel.getChildren(), nameToFind, isCaseMatch);

      // remove the parent if doesn't have any child
      if (parentElement.getChildren().size() == 0)
      {
        result.remove(parentElement);
        resultIndexes.remove(parentElement.getElement());
      }
    }

    // now search in templates if it isn't a panel search and make sure all panels option is selected (i.e. not just one panel selected)
    if (searchInCombo.getSelectionIndex() == 0 || panels.size() == 0)
    {
      TemplateElement template = TemplatesTreeView.getTemplatesModelInstance().getTemplates();

      // add the main parent : template
      TemplateParentSearchElement parentElement = new TemplateParentSearchElement(template);
      result.add(parentElement);
      resultIndexes.put(template, new Integer(result.size() - 1));

      for (TemplateElement tmpElement : templatesForSearch)
      {
        IObject object = tmpElement.getTemplateObject();
        if (object.getType() == IObject.Type.SCREEN)
        {
          // Operations found inside template screens become OperationSearchElement hits directly
          // under the template root, not TemplateChildSearchElement hits.
          searchControlFrameName(parentElement, ((IScreen)object).getChildren(), nameToFind, isCaseMatch);
        }
        else if (object.getType() == IObject.Type.OPERATION)
        {
          String name = (object).getName();
          if (!isCaseMatch)
          {
            name = name.toLowerCase();
          }
          if (name.indexOf(nameToFind) > -1)
          {
            parentElement.add(new TemplateChildSearchElement(parentElement, tmpElement));
          }
        }
      }

      if (parentElement.getChildren().size() == 0)
      {
        result.remove(parentElement);
        resultIndexes.remove(parentElement.getElement());
      }
    }

  }

  /**
   * Recursive walk that descends into screens and into other objects with children, and adds each
   * operation whose name matches, flat under parentElement; an operation's own children are not
   * searched.
   */
  private void searchControlFrameName(ParentSearchElement parentElement, Vector<IObject> children, String nameToFind, boolean isCaseMatch)
  {
    if (children == null)
    {
      return;
    }
    for (IObject child : children)
    {
      String name = child.getName();
      if (!isCaseMatch)
      {
        name = name.toLowerCase();
      }
      IObject.Type type = child.getType();

      if (type == IObject.Type.SCREEN)
      {
        // search the screen's children for control frames
        searchControlFrameName(parentElement, child.getChildren(), nameToFind, isCaseMatch);
      }
      else if (type == IObject.Type.OPERATION)
      {
        if (name.indexOf(nameToFind) > -1)
        {
          parentElement.add(new OperationSearchElement(parentElement, child));
        }
      }
      else
      {
        // only objects with children need to be searched through
        if (child.getChildren() != null && child.getChildren().size() > 0)
        {
          // search sub groups (e.g. folders) for other control frames
          searchControlFrameName(parentElement, child.getChildren(), nameToFind, isCaseMatch);
        }
      }
    }
  }

  /**
   * Combined pass for the All type: for each panel the welcome screen is matched and its
   * operations searched, then the panel tree is walked; in templates, screens and operations are
   * matched and the operations inside each template screen are searched.
   */
  private void searchAllTypes(Vector<IPanel> panels, String nameToFind, boolean isCaseMatch)
  {
    // iterate through panels in the project
    for (IPanel panel : panels)
    {
      PanelSearchElement parentElement = new PanelSearchElement(panel);
      result.add(parentElement);
      resultIndexes.put(panel, new Integer(result.size() - 1));

      IScreen welcomeScreen = panel.getWelcomeScreen();
      if (welcomeScreen != null)
      {
        String name = welcomeScreen.getName();
        if (!isCaseMatch)
        {
          name = name.toLowerCase();
        }
        if (name.indexOf(nameToFind) > -1)
        {
          parentElement.add(new ScreenChildSearchElement(parentElement, welcomeScreen));
        }
        searchControlFrameName(parentElement, welcomeScreen.getChildren(), nameToFind, isCaseMatch);

      }

      // search through its children
      searchAllTypes(parentElement, panel.getChildren(), nameToFind, isCaseMatch);

      // remove the parent if doesn't have any child
      if (parentElement.getChildren().size() == 0)
      {
        result.remove(parentElement);
        resultIndexes.remove(parentElement.getElement());
      }
    }

    // now search in templates if it isn't a panel search and make sure all panels option is selected (i.e. not just one panel selected)
    if (searchInCombo.getSelectionIndex() == 0 || panels.size() == 0)
    {
      TemplateElement template = TemplatesTreeView.getTemplatesModelInstance().getTemplates();

      // add the main parent : template
      TemplateParentSearchElement parentElement = new TemplateParentSearchElement(template);
      result.add(parentElement);
      resultIndexes.put(template, new Integer(result.size() - 1));

      for (TemplateElement tmpElement : templatesForSearch)
      {
        IObject object = tmpElement.getTemplateObject();
        if (object.getType() == IObject.Type.SCREEN)
        {
          String name = ((IScreen)object).getName();
          if (!isCaseMatch)
          {
            name = name.toLowerCase();
          }
          if (name.indexOf(nameToFind) > -1)
          {
            parentElement.add(new TemplateChildSearchElement(parentElement, tmpElement));
          }
          searchControlFrameName(parentElement, ((IScreen)object).getChildren(), nameToFind, isCaseMatch);

        }
        else if (object.getType() == IObject.Type.OPERATION)
        {
          String name = (object).getName();
          if (!isCaseMatch)
          {
            name = name.toLowerCase();
          }
          if (name.indexOf(nameToFind) > -1)
          {
            parentElement.add(new TemplateChildSearchElement(parentElement, tmpElement));
          }
        }
      }

      if (parentElement.getChildren().size() == 0)
      {
        result.remove(parentElement);
        resultIndexes.remove(parentElement.getElement());
      }
    }

  }

  /**
   * Recursive walk that adds matching screens and operations flat under parentElement. A screen is
   * added before its children are searched, so in searchList each screen comes just before the
   * operations found inside it.
   */
  private void searchAllTypes(ParentSearchElement parentElement, Vector<IObject> children, String nameToFind, boolean isCaseMatch)
  {
    if (children == null)
    {
      return;
    }
    for (IObject child : children)
    {
      String name = child.getName();
      if (!isCaseMatch)
      {
        name = name.toLowerCase();
      }
      IObject.Type type = child.getType();

      if (type == IObject.Type.SCREEN)
      {
        IScreen screen = (IScreen)child;

        if (name.indexOf(nameToFind) > -1)
        {
          parentElement.add(new ScreenChildSearchElement(parentElement, screen));
        }
        // search the screen's children
        searchAllTypes(parentElement, child.getChildren(), nameToFind, isCaseMatch);
      }
      else if (type == IObject.Type.OPERATION)
      {
        if (name.indexOf(nameToFind) > -1)
        {
          parentElement.add(new OperationSearchElement(parentElement, child));
        }
      }
      else
      {
        // only objects with children need to be searched through
        if (child.getChildren() != null && child.getChildren().size() > 0)
        {
          // search sub groups (e.g. folders) for other screens and control frames
          searchAllTypes(parentElement, child.getChildren(), nameToFind, isCaseMatch);
        }
      }
    }
  }

  /**
   * Switching to tab 1 disables Show All, because updateFindNextStatus enables it only on tab 0.
   */
  @Override
  protected void showAllButtonSelected()
  {
    tabFolder.setSelection(1);// show the second tab - 'Show All' tab

    updateFindNextStatus();
  }

  @Override
  public void modifyText(ModifyEvent e)
  {
    // Only edits in the find combo invalidate the search; Find Next is enabled again so the new
    // term can be searched.
    Object source = e.getSource();

    // if any value in the text fields change, reset the 'Find Next' and 'Show All
    // buttons
    if (source == findCombo)
    {
      isSearched = false;
      updateFindNextStatus();
    }
  }

  @Override
  public void widgetSelected(SelectionEvent event)
  {
    // The superclass handles the event first; the branches below add this class's reactions to it.
    super.widgetSelected(event);
    Object source = event.getSource();

    if (source.equals(helpButton))
    {
      HelpUtil.openHelp("modal_objectsearch");
    }
    else if (source.equals(findNextButton))
    {
      findNextButtonSelected();
      updateFindNextStatus();
    }
    else if (source == matchCaseChkBx)
    {
      isSearched = false;
      updateFindNextStatus();
    }
    else if (source == showAllButton)
    {
      showAllButtonSelected();
    }
    else if (source == tabFolder)
    {
      updateFindNextStatus();
    }
    else if (source == elementTypeCombo)
    {
      // A new element type clears the search and rebuilds the search-in choices through the
      // inherited updateSearchInComboItems.
      isSearched = false;
      updateFindNextStatus();
      updateSearchInComboItems();
    }
    else if (source == searchInCombo)
    {
      isSearched = false;
      updateFindNextStatus();
    }
  }

  /**
   * Before a search, Find Next is always enabled; after one, it is enabled while counter <
   * maxSearchResult, which, given the wrap in doubleClick, holds whenever there is at least one
   * hit.
   */
  private void updateFindNextStatus()
  {
    findNextButton.setEnabled(isSearched ? (counter < maxSearchResult) : true); // enable the 'Find Next' button if maximum search result hasn't been reached (i.e. at the end)
    if (showAllButton != null)
    {
      showAllButton.setEnabled(isSearched && tabFolder.getSelectionIndex() == 0); // The 'show all' button is enabled after a search while the first tab is shown
    }
  }

  /**
   * Reads searchList at counter and resets counter to 0 only when it exceeds maxSearchResult;
   * findNextButtonSelected calls it only while counter < maxSearchResult.
   */
  private SearchElement getNextElement()
  {
    if (counter > maxSearchResult)
    {
      counter = 0;
    }
    return searchList.get(counter);
  }

  /**
   * The tree's selection is read into selectedElement before the shell is disposed, since the
   * viewer's widgets go away with the shell.
   */
  protected void okPressed()
  {
    getCurrentSelection();
    shell.dispose();
  }

  @Override
  protected void cancelPressed()
  {
    // Clearing selectedElement makes getSelectedElement return null after Cancel, so a caller can
    // tell a cancelled dialog from a chosen result.
    selectedElement = null;
    super.cancelPressed();
  }

  @Override
  public IObject getSelectedElement()
  {
    // selectedElement is set by getCurrentSelection on OK and cleared on Cancel; double clicks do
    // not change it.
    return selectedElement;
  }

  @Override
  public void doubleClick(DoubleClickEvent event)
  {
    getSelectedElement();

    // Get current selection
    ISelection selection = event.getSelection();// get selection from the viewer
    Object firstElement = ((IStructuredSelection)selection).getFirstElement();// first element selected in the tree
    // indexOf finds the row's position in the flat list, so clicking a row moves Find Next to the
    // hit after it; a row that is not in searchList, such as a parent node, gives -1 + 1 = 0 and
    // restarts at the first hit.
    counter = searchList.indexOf(firstElement) + 1;// increase indicator to point to next element
    if (counter >= maxSearchResult)
    {
      counter = 0;
    }

    // Maps the hit to the object it stands for; an operation hit resolves to the operation's
    // parent, not to the operation itself.
    IObject elementToGo = null;
    if (firstElement instanceof TemplateChildSearchElement)
    {
      elementToGo = ((TemplateChildSearchElement)firstElement).getElement().getTemplateObject();
    }
    else if (firstElement instanceof GroupAddressSearchElement)
    {
      elementToGo = ((GroupAddressSearchElement)firstElement).getAssignment();
    }
    else if (firstElement instanceof ScreenChildSearchElement)
    {
      elementToGo = ((ScreenChildSearchElement)firstElement).getElement();
    }
    else if (firstElement instanceof OperationSearchElement)
    {
      elementToGo = ((OperationSearchElement)firstElement).getElement().getParent();
    }

    // Screens and applications that have a parent are selected directly; one without a parent is
    // selected only when the hit is a template entry, through its template object.
    if (elementToGo instanceof IScreen || elementToGo instanceof IApplication)
    {
      if (elementToGo.getParent() == null)
      {
        // select the screen on template file
        if (firstElement instanceof TemplateChildSearchElement)
        {
          TemplateElement element = ((TemplateChildSearchElement)firstElement).getElement();
          LibraryView.selectObjectInView(element.getTemplateObject());
        }
      }
      else
      {
        LibraryView.selectObjectInView(elementToGo);
      }
    }
    else if (elementToGo instanceof IOperation)
    {
      if (elementToGo.getParent() == null)
      {
        // select the operation on the template file
        if (firstElement instanceof GroupAddressSearchElement)
        {
          LibraryView.selectObjectInView(((GroupAddressSearchElement)firstElement).getAssignment());
        }
        else if (firstElement instanceof TemplateChildSearchElement)
        {
          TemplateElement element = ((TemplateChildSearchElement)firstElement).getElement();
          LibraryView.selectObjectInView(element.getTemplateObject());
        }
      }
      else
      {
        LibraryView.selectObjectInView(elementToGo.getParent());
      }
    }
    else if (elementToGo instanceof IPanel)
    {
      // select the assignment on the panel file
      if (firstElement instanceof GroupAddressSearchElement)
      {
        LibraryView.selectObjectInView(((GroupAddressSearchElement)firstElement).getAssignment());
      }
    }
  }

  @Override
  public void keyPressed(KeyEvent e)
  {
  // do nothing
  }

  @Override
  public void keyReleased(KeyEvent e)
  {
    // Releasing Enter in the find combo runs Find Next, but only while that button is enabled.
    if (e.character == '\r' && findNextButton.isEnabled())
    {
      findNextButtonSelected();
    }
  }

  /**
   * Uses the same mapping as doubleClick and also covers application hits, but it stores the
   * object in selectedElement instead of navigating. When the selection matches none of the hit
   * types, selectedElement keeps its previous value; counter is recalculated the same way as in
   * doubleClick.
   */
  public void getCurrentSelection()
  {
    ISelection selection = tableTreeViewer.getViewer().getSelection();// get selection from the viewer
    Object firstElement = ((IStructuredSelection)selection).getFirstElement();// first element selected in the tree
    counter = searchList.indexOf(firstElement) + 1;// increase indicator to point to next element
    if (counter >= maxSearchResult)
    {
      counter = 0;
    }

    if (firstElement instanceof TemplateChildSearchElement)
    {
      selectedElement = ((TemplateChildSearchElement)firstElement).getElement().getTemplateObject();
    }
    else if (firstElement instanceof GroupAddressSearchElement)
    {
      selectedElement = ((GroupAddressSearchElement)firstElement).getAssignment();
    }
    else if (firstElement instanceof ScreenChildSearchElement)
    {
      selectedElement = ((ScreenChildSearchElement)firstElement).getElement();
    }
    else if (firstElement instanceof OperationSearchElement)
    {
      selectedElement = ((OperationSearchElement)firstElement).getElement().getParent();
    }
    else if (firstElement instanceof AppChildSearchElement)
    {
      selectedElement = ((AppChildSearchElement)firstElement).getElement();
    }
  }
}
