/*
 * Builds and maintains an SWT tree that lists a scene editor's scenes and lets the user drag them,
 * rename or remove their labels, and flip their released state. There are two top-level nodes: one
 * whose children mirror editor.getScenes(), and a specials node whose content editItems rebuilds
 * from the root of the currently opened scene, adding at most one group of special scenes. Labels
 * show each scene's number plus one, and releaseAction and isReleased parse that number back out
 * of the label to find the matching SceneData in the lists the editor owns. Drag start hands a
 * group name and the child position to the editor, and drag end clears them again. renew throws
 * the whole tree away and rebuilds it with the same steps as the constructor.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageHolder;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;

import java.util.Vector;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Acts as its own drag listener and context-menu listener, so the drag source and menu manager
 * created for each tree call back into this instance.
 */
public class TreeHolder implements DragSourceListener, IMenuListener
{
   private Tree tree;
   /**
    * Top-level node whose children are built from editor.getScenes(), one per list element, in
    * list order.
    */
   private TreeItem sceneItem;
   /**
    * Group nodes under specialItem; editItems assigns only the one that matches the opened scene's
    * root, so the others keep whatever item they last held, and dragStart and the release methods
    * compare the selection or its parent against them.
    */
   private TreeItem weeklyItem;
   private TreeItem annualItem;
   private TreeItem faultItem;
   private TreeItem screenItem;
   private TreeItem alarmItem;
   private TreeItem timerItem;
   private SceneEditor editor;
   /**
    * Top-level node that holds the special groups; dragStart refuses to drag its direct children
    * and releaseAction ignores it when it is itself selected.
    */
   private TreeItem specialItem;
   private Composite parent;
   private MenuManager menuMgr;
   private Menu fContextMenu;
   /**
    * Supplies the context-menu contents; it is created once here and reused by every renew.
    */
   private ActionsFactory factory;

   /**
    * Builds the tree under parent in a fixed order: scenes node, context menu, specials node, drag
    * source, scene children, then the special group. Any RuntimeException is logged and swallowed,
    * so the object still exists even if construction stopped partway.
    */
   public TreeHolder( Composite parent, final SceneEditor se )
   {
      try {
         this.parent = parent;
         factory = new ActionsFactory(this);

         editor = se;

         tree = new Tree( parent, SWT.NONE );
         // Gives the tree its preferred size before any item exists; the GridData set below lets
         // the parent's grid layout stretch it to fill both directions.
         tree.setSize( tree.computeSize( SWT.DEFAULT, SWT.DEFAULT ) );

         sceneItem = new TreeItem( tree, SWT.NONE );
         sceneItem.setText( Messages.getString( "editors.scene.scenes" ) ); //$NON-NLS-1$
         sceneItem.setFont( FontsHolder.BOLD_8_FONT );
         sceneItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );

         menuMgr = new MenuManager( "GroupAddressesPopupMenu" ); //$NON-NLS-1$
         // With remove-all-when-shown the menu is emptied before every display and refilled
         // through menuAboutToShow, so the fill right after this only holds until the first
         // showing.
         menuMgr.setRemoveAllWhenShown( true );
         menuMgr.addMenuListener( this );
         fContextMenu = menuMgr.createContextMenu( tree );
         factory.fillContextMenu( menuMgr );
         // Popup Menu anzeigen
         tree.setMenu( fContextMenu );

         specialItem = new TreeItem( tree, SWT.NONE );
         specialItem.setText( Messages.getString( "editors.scene.specials" ) ); //$NON-NLS-1$
         specialItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );
         specialItem.setFont( FontsHolder.BOLD_8_FONT );

