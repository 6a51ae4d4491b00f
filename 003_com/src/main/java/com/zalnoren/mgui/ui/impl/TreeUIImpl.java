/*
 * Draws a tree component row by row and turns mouse, focus, keyboard and selection events into
 * expand, collapse, selection and scrolling changes. installUI stores the tree, sets the icons,
 * the renderer and the tree's selection model, adds listeners, and binds keystrokes either to the
 * inner actions Traverse, Roll and MaxScroll or to this object's own command handler. uninstallUI
 * undoes each of these steps. Layout and painting share one handle width, the width of the wider
 * expand or collapse icon. It sets both the indent per tree level and the column where handles and
 * dotted connector lines are drawn. Actions take the lead selection index as the current row,
 * change the selection model, and then scroll the affected rows into view.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.ActionImpl;
import com.zalnoren.mgui.CellRendererPane;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListSelectionModel;
import com.zalnoren.mgui.tree.PTree;
import com.zalnoren.mgui.tree.TreeCellRenderer;
import com.zalnoren.mgui.tree.TreeCellRendererImpl;
import com.zalnoren.mgui.tree.TreeNode;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.TreeUI;

/**
 * The UI object is itself the tree's property, mouse, focus and list-selection listener, and the
 * handler for string commands, so each instance serves a single tree at a time.
 */
