/*
 * Runs a modal editor for logic schemes, in which elements with numbered input and output
 * terminals are wired together on GEF-based worksheets, and keeps the application's ConfigNode in
 * step with them. readData turns the node's paired children into WorksheetData, Scheme,
 * ElementData and ElementConnection records; each scheme has a plain child and an "IPP-" twin.
 * setActiveWorkspace moves one worksheet's records into the shared ElementsDiagram, and
 * storeDiagramState followed by writeData rebuilds the node from that diagram. A snapshot of the
 * node taken at load time is compared on save to decide whether an undoable write is recorded, and
 * it is copied back on close unless OK was pressed. Copy, cut, paste, delete and mouse-driven
 * wiring all act on the diagram of the active worksheet, while the objects tab mirrors its input
 * and output elements through objectsHashtable.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.core.properties.HelperPropertyDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.app.function.GraphicalComposite;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.app.DefaultEditorDialog;
import com.zennotec.ipp.editors.core.screen.ObjectTreeItem;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureIN;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureOUT;
import com.zennotec.ipp.impl.editors.app.function.model.CommentDialog;
import com.zennotec.ipp.impl.editors.app.function.model.CommentElement;
import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.ElementsDiagram;
import com.zennotec.ipp.impl.editors.app.function.model.FakeElement;
import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.IOElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPINElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPOUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.ModelElement;
import com.zennotec.ipp.impl.editors.app.function.model.NoteConnection;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.Scheme;
import com.zennotec.ipp.impl.editors.app.function.parts.AbstractElementEditPart;
import com.zennotec.ipp.impl.editors.app.function.parts.ElementsEditPartFactory;
import com.zennotec.ipp.impl.editors.app.function.parts.NoteConnectionEditPart;
import com.zennotec.ipp.library.actions.ActionsViewComposite;
import com.zennotec.ipp.library.core.LibraryView;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.ManhattanConnectionRouter;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ShortestPathConnectionRouter;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.XYAnchor;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.dnd.TemplateTransferDropTargetListener;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ViewportAutoexposeHelper;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.requests.SimpleFactory;
import org.eclipse.gef.tools.MarqueeDragTracker;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * One instance is the listener for paint, focus, selection, diagram property and key events of its
 * own widgets. dispose and clearWorksheet remove those registrations again, so any new
 * registration needs a matching removal there.
 */
