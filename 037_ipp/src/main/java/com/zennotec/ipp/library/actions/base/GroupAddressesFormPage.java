package com.zennotec.ipp.library.actions.base;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.GeneralView;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IInsertActionAction;
import com.zennotec.ipp.core.actions.IInsertLayerAction;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.ScrollableMessageDialog;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.GroupAddressFolder;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.common.LibraryTabComposite;
import com.zennotec.ipp.impl.library.common.forms.IFormPage;
import com.zennotec.ipp.impl.library.common.forms.LibraryFormPage;
import com.zennotec.ipp.impl.library.overview.TreeUtilities;
import com.zennotec.ipp.library.actions.ActionsViewComposite;
import com.zennotec.ipp.library.actions.RemoveAssignmentsHelper;
import com.zennotec.ipp.library.actions.base.actions.ActionsFactory;
import com.zennotec.ipp.library.actions.base.dialog.AddressesEditDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Form page showing the group address tree (or internal group addresses) under a project name row.
 * It handles selection, inline rename, drag, import, paste and undoable edits. Address type 3
 * means 3 levels and 2 means 2 levels.
 */
public class GroupAddressesFormPage extends LibraryFormPage
    implements ISelectionChangedListener, IDoubleClickListener, IMenuListener, KeyListener,
    FocusListener, TreeListener, MouseListener, SelectionListener, ControlListener,
    DragSourceListener, DropTargetListener, MetaDataListener, IObjectListener
{
   /** Addresses types that can be used for toolbar addresses related actions */
   public static final int      GROUP_ADDRESS_TYPE            = 0;
   /**
    * Page type for internal group addresses. With it, NewAddressOperation and NewLevelOperation
    * create INTERNAL_* kinds, createMainFields builds the model with the internal kind, and
    * changeAddressModel creates internal level kinds.
    */
   public static final int      INTERNAL_GROUP_ADDRESS_TYPE   = 1;

   /**
    * Localized default names: MAIN_LEVEL names new main levels and MIDDLE_LEVEL new middle levels.
    * New addresses are named GROUP_ADDRESS or INTERNAL_GROUP_ADDRESS, depending on the page type.
    */
   public static final String   MAIN_LEVEL                    = Messages.getString("GroupAddress.MainLevel");
   public static final String   MIDDLE_LEVEL                  = Messages.getString("GroupAddress.MiddleLevel");
   public static final String   GROUP_ADDRESS                 = Messages.getString("GroupAddress.GroupAddress");
   public static final String   INTERNAL_GROUP_ADDRESS        = Messages.getString("GroupAddress.InternalGroupAddress");

   public static final String   CONFIRM_MESSAGE               = Messages.getString("GroupAddress.ConfirmImportMessage");
   /**
    * REMOVE_MESSAGE heads the import conflict dialog in setImportGroupAddresses; the two question
    * parts below are joined into that dialog's closing question.
    */
   public static final String   REMOVE_MESSAGE                = Messages.getString("GroupAddress.RemoveGAWhileImport");

   public static final String   QUESTION_REMOVE_MESSAGE       = Messages.getString("GroupAddress.RemoveGAQuestion_1");
   public static final String   QUESTION_REMOVE_MESSAGE_2     = Messages.getString("GroupAddress.RemoveGAQuestion_2");

   // Attributes

   public AddressesTabComposite addressTab;
   /**
    * Page title. It is also half of the groupTable key, which is hashCode() followed by the title,
    * so changing it after createMainFields makes the lookups in becomesVisible and
    * getAllGroupAddresses miss.
    */
   String title;
   /**
    * Tree of addresses elements whose input is model. becomesVisible may reassign it from the
    * registered page, and dispose sets it to null, after which resizeAll returns early.
    */
   private TreeViewer viewer;
   private AddressesContentProvider contentProvider;
   private AddressesLabelProvider labelProvider;
   /**
    * Context menu built once in createMainFields; it is attached to the tree and the project row
    * only when setPopupMenu is called with true.
    */
   private Menu fContextMenu;
   private MenuManager menuMgr;
   /**
    * Created at the end of createMainFields. Handlers such as selectionChanged and menuAboutToShow
    * check it for null because events can arrive before that point.
    */
   public ActionsFactory actionsFactory;
   /**
    * Whether the context menu should be shown; kept so that becomesVisible and createMainFields
    * can apply it again.
    */
   public boolean showsMenu = false;
   /**
    * Only reported by isWithActions; nothing else in this class reads it.
    */
   private boolean withActions = false;

   /**
    * Single-row table holding the project name. When its row 0 is selected, the project root is
    * the target for new main levels, new group addresses and pastes.
    */
   private Table textLabel;
   /**
    * Scrolls compositeControl. resizeAll0 sets its minimum size so its scroll bars appear when the
    * content is larger than the view, while the inner tree and table keep their own scroll bars
    * hidden.
    */
   private ScrolledComposite scrolledComposite;
   private Composite compositeControl;
   Composite treeComposite;
   Composite tableComposite;
   /**
    * Model set as the viewer's input. createMainFields builds it only when the actions view has a
    * toolbar; otherwise it stays null until setAddressesModel supplies one.
    */
   private AddressesModel model;
   private AddressesSorter sorter;
   /**
    * Tree editor that renameAction uses to place the inline text field over an item;
    * menuAboutToShow disposes whatever control it still holds.
    */
   private TreeEditor editor;
   /**
    * Released flag passed in at construction; it is forwarded to the label provider and returned
    * by isReleased.
    */
   private boolean hasReleased = false;
   /**
    * Drag sources to which addDragListener forwards extra listeners.
    */
   protected Vector<DragSource> dragSources  = new Vector<DragSource>();

   // Addresses page type - can be group addresses page and internal group addresses page
   private int type = GROUP_ADDRESS_TYPE;

   /**
    * The display's list selection color; dispose disposes it.
    */
   Color systemSelectColor;
   public ActionsViewComposite actionsView;
   /**
    * When it has the same kind as the newly selected element, changeToolbarEnabled leaves the
    * toolbar as it is; while it is null, the toolbar state is always recomputed.
    */
   AddressesElement previousSelectedEl;
   int mainLevelCount = 0;
   int centralLevelCount = 0;
   int gaCount = 0;
   /**
    * Reset to zero each time an inline rename starts.
    */
   int textX = 0;
   int textY = 0;
   int textWidth = 0;

   // Flag that is used to prevent executing more then one rename operation at once.
   private boolean doRename = false;
   /**
    * True while a rename was requested by a second single click; renameAction clears it on every
    * call.
    */
   private boolean renameWithMouse= false;

   /**
    * Item recorded by the last click or programmatic selection; mouseUp starts a rename only when
    * the released item has the same text as this one.
    */
   private TreeItem mouseClickItem = null; // to know which item is selected

   /**
    * Written by setDoRefresh. While true, GA added, removed and refreshed metadata events do not
    * call addressTab.refreshActions.
    */
   private boolean doNotRefresh = false;

   /**
    * Elements captured by the last copyAction; canPasteAddress clears it on entry.
    */
   private AddressesElement[] copyEl = null;

   // Enables copying of elements in copyAddressesElement.
   private boolean addCopyOfInName = false;

   /**
    * Set by a left-button press and consumed by mouseUp on the tree, so a release without a press
    * on this page does not count as a rename click.
    */
   private boolean down = true;

   // Table for remembering added group address pages.
   private Hashtable<String, GroupAddressesFormPage> groupTable = new Hashtable<String, GroupAddressesFormPage>();


   /**
    * Creates a page for normal group addresses; no widgets exist until createMainFields runs.
    */
   public GroupAddressesFormPage(boolean withActions, LibraryTabComposite tabComposite,
         AddressesTabComposite addressTab, String title, ActionsViewComposite actionsView,
         boolean isReleased)
   {
      this(withActions, tabComposite, addressTab, title, actionsView, GROUP_ADDRESS_TYPE, isReleased);
   }


   /**
    * Stores the collaborators only. The parent receives no container, and every widget, the model
    * and the actions factory are created later in createMainFields.
    */
   public GroupAddressesFormPage(boolean withActions, LibraryTabComposite tabComposite,
         AddressesTabComposite addressTab, String title, ActionsViewComposite actionsView,
         int type, boolean isReleased)
   {
       super(tabComposite, null, title);
       this.addressTab = addressTab;
       this.title = title;
       this.actionsView = actionsView;
       this.type = type;
       this.hasReleased = isReleased;
       this.withActions = withActions;
       this.systemSelectColor = Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION);
   }

   /**
    * Does nothing for this page.
    *
    * @param editable
    *           The enabled state for page controls
    */
   public void setEditable(boolean editable)
   {
      // Not used for this class - actually not needed
   }


   /**
    * Requires createMainFields to have run, since textLabel and the viewer are used without
    * checks.
    */
   public void setEnabled(boolean enabled)
   {
      textLabel.setEnabled(enabled);
      viewer.getTree().setEnabled(enabled);
   }


   /**
    * Before the page is hidden, the project row and tree selections are cleared and the actions
    * view is disabled, so no toolbar action stays enabled for a page that is not shown. The
    * superclass result is returned unchanged.
    */
   @Override
   public boolean becomesInvisible(IFormPage newPage)
   {
      boolean becomesInvisible = super.becomesInvisible(newPage);

      if (isProjectNameSelected())
      {
         textLabel.deselectAll();
      }

      if ((viewer.getSelection() != null) && !viewer.getSelection().isEmpty())
      {
         viewer.setSelection(null);
      }

      if (actionsView != null)
      {
         actionsView.setEnabled(false);
      }

      return becomesInvisible;
   }


   /**
    * The lookup key is hashCode() joined with the title; for example, 12345 and Addresses give
    * 12345Addresses. groupTable belongs to this instance and only createMainFields stores into it,
    * storing this page, so a hit finds this page. The step then reads model and label provider
    * again from the viewer, disables the actions view and applies the popup menu flag again.
    */
   @Override
   public void becomesVisible(IFormPage newPage)
   {
      super.becomesVisible(newPage);

      if (newPage != null)
      {
         GroupAddressesFormPage groupPage = groupTable.get(hashCode() + getTitle());
         if (groupPage != null)
         {
            this.viewer = groupPage.viewer;
            this.model = (AddressesModel) viewer.getInput();
            if (groupPage.actionsView != null)
            {
               this.actionsView = groupPage.actionsView;
               actionsView.setEnabled(false);
            }
            this.labelProvider = (AddressesLabelProvider) viewer.getLabelProvider();
            this.actionsFactory = groupPage.actionsFactory;
            setPopupMenu(groupPage.showsMenu);
         }
      }
   }


   public String getTitle()
   {
      return title;
   }


   /**
    * Builds the widget tree: a ScrolledComposite holds compositeControl, which stacks
    * tableComposite with the project row above treeComposite with the tree. The model is created
    * only with a toolbar. Listeners, the context menu, drag support, the tree editor, the actions
    * factory and the groupTable entry follow. Returns the received container.
    */
   @Override
   public Control createMainFields(Composite container)
   {
      container.setBackground(ColorHolder.libraryBackgroundColor);

      // Take all available reserved space
      scrolledComposite = new ScrolledComposite(container, SWT.H_SCROLL|SWT.V_SCROLL);
      scrolledComposite.setLayout (new GridLayout());
      scrolledComposite.setLayoutData (new GridData(GridData.FILL_BOTH));
      scrolledComposite.setBackground(ColorHolder.libraryBackgroundColor);

      compositeControl = new Composite(scrolledComposite, SWT.NONE);
      compositeControl.setLayout(createGridLayout(1));
      compositeControl.setLayoutData(new GridData(GridData.FILL_BOTH));
      compositeControl.setBackground(ColorHolder.libraryBackgroundColor);

      tableComposite = new Composite(compositeControl, SWT.NONE);
      tableComposite.setBackground(ColorHolder.libraryBackgroundColor);
      tableComposite.setLayout(createGridLayout(1));
      tableComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

      // A Table is used so the project name can be selected and can take keys, focus and mouse
      // events, like the tree items below it.
      textLabel = new Table(tableComposite, SWT.NONE);
      textLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
      textLabel.addSelectionListener(this);
      textLabel.setBackground(ColorHolder.libraryBackgroundColor);
      TableItem item = new TableItem(textLabel, SWT.NONE);
      // Only this one item is ever created; every later use reads or writes item 0.
      item.setText(Project.getActiveProject().getName());

      textLabel.addKeyListener(this);
      textLabel.addFocusListener(this);
      textLabel.addMouseListener(this);

      // A fixed height of 20 pixels replaces the FILL_BOTH data set just above, so the name row
      // never grabs extra space; resizeAll0 keeps the same 20 and adds it to the content height.
      GridData data = new GridData();
      data.heightHint = 20;
      tableComposite.setLayoutData(data);

      treeComposite = new Composite(compositeControl, SWT.NONE);
      treeComposite.setBackground(ColorHolder.libraryBackgroundColor);
      treeComposite.setLayout(createGridLayout(1));
      treeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

      // SWT.MULTI allows several items to be selected; copyAction, DeleteOperation, releaseAction
      // and getStringToDrag iterate over such selections.
      Tree tree = new TreeUtilities.CTree(treeComposite, SWT.MULTI, true);
      viewer = new TreeViewer(tree);
      sorter = new AddressesSorter();
      viewer.setSorter(sorter);
      // With hash lookup the viewer maps elements to items through the elements' equals and
      // hashCode, so elements must keep those stable while they are shown.
      viewer.setUseHashlookup(true);
      viewer.setAutoExpandLevel(1);
      viewer.addSelectionChangedListener(this);
      contentProvider = new AddressesContentProvider();
      labelProvider = new AddressesLabelProvider(viewer);
      labelProvider.setReleased(hasReleased);
      viewer.setLabelProvider(labelProvider);

      viewer.setContentProvider(contentProvider);

      viewer.addDoubleClickListener(this);

      // Without a toolbar the page creates no model, and the viewer gets a null input until
      // setAddressesModel is called.
      if (this.actionsView.hasToolbar)
      {
    	  // The model kind follows the page type chosen in the constructor.
    	  int modelKind = type == GROUP_ADDRESS_TYPE ? AddressesModel.GROP_ADDRESSES_KIND
    	        : AddressesModel.INTERNAL_GROP_ADDRESSES_KIND;
         model = new AddressesModel(modelKind);

         // Every group address of the new model is appended to the vector returned by
         // addressTab.getAllAddresses(), which later code treats as the list of known addresses.
         Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
         Vector<AddressesElement> childrenAddresses = model.getAddressesElement().getChildrenAddresses();
         for (AddressesElement child : childrenAddresses) {
             allAddresses.addElement(child);
         }

         // Add addresses not yet known to the tab
         Vector<AddressesElement> childrenAddrs = model.getAddressesElement().getChildrenAddresses();
         // Each group address that the tab's vector does not contain is passed to
         // addressTab.addAddresses.
         if ((childrenAddrs != null) && (childrenAddrs.size() != 0))
         {
            for (int i = 0; i < childrenAddrs.size(); i++)
            {
               if (!allAddresses.contains(childrenAddrs.elementAt(i)))
               {
                  addressTab.addAddresses(childrenAddrs.elementAt(i));
               }
            }
         }
      }

      // The input is set after the sorter, the providers and the listeners, so the first fill of
      // the tree is already sorted and labelled.
      viewer.setInput(model);
      viewer.getControl().addKeyListener(this);
      viewer.getControl().addFocusListener(this);

      // With removeAllWhenShown the manager is emptied before each showing, and menuAboutToShow
      // refills it through the actions factory.
      menuMgr = new MenuManager("GroupAddressesPopupMenu");
      menuMgr.setRemoveAllWhenShown(true);
      menuMgr.addMenuListener(this);
      fContextMenu = menuMgr.createContextMenu(viewer.getTree());
      // Drag offers text only; dragStart turns every drag that starts into a copy, and
      // getStringToDrag supplies the text.
      viewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] {TextTransfer.getInstance()}, this);

      tree.addTreeListener(this);
      tree.setBackground(ColorHolder.libraryBackgroundColor);
      tree.addControlListener(this);
      tree.addSelectionListener(this);
      tree.addMouseListener(this);

      // The editor is aligned left and spans the item's full width; renameAction places a text
      // field in it.
      editor = new TreeEditor(tree);
      editor.horizontalAlignment = SWT.LEFT;
      editor.grabHorizontal = true;

      // The content provider may name an element to preselect. Selecting it is posted with
      // asyncExec, so it runs after createMainFields has returned. The selected item is also
      // stored in mouseClickItem, so a later single click on it counts as the second click for a
      // rename.
      Object selobj = contentProvider.getSelectedElement();
      if (selobj != null)
      {
         Display.getDefault().asyncExec(new Runnable()
         {
            public void run()
            {
               viewer.setSelection(new StructuredSelection(selobj));
               TreeItem[] selection = viewer.getTree().getSelection();
               if (selection.length == 1)
               {
                  mouseClickItem = selection[0];
               }
            }
         });
      }

      // The metadata listener is removed by removeListeners, not by dispose.
      MetaDataManager.addMetaDataListener(this);

      scrolledComposite.setContent(compositeControl);
      scrolledComposite.getVerticalBar().setIncrement (20);
      scrolledComposite.getHorizontalBar().setIncrement(20);
      scrolledComposite.setExpandHorizontal(true);
      // With both expand flags set, the content fills the view and only grows past it by the
      // minimum sizes that resizeAll0 sets.
      scrolledComposite.setExpandVertical(true);
      scrolledComposite.addControlListener(this);

      // First sizing pass; the actual layout runs later through the asynchronous resizeAll0.
      resizeAll();

      container.setFocus();
      // Applies a popup flag that may have been set before the menu existed; setPopupMenu does
      // nothing while fContextMenu is null.
      setPopupMenu(showsMenu);

      actionsFactory = new ActionsFactory(this);

      // Registers this page under hashCode() plus the title; becomesVisible and
      // getAllGroupAddresses read this entry.
      groupTable.put(hashCode() + getTitle(), this);

      // Receives project name changes through iObjectStateChanged; dispose removes this listener.
      Project.getActiveProject().addIObjectChangeListener(this);

      return container;
   }


   /**
    * Grid layout without margins or spacing and with columns of unequal width, so the nested
    * composites sit flush inside each other.
    */
   private GridLayout createGridLayout(int columns)
   {
      GridLayout layout = new GridLayout(columns, false);
      layout.horizontalSpacing = 0;
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      layout.verticalSpacing = 0;
      return layout;
   }


   /**
    * Only the metadata listener is removed here; the project listener is removed in dispose.
    */
   public void removeListeners()
   {
      MetaDataManager.removeMetaDataListener(this);
   }


   public TreeViewer getViewer()
   {
      return viewer;
   }


   public int getType()
   {
      return type;
   }


   /**
    * Runs only after the actions factory exists. Focus is forced onto the tree and registered with
    * ActionRegistry so global edit actions act on the tree, and then the handlers are refreshed. A
    * selection coming from the viewer clears the project row, so only one of the two holds a
    * selection.
    */
   public void selectionChanged(SelectionChangedEvent event)
   {
      if (actionsFactory != null)
      {
         Tree tree = getViewer().getTree();
         tree.forceFocus();
         ActionRegistry.setFocusedComponent(tree);

         actionsFactory.updateGlobalActionHandlers();
         Object source = event.getSource();
         if (source instanceof TreeViewer)
         {
            if (isProjectNameSelected())
            {
               textLabel.deselectAll();
            }
         }
      }
   }


   /**
    * Opens the edit dialog; editAction returns at once when the actions view has no toolbar.
    */
   public void doubleClick(DoubleClickEvent event)
   {
      editAction();
   }


  /**
   * Any inline rename field still open in the tree editor is disposed before the menu is rebuilt;
   * then the actions factory fills the emptied manager.
   */
  public void menuAboutToShow(IMenuManager manager)
  {
    Control editorControl = editor.getEditor();
    if (editorControl != null) {
      if (!editorControl.isDisposed()) {
        editorControl.dispose();
      }
    }

    if (actionsFactory != null)
    {
      actionsFactory.prepareMenu(manager);

    }
  }


  /**
   * On the tree, F2 starts an inline rename, and Up on the first top-level item, or with nothing
   * selected, moves the selection to the project row. On the project row, Down moves the selection
   * to the first tree item. Other keys are ignored.
   */
  public void keyPressed(KeyEvent e)
  {
    Object source = e.getSource();
    int keyCode = e.keyCode;
    if (source instanceof Tree)
    {
      if (keyCode == SWT.F2)
      {
        renameAction();
      }
      else
      {
        Tree tree = (Tree) source;
        TreeItem[] selection = tree.getSelection();
        // Only empty or single selections are handled; with several items selected, the Up key
        // keeps its normal tree behaviour.
        if ((selection != null) && ((selection.length == 1) || (selection.length == 0)))
        {
          boolean selectionFlag = false;
          if (selection.length == 0)
            selectionFlag = true;
          else
          {
            // if first element
            TreeItem firstItem = tree.getItems()[0];
            selectionFlag = firstItem.equals(selection[0]);
          }

          if (selectionFlag)
          {
            // Focus passes through the actions view control before row 0 is selected and focused.
            // selectProject then updates the toolbar, and the tree selection is cleared last.
            if (keyCode == SWT.ARROW_UP)
            {
              // if project name tab
              textLabel.deselectAll();
              actionsView.getControl().setFocus();
              textLabel.select(0);
              textLabel.setFocus();
              selectProject();

              viewer.getTree().deselectAll();
            }
          }
        }
      }
    }
    else
    {
      if (source instanceof Table)
      {
        Table table = (Table) source;
        if (table == textLabel)
        {
          if ((keyCode == SWT.ARROW_DOWN))
          {
            // The row is deselected, and its colors are reset to the library background and text
            // colors because the selection moves to the tree.
            if (textLabel.getSelectionCount() == 1)
            {
              textLabel.deselectAll();

            }
            textLabel.setBackground(ColorHolder.libraryBackgroundColor);
            textLabel.setForeground(ColorHolder.textColor);
            Tree tree = viewer.getTree();
            // Only a non-empty tree takes the selection. The first item is selected in SWT, the
            // viewer is refreshed, and then the first child of the model root is selected through
            // the viewer so that selection listeners see it.
            if (tree.getItemCount() != 0)
            {
              tree.forceFocus();
              tree.setSelection(tree.getItem(0));
              tree.setFocus();


              textLabel.setBackground(ColorHolder.libraryBackgroundColor);
              textLabel.setForeground(ColorHolder.textColor);
              tree.forceFocus();
              textLabel.setBackground(ColorHolder.libraryBackgroundColor);
              textLabel.setForeground(ColorHolder.textColor);
              viewer.refresh();
              AddressesElement element = model.getAddressesElement();
              AddressesElement firstElement = element
                  .getChildren().elementAt(0);
              viewer.setSelection(new StructuredSelection(firstElement));
            }
            // The toolbar is updated from the tree selection even when the tree is empty, which
            // disables the actions view.
            toolbarSelection(tree);
            tree.setFocus();
          }
        }
      }
    }
  }


  public void keyReleased(KeyEvent e)
	 {
	    // Do nothing
	 }


  /**
   * Focus gained from actions view.
   */
  public void focusGained(FocusEvent e)
  {
    // When focus arrives from the actions view, it is handed back to whichever of the tree or the
    // project row has a selection, tree first, and that control is registered with ActionRegistry.
    // In every case the global action handlers are refreshed later through asyncExec, after the
    // focus change has finished.
    Object source = e.getSource();
    if (source == actionsView.getControl())
    {
      Tree tree = viewer.getTree();
      TreeItem[] selection = tree.getSelection();
      if ((selection != null) && (selection.length != 0))
      {
        tree.forceFocus();
        ActionRegistry.setFocusedComponent(tree);
      }
      else
      {
        TableItem[] textSelection = textLabel.getSelection();
        if ((textSelection != null) && (textSelection.length != 0))
        {
          textLabel.forceFocus();
          ActionRegistry.setFocusedComponent(textLabel);
        }
      }
    }
    Display.getCurrent().
    asyncExec(new Runnable()
    {
      public void run()
      {
        if (actionsFactory != null)
        {
          actionsFactory.updateGlobalActionHandlers();
        }
      }
    });
  }


  /**
   * Keeps the focus on the project name when it moves between the project name and the actions view.
   */
  public void focusLost(FocusEvent e)
  {
    final Object source = e.getSource();
    Control focusedControl = ActionRegistry.getFocusedControl();
    // Only losses from the project row or the actions view matter, and only when the registered
    // focused control is not a tree.
    if (((source == textLabel) || (source == actionsView.getControl()))
        && !(focusedControl instanceof Tree))
    {
      // The check is repeated after the focus change completes. If the registered control is then
      // still the project row or the actions view, focus is forced back to the project row, so
      // moving between those two keeps the row focused.
      Display.getCurrent().asyncExec(new Runnable()
      {
        public void run()
        {
          Control control = ActionRegistry.getFocusedControl();
          if (((source == textLabel) || (source == actionsView.getControl())) &&
              ((control == textLabel) || (control == actionsView.getControl())))
          {
            textLabel.forceFocus();
          }
        }
      });
    }
  }


  /**
   * Collapsing a level item swaps in the closed folder image, while group address items keep their
   * image; the tree's preferred size changed, so the content is resized.
   */
  public void treeCollapsed(TreeEvent e)
  {
    TreeItem item = (TreeItem) e.item;
    Object data = item.getData();
    if (data instanceof AddressesElement)
    {
      AddressesElement el = (AddressesElement) data;
      int elKind = el.getAddressesKind();
      // not a group address
      if ((elKind != AddressesElement.GROUP_ADDRESS) && (elKind != AddressesElement.INTERNAL_GROUP_ADDRESS))
      {
        item.setImage(ResourceManager.getImage("IP_LIB_file.png", null)); //$NON-NLS-1$
      }
    }
    resizeAll();
  }


  /**
   * Expanded level items show the open folder icon; then the content is resized for the taller
   * tree.
   */
  public void treeExpanded(TreeEvent e)
  {
    TreeItem item = (TreeItem) e.item;
    Object data = item.getData();
    if (data instanceof AddressesElement)
    {
      AddressesElement el = (AddressesElement) data;
      int elKind = el.getAddressesKind();
      // not a group address
      if ((elKind != AddressesElement.GROUP_ADDRESS) && (elKind != AddressesElement.INTERNAL_GROUP_ADDRESS))
      {
        item.setImage(ImageHolder.LIBRARY_FILE_OPEN_ICON);
      }
    }
    resizeAll();
  }


  /**
   * Returns the released flag given at construction.
   */
  public boolean isReleased()
  {
    return hasReleased;
  }


  /**
   * Edits the single selected element through AddressesEditDialog. Delete and rename are disabled
   * while the dialog is open and enabled again at the end. The dialog runs inside a DoManager
   * backward batch. An EditOperation is executed only when the address or the name changed, or,
   * for group addresses, the type or function; a cancelled dialog cancels the batch.
   */
  public void editAction()
  {
    if (!actionsView.hasToolbar)
    {
      return;
    }
    actionsFactory.deleteAction.setEnabled(false);
    actionsFactory.renameAction.setEnabled(false);
    Tree tree = viewer.getTree();
    TreeItem[] selection = tree.getSelection();

    // With zero or several selected items nothing is edited and no batch is started, but the
    // actions are still enabled again below.
    if ((selection != null) && (selection.length == 1))
    {
      AddressesElement addressEl = (AddressesElement) selection[0].getData();
      Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
      AddressesEditDialog dialog = new AddressesEditDialog(getShell(), addressEl, allAddresses,
          actionsView.getEIBTypes(), actionsView.getFunctions());

      // Hold old values
      AddressesElement oldAddress = addressEl;
      // oldAddress refers to the same element as addressEl, so the old values are copied into
      // locals now, before the dialog can change the element.
      int oldAdrs = oldAddress.getAddresses();
      String oldFunction = oldAddress.getFunction();
      String oldType = oldAddress.getEIBType();
      String oldName = oldAddress.getName();

      DoManager.getInstance().startBackwardBatch();

      Object open = dialog.open();
      // Any result other than an AddressesElement is treated as cancel.
      if (open instanceof AddressesElement)
      {
        addressEl = (AddressesElement) open;

        Composite editorsComposite = GeneralView.getEditorsComposite();
        try
        {
          // Redraw and layout of the editors area stay off while the edit runs and are restored in
          // the finally block, even when the operation throws.
          editorsComposite.setRedraw(false);
          editorsComposite.setLayoutDeferred(true);

          boolean functionChanges = false;
          int kind = addressEl.getAddressesKind();
          // Type and function changes count only for group addresses. Example: a middle level
          // renamed from Lights to Light yields an EditOperation, while a level whose function
          // text changed but whose address and name did not yields none.
          if (((kind == AddressesElement.GROUP_ADDRESS) ||
              (kind == AddressesElement.INTERNAL_GROUP_ADDRESS)) &&
              (!oldFunction.equals(addressEl.getFunction()) ||
              !oldType.equals(addressEl.getEIBType())))
          {
            functionChanges = true;
          }

          // If something changed - create edit operation
          if ((oldAdrs != addressEl.getAddresses()) ||
            !oldName.equals(addressEl.getName()) || functionChanges)
          {
            EditOperation operation = new EditOperation(
               Messages.getString("GroupAddressesFormPage.editGAOp"), addressEl, oldAdrs, oldName,
               oldFunction, oldType);
            DoManager.getInstance().execute(operation);
          }
        }
        finally
        {
          editorsComposite.setLayoutDeferred(false);
          editorsComposite.setRedraw(true);
        }

        // The viewer may already be disposed when the dialog closes, so it is only updated while
        // its tree is alive.
        if ((viewer != null) && !viewer.getTree().isDisposed())
        {
          viewer.update(addressEl, null);
          viewer.refresh(true);
        }
      }
      else
      {
        DoManager.getInstance().cancelBackwardBatch();
      }
      // stopBackwardBatch runs after both a completed and a cancelled dialog.
      DoManager.getInstance().stopBackwardBatch();
    }
    actionsFactory.deleteAction.setEnabled(true);
    actionsFactory.renameAction.setEnabled(true);
    resizeAll();
  }


   public void deleteAction()
   {
      // Deletes the selected elements as one undoable DeleteOperation inside a backward batch;
      // without a toolbar nothing happens.
      if (!actionsView.hasToolbar)
      {
         return;
      }

      // Do not refresh in changeAddressModel method - it is necessary not to stop delete action execution
      addressTab.setDoRefresh(true);
      // DeleteOperation sets the tab flag back to false on every return path of execute, including
      // cancel and failure.
      DeleteOperation operation = new DeleteOperation(
         Messages.getString("GroupAddressesFormPage.deleteGAOp"), this);
      DoManager.getInstance().startBackwardBatch();
      DoManager.getInstance().execute(operation);
      DoManager.getInstance().stopBackwardBatch();
      resizeAll();
   }


   public void renameAction()
   {
      // Opens an inline text field over the single selected item. The field shows the name only;
      // the address part is kept aside and put back in front of the name whenever the item text is
      // rewritten. For group addresses that part is the last address segment; for levels it is the
      // level number followed by a space. Focus loss and Enter commit the name, and Escape
      // discards it.
      if (!actionsView.hasToolbar)
      {
         return;
      }
      // skip a pending mouse rename that was not confirmed
      if (renameWithMouse && !doRename)
      {
         renameWithMouse = false;
         return;
      }
      renameWithMouse = false;

      Tree tree = viewer.getTree();
      final TreeItem[] selection = tree.getSelection();
      if ((selection != null) && (selection.length == 1))
      {
         final TreeItem item = selection[0];
         Object data = item.getData();
         // disable on project name case
         if (data instanceof AddressesElement)
         {
            final AddressesElement adrsEl = (AddressesElement) data;
            // Imported elements keep their names; renaming them is refused silently.
            if (adrsEl.isImported())
            {
               return;
            }
            int kind = adrsEl.getAddressesKind();

            // For levels the prefix is the level number and a space; for example, 3 gives "3 ".
            int addresses = adrsEl.getAddresses();
            String addrStr = addresses +" ";
            // group address
            if ((kind == AddressesElement.GROUP_ADDRESS) || (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
            {
               String adrsType = adrsEl.getEIBType();

               // No address - not allowed edit
               if ((GroupAddress.getDefaultFunction(adrsType) == null) &&
                   !adrsType.equals(""))
               {
                  return;
               }

               // The displayed prefix is the part after the last slash of the formatted address:
               // 1/2/3 gives 3 in 3-level mode, and 1/234 gives 234 in 2-level mode.
               int addressType = Project.getActiveProject().getGroupAddressType();
               if (addressType == 3)
               {
                  addrStr = KnxUtil.toString(addresses);
               }
               else
               {
                  addrStr = KnxUtil.to2DigitsString(addresses);
               }
               int index = addrStr.lastIndexOf("/");
               addrStr = addrStr.substring(index+1);
            }
            final String addressStr = addrStr;
            final Text text = new CTextField(tree, SWT.BORDER);
            if (tree != null)
            {
               // An open context menu of the tree is hidden before the field appears.
               Menu menu = tree.getMenu();
               if (menu != null)
               {
                  menu.setVisible(false);
               }
            }

            GridData layoutData = new GridData(GridData.FILL_BOTH);
            text.setLayoutData(layoutData);

            final String oldText = adrsEl.getName();
            final String emptyMsg = Messages.getString("GroupAddress.TypeName");
            // The rename goes on only when the registered focused control is the address tree
            // itself. The field is then registered as the focused component with the insert
            // handlers bound to it, and focus returns to the tree when the field closes.
            final Control focusedControl = ActionRegistry.getFocusedControl();
            if (!(focusedControl instanceof TreeUtilities.CTree))
            {
               return;
            }
            ActionRegistry.setFocusedComponent(text);
            ActionRegistry.registerAction(text, actionsFactory.insertLayerAction, IInsertLayerAction.class);
            ActionRegistry.registerAction(text, actionsFactory.insertAction, IInsertActionAction.class);
            textX = 0;
            textY = 0;
            textWidth = 0;
            text.setText(oldText);
            text.selectAll();
            text.setFocus();

            // Leaving the field commits it. An empty text restores the old name and shows an
            // error. A new name runs an undoable RenameOperation if the item still exists. The
            // same name only rewrites the item text with its prefix. The field is then disposed
            // and focus handed back.
            text.addFocusListener(new FocusAdapter()
            {
               public void focusLost(FocusEvent event)
               {
                  String textStr = text.getText();
                  if (textStr.equals(""))
                  {
                     text.setText(oldText);
                     text.dispose();
                     ActionRegistry.setFocusedComponent(focusedControl);
                     LibraryArea.showErrorDialog(emptyMsg);
                     return;
                  }
                  else
                  {
                     if (!textStr.equals(oldText))
                     {
                    	if (!item.isDisposed()) {
                          RenameOperation operation = new RenameOperation(Messages.getString("GroupAddressesFormPage.renameGAOp"), model, 
                             item, oldText, textStr, addressStr);
                          DoManager.getInstance().execute(operation);
                    	}
                     }
                     else
                     {
                    	// The item may already be disposed here
                    	if (!item.isDisposed()) {
                          item.setText(addressStr + " " + textStr);
                    	}
                     }
                  }
                  text.dispose();
                  if (!focusedControl.isDisposed())
                  {
                    ActionRegistry.setFocusedComponent(focusedControl);
                  }
                  resizeAll();
               }
            });
            // Enter commits like focus loss and then also renames the element in the model
            // directly; Escape only closes the field and leaves the name unchanged.
            text.addKeyListener(new KeyAdapter()
            {
               public void keyPressed(KeyEvent event)
               {
                  switch (event.keyCode) {
                    case SWT.CR:
                       String textStr = text.getText();
                       if (textStr.equals(""))
                       {
                          text.setText(oldText);
                          text.dispose();
                          ActionRegistry.setFocusedComponent(focusedControl);
                          LibraryArea.showErrorDialog(emptyMsg);
                          return;
                       }
                       else
                       {
                          if (!textStr.equals(oldText))
                          {
                            if (!item.isDisposed()) {
                              RenameOperation operation = new RenameOperation(Messages.getString("GroupAddressesFormPage.renameGAOp"), model, 
                                 item, oldText, textStr, addressStr);
                              DoManager.getInstance().execute(operation);
                            }
                          }
                          else
                          {
                             item.setText(addressStr + " " + textStr);
                          }

                          // The model is told of the name even when it did not change.
                          model.renameAddressElement(adrsEl, textStr);
                          resizeAll();
                          if (!focusedControl.isDisposed())
                          {
                            ActionRegistry.setFocusedComponent(focusedControl);
                          }
                       }
                       // falls through to close the editor
                    case SWT.ESC:
                       text.dispose();
                       ActionRegistry.setFocusedComponent(focusedControl);
                       break;
                 }
               }
            });
            text.addControlListener(this);
            // The field is attached to the item only after its listeners are in place.
            editor.setEditor(text, item);
            // The field was just filled with the old name and no input has been read yet. This
            // check therefore rejects an element whose current name is empty, and the model rename
            // below receives the current name. The viewer is refreshed only when the model reports
            // a rename.
            String textStr = text.getText();
            if (textStr.equals(""))
            {
               text.setText(oldText);
               text.dispose();
               ActionRegistry.setFocusedComponent(focusedControl);
               LibraryArea.showErrorDialog(emptyMsg);
               return;
            }
            boolean isRename = model.renameAddressElement(adrsEl, textStr);
            viewer.update(model.getAddressesElement(), null);
            if (isRename)
            {
               viewer.refresh(true);
               resizeAll();
            }
         }
      }
      resizeAll();
   }

   public void insertAction()
   {
      // Asks the tab to create a group address only when the selection is a level that directly
      // holds group addresses: a middle level in 3-level mode or a main level in 2-level mode.
      // Example: in a 3-level project, a selected main level does nothing.
      TreeItem[] selection = viewer.getTree().getSelection();
      if ((selection != null) && (selection.length == 1))
      {
         final TreeItem item = selection[0];
         Object data = item.getData();
         if (data instanceof AddressesElement)
         {
            AddressesElement adrs = (AddressesElement) data;
            int kind = adrs.getAddressesKind();
            int groupType = Project.getActiveProject().getGroupAddressType();
            // middle level in 3-level mode, main level in 2-level mode
            if (((groupType == 3) &&
                ((kind == AddressesElement.GROUP_MIDDLE_LEVEL) ||
                (kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))) ||
                ((groupType == 2) &&
                ((kind == AddressesElement.GROUP_MAIN_LEVEL) ||
                (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL))))
            {
               addressTab.createNewAddress();
            }
         }
      }
   }

   public void releaseAction(boolean isReleaseOp)
   {
      // Sets the released flag, and only on pages without a toolbar. A selected group address is
      // flagged itself; a selected level flags each group address its getChildrenAddresses
      // returns. Each flagged element is refreshed in the viewer.
      if (!actionsView.hasToolbar)
      {
         Tree tree = viewer.getTree();
         TreeItem[] selection = tree.getSelection();
         if (selection != null)
         {
            for (int i = 0; i < selection.length; i++)
            {
               AddressesElement addressEl = (AddressesElement) selection[i].getData();
               int kind = addressEl.getAddressesKind();

               // if not group address
               if ((kind != AddressesElement.GROUP_ADDRESS) &&
                  (kind != AddressesElement.INTERNAL_GROUP_ADDRESS))
               {

                  Vector<AddressesElement> children = addressEl.getChildrenAddresses();
                  Iterator<AddressesElement> iterator = children.iterator();
                  while (iterator.hasNext())
                  {
                     AddressesElement addressesElement = iterator.next();
                     addressesElement.setReleased(isReleaseOp);
                     viewer.refresh(addressesElement);
                  }
               }
               else
               {
                  addressEl.setReleased(isReleaseOp);
                  viewer.refresh(addressEl);
               }
            }
         }
      }
   }


   /**
    * Imports group addresses.
    *
    * @param importGA The vector of imported group addresses.
    * @param showDialogMessage The panels to be added.
    *
    * @return The vector of added panels.
    */
   public Vector<IPanel> setImportGroupAddresses(Vector<AddressesElement> importGA,
      Vector<PanelElement> showDialogMessage)
   {
      // Shows a wait cursor during the import. The shell's previous cursor is saved and restored
      // at the end, and each Cursor created here is disposed before it is replaced.
      Shell anyShell = LibraryArea.getAnyShell();
      Cursor shellCursor = anyShell.getCursor();
      Cursor cursor = new Cursor(anyShell.getDisplay(), SWT.CURSOR_WAIT);
      anyShell.setCursor(cursor);

      Vector<IPanel> addPanels = null;
      AddressesElement addressesEl = model.getAddressesElement();
      Vector<AddressesElement> children = addressesEl.getChildren(); // main levels
      Vector<AddressesElement> childrenAddresses = addressesEl.getChildrenAddresses();
      Vector<AddressesElement> importChildrenAddresses = new Vector<AddressesElement>();

      // Lookup tables keyed by numeric address: childrenTable holds existing group addresses,
      // importTable imported group addresses, importGATable the imported top-level elements, and
      // mainGrTable and middleGrTable the existing main and middle levels.
      Hashtable<Integer, AddressesElement> childrenTable = new Hashtable<Integer, AddressesElement>();
      Hashtable<Integer, AddressesElement> importTable = new Hashtable<Integer, AddressesElement>();
      Hashtable<Integer, AddressesElement> importGATable = new Hashtable<Integer, AddressesElement>();
      Hashtable<Integer, AddressesElement> mainGrTable = new Hashtable<Integer, AddressesElement>();
      Hashtable<Integer, AddressesElement> middleGrTable = new Hashtable<Integer, AddressesElement>();
      for (int i = 0; i < children.size(); i++)
      {
         AddressesElement element = children.elementAt(i);
         mainGrTable.put(new Integer(element.getAddresses()), element);
      }

      Vector<AddressesElement> middleAddresses = addressesEl.getMiddleAddresses();
      for (int i = 0; i < middleAddresses.size(); i++)
      {
         AddressesElement element = middleAddresses.elementAt(i);
         middleGrTable.put(new Integer(element.getAddresses()), element);
      }

      // Existing group addresses are indexed. Their GroupAddress gets the element's imported flag,
      // and imported normal group addresses get the kind EIB.
      for (int i = 0; i < childrenAddresses.size(); i++)
      {
         AddressesElement element = childrenAddresses.elementAt(i);
         GroupAddress ga = element.getGroupAddress();
         if (ga != null)
         {
            int kind = element.getAddressesKind();
            ga.setImported(element.isImported());
            Integer key = new Integer(element.getAddresses());
            childrenTable.put(key, element);

            // Imported group addresses get the EIB kind
            if ((kind == AddressesElement.GROUP_ADDRESS) && element.isImported())
            {
               ga.setKind("EIB");
            }
         }
      }

      // importGA holds the imported top-level elements; each one, and each group address below it,
      // is indexed by address.
      for (int i = 0; i < importGA.size(); i++)
      {
         AddressesElement addrsEl = importGA.elementAt(i);
         importGATable.put(new Integer(addrsEl.getAddresses()), addrsEl);
         Vector<AddressesElement> vecChildren = addrsEl.getChildrenAddresses();
         for (AddressesElement el : vecChildren) {
            Integer key = new Integer(el.getAddresses());
            importTable.put(key, el);
         }

         importChildrenAddresses = getChildrenAddresses(addrsEl, importChildrenAddresses);
      }

      // Test for different EIB types
      int gaType = Project.getActiveProject().getGroupAddressType();
      Hashtable<Integer, AddressesElement> deleteChild = new Hashtable<Integer, AddressesElement>();
      StringBuffer deletedGAStr = null;

      // A conflict is an address present both in the project and in the import, with different EIB
      // types. Conflicting existing elements go into deleteChild, and their labels go into a list
      // separated by commas and newlines for the dialog. Labels are always appended; once count
      // has reached 300, a "..." marker is appended after each further label.
      if (importTable.size() != 0)
      {
         Enumeration<Integer> keys = childrenTable.keys();
         int count = 0;
         while (keys.hasMoreElements())
         {
            Integer key = keys.nextElement();
            AddressesElement importEl = importTable.get(key);
            if (importEl != null)
            {
               AddressesElement child = childrenTable.get(key);
               if (!importEl.getEIBType().equals(child.getEIBType()))
               {
                  if (deletedGAStr == null)
                  {
                     deletedGAStr = new StringBuffer("");
                  }
                  else
                  {
                     deletedGAStr.append(",\n");
                  }
                  deletedGAStr.append(GroupAddress.getAsLabel(child.getGroupAddress()));
                  if (count == 300)
                  {
                     deletedGAStr.append("...");
                  }
                  if (count < 300)
                  {
                     count++;
                  }
                  deleteChild.put(key, child);
               }
            }
         }
      }

      // With conflicts, the cursor turns into an arrow for the confirmation. On OK the panels are
      // added and each conflicting element is replaced: its assignments are removed from all
      // objects, it leaves its parent, and the imported element takes its place under the same
      // parent. Declining adds no panels and leaves the conflicting elements in place, and the
      // returned vector is then null.
      if (deletedGAStr != null)
      {
         cursor.dispose();
         cursor = new Cursor(anyShell.getDisplay(), SWT.CURSOR_ARROW);
         anyShell.setCursor(cursor);

         Object confirmationDialog = ScrollableMessageDialog.
            openMessageDialog(LibraryArea.getAnyShell(), LibraryArea.CONFIRM_MSG,
            REMOVE_MESSAGE, "" + deletedGAStr, QUESTION_REMOVE_MESSAGE + QUESTION_REMOVE_MESSAGE_2);

         if (confirmationDialog == ScrollableMessageDialog.OK)
         {
            cursor.dispose();
            cursor = new Cursor(anyShell.getDisplay(), SWT.CURSOR_WAIT);
            anyShell.setCursor(cursor);

            addPanels = PanelsAdder.addPanels(showDialogMessage);
            Enumeration<Integer> keys = deleteChild.keys();
            while (keys.hasMoreElements())
            {
               Integer key = keys.nextElement();
               AddressesElement element = deleteChild.get(key);
               GroupAddress childGA = element.getGroupAddress();
               AddressesElement elParent = element.getParent();

               // Remove references of group address that is deleted
               removeAssignmentGA(childGA);
               element.removeFromParent();

               // Set imported addresses element in place of new
               AddressesElement importEl = importTable.get(key);
               if (importEl != null)
               {
                  importEl.setFireEvent(true);
                  importEl.setParent(elParent);
                  GroupAddress importElGA = importEl.getGroupAddress();
                  String importMainName = importElGA.getMainName();
                  String importMiddleName = importElGA.getMiddleName();
                  // Parent levels take the imported names. In 3-level mode the parent is the
                  // middle level and its parent the main level. In 2-level mode the parent is the
                  // main level, and a middle name change is ignored.
                  if (!importMainName.equals(childGA.getMainName()))
                  {
                     if (gaType == 3)
                     {
                        elParent.getParent().setName(importMainName);
                     }
                     else
                     {
                        elParent.setName(importMainName);
                     }
                  }

                  if (!importMiddleName.equals(childGA.getMiddleName()))
                  {
                     if (gaType == 3)
                     {
                        elParent.setName(importMiddleName);
                     }
                  }
               }
            }
         }
      }
      else
      {
         // No conflict with EIB types - add panels directly
         int size = children.size();
         // Adding panels can create group addresses without confirmation. When the number of main
         // levels changed, the main and middle level tables are refilled so the merge below finds
         // the new levels.
         addPanels = PanelsAdder.addPanels(showDialogMessage);

         // Needed because when panels added group addresses could be added (without confirmation message)
         if (size != addressesEl.getChildren().size())
         {
            for (int i = 0; i < children.size(); i++)
            {
               AddressesElement element = children.elementAt(i);
               mainGrTable.put(new Integer(element.getAddresses()), element);
            }

            middleAddresses = addressesEl.getMiddleAddresses();
            for (int i = 0; i < middleAddresses.size(); i++)
            {
               AddressesElement element = middleAddresses.elementAt(i);
               middleGrTable.put(new Integer(element.getAddresses()), element);
            }
         }
      }

      // When the project had no group addresses, every imported address is treated as new.
      boolean hasOldChild = (childrenTable.size() != 0);
      Enumeration<Integer> keys = importTable.keys();
      // Continue import - add new group addresses
      while (keys.hasMoreElements())
      {
         Integer key = keys.nextElement();
         AddressesElement child = hasOldChild ? childrenTable.get(key) : null;
         AddressesElement importEl = importTable.get(key);
         GroupAddress importElGA = importEl.getGroupAddress();
         String importMainName = importElGA.getMainName();
         String importMiddleName = importElGA.getMiddleName();

         // An existing address with the same EIB type is kept and marked imported. It takes the
         // imported name and the imported main and middle names, which are also written to its
         // parent levels. Existing addresses with another type were handled, or kept, above and
         // are left alone here.
         if (child != null)
         {
            // Mark old addresses that are part of the imported addresses and already exists
            if (importEl.getEIBType().equals(child.getEIBType()))
            {
               child.setImported(true);
               String name = importEl.getName();
               if (!child.getName().equals(name))
               {
                  child.setName(name);
               }
               GroupAddress childGA = child.getGroupAddress();
               if (!importMainName.equals(childGA.getMainName()))
               {
                  childGA.setMainName(importMainName);
                  if (gaType == 3)
                  {
                     child.getParent().getParent().setName(importMainName);
                  }
                  else
                  {
                     child.getParent().setName(importMainName);
                  }
               }

               if (!importMiddleName.equals(childGA.getMiddleName()))
               {
                  childGA.setMiddleName(importMiddleName);
                  if (gaType == 3)
                  {
                     child.getParent().setName(importMiddleName);
                  }
               }
            }
         }
         else
         {
            int address = importEl.getAddresses();
            importEl.setFireEvent(true);

            if (gaType == 3)
            {
               // A new address is placed by parsing its 3-level text. Example: 2/5/10 gives main 2
               // and middle 5. If main 2 exists but has no middle 5, a middle with address 5 is
               // created under it. If main 2 is missing, both levels are created, and main 2 is
               // added to mainGrTable so later addresses reuse it.
               String addressText = KnxUtil.toString(address);
               int firstIndex = addressText.indexOf('/');
               int secondIndex = addressText.indexOf('/', firstIndex+1);
               Integer mainAddress = new Integer(addressText.substring(0, firstIndex));
               int middleAddress = new Integer(addressText.substring(firstIndex+1, secondIndex));

               // Find main level address element
               AddressesElement element = mainGrTable.get(mainAddress);
               AddressesElement middle = null;
               if (element != null)
               {
                  element.setName(importMainName);
                  Vector<AddressesElement> middleChildren = element.getChildren();
                  for (AddressesElement el : middleChildren) {
                     if (el.getAddresses() == middleAddress) {
                        middle = el;
                        break;
                     }
                  }
                  if (middle == null)
                  {
                     middle = new AddressesElementImpl(element,
                        importMiddleName, AddressesElement.GROUP_MIDDLE_LEVEL);
                     middle.setAddresses(middleAddress);
                  }

                  if (middle != null)
                  {
                     middle.setName(importMiddleName);
                     importEl.setParent(middle);
                     importEl.setImported(true);
                  }
               }
               else
               {
                  element = new AddressesElementImpl(addressesEl, importMainName,
                        AddressesElement.GROUP_MAIN_LEVEL);
                  element.setAddresses(mainAddress.intValue());
                  mainGrTable.put(new Integer(mainAddress.intValue()), element);

                  middle = new AddressesElementImpl(element,
                      importMiddleName, AddressesElement.GROUP_MIDDLE_LEVEL);
                  middle.setAddresses(middleAddress);
                  importEl.setParent(middle);
                  importEl.setImported(true);
               }
            }
            else
            {
               // In 2-level mode only the text before the first slash is read, and the address
               // goes straight under that main level, which is created when missing.
               String addressText = KnxUtil.toString(address);
               int firstIndex = addressText.indexOf('/');
               Integer mainAddress = new Integer(addressText.substring(0, firstIndex));

               // Find main level address element
               AddressesElement element = mainGrTable.get(mainAddress);
               if (element == null)
               {
                  element = new AddressesElementImpl(addressesEl, importMainName,
                        AddressesElement.GROUP_MAIN_LEVEL);
                  element.setAddresses(mainAddress.intValue());
                  mainGrTable.put(new Integer(mainAddress.intValue()), element);
               }
               importEl.setParent(element);
               importEl.setImported(true);
            }
         }
      }

      // Add imported addresses to the model
      Enumeration<Integer> importGAKeys = importGATable.keys();
      // Imported top-level elements are merged. One with an unknown address is attached to the
      // project root. One matching an existing main level that holds no group addresses renames
      // that level, renames existing middle levels with the same address, and moves the other
      // imported middle levels under it. A matching main level that holds group addresses is left
      // as it is.
      while (importGAKeys.hasMoreElements())
      {
         Integer groupKey = importGAKeys.nextElement();
         AddressesElement element = importGATable.get(groupKey);
         AddressesElement oldElement = mainGrTable.get(groupKey);
         if (oldElement == null)
         {
            element.setParent(addressesEl);
         }
         else
         {
            if (!oldElement.hasChildrenAddresses(oldElement))
            {
               String name = element.getName();
               String oldName = oldElement.getName();
               if (!oldName.equals(name))
               {
                  oldElement.setName(element.getName());
               }
               Vector<AddressesElement> importChildren = element.getChildren();
               Vector<AddressesElement> oldMiddle = oldElement.getChildren();
               if (oldMiddle.size() != 0)
               {
                  Hashtable<Integer, AddressesElement> middleTable = new Hashtable<Integer, AddressesElement>();
                  for (int j = 0; j < oldMiddle.size(); j++)
                  {
                     AddressesElement middleElement = oldMiddle.elementAt(j);
                     if (middleElement.getAddressesKind() == AddressesElement.GROUP_MIDDLE_LEVEL)
                     {
                        Integer key = new Integer(middleElement.getAddresses());
                        middleTable.put(key, middleElement);
                     }
                  }

                  for (int j = 0; j < importChildren.size(); j++)
                  {
                     AddressesElement importEl = importChildren.elementAt(j);
                     String importName = importEl.getName();
                     int kind = importEl.getAddressesKind();
                     // GROUP_ADDRESS children are skipped. Middle levels with a known address
                     // only take the imported name; unknown ones move under the existing main.
                     if (kind != AddressesElement.GROUP_ADDRESS)
                     {
                        AddressesElement oldMiddleEl = middleTable.get(new Integer(importEl.getAddresses()));
                        if (oldMiddleEl != null)
                        {
                           String oldMiddleName = oldMiddleEl.getName();
                           if (!importName.equals(oldMiddleName))
                           {
                              oldMiddleEl.setName(importName);
                           }
                        }
                        else
                        {
                           importEl.setParent(oldElement);
                        }
                     }
                  }
               }
               else
               {
                  for (int j = 0; j < importChildren.size(); j++)
                  {
                     AddressesElement importEl = importChildren.elementAt(j);
                     int kind = importEl.getAddressesKind();
                     if (kind != AddressesElement.GROUP_ADDRESS)
                     {
                        importEl.setParent(oldElement);
                     }
                  }
               }
            }
         }
      }

      Project project = Project.getActiveProject();

      // Remove rest old addresses elements
      project.removeNotInternalGAs();

      // Register all current group addresses in the project again
      // (some addresses may have been added by importing panels)
      Vector<AddressesElement> childrenAddrs = addressesEl.getChildrenAddresses();

      for (int i = 0; i < childrenAddrs.size(); i++)
      {
         AddressesElement elementAt = childrenAddrs.elementAt(i);

         int addresses = elementAt.getAddresses();
         Integer intAdrs = new Integer(addresses);
         project.addGroupAddress(intAdrs, elementAt.getGroupAddress());
      }

      model.setAddressesElement(addressesEl);
      addressTab.setAllAddresses(childrenAddrs);
      project.cleanCreatedGroupAddresses();
      project.setDirty(true);

      cursor.dispose();
      anyShell.setCursor(shellCursor);

      // The model and the tab are updated before refreshActions, which converts the tree if its
      // level structure no longer matches the project and then recomputes the used states.
      refreshActions();
      resizeAll();
      return addPanels;
   }


   /**
    * Removes assignment group addresses from designated group address.
    *
    * @param ga The group address which have to be removed from assigments.
    */
   private void removeAssignmentGA(GroupAddress ga)
   {
      if (ga != null)
      {
         ArrayList<IObject> assignments = ga.getAssignments();
         int oldSize = assignments.size();
         // Remove the last assignment until the list is empty or stops shrinking
         do
         {
            if (assignments.size() <= 0)
            {
               return;
            }
            // Example: with 3 assignments the passes shrink the list to 2, 1 and 0, and the next
            // pass returns at the size check; if one pass leaves the size unchanged, the while
            // condition ends the loop.
            int i = assignments.size() - 1;
            oldSize = assignments.size();
            IObject object = assignments.get(i);

            removeGAFrom(object, ga);

            if (object instanceof RemoveAssignmentsHelper)
            {
               ((RemoveAssignmentsHelper) object).removeGroupAddress(ga);
            }
         }
         while (oldSize != assignments.size());
      }
   }


   /**
    * Removes group address from IObjects descriptors.
    *
    * @param object The object to remove group address from.
    * @param ga The group address which have to be removed.
    */
   private void removeGAFrom(IObject object, GroupAddress ga)
   {
      // Panels keep their data points in editor subgroups, and other objects keep them in the
      // group itself. In every case, including objects without descriptors, the children are
      // searched as well.
      PropertyDescriptorGroup propDescriptors = object.getPropertyDescriptors();
      if (propDescriptors != null)
      {
         List<DataPointDescriptor> dps = null;
         if (object instanceof IPanel)
         {
            List<PropertyDescriptorGroup> editorSubGroups = propDescriptors.getEditorSubGroups();
            for (int k = 0; k < editorSubGroups.size(); k++)
            {
               dps = editorSubGroups.get(k).getDps();
               removeGAFromIObject(dps, object, ga);
            }
            findAllGAInObject(object, ga);
         }
         else
         {
            dps = propDescriptors.getDps();
            removeGAFromIObject(dps, object, ga);
            findAllGAInObject(object, ga);
         }
      }
      else
      {
         findAllGAInObject(object, ga);
      }
   }


   /**
    * Removes group address from IObject specified object.
    *
    * @param dps The descriptors of specified IObject.
    * @param changedObject The object to remove group address from.
    * @param ga The group address which have to be removed.
    */
   private void removeGAFromIObject(List<DataPointDescriptor> dps, IObject changedObject, GroupAddress ga)
   {
      if (dps != null)
      {
         // Each descriptor's address list is scanned from the end, so removing index j does not
         // shift entries not yet visited. Matching is by identity. Example: [A, B, A] with address
         // A removes index 2, then index 0.
         for (int i = 0; i < dps.size(); i++)
         {
            DataPointDescriptor descriptor = dps.get(i);
            List<GroupAddress> addresses = descriptor.getAddresses(changedObject);
            if (addresses != null)
            {
               for (int j = addresses.size() - 1; j >= 0; j--)
               {
                  if (ga == addresses.get(j))
                  {
                     descriptor.remove(changedObject, j);
                  }
               }
            }
         }
      }
   }


   /**
    * Finds all group addresses in object and in object's children.
    *
    * @param changedObject The object to start search of group addresses for deletion.
    * @param ga The group address which have to be removed.
    */
   private void findAllGAInObject(IObject changedObject, GroupAddress ga)
   {
      // A child with descriptors has its data points cleaned but is not searched further; only
      // children without descriptors are descended into.
      Vector<IObject> children = changedObject.getChildren();
      if ((children != null) && (children.size() != 0))
      {
         for (int i = 0; i < children.size(); i++)
         {
            IObject element = children.elementAt(i);
            PropertyDescriptorGroup propertyDescriptors = element.getPropertyDescriptors();
            if (propertyDescriptors != null)
            {
               removeGAFromIObject(propertyDescriptors.getDps(), element, ga);
            }
            else
            {
               findAllGAInObject(element, ga);
            }
         }
      }
   }


   /**
    * Returns the root element of the addresses model.
    */
   public AddressesElement getAllGroupAddresses()
   {
      // Reads the root from the viewer input of the page registered under this page's key; returns
      // null when no page is registered.
      GroupAddressesFormPage groupPage = groupTable.get(hashCode() + getTitle());
      if (groupPage != null)
      {
         AddressesModel model = (AddressesModel) groupPage.viewer.getInput();
         return model.getAddressesElement();
      }

      return null;
   }


   /**
    * Returns all group address elements below the received element.
    */
   public Vector<AddressesElement> getChildrenAddresses(AddressesElement el)
   {
      // Starts one level down: each direct child is handed to the helper, which scans that child's
      // children. Group addresses that are direct children of el are therefore not collected. For
      // the model root, the main levels are skipped and every group address below them is found.
      Vector<AddressesElement> result = new Vector<AddressesElement>();
      Vector<AddressesElement> children = el.getChildren();
      for (int i = 0; i < children.size(); i++)
      {
         AddressesElement child = children.elementAt(i);
         getChildrenAddresses(child, result);
      }
      return result;
   }


   /**
    * Collects group addresses, normal and internal, below el depth first, descending through every
    * level, and appends them to result.
    */
   private Vector<AddressesElement> getChildrenAddresses(AddressesElement el,
      Vector<AddressesElement> result)
   {
      // Returns the vector it received, with the group addresses appended in child order.
      Vector<AddressesElement> tmpChildren = el.getChildren();

      for (int i = 0; i < tmpChildren.size(); i++)
      {
         AddressesElement child = tmpChildren.elementAt(i);
         int kind = child.getAddressesKind();
         if ((kind != AddressesElement.GROUP_ADDRESS) &&
             (kind != AddressesElement.INTERNAL_GROUP_ADDRESS))
         {
            result = getChildrenAddresses(child, result);
         }
         else
         {
            result.addElement(child);
         }
      }
      return result;
   }


   /**
    * Copies addresses element to the paste bin.
    */
   public void copyAction()
   {
      // The same vector is handed to ActionRegistry twice: first empty, which fires the paste
      // update, and again once it is filled with the selected elements, which copyEl also keeps. A
      // null selection leaves the paste object null.
      Tree tree = viewer.getTree();
      TreeItem[] selection = tree.getSelection();
      Vector<AddressesElement> copyVec = null;
      if (selection != null)
      {
         if (copyVec == null)
         {
            copyVec = new Vector<AddressesElement>(1);
         }

         // Needs to fire event (to execute paste action update handler)
         ActionRegistry.setPasteObject(copyVec, true);

         copyEl = new AddressesElement[selection.length];
         for (int i = 0; i < selection.length; i++)
         {
            AddressesElement addressEl = (AddressesElement) selection[i].getData();
            copyEl[i] = addressEl;
            copyVec.addElement(addressEl);
         }
      }

      ActionRegistry.setPasteObject(copyVec, true);
   }

   /**
    * Pastes addresses element from paste bin to currently selected address in the tree.
    */
   public void pasteAction()
   {
      // The operation takes its source elements from canPasteAddress when it is created, so the
      // paste content is fixed before execute runs.
      PasteOperation operation = new PasteOperation(
         Messages.getString("GroupAddressesFormPage.pasteGAOp"), this);
      DoManager.getInstance().execute(operation);

   }

   public void pasteLayerAction()
   {

   }

   /**
    * Checks if there is object in the paste bin for pasting.
    *
    * @return copied objects from paste bin.
    */
   public AddressesElement[] canPasteAddress()
   {
      // Clears copyEl, then collects the AddressesElement entries of the registry's paste vector,
      // in order, into an array. Other objects are ignored, and null is returned when none are
      // found.
      Vector<Object> pasteObject = ActionRegistry.getPasteObject();
      copyEl = null;

      if (pasteObject != null)
      {
         Vector<AddressesElement> pasteVec = null;
         for(Object pasteObj : pasteObject){
            if (pasteObj instanceof AddressesElement)
            {
               AddressesElement adrsEl = (AddressesElement) pasteObj;
               if (pasteVec == null)
               {
                  pasteVec = new Vector<AddressesElement>(1);
               }
               pasteVec.addElement(adrsEl);
            }
         }

         if ((pasteVec != null) && (pasteVec.size() != 0))
         {
        	 AddressesElement[] res = new AddressesElement[pasteVec.size()];
            return pasteVec.toArray(res);
         }
      }

      if (copyEl != null)
      {
         return copyEl;
      }

      return null;
   }


   private boolean canPasteAllChildren(AddressesElement parent, AddressesElement[] copyAdrsEl)
   {

      // Checks whether the target has room, by comparing its child count plus the number pasted
      // with a limit. The limit is chosen from the first pasted element's kind and the address
      // type. An empty or null paste always fits, and kinds other than levels and addresses are
      // allowed.
      if ((copyAdrsEl == null) || (copyAdrsEl.length == 0))
      {
         return true;
      }

      Project activePrj = Project.getActiveProject();
      int addressType = activePrj.getGroupAddressType();
      int copyKind = copyAdrsEl[0].getAddressesKind();
      int length = copyAdrsEl.length;

      Vector<AddressesElement> children = parent.getChildren();
      children = sortAddresses(children);
      int childrenSize = children.size();

      int newLenght = childrenSize + length;

      // Zero addresses are allowed unless the system property IPP.allowCreateZeroGA is exactly the
      // string false; when the property is unset, the check is off.
      boolean allowZeroGA = !"false".equals(System.getProperty("IPP.allowCreateZeroGA"));
      boolean checkForZeroZeroZero = false;

      // group address
      if ((copyKind == AddressesElement.GROUP_ADDRESS) ||
          (copyKind == AddressesElement.INTERNAL_GROUP_ADDRESS))
      {
         // 2-level group addresses: up to 2048 children, or 2047 when zero addresses are barred
         // and the main level is 0. Example: main 0 with 2040 addresses and 8 pasted gives 2048,
         // which fails only with the property set to false.
         if (addressType == 2)
         {
            // 0/0 == 0
            if (!allowZeroGA)
            {
               checkForZeroZeroZero = (parent.getAddresses() == 0);
            }
            int max = 2047 + ((checkForZeroZeroZero) ? 0 : 1);
            return (newLenght <= max);
         }
         else // if 3 levels address
         {
            // 3-level group addresses: up to 256 in a middle level, or 255 when zero addresses are
            // barred and both middle and main are 0.
            if (!allowZeroGA)
            {
               checkForZeroZeroZero = (parent.getAddresses() == 0) &&
                  (parent.getParent().getAddresses() == 0);
            }
            int max = 255 + ((checkForZeroZeroZero) ? 0 : 1);
            return (newLenght <= max);
         }
      }
      else
      {
         // middle level
         if ((copyKind == AddressesElement.GROUP_MIDDLE_LEVEL) ||
             (copyKind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))
         {
            if (addressType == 2)
            {
               // Can not copy middle level if address type is 2 levels
               return false;
            }
            else
            {
               // Middle levels fit up to 8 per main level. With zero barred and a main 0 that has
               // no middle 0 yet, the paste also fails when the first pasted middle has more than
               // 255 children.
               boolean childrenFreeZero = true;
               if (!allowZeroGA)
               {
                  checkForZeroZeroZero = parent.getAddresses() == 0;
                  if (checkForZeroZeroZero)
                  {
                     boolean isZeroFree = true;
                     Vector<AddressesElement> parentChildren = parent.getChildren();
                     for (AddressesElement parChild : parentChildren) {
                        if (!isZeroFree)
                           continue;
                        int addresses = parChild.getAddresses();
                        if (addresses == 0)
                        {
                           isZeroFree = false;
                           break;
                        }
                     }

                     if (isZeroFree)
                     {
                        AddressesElement el = copyAdrsEl[0];
                        childrenFreeZero = (el.getChildren().size() <= 255);
                     }
                  }
               }

               if (!allowZeroGA && checkForZeroZeroZero && !childrenFreeZero)
               {
                  return false;
               }

               // Copy of middle element
               return (newLenght <= 8);
            }
         }
         else // main level
         {
            if ((copyKind == AddressesElement.GROUP_MAIN_LEVEL) ||
                (copyKind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL))
            {
               if (addressType == 2)
               {
                  // 2-level main levels: up to 2048 in the target, or 2047 when zero is barred and
                  // the target's address is 0.
                  if (!allowZeroGA)
                  {
                     checkForZeroZeroZero = parent.getAddresses() == 0;
                  }
                  int max = 2047 + ((checkForZeroZeroZero) ? 0 : 1);
                  return (newLenght <= max);
               }
               else
               {
            	  // 3-level main levels: up to 256. With zero barred and no main 0 present yet,
            	  // the paste fails when the lowest middle of the first pasted main holds exactly
            	  // 256 children.
            	  boolean canPasteMainZero = true;
                  if (!allowZeroGA)
                  {
                     Vector<AddressesElement> parChildren = parent.getChildren();
                     for (AddressesElement child : parChildren) {
                        if (child.getAddresses() == 0)
                        {
                           canPasteMainZero = false;
                           break;
                        }
                     }

                     if (canPasteMainZero)
                     {
                        AddressesElement firstMainEl = copyAdrsEl[0];
                        Vector<AddressesElement> mainChildren = firstMainEl.getChildren();
                        if (mainChildren.size()>0)
                        {
                        	 mainChildren = sortAddresses(mainChildren);
                           AddressesElement firstMiddleEl = mainChildren.elementAt(0);
                           Vector<AddressesElement> middleChildren = firstMiddleEl.getChildren();

                           if (middleChildren.size() == 256)
                           {
                        	   return false;
                           }
                        }
                     }
                  }

                  int max = 255 + ((checkForZeroZeroZero) ? 0 : 1);
                  return (newLenght <= max);
               }
            }
         }
      }

      return true;
   }


   private AddressesElement copyAddressesElement(AddressesElement parent,
      AddressesElement copyAdrsEl)
   {
      // Copies one element under parent according to its kind. Returns null unless PasteOperation
      // has set addCopyOfInName, when the kind is neither a level nor an address, or when a copy
      // helper fails.
      AddressesElement newElement = null;
      if (addCopyOfInName)
      {
         Project activePrj = Project.getActiveProject();
         int addressType = activePrj.getGroupAddressType();
         int copyKind = copyAdrsEl.getAddressesKind();

         // if copy element is group address
         if ((copyKind == AddressesElement.GROUP_ADDRESS) ||
             (copyKind == AddressesElement.INTERNAL_GROUP_ADDRESS))
         {
            newElement = copyGroupAddress(parent, copyAdrsEl, addressType);

         }
         else
         {
            // copied element is middle address
            if ((copyKind == AddressesElement.GROUP_MIDDLE_LEVEL) ||
                (copyKind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))
            {
               newElement = copyMiddleLevel(parent, copyAdrsEl, addressType);
            }
            else
            {
               // if copied element is main address
               if ((copyKind == AddressesElement.GROUP_MAIN_LEVEL) ||
                   (copyKind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL))
               {
                  newElement = copyMainLevel(parent, copyAdrsEl, addressType);
               }
            }
         }
      }

      return newElement;
   }


   private AddressesElement copyAdrsElement(AddressesElement parent, AddressesElement copyAdrsEl,
      int addressType)
   {
      return copyAdrsElement(parent, copyAdrsEl, addressType, false);
   }


   private AddressesElement copyAdrsElement(AddressesElement parent, AddressesElement copyAdrsEl,
      int addressType, boolean useOldEndAddress)
   {
      // Creates the copy with a free address found in parent by the model, or returns null when
      // the model reports -1. Name, EIB type and function are copied, the imported flag is
      // cleared, and remakeAddressKind adapts the kind to the parent. The copy is marked unused
      // and added to the model's unused table.
      int freeAddress = model.getFreeAddressesInElement(parent, addressTab.getAllAddresses(), getType());
      if (freeAddress != -1)
      {
         int kind = copyAdrsEl.getAddressesKind();
         AddressesElement newElement = new AddressesElementImpl(
               parent, copyAdrsEl.getName(), remakeAddressKind(parent, kind));

         newElement.setEIBType(copyAdrsEl.getEIBType());
         newElement.setFunction(copyAdrsEl.getFunction());
         newElement.setImported(false);

         int address = copyAdrsEl.getAddresses();
         String adrsStr = "";

         // For group addresses build the full address from the parent levels
         if ((kind == AddressesElement.GROUP_ADDRESS) ||
             (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
         {
        	boolean allowZeroGA = !"false".equals(System.getProperty("IPP.allowCreateZeroGA"));
            String lastAdrs = "";
            // Example in 3-level mode: copying 1/2/7 into middle 4 of main 3 gives 3/4/7 when the
            // old end is kept, and otherwise 3/4/ followed by the free address. Under main 0 and
            // middle 0 with zero barred, the free address is used even when the old end was asked
            // for. Levels always take the free address.
            if (addressType == 3)
            {
               String copyAdrs = KnxUtil.toString(address);
               int index = copyAdrs.lastIndexOf('/');
               copyAdrs = copyAdrs.substring(index+1);

               lastAdrs = "" + (useOldEndAddress ? copyAdrs : Integer.valueOf(freeAddress));
               if (!allowZeroGA && (parent.getParent().getAddresses() == 0) && (parent.getAddresses() == 0) && useOldEndAddress)
               {
                   lastAdrs = "" + freeAddress;
               }
               adrsStr = parent.getParent().getAddresses() + "/" + parent.getAddresses() + "/" + lastAdrs;
               freeAddress = KnxUtil.toAddress(adrsStr);
            }
            else
            {
               String copyAdrs = KnxUtil.to2DigitsString(address);
               int index = copyAdrs.lastIndexOf('/');
               copyAdrs = copyAdrs.substring(index+1);

               lastAdrs = "" + (useOldEndAddress ? copyAdrs : Integer.valueOf(freeAddress));
               if (!allowZeroGA && (parent.getAddresses() == 0) && useOldEndAddress)
               {
            	   lastAdrs = "" + freeAddress;
               }
               adrsStr = parent.getAddresses() + "/" + lastAdrs;
               freeAddress = KnxUtil.toAddress2Digits(adrsStr);
            }
         }

         newElement.setAddresses(freeAddress);
         newElement.setUsed(false);

         model.addToUnused(newElement, newElement.getParent());

         return newElement;
      }

      return null;
   }


   private int remakeAddressKind(AddressesElement parent, int kind)
   {
      // Chooses the kind a copy takes under parent: under normal levels internal kinds become
      // normal, and under internal levels normal kinds become internal. Example:
      // INTERNAL_GROUP_ADDRESS under GROUP_MIDDLE_LEVEL becomes GROUP_ADDRESS. A parent of
      // GROUP_ADDRESS or INTERNAL_GROUP_ADDRESS kind only maps main-level kinds, the former by
      // page type. Combinations not listed give -1.
      int res = -1;
      int parKind = parent.getAddressesKind();
      switch (parKind) {
         // if group address
         case AddressesElement.GROUP_ADDRESS:
            if (kind == AddressesElement.GROUP_MAIN_LEVEL)
            {
               res = (type == GROUP_ADDRESS_TYPE) ? kind : AddressesElement.INTERNAL_GROUP_MAIN_LEVEL;
            }
            else
            {
               if (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL)
               {
                  res = (type == GROUP_ADDRESS_TYPE) ? AddressesElement.GROUP_MAIN_LEVEL : kind;
               }
            }
            break;


         // if main address
         case AddressesElement.GROUP_MAIN_LEVEL:
            switch (kind) {
               case AddressesElement.GROUP_ADDRESS:
               case AddressesElement.GROUP_MIDDLE_LEVEL:
                  res = kind;
                  break;

               case AddressesElement.INTERNAL_GROUP_ADDRESS:
                  res = AddressesElement.GROUP_ADDRESS;
                  break;

               case AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL:
                  res = AddressesElement.GROUP_MIDDLE_LEVEL;
                  break;

               default:
                  break;
            }
            break;


         // if middle address element
         case AddressesElement.GROUP_MIDDLE_LEVEL:
            if (kind == AddressesElement.GROUP_ADDRESS)
            {
               res = kind;
            }
            else
            {
               if (kind == AddressesElement.INTERNAL_GROUP_ADDRESS)
               {
                  res = AddressesElement.GROUP_ADDRESS;
               }
            }
            break;


         // if internal group address
         case AddressesElement.INTERNAL_GROUP_ADDRESS:
            if (kind == AddressesElement.GROUP_MAIN_LEVEL)
            {
               res = AddressesElement.INTERNAL_GROUP_MAIN_LEVEL;
            }
            else
            {
               if (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL)
               {
                  res = kind;
               }
            }
            break;


         // if internal main address
         case AddressesElement.INTERNAL_GROUP_MAIN_LEVEL:
            switch (kind) {
               case AddressesElement.GROUP_ADDRESS:
                  res = AddressesElement.INTERNAL_GROUP_ADDRESS;
                  break;

               case AddressesElement.GROUP_MIDDLE_LEVEL:
                  res = AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL;
                  break;

               case AddressesElement.INTERNAL_GROUP_ADDRESS:
               case AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL:
                  res = kind;
                  break;

               default:
                  break;
            }
            break;


         // if internal middle address
         case AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL:
            if (kind == AddressesElement.GROUP_ADDRESS)
            {
               res = AddressesElement.INTERNAL_GROUP_ADDRESS;
            }
            else
            {
               if (kind == AddressesElement.INTERNAL_GROUP_ADDRESS)
               {
                  res = kind;
               }
            }
            break;

         default:
            break;
      }

      return res;
   }

   private AddressesElement copyGroupAddress(AddressesElement parent, AddressesElement copyEl,
      int addressType)
   {
      // Group addresses are pasted into a middle level in 3-level mode or a main level in 2-level
      // mode. A group address parent, or a main level in 3-level mode, shows a cannot-paste error,
      // and a missing free address shows an address error. Each error returns null, which makes
      // PasteOperation cancel.
      AddressesElement newElement = null;
      int parentKind = parent.getAddressesKind();
      // if parent is group address
      if ((parentKind == AddressesElement.GROUP_ADDRESS) ||
          (parentKind == AddressesElement.INTERNAL_GROUP_ADDRESS))
      {
         String msg = Messages.format("GroupAddress.CannotPasteElement",
            new String[]{parent.getName().trim()});
         MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
         return null;
      }
      else
      {
         // if parent is middle address in 3 levels mode
         if (((parentKind == AddressesElement.GROUP_MIDDLE_LEVEL) ||
             (parentKind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL)) &&
             (addressType == 3))
         {
            newElement = copyAdrsElement(parent, copyEl, addressType);
            if (newElement == null)
            {
               String msg = Messages.format("GroupAddress.NotCorrectAddressInParent",
                  new String[]{parent.getName().trim()});
               MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
               return null;
            }
         }
         else
         {
            // if parent is main address
            if ((parentKind == AddressesElement.GROUP_MAIN_LEVEL) ||
                (parentKind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL))
            {
               if (addressType == 3)
               {
                  String msg = Messages.format("GroupAddress.CannotPasteElement",
                     new String[]{parent.getName().trim()});
                  MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);

                  return null;
               }
               else
               {
                  newElement = copyAdrsElement(parent, copyEl, addressType);
                  if (newElement == null)
                  {
                     String msg = Messages.format("GroupAddress.NotCorrectAddressInParent",
                        new String[]{parent.getName().trim()});
                     MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
                     return null;
                  }
               }
            }
         }
      }
      return newElement;
   }

   private AddressesElement copyMiddleLevel(AddressesElement parent, AddressesElement copyEl,
      int addressType)
   {
      // Middle levels are pasted only into a main level in 3-level mode. The copy gets a free
      // middle address, and its group addresses are copied in ascending order, keeping their last
      // address part; any failure shows an error and returns null.
      AddressesElement newElement = null;
      int parentKind = parent.getAddressesKind();
      // if parent is group address
      if ((parentKind == AddressesElement.GROUP_ADDRESS) ||
            (parentKind == AddressesElement.INTERNAL_GROUP_ADDRESS))
      {
         String msg = Messages.format("GroupAddress.CannotPasteElement",
            new String[]{parent.getName().trim()});
         MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);

         return null;
      }
      else
      {
         // a middle level can not be pasted into another middle level
         if (((parentKind == AddressesElement.GROUP_MIDDLE_LEVEL) ||
             (parentKind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL)) &&
             (addressType == 3))
         {
            String msg = Messages.format("GroupAddress.CannotPasteElement",
               new String[]{parent.getName().trim()});
            MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
            return null;
         }
         else
         {
            // if parent is main address
            if ((parentKind == AddressesElement.GROUP_MAIN_LEVEL) ||
                (parentKind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL))
            {
               if (addressType != 3)
               {
                  String msg = Messages.format("GroupAddress.CannotPasteElement",
                     new String[]{parent.getName().trim()});
                  MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
                  return null;
               }
               else
               {
                  newElement = copyAdrsElement(parent, copyEl, addressType);
                  if (newElement == null)
                  {
                     String msg = Messages.format("GroupAddress.NotCorrectAddressInParent",
                        new String[]{parent.getName().trim()});
                     MessageDialog.openErrorDialog(
                        LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
                     return null;
                  }

                  Vector<AddressesElement> children = copyEl.getChildren();
                  children = sortAddresses(children);

                  Vector<AddressesElement> copyChildren = new Vector<AddressesElement>();
                  for (int i = 0; i < children.size(); i++)
                  {
                     AddressesElement child = children.elementAt(i);
                     AddressesElement copyChild =
                        copyAdrsElement(newElement, child, addressType, true);
                     if (copyChild == null)
                     {
                        String msg = Messages.format("GroupAddress.NotCorrectAddressInParent",
                           new String[]{newElement.getName().trim()});
                        MessageDialog.openErrorDialog(
                           LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
                        return null;
                     }
                     copyChildren.addElement(copyChild);
                  }

                  newElement.setChildren(copyChildren, true);
               }
            }
         }
      }
      return newElement;
   }

   private AddressesElement[] sortAddressesArray(AddressesElement[] copyEl)
   {
      // Sorts the array in place by address, through a vector, and returns the same array.
      Vector<AddressesElement> children = new Vector<AddressesElement>(copyEl.length);
      for(AddressesElement child : copyEl) {
         children.addElement(child);
      }
      children = sortAddresses(children);
      children.copyInto(copyEl);

      return copyEl;
   }

   private Vector<AddressesElement> sortAddresses(Vector<AddressesElement> children)
   {
      // Stable insertion sort by ascending address: each element goes before the first stored one
      // with a strictly larger address, and otherwise at the end. Example: 5, 2, 5', 1 becomes 1,
      // 2, 5, 5'.
      Vector<AddressesElement> result = new Vector<AddressesElement>(children.size());
      for(AddressesElement child : children) {
         int addresses = child.getAddresses();
         for (int j = 0; j < result.size(); j++)
         {
            AddressesElement tmpEl = result.elementAt(j);
            int tmpAddress = tmpEl.getAddresses();
            if (addresses < tmpAddress)
            {
               result.insertElementAt(child, j);
               break;
            }
            else
            {
               if (j == result.size() - 1)
               {
                  result.addElement(child);
                  break;
               }
            }
         }
         // if result size is 0
         if (result.size() == 0)
         {
            result.addElement(child);
         }
      }
      return result;
   }

   private AddressesElement copyMainLevel(AddressesElement parent, AddressesElement copyEl,
      int addressType)
   {
      // Main levels are pasted only into the project root folder. Children are copied in ascending
      // address order: levels get free addresses, group addresses keep their last address part,
      // and in 3-level mode the addresses of each middle level are copied the same way. The first
      // failure shows an error and returns null.
      AddressesElement newElement = null;
      // It is able to paste main level only in model element
      if (parent instanceof AddressesElementFolder)
      {
         newElement = copyAdrsElement(parent, copyEl, addressType);
         if (newElement == null)
         {
            String msg = Messages.format("GroupAddress.NotCorrectAddressInParent",
               new String[]{parent.getName().trim()});
            MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
            return null;
         }

         // should be sorted
         Vector<AddressesElement> children = copyEl.getChildren();
         children = sortAddresses(children);

         Vector<AddressesElement> copyChildren = new Vector<AddressesElement>();
         for (int i = 0; i < children.size(); i++)
         {
            AddressesElement child = children.elementAt(i);
            AddressesElement copyChild = copyAdrsElement(newElement, child, addressType, true);
            if (copyChild == null)
            {
               String msg = Messages.format("GroupAddress.NotCorrectAddressInParent",
                  new String[]{newElement.getName().trim()});
               MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
               return null;
            }

            if (addressType == 3)
            {
               // should be sorted
               Vector<AddressesElement> midChildren = child.getChildren();
               midChildren = sortAddresses(midChildren);
               Vector<AddressesElement> middleChildren = new Vector<AddressesElement>();
               for (int j = 0; j < midChildren.size(); j++)
               {
                  AddressesElement midChild = midChildren.elementAt(j);
                  AddressesElement copyMidChild = copyAdrsElement(copyChild, midChild, addressType, true);
                  if (copyMidChild == null)
                  {
                     String msg = Messages.format("GroupAddress.NotCorrectAddressInParent",
                        new String[]{copyChild.getName().trim()});
                     MessageDialog.openErrorDialog(
                        LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
                     return null;
                  }
                  middleChildren.addElement(copyMidChild);
               }
               copyChild.setChildren(middleChildren, true);
            }

            copyChildren.addElement(copyChild);
         }

         newElement.setChildren(copyChildren, true);
      }
      else
      {
         String msg = Messages.format("GroupAddress.CannotPasteElement",
            new String[]{parent.getName().trim()});
         MessageDialog.openErrorDialog(LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
         return null;
      }

      return newElement;
   }

   public void setPopupMenu(boolean hasMenu)
   {
      // Records the flag, and attaches the context menu to the tree and the project row when the
      // flag is true and the menu exists; false does not detach a menu already attached.
      showsMenu = hasMenu;
      if ((showsMenu) && (fContextMenu != null))
      {
         if (viewer != null)
         {
            viewer.getTree().setMenu(fContextMenu);
         }
         if (textLabel != null)
         {
            textLabel.setMenu(fContextMenu);
         }
      }
   }


   /**
    * Creates a new main level, or a middle level under the selected main level.
    */
   public void createNewLevel()
   {
      // The operation runs through DoManager so it can be undone; resizeAll then sizes the grown
      // tree.
      NewLevelOperation operation = new NewLevelOperation(
         Messages.getString("GroupAddressesFormPage.createLevelGAOp"), viewer);
      DoManager.getInstance().execute(operation);
      resizeAll();
   }


   /**
    * Creates a new address element under the selected element.
    */
   public AddressesElement createNewAddress(Vector<AddressesElement> allAddresses)
   {
      // Returns the element the operation created, or null when it created none, for example with
      // no free address or with a group address selected.
      NewAddressOperation operation = new NewAddressOperation(
         Messages.getString("GroupAddressesFormPage.createGAOp"), viewer, allAddresses);
      DoManager.getInstance().execute(operation);
      resizeAll();
      return operation.getCreatedAddress();
   }


   public void mouseDoubleClick(MouseEvent e)
   {
      // A double click cancels a pending mouse rename and records the clicked item.
      doRename = false;
      Object source = e.getSource();
      if (source instanceof Tree)
      {
         Tree tree = (Tree)source;
         TreeItem[] selection = tree.getSelection();
         if ((selection != null) && (selection.length == 1))
         {
            mouseClickItem = selection[0];
         }
      }
   }


   public void mouseDown(MouseEvent e)
   {
      // A press on a Label moves focus to it and to its parent and clears the tree selection; a
      // left-button press elsewhere arms the release handling in mouseUp.
      Object source = e.getSource();
      if (source instanceof Label)
      {
         Label label = (Label)source;
         label.setFocus();
         label.getParent().setFocus();
         viewer.getTree().deselectAll();
         return;
      }
      else
      {
         if (e.button == 1) {
            down = true;
         }
      }
   }


   public void mouseUp(MouseEvent e)
   {
      // A release over the project row selects the project. On the tree, only a left-button
      // release that follows a press is handled. A rename starts when a single click lands on the
      // one selected item whose text matches mouseClickItem; otherwise that item becomes
      // mouseClickItem. Example: a first click selects item A, and a later separate click on A
      // starts RenameAddressesThread.
      Object source = e.getSource();
      if (source instanceof Table)
      {
         selectProject();
      }
      else
      {
         if (source instanceof Tree)
         {
            if (e.button == 1)
            {
               if (!down) {
                  return;
               }
               down = false;
            }
            else
            {
               return;
            }

            Tree tree = (Tree)source;
            TreeItem[] selection = tree.getSelection();

            // Rename is performed only if two left button clicks are on the same tree item
            if ((selection != null) && (selection.length == 1))
            {
               TreeItem item = selection[0];
               if ((mouseClickItem == null) || mouseClickItem.isDisposed())
               {
                  mouseClickItem = item;
                  return;
               }
               if (!item.getText().equals(mouseClickItem.getText()))
               {
                  mouseClickItem = item;
                  return;
               }
               if (e.count == 1)
               {
                  // The item under the pointer must be the selected one, so a release beside it
                  // does not rename.
                  TreeItem mouseItem = tree.getItem(new Point(e.x, e.y));
                  if (item.equals(mouseItem))
                  {
                     renameWithMouse = true;
                     doRename = true;
                     RenameAddressesThread renameThread = new RenameAddressesThread(this);
                     renameThread.start();
                  }
               }
            }
         }
      }
   }


   /**
    * Selects the project name item and updates the actions for it.
    */
   private void selectProject()
   {
      // Selects row 0 if needed. New main levels stay allowed while the root has at most 15
      // children, so the 16th can still be created; the actions view's action and edit controls
      // are disabled for the project row.
      if (textLabel.getSelectionCount() == 0)
      {
         textLabel.select(0);
      }
      AddressesElement addressesEl = model.getAddressesElement();
      int size = addressesEl.getChildren().size();
      actionsView.setLevelEnabled(size <= 15);
      actionsFactory.insertLayerAction.setEnabled(size <= 15);
      ActionRegistry.updateEditActions();
      actionsView.setActionEnabled(false);
      actionsView.setEditEnabled(false);
      actionsFactory.updateGlobalActionHandlers();
   }


   private void changeToolbarEnabled(TreeItem item)
   {
      // Sets the toolbar for the selected element; edit is enabled for every kind. A group address
      // gets no level or action control. A main level allows a new level in 3-level mode while it
      // has at most 7 children, and the action control in 2-level mode while it has at most 2047,
      // or 2046 for main 0 with zero barred. A middle level allows the action control in 3-level
      // mode at up to 255 children, or 254 under main 0 and middle 0 with zero barred.
      Object data = item.getData();
      if (data instanceof AddressesElement)
      {
         AddressesElement el = (AddressesElement)data;
         int kind = el.getAddressesKind();

         boolean changeControl = ((previousSelectedEl != null) &&
            (previousSelectedEl.getAddressesKind() == kind));

         if (!changeControl)
         {
            int addressType = Project.getActiveProject().getGroupAddressType();
            int childrenSize = el.getChildren().size();
            actionsView.setEditEnabled(true);
            // group address
            if ((kind == AddressesElement.GROUP_ADDRESS) ||
                (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
            {
               actionsView.setLevelEnabled(false);
               actionsFactory.insertLayerAction.setEnabled(false);
               ActionRegistry.updateEditActions();
               actionsView.setActionEnabled(false);
            }
            // main level
            else if ((kind == AddressesElement.GROUP_MAIN_LEVEL) ||
                    (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL))
            {
               actionsView.setLevelEnabled((addressType == 3) &&
                  (childrenSize <= 7));
               actionsFactory.insertLayerAction.setEnabled((addressType == 3) &&
                  (childrenSize <= 7));
               ActionRegistry.updateEditActions();
               boolean allowZeroGA = !"false".equals(System.getProperty("IPP.allowCreateZeroGA"));
               boolean enabled = addressType != 3 &&
                  childrenSize <= 2047;
               if (!allowZeroGA)
               {
            	   int childrenMaxSize = el.getAddresses() == 0 ? 2046 : 2047;
                  enabled = addressType != 3 &&
                     childrenSize <= childrenMaxSize;
               }
               actionsView.setActionEnabled(enabled);
            }
            // middle level
            else if ((kind == AddressesElement.GROUP_MIDDLE_LEVEL) ||
                     (kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))

            {
               actionsView.setLevelEnabled(false);
               actionsFactory.insertLayerAction.setEnabled(false);
               ActionRegistry.updateEditActions();
               boolean allowZeroGA = !"false".equals(System.getProperty("IPP.allowCreateZeroGA"));
               boolean enabled = addressType == 3 &&
                  childrenSize <= 255;
               if (!allowZeroGA)
               {
            	   int childrenMaxSize = el.getAddresses() == 0 && el.getParent().getAddresses() == 0 ? 254 : 255;
                  enabled = addressType == 3 &&
                     childrenSize <= childrenMaxSize;
               }
               actionsView.setActionEnabled(enabled);
            }
         }
      }
   }


   public void widgetDefaultSelected(SelectionEvent e)
   {
   }


   public void widgetSelected(SelectionEvent e)
   {
      // Keeps the tree and the project row from holding a selection at the same time; a tree
      // selection also updates the toolbar.
      Object source = e.getSource();
      if (source instanceof Tree)
      {
         textLabel.deselectAll();
         toolbarSelection((Tree)source);
      }
      else
      {
         if (source instanceof Table)
         {
            viewer.getTree().deselectAll();
         }
      }
   }


   private void toolbarSelection(Tree tree)
   {
      // Only a single selection gets item-specific toolbar state; an empty or multiple selection
      // disables the whole actions view.
      TreeItem[] selection = tree.getSelection();
      if ((selection != null) && (selection.length == 1))
      {
         changeToolbarEnabled(selection[0]);
      }
      else
      {
         actionsView.setEnabled(false);
      }
   }


   /**
    * Converts the addresses tree between the 2 levels and the 3 levels structure
    * when the project's group address type no longer matches it.
    */
   public void changeAddressModel()
   {
      // A page without a model has nothing to convert.
      if (model == null)
      {
         return;
      }

      GroupAddress ga = null;
      AddressesElement prjElement = model.getAddressesElement();
      Vector<AddressesElement> childrenAddresses = prjElement.getChildrenAddresses();
      Vector<AddressesElement> mainLevels = prjElement.getChildren(); // main levels
      boolean hasMiddle = false;
      if (mainLevels != null)
      {
         for (int i = 0; i < mainLevels.size(); i++)
         {
            AddressesElement element = mainLevels.elementAt(i);
            Vector<AddressesElement> children = element.getChildren();
            if ((children != null) && (children.size() > 0))
            {
               AddressesElement childrenEl = children.elementAt(0);
               int kind = childrenEl.getAddressesKind();
               if (kind == AddressesElement.GROUP_MIDDLE_LEVEL ||
                   kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL)
               {
                  hasMiddle = true;
                  break;
               }
            }
         }
      }

      // The tree counts as 3 levels if any main level's first child is a middle level, normal or
      // internal. It is rebuilt only when that disagrees with the project's address type.
      int addressesType = Project.getActiveProject().getGroupAddressType();
      // change from 3 to 2 levels address model
      if ((addressesType == 2) && hasMiddle)
      {
         // Each group address moves under a main level taken from the text before the first slash
         // of its 2-level form; for example, a text 1/515 puts it under main 1. A main missing
         // from the new list is created with the address's main name and the page's level kind.
         // Parse errors are logged and leave the address where it was.
         Vector<AddressesElement> newChildrenAddresses = new Vector<AddressesElement>();
         for (int i = 0; i < childrenAddresses.size(); i++)
         {
            AddressesElement element = childrenAddresses.elementAt(i);
            if (i == 0)
            {
               ga = element.getGroupAddress();
            }
            int address = element.getAddresses();

            String addressText = KnxUtil.to2DigitsString(address);
            int index = addressText.indexOf('/');
            String mainPart = addressText.substring(0, index);

            try
            {
               int newAddress = Integer.valueOf(mainPart);
               AddressesElement addressesGroup =
                  findAddressesGroup(newChildrenAddresses, newAddress);
               element.setAddresses(address);
               if (addressesGroup == null)
               {
                  String name = MAIN_LEVEL;
                  name = element.getGroupAddress().getMainName();
                  int groupType =
                     (type == GROUP_ADDRESS_TYPE) ? AddressesElement.GROUP_MAIN_LEVEL
                             : AddressesElement.INTERNAL_GROUP_MAIN_LEVEL;
                  addressesGroup = new AddressesElementImpl(
                        null, name, groupType);

                  addressesGroup.setAddresses(newAddress);
                  newChildrenAddresses.addElement(addressesGroup);
               }

               element.setParent(addressesGroup);

            } catch (NumberFormatException nfe)
            {
               Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
                     nfe.getMessage(), null, nfe));
            }
         }

         // Old main levels lose their empty children, such as emptied middle levels, and are kept
         // only when no new main level has their address; the root then gets the new list.
         for (int i = 0; i < mainLevels.size(); i++)
         {
            AddressesElement element = mainLevels.elementAt(i);
            Vector<AddressesElement> children = element.getChildren();
            for (int j = children.size() - 1; j >= 0; j--)
            {
               AddressesElement child = children.elementAt(j);
               if (!child.hasChildren())
               {
                  children.remove(child);
               }
            }
            element.setChildren(children, true);
            if (findAddressesGroup(newChildrenAddresses, element.getAddresses()) == null)
            {
               newChildrenAddresses.addElement(element);
            }
         }

         prjElement.setChildren(newChildrenAddresses, true);
         viewer.update(prjElement, null);
      }
      else
      {
         // change from 2 to 3 levels address model
         if ((addressesType == 3) && !hasMiddle)
         {
            // From 2 to 3 levels, each address's 3-level text gives its main and middle; for
            // example, 2/5/10 gives main 2 and middle 5. Missing levels are created with the
            // address's main and middle names, and the address moves under the middle level.
            Vector<AddressesElement> newChildrenAddresses = new Vector<AddressesElement>();
            for (int i = 0; i < childrenAddresses.size(); i++)
            {
               AddressesElement element = childrenAddresses.elementAt(i);
               if (i == 0)
               {
                  ga = element.getGroupAddress();
               }
               int address = element.getAddresses();
               String addressText = KnxUtil.toString(address);
               int index = addressText.indexOf('/');
               int lastIndex = addressText.lastIndexOf('/');
               String mainSubstring = addressText.substring(0, index);
               String middleSubstring = addressText.substring(index+1, lastIndex);

               try
               {
                  int newAddress = Integer.valueOf(mainSubstring);
                  AddressesElement addressesGroup =
                     findAddressesGroup(newChildrenAddresses, newAddress);
                  element.setAddresses(address);
                  if (addressesGroup == null)
                  {
                     String name = MAIN_LEVEL;
                     name = element.getGroupAddress().getMainName();
                     int groupType = (type == GROUP_ADDRESS_TYPE) ? AddressesElement.GROUP_MAIN_LEVEL
                             : AddressesElement.INTERNAL_GROUP_MAIN_LEVEL;

                     addressesGroup = new AddressesElementImpl(
                           null, name, groupType);

                     addressesGroup.setAddresses(newAddress);
                     newChildrenAddresses.addElement(addressesGroup);
                  }

                  Vector<AddressesElement> middleChildren = addressesGroup.getChildren();
                  int middleAddress = Integer.valueOf(middleSubstring);
                  AddressesElement middleGroup =
                     findAddressesGroup(middleChildren, middleAddress);
                  if (middleGroup == null)
                  {
                     String name = MIDDLE_LEVEL;
                     name = element.getGroupAddress().getMiddleName();
                     int groupType = (type == GROUP_ADDRESS_TYPE) ? AddressesElement.GROUP_MIDDLE_LEVEL
                             : AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL;
                     middleGroup = new AddressesElementImpl(
                           null, name, groupType);

                     middleChildren.addElement(middleGroup);
                  }

                  middleGroup.setParent(addressesGroup);
                  middleGroup.setAddresses(middleAddress);
                  element.setParent(middleGroup);
               } catch (NumberFormatException nfe)
               {
                  Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
                     nfe.getMessage(), null, nfe));
               }
            }

            for (int i = 0; i < mainLevels.size(); i++)
            {
               AddressesElement element = mainLevels.elementAt(i);
               Vector<AddressesElement> children = element.getChildren();
               for (int j = children.size() - 1; j >= 0; j--)
               {
                  AddressesElement child = children.elementAt(j);
                  if (!child.hasChildren())
                  {
                     children.remove(child);
                  }
               }
               element.setChildren(children, true);
               if (findAddressesGroup(newChildrenAddresses, element.getAddresses()) == null)
               {
                  newChildrenAddresses.addElement(element);
               }
            }

            prjElement.setChildren(newChildrenAddresses, true);
            // Empty group address folders of the project are loaded again into the rebuilt tree.
            model.loadEmptyGAFolders(Project.getActiveProject());
            viewer.update(prjElement, null);
         }
      }

      // After a conversion, a name property event is fired on the first group address that was
      // moved.
      if (ga != null)
      {
         ga.firePropertyChangedEvent("name", ga.getName());
      }

      // The selection is cleared and the actions view disabled whether or not a conversion
      // happened.
      viewer.setSelection(null);
      actionsView.setEnabled(false);
   }


   /**
    * Finds the addresses group element with the specified address.
    *
    * @param groups Vector of groups where to find specified address group.
    * @param address Address of the searched address group.
    * @return The addresses group element having specified address if it is found, null if not found.
    */
   private AddressesElement findAddressesGroup(Vector<AddressesElement> groups, int address)
   {
      // Linear search; the first element with the address wins.
      for (int i = 0; i < groups.size(); i++)
      {
         AddressesElement element = groups.elementAt(i);
         int tmpAddress = element.getAddresses();
         if (tmpAddress == address)
         {
            return element;
         }
      }
      return null;
   }


   /**
    * Returns addresses model.
    */
   public AddressesModel getAddressesModel()
   {
      // The viewer's input, which is model once setInput has run.
      return (AddressesModel) viewer.getInput();
   }


   /**
    * Sets addresses model.
    *
    * @param model The model to be set.
    */
   public void setAddressesModel(AddressesModel model)
   {
      // Only pages without a toolbar take an external model. The project row text is refreshed,
      // and then the model is stored and set as input.
      if (!actionsView.hasToolbar)
      {
         TableItem item = textLabel.getItem(0);
         String projectName = Project.getActiveProject().getName();
         item.setText(projectName);
         textLabel.getParent().layout();

         this.model = model;
         viewer.setInput(model);
         viewer.refresh(true);
      }
   }


   /**
    * Refreshes the address model and the used state of all group addresses.
    */
   public void refreshActions()
   {
      // Every refresh starts by converting the tree if its level structure no longer matches the
      // project's address type.
      changeAddressModel();

      if (model != null)
      {
         AddressesElement addressesElement = model.getAddressesElement();
         Vector<AddressesElement> childrenAddresses = addressesElement.getChildrenAddresses();
         if (childrenAddresses != null)
         {
            // Each group address takes the used flag of its GroupAddress; then the model's
            // addToUnused and removeFromUnused are called, in that order.
            for (int i = 0; i < childrenAddresses.size(); i++)
            {
               AddressesElement element = childrenAddresses.elementAt(i);
               boolean used = element.getGroupAddress().isUsed();
               element.setUsed(used);

               model.addToUnused(element, element.getParent());
               model.removeFromUnused(element);
            }
         }
      }

      if ((viewer != null) && !viewer.getTree().isDisposed())
      {
         viewer.refresh();
      }
   }


   /**
    * Refreshes the address model after group addresses were downloaded.
    */
   public void refreshDownloadActions()
   {
      changeAddressModel();

      if (model != null)
      {
         // Group addresses are reloaded into the model, and the tab's list is replaced with the
         // new ones.
         model.loadRefreshGAs(false);
         addressTab.setAllAddresses(model.getAddressesElement().getChildrenAddresses());
      }

      if ((viewer != null) && !viewer.getTree().isDisposed())
      {
         viewer.refresh();
      }
   }


   /**
    * Refreshes the used state of the specified group address.
    */
   public void refreshGroupAddress(GroupAddress address, boolean isUsed, IObject editor)
   {
      changeAddressModel();

      if ((model != null) && (address != null))
      {
         AddressesElement addressesElement = model.getAddressesElement();
         Vector<AddressesElement> childrenAddresses = addressesElement.getChildrenAddresses();

         if (childrenAddresses != null)
         {
            // Every element with the same numeric address is updated, and setUsedFromEditors
            // receives 1 for isUsed and -1 otherwise. If this editor is the only assignment, the
            // used flag takes isUsed when marking, or when unmarking leaves no editor usage.
            // Otherwise the flag is recomputed only while the GroupAddress itself reports unused.
            // Example: the only assigned editor unmarks and one editor use remains, so the element
            // stays used.
            int adrs = address.getAddress();
            for (int i = 0; i < childrenAddresses.size(); i++)
            {
               AddressesElement element = childrenAddresses.elementAt(i);
               GroupAddress groupAddress = element.getGroupAddress();
               if (groupAddress.getAddress() == adrs)
               {
                  element.setUsedFromEditors(isUsed ? 1 : -1);
                  boolean used = groupAddress.isUsed();
                  ArrayList<IObject> assignments = groupAddress.getAssignments();
                  int size = assignments.size();
                  if ((size == 1) && (assignments.get(0) == editor))
                  {
                     if((!isUsed && element.getUsedFromEditorsCount() == 0) || isUsed)
                     {
                        element.setUsed(isUsed);
                        model.removeFromUnused(element);
                        model.addToUnused(element, element.getParent());
                     }
                  }
                  else
                  {
                     if (!used)
                     {
                        element.setUsed(isUsed || (element.getUsedFromEditorsCount() > 0));
                        model.removeFromUnused(element);
                        model.addToUnused(element, element.getParent());
                     }
                  }
               }
            }
         }
      }

      if ((viewer != null) && !viewer.getTree().isDisposed())
      {
         viewer.refresh(true);
      }
   }

   /**
    * Removes the usage from editors for the received group addresses and updates their used state.
    */
   public void removeUsedFromEditors(Vector<GroupAddress> gas)
   {
      changeAddressModel();

      // Nothing happens without a model or with an empty list. Elements are found by numeric
      // address. Each one has its editor usage cleared, its used flag recomputed from the
      // GroupAddress and the remaining editor count, and its entry in the unused table updated.
      // The viewer is not refreshed here.
      if ((model != null) && (gas != null) && (gas.size() != 0))
      {
         AddressesElement addressesElement = model.getAddressesElement();
         Vector<AddressesElement> childrenAddresses = addressesElement.getChildrenAddresses();

         Hashtable<Integer, AddressesElement> addresses = new Hashtable<Integer, AddressesElement>();
         if (childrenAddresses != null)
         {
            for (int i = 0; i < childrenAddresses.size(); i++)
            {
               AddressesElement element = childrenAddresses.elementAt(i);
               addresses.put(new Integer(element.getAddresses()), element);
            }
         }

         for (GroupAddress ga : gas) {
            Integer key = new Integer(ga.getAddress());
            AddressesElement element = addresses.get(key);
            if (element != null)
            {
               element.removeUsedFromEditors();
               element.setUsed(element.getGroupAddress().isUsed() || (element.getUsedFromEditorsCount() != 0));
               model.removeFromUnused(element);
               model.addToUnused(element, element.getParent());
            }
         }

      }
   }


   /**
    * Sets number of usage from editors. The number of usage is set to the group address model of
    * addresses that are in the received hashtable.
    */
   public void setUsedFromEditors(Hashtable<GroupAddress, Integer> table)
   {
      changeAddressModel();

      // Each address in the table has its editor usage cleared and then set to the given count.
      // Other elements are untouched, and neither the used flags nor the viewer are updated here.
      if (model != null)
      {
         AddressesElement addressesElement = model.getAddressesElement();
         Vector<AddressesElement> childrenAddresses = addressesElement.getChildrenAddresses();
         Hashtable<Integer, AddressesElement> addresses = new Hashtable<Integer, AddressesElement>();
         if (childrenAddresses != null)
         {
            for (int i = 0; i < childrenAddresses.size(); i++)
            {
               AddressesElement element = childrenAddresses.elementAt(i);
               addresses.put(new Integer(element.getAddresses()), element);
            }
         }
         Enumeration<GroupAddress> keys = table.keys();
         while (keys.hasMoreElements()) {
           GroupAddress ga = keys.nextElement();
            int count = table.get(ga).intValue();
            Integer key = new Integer(ga.getAddress());
            AddressesElement element = addresses.get(key);
            if (element != null)
            {
               element.removeUsedFromEditors();
               element.setUsedFromEditors(count);
            }
         }
      }
   }


   /**
    * Deletes all unused group addresses from node.
    */
   public void deleteUnusedGAs()
   {
      // Runs through DoManager; execute cancels when the model has no unused addresses.
      DeleteUnusedOperation operation = new DeleteUnusedOperation(
         Messages.getString("GroupAddressesFormPage.deleteUnusedGAOp"), this);
      DoManager.getInstance().execute(operation);
   }


   public void controlMoved(ControlEvent e)
   {
   }

   public void controlResized(ControlEvent e)
   {
   }


   public void addDragListener(DragSourceListener listener)
   {
      // Forwards the listener to every registered drag source.
      for (int i = 0; i < dragSources.size(); i++)
      {
         DragSource dragSource = dragSources.elementAt(i);
         dragSource.addDragListener(listener);
      }
   }


   private String getStringToDrag()
   {
      TreeItem[] selection = viewer.getTree().getSelection();
      if (selection != null)
      {
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < selection.length; i++)
         {
            TreeItem item = selection[i];

            Object data = item.getData();
            if (data instanceof AddressesElement) {
              AddressesElement address = (AddressesElement)data;
              String eibType = address.getEIBType();

              if ((eibType == null) || (eibType.equals("")))
              {
               return null;
              }

              int kind = address.getAddressesKind();
              // group address
              if ((kind == AddressesElement.GROUP_ADDRESS) ||
                  (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
              {
                 String defaultFunction = GroupAddress.defaultFunctions.get(eibType);
                 if (defaultFunction == null)
                 {
                     return null;
                 }

                 int adrsInt = address.getAddresses();
                 int addressType = Project.getActiveProject().getGroupAddressType();
                 String adrsStr = "";
                 if (addressType == 3)
                 {
                    adrsStr = KnxUtil.toString(adrsInt);
                 }
                 else
                 {
                    adrsStr = KnxUtil.to2DigitsString(adrsInt);
                 }

                 if (!adrsStr.equals(""))
                 {
                    adrsStr = adrsStr + " ";
                 }
                 sb.append(adrsStr).append(address.getName()).append("\n");
              }
            }
         }
         int length = sb.length();
         if (length > 0)
         {
            return sb.substring(0, length-1);
         }
      }

      return null;
   }

    public void dragFinished(DragSourceEvent event)
    {
       // Clears the tab's suppress flag once a drag ends.
       addressTab.setDoRefresh(false);
    }

   public void dragSetData(DragSourceEvent event)
   {
      // The text is built again for the data request rather than taken from dragStart.
      event.data = getStringToDrag();
   }

   public void dragStart(DragSourceEvent event)
   {
      // A drag always runs as a copy and is registered with ObjectsRegistry together with its
      // text; null text cancels it.
      String stringToDrag = getStringToDrag();

      if (stringToDrag != null)
      {
         event.detail = DND.DROP_COPY;
         ObjectsRegistry.setCurrentDragSource(stringToDrag, DND.DROP_COPY);
      }
      else
      {
         event.doit = false;
      }
   }

   /**
    * The drop target callbacks do nothing on this page.
    */
   public void dragEnter(DropTargetEvent event)
   {
   }

   public void dragLeave(DropTargetEvent event)
   {
   }

   public void dragOperationChanged(DropTargetEvent event)
   {
   }

   public void dragOver(DropTargetEvent event)
   {
   }

   public void drop(DropTargetEvent event)
   {
   }

   public void dropAccept(DropTargetEvent event)
   {
   }


    public void setDoRefresh(boolean doRefresh)
    {
       // The argument is stored as doNotRefresh, so passing true suppresses the refreshes driven
       // by metadata events.
       doNotRefresh = doRefresh;
    }


   public void iObjectStateChanged(MetaDataEvent evt)
   {
     // Added, removed and refreshed events refresh the tab unless suppressed; a download event
     // always refreshes the tab's download state.
     MetaDataEvent.Type eventType = evt.getType();
     if ((eventType == MetaDataEvent.Type.GA_REMOVED_EVENT) ||
         (eventType == MetaDataEvent.Type.GA_ADDED_EVENT) ||
         (eventType == MetaDataEvent.Type.GA_REFRESHED_EVENT))
     {
        if (!doNotRefresh)
        {
           addressTab.refreshActions();
        }
     }
     else if (eventType == MetaDataEvent.Type.GA_DOWNLOADED_EVENT)
     {
        addressTab.refreshDownloadActions();
     }
   }


   /**
    * Returns true if project name tree item is selected.
    */
   public boolean isProjectNameSelected()
    {
      // False before createMainFields has run or after the row is disposed; true when row 0 is the
      // selected index.
      if ((textLabel != null) && !textLabel.isDisposed())
      {
         return (textLabel.getSelectionIndex() == 0);
      }
      return false;
    }

   /**
    * Creates a new group address under the selected level (undoable).
    */
   private class NewAddressOperation extends AbstractOperation
      implements IDoManagerOperation
   {
      /**
       * parentAddress and newAddrs are filled by execute and used by undo and redo; newAddrs stays
       * null when nothing was created.
       */
      TreeViewer viewer;
      AddressesElement parentAddress = null;
      AddressesElement newAddrs = null;
      Vector<AddressesElement> allAddresses = new Vector<AddressesElement>();

      /**
       * Constructor.
       *
       * @param label The label of the operation
       * @param viewer The viewer to be performed on.
       * @param allAddresses All addresses vector, used to find a free address.
       */
      public NewAddressOperation(String label, TreeViewer viewer, Vector<AddressesElement> allAddresses)
      {
         super(label);
         addContext(DoManager.getDefaultContext());
         this.viewer = viewer;
         this.allAddresses = allAddresses;
      }

      @Override
      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // Reset so getCreatedAddress reports only what this run created.
            newAddrs = null;

            Tree tree = viewer.getTree();
            TreeItem[] selection = tree.getSelection();
            if ((selection == null) || (selection.length == 0))
            {
               // With no tree item selected, a group address is created under the root only when
               // the project row is selected; it gets no computed address, EIB type or function
               // here.
               if (isProjectNameSelected())
               {
                  String name = GROUP_ADDRESS;
                  int newKind = AddressesElement.GROUP_ADDRESS;
                  if (type == INTERNAL_GROUP_ADDRESS_TYPE)
                  {
                     newKind = AddressesElement.INTERNAL_GROUP_ADDRESS;
                     name = INTERNAL_GROUP_ADDRESS;
                  }

                  parentAddress = model.getAddressesElement();
                  newAddrs = new AddressesElementImpl(parentAddress, name, newKind);
                  viewer.refresh();
                  viewer.setSelection(new StructuredSelection(newAddrs));
                  selection = viewer.getTree().getSelection();
                  if (selection.length == 1)
                  {
                     mouseClickItem = selection[0];
                  }
               }
            }
            else if ((selection != null) && (selection.length == 1))
            {
               TreeItem selItem = selection[0];
               Object data = selItem.getData();
               if (data instanceof AddressesElement)
               {
                  AddressesElement adrsEl = (AddressesElement) data;

                  // Only a selected main or middle level gets a new address; a selected group
                  // address does nothing.
                  int kind = adrsEl.getAddressesKind();
                  // main or middle level
                  if ((kind == AddressesElement.GROUP_MAIN_LEVEL) ||
                      (kind == AddressesElement.GROUP_MIDDLE_LEVEL) ||
                      (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL) ||
                      (kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))
                  {
                     String name = GROUP_ADDRESS;
                     int newKind = AddressesElement.GROUP_ADDRESS;
                     if (type == INTERNAL_GROUP_ADDRESS_TYPE)
                     {
                        newKind = AddressesElement.INTERNAL_GROUP_ADDRESS;
                        name = INTERNAL_GROUP_ADDRESS;
                     }

                     if (adrsEl != null)
                     {
                        // Free address in the level, taken from the model; -1 when the level is
                        // full.
                        int freeAddress = model.getFreeAddressesInElement(adrsEl, allAddresses);
                        if (freeAddress != -1)
                        {
                           parentAddress = adrsEl;
                           newAddrs = new AddressesElementImpl(
                                 adrsEl, name, newKind);

                           String func = "";
                           // The EIB type is the first one offered by the actions view, or UINT8
                           // when none is offered; the function is the first one listed for that
                           // type, or empty.
                           String[] types = actionsView.getEIBTypes();
                           String eibType = "";
                           if ((types == null) || (types.length < 1))
                           {
                              eibType = "UINT8";
                           }
                           else
                           {
                              eibType = types[0];
                           }
                           Hashtable<String, Vector<String>> functions = actionsView.getFunctions();
                           Vector<String> vector = functions.get(eibType);
                           if ((vector != null) && (vector.size() >= 1))
                           {
                              func = vector.elementAt(0);
                           }
                           String adrsStr = "";
                           // The full address is rebuilt from the levels. Example: free address 5
                           // in middle 2 of main 1 gives 1/2/5 in 3-level mode; in 2-level mode,
                           // free address 12 in main 1 gives 1/12.
                           int addressType = Project.getActiveProject().getGroupAddressType();
                           if (addressType == 3)
                           {
                              adrsStr = adrsEl.getParent().getAddresses() + "/" + adrsEl.getAddresses() +
                                          "/" + freeAddress;
                              freeAddress = KnxUtil.toAddress(adrsStr);
                           }
                           else
                           {
                              adrsStr = (adrsEl.getAddresses()) + "/"  + freeAddress;
                              freeAddress = KnxUtil.toAddress2Digits(adrsStr);
                           }

                           newAddrs.setAddresses(freeAddress, true, false);
                           newAddrs.setEIBType(eibType);
                           newAddrs.setFunction(func);

                           // The parent item is expanded so the new item can be selected after the
                           // refresh.
                           selItem.setExpanded(true);

                           newAddrs.setFireEvent(true);

                           model.addToUnused(newAddrs, adrsEl);

                           viewer.refresh();

                           viewer.setSelection(new StructuredSelection(newAddrs));
                           selection = viewer.getTree().getSelection();
                           if (selection.length == 1)
                           {
                              mouseClickItem = selection[0];
                           }
                        }
                     }
                  }
               }
            }
            // The toolbar follows whatever selection the tree now holds.
            toolbarSelection(tree);
         }
         catch (Throwable th)
         {
            // Any failure is logged and reported as cancel status.
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }

         resizeAll();
         return Status.OK_STATUS;
      }

      @Override
      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            if (newAddrs != null)
            {
               // Redo attaches the same element to its parent again and registers it with the
               // model's unused table and with the tab's list.
               newAddrs.setParent(parentAddress);
               model.addToUnused(newAddrs, parentAddress);
               addressTab.addAddresses(newAddrs);

               viewer.refresh();
               if (newAddrs != null)
               {
                  TreeItem[] selection = viewer.getTree().getSelection();
                  if (selection.length == 1)
                  {
                     mouseClickItem = selection[0];
                  }
                  toolbarSelection(viewer.getTree());
               }
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }

         resizeAll();
         return Status.OK_STATUS;
      }

      @Override
      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            if (newAddrs != null)
            {
               // Undo removes the address from the project through its GroupAddress, takes it out
               // of the unused table and the tab, and detaches the element.
               GroupAddress ga = newAddrs.getGroupAddress();
               ga.removeAddress();
               model.removeFromUnused(newAddrs, false);
               addressTab.removeAddresses(newAddrs);
               newAddrs.removeFromParent();
               viewer.refresh();
               if (newAddrs != null)
               {
                  TreeItem[] selection = viewer.getTree().getSelection();
                  if (selection.length == 1)
                  {
                     mouseClickItem = selection[0];
                  }
                  toolbarSelection(viewer.getTree());
               }
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }

         resizeAll();
         return Status.OK_STATUS;
      }

      /**
       * No IObject is reported as changed or removed; both queries return null.
       */
      public IObject getChangedIObject()
      {
         return null;
      }

      public List<IObject> getRemovedIObjects()
      {
        return null;
      }


      /**
       * Returns created address.
       */
      public AddressesElement getCreatedAddress()
      {
         return newAddrs;
      }

      @Override
      public String toString()
      {
         // Text shown for the operation: the element's type, its path and the create label, each
         // in brackets; empty when nothing was created.
         String result = "";
         if (newAddrs != null)
         {
            String opString = Messages.getString("Operation.create");
            result += getTypeAsString(newAddrs.getAddressesKind()) + "[" + newAddrs.getAddressPath() + "][" + opString + "]";
         }
         return result;
      }
   }

   /**
    * Creates a new main or middle level (undoable).
    */
   private class NewLevelOperation extends AbstractOperation
      implements IDoManagerOperation
   {
      TreeViewer viewer;
      /**
       * Parent and created level, filled by execute for undo and redo.
       */
      AddressesElement parentOfLevel = null;
      AddressesElement newLevel = null;

      /**
       * Constructor.
       */
      public NewLevelOperation(String label, TreeViewer viewer)
      {
         super(label);
         addContext(DoManager.getDefaultContext());
         this.viewer = viewer;
      }

      @Override
      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            Tree tree = viewer.getTree();
            TreeItem[] selection = tree.getSelection();
            // With no tree selection, a main level is created under the root whether or not the
            // project row is selected; the project row is deselected first.
            if ((selection == null) || (selection.length == 0))
            {
               textLabel.deselectAll();
               String name = MAIN_LEVEL;
               int newKind = AddressesElement.GROUP_MAIN_LEVEL;
               if (type == INTERNAL_GROUP_ADDRESS_TYPE)
               {
                  newKind = AddressesElement.INTERNAL_GROUP_MAIN_LEVEL;
               }

               parentOfLevel = model.getAddressesElement();
               // Free main-level address from the model for this page type; -1 when none remains.
               int freeAddress = model.getFreeAddressesInElement(parentOfLevel, null, type);

               if (freeAddress != -1)
               {
                  newLevel = new AddressesElementImpl(parentOfLevel, name, newKind);
                  newLevel.setAddresses(freeAddress);
                  //select new address tree item
                  viewer.refresh();
                  viewer.setSelection(new StructuredSelection(newLevel));

                  selection = viewer.getTree().getSelection();
                  if (selection.length == 1)
                  {
                     mouseClickItem = selection[0];
                  }
               }

               toolbarSelection(tree);
            }
            else
            {
               // Several selected items cancel the operation.
               if ((selection == null) || (selection.length != 1))
               {
                  toolbarSelection(tree);
                  return Status.CANCEL_STATUS;
               }
               TreeItem selItem = selection[0];
               Object data = selItem.getData();
               if (data instanceof AddressesElement)
               {
                  parentOfLevel = (AddressesElement) data;
                  int kind = parentOfLevel.getAddressesKind();
                  // Only a main level in 3-level mode gets a new middle level; any other selection
                  // changes nothing, and the operation still returns OK.
                  int addressType = Project.getActiveProject().getGroupAddressType();
                  // only main level can get middle level addresses
                  if (((kind == AddressesElement.GROUP_MAIN_LEVEL) ||
                       (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL)) &&
                      (addressType == 3))

                  {
                     String name = MIDDLE_LEVEL;
                     int newKind = AddressesElement.GROUP_MIDDLE_LEVEL;
                     if (type == INTERNAL_GROUP_ADDRESS_TYPE)
                     {
                        newKind = AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL;
                     }

                     // Free middle address within that main level; -1 leaves the tree unchanged.
                     int freeAddress = model.getFreeAddressesInElement(parentOfLevel, null);

                     if (freeAddress != -1)
                     {
                        newLevel = new AddressesElementImpl(parentOfLevel, name, newKind);
                        newLevel.setAddresses(freeAddress);
                        //select new address tree item
                        selItem.setExpanded(true);
                        viewer.refresh();
                        viewer.setSelection(new StructuredSelection(newLevel));

                        selection = tree.getSelection();
                        if (selection.length == 1)
                        {
                           mouseClickItem = selection[0];
                        }
                     }
                  }
               }

               toolbarSelection(tree);
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }

         return Status.OK_STATUS;
      }

      @Override
      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            if (newLevel != null)
            {
               // Redo attaches the same level object under the recorded parent again.
               newLevel.setParent(parentOfLevel);
               viewer.refresh();

               if (newLevel != null)
               {
                  TreeItem[] selection = viewer.getTree().getSelection();
                  if (selection.length == 1)
                  {
                     mouseClickItem = selection[0];
                  }
                  toolbarSelection(viewer.getTree());
               }
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }
         resizeAll();
         return Status.OK_STATUS;
      }

      @Override
      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            if (newLevel != null)
            {
               // Undo detaches the created level from its parent.
               newLevel.removeFromParent();
               viewer.refresh();

               if (parentOfLevel != null)
               {
                  TreeItem[] selection = viewer.getTree().getSelection();
                  if (selection.length == 1)
                  {
                     mouseClickItem = selection[0];
                  }
                  toolbarSelection(viewer.getTree());
               }
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }

         resizeAll();
         return Status.OK_STATUS;
      }

      public IObject getChangedIObject()
      {
         return null;
      }

      public List<IObject> getRemovedIObjects()
      {
        return null;
      }


      @Override
      public String toString()
      {
         String result = "";
         if (newLevel != null)
         {
            String opString = Messages.getString("Operation.create");
            result += getTypeAsString(newLevel.getAddressesKind()) + "[" + newLevel.getAddressPath() + "][" + opString + "]";
         }
         return result;
      }
   }

   /**
    * Applies an edit of an addresses element (address, name, type, function) with undo and redo.
    */
   private class EditOperation extends AbstractOperation
      implements IDoManagerOperation
   {
      /**
       * The dialog edits the element in place before execute runs. The old values therefore come
       * from the constructor, and execute reads the new ones from the element. -1 marks an address
       * that was not recorded.
       */
      AddressesElement addressEl = null;
      int oldAdrs = -1;
      String oldName = null;
      String oldFunction = null;
      String oldType = null;
      int newAdrs = -1;
      String newName = null;
      String newFunction = null;
      String newType = null;

      /**
       * Constructor.
       */
      public EditOperation(String label, AddressesElement addressEl, int oldAdrs, String oldName,
         String oldFunc, String oldType)
      {
         super(label);
         addContext(DoManager.getDefaultContext());
         this.addressEl = addressEl;
         this.oldAdrs = oldAdrs;
         this.oldName = oldName;
         oldFunction = oldFunc;
         this.oldType = oldType;
      }

      @Override
      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // Redraw and layout of the editors area are off during the change and restored in the
            // finally block.
            Composite editorsComposite = GeneralView.getEditorsComposite();
            try
            {
               editorsComposite.setRedraw(false);
               editorsComposite.setLayoutDeferred(true);

               newName = addressEl.getName();
               newType = addressEl.getEIBType();
               newAdrs = addressEl.getAddresses();
               newFunction = addressEl.getFunction();

               // If the type changed, or the function changed to an RGB type - remove references
               if (((oldType != null) && (newType != null) && !oldType.equals(newType)) ||
                   ((oldFunction != null) && (newFunction != null) && !oldFunction.equals(newFunction)
                   && (DataTypePropertyDescriptor.ExtendedEIBType.BYTE3_RGB.getEibSubType() ==
                   DataTypePropertyDescriptor.convertEibTypeToDataType(ObjectUtil.getFunctionType(newFunction)))))
               {
                  // The group address is removed at its old address and the tree is refreshed.
                  // Assignments and fake used references are cloned first, so the GA_REMOVED_EVENT
                  // can list the objects that used the address. When type and address both
                  // changed, only this branch runs.
                  GroupAddress groupAddress = addressEl.getGroupAddress();

                  // Make old reference backup for event call
                  ArrayList<IObject> oldAssignments = null;
                  ArrayList<WeakReference<?>> oldRefs = null;
                  GroupAddress ga = addressEl.getGroupAddress();
                  if (ga != null)
                  {
                     oldAssignments = (ArrayList<IObject>) ga.getAssignments().clone();
                     oldRefs = (ArrayList<WeakReference<?>>) ga.getFakeUsedObjects().clone();
                  }

                  groupAddress.removedAddress(oldAdrs);
                  refreshActions();

                  if (ga != null)
                  {
                     MetaDataEvent evt =
                        new MetaDataEvent(ga, MetaDataEvent.Type.GA_REMOVED_EVENT, oldAssignments, oldRefs);
                     MetaDataManager.startPropertyUpdate(evt);
                     MetaDataManager.endPropertyUpdate();
                  }
               }
               else
               {
                  // Change address
                  if (newAdrs != oldAdrs)
                  {
                     // Only an address change updates the group addresses below a level.
                     changeAddresses(false);
                  }
               }
            }
            finally
            {
              editorsComposite.setLayoutDeferred(false);
              editorsComposite.setRedraw(true);
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            // Delete and rename, disabled by editAction, are enabled again on both failure and
            // success.
            actionsFactory.deleteAction.setEnabled(true);
            actionsFactory.renameAction.setEnabled(true);
            return Status.CANCEL_STATUS;
         }
         actionsFactory.deleteAction.setEnabled(true);
         actionsFactory.renameAction.setEnabled(true);
         return Status.OK_STATUS;
      }

      /**
       * Undo or redo operation should change addresses in case if addresses was edited.
       *
       * @param setOld If true old addresses are set, if false - new addresses set in edit operation.
       */
      private void changeAddresses(boolean setOld)
      {
         // For a level whose address changed, every group address below it gets the level's part
         // of its address replaced; a group address element itself is skipped. In 3-level mode,
         // main 1 to 4 turns 1/2/3 into 4/2/3, and middle 2 to 6 turns 1/2/3 into 1/6/3. In
         // 2-level mode only main levels are handled, so 1/515 becomes 4/515. Each GroupAddress is
         // then given its previous numeric address.
         if (newAdrs != oldAdrs)
         {
            int kind = addressEl.getAddressesKind();
            // not a group address
            if ((kind != AddressesElement.GROUP_ADDRESS) &&
                (kind != AddressesElement.INTERNAL_GROUP_ADDRESS))
            {
               int gaType = Project.getActiveProject().getGroupAddressType();
               Vector<AddressesElement> childrenAddresses = addressEl.getChildrenAddresses();
               for (int i = 0; i < childrenAddresses.size(); i++)
               {
                  AddressesElement element = childrenAddresses.elementAt(i);
                  GroupAddress ga = element.getGroupAddress();
                  int oldElAddress = element.getAddresses();

                  if (gaType == 3)
                  {
                     String oldString = KnxUtil.toString(oldElAddress);
                     String newString = oldString;
                     int index = oldString.indexOf('/');
                     // main level
                     if ((kind == AddressesElement.GROUP_MAIN_LEVEL) ||
                         (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL))
                     {
                        newString = (setOld ? oldAdrs : newAdrs)+oldString.substring(index);
                     }
                     else
                     {
                        // middle level
                        if ((kind == AddressesElement.GROUP_MIDDLE_LEVEL) ||
                            (kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))
                        {
                           int secondIndex = oldString.indexOf('/', index+1);
                           newString = oldString.substring(0, index+1)+(setOld ? oldAdrs : newAdrs)+
                              oldString.substring(secondIndex);
                        }
                     }

                     int address = KnxUtil.toAddress(newString);
                     element.setAddresses(address);
                  }
                  else
                  {
                     if ((kind == AddressesElement.GROUP_MAIN_LEVEL) ||
                         (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL))
                     {
                        String oldString = KnxUtil.to2DigitsString(oldElAddress);
                        String newString = (setOld ? oldAdrs : newAdrs)+
                           oldString.substring(oldString.indexOf('/'));
                        int address = KnxUtil.toAddress2Digits(newString);
                        element.setAddresses(address);
                     }
                  }

                  ga.changeAddress(oldElAddress);
               }
            }
         }
      }

      @Override
      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            if (addressEl != null)
            {
               // Redo writes the recorded new values back, and for a level the addresses below it
               // move along.
               if (newAdrs != -1)
               {
                  addressEl.setAddresses(newAdrs);
                  changeAddresses(false);
               }
               addressEl.setEIBType(newType);
               addressEl.setFunction(newFunction);
               addressEl.setName(newName);

               viewer.refresh();
               resizeAll();
               toolbarSelection(viewer.getTree());
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }
         return Status.OK_STATUS;
      }

      @Override
      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            if (addressEl != null)
            {
               // Undo writes the old values back, and for a level the addresses below it return to
               // the old level number.
               if (oldAdrs != -1)
               {
                  addressEl.setAddresses(oldAdrs);
                  changeAddresses(true);
               }
               addressEl.setEIBType(oldType);
               addressEl.setFunction(oldFunction);
               addressEl.setName(oldName);

               viewer.refresh();
               resizeAll();
               toolbarSelection(viewer.getTree());
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }
         return Status.OK_STATUS;
      }

      public IObject getChangedIObject()
      {
         return null;
      }

      public List<IObject> getRemovedIObjects()
      {
        return null;
      }

      /**
       * Returns the edited address.
       */
      public AddressesElement getCreatedAddress()
      {
         return addressEl;
      }

      @Override
      public String toString()
      {
         // One line per changed attribute, each starting with the type, the old path and the edit
         // label; lines are joined by newlines.
         String result = "";
         if (addressEl != null)
         {
            String opString = Messages.getString("Operation.edit");

            AddressesElement addressParent = addressEl.getParent();
            AddressesElement parParent = null;
            if (addressParent != null)
            {
               parParent = addressParent.getParent();
            }
            String beginning = getTypeAsString(addressEl.getAddressesKind()) + "[" +
                  addressEl.getAddressPath(addressEl, oldAdrs, oldName, addressParent, parParent, true)+"]["+opString+"]";

            if (oldAdrs != newAdrs)
            {
               result += beginning+"["+Messages.getString("Operation.oldAddress")+
                  addressEl.getAddressPath(addressEl, newAdrs, newName, addressParent, parParent, false)+"]";
            }
            if (!oldName.equals(newName))
            {
               result += (result.equals("") ? "" : "\n");
               result += beginning+"["+Messages.getString("Operation.newName")+newName+"]";
            }
            if ((oldType != null) && (newType != null) && !oldType.equals(newType))
            {
               result += (result.equals("") ? "" : "\n");
               result += beginning+"["+Messages.getString("Operation.newType")+newType+"]";
            }
            if ((oldFunction != null) && (newFunction != null) && !oldFunction.equals(newFunction))
            {
               result += (result.equals("") ? "" : "\n");
               result += beginning+"["+Messages.getString("Operation.newFunction")+newFunction+"]";
            }
         }
         return result;
      }
   }

   /**
    * Removes the selected addresses elements from the tree (undoable).
    */
   private class DeleteOperation extends AbstractOperation
      implements IDoManagerOperation
   {
      GroupAddressesFormPage page;
      TreeViewer viewer;
      AddressesElement adrsEl;
      AddressesElement parentAddress; // Keeps removed address parent
      /**
       * delAddresses maps each directly deleted element to its parent, for undo. delGAs maps the
       * numeric address to every removed group address, including those below deleted levels.
       */
      Hashtable<AddressesElement, AddressesElement> delAddresses = null;
      HashMap<Integer, AddressesElement> delGAs = null;
      /**
       * Group address folders of deleted levels and of their middle levels.
       */
      Vector<GroupAddressFolder> addedFolders = null;
      Vector<AddressesElement> removeFromParents = null;
      /**
       * Snapshots of each removed address's assignments and fake used references, taken before
       * removal, for the GA_REMOVED_EVENT.
       */
      Hashtable<GroupAddress, ArrayList<IObject>> gaAssignments = null;
      Hashtable<GroupAddress, ArrayList<WeakReference<?>>> gaOldRefs = null;

      /**
       * Constructor.
       */
      public DeleteOperation(String label, GroupAddressesFormPage page)
      {
         super(label);
         addContext(DoManager.getDefaultContext());
         this.page = page;
         this.viewer = page.getViewer();
         delAddresses = new Hashtable<AddressesElement, AddressesElement>();
         delGAs = new HashMap<Integer, AddressesElement>();
         addedFolders = new Vector<GroupAddressFolder>();
         removeFromParents = new Vector<AddressesElement>();
         gaAssignments = new Hashtable<GroupAddress, ArrayList<IObject>>();
         gaOldRefs = new Hashtable<GroupAddress, ArrayList<WeakReference<?>>>();
      }

      @Override
      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // Collects what to delete and asks for confirmation when any address is still
            // assigned. Elements are then removed in two phases, each bracketed by GA_REMOVE_START
            // and GA_REMOVE_END events: first the directly selected group addresses, the folders
            // and the tree elements, then every recorded address with its removal event and
            // project entry.
            Tree tree = viewer.getTree();
            TreeItem[] selection = tree.getSelection();
            Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
            if (selection != null)
            {
               Project prj = Project.getActiveProject();
               boolean doDelete = true;
               StringBuffer deletedGAStr = null;
               int count = 0;

               // All selected elements, used to skip items whose parent or grandparent is also
               // selected, since the ancestor's removal takes them along.
               Vector<AddressesElement> selTreeItems = new Vector<AddressesElement>();
               for (TreeItem item : selection) {
                  Object data = item.getData();
                  if (data instanceof AddressesElement)
                  {
                     selTreeItems.addElement((AddressesElement) data);
                  }
               }

               for (int i = 0; i < selection.length; i++)
               {
                  final TreeItem item = selection[i];
                  Object data = item.getData();
                  if (data instanceof AddressesElement)
                  {
                     adrsEl = (AddressesElement)data;
                     parentAddress = adrsEl.getParent();

                     boolean hasParent = hasSelectedParent(adrsEl, selTreeItems);
                     if (!hasParent)
                     {
                        delAddresses.put(adrsEl, parentAddress);
                        removeFromParents.addElement(adrsEl);
                        int kind = adrsEl.getAddressesKind();
                        // group address
                        if ((kind == AddressesElement.GROUP_ADDRESS) ||
                            (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
                        {
                           GroupAddress ga = adrsEl.getGroupAddress();
                           if (ga != null)
                           {
                              ArrayList<IObject> assignments = ga.getAssignments();
                              ArrayList<WeakReference<?>> refs = ga.getFakeUsedObjects();
                              if ((assignments != null) && (assignments.size() != 0))
                              {
                                 // Labels of assigned addresses go into the confirmation text, up
                                 // to 300. The 301st adds "..." once, and later ones add nothing.
                                 // Example: 305 assigned addresses list 300 labels followed by
                                 // "...".
                                 if (count == 300)
                                 {
                                    deletedGAStr.append("...");
                                 }
                                 else
                                 {
                                    if (count < 300)
                                    {
                                       deletedGAStr = makeDeleteGAString(deletedGAStr,
                                          GroupAddress.getAsLabel(ga));
                                    }
                                 }

                                 count++;
                              }

                              // Only an address known to the tab's list is recorded for the second
                              // phase, together with its assignments snapshot.
                              if (allAddresses.indexOf(adrsEl) != -1)
                              {
                                 ArrayList<IObject> oldAssignments =
                                    (ArrayList<IObject>) assignments.clone();
                                 int address = ga.getAddress();
                                 delGAs.put(new Integer(address), adrsEl);
                                 if (gaAssignments == null)
                                 {
                                    gaAssignments = new Hashtable<GroupAddress, ArrayList<IObject>>();
                                 }

                                 gaAssignments.put(ga, oldAssignments);
                                 ArrayList<WeakReference<?>> oldRefs = (ArrayList<WeakReference<?>>) refs.clone();

                                 if (gaOldRefs == null)
                                 {
                                    gaOldRefs =
                                       new Hashtable<GroupAddress, ArrayList<WeakReference<?>>>();
                                 }
                                 gaOldRefs.put(ga, oldRefs);
                              }
                           }
                        }
                        else
                        {
                           // For a level, its folder and its middle levels' folders are recorded,
                           // and every group address below it is listed, snapshotted and recorded
                           // for removal.
                           GroupAddressFolder folder = adrsEl.getGAFolder();
                           if (folder != null)
                           {
                              addedFolders.addElement(folder);
                              Vector<AddressesElement> children = adrsEl.getChildren(); // middle children
                              if (children != null)
                              {
                                 for (int j = 0; j < children.size(); j++)
                                 {
                                    AddressesElement el = children.elementAt(j);
                                    int elKind = el.getAddressesKind();
                                    if ((elKind != AddressesElement.GROUP_ADDRESS) &&
                                        (elKind != AddressesElement.INTERNAL_GROUP_ADDRESS))
                                    {
                                       GroupAddressFolder elFolder = el.getGAFolder();
                                       if (elFolder != null)
                                       {
                                          addedFolders.addElement(elFolder);
                                       }
                                    }
                                 }
                              }
                           }

                           Vector<AddressesElement> vector = adrsEl.getChildrenAddresses();
                           if (vector != null)
                           {
                              for (int j = 0; j < vector.size(); j++)
                              {
                                 AddressesElement el = vector.elementAt(j);
                                 GroupAddress ga = el.getGroupAddress();
                                 if (ga != null)
                                 {
                                    ArrayList<IObject> assignments = ga.getAssignments();
                                    ArrayList<WeakReference<?>> refs = ga.getFakeUsedObjects();
                                    if ((assignments != null) && (assignments.size() != 0))
                                    {
                                       if (count == 300)
                                       {
                                          deletedGAStr.append("...");
                                       }
                                       else
                                       {
                                          if (count < 300)
                                          {
                                             deletedGAStr = makeDeleteGAString(deletedGAStr,
                                                GroupAddress.getAsLabel(ga));
                                          }
                                       }
                                       count++;
                                    }

                                    ArrayList<IObject> oldAssignments =
                                       (ArrayList<IObject>) assignments.clone();
                                    int address = ga.getAddress();
                                    delGAs.put(new Integer(address), el);
                                    if (gaAssignments == null)
                                    {
                                       gaAssignments =
                                          new Hashtable<GroupAddress, ArrayList<IObject>>();
                                    }
                                    gaAssignments.put(ga, oldAssignments);
                                    ArrayList<WeakReference<?>> oldRefs =
                                       (ArrayList<WeakReference<?>>) refs.clone();
                                    if (gaOldRefs == null)
                                    {
                                       gaOldRefs = new
                                          Hashtable<GroupAddress, ArrayList<WeakReference<?>>>();
                                    }
                                    gaOldRefs.put(ga, oldRefs);
                                 }
                              }
                           }
                        }
                     }
                     else
                     {
                        // A skipped element is taken out of the selection list.
                        selTreeItems.removeElement(adrsEl);
                     }
                  }
               }

               if (deletedGAStr != null)
               {
                  Object confirmationDialog = ScrollableMessageDialog.
                     openMessageDialog(LibraryArea.getAnyShell(), LibraryArea.CONFIRM_MSG,
                     Messages.getString("GroupAddress.RemoveGAQuestion"), "" + deletedGAStr,
                        Messages.getString("GroupAddress.RemoveGAQuestionFooter"));

                  // Declining cancels with nothing removed and resets the tab's suppress flag.
                  if (confirmationDialog != ScrollableMessageDialog.OK)
                  {
                     doDelete = false;
                     addressTab.setDoRefresh(false);
                     return Status.CANCEL_STATUS;
                  }
               }

               if (doDelete)
               {
                  Enumeration<AddressesElement> keys = delAddresses.keys();
                  AddressesModel adrsModel = page.getAddressesModel();
                  MetaDataEvent evt = new MetaDataEvent(null, MetaDataEvent.Type.GA_REMOVE_START, null, null);
                  MetaDataManager.startPropertyUpdate(evt);
                  MetaDataManager.endPropertyUpdate();
                  // First phase: directly selected group addresses known to the tab leave the
                  // unused table and the tab's list and are removed from the project.
                  while (keys.hasMoreElements())
                  {
                     adrsEl = keys.nextElement();
                     if (allAddresses.indexOf(adrsEl) != -1)
                     {
                        GroupAddress groupAddress = adrsEl.getGroupAddress();
                        adrsModel.removeFromUnused(adrsEl, false);
                        allAddresses.remove(adrsEl);

                        groupAddress.removeAddress();
                     }
                  }

                  for (int i = 0; i < addedFolders.size(); i++)
                  {
                     GroupAddressFolder folder = addedFolders.elementAt(i);
                     if (folder != null)
                     {
                        prj.removeGAFolder(folder);
                     }
                  }

                  // Needs to be removed as last, because UI updates when change in model.
                  for (int i = 0; i < removeFromParents.size(); i++)
                  {
                     AddressesElement element = removeFromParents.elementAt(i);
                     element.removeFromParent();
                     viewer.remove(element);
                  }

                  MetaDataEvent removeEndEvent = new MetaDataEvent(null, MetaDataEvent.Type.GA_REMOVE_END, null, null);
                  MetaDataManager.startPropertyUpdate(removeEndEvent);
                  MetaDataManager.endPropertyUpdate();
               }

            }

            // Second phase: addresses already taken out of the tab's list above are not removed
            // again. Each address with recorded assignments or references gets a GA_REMOVED_EVENT,
            // and every recorded address leaves the project's table.
            Project project = Project.getActiveProject();
            Iterator<Integer> iterator = delGAs.keySet().iterator();
            if (delGAs.size() > 0)
            {
               MetaDataEvent evt = new MetaDataEvent(null, MetaDataEvent.Type.GA_REMOVE_START, null, null);
               MetaDataManager.startPropertyUpdate(evt);
               MetaDataManager.endPropertyUpdate();
            }

            while (iterator.hasNext())
            {
               Integer next = iterator.next();
               AddressesElement adrsElement = delGAs.get(next);
               GroupAddress ga = adrsElement.getGroupAddress();
               if ((ga != null) && (gaAssignments != null))
               {
                  if (allAddresses.indexOf(adrsElement) != -1)
                  {
                     allAddresses.remove(adrsElement);
                     ga.removeAddress();
                  }

                  ArrayList<IObject> arrayList = gaAssignments.get(ga);
                  ArrayList<WeakReference<?>> refsList = gaOldRefs.get(ga);
                  if (((arrayList != null) && (arrayList.size() != 0)) ||
                      ((refsList != null) &&
                      (refsList.size() != 0)))
                  {
                     MetaDataEvent evt = new MetaDataEvent(ga, MetaDataEvent.Type.GA_REMOVED_EVENT,
                        gaAssignments.get(ga), gaOldRefs.get(ga));
                     MetaDataManager.startPropertyUpdate(evt);
                     MetaDataManager.endPropertyUpdate();
                  }
               }
               project.removeGroupAddress(next);
            }

            if (delGAs.size() > 0)
            {
               MetaDataEvent evt = new MetaDataEvent(null, MetaDataEvent.Type.GA_REMOVE_END, null, null);
               MetaDataManager.startPropertyUpdate(evt);
               MetaDataManager.endPropertyUpdate();
            }

            tree.update();
            toolbarSelection(tree);
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            addressTab.setDoRefresh(false);
            return Status.CANCEL_STATUS;
         }
         addressTab.setDoRefresh(false);
         return Status.OK_STATUS;
      }


      /**
       * Returns true if address element element's parent or grandparent is selected too.
       *
       * @param adrsEl The address element which parents have to be selected to return true.
       * @param vector Vector of all tree view selected elements.
       *
       * @return True - if address element element's parent or grandparent is selected too, false otherwise.
       */
      private boolean hasSelectedParent(AddressesElement adrsEl, Vector<AddressesElement> vector)
      {
         // A group address counts as covered when its parent or grandparent is selected, and a
         // middle level when its main level is; main levels are never covered.
         int kind = adrsEl.getAddressesKind();
         // group address
         if ((kind == AddressesElement.GROUP_ADDRESS) ||
             (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
         {
            AddressesElement parent = adrsEl.getParent();
            if (!vector.contains(parent))
            {
               AddressesElement parent2 = parent.getParent();
               return vector.contains(parent2);
            }
            else
            {
               return true;
            }
         }
         else
         {
            // middle level
            if ((kind == AddressesElement.GROUP_MIDDLE_LEVEL) ||
                (kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))
            {
               AddressesElement parent = adrsEl.getParent();
               return vector.contains(parent);
            }
         }

         return false;
      }


      private StringBuffer makeDeleteGAString(StringBuffer deletedGAStr, String name)
      {
         // Appends a label, separated from the previous one by a comma and a newline, and creates
         // the buffer on first use.
         if (deletedGAStr == null)
         {
            deletedGAStr = new StringBuffer("");
         }
         else
         {
            deletedGAStr.append(",\n");
         }

         deletedGAStr.append(name);
         return deletedGAStr;
      }


      @Override
      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // Redo detaches each recorded element again, fires a GA_REMOVED_EVENT for addresses
            // that now have assignments, and removes every recorded address from the project.
            // Refresh suppression on the tab is on meanwhile and is reset on every exit.
            addressTab.setDoRefresh(true);
            Enumeration<AddressesElement> keys = delAddresses.keys();
            while (keys.hasMoreElements())
            {
               AddressesElement nextEl = keys.nextElement();
               if (nextEl != null)
               {
                  GroupAddress ga = nextEl.getGroupAddress();

                  // for group addresses
                  if (ga != null)
                  {
                     Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
                     allAddresses.addElement(nextEl);
                  }
                  nextEl.removeFromParent();
                  viewer.refresh();
                  resizeAll();

                  if (nextEl != null)
                  {
                     TreeItem[] selection = viewer.getTree().getSelection();
                     if (selection.length == 1)
                     {
                        mouseClickItem = selection[0];
                     }
                     toolbarSelection(viewer.getTree());
                  }
               }
            }

            Project project = Project.getActiveProject();
            Iterator<Integer> iterator = delGAs.keySet().iterator();
            while (iterator.hasNext())
            {
               Integer next = iterator.next();
               AddressesElement el = delGAs.get(next);
               GroupAddress ga = el.getGroupAddress();

               if (ga != null)
               {
                  ArrayList<IObject> arrayList = ga.getAssignments();
                  if ((arrayList != null) && (arrayList.size() != 0))
                  {
                     MetaDataEvent evt =
                        new MetaDataEvent(ga, MetaDataEvent.Type.GA_REMOVED_EVENT,
                           gaAssignments.get(ga), gaOldRefs.get(ga));
                     MetaDataManager.startPropertyUpdate(evt);
                     MetaDataManager.endPropertyUpdate();
                  }
               }
               project.removeGroupAddress(next);
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            addressTab.setDoRefresh(false);
            return Status.CANCEL_STATUS;
         }
         addressTab.setDoRefresh(false);
         return Status.OK_STATUS;
      }

      @Override
      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // Undo attaches each element to its recorded parent again and puts its group
            // addresses, or those below it, back into the tab's list. Each recorded address goes
            // back into the project, with a GA_ADDED_EVENT when it has assignments.
            addressTab.setDoRefresh(true);
            Enumeration<AddressesElement> keys = delAddresses.keys();
            while (keys.hasMoreElements())
            {
               AddressesElement nextEl = keys.nextElement();
               if (nextEl != null)
               {
                  AddressesElement parentEl = delAddresses.get(nextEl);
                  nextEl.setParent(parentEl);
                  GroupAddress groupAddress = nextEl.getGroupAddress();
                  if (groupAddress != null)
                  {
                     Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
                     allAddresses.addElement(nextEl);
                  }
                  else
                  {
                     Vector<AddressesElement> childrenAddresses = nextEl.getChildrenAddresses();
                     for (int j = 0; j < childrenAddresses.size(); j++)
                     {
                        AddressesElement element = childrenAddresses.elementAt(j);
                        GroupAddress ga = element.getGroupAddress();
                        if (ga != null)
                        {
                           Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
                           allAddresses.addElement(element);
                        }
                     }
                  }

                  viewer.refresh();
                  resizeAll();

                  if (nextEl != null)
                  {
                     toolbarSelection(viewer.getTree());
                  }
               }
            }

            Project project = Project.getActiveProject();
            Iterator<Integer> iterator = delGAs.keySet().iterator();
            while (iterator.hasNext())
            {
               Integer next = iterator.next();
               AddressesElement el = delGAs.get(next);
               GroupAddress ga = el.getGroupAddress();

               if (ga != null)
               {
                  ArrayList<IObject> arrayList = ga.getAssignments();
                  if ((arrayList != null) && (arrayList.size() != 0))
                  {
                     MetaDataEvent evt = new MetaDataEvent(ga, MetaDataEvent.Type.GA_ADDED_EVENT);
                     MetaDataManager.startPropertyUpdate(evt);
                     MetaDataManager.endPropertyUpdate();
                  }
               }
               project.addGroupAddress(next, ga);
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            addressTab.setDoRefresh(false);
            return Status.CANCEL_STATUS;
         }
         addressTab.setDoRefresh(false);
         return Status.OK_STATUS;
      }

      public IObject getChangedIObject()
      {
         return null;
      }

      public List<IObject> getRemovedIObjects()
      {
        return null;
      }

      @Override
      public String toString()
      {
         String result = "";
         if (delAddresses != null)
         {
            String opString = Messages.getString("Operation.delete");
            Enumeration<AddressesElement> keys = delAddresses.keys();
            while (keys.hasMoreElements())
            {
               AddressesElement delEl = keys.nextElement();
               AddressesElement parEl = delAddresses.get(delEl);
               AddressesElement parParent = parEl.getParent();
               // When the parent is itself detached, the parent recorded for it in delAddresses is
               // used for the path.
               if (parParent == null)
               {
                  parParent = delAddresses.get(parEl);
               }
               result += getTypeAsString(delEl.getAddressesKind()) + "["+
                  delEl.getAddressPath(delEl, delEl.getAddresses(), delEl.getName(), parEl, parParent, true)+"]["+opString+"]\n";
            }
         }
         return result;
      }
   }

   /**
    * Removes all unused group addresses from the tree (undoable).
    */
   private class DeleteUnusedOperation extends AbstractOperation
      implements IDoManagerOperation
   {
      GroupAddressesFormPage page;
      TreeViewer viewer;
      AddressesElement adrsEl;
      /**
       * Each unused element mapped to its parent, copied from the model when execute runs.
       */
      Hashtable<AddressesElement, AddressesElement> delAddresses = null;

      /**
       * Constructor.
       */
      public DeleteUnusedOperation(String label, GroupAddressesFormPage page)
      {
         super(label);
         addContext(DoManager.getDefaultContext());
         this.page = page;
         this.viewer = page.getViewer();
         delAddresses = new Hashtable<AddressesElement, AddressesElement>();
      }

      @Override
      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            AddressesModel adrsModel = page.getAddressesModel();
            Hashtable<AddressesElement, AddressesElement> unusedAddresses =
               adrsModel.getUnusedAddresses();

            // Without unused addresses the operation cancels.
            if (unusedAddresses.size() == 0)
            {
               return Status.CANCEL_STATUS;
            }

            // The clone keeps the keys and their parents for undo and redo, and the loop walks it
            // while removeFromUnused is called on each element.
            delAddresses = (Hashtable<AddressesElement, AddressesElement>) unusedAddresses.clone();
            Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
            Enumeration<AddressesElement> keys = delAddresses.keys();
            while (keys.hasMoreElements())
            {
               AddressesElement child = keys.nextElement();
               adrsModel.removeFromUnused(child, false);

               if (allAddresses.indexOf(child) != -1)
               {
                  allAddresses.remove(child);
               }

               // Each element leaves the unused table, the tab's list, its parent and the viewer.
               child.removeFromParent();
               viewer.remove(child);
            }

            Tree tree = viewer.getTree();
            tree.update();
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            addressTab.setDoRefresh(false);
            return Status.CANCEL_STATUS;
         }
         addressTab.setDoRefresh(false);
         return Status.OK_STATUS;
      }

      @Override
      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // Redo removes each group address from the tab's list, the unused table and the
            // project's table, then detaches it.
            addressTab.setDoRefresh(true);
            Project project = Project.getActiveProject();
            Enumeration<AddressesElement> keys = delAddresses.keys();
            AddressesModel adrsModel = page.getAddressesModel();
            while (keys.hasMoreElements())
            {
               AddressesElement nextEl = keys.nextElement();
               if (nextEl != null)
               {
                  GroupAddress ga = nextEl.getGroupAddress();
                  if (ga != null)
                  {
                     Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
                     allAddresses.removeElement(nextEl);
                     adrsModel.removeFromUnused(nextEl, false);
                     project.removeGroupAddress(new Integer(ga.getAddress()));
                  }

                  nextEl.removeFromParent();
                  viewer.refresh();
                  resizeAll();

                  if (nextEl != null)
                  {
                     TreeItem[] selection = viewer.getTree().getSelection();
                     if (selection.length == 1)
                     {
                        mouseClickItem = selection[0];
                     }
                     toolbarSelection(viewer.getTree());
                  }
               }
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            addressTab.setDoRefresh(false);
            return Status.CANCEL_STATUS;
         }
         addressTab.setDoRefresh(false);
         return Status.OK_STATUS;
      }

      @Override
      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // Undo attaches each element again and puts group addresses back into the tab's list
            // and the unused table. A directly deleted address is registered with the project
            // again; for a level, the addresses below it return to the list and the unused table.
            addressTab.setDoRefresh(true);
            Project project = Project.getActiveProject();
            AddressesModel adrsModel = page.getAddressesModel();
            Enumeration<AddressesElement> keys = delAddresses.keys();
            while (keys.hasMoreElements())
            {
               AddressesElement nextEl = keys.nextElement();
               if (nextEl != null)
               {
                  AddressesElement parentEl = delAddresses.get(nextEl);
                  nextEl.setParent(parentEl);

                  GroupAddress groupAddress = nextEl.getGroupAddress();

                  if (groupAddress != null)
                  {
                     Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
                     allAddresses.addElement(nextEl);
                     adrsModel.addToUnused(nextEl, parentEl);
                     project.addGroupAddress(new Integer(nextEl.getAddresses()),
                        groupAddress);
                  }
                  else
                  {
                     Vector<AddressesElement> childrenAddresses = nextEl.getChildrenAddresses();
                     for (int j = 0; j < childrenAddresses.size(); j++)
                     {
                        AddressesElement element = childrenAddresses.elementAt(j);
                        GroupAddress ga = element.getGroupAddress();
                        if (ga != null)
                        {
                           Vector<AddressesElement> allAddresses = addressTab.getAllAddresses();
                           allAddresses.addElement(element);
                           adrsModel.addToUnused(element, element.getParent());
                        }
                     }
                  }

                  viewer.refresh();
                  resizeAll();

                  if (nextEl != null)
                  {
                     toolbarSelection(viewer.getTree());
                  }
               }
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            addressTab.setDoRefresh(false);
            return Status.CANCEL_STATUS;
         }
         addressTab.setDoRefresh(false);
         return Status.OK_STATUS;
      }

      public IObject getChangedIObject()
      {
         return null;
      }

      public List<IObject> getRemovedIObjects()
      {
        return null;
      }

      @Override
      public String toString()
      {
         String result = "";
         if (delAddresses != null)
         {
            String opString = Messages.getString("Action.DeleteUnused");
            Enumeration<AddressesElement> keys = delAddresses.keys();
            // At most 301 entries are listed, since i runs from 0 to 300.
            for (int i = 0; keys.hasMoreElements() && (i <= 300); i++) {
                AddressesElement delEl = keys.nextElement();
                AddressesElement parEl = delAddresses.get(delEl);
                AddressesElement parParent = parEl.getParent();
                if (parParent == null)
                {
                   parParent = delAddresses.get(parEl);
                }
                result += getTypeAsString(delEl.getAddressesKind()) + "[" + delEl.getAddressPath(delEl, delEl.getAddresses(), delEl.getName(), parEl, parParent, true) +
                   "][" + opString + "]\n";
            }
         }
         return result;
      }
   }

   /**
    * Renames an addresses element (undoable).
    */
   private class RenameOperation extends AbstractOperation
      implements IDoManagerOperation
   {
      AddressesModel addressesModel;
      /**
       * Element read from the item in execute; while it is null, redo and undo leave the model
       * alone.
       */
      AddressesElement adrsEl;
      TreeItem item;
      String oldName;
      String newName;
      /**
       * Address prefix shown before the name in the item text.
       */
      String addressStr;

      /**
       * Constructor.
       */
      public RenameOperation(String label, AddressesModel addressesModel, TreeItem item, String oldName,
         String newName, String addressPrefix)
      {
         super(label);
         addContext(DoManager.getDefaultContext());
         this.addressesModel = addressesModel;
         this.item = item;
         this.oldName = oldName;
         this.newName = newName;
         addressStr = addressPrefix;
      }

      @Override
      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // The item text is written at once with the prefix, and then the model renames the
            // element.
            Object data = item.getData();
            if (data instanceof AddressesElement)
            {
               adrsEl = (AddressesElement) data;
               item.setText(addressStr + " " + newName);
               model.renameAddressElement(adrsEl, newName);
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }
         resizeAll();
         return Status.OK_STATUS;
      }

      @Override
      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            if (adrsEl != null)
            {
               model.renameAddressElement(adrsEl, newName);
               // A disposed item is skipped, and the whole viewer is refreshed instead.
               if (!item.isDisposed())
               {
                  item.setText(addressStr + " " + newName);
               }
            }
            if (!item.isDisposed())
            {
               viewer.refresh(item);
            }
            else
            {
               viewer.refresh();
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }
         resizeAll();
         return Status.OK_STATUS;
      }

      @Override
      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            if (adrsEl != null)
            {
               model.renameAddressElement(adrsEl, oldName);
               if (!item.isDisposed())
               {
                  item.setText(addressStr + " " + oldName);
               }
            }
            if (!item.isDisposed())
            {
               viewer.refresh(item);
            }
            else
            {
               viewer.refresh();
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }
         resizeAll();
         return Status.OK_STATUS;
      }

      public IObject getChangedIObject()
      {
         return null;
      }

      public List<IObject> getRemovedIObjects()
      {
        return null;
      }

      @Override
      public String toString()
      {
         String result = "";
         if (item != null)
         {
            String opString = Messages.getString("GroupAddressesFormPage.renameGAOp");
            Object data = item.getData();
            if (data instanceof AddressesElement)
            {
               AddressesElement el = (AddressesElement) data;
               AddressesElement par = el.getParent();
               AddressesElement parParent = null;
               if (par != null)
               {
                  parParent = par.getParent();
               }
               result += getTypeAsString(el.getAddressesKind()) + "[" +
                  el.getAddressPath(el, el.getAddresses(), oldName, par, parParent, true) + "][" + opString +
                  "][" + Messages.getString("Operation.newName") + newName + "]";
            }
         }
         return result;
      }
   }

   private class PasteOperation extends AbstractOperation
      implements IDoManagerOperation
   {
      TreeViewer viewer;
      GroupAddressesFormPage page;
      AddressesModel addressesModel;
      AddressesElement adrsEl;
      /**
       * Source elements captured when the operation is created; copiedElements holds the copies
       * made by execute, for undo and redo.
       */
      AddressesElement[] copyEl;
      AddressesElement[] copiedElements;


      public PasteOperation(String label, GroupAddressesFormPage page)
      {
         super(label);
         addContext(DoManager.getDefaultContext());
         this.page = page;
         this.addressesModel = page.getAddressesModel();
         this.viewer = page.getViewer();
         this.copyEl = page.canPasteAddress();
      }

      @Override
      public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            if (copyEl != null)
            {
               // Sources are sorted by address so the copies are made in ascending order.
               copyEl = sortAddressesArray(copyEl);
               Tree tree = viewer.getTree();
               TreeItem[] selection = tree.getSelection();

               // if selected element
               if ((selection != null) && (selection.length >= 1))
               {
                  int length = selection.length;
                  // With several items selected, the copies go under the last selected one.
                  if (length == 1)
                  {
                     adrsEl = (AddressesElement)selection[0].getData();
                  }
                  else
                  {
                     if (length > 1)
                     {
                        // if copy multiple selection, paste under the last selected element
                        adrsEl = (AddressesElement)selection[length - 1].getData();
                     }
                  }

                  if (adrsEl != null)
                  {
                     // A group address cannot take children; with one selected, nothing is pasted
                     // and the status is OK.
                     int kind = adrsEl.getAddressesKind();
                     // not a group address
                     if ((kind != AddressesElement.GROUP_ADDRESS) &&
                         (kind != AddressesElement.INTERNAL_GROUP_ADDRESS))
                     {
                        // The capacity check runs before any copy is made.
                        boolean canPasteChlidren = canPasteAllChildren(adrsEl, copyEl);
                        if (!canPasteChlidren)
                        {
                           String msg = Messages.format("GroupAddress.NotCorrectAddressInParent",
                              new String[]{adrsEl.getName().trim()});
                           MessageDialog.openErrorDialog(
                              LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
                           return Status.CANCEL_STATUS;
                        }

                        // enable copying in copyAddressesElement
                        addCopyOfInName = true;
                        // addCopyOfInName stays true after this paste.
                        copiedElements = new AddressesElement[copyEl.length];
                        for (int i = 0; i < copyEl.length; i++)
                        {
                           AddressesElement element =
                              copyAddressesElement(adrsEl, copyEl[i]);
                           copiedElements[i] = element;
                           // The first failed copy ends the paste with cancel and clears
                           // copiedElements.
                           if (element == null)
                           {
                              copiedElements = null;
                              return Status.CANCEL_STATUS;
                           }
                           else
                           {
                              int elKind = element.getAddressesKind();
                              if ((elKind == AddressesElement.GROUP_ADDRESS) ||
                                  (elKind == AddressesElement.INTERNAL_GROUP_ADDRESS))
                              {
                                 // A new group address, or the addresses inside a copied level,
                                 // are added to the tab's list.
                                 addressTab.addAddresses(element);
                              }
                              else
                              {
                                 Vector<AddressesElement> childrenAddresses = element.getChildrenAddresses();
                                 for (AddressesElement child : childrenAddresses) {
                                    addressTab.addAddresses(child);
                                 }
                              }
                           }
                        }

                        viewer.refresh();
                        resizeAll();

                        // The paste target is selected again and stored in mouseClickItem.
                        viewer.setSelection(new StructuredSelection(adrsEl));
                        selection = viewer.getTree().getSelection();
                        if (selection.length == 1)
                        {
                           mouseClickItem = selection[0];
                        }
                     }
                  }
               }
               else
               {
                  // if project name selected
                  if (((selection == null) || (selection.length == 0)) && isProjectNameSelected())
                  {
                     AddressesElement element = model.getAddressesElement();

                     boolean canPasteChlidren = canPasteAllChildren(element, copyEl);
                     if (!canPasteChlidren)
                     {
                        String msg = Messages.format("GroupAddress.NotCorrectAddressInParent",
                           new String[]{element.getName().trim()});
                        MessageDialog.openErrorDialog(
                           LibraryArea.getAnyShell(), LibraryArea.ERROR_MSG, msg);
                        return Status.CANCEL_STATUS;
                     }

                     // enable copying in copyAddressesElement
                     addCopyOfInName = true;
                     copiedElements = new AddressesElement[copyEl.length];
                     for (int i = 0; i < copyEl.length; i++)
                     {
                        AddressesElement addressesElement =
                           copyAddressesElement(element, copyEl[i]);
                        copiedElements[i] = addressesElement;

                        if (addressesElement == null)
                        {
                           copiedElements = null;
                           return Status.CANCEL_STATUS;
                        }
                        else
                        {
                           int elKind = addressesElement.getAddressesKind();
                           if ((elKind == AddressesElement.GROUP_ADDRESS) ||
                               (elKind == AddressesElement.INTERNAL_GROUP_ADDRESS))
                           {
                              addressTab.addAddresses(addressesElement);
                           }
                           else
                           {
                              Vector<AddressesElement> childrenAddresses =
                                 addressesElement.getChildrenAddresses();
                              for (AddressesElement child : childrenAddresses) {
                                 addressTab.addAddresses(child);
                              }
                           }
                        }
                     }

                     viewer.refresh();
                     resizeAll();
                  }
               }
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }
         return Status.OK_STATUS;
      }

      @Override
      public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // Redo attaches each copy again to the target, or to the root when the paste went to
            // the project row, and adds its addresses to the tab again.
            AddressesElement modelEl = model.getAddressesElement();
            for (int i = 0; i < copiedElements.length; i++)
            {
               AddressesElement element = copiedElements[i];
               if (adrsEl == null)
               {
                  element.setParent(modelEl);
               }
               else
               {
                  element.setParent(adrsEl);
               }

               int kind = element.getAddressesKind();
               if ((kind == AddressesElement.GROUP_ADDRESS) ||
                   (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
               {
                  addressTab.addAddresses(element);
               }
               else
               {
                  Vector<AddressesElement> children = element.getChildrenAddresses();
                  for (AddressesElement child : children) {
                     addressTab.addAddresses(child);
                  }
               }
            }

            viewer.refresh();
            resizeAll();
            if (adrsEl != null)
            {
               viewer.setSelection(new StructuredSelection(adrsEl));
            }

            TreeItem[] selection = viewer.getTree().getSelection();
            if (selection.length == 1)
            {
               mouseClickItem = selection[0];
            }
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }
         return Status.OK_STATUS;
      }

      @Override
      public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
      {
         try
         {
            // Undo detaches the copies and takes their addresses out of the tab's list.
            for (int i = 0; i < copiedElements.length; i++)
            {
               AddressesElement element = copiedElements[i];
               element.removeFromParent();

               int kind = element.getAddressesKind();
               if ((kind == AddressesElement.GROUP_ADDRESS) ||
                   (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
               {
                  addressTab.removeAddresses(element);
               }
               else
               {
                  Vector<AddressesElement> children = element.getChildrenAddresses();
                  for (AddressesElement child : children) {
                     addressTab.removeAddresses(child);
                  }
               }
            }

            viewer.refresh();
            resizeAll();
         }
         catch (Throwable th)
         {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library",
             th.getMessage(), null, th));
            return Status.CANCEL_STATUS;
         }
         return Status.OK_STATUS;
      }


      public IObject getChangedIObject()
      {
         return null;
      }

      public List<IObject> getRemovedIObjects()
      {
        return null;
      }

      @Override
      public String toString()
      {
         String result = "";
         // Lists each copy on its own line with its type, path and paste label.
         if (copiedElements != null)
         {
            String opString = Messages.getString("Operation.paste");
            for(AddressesElement el : copiedElements){
               if (el != null)
               {
                  result += getTypeAsString(el.getAddressesKind()) + "["+el.getAddressPath()+"][" + opString + "]\n";
               }
            }
         }
         return result;
      }
   }

   /**
    * Returns string representation of the specified type of address
    *
    * @param type
    * @return <code>String</code> of address type
    */
   private String getTypeAsString(int type)
   {
      // Maps an element kind to its localized label in brackets; GROUP_ADDRESS and unknown kinds
      // both use Operation.ga.
      String key = "";
      switch (type)
      {
         case AddressesElement.GROUP_MAIN_LEVEL:
            key = "Operation.gaMain";
            break;

         case AddressesElement.GROUP_MIDDLE_LEVEL:
            key = "Operation.gaMiddle";
            break;

         case AddressesElement.INTERNAL_GROUP_ADDRESS:
            key = "Operation.internalGa";
            break;

         case AddressesElement.INTERNAL_GROUP_MAIN_LEVEL:
            key = "Operation.internalGaMain";
            break;

         case AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL:
            key = "Operation.internalGaMiddle";
            break;

         default:
            key = "Operation.ga";
            break;
      }

      return "["+Messages.getString(key)+"]";
   }

   /** Releases the page's references, editor, listeners and actions. */
   @Override
   public void dispose()
   {
      // References are dropped first; then the tree editor is disposed, the project listener
      // removed and the actions factory disposed, before the superclass. The metadata listener
      // stays registered until removeListeners is called.
      groupTable = null;
      model = null;
      contentProvider = null;
      if (addressTab != null)
      {
         addressTab = null;
      }

      if(actionsView != null)
      {
         actionsView = null;
      }
      if(compositeControl != null)
      {
         compositeControl = null;
      }
      systemSelectColor.dispose();
      viewer = null;

      if(editor != null)
      {
         editor.dispose();
         editor = null;
      }

      Project.getActiveProject().removeIObjectChangeListener(this);

      if(actionsFactory != null)
      {
         actionsFactory.dispose();
      }

      actionsFactory = null;
      super.dispose();
   }

    public void iObjectStateChanged(IObjectEvent evt)
    {
       // Only a name change of the active project is handled: the project row takes the new name
       // and the content is resized.
       if ((evt.getElement() == Project.getActiveProject()) &&
           (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE))
       {
          TableItem item = textLabel.getItem(0);
          String projectName = Project.getActiveProject().getName();
          item.setText(projectName);
          textLabel.getParent().layout();
          resizeAll();
       }
    }


    public synchronized void resizeAll()
    {
       // Hides the inner scroll bars, turns off redraw and defers layout on both composites, and
       // posts resizeAll0, which turns them back on. SWT stacks nested setLayoutDeferred calls, so
       // every call here must be followed by its resizeAll0 for layout to resume. Without a viewer
       // the method returns before those calls.
       disableScrollBars();

       if (viewer == null)
       {
          return;
       }
       Tree tree = viewer.getTree();
       if (tree == null)
       {
          return;
       }

       scrolledComposite.setRedraw(false);
       scrolledComposite.setLayoutDeferred(true);

       compositeControl.setRedraw(false);
       compositeControl.setLayoutDeferred(true);

       scrolledComposite.getDisplay().asyncExec(new Runnable()
       {
          public void run()
          {
             resizeAll0();
          }
       });
    }


   /**
    * The scroll bars of the tree and the table are hidden; scrolling is left to the
    * scrolled composite.
    */
   private void disableScrollBars()
   {
      if (!(viewer == null))
      {
         TreeUtilities.hideScrollBars(viewer.getTree());
      }
      TreeUtilities.hideScrollBars(textLabel);
   }


    private synchronized void resizeAll0()
    {
       // Width is the larger of the project row item's width and the tree's preferred width;
       // height is the tree's preferred height plus the 20-pixel row. Example: a row item 180 wide
       // and a tree of 240 by 600 give content of 240 by 620 and the same minimum size on the
       // scrolled composite. The layout data of both rows and their parents are read as GridData.
       disableScrollBars();

       TableItem item = textLabel.getItem(0);
       Rectangle bounds = item.getBounds();

       Point p1 = textLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
       p1 = new Point(bounds.width, p1.y);

       Point p2 = new Point(0, 0);
       Composite treeParent = null;
       if (viewer != null)
       {
          if (viewer.getTree() != null)
          {
             p2 = viewer.getTree().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
             treeParent = viewer.getTree().getParent();
          }
       }

       Composite tableParent = textLabel.getParent();

       ((GridData) tableParent.getLayoutData()).widthHint = bounds.width;
       ((GridData) tableParent.getLayoutData()).heightHint = 20;
       ((GridData) textLabel.getLayoutData()).widthHint = bounds.width;
       ((GridData) textLabel.getLayoutData()).heightHint = 20;

       int max = Math.max(bounds.width, p2.x);
       if(treeParent != null)
       {
          ((GridData) treeParent.getLayoutData()).widthHint = max;
          ((GridData) treeParent.getLayoutData()).heightHint = p2.y;

          ((GridData) viewer.getTree().getLayoutData()).widthHint = max;
          ((GridData) viewer.getTree().getLayoutData()).heightHint = p2.y;
       }

       scrolledComposite.setMinWidth(max);
       compositeControl.setSize(max, p2.y + 20);
       scrolledComposite.setMinHeight(p2.y + 20);

       compositeControl.layout(true, true);
       scrolledComposite.layout(true, true);

       // Redraw and layout, turned off by resizeAll, are turned back on here.
       scrolledComposite.setRedraw(true);
       scrolledComposite.setLayoutDeferred(false);

       compositeControl.setRedraw(true);
       compositeControl.setLayoutDeferred(false);

       // Scroll bars are hidden again after the layout pass.
       disableScrollBars();
    }


   /**
    * Returns true if address page is part of toolbar actions.
    */
   public boolean isWithActions()
   {
      // Returns the flag given to the constructor.
      return withActions;
   }
}