public class TreeUIImpl extends ComponentUIImpl implements TreeUI, 
		PropertyChangeListener,
		MouseListener,
		FocusListener,
		ListSelectionListener,
		ActionListener {
	/**
	 * Set in installUI before any other install step and cleared at the end of uninstallUI; every
	 * method below reads it.
	 */
	protected PTree            tree;
	/**
	 * The renderer used for layout and painting: the tree's own renderer, or uiCellRenderer when
	 * the tree had none. propertyChange replaces it when the tree's "cellRenderer" property
	 * changes.
	 */
	protected TreeCellRenderer currentCellRenderer;
	/**
	 * Created on each install. It is handed to the tree only when the tree has no renderer, and
	 * uninstall removes it from the tree only if the tree still holds it.
	 */
	protected TreeCellRenderer uiCellRenderer;
	/**
	 * Added to the tree as a child on install and removed and disposed on uninstall; paintRow
	 * stamps each row's renderer component through it.
	 */
	protected CellRendererPane rendererPane;
	protected Image                 collapsedIcon;
	protected Image                 expandedIcon;	
	/**
	 * Zero when the root and its handle are both visible, otherwise one handle width. It is
	 * subtracted from every row's x so the hidden root column takes no space.
	 */
	protected int                   rootHiddenOffset;
	/**
	 * Read once from the tree in installDefaults; propertyChange does not refresh it.
	 */
	protected ListSelectionModel    selectionModel;
	/**
	 * Written by the keyboard actions in single-selection mode, and only while it is still null,
	 * so it keeps the first node recorded.
	 */
	private   TreeNode              oldSelected;
	
	/////////////////////////////////////////////////////////////////////////
	// Constants
	/////////////////////////////////////////////////////////////////////////
	
	public static final String COLLAPSE_CMD = "TreeUIImpl.Collapse";
	/**
	 * Action command strings. actionPerformed matches them with ==, so an event must carry these
	 * exact constant objects.
	 */
	public static final String COLLAPSE_ALL_CMD = "TreeUIImpl.CollapseAll";
	public static final String EXPAND_CMD = "TreeUIImpl.Expand";
	public static final String EXPAND_ALL_CMD = "TreeUIImpl.ExpandAll";
	public static final String SELECT_ALL_CMD = "TreeUIImpl.SelectAll";
	public static final String SELECT_NONE_CMD = "TreeUIImpl.SelectNone";
	public static final String SELECT_CMD = "TreeUIImpl.Select";
	public static final String SELECT_SHIFT_CMD = "TreeUIImpl.SelectShift";
	public static final String SELECT_CONTROL_CMD = "TreeUIImpl.SelectControl";
	public static final String SELECT_SHIFT_CONTROL_CMD = "TreeUIImpl.SelectShiftControl";
	/**
	 * Horizontal and vertical scroll commands move the visible rectangle by 10 pixels.
	 */
	public static final String SCROLL_H_POS_CMD = "TreeUIImpl.ScrollHPos";
	public static final String SCROLL_H_NEG_CMD = "TreeUIImpl.ScrollHNeg";
	public static final String SCROLL_V_POS_CMD = "TreeUIImpl.ScrollVPos";
	public static final String SCROLL_V_NEG_CMD = "TreeUIImpl.ScrollVNeg";
			
	/////////////////////////////////////////////////////////////////////////
	// Public methods
	/////////////////////////////////////////////////////////////////////////
	
	public static ComponentUI createUI(PComponent c) {
		// A new instance per component, because the UI keeps per-tree state in its fields.
		return new TreeUIImpl();
	}
	
	/**
	 * Returns the wider of the two icons, or 0 when neither is set. Example: collapsed 9 px and
	 * expanded 11 px give 11, and that value is the indent for each tree level.
	 */
	public int getHandleWidth() {
		int width = 0;
		if( collapsedIcon != null ) {
			width = Math.max( width, collapsedIcon.getWidth( ) );
		}
		if( expandedIcon != null ) {
			width = Math.max( width, expandedIcon.getWidth( ) );
		}
		return width;
	}
	
	/**
	 * Returns the taller of the two icons, or 0 when neither is set.
	 */
	public int getHandleHeight() {
		int height = 0;
		if( collapsedIcon != null ) {
			height = Math.max( height, collapsedIcon.getHeight( ) );
		}
		if( expandedIcon != null ) {
			height = Math.max( height, expandedIcon.getHeight( ) );
		}
		return height;
	}

	/**
	 * Computes a row's bounds with y fixed at 0, so the caller has to place the row vertically. x
	 * is depth * handleWidth - rootHiddenOffset + indentSpace. With a 16 px handle and root and
	 * handle both visible, a node at depth 2 gets 32 - 0 + 16 = 48.
	 */
	public Rectangle getPreferredNodeRect( TreeNode node, 
													int row, 
													int depth, 
													boolean leaf) {
		Dimension size = null;
		int indentSpace = 0;
		// Non-leaf nodes with a drawn handle, and every leaf, get one handle width of indent. A
		// root whose handle is hidden gets the same indent. A root drawn without a handle while
		// its handle setting is on gets none.
		if ( isPaintingExpandArea( node, row, leaf, node.isLeaf( ) ) ) {
			indentSpace = getHandleWidth( ); 
		} else {
			if ( node.isLeaf( ) ) {
				indentSpace = getHandleWidth( );
			} else {
				if ( ( node == tree.getRoot( ) && 
					   ( ! tree.isRootHandleVisible( ) ) ) ) {
					indentSpace = getHandleWidth( );
				}
			}
		}
		// With neither root nor root handle shown, one more handle width is taken away so the
		// first visible level starts at the left edge.
		if ( ( !tree.isRootHandleVisible( ) ) &&
			 ( ! tree.isRootVisible( ) ) ) {
			indentSpace -= getHandleWidth( ); 
		}
		
		// The renderer is configured just as paint will configure it, so that its preferred size
		// matches what gets drawn.
		PComponent rendererComp =  
				currentCellRenderer.getTreeCellRendererComponent( tree, 
																 getDataForRender(node, row), 
																 selectionModel.isSelectedIndex( row ), 
																 tree.isExpanded( node ), 
																 node.isLeaf( ),
																 row,
																 tree.hasFocus( ) );
		size = rendererComp.getPreferredSize( );
		// The height is at least the tree's row height and is rounded up to an even number, e.g.
		// 17 becomes 18, to match the 2-pixel step of the dotted lines in paintDash.
		int height = Math.max( tree.getRowHeight( ), size.height );
		if (height % 2 != 0) {
			++height;
		}
		Rectangle res =	Rectangle.getRectangle(
											depth * getHandleWidth() - rootHiddenOffset + indentSpace, 
											0,  
											size.width, 
											height); 
		// Size comes from a pooled Dimension and is returned to the pool once its values have been
		// copied into the result.
		Recycler.recycle(size); 
		return res;
	}
	
	protected Object getDataForRender(TreeNode node, int row) {
		return node;
	}
	
	/**
	 * The width is the largest right edge (x + width) of any row, and the height is the sum of all
	 * row heights. Rows whose rectangle is null add nothing, and a tree with no rows gives 0 x 0.
	 */
	public Dimension getPreferredSize( PComponent c ) {
		Dimension size = Dimension.getDimension( 0, 0 );
		if ( tree != null ) {
			int rowCount = tree.getRowCount( );
			if ( rowCount > 0 ) {
				for ( int i = rowCount - 1; i >= 0; --i ) {
					Rectangle nodeRect = tree.getRowRect( i );
					if ( nodeRect != null ) {
						size.width = Math.max( size.width, nodeRect.x + nodeRect.width );
						size.height += nodeRect.height;
					}
					Rectangle.recycle( nodeRect );
				}
			}
		}
		return size;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Protected methods
	/////////////////////////////////////////////////////////////////////////
	
    protected void installDefaults( PComponent c ) {
		// The icons are set before recalculateRootOffset runs, because the offset uses the handle
		// width the icons define.
		setExpandedIcon( LookAndFeel.getLFImage( "PTree", "Expanded icon" ) );
		setCollapsedIcon( LookAndFeel.getLFImage( "PTree", "Collapsed icon" ) );
		rendererPane = new CellRendererPane();
		// The selection model is captured here, so any later replacement of the tree's model is
		// not seen by this UI.
		selectionModel = tree.getSelectionModel( );
		uiCellRenderer = new TreeCellRendererImpl();
		currentCellRenderer = tree.getCellRenderer( );
		// If the tree has no renderer, the UI's own renderer is installed on the tree and used.
		if ( currentCellRenderer == null ) {
			tree.setCellRenderer( uiCellRenderer );
			currentCellRenderer = uiCellRenderer;
		}
		tree.add( rendererPane );
		recalculateRootOffset( );
		tree.setFont( LookAndFeel.getLFFont( "Defaults", "Font" ) );
		tree.setForeground( LookAndFeel.getLFColor( "Defaults", "Foreground" ) );
		tree.setBackground( LookAndFeel.getLFColor( "Defaults", "Background" ) );
		tree.setDashColor( LookAndFeel.getLFColor("PTree", "Dash color") );
	}
	
	protected void installListeners( PComponent c ) {
		tree.addPropertyChangeListener( this );
		tree.addMouseListener( this );
		tree.addFocusListener( this );
		tree.addListSelectionListener( this );
    }
	
	// Key codes: 10 enter, 32 space, 33/34 page up/down, 35/36 end/home,
	// 37-40 arrows, 65 A, 90 Z, 106 multiply, 107 add, 109 subtract, 111 divide.
	// Modifiers: 1 shift, 2 control, 3 shift + control.
	protected void installKeyboardActions( PComponent c ) {
		// Plain arrows, Enter, page keys, Home and End go to action objects. Roll takes (page
		// step, row step), and Traverse and MaxScroll take a direction. The shorter constructors
		// leave the shift and control flags false.
		tree.registerKeyboardAction( new Traverse( 1, "RIGHT" ), KeyStroke.getKeyStroke( KeyEvent.M_VK_RIGHT, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Traverse( -1, "LEFT" ), KeyStroke.getKeyStroke( KeyEvent.M_VK_LEFT, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Traverse( 0, "TOGGLE" ), KeyStroke.getKeyStroke( KeyEvent.M_VK_ENTER, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( -1, 0, "PAGE_UP" ), KeyStroke.getKeyStroke( 33, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 1, 0, "PAGE_DOWN" ), KeyStroke.getKeyStroke( 34, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 0, -1, "UP" ), KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 0, 1, "DOWN" ), KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new MaxScroll( -1, "HOME" ), KeyStroke.getKeyStroke( 36, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new MaxScroll( 1, "END" ), KeyStroke.getKeyStroke( 35, 0 ), PComponent.WHEN_FOCUSED );
		
		// Ctrl+Left and Ctrl+Right scroll sideways rather than moving the selection; the Space
		// variants go to the select commands in actionPerformed.
		tree.registerKeyboardAction( this, SCROLL_H_NEG_CMD, KeyStroke.getKeyStroke( KeyEvent.M_VK_LEFT, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, SCROLL_H_POS_CMD, KeyStroke.getKeyStroke( KeyEvent.M_VK_RIGHT, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, SELECT_CMD, KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, SELECT_SHIFT_CMD, KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, KeyEvent.SHIFT_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, SELECT_CONTROL_CMD, KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, SELECT_SHIFT_CONTROL_CMD, KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		// The shift and control flags are passed on to updateListSelection when the list is not in
		// single-selection mode.
		tree.registerKeyboardAction( new Traverse( 1, "RIGHT+SHIFT", true, false ), KeyStroke.getKeyStroke( KeyEvent.M_VK_RIGHT, KeyEvent.SHIFT_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Traverse( 1, "RIGHT+SHIFT+CTRL", true, true ), KeyStroke.getKeyStroke( KeyEvent.M_VK_RIGHT, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Traverse( -1, "LEFT+SHIFT", true, false ), KeyStroke.getKeyStroke( KeyEvent.M_VK_LEFT, KeyEvent.SHIFT_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Traverse( -1, "LEFT+SHIFT+CTRL", true, true ), KeyStroke.getKeyStroke( KeyEvent.M_VK_LEFT, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );	
		tree.registerKeyboardAction( new Roll( -1, 0, "PAGE_UP+SHIFT", true, false ), KeyStroke.getKeyStroke( 33, KeyEvent.SHIFT_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( -1, 0, "PAGE_UP+CTRL", false, true ), KeyStroke.getKeyStroke( 33, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( -1, 0, "PAGE_UP+SHIFT+CTRL", true, true ), KeyStroke.getKeyStroke( 33, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 1, 0, "PAGE_DOWN+SHIFT", true, false ), KeyStroke.getKeyStroke( 34, KeyEvent.SHIFT_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 1, 0, "PAGE_DOWN+CTRL", false, true ), KeyStroke.getKeyStroke( 34, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 1, 0, "PAGE_DOWN+SHIFT+CTRL", true, true ), KeyStroke.getKeyStroke( 34, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 0, -1, "UP+SHIFT", true, false ), KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 0, -1, "UP+CTRL", false, true ), KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 0, -1, "UP+SHIFT+CTRL", true, true ), KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 0, 1, "DOWN+SHIFT", true, false ), KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 0, 1, "DOWN+CTRL", false, true ), KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new Roll( 0, 1, "DOWN+SHIFT+CTRL", true, true ), KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new MaxScroll( -1, "HOME+SHIFT", true, false ), KeyStroke.getKeyStroke( 36, KeyEvent.SHIFT_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new MaxScroll( -1, "HOME+CTRL", false, true ), KeyStroke.getKeyStroke( 36, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new MaxScroll( -1, "HOME+SHIFT+CTRL", true, true ), KeyStroke.getKeyStroke( 36, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new MaxScroll( 1, "END+SHIFT", true, false ), KeyStroke.getKeyStroke( 35, KeyEvent.SHIFT_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new MaxScroll( 1, "END+CTRL", false, true ), KeyStroke.getKeyStroke( 35, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( new MaxScroll( 1, "END+SHIFT+CTRL", true, true ), KeyStroke.getKeyStroke( 35, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, SELECT_ALL_CMD, KeyStroke.getKeyStroke( 65, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, SELECT_NONE_CMD, KeyStroke.getKeyStroke( 90, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		// The multiply and divide keys expand or collapse the lead node, and with Ctrl they act on
		// its whole subtree; add and subtract duplicate the plain expand and collapse.
		tree.registerKeyboardAction( this, EXPAND_CMD, KeyStroke.getKeyStroke( 106, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, EXPAND_ALL_CMD, KeyStroke.getKeyStroke( 106, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, COLLAPSE_CMD, KeyStroke.getKeyStroke( 111, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, COLLAPSE_ALL_CMD, KeyStroke.getKeyStroke( 111, KeyEvent.CTRL_MASK ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, EXPAND_CMD, KeyStroke.getKeyStroke( 107, 0 ), PComponent.WHEN_FOCUSED );
		tree.registerKeyboardAction( this, COLLAPSE_CMD, KeyStroke.getKeyStroke( 109, 0 ), PComponent.WHEN_FOCUSED );
	}
	
	/////////////////////////////////////////////////////////////////////////
	// PComponentUI methods
	/////////////////////////////////////////////////////////////////////////
	
	public void installUI( PComponent c ) {
		// tree is assigned before the install steps because each of them reads it.
		super.installUI( c );
		tree = (PTree)c;
		installDefaults( c );
		installListeners( c );
		installKeyboardActions( c );
	}
	
	/**
	 * Icons are set to null first so that setExpandedIcon and setCollapsedIcon drop the tree as
	 * their image observer.
	 */
	protected void uninstallDefaults( PComponent c ) {
		setExpandedIcon( null );
		setCollapsedIcon( null );
		tree.remove( rendererPane );
		
		rendererPane.dispose();
		currentCellRenderer = null;
		// The tree's renderer is cleared only if it is still the one installed here; a renderer
		// supplied by the application stays.
		if ( tree.getCellRenderer( ) == uiCellRenderer ) {
			tree.setCellRenderer( null );
		}
		uiCellRenderer.dispose();
		rendererPane = null;
		selectionModel = null;
	}
	
	protected void uninstallListeners( PComponent c ) {
		tree.removeListSelectionListener( this );
		tree.removeFocusListener( this );
		tree.removeMouseListener( this );
		tree.removePropertyChangeListener( this );
	}
	
	/**
	 * Each keystroke bound in installKeyboardActions has to be removed here. A new binding added
	 * there without a matching line here would outlive the UI.
	 */
	protected void uninstallKeyboardActions( PComponent c ) {
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_RIGHT, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_LEFT, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_ENTER, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 33, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 34, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 36, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 35, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, KeyEvent.SHIFT_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_RIGHT, KeyEvent.SHIFT_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_RIGHT, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_RIGHT, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_LEFT, KeyEvent.SHIFT_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_LEFT, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_LEFT, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 33, KeyEvent.SHIFT_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 33, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 33, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 34, KeyEvent.SHIFT_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 34, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 34, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 36, KeyEvent.SHIFT_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 36, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 36, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 35, KeyEvent.SHIFT_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 35, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 35, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 65, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 90, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 106, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 106, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 111, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 111, KeyEvent.CTRL_MASK ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 107, 0 ) );
		tree.unregisterKeyboardAction( KeyStroke.getKeyStroke( 109, 0 ) );
	}
	
	public void uninstallUI( PComponent c ) {
		super.uninstallUI( c );
		uninstallDefaults( c );
		uninstallListeners( c );
		// Keyboard bindings are removed while tree is still set; it is cleared only after every
		// uninstall step.
		uninstallKeyboardActions( c );
		tree = null;
	}
	
	public void paint( Graphics g, PComponent comp ) {
		// A clip with negative y is replaced by the visible rectangle. Painting starts at the row
		// under the clip's top and stops after the row whose bottom reaches the clip's bottom.
		Rectangle clip = g.getClipBounds( );
		if (clip.y < 0) {
			Rectangle.recycle( clip );
			clip = comp.getVisibleRect( );
		}
		int maxY = clip.y + clip.height;
		int currentRow = tree.getRowForY( clip.y );
		if ( currentRow < 0 ) {
			Rectangle.recycle( clip );
			return;
		}
		boolean renderOnFocus = tree.hasFocus( );
		Rectangle cellRect = null;
		boolean rootVisible = tree.isRootVisible( );
		int rowCount = tree.getRowCount( );
		// A visible root gives start level 1, a hidden one level 2. paintDash uses this to decide
		// which levels get connector lines.
		int startLevel =  rootVisible ? 1 : 2;
		// Only the lead row is rendered with the focus flag, and only while the tree has focus.
		int anchorRow = selectionModel.getLeadSelectionIndex( ); 
		
		rowCount = tree.getRowCount();
		for (int i = currentRow; i < rowCount; ++i) {
			TreeNode node = tree.getNodeForRow(i);
			if (node != null) {
				boolean selected;
				boolean expanded = tree.isExpanded( node );
				boolean leaf = node.isLeaf( );
				selected = selectionModel.isSelectedIndex(i);
				PComponent renderer = currentCellRenderer.getTreeCellRendererComponent( tree, getDataForRender(node, i), 
																					selected, expanded, leaf, i, 
																					renderOnFocus && 
																					(anchorRow == i) );
				cellRect = tree.getRowRect(i);
				if ( cellRect != null ) {
					// Paint the dash iff needed 
					paintDash( g, cellRect, node, i, expanded, leaf, 
							startLevel, maxY );				
					// Draw the control box
					if ( isPaintingExpandArea( node, i, expanded, leaf ) ) {
						int width = cellRect.width;
						cellRect.width = getHandleWidth();
						paintExpandControl( g, cellRect, node, i, expanded, leaf );
						cellRect.width = width;
					}
					// Paint the current row.
					paintRow( g, cellRect, clip, node, i, expanded, leaf, 
							renderer );
					// Once a row reaches the bottom of the clip, the clip is restored and both
					// pooled rectangles are released before returning early.
					if ( ( cellRect.y + cellRect.height ) >= maxY ) {
						g.setClip( clip );
						Recycler.recycle(clip);
						Recycler.recycle(cellRect);
						cellRect = null;
						return;
					}
					Recycler.recycle( cellRect );
				}
			}
		}
		g.setClip( clip );
		Recycler.recycle(clip);

	}
	
	protected void paintDash( Graphics g, Rectangle paintRect,
			  				  TreeNode node, int currentRow, 
			  				  boolean expanded, boolean leaf, 
							  int startLevel, int maxY ) {
		int level = node.getLevel( );
		// With the root visible (start level 1), the root gets a stub only if it has children and
		// every deeper node gets one. With the root hidden (start level 2), level-1 nodes get one
		// only if they have children.
		if ( ( level >= startLevel - 1 ) && ( ( level > startLevel - 1 ) || !leaf ) ) {
			int hWidth = getHandleWidth();
			int centerX = paintRect.x; 		
			int startX = paintRect.x - ( hWidth / 2 );
			// The vertical midpoint is rounded down to an even pixel, e.g. y 20 and height 18 give
			// 29, then 28, so dots stay in step with the vertical lines.
			int y = paintRect.y + ( paintRect.height / 2 );
			if (y % 2 != 0) {
				--y;
			}
			Color dashColor = tree.getDashColor();
			if (dashColor == null) {
				dashColor = tree.getForeground();
			}
			g.setColor( dashColor );
			for (int i = startX; i < centerX; i += 2) {
				g.drawLine( i, y, i, y ); // horizontal line
			}
	
			// Walks from the node up through its ancestors while their level is at least the start
			// level. Each of them can add a vertical segment at its own column, half a handle left
			// of its row's x.
			if ( level > startLevel - 1 ) {
				TreeNode originNode = node;
				TreeNode parent;
				int row = currentRow;
				while ((node != null) && (node.getLevel() >= startLevel)) {
					parent = node.getParent();
					if (parent != null) {
						// Passes the previous row as a search hint and gets the row of the current
						// ancestor; only that row's x is used.
						row = tree.getRowForNode( node, row, false );
						Rectangle cellRect = tree.getRowRect(row);
						if (cellRect != null) {
							int nodeBottomY = -1;
							// The last child of a parent draws a segment only for the row being
							// painted, ending at the row's middle to form the elbow. An ancestor
							// with a later sibling draws a segment through the full height of the
							// row, so the line goes on to that sibling.
							if (parent.getLastChild() == node) {
								if (originNode == node) {
									nodeBottomY = paintRect.y + (paintRect.height / 2);
								}
							} else {
								nodeBottomY = paintRect.y + (paintRect.height - 1);
							}
							if (nodeBottomY > -1) {
								// The end is clamped to the bottom of the clip, and the start is
								// rounded down to an even pixel.
								int endY = nodeBottomY < maxY ? nodeBottomY : maxY;
								int startY = paintRect.y;
								if (startY % 2 != 0) {
									--startY;
								}
								int lineX = cellRect.x - ( hWidth / 2 );
								for (int i = startY; i <= endY; i += 2) {
									// vertical line
									g.drawLine( lineX, i, lineX, i );
								}
							}
						}
						Recycler.recycle( cellRect );
						cellRect = null;
					}
					node = node.getParent( );
				}
			}
		}
	}
	
	protected void paintRow( Graphics g, Rectangle rect, 
								Rectangle clip, TreeNode node, 
								int rowIndex, boolean expanded, boolean leaf,
								PComponent renderer ) {
		// Rows outside the clip are skipped; the renderer component is stamped at the row's bounds
		// through the renderer pane.
		if ( ( rect != null ) && ( rect.intersects( clip ) ) ) {
			rendererPane.render( g, renderer, tree, rect.x, rect.y, 
									rect.width, rect.height, true );
		}
	}
	
	/**
	 * Centers the expanded or collapsed icon half a handle width left of the row's x, at the row's
	 * middle. With x 48, a 16 px handle and a 9x9 icon, the center is at 40 and the icon is drawn
	 * from x 36. Leaves and missing icons draw nothing.
	 */
	protected void paintExpandControl( Graphics g, 
									   Rectangle paintRect, 
			  							 TreeNode node, int currentRow, 
			  							 boolean expanded, boolean leaf ) {
		if ( !leaf ) {
			Image icon = expanded ? getExpandedIcon( ) : getCollapsedIcon( );
			
			if ( icon != null ) {
				int x = paintRect.x - ( getHandleWidth() / 2 );
				int y = paintRect.y + (  paintRect.height / 2 );
				g.drawImage( icon, x - ( icon.getWidth( ) / 2 ), y - ( icon.getHeight( ) / 2 ) );
			}
		}
	}
	
	/**
	 * Leaves never get a handle. The root (level 0) gets one only when both the root and its
	 * handle are visible; every other non-leaf node gets one.
	 */
	protected boolean isPaintingExpandArea( TreeNode node, int row, 
												boolean expanded, boolean leaf ) {
		boolean result = true;
		if ( leaf ) {
			result = false;
		} else {
			if ( ( node.getLevel( ) == 0 ) && 
					 ( !tree.isRootVisible( ) || !tree.isRootHandleVisible( ) ) ) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Called on install and when root visibility, handle visibility or font changes, so layout
	 * picks up the new offset.
	 */
	protected void recalculateRootOffset( ) {
		rootHiddenOffset = 
			( tree.isRootVisible( ) && tree.isRootHandleVisible( ) ) ? 0 : getHandleWidth( );
	}
	
	public Image getExpandedIcon( ) {
		return expandedIcon;
	}

	/**
	 * Moves the tree's observer registration from the old image to the new one. Passing null, as
	 * uninstall does, just unregisters.
	 */
	public void setExpandedIcon( Image icon ) {
		PGUIUtilities.removeObserver( tree, expandedIcon );
		this.expandedIcon = icon;
		PGUIUtilities.addObserver( tree, expandedIcon );
	}

	public Image getCollapsedIcon( ) {
		return collapsedIcon;
	}

	public void setCollapsedIcon( Image icon ) {
		PGUIUtilities.removeObserver( tree, collapsedIcon );
		this.collapsedIcon = icon;
		PGUIUtilities.addObserver( tree, collapsedIcon );
	}
	
	/**
	 * True only for a non-leaf node, not the root unless the root handle is visible, and x in the
	 * handle column [nodeX - handleWidth, nodeX], ends included. Example: nodeX 48 and handle 16
	 * give 32..48. y is not checked.
	 */
	protected boolean isInExpandArea( TreeNode node, int x, int y ) {
		boolean result = false;
		
		if ( ( node != null ) && ( !node.isLeaf( ) ) && 
			 ( ( node != tree.getRoot( ) ) || tree.isRootHandleVisible( ) ) ) {
			Rectangle rect = tree.getNodeRect( node );
			int nodeX = rect.x;
			Rectangle.recycle( rect );
			rect = null;
			if ( ( x >= nodeX - getHandleWidth( ) ) && ( x <= nodeX ) ) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Expanding scrolls the newly shown children into view. Any node that is already expanded, or
	 * is a leaf, goes to collapseNode.
	 */
	public void toggleExpandState( TreeNode node ) {
		if ( ( !tree.isExpanded( node ) ) && ( !node.isLeaf( ) ) ) {
			// The node that sits just below the expanding node is remembered, so its new row after
			// the update marks where the children end.
			int row = tree.getRowForNode( node );
			int nextRow = row + 1;
			TreeNode nextSibling = null;
			if (nextRow < tree.getRowCount()) {
				nextSibling = tree.getNodeForRow(nextRow);
			}
			node.getNextSibling();
			tree.expandNode( node );
			tree.updateTree();
			// Example: node at row 3 with node B at row 4. After five children appear B is at row
			// 9, so rows 3..8 are scrolled into view. If nothing was below, the range runs to the
			// last row.
			int lastRow = tree.getRowForNode(nextSibling);
			visualizeRows( row, lastRow != -1 ? lastRow - 1 : tree.getRowCount() - 1 );				
		} else {
			tree.collapseNode( node );
			tree.updateTree();
		}
	}
	
	/**
	 * Scrolls so that rows startRow..endRow are visible, using a full-width rectangle from the top
	 * of the first row to the bottom of the last. Out-of-range rows or a null tree do nothing.
	 */
	public void visualizeRows( int startRow, int endRow ) {
		Rectangle startRect = null;
		Rectangle endRect = null;
		if ( ( tree != null ) && ( startRow >= 0 ) && 
			 ( endRow < tree.getRowCount( ) ) ) {
			if ( startRow == endRow ) {
				startRect = tree.getRowRect( startRow );
			} else {
				startRect = tree.getRowRect( startRow );
				endRect = tree.getRowRect( endRow );
				if (( startRect != null ) && ( endRect != null )) {
					startRect.height = endRect.y + endRect.height - startRect.y;
				}
				Rectangle.recycle( endRect );
				endRect = null;
			}
			if ( startRect != null ) {
				startRect.x = 0;
				startRect.width = tree.getWidth( );
				tree.scrollRectToVisible( startRect );
				Rectangle.recycle( startRect );
				startRect = null;
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	// MouseListener implementation
	/////////////////////////////////////////////////////////////////////////
	
	public void mousePressed(MouseEvent e) {
		if ( ( tree != null ) && ( tree.isEnabled( ) ) ) {
			// Focus is requested first, so the click is handled with the tree focused even when it
			// then returns early.
			tree.requestFocus( );
			int x = e.getX( );
			int y = e.getY( );
			int row = tree.getRowForY( y );
			if ( row > -1 ) {
				boolean ctrl = e.isControlDown( ); 
				e.getModifiers();
				TreeNode node = tree.getNodeForRow( row );
				if ( node != null ) {
					Rectangle selectRect = tree.getNodeRect( node );
					try {
						// Clicks below the node's rectangle inside the row are ignored.
						if ( y > selectRect.y + selectRect.height ) {
							return;
						}
						boolean leftMouse = PGUIUtilities.isLeftMouseButton( e );

						// A left click on the handle changes expansion only and never the
						// selection. Ctrl+Shift expands or collapses the whole subtree. Ctrl alone
						// expands the node plus its single-child chain. A plain click toggles the
						// node.
						if ( leftMouse && isInExpandArea( node, x, y ) ) {
							if ( ctrl ) {
								boolean expanded = tree.isExpanded( node );
								if ( e.isShiftDown( ) ) {
									if ( expanded ) {
										tree.collapseAll( node );
									} else {
										tree.expandAll( node );
									}
								} else {
									if ( !expanded ) {
										toggleExpandState( node );
										// Expand the chain of single-child nodes below
										for ( ; node.getChildCount( ) == 1; node = node.getChildAt( 0 ) ) {
											if ( !tree.isExpanded( node ) ) {
												toggleExpandState( node );
											}
										}
									} else {
										toggleExpandState( node );
									}
								}
							} else {
								toggleExpandState( node );
							}
							return;
						}

						// Clicks left or right of the node's own content, such as in the indent,
						// don't change the selection.
						if ((x < selectRect.x ) || 
								(x >= selectRect.x + selectRect.width)) {
							return;
						}
						// A left double click also toggles expansion when the tree has auto-expand
						// on, and it still goes on to update the selection.
						if ((e.getClickCount() >= 2) && 
								leftMouse && tree.isAutoExpand()) {
							toggleExpandState(node);
						}
						
						selectionModel.getLeadSelectionIndex();
						
						// Ctrl moves the anchor to the clicked row before the selection update.
						if (ctrl) {
							selectionModel.setAnchorSelectionIndex( row );
						}
						
						boolean selected = false;
						int[] selectedRows = selectionModel.getSelectedIndices();
						if (selectedRows.length == 1 && selectedRows[0] == row) {
							selected = true;
						}
						// A sole selected row stays selected on Ctrl-click when the tree maintains selection
						if (!(selected && e.isControlDown()
									&& tree.getMaintainSelection())) {
							selectionModel.updateListSelection(row, true,
								e.isControlDown(), e.isShiftDown());
						}
						return;
					} finally {
						// Runs on every return inside the try, so the pooled node rectangle is
						// always released.
						Rectangle.recycle( selectRect );
					}
				}
			}
		}
	}
	
	public void mouseReleased(MouseEvent e) {
		// Do nothing
	}
	
	public void mouseClicked(MouseEvent e) {
		// Do nothing
	}
	
	public void mouseEntered(MouseEvent e) {
		// Do nothing
	}
	
	public void mouseExited(MouseEvent e) {
		// Do nothing
	}
	
	/////////////////////////////////////////////////////////////////////////
	// FocusListener implementation
	/////////////////////////////////////////////////////////////////////////
	
	public void focusGained(FocusEvent e) {
		// The renderer's focus flag depends on tree.hasFocus, so selected rows are repainted
		// whenever focus changes.
		repaintSelection( );
	}
	
	public void focusLost(FocusEvent e) {
		repaintSelection( );
	}
	
	/**
	 * Repaints a full-width band from the first to the last selected row; nothing is done when the
	 * selection is empty.
	 */
	public void repaintSelection() {
		if ( ( tree != null ) && ( !selectionModel.isSelectionEmpty( ) ) ) {
			int minPos = selectionModel.getMinSelectionIndex( );
			int maxPos = selectionModel.getMaxSelectionIndex( );
			selectionModel.getMaxSelectionIndex( );

			Rectangle paintRect = minPos == -1 
								? Rectangle.getRectangle(0, 0, 0, 0) 
								: tree.getRowRect( minPos );
			Rectangle nextRect = tree.getRowRect( maxPos );
			Rectangle minRect = tree.getRowRect( maxPos );
							
			if ( ( paintRect != null ) && ( nextRect != null ) ) {
				Rectangle r = nextRect;
				// Each union makes a new rectangle, so the one it replaces is sent back to the
				// pool straight away.
				nextRect = nextRect.union(paintRect);
				Rectangle.recycle( r );
				r = null;
				if (minRect != null) {
					r = nextRect;
					nextRect = nextRect.union(minRect);
					Rectangle.recycle( r );
				}
				nextRect.x = 0;
				nextRect.width = tree.getWidth( );
				tree.repaint( nextRect );
			}
			Recycler.recycle( paintRect );
			Recycler.recycle( nextRect );
			Recycler.recycle( minRect );
		}
	}
	
	/**
	 * With newSel false the rows are deselected. Otherwise they are added to the selection, or
	 * replace it when the old selection is not kept. An anchorRow other than -1 becomes the lead.
	 */
	protected void setSelection( int minRow, int maxRow, int anchorRow, 
									boolean keepOldSeltcion, boolean newSel ) {
		
		if ( !newSel ) {
			selectionModel.removeSelectionInterval( minRow, maxRow );
		} else {
			if ( keepOldSeltcion ) {
				selectionModel.addSelectionInterval( minRow, maxRow );
			} else {
				selectionModel.setSelectionInterval( minRow, maxRow );
			}
		}
		if (anchorRow != -1) {
			selectionModel.setLeadSelectionIndex(anchorRow );
		}		
		
	}
	
	/////////////////////////////////////////////////////////////////////////
	// ListSelectionListener implementation
	/////////////////////////////////////////////////////////////////////////
	
	public void valueChanged( ListSelectionEvent l ) {

		// The event's index range is clamped to the tree's rows: a first index of -3 becomes 0,
		// and a last index of 12 with 10 rows becomes 9. The lead row's rectangle is included too.
		int frontRow = l.getFirstIndex( );
		int tailRow  = l.getLastIndex( );

		int anchorRowIndex 
			= selectionModel.getLeadSelectionIndex( );
		
		int boundRow = tree.getRowCount( );
		int firstCoord = frontRow < 0 ? 0 : frontRow;
		int lastCoord = tailRow >= boundRow ? boundRow - 1 : tailRow;
		Rectangle bounds = tree.getRowRect( firstCoord );
		Rectangle startRect = tree.getRowRect( lastCoord );
		Rectangle anchorRect = 
			anchorRowIndex == -1 ? null :
		    tree.getRowRect( anchorRowIndex );

		// The dirty region starts with the first row's rectangle, or the last row's, or the lead
		// row's, whichever exists first. If none of them exists nothing is repainted.
		Rectangle dirtyRegion = bounds;
		if ( dirtyRegion == null ) {
			if ( startRect != null ) {
				dirtyRegion = startRect;
			} else {
				if ( anchorRect == null ) {
					// Bad notification.
					return;
				}
				dirtyRegion = anchorRect;
			}
		}
		if ( startRect != null ) {
					PGUIUtilities.computeUnion( startRect.x, startRect.y, 
								 startRect.width, startRect.height, 
								 dirtyRegion );
		}
		if ( anchorRect != null ) {
		PGUIUtilities.computeUnion( anchorRect.x, anchorRect.y, 
								 anchorRect.width, anchorRect.height, 
								 dirtyRegion );
		}
        
        // Only the vertical span of the dirty region is used; the repaint always covers the whole
        // width of the tree.
        tree.repaint( 0, dirtyRegion.y, 
        			  tree.getWidth( ), 
        			  dirtyRegion.height );
        Rectangle.recycle( bounds );
        Rectangle.recycle( startRect );
        Rectangle.recycle( anchorRect );
		
	}
	
	/////////////////////////////////////////////////////////////////////////
	// PropertyChangeListener implementation
	/////////////////////////////////////////////////////////////////////////
	
	public void propertyChange( PropertyChangeEvent e ) {
		// Only events from this tree are handled; a new renderer replaces the current one, and the
		// root and font properties recompute the root offset.
		if ( e.getSource( ) == tree ) {
			String property = e.getPropertyName( );
			
			if ( property.equals( "cellRenderer" ) ) {
				currentCellRenderer = (TreeCellRenderer) e.getNewValue( );
			} else if ( property.equals( "rootVisible" )
						|| property.equals( "rootHandleVisible" ) 
						|| property.equals( "font" ) ) {
				recalculateRootOffset( );
			}
		}
	}
	
	/**
	 * Makes node the single selected row and lead unless it already is the lead, then repaints the
	 * whole tree and scrolls the row into view. It is synchronized on this UI object.
	 */
	public synchronized void changeSelection( TreeNode node ) {
		TreeNode selectedNode = tree.getNodeForRow( selectionModel.getLeadSelectionIndex( ) );
		int row = tree.getRowForNode( node );
		if ( selectedNode != node ) {
			tree.getRowForNode( selectedNode );
			setSelection( row, row, row, false, true );
		}
		tree.repaint( );
		visualizeRows( row, row );
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Inner classes
	/////////////////////////////////////////////////////////////////////////

	public class MaxScroll extends ActionImpl {
		private int dir;
		private boolean shift;
		private boolean control;

		public MaxScroll( int dir, String name ) {
			this( dir, name, false, false );
		}
		
		public MaxScroll( int dir, String name, 
						boolean shift, boolean control ) {
			this.dir = dir;
			this.shift = shift;
			this.control = control;
		}

		/**
		 * Enabled only for an enabled tree with at least one row.
		 */
		public boolean isEnabled() {
			return ( tree != null ) && ( tree.isEnabled( ) ) && 
				   ( tree.getRowCount( ) > 0 );
		}
		
		public void actionPerformed( ActionEvent e ) {
			int rowCount = tree.getRowCount();
			
			if ( ( tree == null ) || ( rowCount < 1 ) ) {
				return;
			}
			selectionModel.getAnchorSelectionIndex( );
			// Mode 0 replaces the selection through changeSelection. Other modes pass the row and
			// the shift and control flags to updateListSelection, and with control the anchor
			// moves there first.
			int row = dir == -1 ? 0 : rowCount - 1;
			
			int selectionMode = selectionModel.getSelectionMode();
			// 0: single selection
			if (selectionMode == 0) {
				oldSelected = oldSelected == null ? 
						tree.getNodeForRow(selectionModel.getLeadSelectionIndex()) : oldSelected;
				changeSelection(tree.getNodeForRow(row));
			} else {
				if (control) {
					selectionModel.setAnchorSelectionIndex(row);
				}
				selectionModel.updateListSelection(row, !control, 
										control, shift);
			}
			visualizeRows( row, row );
		}
	}
	
	/**
	 * pageDir -1 or 1 pages up or down; otherwise rowDir moves one row. The target row is selected
	 * according to the modifier flags and then scrolled into view.
	 */
	public class Roll extends ActionImpl {
		private int pageDir;
		private int rowDir;
		private boolean shift;
		private boolean control;
		
		public Roll( int page, int row, String name ) {
			this.pageDir = page;
			this.rowDir = row;
		}
		
		public Roll( int page, int row, String name, 
						boolean shift, boolean control ) {
			this.pageDir = page;
			this.rowDir = row;
			this.shift = shift;
			this.control = control;
		}

		public boolean isEnabled() {
			return ( tree != null ) && ( tree.isEnabled( ) ) && 
				   ( tree.getRowCount( ) > 0 );
		}
		
		public void actionPerformed( ActionEvent e ) {

			int rowCount = tree.getRowCount();
			
			if ( rowCount < 0 ) {
				return;
			}
			
			Dimension size = tree.getSize( );
			
			int aIndex = selectionModel.getLeadSelectionIndex( );
			TreeNode node = null;
			TreeNode selectedNode = tree.getNodeForRow(aIndex);
			node = selectedNode;
			Rectangle visRect = tree.getVisibleRect( );
			int offCoord = -1;
			
			if ( ( pageDir == -1 ) || ( pageDir == 1 ) ) {
				// Page up first takes the row at the top of the visible area. If that is already
				// the lead, it looks one visible height higher, clamped to 0.
				if ( pageDir == -1 ) {
					offCoord = tree.getClosestRowForY( visRect.y );
					node = tree.getNodeForRow( offCoord );
					if ( node == selectedNode ) {
						visRect.y = Math.max( 0, visRect.y - visRect.height );
						offCoord = tree.getClosestRowForY( visRect.y );
						node = tree.getNodeForRow( offCoord );
					}
				} else if ( pageDir == 1 ) {
					// Page down takes the row at the visible bottom (y + height - 1). If that is
					// the lead it looks one more page down: with y 100 and height 200 that gives
					// 299, then 498, clamped to the tree height.
					visRect.y = Math.min( size.height, visRect.y + visRect.height - 1 );
					offCoord = tree.getClosestRowForY( visRect.y );
					node = tree.getNodeForRow( offCoord );
					if ( node == selectedNode ) {
						visRect.y = Math.min( size.height, 
							visRect.y + visRect.height - 1 );
						offCoord = tree.getClosestRowForY( visRect.y );
						node = tree.getNodeForRow( offCoord );
					}
				}
			} else {
			
				// With no lead, Down goes to row 0 and Up to the last row. Otherwise the lead
				// moves by rowDir, clamped to [0, rowCount - 1], so Down on the last row stays
				// there.
				if ( ( aIndex == -1 ) ) {
					offCoord = rowDir == 1 ? 0 : rowCount - 1;
				} else {
					offCoord = Math.min( rowCount - 1, 
						Math.max( 0, aIndex + rowDir ) );
				}
				node = tree.getNodeForRow( offCoord );
				if ( node == null ) {
					return;
				}
			}
			
			int selectionMode = selectionModel.getSelectionMode();
			// 0: single selection
			if (selectionMode == 0) {
				oldSelected = oldSelected == null ? 
						selectedNode : oldSelected;
				changeSelection(node);
			} else {
				if (control) {
					selectionModel.setAnchorSelectionIndex( offCoord);
				}
				selectionModel.updateListSelection( offCoord, 
										!control, control, shift);
			}

			visualizeRows( offCoord, offCoord );
			Recycler.recycle(visRect);
		}
	}
	
	/**
	 * dir 1 expands a collapsed node or moves down one row, dir -1 collapses an expanded node or
	 * moves to the parent, and dir 0 toggles the lead node in place.
	 */
	public class Traverse extends ActionImpl {
		private int dir;
		private boolean shift;
		private boolean control;
		
		public Traverse( int dir, String name ) {
			this.dir = dir;
		}
		
		public Traverse( int dir, String name, boolean shift, boolean control  ) {
			this.dir = dir;
			this.shift = shift;
			this.control = control;
		}

		public boolean isEnabled() {
			return ( tree != null ) && ( tree.isEnabled( ) ) && 
				   ( tree.getRowCount( ) > 0 );
		}
		
		public void actionPerformed( ActionEvent e ) {
			int rowCount;
			if ( ( tree == null ) || 
				 ( rowCount = tree.getRowCount( ) ) < 1 ) {
				 return; 
			}
			
			int aIndex = selectionModel.getLeadSelectionIndex( );
			TreeNode node = tree.getNodeForRow( aIndex );
			int nextRow = -1;
			
			// When there is no lead node, the first row becomes the target, whatever the
			// direction.
			if ( node == null ) {
				nextRow = 0;
			} else { 
				if ( dir == 1 ) {
					if ( !node.isLeaf( ) && 
						 !tree.isExpanded( node ) ) {
						// Expanding or collapsing leaves nextRow at -1, so that key press changes
						// neither selection nor scroll position.
						toggleExpandState( node );
					} else {
						nextRow = Math.min( aIndex + 1, rowCount - 1 );
					}
				} else if ( dir == -1 ) {
					if ( !node.isLeaf( ) && 
						 tree.isExpanded( node ) ) {
						toggleExpandState( node );
					} else {
							TreeNode parent = node.getParent( );
							// A node with no parent gives -1, so nothing happens.
							nextRow = parent != null ? tree.getRowForNode( parent ) : -1;
					}
				} else {
					toggleExpandState( node );
					nextRow = aIndex;
				}
			}
			if (nextRow != -1 ) {
				// The selection changes only when the target differs from the lead; the target row
				// is scrolled into view either way.
				if (nextRow != aIndex) {
					int selectionMode = selectionModel.getSelectionMode();
					// 0: single selection
					if (selectionMode == 0) {
						oldSelected = oldSelected == null ? 
								node : oldSelected;
						changeSelection(tree.getNodeForRow(nextRow));
					} else {
						if (control) {
							selectionModel.setAnchorSelectionIndex( nextRow );
						}
						selectionModel.updateListSelection( nextRow, 
												!control, control, shift);
					}
				}
				visualizeRows( nextRow, nextRow );
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand( );
		
		// Expand and collapse commands act on the node at the lead row; the select commands act on
		// the lead index itself.
		int aIndex = selectionModel.getLeadSelectionIndex( );
		TreeNode selectedNode = tree.getNodeForRow(aIndex);
		if ( action == COLLAPSE_CMD ) {
			tree.collapseNode( selectedNode );
		} else if ( action == COLLAPSE_ALL_CMD ) {
			tree.collapseAll( selectedNode );
		} else if ( action == EXPAND_CMD ) {
			tree.expandNode( selectedNode );
		} else if ( action == EXPAND_ALL_CMD ) {
			tree.expandAll( selectedNode );
		} else if ( action == SELECT_CMD ) {
			selectionModel.isSelectedIndex( aIndex );
			
			if ( aIndex != -1 ) {
				selectionModel.updateListSelection( aIndex, 
					true, false, false  );
			}
		} else if ( action == SELECT_ALL_CMD ) {
			selectionModel.setSelectionInterval( 0, tree.getRowCount() - 1 );
		} else if ( action == SELECT_NONE_CMD ) {
			// When the tree maintains its selection, Select None narrows it to the lead row
			// instead of clearing it.
			if (!tree.getMaintainSelection()) {
				selectionModel.setSelectionInterval( -1, -1 );
			} else if (aIndex != -1) {
				selectionModel.setSelectionInterval( aIndex, aIndex );
			}
		} else if ( action == SELECT_SHIFT_CMD ) {
			selectionModel.isSelectedIndex( aIndex );
			
			if ( aIndex != -1 ) {
				selectionModel.updateListSelection( aIndex, 
					true, false, true  );
			}
		} else if ( action == SELECT_CONTROL_CMD ) {
			selectionModel.isSelectedIndex( aIndex );
			
			if ( aIndex != -1 ) {
				// The anchor moves to the lead before the update, so later Shift selections extend
				// from this row.
				selectionModel.setAnchorSelectionIndex( aIndex );
				selectionModel.updateListSelection( aIndex, 
					true, true, false  );
			}
		
		} else if ( action == SELECT_SHIFT_CONTROL_CMD ) {
			selectionModel.isSelectedIndex( aIndex );
			
			if ( aIndex != -1 ) {
				selectionModel.setAnchorSelectionIndex( aIndex );
				selectionModel.updateListSelection( aIndex, 
					true, true, true  );
			}
		} else if ( action == SCROLL_H_POS_CMD ) {
			Rectangle rect = tree.getVisibleRect( );
			int width = tree.getWidth( );
			int unitIncrement = 10;
			
			// Shifts the view 10 px, clamped to [0, width - visible width]. Example: width 500,
			// visible width 200 and x 295 give 305, clamped to 300.
			rect.x = Math.max( 0, ( rect.x + unitIncrement ) );
			rect.x = Math.min( Math.max( 0, ( width - rect.width ) ), rect.x );
			tree.scrollRectToVisible( rect );
			Recycler.recycle( rect );
			rect = null;
		} else if ( action == SCROLL_H_NEG_CMD ) {
			Rectangle rect = tree.getVisibleRect( );
			int width = tree.getWidth( );
			int unitIncrement = 10;
			
			rect.x = Math.max( 0, ( rect.x - unitIncrement ) );
			rect.x = Math.min( Math.max( 0, ( width - rect.width ) ), rect.x );
			tree.scrollRectToVisible( rect );
			Recycler.recycle( rect );
			rect = null;
			
		} else if ( action == SCROLL_V_POS_CMD ) {
			Rectangle rect = tree.getVisibleRect( );
			int height = tree.getHeight( );
			int unitIncrement = 10;
			
			// The same step and clamp as the horizontal case, applied to y against the tree
			// height.
			rect.y = Math.max( 0, ( rect.y + unitIncrement ) );
			rect.y = Math.min( Math.max( 0, ( height - rect.height ) ), rect.y );
			tree.scrollRectToVisible( rect );
			Recycler.recycle( rect );
			rect = null;
			
		} else if ( action == SCROLL_V_NEG_CMD ) {
			Rectangle rect = tree.getVisibleRect( );
			int height = tree.getHeight( );
			int unitIncrement = 10;
			
			rect.y = Math.max( 0, ( rect.y - unitIncrement ) );
			rect.y = Math.min( Math.max( 0, ( height - rect.height ) ), rect.y );
			tree.scrollRectToVisible( rect );
			Recycler.recycle( rect );
			rect = null;
		}
	}
	
}