public class LogicFunctionEditor 
	extends DefaultEditorDialog
	implements PaintListener,
               FocusListener,
			   ISelectionChangedListener,
			   PropertyChangeListener,
               KeyListener
{

	/**
	 * Expandable side panel that holds the overview, the element palette and the actions sections;
	 * it is built in insertIntoLibrary and set to null in dispose.
	 */
	private IPExpandBar bar;
	private Composite parametersArea;          // parameters space composite
    /**
     * Owner of the GEF viewer. Every setActiveWorkspace call creates a fresh viewer control inside
     * workspace, and dispose nulls the field, which is why findFigure checks it for null.
     */
    public GraphicalCompositeImpl graphicalComposite;
	
	// Constants
    
    public static String WORKSHEET = Resources.getString( "Worksheet" ) + " ";

	/**
	 * Model of the active worksheet only. Its ChildAdded and ChildRemoved events drive
	 * propertyChange, and storeDiagramState turns its children back into records.
	 */
	private ElementsDiagram diagram;
	/**
	 * Static, but every constructor call reassigns it from the parent display.
	 */
	private static Color white;
	/**
	 * Content of the logic tab. clearWorksheet disposes all of its children, including the viewer
	 * control and the preview canvas, and setActiveWorkspace rebuilds them.
	 */
	public Composite workspace;
	private ActionsViewComposite actionsComposite;
    EditDomain editDomain;
    /**
     * Editable part of the worksheet name after the first colon; the part up to the colon is the
     * header title held in workspaceTitle.
     */
    private Text worksheetText;
    /**
     * The tabs are in a fixed order: logic elements at index 0, objects at 1 and comments at 2.
     * The drop listener relies on index 1.
     */
    private CTabFolder tab;
	private LogicEditorApplication application;
	/**
	 * One record per worksheet, in the same order as the entries added to overviewComposite, so
	 * activeWorksheet indexes both.
	 */
	public Vector<WorksheetData> worksheets = new Vector<WorksheetData>();
	/**
	 * Worksheet name prefix up to and including the first colon, shown in the header;
	 * storeDiagramState joins it with the text of worksheetText.
	 */
	private String workspaceTitle = "";
	private OverviewComposite overviewComposite;
	private ElementsComposite elementsComposite;
	private Composite objectsTabComposite;
	private Composite objectsComposite;
	private Composite commentsComposite;
	private Text commentsArea = null;
	/**
	 * Only IN, OUT and IPOUT elements get an entry, which the ChildAdded handler adds.
	 * updateObjectsComposite, refresh and storeDiagramState use membership here to find the input
	 * and output elements.
	 */
	protected Hashtable<Element, ObjectTreeItem> objectsHashtable = new Hashtable<Element, ObjectTreeItem>();
	/**
	 * Per-class counters for default element names such as "<function> 3". clearWorksheet clears
	 * them, so numbering restarts each time a worksheet is shown.
	 */
	private Hashtable<Class,Integer> elementsCount = new Hashtable<Class,Integer>();
    /**
     * Index into worksheets, or -1 when no worksheet is shown; most editing and saving methods
     * return early on -1.
     */
    public int activeWorksheet = -1;
    private Composite leftComposite;
    /**
     * Created without a device and disposed by dispose.
     */
    private Color titleNameColor = new Color( null, 160, 180, 199 );
    /**
     * Copy of the application node taken by readData and refreshed by Apply. checkDirtyState
     * compares against it, and atClose copies it back unless OK stored the data.
     */
    private ConfigNode rootNode = new ConfigNode();
    /**
     * Only OK sets this, so that atClose knows whether to restore the snapshot.
     */
    private boolean stored = false;
    /**
     * Usage count per group address, kept by assignGA and unassignGA and handed to
     * WriteDataOperation on save.
     */
    private Hashtable<GroupAddress, Integer> groupAddresses = new Hashtable<GroupAddress, Integer>();
    /**
     * Clipboard holding the live selected elements themselves, not copies; paste builds new
     * elements from them.
     */
    public Vector<Element> copiedElements = new Vector<Element>();
    /**
     * Connections among copiedElements, rebuilt by internalCopyConnections; they hold terminal
     * names but are not attached to anything.
     */
    public Vector<Connection> copiedConnections = new Vector<Connection>();
    /**
     * Null after a copy. After a cut, or after switching worksheets with a filled clipboard, it
     * holds the element locations in copiedElements order, because the original figures may no
     * longer exist when paste runs.
     */
    private Vector<Point> cuttingLoc = null;
    
    // Preview canvas
    Canvas previewCanvas;
    /**
     * Overview image of the viewer, drawn in previewCanvas; it is deactivated and cleared when
     * that canvas is disposed.
     */
    ScrollableThumbnail thumbnail;
    
    /**
     * Controls of the parameters page for the selected element; replaced on each selection change
     * and by createParams.
     */
    private PropertiesControlsManager propMngr;
    private DropTargetAdapter dropTargetListener;
    /**
     * Drop target on the tab folder. It only switches to the objects tab and never accepts a drop.
     */
    private DropTarget dropTarget;
    
    /**
     * Constructs a new LogicFunctionEditor with the given shell as a parent.
     * 
     * @param parent
     *          parent shell.
     * @param holder 
     *          {@link LogicEditorApplication}
     */
	public LogicFunctionEditor(Shell parent, LogicEditorApplication holder)
    {
		super( parent );
		// The dialog builds its own modal, resizable shell over the parent. Every widget created
		// later lives in it, including the bottom button row that afterInit reaches as the shell's
		// second child.
		shell = new Shell( parent, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.RESIZE );
		shell.setMinimumSize( 1001,755 );
		setTitleBarName( Resources.getString( "Logic_editor" ) );
		setWorkspaceTitle( Resources.getString( "Logic_editor" ) );
		application = holder;
	    // The application's "$UPDATED" value is captured before any editing, so Cancel and atClose
	    // can hand it back through revertTimestamp.
	    timestamp = 
	        (Long) application.getProperty( "$UPDATED" );

	    //	Create actions and put in action registry
	    graphicalComposite = new GraphicalCompositeImpl();
	    // Every viewer created later shares this edit domain; dispose nulls it.
	    editDomain = new EditDomain();
	    graphicalComposite.setEditDomain( editDomain );
    
	    
	    // Create the model
	    
	    diagram = new ElementsDiagram();
	    // Listening to the diagram keeps the objects tab and the name counters in step as elements
	    // are added or removed.
	    diagram.addPropertyChangeListener( this );
	    this.parent = parent;
		white = parent.getDisplay().getSystemColor( SWT.COLOR_WHITE );
		
		// Starts a connection when pressing near the right edge of an element,
		// opens the parameters (or note) dialog on a double click
		
		mouseListener = new Listener()
		{
			// Time and point of the previous qualifying press, used to recognise a double click.
			private long time;
			private Point point;

			// Runs as a display-wide event filter, installed in initWorksheet and removed in
			// dispose, so it sees presses before the viewer does. A press near an element's right
			// edge starts a wire, and a repeated press opens the element's dialog.
			public void handleEvent( Event event )
			{
				// Only button 1 with no modifier keys counts; presses with Ctrl, Shift or any
				// other mask are left to the viewer.
				if ( event.button != 1
					|| !( event.widget instanceof IFigure || (Object) event.widget instanceof FigureCanvas )
					|| event.stateMask != 0 )
					return;
				
				try
				{
					IFigure root = ( (AbstractGraphicalEditPart) (Object) graphicalComposite.getGraphicalViewer()
						.getRootEditPart() ).getFigure();
					// The press position is handed to the root figure as is. Anything other than
					// an element figure, such as a connection or the background, is ignored.
					IFigure figure = root.findMouseEventTargetAt( event.x, event.y );
					if ( !( figure instanceof ElementFigure ) )
						return;
					
					Element element = findElement( (Figure) figure );
					Rectangle r = figure.getBounds();
					// The press is made relative to the figure and shifted by the scroll offset,
					// because figure bounds are in diagram coordinates while the event is in
					// control coordinates. Example: a press at x 300, scrolled by 100, on a figure
					// at x 380 with width 60 gives x 20; 60 - 20 = 40, so no wire starts.
					int x = event.x - r.x;
					int y = event.y - r.y;
					Point viewPoint = ( (FigureCanvas) (Object) graphicalComposite.getGraphicalViewer()
						.getControl() ).getViewport().getViewLocation();
					x += viewPoint.x;
					y += viewPoint.y;
					// A press within 10 pixels of the right edge starts a wire from the output
					// terminal nearest the height of the press.
					if ( r.width - x < 10 )
					{
						int pos = getAnchorIndex( y, element, false );
						// Setting doit to false keeps the press from reaching the viewer as a
						// selection or drag.
						event.doit = false;
						connect( element, pos, event.x, event.y );
						// A nested event loop keeps this filter call open until the mouse listener
						// set up by connect clears connectInProgress on the next press or release.
						while ( connectInProgress )
						{
							if ( !display.readAndDispatch() )
								display.sleep();
						}
					}
					else
					{
						long newTime = System.currentTimeMillis();
						Point newPoint = new Point( event.x, event.y );
						// Two presses within 500 ms at exactly the same point count as a double
						// click. Notes open their text dialog; other elements open their advanced
						// parameters.
						if ( newTime - time < 500L && newPoint.equals( point ) )
						{
							if ( element instanceof CommentElement )
								CommentDialog.openNoteDialog( element, newPoint );
							else
								openParametersDialog( element );
						}
						else
						{
							// A single press is remembered so the next one can be compared with
							// it.
							time = newTime;
							point = newPoint;
						}
					}
				}
				catch ( Throwable t )
				{
					LogUtil.logError( getClass(), "Error in constructor", t );
				}
			}
		};
	}

	// Mouse listener for the whole editor
	
	private Listener mouseListener = null;
	/**
	 * Reacts to the diagram's child events. A removal drops the objects-tab item and, unless a cut
	 * is pending, the clipboard entry. An addition names the element and, for input and output
	 * kinds, creates its item.
	 */
	public void propertyChange( PropertyChangeEvent evt )
    {
		if ( evt.getPropertyName().equals( "ElementsDiagram.ChildRemoved" ) )
        {
			ObjectTreeItem item = objectsHashtable.get( evt.getNewValue() );
			// During a cut the removed elements must stay in copiedElements so paste can still
			// recreate them.
			if ( cuttingLoc == null )
				copiedElements.remove( evt.getNewValue() );
			objectsHashtable.remove( evt.getNewValue() );
			if ( item != null )
			    item.dispose();
		}
		else if ( evt.getPropertyName().equals( "ElementsDiagram.ChildAdded" ) )
        {
			final IObject iObj = (IObject) evt.getNewValue();
			String name =
				(String)iObj.getNode().getProperty( "NAME" );
			// The counter advances for every added element, whether it has a name or not, so
			// default numbers can skip.
			int count = incrementElementsCount( iObj.getClass() );
			// An element without a stored name gets the function name from Constants plus its
			// class counter; e.g. the third element of one class becomes "<function name> 3".
			if ( name == null || name.equals( "" ) )
            {
				name = Constants.FUNCTION_NAME.get( iObj.getClass().getName() ) +
						" " + count;
			}
			iObj.setProperty( "NAME", name );

            // The objects composite has four children in grid order: inputs label, outputs label,
            // inputs list, outputs list. So child 3 is the outputs list and child 2 the inputs
            // list.
            if ( iObj instanceof OUTElement )
            {
                ObjectTreeItem outItem = 
                    new ObjectTreeItem( 
                            (Composite) objectsComposite.getChildren()[ 3 ], null, iObj );
                objectsHashtable.put( (Element) evt.getNewValue(), outItem );			    
            }
            else if ( iObj instanceof INElement )
            {
                ObjectTreeItem inItem = 
                    new ObjectTreeItem(
                            (Composite) objectsComposite.getChildren()[ 2 ], null, iObj );
                objectsHashtable.put( (Element) evt.getNewValue(), inItem );
            }
            else if ( iObj instanceof IPOUTElement )
            {
                // IPOUTElement elements will go as OUTElement
                ObjectTreeItem ipOutItem = 
                    new ObjectTreeItem( 
                            (Composite) objectsComposite.getChildren()[ 3 ], null, iObj );
                objectsHashtable.put( (Element) evt.getNewValue(), ipOutItem );        
            }
            
	        // Fake elements get no listeners. For the others the figure is looked up on a later
	        // event-loop turn, and the work is skipped if no figure is mapped to the element by
	        // then.
	        if ( !( iObj instanceof FakeElement ) )
	        {
	            Display.getCurrent().asyncExec( new Runnable(){
	        	
	                public void run()
	                {
			            Figure figure = findFigure( (ModelElement) iObj );
	
	    	            if ( figure == null )
	    	    			return;
	    
	    	            figure.addMouseListener( new MouseListener() {
	                    
	                        public void mouseDoubleClicked( MouseEvent me )
	                        {
	                        }
	                
	                        public void mousePressed( MouseEvent me )
	                        {
	                        }
	                
	                        public void mouseReleased( MouseEvent me )
	                        {
	                        }
	                    });
		
	    	            PropertyDescriptorGroup pdg =
	    	                iObj.getPropertyDescriptors();
	    	        
	    	            // Elements without data point descriptors get no move listener, so their
	    	            // place in the objects tab is not updated when they move.
	    	            if ( pdg == null || null == pdg.getDps() )
	    	                return;
	    	        
	    	            // keep the objects tab ordered when the element moves
	    	            figure.addFigureListener( new FigureListener() {
	                    
	                        // Moving an input or output figure re-sorts its item in the objects
	                        // tab.
	                        public void figureMoved( IFigure source )
	                        {
	                            updateObjectsComposite( (Element) iObj );
	                        }
	                    } );
	                }
	            } );
	        }
		} 
	    
	    // Runs on every diagram event, including the removals made by clearWorksheet.
	    objectsComposite.layout( true, true );
	}
	
	// Keeps the items of the objects tab in the order of the elements' positions
	
	private void updateObjectsComposite( Element updateElement )
	{
	    if( !( updateElement instanceof INElement )
	    && !( updateElement instanceof OUTElement )  
	    && !( updateElement instanceof IPOUTElement ) )
	        return;
	    
	    setRedrawEnabled( false );
	    
	    // Create a sorted vector of IN and OUT elements
	    
	    Vector<Element> inGates = new Vector<Element>();
	    // Two lists, inputs and outputs, are built by insertion in reading order: smaller y first,
	    // and for equal y smaller x first. Example: elements at (10,50), (200,20) and (5,20) end
	    // up ordered (5,20), (200,20), (10,50).
	    Vector<Element> outGates = new Vector<Element>();
	    Enumeration<Element> elements = objectsHashtable.keys();
	    
	    while( elements.hasMoreElements() )
	    {
	        Element element = elements.nextElement();
	        
            if( !( element instanceof INElement )
            && !( element instanceof OUTElement ) 
            && !( element instanceof IPOUTElement ) )
                continue;
	        
		    Point location = element.getLocation();
		    boolean added = false;
		    // IPOUT elements share the outputs list with OUT elements.
		    Vector<Element> v = null;
		    
		    // IPOUTElement elements will go as OUTElement
		    if( element instanceof INElement )
		        v = inGates;
		    else
		        v = outGates;

		    
		    for( int i = 0; i < v.size(); i++ )
		    {
		        if( location.y < v.elementAt( i ).getLocation().y
		         || ( location.y == v.elementAt( i ).getLocation().y 
		           && location.x < v.elementAt( i ).getLocation().x ) )
		        {
		        	v.insertElementAt( element, i );
		        	added = true;
		        	break;
		        }
		    }
		    
		    // An element that comes before none of the listed ones goes to the end.
		    if( !added )
		    	v.addElement( element );
	    }
	    
	    // Position the updated element
	    
	    if( null != updateElement )
	    {
		    // Only the updated element's item is repositioned: it is placed above its successor
		    // and below its predecessor in the sorted list, which assumes the other items are
		    // already in order.
		    if( updateElement instanceof INElement ) 
		    {
			    int i = inGates.indexOf( updateElement );
			    
			    if( i < inGates.size() - 1 )
			        objectsHashtable.get( inGates.elementAt( i ) ).moveAbove( 
			        	objectsHashtable.get( inGates.elementAt( i + 1 ) ) );
			    
			    if( i > 0 )
			        objectsHashtable.get( inGates.elementAt( i ) ).moveBelow( 
			        	objectsHashtable.get( inGates.elementAt( i - 1 ) ) );
		    }
		    else
		    {
			    int i = outGates.indexOf( updateElement );
			    
			    if( i < outGates.size() - 1 )
			        objectsHashtable.get( outGates.elementAt( i ) ).moveAbove( 
			        	objectsHashtable.get( outGates.elementAt( i + 1 ) ) );
			    
			    if( i > 0 )
			        objectsHashtable.get( outGates.elementAt( i ) ).moveBelow( 
			        	objectsHashtable.get( outGates.elementAt( i - 1 ) ) );
		    }
	    }
	    else
	    {	    
	    	// Update the whole list
	    
		    for( int j = 0; j < inGates.size(); j++ )
		    	if( inGates.size()>1 )
					for (int i = 0; i < inGates.size() - 1; i++)
					{	
						objectsHashtable.get( inGates.elementAt( i ) ).moveAbove( 
								objectsHashtable.get( inGates.elementAt( i + 1 ) ) );			
					}

		    // Update the whole list
		    
		    for( int j = 0; j < outGates.size(); j++ )
		    	if( outGates.size()>1 )
					for (int i = 0; i < outGates.size() - 1; i++)
					{	
						objectsHashtable.get( outGates.elementAt( i ) ).moveAbove( 
								objectsHashtable.get( outGates.elementAt( i + 1 ) ) );			
					}
	    }
	    
	    // Redraw comes back on only after all moves, and the final layout applies the new child
	    // order.
	    setRedrawEnabled( true );
	    
	    if( objectsComposite != null )
	        objectsComposite.layout( true, true );
	}
	
	/**
	 * Increments the number of instances of such element class.
	 *  
	 * @param element
	 * 	element class.
	 * @return
	 * 	the new number of instances.
	 */
	private int incrementElementsCount( Class element )
    {
		// A class seen for the first time starts at 1; each later call adds one and stores the
		// result, so the value returned is the count including this element.
		Integer count = elementsCount.get( element );
		if ( count == null )
        {
			count = 1;			
		}
        else
        {
			count ++;
		}
		elementsCount.put( element, count );
		return count;
	}
	
	/**
	 * Telling that there is an area that our plugin
	 * should use for controls.
	 */
	@Override
	public boolean isWithParamArea()
	{
		return true;
	}
	
	/**
	 * Initializes an overview image.
	 */
	protected void initializeOverview( Canvas overview )
    {	
		// The overview canvas gets its own lightweight system. When its control is a FigureCanvas,
		// that viewport stops tracking content width and height, so the contents keep their own
		// size instead of following the viewport.
		LightweightSystem lws = new LightweightSystem( overview )
        {
			public void setControl( Canvas c )
            {
				super.setControl( c );
				if ( c instanceof FigureCanvas )
                {
					((FigureCanvas)c).getViewport().setContentsTracksHeight( false );
					((FigureCanvas)c).getViewport().setContentsTracksWidth( false );
				}
			}
		};
		
	    // The main viewport is likewise told not to track content size before the thumbnail is
	    // attached. These casts assume the root is a ScalableFreeformRootEditPart, which is what
	    // configureGraphicalViewer installs.
	    RootEditPart rep = graphicalComposite.getGraphicalViewer().
	        getRootEditPart();
			  
	    ( (Viewport) ((ScalableFreeformRootEditPart)rep).getFigure() ).
	        setContentsTracksHeight( false );
	    
	    ( (Viewport) ((ScalableFreeformRootEditPart)rep).getFigure() ).
	        setContentsTracksWidth( false );
	    
	    if ( rep instanceof ScalableFreeformRootEditPart ) 
	    {
	    	ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart)rep;
	    	// The thumbnail shows the root's printable layers, which in GEF hold the element and
	    	// connection figures, and it lets the user scroll the main viewport from the preview.
	    	thumbnail = 
	    		new ScrollableThumbnail( (Viewport) root.getFigure() );
			thumbnail.setBorder( new MarginBorder( 3 ) );
			thumbnail.setSource(
	    		root.getLayer( LayerConstants.PRINTABLE_LAYERS ) );
			lws.setContents( thumbnail );
			// When the canvas is disposed, for example by clearWorksheet, the thumbnail is
			// deactivated and released, and the listener then removes itself.
			DisposeListener disposeListener = new DisposeListener() 
			{
				public void widgetDisposed(DisposeEvent e)
		        {
					if ( thumbnail != null )
				    {
						thumbnail.deactivate();
						thumbnail = null;
					}
					((Canvas)e.getSource()).removeDisposeListener( this );
				}
			};
			
	    	overview.addDisposeListener( disposeListener );
	    }
	    
	    try
        {
            // Selecting the root part replaces any element selection; failures here are ignored.
            graphicalComposite.getGraphicalViewer().select( rep );        
	    }
        catch( Throwable t )
        {
	    }
	}
	
	/**
	 * Moves action tree to the library view, overview to the properties view
	 * and elements tree to the navigation view.
	 */
	@Override
	public void insertIntoLibrary( Composite parent )
    {
		((GridData) parent.getParent().getLayoutData()).grabExcessVerticalSpace = true;
		((GridData) parent.getLayoutData()).grabExcessHorizontalSpace = false;
		((GridData) parent.getLayoutData()).widthHint = 270;
		((GridData) parent.getLayoutData()).heightHint = 650;
		// expandable sections: overview, elements and actions
		bar = new IPExpandBar( parent, SWT.V_SCROLL );
		bar.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		// Three collapsible sections are built in order: the overview of worksheets, the element
		// palette and the actions tree.
		bar.createHeaderComposite(
				Resources.getString( "Overview" ), true );
		overviewComposite =
			new OverviewComposite( bar.getControlComposite() );
		bar.addTitleControl( Resources.getString( "Overview" ), overviewComposite.getControl() );
		
		bar.createHeaderComposite(
				Resources.getString( "Elements" ), true );
		elementsComposite =
			new ElementsComposite( bar.getControlComposite(), application );
		bar.addTitleControl( Resources.getString( "Elements" ), elementsComposite.getControl() );

		bar.createHeaderComposite(
				Resources.getString( "Actions" ), true );
		// The actions view gets both group address models from LibraryView, the false variant and
		// the true variant.
		actionsComposite =
			new ActionsViewComposite( false, bar.getControlComposite(), false );
        actionsComposite.setGAModel(
        	LibraryView.getGAModel( false ), false );
        actionsComposite.setGAModel(
        	LibraryView.getGAModel( true ), true );

		bar.addTitleControl( Resources.getString( "Actions" ), actionsComposite.getControl() );

		// initWorksheet reads the data and fills overviewComposite with worksheet names, so it
		// must run after the overview section exists.
		initWorksheet();
		((GridData) parent.getLayoutData()).widthHint = 270;
		((GridData) parent.getLayoutData()).heightHint = 650;
	}
	
	//	Export button
	private Button exportButton;
	private String exportPath;
	private ScrolledComposite paramsSC;
	
	/**
	 * Opens all the required parts for the layout tree.
	 */
	@Override
	public void afterInit()
    {
		super.afterInit();
		bar.updateLayout( true );
		overviewComposite.selectWorkspace( 0 );
		// The export button appears only when the system property IPP.logic.export.folder is set.
		// exportWorksheet then opens that value directly as the output file.
		exportPath = System.getProperty( "IPP.logic.export.folder" );
		if ( exportPath != null )
        {
			// The shell's second child is the bottom button row. Its layout is replaced with four
			// columns so the extra button sits beside the standard ones.
			Composite bottom = (Composite) shell.getChildren()[ 1 ];
			GridLayout gl = new GridLayout( 4, false );
			gl.marginBottom = 18;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 20;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 24;
			bottom.setLayout( gl );
			exportButton = new Button( bottom, SWT.PUSH );
			exportButton.setText( "EXPORT" );
			GridData gd = new GridData( SWT.DEFAULT, SWT.DEFAULT );
			gd.horizontalAlignment = SWT.RIGHT;
			gd.verticalAlignment = SWT.CENTER;
			gd.widthHint = 65;
			gd.heightHint = 21;
			exportButton.setLayoutData( gd );
			exportButton.addSelectionListener( this );
			bottom.layout( true, true );
			shell.layout( true, true );
		}
	}
	
	/**
	 * Creates the worksheet tabs: logic elements, objects and comments.
	 */
	@Override
	public void insertIntoWorkspace( Composite parent )
    {
	    leftComposite = parent;
	    
	    GridLayout gl = new GridLayout( 1, false );
	    gl.marginTop = 0;
	    gl.marginBottom = 0;
	    gl.marginRight = 0;
	    gl.marginLeft = 0;
	    gl.marginHeight = 0;
	    gl.marginWidth = 0;
	    gl.horizontalSpacing = 0;
	    gl.verticalSpacing = 0;
	    
		leftComposite.setLayout( gl );
		
		GridData gd = new GridData();
		gd.widthHint = 655;
		gd.heightHint = 490;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		
		leftComposite.setLayoutData( gd );
		
		leftComposite.setBackground( white );
		// createHeader adds the worksheet name field to headerComposite before the tabs are built.
		createHeader( headerComposite );
        // The order in which the items are created fixes the tab indices used elsewhere: 0 logic,
        // 1 objects, 2 comments.
        tab = new CTabFolder( leftComposite, SWT.TOP );
        CTabItem logicItem = new CTabItem( tab, SWT.NONE );
        CTabItem objectsItem = new CTabItem( tab, SWT.NONE );
        CTabItem commentsItem = new CTabItem( tab, SWT.NONE );
        // Switching tabs comes back through widgetSelected, which refreshes the figures when a
        // worksheet is shown.
        tab.addSelectionListener( this );        
        logicItem.setText( Resources.getString( "Logic_Elements" ) );
        objectsItem.setText( Resources.getString( "Objects" ) );
        commentsItem.setText( Resources.getString( "Comments" ) );
        commentsComposite = new Composite( tab, SWT.NONE );
        commentsComposite.setLayout( new GridLayout(1,true) );
        commentsComposite.setBackground( 
            commentsComposite.getDisplay().getSystemColor( SWT.COLOR_DARK_GRAY ) );
        commentsArea = new Text( commentsComposite, SWT.MULTI );
        commentsArea.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        // Typing goes only into commentsTemp of the active worksheet. saveData copies it into
        // comments and Cancel copies comments back, so unsaved text is dropped.
        commentsArea.addModifyListener( new ModifyListener()
        { 
            public void modifyText( ModifyEvent e )
            {
                if ( activeWorksheet >= 0 )
                {
                    WorksheetData worksheet = worksheets.get( activeWorksheet );
                    worksheet.commentsTemp = commentsArea.getText();
                }
            }
        });
        commentsItem.setControl( commentsComposite );

        
        objectsTabComposite = new Composite( tab, SWT.NONE );
        objectsTabComposite.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        tab.setBackground( white );
        tab.setSimple( true );
        tab.setBorderVisible( false );
        tab.setForeground( white );
        tab.setSelectionForeground( white );

        tab.setFont( FontsHolder.ARIAL_9_BOLD  );
        Color tabsBackground = ColorHolder.pushButtonColor;        
        Color tabsAbsoluteBackground = 
            tab.getDisplay().getSystemColor( SWT.COLOR_WHITE );
        Color tabsSelectionBackground = ColorHolder.outlineContentProjectDialogColor;       
        tab.setBackground(new Color[] { tabsBackground, tabsBackground }, 
            new int[] { 100 }, true );
        tab.setBackground( tabsAbsoluteBackground );  
        tab.setSelectionBackground( tabsSelectionBackground );        
        tab.marginWidth = 0;   
        
        objectsItem.setControl( objectsTabComposite );
        ScrolledComposite sc = new ScrolledComposite( objectsTabComposite, SWT.V_SCROLL );
        sc.setBackground( ColorHolder.parametersBackgroundColor );
        objectsTabComposite.setLayout( new GridLayout( 1, false ) );
        objectsTabComposite.setBackground( objectsTabComposite.getDisplay().getSystemColor( 
            SWT.COLOR_DARK_GRAY ) );
        sc.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        sc.setLayout( new GridLayout() );
        sc.setBackground( sc.getDisplay().getSystemColor( SWT.COLOR_DARK_GRAY ) );
        
        // The objects list reports a fixed width of 629 pixels and a height of at least 455, so
        // the scrolled composite scrolls only vertically once the lists grow taller.
        objectsComposite = new Composite( sc, SWT.NULL )
        {
            @Override
            public org.eclipse.swt.graphics.Point computeSize( int wHint, int hHint, boolean changed ) 
            {
            	org.eclipse.swt.graphics.Point size = super.computeSize( wHint, hHint, changed );
                size.x = 629;
                size.y = Math.max( 445+10, size.y );
            	return size;
            }        
            // Disposing the list also detaches it from the scrolled composite.
            @Override
            public void dispose()
            {
                super.dispose();  
                sc.setContent( null );
            }
        };
        
        objectsComposite.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        sc.setContent( objectsComposite );
        sc.getVerticalBar().setIncrement( 16 );
        sc.getVerticalBar().setPageIncrement( 440 );
        // Two equal columns: the first row holds the Inputs and Outputs labels, the second row the
        // two lists that propertyChange fills by child index.
        objectsComposite.setLayout( new GridLayout( 2, true ) );
        objectsComposite.setBackground( objectsComposite.getDisplay().getSystemColor( 
            SWT.COLOR_DARK_GRAY ) );
        Label inputsLabel = new Label( objectsComposite, SWT.NULL );
        Label outputsLabel = new Label( objectsComposite, SWT.NULL );
        Composite obj1 = new Composite( objectsComposite, SWT.NULL );
        Composite obj2 = new Composite( objectsComposite, SWT.NULL );
        obj1.setLayout( new GridLayout( 1, false ) );
        obj2.setLayout( new GridLayout( 1, false ) );
        
        inputsLabel.setText( Resources.getString( "Inputs" ) );
        outputsLabel.setText( Resources.getString( "Outputs" ) );
        
        inputsLabel.setFont( FontsHolder.ARIAL_18_NONE );
        outputsLabel.setFont( FontsHolder.ARIAL_18_NONE );
        
        
        inputsLabel.setForeground( white );
        inputsLabel.setBackground( parent.getDisplay().getSystemColor( SWT.COLOR_DARK_GRAY ) );
        outputsLabel.setForeground( white );
        outputsLabel.setBackground( parent.getDisplay().getSystemColor( SWT.COLOR_DARK_GRAY ) );
        
        inputsLabel.setLayoutData( 
            new GridData( SWT.FILL, SWT.FILL, true, false ) );
        outputsLabel.setLayoutData( 
            new GridData( SWT.FILL, SWT.FILL, true, false ) );
        obj1.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        obj2.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        obj1.setBackground( white );
        obj2.setBackground( white );
        
        tab.setLayoutData( new GridData( GridData.FILL_BOTH ) );
        tab.setSelection( 0 );        
        workspace = new Composite( tab, SWT.BORDER );
        logicItem.setControl( workspace );
		
        workspace.setBackground( white );
		GridData workspaceData = new GridData( GridData.FILL_BOTH );
		workspace.setLayoutData( workspaceData );
		gl = new GridLayout();
	    gl.horizontalSpacing = 0;
	    gl.verticalSpacing = 0;
	    gl.marginHeight = 0;
	    gl.marginWidth = 0;
		workspace.setLayout( gl );
	    // Keeps the preview canvas pinned at the top, 171 pixels in from the right edge, when the
	    // workspace is resized; e.g. a width of 655 puts it at x 484.
	    workspace.addControlListener(
			new ControlListener()
            {
				public void controlMoved(ControlEvent e){	}

				public void controlResized(ControlEvent e){
					if (e.widget instanceof Composite){
						int x = ((Composite)e.widget).getSize().x;
						if (previewCanvas != null && !previewCanvas.isDisposed()){
							previewCanvas.setLocation( x -171, 0 );
						}
					}
				}
			});
        ((GridData) parent.getParent().getLayoutData()).widthHint = 702;
        
        // dragging over the tabs switches to the objects tab
        dropTargetListener = new DropTargetAdapter()
        {
            // Text drags over the tab folder are never accepted; entering it only switches to the
            // objects tab at index 1.
            public void dragOver( DropTargetEvent event )
            {
                event.detail = DND.DROP_NONE;
            }

            public void dragEnter( DropTargetEvent event )
            {
                tab.setSelection( 1 );
            }
        };
        try
        {
            // A failure to register the drop target is logged, and editing continues.
            dropTarget = new DropTarget( tab, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK );
            dropTarget.setTransfer( new Transfer[] { TextTransfer.getInstance() } );
            dropTarget.addDropListener( dropTargetListener );
        }
        catch ( Throwable t )
        {
            LogUtil.logError( getClass(), "insertIntoWorkspace()", t );
        }
	}
	
	/**
	 * Creates parameters space composite.
	 */
	@Override
	public void insertIntoParameterArea( Composite parent )
    {
		super.insertIntoParameterArea( parent );
		parametersArea = parent;
		parametersArea.setBackground( ColorHolder.backgroundContainerColor );
		((GridData) parent.getParent().getLayoutData()).heightHint = 108;
		((GridData) parent.getParent().getLayoutData()).widthHint = 702;
		// Parameters pages go inside a scrolled composite whose single child is sized in
		// createParams and again on each resize.
		paramsSC = new ScrolledComposite( parametersArea, SWT.V_SCROLL | SWT.H_SCROLL );
		paramsSC.getVerticalBar().setIncrement( 20 );
		paramsSC.getHorizontalBar().setIncrement( 20 );
		paramsSC.setLayout( new GridLayout( 1, true ) );
		paramsSC.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		paramsSC.setBackground( ColorHolder.parametersBackgroundColor );
		paramsSC.addControlListener(
			new ControlListener() 
			{
				public void controlMoved(ControlEvent e){
				}
				// On resize the page takes the larger of its preferred size and the area size in
				// each direction, so it fills the area yet scrolls when bigger. E.g. preferred
				// 500x300 in a 700x108 area becomes 700x300 and scrolls vertically.
				public void controlResized(ControlEvent e){
					if (e.widget instanceof Composite){
						Control[] children = ((Composite)e.widget).getChildren();
						if (children != null && children.length > 0){
							Composite child = (Composite)children[0];
							// change size in two definitions
							org.eclipse.swt.graphics.Point size = child.computeSize( SWT.DEFAULT, SWT.DEFAULT );
							size.x = Math.max(size.x,parametersArea.getSize().x);
							size.y = Math.max(size.y,parametersArea.getSize().y);
							child.setSize( size );
							parametersArea.layout( true, true );
						}
					}
				}
			});
	}
	
	/**
	 * Initializes the title of the worksheet composite.
	 */
	private void createHeader(Composite parent)
    {
		headerComposite = parent;
		((GridData) headerComposite.getChildren()[2].getLayoutData()).heightHint = 0;
		((GridData) headerComposite.getChildren()[1].getLayoutData()).heightHint = 0;
		Composite nameComp = new Composite( headerComposite, SWT.NULL );

		GridLayout gl = new GridLayout( 1, false );
	    gl.marginTop = 0;
	    gl.marginBottom = 0;
	    gl.marginRight = 0;
	    gl.marginLeft = 0;
	    gl.marginHeight = 1;
	    gl.marginWidth = 1;
	    gl.horizontalSpacing = 0;
	    gl.verticalSpacing = 0;
		nameComp.setLayout( gl );
		
		GridData gd = new GridData();
		gd.heightHint = 26;
		gd.horizontalIndent = 254;
		gd.verticalIndent = 1;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;		
		nameComp.setLayoutData( gd );
		
		nameComp.setBackground( titleNameColor );
        // Enter in this field calls widgetDefaultSelected and losing focus calls focusLost; both
        // rename the active worksheet.
        worksheetText = new Text( nameComp, SWT.NULL );
        gd = new GridData( SWT.FILL, SWT.BEGINNING, true, false );
        gd.heightHint = 24;
        gd.verticalIndent = 0;
		worksheetText.setLayoutData( gd );
        worksheetText.setBackground( ColorHolder.backgroundPageColor );
        worksheetText.setFont( FontsHolder.HEADINGS_FONT );
        worksheetText.setForeground( ColorHolder.headerProjectDialogColor );
        worksheetText.addSelectionListener( this );
        worksheetText.addFocusListener( this );
	}
	
	/**
	 * Changing the title of the worksheet in case of pressing "Enter".
	 */
	@Override
	public void widgetDefaultSelected( SelectionEvent e )
    {
		if ( e.getSource().equals( worksheetText ) )
		    updateWorksheetName();
	}
	
	/**
	 * Handles the button's pressing.
	 */
	@Override
	public void widgetSelected( SelectionEvent e )
    {
		Object src = e.getSource();
		// OK saves, clears the diagram and sets stored so atClose keeps the saved node. The
		// finally block re-enables redraw before the shell is disposed.
		if ( src.equals( okButton ) )
        {
 		    try
            {
 		        setRedrawEnabled( false );
     	        saveData();
     	        clearWorksheet();
     	        stored = true;
 		    }
            finally
            {
               setRedrawEnabled( true );
            }
     	    shell.dispose();                
		}
        else if ( src.equals( applyButton ) ){
			// Apply saves and then refreshes the snapshot, so a later Cancel or close restores the
			// applied state and later saves compare against it.
			saveData();
		    application.getNode().copyTo( rootNode );
		}
        else if ( src.equals( cancelButton ) )
        {           
            // Cancel drops unsaved comment text, clears the diagram, refreshes group addresses
            // with focus kept where it was, reverts the timestamp and disposes the shell. The node
            // itself is restored from the snapshot in atClose, because stored stays false.
            try
            {
                setRedrawEnabled( false );

                // restore comments
         
                for( WorksheetData worksheet : worksheets )
                    worksheet.commentsTemp = worksheet.comments;
                    
    	        clearWorksheet();
    	        
                // refresh GAs
                
                Control oldFocused = 
                    ActionRegistry.getFocusedControl();
                LibraryView.refreshGAs();
                ActionRegistry.setFocusedComponent(
                    oldFocused );
            }                
             finally
             {
                setRedrawEnabled( true );
             }
             revertTimestamp( application );  
		     shell.dispose();        
		}
        else if ( src.equals( worksheetText ) )
        {
		    updateWorksheetName();
		}
        else if ( src.equals( exportButton ) )
        {
			exportWorksheet( null );
		}
        else if ( src.equals( helpButton ) )
        {
			HelpUtil.openHelp( "modal_logiceditor" );
		}
        else if ( src.equals( tab ) )
        {
			// Tab changes refresh figures and group address loops only when a worksheet is shown.
			if ( activeWorksheet != -1 )
			    refresh();
		}
	}
	
	/**
	 * Returns <code>true</code> if something has been changed, 
	 * <code>false</code> - otherwise.
	 * 
	 * @return <code>true</code> if something has been changed, 
	 * 	<code>false</code> - otherwise.
	 */
	private boolean checkDirtyState(){
	
		// A difference between the current application node and the snapshot marks the whole
		// project dirty; when there is no difference, the project flag is left untouched.
		if ( !application.getNode().equals( rootNode ) ){
			Project.getActiveProject().setDirty( true );
			return true;
		}
		return false;
	}


	/**
	 * Exports the current page(worksheet).
	 * 
	 * @param filePath
	 * 	the path where the exported file will be stored.
	 */
	public void exportWorksheet( String filePath )
    {
        // Nothing is written when no worksheet is shown, or when there is neither an argument nor
        // the export property.
        if ( activeWorksheet == -1 )
	    {
	        return;
	    }
		String path = filePath == null ? exportPath : filePath;
	    if ( path == null )
	    {
	        return;
	    }

	    // write data to the ConfigNode
	    storeDiagramState();     
	    // The diagram is stored and written back into the application node first, so the export
	    // includes unsaved edits; as a side effect, the application node is rewritten.
	    writeData();
	    
	    ConfigNode root = application.getNode();
	    
	    // create the new root
	    ConfigNode appNode = new ConfigNode();
	    
	    // The overview name of the active worksheet selects the children to export: plain nodes
	    // whose names start with it, and twin nodes whose names start with "IPP-" plus it.
	    String worksheetName =
			overviewComposite.getWorksheetName( activeWorksheet );
	    
	    // add all the schemes which belong to the selected worksheet to the created node
	    for ( int i = 0; i < root.getChildrenCount(); i ++ )
        {
	        ConfigNode child = root.getChildAt( i );
	        if ( child.getName().startsWith( worksheetName ) )
          	    appNode.addChild( child );
	        else if ( child.getName().startsWith( "IPP-" + worksheetName ) )
	            appNode.addChild( child );
	    }
	    // The new root carries the worksheet name; ConfigNode.toXML writes it together with the
	    // collected children.
	    appNode.setName( worksheetName );
	    
	    // write data from the created node to the XML file
	    try
        {
	        File file = new File( path );
	        // Missing parent folders are created. A failure to create the file itself is only
	        // logged, and the stream opened below then decides.
	        if ( !file.getParentFile().exists() )
	            file.getParentFile().mkdirs();
	        
	        if ( !file.exists() )
	        {
	            try
                {
	                file.createNewFile();
	            }
                catch ( IOException e1 )
                {
	                LogUtil.logError( getClass(), 
                    	"exportWorksheet(): error creating file: " + file, e1 );
	            }
	        }
	            
	        // append false truncates an existing file.
	        FileOutputStream fos = new FileOutputStream( file, false );
	        try
	        {
	            ConfigNode.toXML( appNode, fos );
	            fos.flush();
	            LogUtil.logInfo( getClass(), 
	            	"Export configuration : " + file.getAbsolutePath(), null );
	        }
            catch( IOException e1 )
	        {
				LogUtil.logError( getClass(),
					"exportWorksheet() error writing node: " + appNode, e1 );
			}
	        finally
	        {
	            // The stream is closed through MetaDataManager.tryClosing whether or not writing
	            // succeeded.
	            MetaDataManager.tryClosing( fos );
	        }
	    }
        catch( FileNotFoundException e1 )
	    {
			LogUtil.logError( getClass(),
					"exportWorksheet() file not found", e1 );
		}
	}
	
	@Override
	public void widgetDisposed( DisposeEvent e )
	{
		// Shell disposal is routed to dispose after the base handler runs.
		super.widgetDisposed( e );
	    dispose();
	}
	
	// Flag to avoid disposing more than once
	private boolean disposed = false;

    public synchronized void dispose()
	{
        // Once a full pass has completed, repeated calls return at once.
        if ( disposed )
            return;
        
	    try
	    {
	        setRedrawEnabled( false );
	        // The display filter installed by initWorksheet must be removed, since a display
	        // filter receives the events of every widget on the display.
	        Display.getCurrent().removeFilter( 3, mouseListener );
	        mouseListener = null;
	        clearWorksheet();
	        
            // refresh GAs
            
            Control oldFocused = 
                ActionRegistry.getFocusedControl();
            LibraryView.refreshGAs();
            ActionRegistry.setFocusedComponent(
                oldFocused );

	        // The graphical composite is disposed before its edit domain and context menu are
	        // released.
	        graphicalComposite.dispose();
	        editDomain = null;
	        graphicalComposite.setEditDomain( editDomain );
	        graphicalComposite.getGraphicalViewer().getContextMenu().dispose();
	        graphicalComposite.getGraphicalViewer().setContextMenu( null );
	        graphicalComposite = null;
	        diagram.removePropertyChangeListener( this );
	        diagram = null;
	        worksheetText.removeSelectionListener( this );
	        worksheetText.removeFocusListener( this );    

	        previewCanvas.dispose();
	        
	        // The group addresses recorded in both slots of every element of every worksheet are
	        // unassigned from their elements before the records are dropped.
	        for ( WorksheetData wData : worksheets )
            {
	            for ( Scheme scheme : wData.schemes )
                {
                    for ( ElementData eData : scheme.elementsData )
                    {
        	            if( null != eData.ga[ 0 ] )
        	            {
        		            for( GroupAddress ga : eData.ga[ 0 ] )
        		            {
        		            	ga.unassignFrom( eData.element );
        		            }
        	            }
        	            
        	            if( null != eData.ga[ 1 ] )
        	            {
        		            for( GroupAddress ga : eData.ga[ 1 ] )
        		            {
        		            	ga.unassignFrom( eData.element );
        		            }
        	            }
                    }        		
	            }                
	        }
	        
	        objectsHashtable.clear();
            for ( WorksheetData wd : worksheets )
            {
                for ( Scheme scheme : wd.schemes )
                {
                    scheme.dispose();
                }
                wd.schemes.removeAllElements();
            }
	        worksheets.removeAllElements();
	        elementsComposite.dispose();
	        elementsComposite = null;
	        overviewComposite.dispose();
	        overviewComposite = null;
 	        groupAddresses.clear();
	        bar.dispose();
	        bar = null;
	        // The export button exists only when the export property was set.
	        if ( exportButton != null )
	            exportButton.removeSelectionListener( this );
	        okButton.removeSelectionListener( this );
			applyButton.removeSelectionListener( this );
	        helpButton.removeSelectionListener( this );
	        cancelButton.removeSelectionListener( this );
	        shell.removePaintListener( this );
	        shell.removeDisposeListener( this );
	        top.removePaintListener( this );
	        headerComposite.removePaintListener( this );
	        tab.removeSelectionListener( this );
	        objectsComposite.dispose();
	        objectsComposite = null;
	        objectsTabComposite.dispose();
	        commentsArea.dispose();
	        commentsArea = null;	        
	        commentsComposite.dispose();
	        commentsComposite = null;
	        objectsTabComposite = null;
	        if( actionsComposite != null )
		    {
                actionsComposite.removeMetaDataListeners();
				actionsComposite.dispose();
				actionsComposite = null;
		    }
            // The parameters page and its scroller are disposed only if a page is showing.
            if ( paramsSC.getContent() != null )
            {
                paramsSC.getContent().dispose();
                paramsSC.setContent( null );
				paramsSC.dispose();
				paramsSC = null;
            }
	        dropTarget.removeDropListener( dropTargetListener );
	        dropTargetListener = null;
	        dropTarget = null;
	            
	        if( null != propMngr )
	        {
	            propMngr.dispose();
	            propMngr = null;
	        }	        
	        workspace.dispose();
	        workspace = null;
	        titleNameColor.dispose();
	        titleNameColor = null;
        }
        finally
        {
            setRedrawEnabled( true );
        }
        disposed = true;
	}
	
	@Override
	public void atClose()
    {
		super.atClose();
        // dispose may already have removed the actions view; the null check prevents disposing it
        // twice.
        if ( actionsComposite != null )
	    {
            actionsComposite.removeMetaDataListeners();
			actionsComposite.dispose();
			actionsComposite = null;
	    }
		// Without OK, the snapshot is copied back over the application node. This discards edits
		// that were not applied and keeps those that Apply saved.
		if ( !stored )
        {
		    rootNode.copyTo( application.getNode() );
		}
		rootNode.clearAll();
		// Scheme.clear resets state held statically in Scheme.
		Scheme.clear();
		revertTimestamp( application );
		rootNode = null;
		application = null;
	}
	
	
	/**
	 * Updates the name of the worksheet.
	 */
	private void updateWorksheetName(){
		// Keeps everything up to and including the first colon and replaces the rest with the
		// field text; e.g. "W:Main" with the text "Pumps" becomes "W:Pumps". A name without a
		// colon is replaced entirely.
		if ( activeWorksheet == -1 )
			return;
		String oldName = overviewComposite.getWorksheetName( activeWorksheet );
		String newName = oldName.substring( 0, oldName.indexOf( ':' ) + 1 ) +
                 worksheetText.getText();
		overviewComposite.setWorksheetName( activeWorksheet, newName );
		worksheets.elementAt( activeWorksheet ).name = newName;
	}
	
	/**
	 * Removes the worksheet from the list. Deletes all the elements 
	 * of the worksheet.
	 * 
	 * @param index
	 *  index of the component to be removed.
	 */
	public void removeWorksheet( int index )
    {
		// The record is dropped from worksheets, and then every non-fake element currently in the
		// diagram is deleted, whichever worksheet the diagram shows.
		worksheets.elementAt( index ).comments = null;
		worksheets.removeElementAt( index );
  		try
  		{
		    setRedrawEnabled( false );
            // The children are copied to an array first, because deleteElement removes them from
            // the diagram during the loop.
            IObject[] children =
                diagram.getChildren().toArray( new IObject[ 0 ] );
            for ( IObject element : children )
            {
            	if ( element instanceof FakeElement )
                	continue;
	            deleteElement( (Element) element );
			}
  		}
		finally
		{
	        setRedrawEnabled( true );
		}
	}
	
	/**
	 * Collecting all the data from the objects model.
	 */
	private void saveData( )
    {       
        // The pending comment text of every worksheet becomes its committed text, and the note
        // properties of deleted elements are cleared from the application.
        for( WorksheetData worksheet : worksheets )
            worksheet.comments = worksheet.commentsTemp;
        
		// remove the notes from the Project
		for ( Long s : notesToRemove )
			application.setIppProperty( "my notes constant" + s, null );

		// The diagram is stored and written into the application node before that node is compared
		// with the snapshot.
		internalSaveData();
        // Only a real change is recorded, as one WriteDataOperation in its own history record; the
        // stop call runs even if execution throws.
        if ( checkDirtyState() )
        {
            try
            {
            	// writing must enter as a new history record
            	
            	DoManager.getInstance().startAddToHistoryState();
                WriteDataOperation writeOp =
                    new WriteDataOperation( Resources.getString( "Logic_scheme_undo" ), 
                        	rootNode, application, groupAddresses );

                DoManager.getInstance().execute( writeOp );
            }
            finally
            {
            	DoManager.getInstance().stopAddToHistoryState();
            }
        }
       actionsComposite.refreshActions();
	}
	
	
	/**
	 * Creates the list of objects, initializes all the fields.
	 */
	private void initWorksheet(){
	    // Installs the constructor's mouse filter for the whole display; dispose removes it.
	    Display.getCurrent().addFilter( 3, mouseListener );
	    
	    try
	    {
		    // History recording is paused while reading, so loading creates no undo entries, and
		    // the finally block resumes it even after a failure.
		    DoManager.getInstance().stopAddToHistoryState();
            readData();
		}
        catch ( Throwable t )
        {
		    LogUtil.logError( getClass(), "initWorksheet()", t );
		}
	    finally
		{
		    DoManager.getInstance().startAddToHistoryState();
		}
        // The overview receives the names in worksheets order, which keeps its indices equal to
        // the indices in worksheets.
        for ( WorksheetData worksheetData : worksheets )
        {
		    overviewComposite.addWorksheet( worksheetData.name );
		}
	}
	
	/**
	 * Returns graphical control.
	 * 
	 * @return
	 * 	graphic control.
	 */
	protected Control getGraphicalControl(){
		return graphicalComposite.getGraphicalViewer().getControl();
	}
	
	/**
	 * Converting the position of the element to the display point.
	 */
	private org.eclipse.swt.graphics.Point toDisplay( Element element ){
        // The element location, which is in diagram coordinates, is treated as a control point and
        // no scroll offset is applied here. Callers such as intersect compensate by shifting their
        // own point by the view location.
        return graphicalComposite.getGraphicalViewer().getControl().toDisplay(
            element.getLocation().getSWTPoint() );
	}
	
	/**
	 * Converting the position of mouse event to the display point.
	 */
	private org.eclipse.swt.graphics.Point toDisplay( org.eclipse.swt.events.MouseEvent e ){
		return ((Canvas)e.widget).toDisplay( e.x, e.y );
	}
	
	/**
	 * If the specified point intersects with any of the elements around.
	 * 
	 * @param x
	 * 	x coordinate of the point.
	 * @param y
	 * 	y coordinate of the point.
	 * 
	 * @return
	 * 	<code>Element</code> in such location, 
	 * 	 <code>null</code> - if it is empty
	 */
	public Element findObjectAt( int x, int y ){
		// Returns the first child, in diagram order, whose bounds contain the display point;
		// FakeElement children are tested too.
		for ( IObject element : diagram.getChildren() )
        {
			if ( intersect( x, y, (Element) element ) )
				return (Element) element;
		}
		return null;
	}
	
	/**
	 * If the specified point intersects the specified element.
	 * 
	 * @param x
	 * 	x coordinate of the point.
	 * @param y
	 * 	y coordinate of the point.
	 * @param e
	 * 	element to check the intersection.
	 * 
	 * @return
	 * 	<code>true</code> - if yes, <code>false</code> - otherwise.
	 */
	private boolean intersect( int x, int y, Element e )
    {
		// Instead of moving the element by the scroll offset, the point is moved by it, matching
		// toDisplay, and edges count as inside. Example: toDisplay gives (400,300) for an element
		// sized 60x40 and the view is scrolled by (0,100); display point (420,230) becomes
		// (420,330), which is inside.
		Dimension size = e.getSize();
		org.eclipse.swt.graphics.Point location = toDisplay( e ); // to absolute

		Point viewPoint = 
            ((FigureCanvas)getGraphicalControl()).getViewport().getViewLocation();
		
		// to control coordinates
		
		x += viewPoint.x;
		y += viewPoint.y;
		if ( location.x <= x && 
			 location.y <= y && 
			 location.x + size.width >= x &&
			 location.y + size.height >=y )
	    {
			return true;
		}
		return false;
	}
	
	/**
	 * If the specified point intersects input terminal of the specified 
	 * element.
	 * 
	 * @param x
	 * 	x coordinate of the point.
	 * @param y
	 * 	y coordinate of the point.
	 * @param e
	 * 	element to check the intersection.
	 * 
	 * @return
	 * 	terminal name, if the point intersects, <code>null</code> - otherwise.
	 */
	private String intersectTarget( int x, int y, Element e )
    {
		// Elements without input terminals never match.
		if ( e.getInTerminals().length > 0 )
        {
			Dimension size = e.getSize();
			org.eclipse.swt.graphics.Point location = toDisplay( e ); // to absolute

			Point viewPoint =
                ((FigureCanvas)getGraphicalControl()).getViewport().getViewLocation();
			
			x += viewPoint.x;
			y += viewPoint.y;
			if ( location.x <= x && 
				 location.y <= y && 
				 location.x + size.width >= x &&
				 location.y + size.height >=y )
		    {
				// y becomes the offset from the element's top and picks the nearest input, clamped
				// to the last one. E.g. an offset of 45 gives round(25/20) = 1, the second input.
				y -= location.y;
				int pos = getAnchorIndex( y, e, true );
				return e.getInTerminals()[ pos ];
			}
		}
		return null;
	}
			
	/*
	 * Returns worksheet title
	 */
	@Override
	public String getWorkspaceTitle()
    {
		return workspaceTitle;	
	}
	
	/*
	 * Sets worksheet title
	 */
	public void setWorkspaceName( String title )
    {
		workspaceTitle = title;
		// The header is redrawn so the new title is painted.
		headerComposite.redraw();
	}
	
	public void focusGained( FocusEvent e )
    {
	}
	
	/**
	 * Updates the name of the worksheet in case the Text has lost focus.
	 */
	public void focusLost( FocusEvent e )
    {
		if ( e.getSource() == worksheetText )
		    updateWorksheetName();
	}
	
	/**
	 * Reads all necessary information for the model.
	 */
	@SuppressWarnings("unchecked")
    public void readData()
    {
		// This local rootNode shadows the snapshot field, which is filled from it just below.
		ConfigNode rootNode = application.getNode();
		
		// To allow creating object even when there is no logic
		
        if ( rootNode == null )
        {
			// When no logic is stored, an empty node named CP-LOGIC is used so worksheets can
			// still be created.
			rootNode = new ConfigNode();
			rootNode.setName( "CP-LOGIC" );
		}
		
		// save to the local variable
		
        rootNode.copyTo( this.rootNode );
		
		// Each scheme is stored as two sibling children: a plain one named "<worksheet>:<scheme>"
		// and an "IPP-" twin. The plain children drive the reading, and a twin is only handled on
		// its own when its plain partner is missing.
		for ( int i = 0; i < rootNode.getChildrenCount(); i ++ )
        {
			
			ConfigNode worksheetNode1 = rootNode.getChildAt( i );
			String name = worksheetNode1.getName();
			if ( !name.startsWith( "IPP-" ) )
            {
			    /*********************************************************** 
			     * reading new plugin data
			     ***********************************************************/
				
		        ConfigNode worksheetNode2 = 
				    rootNode.getChild( "IPP-" + name );
				Vector<ElementData> elements = new Vector<ElementData>();
				Vector<ElementConnection> connections = new Vector<ElementConnection>();
				WorksheetData worksheetData = null;
				// The part before the last colon names the worksheet and the part after it names
				// the scheme, so several schemes collect under one worksheet. E.g. "W:Main:3"
				// gives worksheet "W:Main" and scheme "3".
				name = name.substring( 0, name.lastIndexOf( ':' ) ); 
			    
				// to avoid duplicates
				
		        for ( int j=0; j < worksheets.size(); j++ )
		        {
					// An existing worksheet record with the same name is reused.
					if ( worksheets.elementAt( j ).name.equals( name ) )
					{
						worksheetData = worksheets.elementAt( j );
						break;
					}
				}
		        
		        // if it was not created before
		        
                if ( worksheetData == null )
                {
					// A new record loads its comments from the application property
					// "<name>Comments", using an empty string when absent, and starts with no
					// pending edits.
					worksheetData = new WorksheetData(); // created
					worksheetData.name = name; // name set
					worksheetData.comments = (String) application.getIppProperty( 
						worksheetData.name + "Comments" );
		            
					if ( worksheetData.comments == null )
		                worksheetData.comments = ""; 
					worksheetData.commentsTemp = worksheetData.comments;
					// the vector is created and added
					worksheets.addElement( worksheetData );
	            }
		       
		        /*********************************************************** 
		         * creating the scheme
		         ***********************************************************/
		        
		        Scheme scheme = null;
		        String schemeName = worksheetNode1.getName().substring( 
					worksheetNode1.getName().lastIndexOf( ':' ) + 1 );
		        // A scheme record with the same name is reused, otherwise one is created; its
		        // element and connection lists are replaced by the ones filled below.
		        for ( int j=0; j < worksheetData.schemes.size(); j++ )
                {
					if ( worksheetData.schemes.elementAt( j ).getSchemeName().equals( schemeName ) )
				    {
						scheme = worksheetData.schemes.elementAt( j );
						break;
					}
				}   
		        if ( scheme == null )
				{
			        scheme = new Scheme( "" );
					scheme.setSchemeName( schemeName );
			        worksheetData.schemes.addElement( scheme );
		        }
				scheme.elementsData = elements;
			    scheme.connections = connections;		
			    
			    /*********************************************************** 
			     * reading elements
			     ***********************************************************/
			    
				ConfigNode commandsNode1 = 
					worksheetNode1.getChild( "CP-AUTOMATION" ).
						getChild( "COMMANDS" );
			
				// Plain LOGIC holds the logic part of each element. Twin LOGIC holds every
				// element, inputs and outputs included, with coordinates. IP conditions and IP
				// commands come from the plain tree.
				ConfigNode schemeNode1 = 
					commandsNode1.getChild( "LOGIC" );
			    ConfigNode schemeNode2 = 
				    worksheetNode2.getChild( "CP-AUTOMATION" ).
						getChild( "COMMANDS" ).
						getChild( "LOGIC" );
				
				ConfigNode ipConditions1 = 
					worksheetNode1.
						getChild( "CP-AUTOMATION" ).
							getChild( "CONDITIONS" ).
								getChild( "IP_CONDITIONS" );
				
			    ConfigNode ipCommands1 = 
			    	commandsNode1.getChild( "IP_COMMAND" );
			    
				// Elements are driven by the twin list, because writeData puts every non-fake
				// element there but only non-IO elements into plain LOGIC. When a plain entry
				// exists, it wins for OP and for property values.
				for ( int j = 0; j < schemeNode2.getChildrenCount(); j++ )
                {
					ConfigNode elementNode2 = schemeNode2.getChildAt( j );
					ConfigNode elementNode1 = 
					    schemeNode1.getChild( elementNode2.getName() );
					//create an object
					
					try
                    {
						Object type = null;
						if ( elementNode1 != null )
						    type = elementNode1.getProperty( "OP" );
						else
						    type = elementNode2.getProperty( "OP" );
						if ( type != null )
						{
							// The OP value maps to a class name through Constants.OP_TYPE_CLASS.
							// The element is built but not added to the diagram;
							// setActiveWorkspace adds it later.
							String clazz = Constants.OP_TYPE_CLASS.get( type );
							int x = ( (Integer)elementNode2.getProperty( "x" ) );
							int y = ( (Integer)elementNode2.getProperty( "y" ) );
							// -1 marks a UID that is not known yet; IP elements may take theirs
							// from their IP node below.
							Long uid = -1L;
							Element el = createElement( x, y, Class.forName( clazz ), null, false, uid );
							
							el.setNodeName( ( elementNode1 != null ? elementNode1.getName() :  elementNode2.getName() ) );
							if( el instanceof IPINElement )
							{
								// IN1 of an IP input holds a reference such as "$IP3". Dropping
								// the first character gives "IP3", the name of its condition node.
								String ipCondition =
									(String)elementNode2.getChild( "INPUTS" ).
										getProperty( "IN1" );
								// need just IP1, not $IP1
								ipCondition = ipCondition.substring( 1 );
								el.setConfiguration(						    
								    ipConditions1.getChild( ipCondition ), true );
								if (el.getProperty("UID")!=null)
									uid = (Long)el.getProperty("UID");
							} else if ( el instanceof IPOUTElement )
							{
								// OUT0 of an IP output refers to its command node the same way.
								// The twin's DATA_POINTS child, if any, is attached to the
								// element's node.
								String ipCommand =
									(String)elementNode2.getChild( "OUTPUTS" ).
										getProperty( "OUT0" );
								// need just IP1, not $IP1
								ipCommand = ipCommand.substring( 1 );								
								el.setConfiguration(						    
								    ipCommands1.getChild( ipCommand ), true );
								if (el.getProperty("UID")!=null)
									uid = (Long)el.getProperty("UID");								
								// the DATA_POINTS child is added too
								ConfigNode dps = ( elementNode2.getChild( 
									"DATA_POINTS" ) );
								if ( dps != null  )
									el.getNode().addChild( dps );
							} else{
								el.setConfiguration( elementNode2, true );
							}
							
							// properties from the new model
							if (uid == -1L){
								uid = (Long)(elementNode1 != null ? elementNode1.getProperty( "UID" ) 
									: elementNode2.getProperty( "UID" ) );
								if (uid==null)
									uid = getNextElementUID();								
							}
							el.setProperty( "UID", uid );
														
							// Note text is kept in the application under "my notes constant" plus
							// the UID and is copied onto the element.
							String commentNotes = 
								(String)application.getIppProperty( "my notes constant" + uid );

							el.setIppProperty( "my notes constant", commentNotes );
							
							String elementNodeName = elementNode2.getName(); 
							
				            // While descriptor values are applied, the node carries the class
				            // simple name. The stored name is put back afterwards, because
				            // connections are resolved by it.
				            el.getNode().setName( el.getClass().getSimpleName() );	
				            
				            // IP inputs and outputs take their values from the IP node alone, so
				            // this branch is empty for them.
				            if( el instanceof IPINElement || el instanceof IPOUTElement )
				            	;
				            
				            else
				            {
					            // performing the scatter of parameters between
					            // scheme and main part of it			    
					            
					            List<PropertyDescriptor> props = el.getPropertyDescriptors().getProperties();
					            
					            // Descriptor ids have the form "<prefix>.<key>", and the stored
					            // value is looked up under the key after the first dot; e.g.
					            // "X.DELAY" reads "DELAY". The descriptor is set only when the
					            // stored object is not the same reference as its current value;
					            // the element property is always updated.
					            if ( props != null )
	    					    {
					                for ( int k = 0; k < props.size(); k++ )
	                                {
					                    PropertyDescriptor descr = props.get( k );
					                    String id = descr.getId();	    
					                    String shortID = id.substring( id.indexOf( '.' ) + 1 );
					                    Object value = elementNode1 != null ? elementNode1.getProperty( shortID )
						    			: elementNode2.getProperty( shortID );
					                    if( descr.getCurrentValue( el ) != value ) 
	        		        			    descr.setValue( el, value );
					                    el.setProperty( descr.getId(), value );
					                }
					            }
					            
	                    		// The first editor subgroup and the first dialog subgroup are read
	                    		// the same way. For dialog values a missing plain value falls back
	                    		// to the twin, and helper descriptors keep their current value
	                    		// when nothing is stored.
	                    		if ( el.getPropertyDescriptors().getEditorSubGroups() != null )
	                      	    {
	                    			props = el.getPropertyDescriptors().getEditorSubGroups().get( 0 ).getProperties();
				    				for ( int k = 0; k < props.size(); k++ )
	                				{
	                					PropertyDescriptor descr = props.get( k );
	    					    		String id = descr.getId();	    
	    					    		String shortID = id.substring( id.indexOf( '.' ) + 1 );
	                					Object value = elementNode1 != null ? elementNode1.getProperty( shortID )
	                						: elementNode2.getProperty( shortID );
	                					if ( value == null  && elementNode1 != null)
	                						value = elementNode1.getProperty( shortID );
	                					if ( descr.getCurrentValue( el ) != value ) 
	        		        				descr.setValue( el, value );
	                					el.setProperty( descr.getId(), value );
	                				}
	                        	}
	                        
	                        	if ( el.getPropertyDescriptors().getDialogSubGroups() != null )
	                        	{
	                        		props = el.getPropertyDescriptors().getDialogSubGroups().get( 0 ).getProperties();
				    				for ( int k = 0; k < props.size(); k++ )
	                				{
	                					PropertyDescriptor descr = props.get( k );
	    					    		String id = descr.getId();	    
	    					    		String shortID = id.substring( id.indexOf( '.' ) + 1 );
	                					Object value = elementNode1 != null ? elementNode1.getProperty( shortID )
	                						: elementNode2.getProperty( shortID );
	                					if ( value == null  && elementNode2 != null)
	                						value = elementNode2.getProperty( shortID );
	                					if ( descr.getCurrentValue( el ) != value ){	 
	                						// helper properties keep their current value when nothing is stored
	                						if( descr instanceof HelperPropertyDescriptor 
	                								&& value == null )
	                							value = descr.getCurrentValue( el );
	                	                	
	        		        				descr.setValue( el, value );
	                					}
	                					el.setProperty( descr.getId(), value );
	                				}	                        	
				    			}
				            }
		                    
				            // The stored name is restored so the connection pass below can match
				            // references such as "17.IN1" against element node names.
				            el.getNode().setName( elementNodeName );
				            el.setProperty( "UID", uid );
							
						    ElementData data = new ElementData();
						    data.element = el;
						    
						    elements.addElement(data);
                    
						    // add data points to the created elements
						    
						    if ( el instanceof IOElement )
                            {
						    	if ( el instanceof INElement )
						    	{
					    			List<GroupAddress> gaList = el.
					    				getPropertyDescriptors().getDps().get(0).
										getAddresses( el );

					    			if ( gaList.size() > 0 )
					    				data.ga[0] = gaList;
				    			}
				    			else if( el instanceof OUTElement ||  el instanceof IPOUTElement )
                                {
					    			List<GroupAddress> gaList = 
				    					el.
				    					getPropertyDescriptors().getDps().get(0).
											getAddresses( el );
					    			
					    			if ( gaList.size() > 0 )
					    				data.ga[0] = gaList;
					    			
					    			gaList = 
		    					    el.getPropertyDescriptors().getDps().get(1).
										getAddresses( el );
					    			
					    			if ( gaList.size() > 0 )
					    				data.ga[1] = gaList;
				    			}
				    		}
                        }
					}
					catch( Throwable t )
					{
					    LogUtil.logError( getClass(), "readData()", t );
					}
				} // end of reading elements
	
				/*************************************************************** 
			     * Reading connections
			     ***************************************************************/
                
				for ( int j = 0; j < elements.size(); j++ )
                {
					// Connections are read only after all elements of the scheme exist, because
					// each reference names another element.
					Element element = 
						elements.elementAt( j ).element;
					// if we have only data points without elements on the
					// logic then getChild returns null.
					ConfigNode elementNode = schemeNode1.getChild( element.getNode().getName() );						
				    Hashtable<String,Object> inputs = null;
				    if ( elementNode == null )
                    {
				    	if ( element instanceof OUTElement ||  element instanceof IPOUTElement )
				    		inputs = schemeNode2.getChild( element.getNode().getName() ).
							    	getChild( "INPUTS" ).
							    		getProperties(); 
				    	else if ( element instanceof INElement || element instanceof IPINElement )
				        	inputs= schemeNode2.getChild( element.getNode().getName() ).
				    			getChild( "OUTPUTS" ).
				    				getProperties();
					} else {					
				        inputs = elementNode.getChild( "INPUTS" ).getProperties();
				    }
			        if ( inputs != null && inputs.size() > 0 )
					{
					    
				        Enumeration<String> inputsEn = inputs.keys();
						while ( inputsEn.hasMoreElements() )
						{
						    
						    String inputString = inputsEn.nextElement();
						    String outputs = (String) inputs.get( inputString ); // the content of the element
					    
						    // A value may list several references separated by commas, such as
						    // "17.OUT1,$DP2".
						    StringTokenizer st = new StringTokenizer( outputs, "," );
						    while ( st.hasMoreElements() )
						    {
							    String output = st.nextToken();
							    String input = inputString;
							    // Only references that do not start with "$" and do contain a dot
							    // count. Numbers such as "21.5" also contain a dot; they are
							    // skipped because Double.valueOf accepts them.
							    if ( !output.startsWith( "$" ) && output.indexOf( '.' ) != -1 )
				                {
			                        // output can contain a constant (e.g. temperature), which is not a connection
                                    try 
                                    {
                                    	// constant
                                        Double.valueOf( output );
                                    }
                                    catch( NumberFormatException e )
                                    {
								    	// connection
								    	ElementConnection connection = new ElementConnection();
									    // For inputs, the key is the input element's own output
									    // and the value names the target. E.g. key "OUT1" with
									    // value "17.IN2" gives target "17", input "IN2" and output
									    // "OUT1".
									    if ( element instanceof INElement || element instanceof IPINElement )
									    {
									        // output = outN: or outN: inOtherGate.inO
									        // electric part connects via "inOtherGate.inO", I need reverse: outN: - element.inI
									        
									        String inElementName = output.substring( 0, output.indexOf( '.' ) );
									        for ( int k = 0; k < elements.size(); k++ )
									        {
									            if ( elements.elementAt( k ).element.getNode().getName().equals( inElementName ) )
									            {
									                connection.trgElement = 
										                elements.elementAt( k ).element;
									                String temp = input;
									                input = output.substring( output.indexOf( '.' ) + 1 );
									                output = temp;
									                break;
									            }
									        }
									    }
								        else
								        {
								            connection.trgElement = element;
								            
								        }
								        
								        // References to elements outside this scheme are dropped.
								        if ( connection.trgElement == null )
								            continue;
								        
							    
								        // get target input
								        
								        Hashtable<String,String> inputsHash =
                                            Constants.inputMap.get( connection.trgElement.getClass().getName() );
								        
								        // Constants.inputMap maps terminal ids to stored input
								        // names for the target class; the id whose name matches
								        // becomes the connection target.
								        Enumeration<String> keys = inputsHash.keys();
								        while ( keys.hasMoreElements() )
								        {
								            String key = keys.nextElement();
								            if ( inputsHash.get( key ).equals( input ) )
								            {
								                connection.target = key;
								                break; 	
								            }
								        }
								        
								        // get source output
								        
									    String outElementName = null;
									    String outName = null;
									    // For ordinary targets the source is named in the
									    // reference; for inputs the element itself is the source.
									    if ( !(element instanceof INElement || element instanceof IPINElement ) )
									    {
									        outElementName = output.substring( 0, output.indexOf( '.' ) );
									        outName = output.substring( output.indexOf( '.' ) + 1 );
									    }
								        else
					                    {
								            outElementName = element.getNode().getName();
								            outName = output;
							            }
								        
							            // The labelled loop stops at the first source element and
							            // terminal id that match.
							            outerLoop:
							                
								        for ( int k = 0; k < elements.size(); k++ )
								        {
								       	
					                        if ( elements.elementAt( k ).element.getNode().getName().equals( outElementName ) )
			                                {
								                connection.srcElement = elements.elementAt( k ).element;
								                
								                Hashtable<String,String> outputsHash =
		                                            Constants.outputMap.get( connection.srcElement.getClass().getName() );
								        
								                keys = outputsHash.keys(); 
								                while ( keys.hasMoreElements() )
								                {
								                    String key = keys.nextElement();
								                    if ( outputsHash.get( key ).equals( outName ) )
								                    {
								                        connection.source = key;
								                        break outerLoop;
								                    }
								                }
								            }
								        }
								        // Only fully resolved connections are kept; partial ones
								        // are dropped without a log entry.
								        if ( connection.source != null &&
								        	connection.target != null &&
								        	connection.srcElement != null &&
								        	connection.trgElement != null )
								        {
								        	connections.addElement( connection );
								        }
                                    }
								}
						    }
						}					
					}//end of filling elements and connections
				}
				
				// Once connections are resolved by stored names, node names become class simple
				// names, the same state writeData leaves at its end.
				for ( int j = 0; j < elements.size(); j++ ){
					Element element = elements.elementAt( j ).element;
					if ( element instanceof INElement )
						element.getNode().setName( "INElement" );
					else if ( element instanceof OUTElement )
					element.getNode().setName( "OUTElement" );					
					else if ( element instanceof IPINElement )
						element.getNode().setName( "IPINElement" );
					else if ( element instanceof IPOUTElement )
						element.getNode().setName( "IPOUTElement" );					
					else
						element.getNode().setName( element.getClass().getSimpleName() );
				}
			}
			else 
            {

		        /*****************************************************************
		         * If the worksheet was not created, but supposed to exist
		         *****************************************************************/

		        ConfigNode child = rootNode.getChild( name.substring( 4 ) );
		        // A lone twin is a worksheet that was saved without schemes, which writeData names
		        // "IPP-<worksheet>:". E.g. "IPP-W:" yields an empty worksheet "W". A twin whose
		        // plain partner exists was already handled in that partner's iteration.
		        if( ( child == null ) )
                {
		        	WorksheetData worksheetData = new WorksheetData();
			    	
		        	worksheetData.name = name.substring( 4, name.lastIndexOf( ':' ) );
		        	worksheetData.comments = (String) application.getIppProperty( 
		        		worksheetData.name + "Comments" );
		        	if ( worksheetData.comments == null )
		        		worksheetData.comments = "";
		        	worksheetData.commentsTemp = worksheetData.comments;
			    		
	    			worksheets.addElement( worksheetData );
		        
		        }
	        }
		}
	}
	
	// Returns the next element UID and stores it in the application
	
	private long getNextElementUID(){
		// The counter lives in the application property "UID", so numbers keep rising across
		// sessions; the first call on a fresh application returns 1.
		Long id = (Long)application.getIppProperty( "UID" );
		if ( id == null )
			id = 0L;
		id = id + 1;
		application.setIppProperty( "UID", id );
		return id;
	}
			
	/**
	 * Writes data back to the ConfigNode.
	 */
	@SuppressWarnings("unchecked")
    public void writeData(){
		// The application node is rebuilt from the worksheet records only, so storeDiagramState
		// must run first for edits in the shown worksheet to be included.
		ConfigNode rootNode = application.getNode();	
		rootNode.clearChildren();
		
		for ( WorksheetData worksheetData : worksheets ){

		    // The committed comments are written, not the pending ones.
		    application.setIppProperty( worksheetData.name + "Comments", worksheetData.comments );
		    
		    // A worksheet without schemes leaves only a twin named "IPP-<name>:", which readData
		    // turns back into an empty worksheet.
		    if ( worksheetData.schemes.size() == 0 ){
	
				ConfigNode worksheetNode2 = new ConfigNode();
				
				rootNode.addChild( worksheetNode2 );
				worksheetNode2.setName( "IPP-" + worksheetData.name + ':' );
			    
				continue;
			    
		    }
			
			for ( Scheme scheme : worksheetData.schemes )
            {										
				// constant data
				ConfigNode worksheetNode1 = new ConfigNode();
				
				// The plain node "<worksheet>:<scheme>" and the twin "IPP-<worksheet>:<scheme>"
				// are added side by side; readData pairs them by this naming.
				rootNode.addChild( worksheetNode1 );
				worksheetNode1.setName( worksheetData.name + ':' + scheme.getSchemeName() );

				// new plugin model data
				
				ConfigNode worksheetNode2 = new ConfigNode();
				
				rootNode.addChild( worksheetNode2 );
				worksheetNode2.setName( "IPP-" + worksheetData.name + ':' + scheme.getSchemeName() );
				
				// Automation
				
				ConfigNode automation1 = new ConfigNode();		
				worksheetNode1.addChild (automation1 ); 
				automation1.setName( "CP-AUTOMATION" );
			
				ConfigNode automation2 = new ConfigNode();		
				worksheetNode2.addChild( automation2 ); 
				automation2.setName( "CP-AUTOMATION" );
				
				// Data point definitions go into DATA_POINTS of the plain node, and setDPProps
				// puts their datatype properties onto the plain node itself.
				ConfigNode datapoints = new ConfigNode();		
				worksheetNode1.addChild( datapoints ); 
				datapoints.setName( "DATA_POINTS" );
			
				// Plain tree: CP-AUTOMATION with CONDITIONS (DP_CONDITIONS, IP_CONDITIONS),
				// COMMANDS (LOGIC, IP_COMMAND) and RULES. The twin only has
				// CP-AUTOMATION/COMMANDS/LOGIC.
				ConfigNode conditions = new ConfigNode();
				conditions.setName( "CONDITIONS" );
				automation1.addChild( conditions );

				ConfigNode dpconditions = new ConfigNode();
				dpconditions.setName( "DP_CONDITIONS" );
				conditions.addChild( dpconditions );

				ConfigNode ipconditions = new ConfigNode();
				ipconditions.setName( "IP_CONDITIONS" );
				conditions.addChild( ipconditions );			
				
				ConfigNode commands1 = new ConfigNode();
				commands1.setName( "COMMANDS" );
				automation1.addChild( commands1 );

				ConfigNode commands2 = new ConfigNode();
				commands2.setName( "COMMANDS" );
				automation2.addChild( commands2 );

				ConfigNode rules = new ConfigNode();
				rules.setName( "RULES" );
				automation1.addChild( rules );
			
				// command branch
				ConfigNode logic1 = new ConfigNode();				
				logic1.setName( "LOGIC" );
				commands1.addChild( logic1 );
				
				ConfigNode logic2 = new ConfigNode();				
				logic2.setName( "LOGIC" );
				commands2.addChild( logic2 );
				
				ConfigNode ipcommand1 = new ConfigNode();				
				ipcommand1.setName( "IP_COMMAND" );
				commands1.addChild( ipcommand1 );
				
				Vector<ElementData> elements = scheme.elementsData;
				Vector<ElementConnection> connections = scheme.connections;
				
				// A per-scheme counter numbers the DP and IP nodes from 1. Second data points use
				// the counter plus 10000, and IP output twins use it plus 20000.
				int gaCounter = 0;

				// adding elements new and old ways
				
				for ( int i = 0; i < elements.size(); i++ ){

					ElementData data = elements.elementAt( i );
					Element el = data.element;		
					// Notes are written for every element, fake ones included, before fake
					// elements are skipped.
					String commentNotes = 
						(String)el.getIppProperty( "my notes constant" );
					application.setIppProperty( 
						"my notes constant" + (Long)el.getProperty( "UID" ), 
								commentNotes );

					if ( el instanceof FakeElement )
						continue;
					
					ConfigNode operation2 = new ConfigNode();
					
					
					// Adding Data Points to IN/OUT elements						
					if ( ( el instanceof INElement || el instanceof OUTElement || el instanceof IPOUTElement )
						&& el.getNode().getChild( "DATA_POINTS" ) != null ){
						ConfigNode dps = new ConfigNode();
						
						dps.setName( "DATA_POINTS" );
						
						el.getNode().getChild( "DATA_POINTS" ).copyTo( dps );
						operation2.addChild( dps );
					}
					ConfigNode operation1 = new ConfigNode();	

					String operationName = 
						Constants.OP_CLASS_TYPE.get( el.getClass().getName() );					
					
					// For IO elements OP goes on the twin, for all others on the plain node, which
					// is where readData looks first.
					if ( el instanceof IOElement)
						operation2.setProperty( 
						    "OP", operationName );								
					else
						operation1.setProperty( 
						    "OP", operationName );
					Element element = data.element;

					// Current descriptor values are copied into element properties, so the node
					// read below holds them.
					PropertyDescriptorGroup pdg = element.getPropertyDescriptors();
					if (pdg!=null){
						List<PropertyDescriptor> props= pdg.getProperties();
						if(props!=null){
							for ( int j = 0; j < props.size(); j++ ){
					    		element.setProperty(props.get(j).getId(), props.get(j).getCurrentValue(element));
					    	}
						}						
					}
					
					// Coordinates are kept on the twin only.
					operation2.setProperty( "x", element.getLocation().x );
					operation2.setProperty( "y", element.getLocation().y );					
					
					// Only keys equal to their upper-case form are written; e.g. "NAME" is kept
					// while "x" is not. IO elements other than IP ones also get these keys on the
					// twin.
					Hashtable<String,Object> props = element.getNode().getProperties();
					if ( props != null ){
						Enumeration<String> keys = props.keys();
				    	while ( keys.hasMoreElements() ){ 
			    	        	String key = keys.nextElement();
			    	        	if( key.equals( key.toUpperCase() ) )
                                {
			    	        		// Keep only logic-related data in logic commands, 
				    				// while plug-in (new) model data in command logic
				    	        	operation1.setProperty( key, props.get( key ) );
				    	        	if( ( element instanceof IOElement ) && !((element instanceof IPINElement) || (element instanceof IPOUTElement)) )
				    	        		operation2.setProperty( key, props.get( key ) );
				    	        }
	    	        	}
					}
					
					// IO elements appear only in twin LOGIC; logic elements appear in both trees.
					if ( element instanceof IOElement )
					    logic2.addChild( operation2 );
					else
					{
					    logic1.addChild( operation1 );
					    logic2.addChild( operation2 );
					}
					
					// create subnodes
					
					ConfigNode inputs = operation1.getChild( "INPUTS" );
					if ( inputs == null )
					{
						inputs = new ConfigNode();
						inputs.setName( "INPUTS" );
						operation1.addChild( inputs );
					}
					else
					    inputs.clearAll();
					
					ConfigNode outputs = operation1.getChild( "OUTPUTS" );
					if ( outputs == null )
					{
						outputs = new ConfigNode();
						outputs.setName( "OUTPUTS" );
						operation1.addChild( outputs );
					}
					else
					    outputs.clearAll();
					
					// process Data Points,
					
					if ( element instanceof INElement )
					{
				        if ( data.ga[0] != null )
				        {
				        	List<GroupAddress> gas = data.ga[0];
				        	if ( gas != null && gas.size() > 0 )
				        	{
				        		ConfigNode dpNode = new ConfigNode();
				        		datapoints.addChild( dpNode );
	                            dpNode.setName( "DP" + ( ++gaCounter ) );
	                            setDPProps( worksheetNode1, gaCounter, gas.get( 0 ) );
	                            dpNode.setProperty( 
	                            "NAME", element.getNode().
	                                getProperty( "NAME" ) );
	                            for( int j = 0; j < gas.size(); j++ )
	                            {
	                                dpNode.setProperty( "$ADDR" + (j), gas.get(j) );
				    		    }
	                            if( element.getPropertyDescriptors().getDps().get(0).getObjectKnxFlags( element ) != element.getPropertyDescriptors().getDps().get(0).getKnxFlags() )
	            				{
	            					dpNode.setProperty( "$FLAGS", element.getPropertyDescriptors().getDps().get(0).getObjectKnxFlags( element ) );
	            				}
	            				boolean store = element.getPropertyDescriptors().getDps().get(0).getStoreProperty( element );
	            				if ( store ){
	            					dpNode.setProperty( "$STORE", store );            						
	            				}
	            				dpNode.setProperty( 
	            					"UID", 
	            						element.getProperty( "UID" ) );
							
		    		    	ConfigNode condition = new ConfigNode();
		    		    	dpconditions.addChild( condition );
		    		    	condition.setName( "DP" + ( gaCounter ) );
                            ConfigNode rule = new ConfigNode();
                            rules.addChild( rule );
                            rule.setName( "rule" + ( gaCounter ) );
				            rule.setProperty( 
		                		"$CONDITION_TYPE_ID",
		                			"DP_CONDITION.DP" + gaCounter );
                            rule.setProperty( 
				                	"$COMMAND_TYPE_ID",
	                			"LOGIC.DP" + gaCounter );
			    		    inputs.setProperty( "IN1", "$DP" + gaCounter );					    
				        	}
				        	else
								inputs.setProperty( "IN1", "" );	
				        }
				        else
							inputs.setProperty( "IN1", "" );
				        
				        // The twin receives the INPUTS and OUTPUTS just built, replacing any it
				        // already has.
				        if ( operation2.getChild( "OUTPUTS" ) != null )
				            operation2.remove( operation2.getChild( "OUTPUTS" ) );
				        operation2.addChild( outputs );				            

				        if ( operation2.getChild( "INPUTS" ) != null )
				            operation2.remove( operation2.getChild( "INPUTS" ) );
				        operation2.addChild( inputs );				            
			    	}
    				else if ( element instanceof OUTElement )
					{
				        // out data point
	                    
	                    List<GroupAddress> gas1 = data.ga[0];
	                    if ( gas1 != null && gas1.size() > 0 )
	                    {
		            		ConfigNode dpNode = new ConfigNode();
							datapoints.addChild( dpNode );
	                        dpNode.setName( "DP" + ( ++gaCounter ) );	
		                    dpNode.setProperty( 
	                            "NAME", element.getNode().getProperty( 
	                                "NAME" ) );
		                    
	                        for( int j = 0; j < gas1.size(); j++ )
	                        {
	                            dpNode.setProperty( "$ADDR" + (j), gas1.get(j) );
	    		    	    }
	                        
		                    if ( element.getPropertyDescriptors().getDps().get(0).getObjectKnxFlags( element ) != element.getPropertyDescriptors().getDps().get(0).getKnxFlags() )
	        				{
	        					dpNode.setProperty( "$FLAGS", element.getPropertyDescriptors().getDps().get(0).getObjectKnxFlags( element ) );
	        				}
		    				boolean store = element.getPropertyDescriptors().getDps().get(0).getStoreProperty( element );
		    				if ( store ){
		    					dpNode.setProperty( "$STORE", store );            						
		    				}	                   	                
		    		        // send on change only
	                        if( element.getProperty( "SEND_ON_CHANGE_ONLY" ) != null )
	                            dpNode.setProperty( "SEND_ON_CHANGE_ONLY", true );
	                        
	                        dpNode.setProperty( 
			            		"UID", 
			            		    element.getProperty( "UID" ) );
							
					    	setDPProps( worksheetNode1, gaCounter, gas1.get( 0 ) );
					    			    	
					    	outputs.setProperty( "OUT0", "$DP" + gaCounter );
	                    }
	                    else
	                        outputs.setProperty( "OUT0", "" );
						
	                    // second data point, not presented in UI
	                    
	                    List<GroupAddress> gas2 = data.ga[1];
	                    // The second data point is numbered with the current counter plus 10000;
	                    // when slot 0 is null the counter advances first. E.g. counter 2 and a
	                    // null slot 0 give DP10003.
	                    if ( gas2 != null && gas2.size() > 0 )
	                    {
	            			ConfigNode dpNode = new ConfigNode();
	            			
                            if ( gas1 == null )
	                            gaCounter++;
	                        
	            			datapoints.addChild( dpNode );
					    			    	        	
	                    	dpNode.setProperty( 
	                    			"NAME", element.getNode().getProperty( 
	                    				"NAME" ) );
	                    	
	                        for( int j = 0; j < gas2.size(); j++ )
	                        {
	                            dpNode.setProperty( "$ADDR" + (j), gas2.get(j) );
	    		    	    }

		                    if ( element.getPropertyDescriptors().getDps().get(1).getObjectKnxFlags( element ) != element.getPropertyDescriptors().getDps().get(1).getKnxFlags() )
	        				{
	        					dpNode.setProperty( "$FLAGS", element.getPropertyDescriptors().getDps().get(1).getObjectKnxFlags( element ) );
	        				}	                    	            				
		    				boolean store = element.getPropertyDescriptors().getDps().get(1).getStoreProperty( element );
		    				if ( store ){
		    					dpNode.setProperty( "$STORE", store );            						
		    				}	                   	                
	                    	
	            			dpNode.setName( "DP" + ( gaCounter + 10000 ) );
					    	setDPProps( worksheetNode1, 10000 + gaCounter, gas2.get( 0 ) );
	                    }
	        			
                        if ( operation2.getChild( "OUTPUTS" ) != null )
                            operation2.remove( operation2.getChild( "OUTPUTS" ) );
                        operation2.addChild( outputs );              
                        
                        if ( operation2.getChild( "INPUTS" ) != null )
                            operation2.remove( operation2.getChild( "INPUTS" ) );
                        operation2.addChild( inputs );              
					}	
					else if( element instanceof IPINElement )
    				{
    					// An IP input copies all its node properties into condition "IP<n>", sets
    					// IN1 to "$IP<n>" and adds a rule joining IP_CONDITION.IP<n> to
    					// LOGIC.IP<n>.
    					ConfigNode ipNode = new ConfigNode();
    					props = element.getNode().getProperties();
						if ( props != null )
                        {
							Enumeration<String> keys = props.keys();
					    	while ( keys.hasMoreElements() )
                            {
				        	        String key = keys.nextElement();
				        	        ipNode.setProperty( key, props.get( key ) );
				        	}
						}
    					
				        ipconditions.addChild( ipNode );
			    		ipNode.setName( "IP" + ( ++gaCounter ) );
			    		
			    		inputs.setProperty( "IN1", "$IP" + gaCounter );    						            	
			    		
			    		ConfigNode rule = new ConfigNode();
                        rules.addChild( rule );
                        rule.setName( "rule" + gaCounter );
			            rule.setProperty( 
			                "$CONDITION_TYPE_ID",
			            		"IP_CONDITION.IP" + gaCounter );
	                    rule.setProperty( 
	                        "$COMMAND_TYPE_ID",
	                    		"LOGIC.IP" + gaCounter );
	                    
			            // If any outgoing connection leaves from terminal "2", one extra rule
			            // numbered n + 10000 is added. The connection pass below uses the same
			            // offset for such links.
			            for ( int j = 0; j < element.getSourceConnections().size(); j++ )
			            	if ( element.getSourceConnections().elementAt( j ).getSourceElement().equals( "2" ) ){
			            		rule = new ConfigNode();
		                        rules.addChild( rule );
		                        rule.setName( "rule" + (gaCounter + 10000 ) );
	    			            rule.setProperty( 
	    			                "$CONDITION_TYPE_ID",
	    			            		"IP_CONDITION.IP" + (gaCounter + 10000 ) );
	    	                    rule.setProperty( 
	    	                        "$COMMAND_TYPE_ID",
	    	                    		"LOGIC.IP" + (gaCounter + 10000 ) );
	    	                    break;
			            	}
			    		
                        if ( operation2.getChild( "OUTPUTS" ) != null )
                            operation2.remove( operation2.getChild( "OUTPUTS" ) );
                        operation2.addChild( outputs ); 
	                    if ( operation2.getChild( "INPUTS" ) != null )
		                    operation2.remove( operation2.getChild( "INPUTS" ) );
	                    operation2.addChild( inputs );

    				}
					 
					else if( element instanceof IPOUTElement )
    				{
    					// An IP output copies its properties into command "IP<n>" and sets OUT0 to
    					// "$IP<n>"; its two address slots become data points n + 20000 and n +
    					// 10000.
    					ConfigNode ipNode = new ConfigNode();
						props = element.getNode().getProperties();
						if ( props != null )
                        {
						    Enumeration<String> keys = props.keys();
					    	while ( keys.hasMoreElements() )
                            {
				        	        String key = keys.nextElement();
				        	        ipNode.setProperty( key, props.get( key ) );
				        	}
						}
					    
    					ipcommand1.addChild( ipNode );
    					
			    		ipNode.setName( "IP" + ( ++gaCounter ) );
			    		outputs.setProperty( "OUT0", "$IP" + gaCounter );
					    	
	    				// having automatic IP data point (twin)
	    				
	    				List<GroupAddress> gas1 = data.ga[0];
	    	    		if ( gas1 != null && gas1.size() > 0 )
	    	    		{			    			
		            		ConfigNode dpNode = new ConfigNode();
							datapoints.addChild( dpNode );
								
		                    dpNode.setName( "DP" + ( gaCounter + 20000 ) );	
		                    dpNode.setProperty( 
	                            "NAME", element.getNode().getProperty( 
	                                "NAME" ) );
		                    
	                        for( int j = 0; j < gas1.size(); j++ )
	                        {
	                            dpNode.setProperty( "$ADDR" + (j), gas1.get(j) );
	    		    	    }
	                        setDPProps( worksheetNode1, gaCounter + 20000, gas1.get( 0 ) );
	    				}
	
	    	    		// second data point
	    	    		
	        			List<GroupAddress> gas2 = data.ga[1];
	        			if ( gas2 != null && gas2.size() > 0 )
	        			{
			    			ConfigNode dpNode = new ConfigNode();
		            		
							datapoints.addChild( dpNode );
						    
			    			dpNode.setName( "DP" + ( gaCounter + 10000 ) );
		                	dpNode.setProperty( 
		                            "NAME", element.getNode().getProperty( 
		                                "NAME" ) );
		                	
	                        for( int j = 0; j < gas2.size(); j++ )
	                        {
	                            dpNode.setProperty( "$ADDR" + (j), gas2.get(j) );
	    		    	    }
	                    	
					    	setDPProps( worksheetNode1, 10000 + gaCounter, gas2.get( 0 ) );
		        		}
		    			
                        if ( operation2.getChild( "OUTPUTS" ) != null )
                            operation2.remove( operation2.getChild( "OUTPUTS" ) );
                        operation2.addChild( outputs ); 
	                    if ( operation2.getChild( "INPUTS" ) != null )
		                    operation2.remove( operation2.getChild( "INPUTS" ) );
	                    operation2.addChild( inputs );                    
					}
				
					else if ( !( element instanceof FakeElement ) )
					{
					    				    
		                // Ordinary logic elements list every output name with an empty value,
		                // which the connection pass fills.
		                Hashtable<String,String> outputsHash =
							Constants.outputMap.get( element.getClass().getName() );
						    		        		        		        
				        Enumeration<String> keys = outputsHash.keys();
	    	        	while ( keys.hasMoreElements() )
                        {
				        	String key = outputsHash.get( keys.nextElement() );
				        	outputs.setProperty( key, "" );
				        }
					}
				    
                    // Nodes are named by UID, and setNodeName records that name so the connection
                    // pass can find each element's operation through getNodeName.
                    if ( !( element instanceof IPINElement ) && !( element instanceof IPOUTElement ) )
			    		operation1.setName( element.getProperty( "UID" ).toString() );
			    	
			    	operation2.setName( element.getProperty( "UID" ).toString() );
			    	
			    	el.setNodeName( element.getProperty( "UID" ).toString() );
				}

				// Connections are written after every operation exists, because each one refers to
				// the nodes of both ends.
				for ( int i = 0; i < connections.size(); i++ ){

					ElementConnection connection = connections.elementAt( i );
					Element srcElement = connection.srcElement;
					Element trgElement = connection.trgElement;
					                            
					if ( srcElement == null || trgElement == null )
	                	continue;
	                
					String in = 
					Constants.inputMap.get( trgElement.getClass().getName() ).
						get( connection.target );
					String out =Constants.outputMap.get( srcElement.getClass().getName() ).
							get(connection.source);
					// Into an output, the twin input gets "<source>.<output>". If the output has a
					// data point or IP reference and the source has a plain operation, that
					// reference is appended to the source's output; e.g. an existing "17.IN1" and
					// "$DP3" give "17.IN1,$DP3".
					if ( trgElement instanceof OUTElement || trgElement instanceof IPOUTElement )
					{
				    	logic2.getChild( trgElement.getNodeName() ).getChild( "INPUTS" ).
						    setProperty(
						        in, 
						        ( srcElement.getNodeName() + "." + out ) );
						
						String dpout = (String)logic2.getChild( trgElement.getNodeName() ).
							getChild( "OUTPUTS" ).
								getProperty( "OUT0" );
							
						if ( !dpout.equals( "" ) )
					    {	    
					        // connect to the element on the electric part if it exists 
					        if ( logic1.getChild( srcElement.getNodeName() ) != null )
    					    {
    						    Object current = logic1.getChild( srcElement.getNodeName() ).getChild( "OUTPUTS" ).
    						    	getProperty( out );				    
    							if ( current != null && !current.equals( "" ) )
    								dpout = current + ",".concat( dpout );
    					        logic1.getChild( srcElement.getNodeName() ).getChild( "OUTPUTS" ).
    						    	setProperty( out, dpout );
    					    }
				    	}							
					}
					else
	                {
						// Between logic elements, the target's plain input gets
						// "<source>.<output>". Failures, such as a target without a plain
						// operation, are logged and skipped.
						if ( !( srcElement instanceof INElement || srcElement instanceof IPINElement ) )
						{
						    try
				            {
								logic1.getChild( trgElement.getNodeName() ).getChild( "INPUTS" ).
								   setProperty( in, ( srcElement.getNodeName() + "." + out ) );
				            }
						    catch ( Throwable t )
				            {
				                LogUtil.logError( getClass(), "writeData()", t );
				            }
						}
						else
	                    {
						    // From an input, the input's twin output gains "<target>.<input>",
						    // comma-joined, which is the reversed form readData expects. The
						    // target's plain input then receives the input's IN1 reference.
						    Object current = logic2.getChild( srcElement.getNodeName() ).getChild( "OUTPUTS" ).
						    	getProperty( Constants.outputMap.get( srcElement.getClass().getName() ).get( connection.source ) );
							String trgin = trgElement.getNodeName() + "." + in;
							if ( current != null && !current.equals( "" ) )
								trgin = current + "," + trgin;
					        logic2.getChild( srcElement.getNodeName() ).getChild( "OUTPUTS" ).
					    		setProperty(
	                                Constants.outputMap.get( srcElement.getClass().getName() ).get( connection.source ), 
								    trgin );
	
						    
							// IN -> OUT connection
							out = (String)logic2.getChild( srcElement.getNodeName() ).
								getChild( "INPUTS" ).
									getProperty( "IN1" );
						    // An input without a data point or IP reference connects nothing on
						    // the plain side.
						    if ( !out.equals( "" ) )
							{
						        // if connected from IP than need to include the latter's output,
						        // and such IP stores separately
								
								if ( connection.source.equals( "2" ) )
								{
									// Terminal "2" of an IP input uses the offset reference: the
									// number after the first three characters plus 10000, so
									// "$IP3" becomes "$IP10003".
									out = "$IP" + Integer.toString( 10000 + Integer.parseInt( out.substring( 3 ) ) );
									
								}
								
	    					    // A non-empty VALUE is appended after a colon, e.g. "$DP1:5".
	    					    Object value = srcElement.getProperty( "VALUE" );
	    					    if ( value != null && !( "".equals( value ) ) )
	    				    		out += ":" + value;
	    					    logic1.getChild( trgElement.getNodeName() ).
								    getChild( "INPUTS" ).setProperty(
								        	in,	out );
					    	}							
						}
					}
				}
				// Element nodes are renamed back to class simple names, the same state readData
				// leaves.
				for ( int i = 0; i < elements.size(); i++ ){
					elements.get( i ).element.getNode().setName(
					elements.get( i ).element.getClass().getSimpleName() );
				}
			}
		}
	}
	
	/**
	 * Writes "$DP<index>_DATATYPE" and "$DP<index>_VALUE_FORMAT" onto the plain worksheet node,
	 * plus "$DP<index>_DEC_PLACES" for float types, all derived from the function of the first
	 * group address.
	 */
	protected static void setDPProps( ConfigNode node, int index, GroupAddress ga ){
	    String function = ga.getFunction();
	    int func = ObjectUtil.getFunctionType( function );
	    byte type = DataTypePropertyDescriptor.convertEibTypeToDataType( func );
	    
	    node.setProperty( "$DP" + index + "_DATATYPE", type );
	    StringBuilder prop = new StringBuilder();
	    
		prop.append( "$DP" ).append( index ).append( "_VALUE_FORMAT" );
		DataTypePropertyDescriptor.ExtendedEIBType extType =
			DataTypePropertyDescriptor.ExtendedEIBType.valueOf( type );
		if ( extType == DataTypePropertyDescriptor.ExtendedEIBType.UINT8_UNSIGNED )
        {
			byte toSet = -1;
			// For the unsigned 8-bit type, the part of the function after the first dot is parsed.
			// 3 gives format 3; 4 or 10 give 1; anything else, including text that is not a
			// number, writes no format.
			String subFunction = function.trim().substring( function.trim().indexOf( '.' ) + 1 );
			int subF = -1;
			try
            {
			    subF = Integer.parseInt( subFunction );
			}
            catch( NumberFormatException nfe )
            {
			}
			switch ( subF )
            {
    			case 3:
    				toSet = 3;
    				break;
    			case 4:
    			case 10:
    				toSet = 1;
    				break;
    			default:
    			    toSet = -1;
    			    break;
			}
			
			if ( toSet != -1 )
				node.setProperty( prop.toString(), toSet );
		}
        else
        {
			// All other types store an explicit null format.
			node.setProperty( prop.toString(), null );
		}
		
		if ( extType == DataTypePropertyDescriptor.ExtendedEIBType.UINT16_FLOAT
				|| extType == DataTypePropertyDescriptor.ExtendedEIBType.FLOAT_FLOAT )
        {
	        prop = new StringBuilder();
	        prop.append( "$DP" ).append( index ).append( "_DEC_PLACES" );
	        
	        // Float types get -1 decimal places.
	        node.setProperty( prop.toString(), (byte) -1 );
		}
	}
	
	/**
	 * Stores all the properties, objects, etc. of the objects in the data model.
	 */	
	public void storeDiagramState()
    {
	    // Rebuilds the shown worksheet's records from the diagram; nothing happens when no
	    // worksheet is shown.
	    if ( activeWorksheet == -1 )
			return;
	    Vector<ElementConnection> elementConnections = 
            new Vector<ElementConnection>();
	    Vector<ElementData> elementsData = new Vector<ElementData>();
	    Vector<Scheme> schemes = new Vector<Scheme>();
	    
		for ( IObject element : diagram.getChildren() )
        {
			if ( element instanceof FakeElement )
	            continue;
		    // Records are grouped by each element's Scheme object, and each scheme gets fresh
		    // lists the first time it is seen. Schemes with no element left in the diagram drop
		    // out of the worksheet.
		    Scheme scheme = ( (Element) element ).getScheme();
		    if ( !schemes.contains( scheme ) )
	        { 
		        schemes.addElement( scheme );
		        scheme.elementsData = new Vector<ElementData>();
		        scheme.connections = new Vector<ElementConnection>();
	        }
		    
			ElementData elementData = new ElementData();
			elementData.element = (Element) element; 
            // Addresses are read only for elements that have an objects-tab item, that is IN, OUT
            // and IPOUT; output kinds also read data point 1.
            if ( objectsHashtable.get( element ) != null )
            {
				List<GroupAddress> gaList = 
                	element.getPropertyDescriptors().getDps().get( 0 ).
                		getAddresses( element );
                if ( gaList.size() > 0 )
					elementData.ga[0] = gaList;
                
                if ( element instanceof OUTElement  || element instanceof IPOUTElement )
                {
        			gaList = element.getPropertyDescriptors().getDps().get( 1 ).
        						getAddresses( element );
        			if ( gaList.size() > 0 )
						elementData.ga[1] = gaList;
				}
            }
			elementData.element = (Element) element; 
			elementsData.addElement( elementData );
			scheme.elementsData.addElement( elementData );
            // Only connections whose source is this element are recorded, so each link is stored
            // once, under its source's scheme.
            for ( Connection connection : ( (Element) element ).getSourceConnections() )
            {
				Element source = connection.getSource();
				if ( source != element )
                    continue;
				Element target = connection.getTarget();
				ElementConnection elementConnection = new ElementConnection();
				elementConnection.source = connection.getSourceElement();
				elementConnection.srcElement = source;
				elementConnection.target = connection.getTargetElement();
				elementConnection.trgElement = target;
				elementConnections.addElement( elementConnection );
				scheme.connections.addElement( elementConnection );
		    }
        }        
        
        WorksheetData worksheetData = worksheets.elementAt( activeWorksheet );
        // The worksheet name is rebuilt from the header prefix and the edited text.
        worksheetData.name = getWorkspaceTitle() + worksheetText.getText();
        worksheetData.schemes = schemes;
	}

	/**
	 * Removes all objects from the model. Used while exiting or switching worksheets.
	 */
	@SuppressWarnings( "unchecked" )
    public void clearWorksheet(){

		// Empties the diagram and the viewer while leaving the worksheet records untouched.
		List<IObject> elementsList = diagram.getChildren();
		// All elements in elements list == children
		for( int i = elementsList.size() - 1; i >= 0; i-- )
        {
			Element element = (Element) elementsList.get( i );
			Vector<Connection> connections = element.getSourceConnections();
			for ( Connection c: connections )		
            {
				// Every outgoing connection is fully unhooked first, so removing the elements
				// leaves no dangling links.
				c.detachSource();
				c.setSource( null ); // Setting the ends of the connection to null
				c.setSourceElement( null );
				c.detachTarget();
				c.setTarget( null );
				c.setTargetElement( null );
			}
		}
		//  Try to disconnect all the listeners
		if ( graphicalComposite.getGraphicalViewer() != null )
		{
		    // The viewer listeners added by setActiveWorkspace are removed and the selection is
		    // cleared; any failure while clearing is ignored.
		    graphicalComposite.getGraphicalViewer().removeSelectionChangedListener( this );
		    if ( graphicalComposite.getGraphicalViewer().getControl() != null )
		        graphicalComposite.getGraphicalViewer().getControl().removeKeyListener( this );
		    try
            {
		        graphicalComposite.getGraphicalViewer().getSelectionManager().deselectAll();
		    }
            catch ( Throwable t )
            {
		    }
		}
		for( int i = elementsList.size() - 1; i >= 0; i-- )
        {
			Element element = (Element) elementsList.get( i );
			// Each removal fires ChildRemoved, which disposes the element's objects-tab item.
			diagram.removeChild( element );
		}
		// The viewer control and the preview canvas are disposed here; setActiveWorkspace builds
		// new ones.
		Control[] children = workspace.getChildren();
		for(int i = 0; i < children.length; i ++) 
        {
			children[ i ].dispose();
		}
		
		setWorkspaceName( "" );
		worksheetText.setText( "" );
		elementsCount.clear();
	}
	
	/**
	 * Adds elements contained in model to the graphical viewer, sets location, background, etc.
	 * Has to be used after creation/restore of the worksheet.
	 */	
	public void setActiveWorkspace()
    {
	    try
	    {
		    setRedrawEnabled( false );
		    // With a copy pending, locations and connections are captured now, because clearing
		    // disposes the figures paste would otherwise read them from. From then on the
		    // clipboard behaves as it does after a cut.
		    if ( copiedElements.size() > 0 
		      && cuttingLoc == null )
		    {
		    	cuttingLoc = new Vector<Point>();
		        for ( int i = 0; i < copiedElements.size(); i++ )
		            cuttingLoc.addElement( copiedElements.elementAt( i ).getLocation() );  
		    	
		    	internalCopyConnections();
		    }
	
	        clearWorksheet();
	        
	        // With -1 the logic tab is left empty.
	        if ( activeWorksheet == -1 )
	        {
	            commentsArea.setText( "" );
	            return;
	        }
	    
	        // A new viewer is built in workspace for each worksheet that is shown.
	        graphicalComposite.createGraphicalViewer( workspace );
	        graphicalComposite.getGraphicalViewer().addSelectionChangedListener( this );        
	        
	        // The preview canvas is excluded from the grid layout, placed 171 pixels from the
	        // right edge and raised above the viewer.
	        previewCanvas = new Canvas( workspace, SWT.BORDER );
	        GridData cgd = new GridData( 200, 150 );
	        cgd.exclude = true;
	        previewCanvas.setLayoutData( cgd );
	        previewCanvas.setSize(150, 100);
	        previewCanvas.setLocation( workspace.getSize().x - 171, 0);
	        previewCanvas.setLayout( new FillLayout() );
	    
	        initializeOverview( previewCanvas );
	        workspace.layout( true, true );
	        previewCanvas.moveAbove( null );
	        
	        try
	        {
	            graphicalComposite.getGraphicalViewer().getControl().addKeyListener( this );
	        }
	        catch ( Throwable t )
	        {
	            LogUtil.logError( getClass(), "setActiveWorkspace()/addKeyListener", t );
	        }
	        
	        if ( activeWorksheet == -1 )
	            return;
	        
		    WorksheetData worksheetData = worksheets.elementAt( activeWorksheet );
	        String text = worksheetData.name;
		    // The name is split at the first colon; e.g. "W:Main" shows "W:" as the title and
		    // "Main" in the field.
		    setWorkspaceName( text.substring( 0, text.indexOf( ':' ) + 1 ) );
	        worksheetText.setText( text.substring( text.indexOf( ':' ) + 1 ) );
	        commentsArea.setText( worksheetData.commentsTemp );
	        
	        for ( Scheme scheme : worksheetData.schemes )
            {
			    Vector<ElementData> elementsData = scheme.elementsData;
			    if ( elementsData != null )
	            {
		            for ( ElementData elementData: elementsData )
		            {
		                try
		                {
    		                Element element = elementData.element;
    			            // Adding the element fires ChildAdded, which names it and creates its
    			            // objects-tab item before the item is sorted.
    			            diagram.addChild( element );
    			            
    			            if ( element == null )
    			            	continue;
    			        	updateObjectsComposite( element );
		                }
		                catch ( Exception e2 )
		                {
		                	LogUtil.logError( getClass(), "setActiveWorkspace()/updateObjectsComposite", e2 );
		                }
	                }
	            }
			    
				Vector<ElementConnection> elementConnections = scheme.connections;
				
			    if ( elementConnections != null )
		        {
				    for ( ElementConnection elementConnection : elementConnections )
		            {
			            // Links to notes become NoteConnection objects; all others become solid
			            // arrowed lines. Both kinds are attached at both ends.
			            Connection connection =  
			                ( elementConnection.trgElement instanceof CommentElement ?
			                    new NoteConnection() : new Connection() );
						connection.setSource( elementConnection.srcElement );
						connection.setSourceElement( elementConnection.source );
						connection.setTarget( elementConnection.trgElement );
						connection.setTargetElement( elementConnection.target );
						connection.attachSource();
						connection.attachTarget();
						if ( !( elementConnection.trgElement instanceof CommentElement ) )
				
						    connection.setLineStyle( Connection.ARROWED_LINE_SOLID );
					
						elementConnection.trgElement.setScheme( new Scheme( "SN" ) );
		            }
				}
			}

			// Refresh marks the figures that have addresses and computes loops once all elements
			// and connections exist.
			refresh();
			// Enable automatic scrolling 
			createElement( 3000, 3000, FakeElement.class, null, true, -1L );
	    }
	    finally
	    {
            setRedrawEnabled( true );
	    }
	}
	
	// used to handle pressing 'Delete' key
	
	public void keyPressed( KeyEvent e )
    {
	    // The keypad decimal key is accepted too.
	    if ( e.keyCode == SWT.DEL
	      || e.keyCode == SWT.KEYPAD_DECIMAL )
        {
	    	delete();
	    }
	}
	
	// used to handle Ctr+C/V/X combinations
	
	public void keyReleased( KeyEvent e )
    {
	    // The state mask must be exactly Ctrl, so combinations such as Ctrl+Shift+C are ignored;
	    // the shortcuts act on key release.
	    if ( ( e.keyCode == 'c' || e.keyCode == 'C' ) 
	    	&& ( e.stateMask == SWT.CTRL ) )
        {
		    copy();
	    }
        else if ( ( e.keyCode == 'x' || e.keyCode =='X' ) 
    	    && ( e.stateMask == SWT.CTRL ) )
        {
            cut();
        }
        else if ( ( e.keyCode == 'v' || e.keyCode == 'V' )
        	&& ( e.stateMask == SWT.CTRL ) )
        {
            paste();
        }
    }
	
	/**
	 * Creates a new element of a specified class at the specified point.
	 * Returns <code>null</code> if the instantiation has failed.
	 * 
	 * @param x
	 *    The xPosition of the new element.
	 * @param y
	 *    The yPosition of the new element.
	 * @param clazz
	 *    Element class.
	 * @param el 
	 * 	  source element for copying its properties to the
	 *    new one, or <code>null</code>, if no copying takes place.
	 * @param add
	 *    whether the element is added to the diagram.
	 * @param id
	 *    UID of the new element.
	 * @return element created.
	 */
	private Element createElement ( int x, int y, Class clazz, Element el, boolean add, long id ){
		Element element = null;
		try {
			// The class needs an accessible no-argument constructor and a public field named
			// defaultSize. A missing field is logged, and the size stays as the constructor left
			// it.
			element = (Element)clazz.newInstance();
			element.setLocation( new Point( x, y ) );
			try 
			{
				element.setSize( (Dimension)element.getClass().getField("defaultSize").get(element) );
			} 
			catch ( IllegalArgumentException e ) 
			{
			    LogUtil.logError( getClass(), "createElement()" + el, e );
			} 
			catch ( SecurityException e ) 
			{
			    LogUtil.logError( getClass(), "createElement()" + el, e );
			} 
			catch ( NoSuchFieldException e ) 
			{
			    LogUtil.logError( getClass(), "createElement()" + el, e );
			}
			
			// A note used as the source passes its text on directly.
			if ( el instanceof CommentElement ){
				element.setIppProperty( "my notes constant", el.getIppProperty( "my notes constant" ) );
			}
			
			// Because the element is added before the source node is copied, the ChildAdded
			// handler sees the new element's own properties; the copy then overwrites them.
			if ( add )
				diagram.addChild( element );
			if ( el != null )
				el.getNode().copyTo( element.getNode() );
			// The node name is reset to the class simple name after copying, and the UID is set
			// last so it is never taken from the source.
			element.getNode().setName( clazz.getSimpleName() );
			
			element.setProperty( "UID", id );
			if ( add )
				updateObjectsComposite( element );
				
		}catch ( InstantiationException e ){
			LogUtil.logError( getClass(), "createElement()" + el, e );
		}catch ( IllegalAccessException e ){
			LogUtil.logError( getClass(), "createElement()" + el, e );
		}
		// null is returned only when instantiation fails.
		return element;
	}
	
	/**
	 * Refreshes the figures and the group address loops of the IN/OUT elements.
	 */
	@SuppressWarnings("unchecked")
    private void refresh(){
		// First we need to do a refresh of all existing elements

		Map<Figure, EditPart> map = graphicalComposite.getGraphicalViewer().getVisualPartMap();		
		Set<Figure> keyset = map.keySet();
		Iterator<Figure> it = keyset.iterator();
		
		// First pass: layers are laid out again, and every IN or OUT figure loses its address
		// marker while its element loses its loop text.
		while ( it.hasNext() ){
			
			Object key = it.next();
			
			if( key instanceof Layer )
			    ( (Layer)key ).getLayoutManager().layout( (Layer)key );

			if( ( key instanceof FigureIN ) || ( key instanceof FigureOUT ) ) {
				((ElementFigure)key).assignGA( false );
				Element element = findElement( (Figure)key );
				if( element instanceof IOElement )
					((IOElement)element).setLoop( null );
			}			
		}
		// Create a sorted vector of GA, which are presented in such element
		
		Enumeration<Element> keys = objectsHashtable.keys();
		// Second pass: each IN or OUT with addresses is marked. Its loop is the set of its
		// addresses that an element of another class with a tab item also uses, IPOUT excluded.
		// E.g. an IN and an OUT sharing one address both show that address.
		while( keys.hasMoreElements() )
		{
			Element element = keys.nextElement();
			
            if( !( element instanceof INElement )
            && !( element instanceof OUTElement  ) ) 
                continue;
			
			List<DataPointDescriptor> dps =
				element.getPropertyDescriptors().getDps();
			
			List<GroupAddress> addresses =
				dps.get( 0 ).getAddresses( element );
			
			if ( addresses.size() > 0 )
			{
				ElementFigure figure = (ElementFigure) findFigure( element );
				figure.assignGA( true );
				Vector<GroupAddress> loops = new Vector<GroupAddress>();

				Enumeration<Element> checkKeys = objectsHashtable.keys();
				while( checkKeys.hasMoreElements() )
				{
					Element checkElement = checkKeys.nextElement();
					
		            //  compare only elements of a different class, IP outputs are skipped
		            if ( checkElement.getClass().equals( element.getClass() ) 
		              || checkElement instanceof IPOUTElement )
		                continue;
					
					List<DataPointDescriptor> checkDPs =
						checkElement.getPropertyDescriptors().getDps();
					
					List<GroupAddress> checkAddresses = 
						checkDPs.get( 0 ).getAddresses( checkElement );
					
					for ( int i = 0; i < addresses.size(); i++ )
                    {
						if ( checkAddresses.indexOf( addresses.get( i ) ) != -1 &&
						     loops.indexOf( addresses.get( i ) ) == -1 )
	                    {
							loops.addElement( addresses.get( i ) );
						}
					}						
				}
				
				if( loops.size() > 0 )
				{
					// The loop addresses are sorted by text and joined with
					// Constants.LINE_SEPARATOR, and the trailing separator is trimmed.
					sort( loops );
					String loopStr = "";
					for( int j = 0; j < loops.size(); j++ )
						loopStr += loops.elementAt( j ).getAddressAsString() + Constants.LINE_SEPARATOR;
					
					((IOElement)element).setLoop( loopStr.trim() );
				}
			}
		}		
	}
	
	/**
	 * Sorts the group addresses by their string form in increasing order.
	 * @param toSort
	 * 	vector of {@link GroupAddress}.
	 */
	private void sort( Vector<GroupAddress> toSort ){
		// Bubble sort on the address text, so the order is by characters, not by numbers; e.g.
		// "10" sorts before "9".
		int n = toSort.size();
		for ( int i = 1; i < n; i++ ){  
			for ( int j = 0; j < n-i; j++ ){  
				if ( toSort.elementAt( j ).getAddressAsString().
						compareTo( toSort.elementAt( j+1 ).getAddressAsString() ) > 0 ){  
					GroupAddress temp = toSort.elementAt( j );  
					toSort.setElementAt( toSort.elementAt( j+1 ), j );  
					toSort.setElementAt( temp, j+1 );  
				}  
			}  
		}   
	}
	
	/**
	 * Returns the found {@link Element} associated with the given figure.
	 * 
	 * @param figure
	 * 	figure, associated with the element.
	 * @return
	 * 	associated element.
	 */
	public Element findElement( Figure figure ){
		// Looks up the edit part registered for the figure and returns its model.
		return (Element) 
			(( EditPart ) graphicalComposite.getGraphicalViewer().getVisualPartMap().get( figure )).getModel();
	}
	
	/**
	 * Returns EditPart associated with the given element
	 * 
	 * @param element
	 * 	element associated with the EditPart to return.
	 * @return
	 * 	EditPart associated with the given element.
	 */
    public EditPart findEditPart( ModelElement element )
    {
		// Linear scan of the visual part map, comparing models by identity; the result is null
		// when the element has no part yet.
		EditPart result = null;
		Map<Figure, EditPart> map = graphicalComposite.getGraphicalViewer().getVisualPartMap();		
		Set<Figure> keyset = map.keySet();
		Iterator<Figure> iterator = keyset.iterator();
    	while( iterator.hasNext() )
        {
    		Object key = iterator.next();
    		if ( map.get( key ).getModel() == element )
            {
    			result =  map.get( key );
    			break;
    		}
    	}
		return result;
	}
	
	/**
	 * Returns Figure associated with a specified element.
	 * @param element
	 * 	element, associated with required figure.
	 * @return
	 * 	figure, associated with an element.
	 */
	public Figure findFigure( ModelElement element )
    {
		Figure result = null;
		
		// Returns null before any viewer exists or after dispose, and also when no edit part has
		// the element as its model.
		if( null == graphicalComposite
     	  || null == graphicalComposite.getGraphicalViewer() )
			return null;
		
		Map<Figure, EditPart> map = graphicalComposite.getGraphicalViewer().getVisualPartMap();		
		Set<Figure> keyset = map.keySet();
		Iterator<Figure> iterator = keyset.iterator();
    	while( iterator.hasNext() )
        {
    		Object key = iterator.next();
    		if ( map.get( key ).getModel() == element )
            {
    			result =  (Figure) key;
                break;
    		}
    	}
		return result;
	}
	
	/**
	 * Shows parameters for the selected object.
	 */
	public void selectionChanged( SelectionChangedEvent event ){
		List selection = graphicalComposite.getGraphicalViewer().getSelectedEditParts();		
		// Any selection change removes the current parameters page. A new page is built only when
		// exactly one element is selected and it is not a note, so connections and multiple
		// selections leave the area empty.
		if ( paramsSC.getContent() != null ){
			paramsSC.getContent().dispose();
			paramsSC.setContent( null );
		}
		if ( null != propMngr )
			propMngr.dispose();
		propMngr = null;
		if (selection.size() == 1 ){
			Object selected = ((EditPart) selection.get( 0 )).getModel();
			// do not process such if a comment element or a connection point selected
			if( ( selected instanceof Element ) 
				&& ( !( selected instanceof CommentElement ) ) )
			{
				createParams( (Element) selected );
			}
		}
	}
	
	/**
	 * Creating internal copies of selected elements.
	 */
	private void internalCopyElements(){

		// Fills the clipboard with the selected non-note elements, each followed by the notes
		// attached to it, then updates whether the paste action is enabled.
		copiedElements.removeAllElements();
		List selected = graphicalComposite.getGraphicalViewer().getSelectedEditParts();
		for(int i = 0; i < selected.size(); i ++ ){
			if( ( selected.get(i) instanceof AbstractElementEditPart )
				&& ( !( ( (AbstractElementEditPart)selected.get(i) ).getModel() instanceof CommentElement ) ) ){
				
				Element el = (Element)( (AbstractElementEditPart)selected.get(i) ).getModel();
					copiedElements.addElement(el);
					Vector<Connection> conns = el.getConnections();
					for (Connection c:conns)
					   if(c.getTarget() instanceof CommentElement){
						   copiedElements.add(c.getTarget());
					   }
			}
		}
		( (UpdateAction)graphicalComposite.getActionRegistry().getAction( "paste" ) ).update();
	}

	/**
	 * Creating internal copies of connections between selected elements.
	 */
	private void internalCopyConnections(){
		// Keeps only links that leave a clipboard element toward another clipboard element. The
		// new Connection objects reference the original elements and are attached only at paste
		// time.
		copiedConnections.removeAllElements();
		for ( int i = 0; i < copiedElements.size(); i ++ ){
			Element element = copiedElements.elementAt( i );
			Vector<Connection> connections = element.getConnections();
			for ( int j = 0; j < connections.size(); j ++ ){
				Connection srcConnection = connections.elementAt( j );				
				if ( srcConnection.getSource() == element &&
						copiedElements.indexOf( srcConnection.getTarget() ) != - 1 ){
					Element target = copiedElements.elementAt( copiedElements.indexOf( srcConnection.getTarget() ) );
					Connection connection = null;
					if ( target instanceof CommentElement ) 
				        connection = new NoteConnection(); 
				    else
				    	connection = new Connection();
					connection.setSource( 
							copiedElements.elementAt( i ) );
					connection.setTarget( target );
					connection.setSourceElement( srcConnection.getSourceElement() );	
					connection.setTargetElement( srcConnection.getTargetElement() );
					copiedConnections.addElement( connection );
				}
			}
		}
	}
	
	/**
	 * Paste internal copy to the active worksheet.
	 * 
	 * @param index
	 *    - the index of worksheet to paste
	 */
	@SuppressWarnings( "unchecked" )
    protected void pasteWorksheet( int index )
    {
		
		// Duplicates every element of the given worksheet's schemes at the same positions with
		// fresh UIDs, then recreates their links by index.
		try
		{
		    setRedrawEnabled( false );
		    Vector<Scheme> schemes = worksheets.get( index ).schemes;
	        for( Scheme scheme : schemes )
	        {
	            Vector<Element> pasteElements = new Vector<Element>();
				for ( Element element : scheme.elements )
	            {
	                Element pasteElement =
	                    createElement( 
	                        element.getLocation().x, element.getLocation().y, 
	                        element.getClass(), element, true, getNextElementUID() );
    						
					Hashtable<String,Object> props = pasteElement.getNode().getProperties();
					if ( props != null )
                    {
						Enumeration<String> keys = props.keys();
						// Node properties other than UID, x and y are set again under
						// "<class>.<key>", the id form the descriptors use, so the descriptors
						// take the copied values.
						String prefix = pasteElement.getClass().getSimpleName() + ".";
				    	while ( keys.hasMoreElements() )
                        {
			        		String key = keys.nextElement(); 
		            		if ( !( "UID".equals( key )  ) &&
						     	 !( "x".equals( key )  ) &&
								 !( "y".equals( key )  ) )							     
			        		{
	    				    	pasteElement.setProperty( prefix + key , props.get( key ) );
		            		}
					    }
						pasteElement.setLocation( new Point( element.getLocation().x, element.getLocation().y ) );
					}
					//  Processing new model data points, if applicable

					if( ( pasteElement instanceof INElement ) 
						|| ( pasteElement instanceof OUTElement )
				        || ( pasteElement instanceof IPOUTElement ) )
	                {
						
	                    // Input and output kinds refresh their objects-tab item and count each of
	                    // their addresses as used.
	                    objectsHashtable.get( pasteElement ).propertyChange( null );

	                    List<DataPointDescriptor> dps =
		                    pasteElement.getPropertyDescriptors().getDps();
	                    
	                    for ( int j = 0; j < dps.size(); j++ )
	                    {
		                    List<GroupAddress> addresses =
		                        dps.get( j ).getAddresses( pasteElement );
		                    
		                    for( int k = 0; k < addresses.size(); k++ )
		                        assignGA( addresses.get( k ) );
	                    }
	                }
	    			pasteElements.addElement( pasteElement );
	    		}				
				 
				// pasteElements runs parallel to scheme.elements, so each link's ends are found
				// through the index of the original elements.
				for ( int i = 0; i < scheme.connections.size(); i++ )
	            {
					ElementConnection srcConnection = scheme.connections.elementAt( i );
					Connection connection = null;
					// connections to notes are not pasted as arrowed lines
					if ( pasteElements.elementAt( scheme.elements.indexOf( srcConnection.trgElement ) ) instanceof CommentElement )
				    {
				        connection = new NoteConnection();
				    } 
					else
                    {
				    	connection = new Connection();
				    	connection.setLineStyle( Connection.ARROWED_LINE_SOLID );
				    }
					connection.setSource( 
							pasteElements.elementAt( scheme.elements.indexOf( srcConnection.srcElement ) ) );
					connection.setTarget( 
							pasteElements.elementAt( scheme.elements.indexOf( srcConnection.trgElement ) ) );
					connection.setSourceElement( srcConnection.source );	
					connection.setTargetElement( srcConnection.target );
					connection.attachSource();
					connection.attachTarget();
					
					// The target joins the source's scheme.
					connection.getTarget().setScheme( connection.getSource().scheme );
				}
		    }
		}
		finally
		{
	        setRedrawEnabled( true );
		}
        
		// The refresh is deferred, so it runs after this call returns and redraw is back on.
		Display.getCurrent().asyncExec(
		    new Runnable(){
				public void run(){		    
					refresh();
				}
			} );
	}
	
	/**
	 * Invoked when a user indicates a request to delete the selection.
	 * Removes the selected objects from the diagram, as well as the
	 * connections attached to them.
	 */
	public void delete()
	{
		Object[] selectedArr = 
            graphicalComposite.getGraphicalViewer().getSelectedEditParts().toArray();
		
		try
		{
    	    setRedrawEnabled( false );
    	    // Selected parts are processed from last to first. Elements go through deleteElement,
    	    // which also removes their links.
    	    for ( int i = selectedArr.length - 1; i >= 0; i -- )
            {
    	        Object element = ((EditPart)selectedArr[ i ]).getModel();

    			if ( element instanceof Element )
    				deleteElement( (Element)element );

    			else if ( element instanceof Connection )
    	        {
    				Element src = ((Connection)element).getSource();
    				Element trg = ((Connection)element).getTarget();
    				
    				if( trg instanceof CommentElement )
    					return;					
    				
    	            // The source's scheme name is taken before unlinking. Afterwards the source
    	            // gets a scheme named "SN" and the target one with the old name.
    	            String name = src.scheme.getSchemeName();
    	            ((Connection)element).getSource().disconnectOutput( (Connection)element );
    	            ((Connection)element).getTarget().disconnectInput( (Connection)element );
    	            ((Connection)element).detachSource();
    	            ((Connection)element).detachTarget();
    				src.setScheme( new Scheme( "SN" ) );
    		        trg.setScheme( new Scheme( name ) );
    	        }
    	    }
		}
		finally
		{
            setRedrawEnabled( true );
		}
	}
	
	/**
	 * Performs copying of all selected elements and its connections into the 
	 * internal structures.
	 */
	public void copy()
	{
	    // A null cuttingLoc puts paste in copy mode, where positions are read from the live
	    // figures.
	    cuttingLoc = null;
		internalCopyElements();
	}

	/**
	 * Performs cutting of all selected elements and its connections into the 
	 * internal structures and after that deleting them.
	 */
	public void cut()
    {
		// The clipboard and its connections are captured before anything is deleted.
		internalCopyElements();
		internalCopyConnections();
		// notes and their connections are not cut
		List selected = new ArrayList( 
			graphicalComposite.getGraphicalViewer().getSelectedEditParts() );
		// Notes and note links are taken off the list to delete; the index steps back after each
		// removal so no item is skipped.
		for( int i = 0; i < selected.size(); i ++ )
        {
			Object obj = selected.get( i );
			if ( ( ( obj instanceof AbstractElementEditPart ) &&
				 ( ( (AbstractElementEditPart) obj ).getModel()  instanceof CommentElement ) ) || 
				   obj instanceof NoteConnectionEditPart )
				selected.remove( i-- );
		}
		Object[] selectedArr = selected.toArray(); 
		
		// Locations are taken before deletion, in copiedElements order, attached notes included.
		cuttingLoc = new Vector<Point>();
		// Locations follow copiedElements, attached notes included, so paste can index both alike.
		for ( Element copied : copiedElements )
			cuttingLoc.addElement( copied.getLocation() );
	    try
        {
	        setRedrawEnabled( false );
    		// Elements are deleted before the selected connections, and the links attached to
    		// those elements are already gone by then.
    		for ( int i = selectedArr.length-1; i >= 0; i -- ){	
    			if ( selectedArr[ i ] instanceof AbstractElementEditPart ){
    				Element toCut = (Element)(((AbstractElementEditPart)selectedArr[ i ])).getModel();
    				deleteElement( toCut );
    			}
    		}
    		for ( int i = selectedArr.length-1; i >= 0; i -- ){
    			if ( selectedArr[ i ] instanceof AbstractConnectionEditPart ){
    				Connection connection = (Connection)(((AbstractConnectionEditPart)selectedArr[ i ])).getModel();
    	            	Element src = connection.getSource();
    	                Element trg = connection.getTarget();
    	                String name = src.scheme.getSchemeName();
    	                connection.getSource().disconnectOutput( connection );
    	                connection.getTarget().disconnectInput( connection );
    					connection.detachSource();
    					connection.detachTarget();
    					
    					src.setScheme( new Scheme( "SN" ) );
    			        trg.setScheme( new Scheme( name ) );
    			}
    		}
	    }
	    finally
        {
	        setRedrawEnabled( true );
	    }
	}
	
	
	/** 
	 * Performs pasting of the previously copied elements and its connections 
	 * into the logic editor.
	 */
	@SuppressWarnings("unchecked")
    public void paste()
    {
		// Do nothing if there are no elements copied.
		if ( copiedElements.size() == 0 )
			return;
		
	    try
		{
	        setRedrawEnabled( false );
	    	// The cursor position in control coordinates plus the scroll offset gives the paste
	    	// point in diagram coordinates.
	    	org.eclipse.swt.graphics.Point point = 
	            getGraphicalControl().toControl(
	             Display.getCurrent().getCursorLocation() );
	
	    	Point offP = 
	            ((FigureCanvas)getGraphicalControl()).getViewport().getViewLocation();
	    	point.x += offP.x;
	    	point.y += offP.y;
	    	
		    // The first clipboard element lands at the cursor, and the rest keep their offsets
		    // from it. E.g. with the first at (100,80) and the cursor at (300,200), the offset is
		    // (-200,-120), so an element at (150,80) is pasted at (350,200).
		    Point loc0 = cuttingLoc == null ? findFigure( copiedElements.elementAt( 0 ) ).getLocation() : cuttingLoc.elementAt( 0 );
		    int offX = loc0.x - point.x;
		    int offY = loc0.y - point.y;
		    Vector<Element> pasteElements = new Vector<Element>();
		    for ( int i = 0; i < copiedElements.size(); i++ )
            {
		        Element toCopy = copiedElements.elementAt( i );
		        // notes have no names but one is needed for copying
		        if ( toCopy.getNode().getName() == null )
		        	toCopy.getNode().setName( "" );
		        Point loc = cuttingLoc == null ? findFigure(toCopy).getLocation() :  cuttingLoc.elementAt( i );
		        // Each new element copies its original's node but gets a fresh UID.
		        Element pasteElement = createElement(
	                loc.x - offX , loc.y - offY, 
	                toCopy.getClass(), toCopy, true, getNextElementUID() );
	                    pasteElements.addElement( pasteElement );								
						// As in pasteWorksheet, properties are re-applied under "<class>.<key>"
						// ids, and the location is set again afterwards.
						Hashtable<String,Object> props = pasteElement.getNode().getProperties();
						
						if ( props != null )
	                    {
							Enumeration<String> keys = props.keys();
					    	String prefix = pasteElement.getClass().getSimpleName() + ".";
					    	while ( keys.hasMoreElements() )
                            {
				        		String key = keys.nextElement();
				        		if ( !( "UID".equals( key ) ) &&
							     	 !( "x".equals( key ) ) &&
									 !( "y".equals( key ) )	)							     
				        		{
			    			    	pasteElement.setProperty( prefix + key , props.get( key ) );
				    			}
							}
						}
						
				    	pasteElement.setLocation( new Point(
				        	loc.x - offX , loc.y - offY ) );

					//  Processing new model data points, if applicable
						
					if( ( pasteElement instanceof INElement ) 
					    || ( pasteElement instanceof OUTElement )
		                || ( pasteElement instanceof IPOUTElement ) )
	                {						
		                // Pasted inputs and outputs refresh their tab items and count their
		                // addresses as used.
		                objectsHashtable.get( pasteElement ).propertyChange( null );
	
			            List<DataPointDescriptor> dps =
			                pasteElement.getPropertyDescriptors().getDps();
			            
			            for ( int j = 0; j < dps.size(); j++ )
                        {
			                List<GroupAddress> addresses =
			                    dps.get( j ).getAddresses( pasteElement );
			                
			                for( int k = 0; k < addresses.size(); k++ )
			                    assignGA( addresses.get( k ) );
			            }
	                }					
            }
		
	    // In copy mode the links are gathered now; after a cut they were gathered before deletion.
	    if ( cuttingLoc == null )
			internalCopyConnections();
	    
		// Both ends of each link are mapped through the clipboard index to the pasted element at
		// the same position.
		for ( int i = 0; i < copiedConnections.size(); i++ )
        {
			Connection srcConnection = 
			    copiedConnections.elementAt( i );
			Element target = 
			    pasteElements.elementAt( copiedElements.indexOf( srcConnection.getTarget() ) );
			Connection connection = null;
		
			if ( target instanceof CommentElement ) 
			    connection = new NoteConnection(); 
			else {
			    connection = new Connection();
			    connection.setLineStyle( Connection.ARROWED_LINE_SOLID );
			}
			
			connection.setSource( 
			    pasteElements.elementAt( copiedElements.indexOf( srcConnection.getSource() ) ) );
			connection.setTarget( target );
			connection.setSourceElement( srcConnection.getSourceElement() );	
			connection.setTargetElement( srcConnection.getTargetElement() );
			connection.attachSource();
			connection.attachTarget();
			connection.getTarget().setScheme( connection.getSource().scheme );
		}    
		
	}
	finally
    {
		setRedrawEnabled( true );
	}
    
	Display.getCurrent().asyncExec(
        new Runnable()
        {
			public void run(){
				refresh();
			}
		} );
}
	
	// UIDs of deleted elements whose notes are removed on save
	private List<Long> notesToRemove = new ArrayList<Long>();
	
	/**
	 * Removes an element and its connections from all 
	 * internal structures and from the data model.
	 */
	@SuppressWarnings("unchecked")
	private void deleteElement( Element element ){

		// The UID is queued so that saveData clears the element's note text.
		Long uid = 
			(Long)element.getProperty( "UID" );

			notesToRemove.add( uid );
		
		// Notes attached to a non-note element are deleted first, recursively.
		if ( !( element instanceof CommentElement ) ){
			// remove any comments;
			Vector<Connection> conns = element.getConnections();
			for (Connection c:conns)
			if(c.getTarget() instanceof CommentElement){
			   deleteElement(c.getTarget());
		   }
		}
		//  Collect source and target connections and its elements
		
	    Vector<Connection> srcConns = element.getSourceConnections();
	    Vector<Connection> trgConns = element.getTargetConnections();
	    
	    // The scheme name is kept so it can be handed to one of the remaining neighbours.
	    String schemeName = element.scheme.getSchemeName();
	    
	    Vector<Element> srcElements = new Vector<Element>();
	    // Both connection lists are unhooked at both ends, and the elements at their ends are
	    // collected for the scheme updates below.
	    for ( int j = 0; j < srcConns.size(); j++)
        {
	        srcElements.add( srcConns.get( j ).getSource() );
	        srcConns.elementAt( j ).getSource().disconnectOutput( srcConns.elementAt( j ) );
	        srcConns.elementAt( j ).getTarget().disconnectInput( srcConns.elementAt( j ) );
			srcConns.elementAt( j ).detachSource();
			srcConns.elementAt( j ).detachTarget();				
		}
	    
	    Vector<Element> targetElements = new Vector<Element>();
	    for ( int j = 0; j < trgConns.size(); j++)
        {
	        targetElements.add( trgConns.get( j ).getTarget() );
	        trgConns.elementAt( j ).getSource().disconnectOutput( trgConns.elementAt( j ) );
	        trgConns.elementAt( j ).getTarget().disconnectInput( trgConns.elementAt( j ) );
			trgConns.elementAt( j ).detachSource();
			trgConns.elementAt( j ).detachTarget();				
		}
		
		//  Remove the element
		
		ConfigNode node = new ConfigNode();
		
		//  keep the node content while cutting
		
		if ( cuttingLoc != null )
		    element.getNode().copyTo( node );
		
		// The item's addresses are removed before the element leaves the diagram, whose
		// ChildRemoved event then disposes the item.
		ObjectTreeItem item = objectsHashtable.get( element );
		if ( item != null )
	        item.removeAllGAs();
		
		// During a cut, the node content saved just above is copied back after removal, so the
		// element keeps its properties for paste.
		diagram.removeChild( element );
		
		// Update schemes for the parts remained elements connected to
		
		for ( int i = 0; i < targetElements.size(); i ++ )
        {
		    // Elements from the target list get a scheme named "SN"; from the source list, only
		    // the last one keeps the old scheme name and the others get "SN".
		    Element el = targetElements.get( i );
		    el.setScheme( new Scheme( "SN" ) );
		}
		for ( int i = 0; i < srcElements.size(); i ++ )
        {
		    String name = "SN";
		    if ( i == srcElements.size() - 1 )
                name = schemeName;
		    srcElements.get( i ).setScheme( new Scheme( name ) );
		}
		
		//  Restore the node content
		
        if ( cuttingLoc != null )
        	node.copyTo( element.getNode() );
		
		refresh();
	}
	
	/**
	 * Creates parameters page for a given {@link Element}.
	 * @param element
	 * 	Element to create a page for.
	 */
	private void createParams( final Element element ){
		// Page layout: three columns, with parameters on the left and the icon, function name and
		// optional advanced button on the right.
		Composite paramsRootComposite = new Composite( paramsSC, SWT.NONE );
		paramsRootComposite.setLayout( new GridLayout( 3, false ) );			
		// creating first level composite - one for parameters and one (square) for image
		Composite paramsComposite = new Composite( paramsRootComposite, SWT.NONE );
		paramsComposite.setLayout( new GridLayout( 1, false ) );
		Composite rightComposite = new Composite( paramsRootComposite, SWT.NONE );
		rightComposite.setLayout( new GridLayout( 2, false ) );
		GridData gd = new GridData( SWT.TOP, GridData.CENTER, false, false, 1, 1 );
		rightComposite.setLayoutData( gd );
		gd = new GridData( GridData.FILL_BOTH );
		paramsComposite.setLayoutData( gd );
		// creating titling composites						
		Composite basicSettings = new Composite( paramsComposite, SWT.NONE );
		basicSettings.setLayout( new GridLayout( 4, false ) );
		gd = new GridData( GridData.FILL_BOTH );
		basicSettings.setLayoutData( gd );

		basicSettings.setBackground( ColorHolder.parametersBackgroundColor );
		paramsComposite.setBackground( ColorHolder.parametersBackgroundColor );
		paramsRootComposite.setBackground( ColorHolder.parametersBackgroundColor );
		rightComposite.setBackground( ColorHolder.parametersBackgroundColor );
		
		// handling rightComposite
		Label image = new Label( rightComposite, SWT.NONE );
		image.setImage( element.getIcon() );
		gd = new GridData( SWT.TOP, GridData.CENTER, false, false );
		image.setLayoutData( gd );
		Label text = new Label( rightComposite, SWT.NONE );
		text.setText( Constants.FUNCTION_NAME.get( element.getClass().getName() ) );
		text.setFont( FontsHolder.ARIAL_9_BOLD );			
		gd = new GridData( SWT.TOP, GridData.CENTER, false, false );
		text.setLayoutData( gd );
		image.setBackground( ColorHolder.parametersBackgroundColor );
		text.setBackground( ColorHolder.parametersBackgroundColor );
		
		// filling parameters group
		
		final PropertyDescriptorGroup group = 
			element.getPropertyDescriptors();

		// Elements without descriptors get no parameter controls.
		if ( group == null )
			return;
		
		List<PropertyDescriptorGroup> editorGroup= group.getEditorSubGroups();
		List<PropertyDescriptorGroup> dialogGroup = group.getDialogSubGroups(); 
		
    	if( null != propMngr )
    	{
    		propMngr.dispose();
    		propMngr = null;
    	}
		
    	// The manager builds controls for the first editor subgroup in the four-column basic
    	// settings grid.
    	propMngr = new PropertiesControlsManager(
			shell, editorGroup, element,
			ColorHolder.parametersBackgroundColor, 1 );
		
    	propMngr.createComponents(
	    	basicSettings, editorGroup.get( 0 ).getProperties(), -1, true );
		
    	// The advanced button appears only when the first dialog subgroup has properties.
    	if ( dialogGroup != null && dialogGroup.get( 0 ).getProperties().size() > 0 ){
			// add extra parameters dialog;
			Button extraParamsButton = new Button( rightComposite, SWT.PUSH );
			extraParamsButton.setText( Resources.getString( "Advanced_settings_button" ) );
			extraParamsButton.setFont( FontsHolder.BASIC_CONTROLS_FONT );
			GridData t =  new GridData( GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END );
			t.horizontalSpan = 2;
			extraParamsButton.setLayoutData( t );
			extraParamsButton.setBackground( ColorHolder.parametersBackgroundColor );
			extraParamsButton.addSelectionListener( 
				new SelectionListener()
                {
					public void widgetDefaultSelected(SelectionEvent e){}
					public void widgetSelected(SelectionEvent e){
						openParametersDialog( element );
					}
				}
			);
		}		

		// setting template grid
		Control[] children = basicSettings.getChildren();
		// Children alternate between label and control, so even positions get 150 pixels and odd
		// ones 200.
		for ( int i=0; i < children.length; i++ ){
			int width = (i%2 == 0) ? 
					150 : 200;
			( (GridData)children[ i ].getLayoutData() ).widthHint = width;
			( (GridData)children[ i ].getLayoutData() ).horizontalAlignment = GridData.FILL;
		}
		
		// The page is sized the same way as in the resize listener: at least the area size in each
		// direction.
		paramsSC.setContent( paramsRootComposite );
		// change size in two definitions
		org.eclipse.swt.graphics.Point size = paramsRootComposite.computeSize( SWT.DEFAULT, SWT.DEFAULT );
		size.x = Math.max(size.x,parametersArea.getSize().x);
		size.y = Math.max(size.y,parametersArea.getSize().y);
		paramsRootComposite.setSize( size );
		parametersArea.layout( true, true );
	}
	
	/**
	 * Creates a shell with advanced parameters for the given Element.
	 * 
	 * @param obj
	 * 	Element, for which advanced parameters dialog needs to
	 * be opened.
	 */
	public void openParametersDialog( Element obj ){
		// No dialog opens when there are no dialog properties.
		List<PropertyDescriptorGroup> dialogGroup = obj.getPropertyDescriptors().getDialogSubGroups(); 
		if ( dialogGroup == null || dialogGroup.get( 0 ).getProperties().size() == 0 )
			return;
		
		try
		{
		    // History recording is on while the dialog is open, and the finally block switches it
		    // off even if the dialog fails.
		    DoManager.getInstance().startAddToHistoryState();        
			PropertiesDialog pd =
			    new PropertiesDialog( shell, dialogGroup, obj, propMngr );
			
			pd.open();
		}
		finally
        {
		    DoManager.getInstance().stopAddToHistoryState();
		}
	}		
	
	/**
	 * Scrolls the graphical viewer when the given point is near the edges
	 * of the viewport.
	 */
	private boolean step( Point where ){		
		// Scrolls by 10 pixels when the point lies inside the viewport but within 18 pixels of an
		// edge, and returns whether it scrolled. E.g. in a viewport 600 wide, x 590 falls in the
		// east band and the view moves right by 10.
		Viewport port=((FigureCanvas)getGraphicalControl()).getViewport();		
		Rectangle rect=Rectangle.SINGLETON;		
		port.getClientArea(rect);		
		port.translateToParent(rect);		
		port.translateToAbsolute(rect);
		
		if (rect.contains(where) && !rect.crop(new Insets( 18 )).contains(where)){		
			int scrollOffset=10;		
			if(scrollOffset==0){		
				return true;		
			}		
			rect.crop(new Insets( 18 ));		
			int region=rect.getPosition(where);		
			Point loc= port.getViewLocation();		
			if ((region & PositionConstants.SOUTH)!=0)		
				loc.y+=scrollOffset;		
			else if ((region & PositionConstants.NORTH)!=0){		
				loc.y-=scrollOffset;		
			}		
			if ((region & PositionConstants.EAST)!=0)		
				loc.x+=scrollOffset;		
			else if ((region & PositionConstants.WEST)!=0)		
				loc.x-=scrollOffset;		
			port.setViewLocation(loc);		
				return true;}		
				return false;		
			}
	
	// Last mouse position while a connection is dragged
	int stepX, stepY;	
	/**
	 * True while a wire is being dragged; the constructor's filter spins the event loop until
	 * finish clears it.
	 */
	boolean connectInProgress = false;
	
	// Handling connections by means of a mouse
	
	public void connect( final Element element, int pos, int x, int y ){		
		// Elements without outputs cannot start a wire.
		if (element.getOutTerminals() == null || element.getOutTerminals().length == 0)
			return;
		// The new link is attached at its source only. Its figure's free end follows an XY anchor
		// at the mouse until a free input is found.
		final Connection connection = new Connection();
		connection.detachTarget();
		connection.detachSource();
		connection.setTarget( null );
		connection.setTargetElement( null );
		connection.setSource( element );
		connection.setSourceElement( element.getOutTerminals()[ pos ] );
		connection.attachSource();
		connection.setLineStyle( Connection.ARROWED_LINE_SOLID );		
		connectInProgress = true;
		final ViewportAutoexposeHelper helper=
		 new ViewportAutoexposeHelper( 
		     (GraphicalEditPart)graphicalComposite.getGraphicalViewer().getRootEditPart(),
		     new Insets( 18,18,18,18 ) );
		final XYAnchor anchor=new XYAnchor( new Point( x,y ) );
		Figure connFigure = findFigure( connection );
		((org.eclipse.draw2d.Connection)connFigure).setTargetAnchor( anchor );
		// The NO cursor shows that no target is under the pointer yet.
		getGraphicalControl().setCursor( SharedCursors.NO );
		
		MouseMoveListener mvListener = new MouseMoveListener(){
			
			// Each move records the pointer, schedules autoscroll near the viewport edge and
			// searches the diagram for a target.
			public void mouseMove(final org.eclipse.swt.events.MouseEvent e){
				
				stepX = e.x;
				stepY = e.y;
                final Runnable r = new Runnable(){
					public void run(){
						long counter = 0;		
						// Scrolls and pumps pending events for as long as the helper reports the
						// pointer near an edge.
						while (helper.detect(new Point( stepX, stepY )))	{		
							step(new Point( stepX, stepY ));		
							if( counter % 5 * 2 == 0 )
							    while( Display.getCurrent().readAndDispatch() );
							display.sleep();							
					}
				}};			
				Display.getCurrent().asyncExec(r);
				// The following flag will become 'true' if a target is found
				boolean found = false;
				// The target is cleared on every move, so the link stays attached only while the
				// pointer is over a valid input.
				connection.detachTarget();
				connection.setTarget( null );
				connection.setTargetElement( null );
				// This loop goes element by element, the list of elements is updated dynamically
				for ( IObject el2 : diagram.getChildren() ){
					org.eclipse.swt.graphics.Point p = toDisplay( e );
					String targetElement = intersectTarget( p.x, p.y, (Element)el2 );
					// TO keep searching
					if ( targetElement == null )
						continue;
					// Target connector is already busy
					if ( ( (Element)el2 ).getTargetConnection( targetElement ) != null )
						continue;
					// To avoid loops
					if( Scheme.checkForLoop( element, (Element)el2 ) )
						continue;
					
					// two IN/OUT elements cannot be connected
					if( ( element instanceof IOElement )
					    && ( el2 instanceof IOElement ) )
						continue;
					found = true;
					// Update the connection
					connection.setTarget( (Element)el2 );
					connection.setTargetElement( targetElement );
					connection.attachTarget();
					getGraphicalControl().setCursor( SharedCursors.CROSS );
					break;
				}
				if ( !found ){
					getGraphicalControl().setCursor( SharedCursors.NO );
					// need to update terminal
					( (org.eclipse.draw2d.Connection)connFigure ).setTargetAnchor( anchor );	
				}						
				// The floating anchor follows the pointer in control coordinates.
				anchor.setLocation( new Point( e.x, e.y ) );
			}			
			
		}; 			
		getGraphicalControl().addMouseMoveListener( mvListener );
		
		// Listening for completion
		
		org.eclipse.swt.events.MouseListener mListener = new org.eclipse.swt.events.MouseListener(){
			
			public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e){
			}

			// The next press or release ends the wire.
			public void mouseDown(org.eclipse.swt.events.MouseEvent e){
				finish( );
			}			

			public void mouseUp(org.eclipse.swt.events.MouseEvent e){
				finish( );							
			}
			// A link without a target is unhooked again, while a linked target joins the source's
			// scheme. Listeners and cursor are reset and connectInProgress is cleared, which ends
			// the filter's wait loop.
			private void finish( ){
				stepX = -1;
				stepY = -1;
				if (connection.getTarget() == null){
					connection.detachSource();
					connection.detachTarget();
				} else {
					connection.getTarget().setScheme( connection.getSource().scheme );
				}
				getGraphicalControl().removeMouseMoveListener( mvListener );					
				getGraphicalControl().removeMouseListener( this );
				getGraphicalControl().setCursor( SharedCursors.ARROW );
				connectInProgress = false;
			}
			
		};
		getGraphicalControl().addMouseListener( mListener );	
	}
	
	// Increments the usage count of the group address
	
	protected void assignGA( GroupAddress ga )
	{
        // An address not yet counted starts at 0, so its first use gives 1.
        Integer count = groupAddresses.get( ga );
        if ( count == null )
            count = 0;
        
        count++;
                
        groupAddresses.put( ga, count );
	}

	// Decrements the usage count of the group address
	
	protected void unassignGA( GroupAddress ga )
	{
        // An address not yet counted becomes -1.
        Integer count = groupAddresses.get( ga );
        if ( count == null )
            count = 0;
        
        count--;
        
        groupAddresses.put( ga, count );
	}
	
	/*
	 * Get a list of all the other elements of the same type
	 */		
	public Vector<Element> getAllObjectsForType( Element element ){
		// Only exact class matches count, so subclasses do not, and the element itself is left
		// out.
		Vector<Element> elements = new Vector<Element>();
		Class type = element.getClass();
		for ( IObject child : diagram.getChildren() ){
			if ( child == element || !( child.getClass() == type ) )
				continue;
			elements.addElement( (Element)child );
		}
		return elements;
	}

	/**
	 * Returns the terminal index according to the y coordinate of the connection.
	 * 
	 * @param y
	 * 	y coordinate.
	 * @param el
	 * 	element to get the index.
	 * @param input
	 * 	if <code>true</code> - needs index for input, 
         * <code>false</code> - otherwise.
	 * @return 
         * corresponding anchor position.
	 */
	public static int getAnchorIndex( int y, Element el, boolean input ){
		// Terminals are 20 pixels apart, starting 20 pixels down, and the nearest index is clamped
		// to the valid range. E.g. y 45 gives round(1.25) = 1; y 5 gives -1, clamped to 0; y 200
		// with three outputs gives 9, clamped to 2.
		int anchor  = Math.min( Math.round( ((float)y - 20) / 20 ),  
				input ? el.TERMINALS_IN.length - 1 : el.TERMINALS_OUT.length - 1 );
		anchor = Math.max(0, anchor);
		return anchor;
	}

	/*
	 * This is an EditPartViewer
	 */ 
	public class GraphicalCompositeImpl 
	extends GraphicalComposite
	{
		
		@Override
		protected org.eclipse.gef.ui.actions.ActionRegistry getActionRegistry()
        {
			return super.getActionRegistry();
		}
		
		@Override
		protected void initializeGraphicalViewer()
        {
			// Grid snapping with 5-pixel spacing and origin is turned on before the diagram is set
			// as the contents.
			GraphicalViewer viewer = getGraphicalViewer();
			viewer.setProperty( "SnapToGrid.isVisible",
					new Boolean ( true ) );
			viewer.setProperty( "SnapToGrid.isEnabled",
					new Boolean( true ) );
			viewer.setProperty( "SnapToGrid.GridSpacing",
					new Dimension( 5, 5 ) );
			viewer.setProperty( "SnapToGrid.GridOrigin",
					new Point( 5, 5 ) );
			viewer.setContents( getModel() );
			RootEditPart root = viewer.getRootEditPart();

			if ( root instanceof LayerManager ) 
			{
				ConnectionLayer connLayer = 
					(ConnectionLayer)((LayerManager)root).getLayer(
							LayerConstants.CONNECTION_LAYER);

				ConnectionRouter spRouter = null;

				// The system property IPP.ConnectionRouter picks the router: 0 gives Manhattan, 1
				// gives bendpoint, and 2 or any other value gives shortest path. The shortest-path
				// router is built on the diagram's figure, with spacing from
				// IPP.ConnectionRouterSpacing (default 6).
				int router = 
					Integer.getInteger( "IPP.ConnectionRouter", 2 );
				   
				int spacing = 
					Integer.getInteger( "IPP.ConnectionRouterSpacing", 6 );
				
				Object routerObject;
				 
				switch(router)
				{
				case 0:
					routerObject = new ManhattanConnectionRouter();
					break;
				case 1:
					routerObject = new BendpointConnectionRouter();
					break;
				case 2:
					routerObject = 
						new ShortestPathConnectionRouter(
							LogicFunctionEditor.this.findFigure( diagram ) );
					
					((ShortestPathConnectionRouter)routerObject).
						setSpacing(spacing);
					break;
				default:
					routerObject = 
						new ShortestPathConnectionRouter( 
							LogicFunctionEditor.this.findFigure( diagram ) );
					
					((ShortestPathConnectionRouter)routerObject).
						setSpacing( spacing );
				}
				
				connLayer.setConnectionRouter( (ConnectionRouter)routerObject );
			}		
			
			// Palette drops are handled by the listener from createTransferDropTargetListener.
			viewer.addDropTargetListener( createTransferDropTargetListener() );

			GridData gd = new GridData( GridData.FILL_BOTH );
	        // The viewer control is the first child of workspace and is made to fill it.
	        workspace.getChildren()[ 0 ].setLayoutData( gd );
		}

		@Override
		protected void setEditDomain( EditDomain ed )
        {
			super.setEditDomain( ed );
		}
		
		@Override
		protected EditDomain getEditDomain()
        {
			return super.getEditDomain();
		}
		
		@Override
		public GraphicalViewer getGraphicalViewer()
        {
			return super.getGraphicalViewer();
		}
		
		@Override
		public void commandStackChanged( EventObject event )
        {  
			// 257 is the "dirty" property id
			firePropertyChange( 257 );
			super.commandStackChanged( event );
		}
		
		//  Initialise the viewer before giving it a content model by
		//  setting the EditPartFactory, the RootEditPart, and the
		//  EditDomain. Also set a key handler to interpret key presses.
		
		@Override
		protected void configureGraphicalViewer()
        {
			// Edit parts come from ElementsEditPartFactory. The root returns a new marquee tracker
			// for every request, so dragging on the background selects by marquee.
			super.configureGraphicalViewer();
			GraphicalViewer viewer = getGraphicalViewer();
			viewer.setEditPartFactory( new ElementsEditPartFactory() );
			ScalableFreeformRootEditPart root = 
                new ScalableFreeformRootEditPart() 
            {				
				public DragTracker getDragTracker(Request req) 
                {
					MarqueeDragTracker dragTracker = new MarqueeDragTracker();
					dragTracker.setMarqueeBehavior( 3 );	
					return dragTracker;
				}
			};

			viewer.setRootEditPart( root );
			viewer.setKeyHandler( new GraphicalViewerKeyHandler( viewer ) );
			init(); // Loads & displays the diagram

			// add menu etc.
			ContextMenuProvider cmProvider = 
	            new LogicEditorContextMenuProvider( 
	                viewer, getActionRegistry() );
			
			// The same context menu serves both the workspace and the viewer.
			workspace.setMenu( cmProvider.createContextMenu( viewer.getControl() ) );
			viewer.setContextMenu( cmProvider );
		}

		private TransferDropTargetListener createTransferDropTargetListener()
        {
			return new TemplateTransferDropTargetListener( getGraphicalViewer() ) 
            {
				// The element class comes from the static ObjectTreeItemE.dragObject, not from the
				// template argument. With no worksheet shown the factory is null.
				protected CreationFactory getFactory(Object template)
                {
					if ( activeWorksheet == -1 )
                    {
						template = null;
						return null;
					}
					template = ObjectTreeItemE.dragObject;
					return new SimpleFactory( (Class)template );
				}
				
				public void dragEnter( DropTargetEvent event )
                {
					if ( activeWorksheet == -1 )
	                {
						event.detail = DND.DROP_NONE;
					}
				}
				
				@Override
				public void dragOver(DropTargetEvent event)
                {
					// When a wire is dragged, dropping is refused unless the pointer is over an
					// element with outputs.
					super.dragOver(event);
					int x = getCurrentEvent().x;
					int y = getCurrentEvent().y;								
					Element element = findObjectAt( x, y );
					if ( ObjectTreeItemE.dragObject == Connection.class )
					{
						if (element == null || 
								element.getOutTerminals() == null || 
								element.getOutTerminals().length == 0)
							event.detail = DND.DROP_NONE;
					}
				}				
				
				// With no worksheet shown, the drop is refused and the dragged class is forgotten.
				public void dropAccept(DropTargetEvent event)
                {
					if ( activeWorksheet == -1 )
	                {
						event.detail = DND.DROP_NONE;
						ObjectTreeItemE.dragObject = null;
					}
				}
				
				// Drop coordinates are display coordinates. Adding the scroll offset and
				// subtracting the control's display origin gives diagram coordinates; e.g. a drop
				// at (700,400) with the control at (500,300) and scroll (0,100) gives (200,200).
				public void drop(DropTargetEvent event)
                {
					if( getCurrentEvent() == null )
						return;
					int x = getCurrentEvent().x;
					int y = getCurrentEvent().y;
					
					// Now getCurrentEvent gives absolute coordinates
					
	                Point viewPoint = 
	                    ((FigureCanvas)GraphicalCompositeImpl.this.getGraphicalViewer().getControl()).getViewport().getViewLocation();
	                
	    			org.eclipse.swt.graphics.Point viewLocation = 
	                    GraphicalCompositeImpl.this.getGraphicalViewer().getControl().toDisplay( 0,0 );
					
					x = x + viewPoint.x - viewLocation.x;
					y = y + viewPoint.y - viewLocation.y;
					
					Object template = ObjectTreeItemE.dragObject;
					// A dropped wire starts from the element under the pointer, at the output
					// nearest the drop height. findObjectAt adds the scroll offset itself, so it
					// receives the raw coordinates.
					if ( template == Connection.class )
                    {						
						x = getCurrentEvent().x;
						y = getCurrentEvent().y;
						Element el = findObjectAt( x, y );
	                    if ( el != null )
	                    {
	                        x = getCurrentEvent().x + viewPoint.x;
	                        y = getCurrentEvent().y + viewPoint.y;
	    					org.eclipse.swt.graphics.Point p = 
	                            LogicFunctionEditor.this.toDisplay( el );
	    					int pos = y - p.y;
	    					pos = getAnchorIndex( pos, el, false );
	    					x = getCurrentEvent().x + viewPoint.x - viewLocation.x;
                            y = getCurrentEvent().y + viewPoint.y - viewLocation.y;
	    					connect( el, pos, x, y );
					    }					
					}
					
					// Wires never create an element.
					if ( Connection.class == ObjectTreeItemE.dragObject )
	                {
						return;
					}								
					// Any other class becomes a new element with a fresh UID, which is selected at
					// once.
					Element element = createElement( 
					    x, y, (Class)ObjectTreeItemE.dragObject, 
					        null, true, getNextElementUID() ); 
			    	graphicalComposite.getGraphicalViewer().select( 
			    	    findEditPart( element ) );
				}				
			};
		}		
		
		@Override
		protected void createActions()
        {
            super.createActions();
		}

		@Override
		public Object getAdapter( Class type )
        {
			return super.getAdapter( type );
		}				

		ElementsDiagram getModel() 
        {
			return diagram;
		}
		
		@Override
		public boolean isSaveAsAllowed() 
        {
			return true;
		}	
	}
	
	/**
	 * Internally saves the data in the ConfigNode.
	 */
    private void internalSaveData()
	{        
		// The store must come before the write. Write failures are only logged, and the library's
		// group addresses are refreshed either way.
		storeDiagramState();
		
		try
		{
			writeData();
		}		
		catch( Throwable t )
	    {
	        LogUtil.logError( getClass(), "internalSaveData()", t );
	    }
		
		LibraryView.refreshGAs();        
	}
	
	/**
	 * Handles enabling/disabling 'redraw'. Operation is useful for operations
	 * like cut/paste/undo/redo, etc.  
	 */
	private void setRedrawEnabled( boolean enabled )
	{
        try
        {
            // Layout is deferred while redraw is off. SWT counts both the deferrals and the redraw
            // switches, so every disable needs a matching enable, which callers provide in finally
            // blocks.
            shell.setLayoutDeferred( !enabled );
        }
        catch ( Throwable t )
        {
            LogUtil.logError( getClass(), "setRedrawEnabled()", t );
        }

		shell.setRedraw( enabled );
        
	    // On enabling, the objects list is resized to its preferred size so that the scroller
	    // reflects the current items.
	    if ( enabled && objectsComposite != null && !objectsComposite.isDisposed() )
	    {
	        org.eclipse.swt.graphics.Point newSize = 
            objectsComposite.computeSize( SWT.DEFAULT, SWT.DEFAULT, true );
            objectsComposite.setSize( newSize );
            objectsComposite.layout( true, true );
	    }	    
	}
    	
	// Loads the worksheets from a template node
	
	@SuppressWarnings( "unchecked" )
    public Vector<WorksheetData> loadWorksheetFromTemplate( ConfigNode rootNode )
    {
        // Builds worksheet records from a template node the same way readData does, but into a new
        // list returned to the caller, without comments, notes or a snapshot.
        Vector<WorksheetData> worksheets = new Vector<WorksheetData>();
        
        for( int i = 0; i < rootNode.getChildrenCount(); i++ )
        {
            ConfigNode worksheetNode1 = rootNode.getChildAt( i );
            String name = worksheetNode1.getName();
            
            if ( !name.startsWith( "IPP-" ) )
            {
                /*********************************************************** 
                 * reading new plugin data
                 ***********************************************************/
                
                ConfigNode worksheetNode2 = rootNode.getChild( "IPP-" + name );
                Vector<ElementData> elements = new Vector<ElementData>();
                Vector<ElementConnection> connections = new Vector<ElementConnection>();
                WorksheetData worksheetData = null;
                name = name.substring( 0, name.lastIndexOf( ':' ) );
                
                // to avoid duplicates
                
                for ( int j = 0; j < worksheets.size(); j++ )
                {
                    if ( worksheets.elementAt( j ).name.equals( name ) )
                    {
                        worksheetData = worksheets.elementAt( j );
                        break;
                    }
                }
                
                // if it was not created before
                
                if ( worksheetData == null )
                {
                    worksheetData = new WorksheetData(); // created
                    worksheetData.name = name; // name set
                    
                    worksheets.addElement( worksheetData );
                }
                
                /*********************************************************** 
                 * creating the scheme
                 ***********************************************************/
                
                Scheme scheme = null;
                String schemeName = worksheetNode1.getName().substring(
                    worksheetNode1.getName().lastIndexOf( ':' ) + 1 );
                
                for ( int j = 0; j < worksheetData.schemes.size(); j++ )
                {
                    if ( worksheetData.schemes.elementAt( j ).getSchemeName().equals( schemeName ) )
                    {
                        scheme = worksheetData.schemes.elementAt( j );
                        break;
                    }
                }   
                
                if ( scheme == null )
                {
                    scheme = new Scheme( "" );
                    scheme.setSchemeName( schemeName );
                    worksheetData.schemes.addElement( scheme );
                }
                
                scheme.elementsData = elements;
                scheme.connections = connections;      
                
                /*********************************************************** 
                 * reading elements
                 ***********************************************************/
                
                ConfigNode commandsNode1 = 
                    worksheetNode1.getChild( "CP-AUTOMATION" ).
                        getChild( "COMMANDS" );
            
                ConfigNode schemeNode1 = 
                    commandsNode1.getChild( "LOGIC" );
                
                ConfigNode schemeNode2 = 
                    worksheetNode2.getChild( "CP-AUTOMATION" ).
                        getChild( "COMMANDS" ).
                        getChild( "LOGIC" );
                
                ConfigNode ipConditions1 = 
                    worksheetNode1.
                        getChild( "CP-AUTOMATION" ).
                            getChild( "CONDITIONS" ).
                                getChild( "IP_CONDITIONS" );
                
                ConfigNode ipCommands1 = 
                    commandsNode1.getChild( "IP_COMMAND" );
                
                for ( int j = 0; j < schemeNode2.getChildrenCount(); j++ )
                {
                    ConfigNode elementNode2 = schemeNode2.getChildAt( j );
                    
                    ConfigNode elementNode1 = schemeNode1.getChild(
                        elementNode2.getName() );
                    
                    //create an object
                    
                    try
                    {
                        Object type = null;
                        
                        if ( elementNode1 != null )
                            type = elementNode1.getProperty( "OP" );
                        else
                            type = elementNode2.getProperty( "OP" );
                        
                        if ( type != null )
                        {
                            String clazz = Constants.OP_TYPE_CLASS.get( type );
                            
                            int x = ( (Integer)elementNode2.getProperty(
                                "x" ) );
                            
                            int y = ( (Integer)elementNode2.getProperty(
                                "y" ) );
                            
                            // Unlike readData, every element gets a fresh UID, so one template can
                            // be loaded several times without UID clashes.
                            Long uid = getNextElementUID();
                            
                            Element el = createElement( x, y, Class.forName( clazz ), null, false, uid );
                            
                            el.setNodeName( ( elementNode1 != null ? 
                                elementNode1.getName() :  elementNode2.getName() ) );
                            
                            if( el instanceof IPINElement )
                            {
                                String ipCondition =
                                    (String)elementNode2.getChild( "INPUTS" ).
                                        getProperty( "IN1" );
                                
                                // need just IP1, not $IP1
                                
                                ipCondition = ipCondition.substring( 1 );
                                
                                el.setConfiguration(
                                    ipConditions1.getChild( ipCondition ), true );
                            } 
                            else if ( el instanceof IPOUTElement )
                            {
                                String ipCommand =
                                    (String)elementNode2.getChild( "OUTPUTS" ).
                                        getProperty( "OUT0" );
                                
                                // need just IP1, not $IP1
                                
                                ipCommand = ipCommand.substring( 1 );                               
                                
                                el.setConfiguration(                            
                                    ipCommands1.getChild( ipCommand ), true );
                                
                                // the DATA_POINTS child is added too
                                
                                ConfigNode dps = ( elementNode2.getChild( 
                                    "DATA_POINTS" ) );
                                
                                if ( dps != null  )
                                    el.getNode().addChild( dps );
                            }
                            else
                            {
                                el.setConfiguration( elementNode2, true );
                            }
                            
                            String elementNodeName = elementNode2.getName(); 
                            
                            el.getNode().setName( el.getClass().getSimpleName() );  
                            
                            if( el instanceof IPINElement || el instanceof IPOUTElement )
                            ;
                            
                            else                            
                            {
                                // performing the scatter of parameters between
                                // scheme and main part of it              
                                
                                List<PropertyDescriptor> props = el.getPropertyDescriptors().getProperties();
                                
                                if ( props != null )
                                {
                                    for ( int k = 0; k < props.size(); k++ )
                                    {
                                        PropertyDescriptor descr = props.get( k );
                                        String id = descr.getId();      
                                        String shortID = id.substring( id.indexOf( '.' ) + 1 );
                                        Object value = elementNode1 != null ? elementNode1.getProperty( shortID )
                                                        : elementNode2.getProperty( shortID );
                                        if( descr.getCurrentValue( el ) != value ) 
                                            descr.setValue( el, value );
                                        el.setProperty( descr.getId(), value );
                                    }
                                }
                                
                                if ( el.getPropertyDescriptors().getEditorSubGroups() != null )
                                {
                                    props = el.getPropertyDescriptors().getEditorSubGroups().get( 0 ).getProperties();
                                    for ( int k = 0; k < props.size(); k++ )
                                    {
                                        PropertyDescriptor descr = props.get( k );
                                        String id = descr.getId();      
                                        String shortID = id.substring( id.indexOf( '.' ) + 1 );
                                        Object value = elementNode1 != null ? elementNode1.getProperty( shortID )
                                            : elementNode2.getProperty( shortID );
                                        if ( value == null  && elementNode1 != null)
                                            value = elementNode1.getProperty( shortID );
                                        if ( descr.getCurrentValue( el ) != value ) 
                                            descr.setValue( el, value );
                                        el.setProperty( descr.getId(), value );
                                    }
                                }
                            
                                if ( el.getPropertyDescriptors().getDialogSubGroups() != null )
                                {
                                    props = el.getPropertyDescriptors().getDialogSubGroups().get( 0 ).getProperties();
                                    for ( int k = 0; k < props.size(); k++ )
                                    {
                                        PropertyDescriptor descr = props.get( k );
                                        String id = descr.getId();      
                                        String shortID = id.substring( id.indexOf( '.' ) + 1 );
                                        Object value = elementNode1 != null ? elementNode1.getProperty( shortID )
                                            : elementNode2.getProperty( shortID );
                                        if ( value == null  && elementNode2 != null)
                                            value = elementNode2.getProperty( shortID );
                                        if ( descr.getCurrentValue( el ) != value )
                                        {    
                                            // helper properties keep their current value when nothing is stored
                                            
                                            if( descr instanceof HelperPropertyDescriptor 
                                                    && value == null )
                                            {
                                                value = descr.getCurrentValue( el );
                                            }
                                            
                                            descr.setValue( el, value );
                                        }
                                        el.setProperty( descr.getId(), value );
                                    }                           
                                }
                            }
                            
                            el.getNode().setName( elementNodeName );
                            el.setProperty( "UID", uid );
                            
                            ElementData data = new ElementData();
                            data.element = el;
                            
                            elements.addElement( data );
                    
                            // add data points to the created elements
                            
                            if ( el instanceof IOElement )
                            {
                                if ( el instanceof INElement )
                                {
                                    List<GroupAddress> gaList = el.
                                        getPropertyDescriptors().getDps().get( 0 ).
                                            getAddresses( el );

                                    if ( gaList.size() > 0 )
                                        data.ga[ 0 ] = gaList;
                                }
                                else if ( el instanceof OUTElement ||  el instanceof IPOUTElement )
                                {
                                    List<GroupAddress> gaList = 
                                        el.
                                        getPropertyDescriptors().getDps().get( 0 ).
                                            getAddresses( el );
                                    
                                    if ( gaList.size() > 0 )
                                        data.ga[ 0 ] = gaList;
                                    
                                    gaList = 
                                    el.getPropertyDescriptors().getDps().get( 1 ).
                                            getAddresses( el );
                                    
                                    if ( gaList.size() > 0 )
                                        data.ga[ 1 ] = gaList;
                                }
                            }
                        }
                    }
                    catch( Throwable t )
                    {
                        LogUtil.logError( getClass(), "readData()", t );
                    }
                } // end of reading elements
    
                /*************************************************************** 
                 * Reading connections
                 ***************************************************************/
                
                for ( int j = 0; j < elements.size(); j++ )
                {
                    Element element = 
                        elements.elementAt( j ).element;
                    // if we have only data points without elements on the
                    // logic then getChild returns null.
                
                    ConfigNode elementNode = schemeNode1.getChild( element.getNode().getName() );                       
                    Hashtable<String,Object> inputs = null;
                    
                    if ( elementNode == null )
                    {
                        if ( element instanceof OUTElement ||  element instanceof IPOUTElement )
                            inputs = schemeNode2.getChild( element.getNode().getName() ).
                                getChild( "INPUTS" ).
                                    getProperties(); 
                        else if ( element instanceof INElement || element instanceof IPINElement )
                            inputs= schemeNode2.getChild( element.getNode().getName() ).
                                getChild( "OUTPUTS" ).
                                    getProperties();
                    } 
                    else 
                    {                   
                        inputs = elementNode.getChild( "INPUTS" ).getProperties();
                    }
                    
                    if ( inputs != null && inputs.size() > 0 )
                    {
                        
                        Enumeration<String> inputsEn = inputs.keys();
                        
                        while ( inputsEn.hasMoreElements() )
                        {
                            
                            String inputString = inputsEn.nextElement();
                            
                            // the content of the element
                            
                            String outputs = (String) inputs.get( inputString ); 
                        
                            StringTokenizer st = new StringTokenizer( outputs, "," );
                            while ( st.hasMoreElements() )
                            {
                                String output = st.nextToken();
                                String input = inputString;
                                if ( !output.startsWith( "$" ) && output.indexOf( '.' ) != -1 )
                                {
                                    // output can contain a constant (e.g. temperature), which is not a connection
                                    
                                    try 
                                    {
                                        // constant
                                        
                                        Double.valueOf( output );
                                    }
                                    catch( NumberFormatException e )
                                    {
                                        // connection
                                        
                                        ElementConnection connection = new ElementConnection();
                                        if ( element instanceof INElement || element instanceof IPINElement )
                                        {
                                            // output = outN: or outN: inOtherGate.inO
                                            // electric part connects via "inOtherGate.inO", I need reverse: outN: - element.inI
                                            
                                            String inElementName = output.substring( 0, output.indexOf( '.' ) );
                                            for ( int k = 0; k < elements.size(); k++ )
                                            {
                                                if ( elements.elementAt( k ).element.getNode().getName().equals( inElementName ) )
                                                {
                                                    connection.trgElement = 
                                                        elements.elementAt( k ).element;
                                                    String temp = input;
                                                    input = output.substring( output.indexOf( '.' ) + 1 );
                                                    output = temp;
                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            connection.trgElement = element;
                                        }
                                        
                                        if ( connection.trgElement == null )
                                            continue;
                                        
                                
                                        // get target input
                                        
                                        Hashtable<String,String> inputsHash =
                                            Constants.inputMap.get( connection.trgElement.getClass().getName() );
                                        
                                        Enumeration<String> keys = inputsHash.keys();
                                        while ( keys.hasMoreElements() )
                                        {
                                            String key = keys.nextElement();
                                            if ( inputsHash.get( key ).equals( input ) )
                                            {
                                                connection.target = key;
                                                break;  
                                            }
                                        }
                                        
                                        // get source output
                                        
                                        String outElementName = null;
                                        String outName = null;
                                        if ( !(element instanceof INElement || element instanceof IPINElement ) )
                                        {
                                            outElementName = output.substring( 0, output.indexOf( '.' ) );
                                            outName = output.substring( output.indexOf( '.' ) + 1 );
                                        }
                                        else
                                        {
                                            outElementName = element.getNode().getName();
                                            outName = output;
                                        }
                                        
                                        outerLoop:
                                            
                                        for ( int k = 0; k < elements.size(); k++ )
                                        {
                                            
                                            if ( elements.elementAt( k ).element.getNode().getName().equals( outElementName ) )
                                            {
                                                connection.srcElement = elements.elementAt( k ).element;
                                                
                                                Hashtable<String,String> outputsHash =
                                                    Constants.outputMap.get( connection.srcElement.getClass().getName() );
                                        
                                                keys = outputsHash.keys(); 
                                                while ( keys.hasMoreElements() )
                                                {
                                                    String key = keys.nextElement();
                                                    if ( outputsHash.get( key ).equals( outName ) )
                                                    {
                                                        connection.source = key;
                                                        break outerLoop;
                                                    }
                                                }
                                            }
                                        }
                                        if ( connection.source != null &&
                                            connection.target != null &&
                                            connection.srcElement != null &&
                                            connection.trgElement != null )
                                        {
                                            connections.addElement( connection );
                                        }
                                    }
                                }
                            }
                        }                   
                    }//end of filling elements and connections
                }
                
                for ( int j = 0; j < elements.size(); j++ )
                {
                    Element element = elements.elementAt( j ).element;
                    if ( element instanceof INElement )
                        element.getNode().setName( "INElement" );
                    else if ( element instanceof OUTElement )
                        element.getNode().setName( "OUTElement" );                    
                    else if ( element instanceof IPINElement )
                        element.getNode().setName( "IPINElement" );
                    else if ( element instanceof IPOUTElement )
                        element.getNode().setName( "IPOUTElement" );                    
                    else
                        element.getNode().setName( element.getClass().getSimpleName() );
                }                
            }
            else
            {
                // A lone twin yields an empty worksheet, as in readData.
                ConfigNode child = rootNode.getChild( name.substring( "IPP-".length() ) );
                if ( child == null )
                {
                    WorksheetData worksheetData = new WorksheetData();
                    worksheetData.name = name.substring( "IPP-".length(), name.lastIndexOf( ':' ) );
                    worksheets.addElement( worksheetData );
                }
            }
        } 
        return worksheets;
    }

    public void insertNote(Element source, int x, int y) 
    {
        // Creates a note at (x, y) with a fresh UID and links the source's note terminal to the
        // note's input.
        Element element = createElement(
            x, y, CommentElement.class, null, true, getNextElementUID() );   
        NoteConnection conn = new NoteConnection();

        conn.setSource( source );
        conn.setSourceElement( source.TERMINAL_NOTE );
        conn.attachSource();        
        conn.setTarget( element );
        conn.setTargetElement( element.TERMINAL_NOTE_IN );
        conn.attachTarget();

        ElementFigure fig = (ElementFigure)findFigure(element);

        // The figure end of the link is pinned to the note figure's own anchor rather than to a
        // terminal.
        Figure connFigure = findFigure( conn );
        ((org.eclipse.draw2d.Connection)connFigure).setTargetAnchor(
                fig.getNoteConnectionAnchor() );
                
        // The note joins the source's scheme.
        conn.getTarget().setScheme( conn.getSource().scheme );
    }
}