         tree.setBackground( ColorHolder.libraryBackgroundColor );
         tree.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );

         // The transferred payload is only a fixed marker string (see dragSetData); what is
         // actually dragged is handed to the editor in dragStart.
         DragSource dragSource = new DragSource( tree, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK );
         dragSource.setTransfer( new Transfer[] { TextTransfer.getInstance() } );
         dragSource.addDragListener( this );

         // Each child's data is its index in the list and its label shows number + 1, e.g. a scene
         // with number 0 named Hall appears as the scene prefix, then "1 - Hall".
         for( int i = 0; i < editor.getScenes().size(); i++ )
         {
            SceneData scene = editor.getScenes().get( i );
            TreeItem item = new TreeItem( sceneItem, SWT.NONE );
            item.setText( Messages.getString( "editors.scene.scene" ) + " " + ( scene.getNumber() + 1 ) + " - " //$NON-NLS-1$ //$NON-NLS-2$
                  + scene.getName() );
            item.setData( i );
            if( scene.isReleased() )
               item.setImage( ImageHolder.LIBRARY_SCENE_RELEASED_ICON );
            else
               item.setImage( ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
         }

         // Fills the specials node only when the editor already has a current scene.
         editItems();

         // Lays out the parent and all its descendants so the new tree gets its size and position.
         parent.layout( true, true );
      } catch( RuntimeException e ) {
         LogUtil.logError(this.getClass(), "error in constructor() " + se, e);
      }
   }

   /**
    * Disposes the scene and special children, both top nodes and the tree, then repeats the
    * constructor's build steps on a new Tree with the same factory; unlike the constructor, it
    * lets exceptions reach the caller.
    */
   public void renew()
   {
      for (TreeItem it : sceneItem.getItems()) {
         it.dispose();
      }
      for (TreeItem it : specialItem.getItems()) {
         it.dispose();
      }
      sceneItem.dispose();
      specialItem.dispose();
      // Disposing the tree also disposes the drag source attached to it, which is why a new one is
      // created below.
      tree.dispose();

      // The new tree is added as the parent's last child; the layout call at the end places it.
      tree = new Tree( parent, SWT.NONE );
      tree.setSize( tree.computeSize( SWT.DEFAULT, SWT.DEFAULT ) );

      sceneItem = new TreeItem( tree, SWT.NONE );
      sceneItem.setText( Messages.getString( "editors.scene.scenes" ) ); //$NON-NLS-1$
      sceneItem.setFont( FontsHolder.BOLD_8_FONT );
      sceneItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );

      menuMgr = new MenuManager( "GroupAddressesPopupMenu" ); //$NON-NLS-1$
      menuMgr.setRemoveAllWhenShown( true );
      menuMgr.addMenuListener( this );
      fContextMenu = menuMgr.createContextMenu( tree );
      factory.fillContextMenu( menuMgr );
      // Popup Menu anzeigen
      tree.setMenu( fContextMenu );

      specialItem = new TreeItem( tree, SWT.NONE );
      specialItem.setText( Messages.getString( "editors.scene.specials" ) ); //$NON-NLS-1$
      specialItem.setFont( FontsHolder.BOLD_8_FONT );
      specialItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );

      tree.setBackground( ColorHolder.libraryBackgroundColor );
      tree.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );

      DragSource dragSource = new DragSource( tree, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK );
      dragSource.setTransfer( new Transfer[] { TextTransfer.getInstance() } );
      dragSource.addDragListener( this );

      for( int i = 0; i < editor.getScenes().size(); i++ )
      {
         SceneData scene = editor.getScenes().get( i );
         TreeItem item = new TreeItem( sceneItem, SWT.NONE );
         item.setText( Messages.getString( "editors.scene.scene" ) + " " + ( scene.getNumber() + 1 ) + " - " //$NON-NLS-1$ //$NON-NLS-2$
               + scene.getName() );
         item.setData( i );
         if( scene.isReleased() )
            item.setImage( ImageHolder.LIBRARY_SCENE_RELEASED_ICON );
         else
            item.setImage( ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
      }

      editItems();

      parent.layout( true, true );
   }

   /**
    * Rebuilds the content of the specials node from the opened scene's root string; when no scene
    * is current nothing is touched and the old groups stay.
    */
   public void editItems()
   {
      if( editor.getCurrentScene() != null )
      {
         // Old groups are disposed first so that repeated calls never stack groups under the
         // specials node.
         TreeItem[] childrenItems = specialItem.getItems();
         for (TreeItem it : childrenItems) {
            it.dispose();
         }

         SceneData opened = editor.getCurrentScene().getData();
         // Invoked before any special list is read; any result it returns is discarded.
         editor.getInitialScnes();

         // The root values compared below are distinct constants, so each call adds at most one
         // group; a root that matches none leaves the specials node empty.
         if( opened.getRoot().equals( "CP-TPRG" ) ) //$NON-NLS-1$
         {
            weeklyItem = new TreeItem( specialItem, SWT.NONE );

            // Only the weekly list is checked for null; the group node is created and labelled
            // either way, possibly with no children.
            if( editor.getWeeklyScenes() != null )
               for( int i = 0; i < editor.getWeeklyScenes().size(); i++ )
               {
                  SceneData scene = editor.getWeeklyScenes().get( i );
                  TreeItem item = new TreeItem( weeklyItem, SWT.NONE );
                  item.setText( Messages.getString( "editors.scene.scene" ) + " " + ( scene.getNumber() + 1 ) + " - " //$NON-NLS-1$ //$NON-NLS-2$
                        + scene.getName() );
                  // Data holds the position in the special list, as it does for the custom scenes.
                  item.setData( i );
                  item.setImage( scene.isReleased() ? ImageHolder.LIBRARY_SCENE_RELEASED_ICON
                        : ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
               }

            weeklyItem.setExpanded( true );
            weeklyItem.setText( Messages.getString( "editors.scene.weekly" ) ); //$NON-NLS-1$
            weeklyItem.setFont( FontsHolder.BOLD_8_FONT );
            weeklyItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );
         }

         // Same pattern as the weekly group for the calendar list, but without a null check, so
         // that list must exist whenever the root matches.
         if( opened.getRoot().equals( "CP-CAL" ) ) //$NON-NLS-1$
         {
            annualItem = new TreeItem( specialItem, SWT.NONE );
            for( int i = 0; i < editor.getCalendarScenes().size(); i++ )
            {
               SceneData scene = editor.getCalendarScenes().get( i );
               TreeItem item = new TreeItem( annualItem, SWT.NONE );
               item.setText( Messages.getString( "editors.scene.scene" ) + " " + ( scene.getNumber() + 1 ) + " - " //$NON-NLS-1$ //$NON-NLS-2$
                     + scene.getName() );
               item.setData( i );
               item.setImage( scene.isReleased() ? ImageHolder.LIBRARY_SCENE_RELEASED_ICON
                     : ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
            }

            annualItem.setExpanded( true );
            annualItem.setText( Messages.getString( "editors.scene.annual" ) ); //$NON-NLS-1$
            annualItem.setFont( FontsHolder.BOLD_8_FONT );
            annualItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );
         }

         // Same pattern for the fault list, which must likewise be non-null when the root matches.
         if( opened.getRoot().equals( "CP-MSGCNTR" ) ) //$NON-NLS-1$
         {
            faultItem = new TreeItem( specialItem, SWT.NONE );
            for( int i = 0; i < editor.getFaultScenes().size(); i++ )
            {
               SceneData scene = editor.getFaultScenes().get( i );
               TreeItem item = new TreeItem( faultItem, SWT.NONE );
               item.setText( Messages.getString( "editors.scene.scene" ) + " " + ( scene.getNumber() + 1 ) + " - " //$NON-NLS-1$ //$NON-NLS-2$
                     + scene.getName() );
               item.setData( i );
               item.setImage( scene.isReleased() ? ImageHolder.LIBRARY_SCENE_RELEASED_ICON
                     : ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
            }

            faultItem.setExpanded( true );
            faultItem.setText( Messages.getString( "editors.scene.fault" ) ); //$NON-NLS-1$
            faultItem.setFont( FontsHolder.BOLD_8_FONT );
            faultItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );
         }

         // Same pattern for the screen list, which must be non-null when the root matches.
         if( opened.getRoot().equals( "CP-SCR" ) ) //$NON-NLS-1$
         {
            screenItem = new TreeItem( specialItem, SWT.NONE );
            for( int i = 0; i < editor.getScreenScenes().size(); i++ )
            {
               SceneData scene = editor.getScreenScenes().get( i );
               TreeItem item = new TreeItem( screenItem, SWT.NONE );
               item.setText( Messages.getString( "editors.scene.scene" ) + " " + ( scene.getNumber() + 1 ) + " - " //$NON-NLS-1$ //$NON-NLS-2$
                     + scene.getName() );
               item.setData( i );
               item.setImage( scene.isReleased() ? ImageHolder.LIBRARY_SCENE_RELEASED_ICON
                     : ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
            }

            screenItem.setExpanded( true );
            screenItem.setText( Messages.getString( "editors.scene.screen" ) ); //$NON-NLS-1$
            screenItem.setFont( FontsHolder.BOLD_8_FONT );
            screenItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );
         }

         // Same pattern for the alarm clock list, which must be non-null when the root matches.
         if( opened.getRoot().equals( "CP-ALARM" ) ) //$NON-NLS-1$
         {
            alarmItem = new TreeItem( specialItem, SWT.NONE );
            for( int i = 0; i < editor.getAlarmClockScenes().size(); i++ )
            {
               SceneData scene = editor.getAlarmClockScenes().get( i );
               TreeItem item = new TreeItem( alarmItem, SWT.NONE );
               item.setText( Messages.getString( "editors.scene.scene" ) + " " + ( scene.getNumber() + 1 ) + " - " //$NON-NLS-1$ //$NON-NLS-2$
                     + scene.getName() );
               item.setData( i );
               item.setImage( scene.isReleased() ? ImageHolder.LIBRARY_SCENE_RELEASED_ICON
                     : ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
            }

            alarmItem.setExpanded( true );
            alarmItem.setText( Messages.getString( "editors.scene.alarm" ) ); //$NON-NLS-1$
            alarmItem.setFont( FontsHolder.BOLD_8_FONT );
            alarmItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );
         }

         // Same pattern for the short timer list, which must be non-null when the root matches.
         if( opened.getRoot().equals( "CP-SRTTMR" ) ) //$NON-NLS-1$
         {
            timerItem = new TreeItem( specialItem, SWT.NONE );
            for( int i = 0; i < editor.getShortTimerScenes().size(); i++ )
            {
               SceneData scene = editor.getShortTimerScenes().get( i );
               TreeItem item = new TreeItem( timerItem, SWT.NONE );
               item.setText( Messages.getString( "editors.scene.scene" ) + " " + ( scene.getNumber() + 1 ) + " - " //$NON-NLS-1$ //$NON-NLS-2$
                     + scene.getName() );
               item.setData( i );
               item.setImage( scene.isReleased() ? ImageHolder.LIBRARY_SCENE_RELEASED_ICON
                     : ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
            }

            timerItem.setExpanded( true );
            timerItem.setText( Messages.getString( "editors.scene.timer" ) ); //$NON-NLS-1$
            timerItem.setFont( FontsHolder.BOLD_8_FONT );
            timerItem.setImage( ImageHolder.LIBRARY_SCENE_ICON );
         }
      }
   }

   public Tree getTree()
   {
      return tree;
   }

   /**
    * Returns the live node; after renew any node returned earlier has been disposed, so callers
    * should fetch it again.
    */
   public TreeItem getSceneNode()
   {
      return sceneItem;
   }

   public TreeItem getSpecialNode()
   {
      return specialItem;
   }

   /**
    * Inserts a child with the released icon at position index under the scenes node, then
    * renumbers every child's data to its position. Example: with three children and index 1, the
    * new item becomes the second child and the data values run 0, 1, 2, 3.
    */
   public void createButtonPressed( String text, Object data, int index )
   {
      TreeItem item = new TreeItem( sceneItem, SWT.NONE, index );
      item.setText( text );
      item.setData( index );
      item.setImage( ImageHolder.LIBRARY_SCENE_RELEASED_ICON );

      for( int i = 0; i < sceneItem.getItemCount(); i++ )
         sceneItem.getItem( i ).setData( i );
   }

   /**
    * Finds top-level nodes whose label equals parent and disposes the first child whose full label
    * equals index; index is compared as label text, not used as a position. The data values of the
    * remaining children are left as they were, and any Throwable is logged.
    */
   public void deleteButtonPressed( String parent, String index )
   {
      try
      {
         TreeItem[] tis = tree.getItems();

         for( int i = 0; i < tis.length; i++ )
            if( tis[i].getText().equals( parent ) )
            {
               TreeItem[] childrens = tis[i].getItems();
               for( int j = 0; j < childrens.length; j++ )
                  if( childrens[j].getText().equals( index ) )
                  {
                     childrens[j].dispose();
                     break;
                  }
            }
      } catch( Throwable e )
      {
         LogUtil.logError(this.getClass(), "deleteButtonPressed() parent: " + parent + " index: "
               + index, e);
      }
   }

   /**
    * Clears the global drag source and the editor's scene group once a drag ends, whether or not
    * anything was dropped.
    */
   public void dragFinished( DragSourceEvent event )
   {
      ObjectsRegistry.setCurrentDragSource( null, ObjectsRegistry.DRAG_COMPONENT_NONE );
      SceneEditor.getInstance().setSceneGroup( null );
   }

   /**
    * Every drag carries the same fixed string; a drop target learns what was dragged from the
    * editor state set in dragStart.
    */
   public void dragSetData( DragSourceEvent event )
   {
      event.data = "inner scene"; //$NON-NLS-1$
   }

   /**
    * Cancels drags of top-level nodes and of group nodes under specialItem, so only scene leaves
    * can be dragged, and always as a copy.
    */
   public void dragStart( DragSourceEvent event )
   {
      try
      {
         event.detail = DND.DROP_COPY;

         TreeItem selectedItem = tree.getSelection()[0];
         if( selectedItem.getParentItem() == null || selectedItem.getParentItem() == specialItem )
         {
            event.doit = false;
            return;
         }
         ObjectsRegistry.setCurrentDragSource( tree, DND.DROP_COPY );
         // The index is the child's position under its group, e.g. the third child gives 2, which
         // lines up with the list position as long as the children are in list order.
         Integer index = selectedItem.getParentItem().indexOf( selectedItem );
         // Each group maps to a fixed group name that the editor uses together with the index; a
         // parent that matches none still registers the drag source but leaves the editor's group
         // unchanged.
         if( selectedItem.getParentItem().equals( sceneItem ) )
         {
            editor.setSceneGroup( "custom group" ); //$NON-NLS-1$
            editor.setDragData( index );
         }
         else if( selectedItem.getParentItem().equals( faultItem ) )
         {
            editor.setSceneGroup( "fault group" ); //$NON-NLS-1$
            editor.setDragData( index );
         }
         else if( selectedItem.getParentItem().equals( alarmItem ) )
         {
            editor.setSceneGroup( "alarm clock group" ); //$NON-NLS-1$
            editor.setDragData( index );
         }
         else if( selectedItem.getParentItem().equals( timerItem ) )
         {
            editor.setSceneGroup( "short timer group" ); //$NON-NLS-1$
            editor.setDragData( index );
         }
         else if( selectedItem.getParentItem().equals( weeklyItem ) )
         {
            editor.setSceneGroup( "weekly timers group" ); //$NON-NLS-1$
            editor.setDragData( index );
         }
         else if( selectedItem.getParentItem().equals( annualItem ) )
         {
            editor.setSceneGroup( "calendar group" ); //$NON-NLS-1$
            editor.setDragData( index );
         }
         else if( selectedItem.getParentItem().equals( screenItem ) )
         {
            editor.setSceneGroup( "screensaver group" ); //$NON-NLS-1$
            editor.setDragData( index );
         }
      } catch( Throwable e )
      {
         LogUtil.logError(this.getClass(), "dragStart() " + event, e);
      }
   }

   /**
    * Matches like deleteButtonPressed but relabels the first matching child; since releaseAction
    * and isReleased parse the number out of the label, newText must keep the "<scene> N - name"
    * form.
    */
   public void editButtonPressed( String parent, String index, String newText )
   {
      try
      {
         TreeItem[] tis = tree.getItems();

         for( int i = 0; i < tis.length; i++ )
            if( tis[i].getText().equals( parent ) )
            {
               TreeItem[] childrens = tis[i].getItems();
               for( int j = 0; j < childrens.length; j++ )
                  if( childrens[j].getText().equals( index ) )
                  {
                     childrens[j].setText( newText );
                     break;
                  }
            }
      } catch( Throwable e )
      {
         LogUtil.logError(this.getClass(), "editButtonPressed() parent: " + parent + " index: "
               + index + " newText: " + newText, e);
      }
   }

   /**
    * Runs just before each display of the context menu, because remove-all-when-shown has emptied
    * it; the factory rebuilds the entries for the current state.
    */
   public void menuAboutToShow( IMenuManager manager )
   {
      factory.prepareMenu( menuMgr );
   }

   /**
    * Toggles release state for the first selected item: selecting specialItem does nothing,
    * selecting the scenes node or a special group toggles the whole group through
    * releaseSpecialGroup, and selecting a scene leaf toggles only that scene.
    */
   public void releaseAction()
   {
      TreeItem item = tree.getSelection()[0];
      if( item.equals( specialItem ) )
         return;
      if( item.equals( sceneItem )
            || ( item.getParentItem() != null && item.getParentItem().equals( specialItem ) ) )
         releaseSpecialGroup( item );
      else
      {
         // scene number is parsed from the item text "<scene> N - name"
         int number = Integer.parseInt( item.getText().substring(
               ( Messages.getString( "editors.scene.scene" ) + " " ).length(), //$NON-NLS-1$ //$NON-NLS-2$
               item.getText().indexOf( "-" ) - 1 ) ); //$NON-NLS-1$

         // The parsed label number is one more than the stored number: if the prefix message were
         // Scene, the label "Scene 3 - Hall" gives substring(6, 7) = "3", which matches the scene
         // whose getNumber() is 2; the list is then picked by the leaf's parent group.
         Vector<SceneData> scenes = null;
         if( item.getParentItem().equals( sceneItem ) )
            scenes = editor.getScenes();
         else if( item.getParentItem().equals( weeklyItem ) )
            scenes = editor.getWeeklyScenes();
         else if( item.getParentItem().equals( annualItem ) )
            scenes = editor.getCalendarScenes();
         else if( item.getParentItem().equals( faultItem ) )
            scenes = editor.getFaultScenes();
         else if( item.getParentItem().equals( alarmItem ) )
            scenes = editor.getAlarmClockScenes();
         else if( item.getParentItem().equals( screenItem ) )
            scenes = editor.getScreenScenes();
         else if( item.getParentItem().equals( timerItem ) )
            scenes = editor.getShortTimerScenes();

         // Every scene with that number is toggled, and the item icon follows the last one
         // toggled.
         for (SceneData sd : scenes) {
            if( sd.getNumber() == number - 1 )
            {
               sd.setReleased( !sd.isReleased() );
               item.setImage( sd.isReleased() ? ImageHolder.LIBRARY_SCENE_RELEASED_ICON
                     : ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
            }
         }
      }
   }

   /**
    * Puts all scenes of a group into one state: if any is unreleased, all become released;
    * otherwise, an empty list included, all become unreleased. Example: released plus unreleased
    * ends with both released, while two released scenes end with both unreleased. The child icons
    * are then all set to match.
    */
   private void releaseSpecialGroup( TreeItem item )
   {
      Vector<SceneData> scenes = null;
      // The scenes node never equals a group node, so the chain below leaves this choice in place.
      if( item.equals( sceneItem ) )
         scenes = editor.getScenes();
      if( item.equals( weeklyItem ) )
         scenes = editor.getWeeklyScenes();
      else if( item.equals( annualItem ) )
         scenes = editor.getCalendarScenes();
      else if( item.equals( faultItem ) )
         scenes = editor.getFaultScenes();
      else if( item.equals( alarmItem ) )
         scenes = editor.getAlarmClockScenes();
      else if( item.equals( screenItem ) )
         scenes = editor.getScreenScenes();
      else if( item.equals( timerItem ) )
         scenes = editor.getShortTimerScenes();

      // release all if any scene is unreleased, otherwise unrelease all
      boolean foundNotReleased = false;
      for (SceneData sd : scenes) {
         if( !sd.isReleased() )
         {
            foundNotReleased = true;
            break;
         }
      }

      for (SceneData sd : scenes) {
         sd.setReleased( foundNotReleased );
      }

      // Every child item gets the new icon, whether or not it has a matching scene in the list.
      for (TreeItem next : item.getItems()) {
         next.setImage( foundNotReleased ? ImageHolder.LIBRARY_SCENE_RELEASED_ICON
               : ImageHolder.LIBRARY_SCENE_UNRELEASED_ICON );
      }
   }

   /**
    * Parses the scene number from the label as releaseAction does, picks the list from the item's
    * parent, and returns the flag of the first scene whose number equals the parsed value minus
    * one; when none matches it returns true. The item must be a scene leaf, because only leaves
    * carry the "<scene> N - name" label.
    */
   public boolean isReleased( TreeItem item )
   {
      int number = Integer.parseInt( item.getText().substring(
            ( Messages.getString( "editors.scene.scene" ) + " " ).length(), //$NON-NLS-1$ //$NON-NLS-2$
            item.getText().indexOf( "-" ) - 1 ) ); //$NON-NLS-1$

      Vector<SceneData> scenes = null;
      if( item.getParentItem().equals( sceneItem ) )
         scenes = editor.getScenes();
      else if( item.getParentItem().equals( weeklyItem ) )
         scenes = editor.getWeeklyScenes();
      else if( item.getParentItem().equals( annualItem ) )
         scenes = editor.getCalendarScenes();
      else if( item.getParentItem().equals( faultItem ) )
         scenes = editor.getFaultScenes();
      else if( item.getParentItem().equals( alarmItem ) )
         scenes = editor.getAlarmClockScenes();
      else if( item.getParentItem().equals( screenItem ) )
         scenes = editor.getScreenScenes();
      else if( item.getParentItem().equals( timerItem ) )
         scenes = editor.getShortTimerScenes();

      for (SceneData sd : scenes) {
         if( sd.getNumber() == number - 1 )
            return sd.isReleased();
      }

      return true;
   }
}
