package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.ConfigNodeListener;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.ResourceEntry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.screens.fp.RoomData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 *
 * This class represents a FloorPlan CP screen.
 */
public class FloorPlan extends AbstractObject implements IScreen, ConfigNodeListener {

    public static final String CS_CONFIG_NAME = "CP-CS";
    public static final String SAVE_PATH = "configuration/multiples";
    private static final String FLOOR= Messages.getString("FloorPlan.floor");
    public static final String CFG_NAME = "PLAN";
	
    private int instanceId;
    /**
     * Slots 0 to floorCount-1 are always filled and the slots after them are null; the array
     * length limits the number of floors.
     */
    private Floor[] floors = new Floor[8];
    private int floorCount = 0;

    private int currentFloor = 0;
    private String id;
    private String title; //used as storage for the title property while no proxy is set
    private ScreenProxy proxy;
    private boolean isWelcome;
    protected boolean crossReference = false;
    protected CSType type;
    /**
     * All rooms across all floors, in the order they were added.
     */
    private Vector<IObject> children = new Vector<IObject>();
    private boolean inNameSet;

    protected int copyCount = 0;
    protected CSType cstype;

    /**
     * Standard constructor
     * @param cstype
     *            the CSType of this object
     * @param parent
     *            the parent of this object
     * @param isWelcome
     *            true if this object is part of the welcome screen
     */
    public FloorPlan( CSType cstype, IGenericContainer parent, boolean isWelcome ) throws IPPObjectOperationException {

        this( cstype, parent, -1, isWelcome );
    }

    /**
     * Create a new FloorPlan object
     * @param cstype
     *            the CSType of this object
     * @param parent
     *            the parent of this object
     * @param id
     *            the IPP id of this object
     * @param isWelcome
     *            true if this object is part of the welcome screen
     */
    public FloorPlan( CSType cstype, IGenericContainer parent, int id, boolean isWelcome ) throws IPPObjectOperationException {
        this( cstype, parent, id, true, isWelcome);
    }

    /**
     * Create a new FloorPlan object
     * @param cstype The CSType of this object
     * @param parent The parent of this object
     * @param id the IPP id of this object
     * @param attachToParent if true then we will add this object to its parent
     * @param isWelcome True if this object is part of the welcome screen
     */
    public FloorPlan( CSType cstype, IGenericContainer parent, int id, boolean attachToParent, boolean isWelcome ) throws IPPObjectOperationException {
    	super(parent, -1);

        // type must be set before setPanelType below, which reads it.
        type = cstype;
        configuration.setName(isWelcome ? "CP-WELCOME" : CS_CONFIG_NAME);
        instanceId = IObjectManager.getInstance().getNextID(this, id);
        this.id = getType().toString() + instanceId;
        this.isWelcome = isWelcome;
        this.cstype = cstype;
        // PLAN screens start on a P9 panel and all other types start on P12. setPanelType may then
        // switch type between PLAN and PLAN5 to match.
        setPanelType( cstype == CSType.PLAN ? IPanel.Types.P9 : IPanel.Types.P12 );

        if( parent != null &&
            !(parent instanceof IPanel) &&
            !(parent instanceof IContainer) ) {
        	
            throw new IllegalArgumentException( "Control screen can only be added to Panels or Containers" );
        }
        
        // Without attachToParent the caller is responsible for adding the screen to the parent.
        if( parent != null && attachToParent )
        	parent.add( this );
    }

//----------------------------------------------------------------------------------
//  Some of the IScreen stuff
//----------------------------------------------------------------------------------
    
    /**
     * Add a subpage to this object.
     * @param name
     *            the name of the new subpage
     * @param id
     *            not used
     * @return Returns a Status of OK if successful, or an appropriate
     *         error Status message if not.
     */
    public Status addSubPage( String name, int id ) {

        AddSubPageOperation operation = new AddSubPageOperation( Messages.getString("menu.undo.addOp"), name, this ); //$NON-NLS-1$
        DoManager.getInstance().execute( operation );
        return operation.getResult();
    }

    /**
     * Checks whether the specified IObject can be added as a child of this
     * screen. Only rooms are accepted.
     * @param element
     *            the element to check
     * @return An IStatus object with a severity of OK if the element
     *         can be added.
     * @see com.zennotec.ipp.core.objects.IGenericContainer
     */
    public IStatus canAdd( IObject element, IObject source, IGenericContainer.OperationType op ) {

        return element instanceof Room ?
                Status.OK_STATUS :
                new Status( IStatus.ERROR, "com.zennotec.ipp.objects", Messages.getString("FloorPlan.invalid.element"), null );
    }

    public boolean canResize( IObject e, PropertyDescriptor.SizeMutator mutator, int newSize) {

        return true;
    }

    public void resize( IObject e, PropertyDescriptor.SizeMutator mutator, int newSize) {

    }

    /**
     * Determines if the specified element can be set at the specified
     * point.
     * @param element
     *            The element to set
     * @param x
     *            The x coordinate of the position
     * @param y
     *            The y coordinate of the position
     * @return True if the element can be set at the position without any errors.
     */
    public boolean canSet( IObject element, int x, int y ) {
        return element instanceof Room;
    }

    /**
     * Returns the coordinates as an instance of Point of the specified
     * element in this container.
     * @param element
     *            The element to get the coordinates of
     * @return An instance of Point containing the coordinates.
     */
    public Point getCoordinates( IObject element ) {
		
        return null;
    }

    /**
     * Gets the element that is set at the specified point.
     * @param p
     *            The postion to check
     * @return If there is an IObject set at the position then it is returned,
     *            otherwise null is returned
     */
    public IObject getElement( Point p ) {
		
        return null;
    }

    /**
     * Returns the path to the image that this screen uses.
     * @return The path to the image used.
     */
    public String getImagePath() {

        // With no floors there is no image, so null is returned.
        return floorCount > 0 ? floors[currentFloor].getPath() : null;
    }

    /**
     * Gets an array of the subpage names in this screen
     * @return An array of names or an empty array if no subpages exist.
     */
    public String[] getSubPageNames() {

        String res[] = new String[floorCount];

        for( int i=0; i<floorCount; i++ )
            res[i] = floors[i].getTitle();

        return res;
    }

    /**
     * Returns the title of this screen.
     * @return The title of this screen.
     */
    public String getTitle() {

        return title;
    }

    /**
     * Removes the IObject at the specified x, y position from this container
     * @param x The x position
     * @param y The y position
     * @return The removed IObject that was at (x,y)
     */
    public IObject remove( int x, int y ) {
		
        Rectangle rect = null;

        // Rooms on the current floor are checked in the order they were added, and the first
        // rectangle containing the point wins. This change does not go through the undo manager.
        for( int i=0; i<children.size(); i++ ) {
            rect = (Rectangle) children.get(i).getProperty( "rect" );
            if( rect.contains( x, y ) && floors[currentFloor].children.contains( children.get(i) ) ) {
                IObject old = children.get( i );
                children.remove( i );
                floors[currentFloor].remove(old);
                return old;
            }
        }

        return null;
    }

    /**
     * Remove a subpage from this object
     * @param index
     *            the index of the subpage to remove
     * @return always null
     */
    public List<IObject> removeSubPage( int index ) throws IPPObjectOperationException {
        
	    RemoveSubPageOperation operation = new RemoveSubPageOperation( Messages.getString("menu.undo.removeOp"), index, this ); //$NON-NLS-1$
        DoManager.getInstance().execute( operation );
        return null;
    }
    
    public void fireIObjectChangeEvent(IObjectEvent evt){
        // Listeners see the proxy as the event element when one is set.
        if(proxy != null)
        	evt.setElement(proxy);
        IObjectEventDispatcher.fireEvent(evt, iObjectListeners);
    }

    /**
     * Remove a subpage from this object
     * @param name
     *            the name of the subpage to remove
     * @throws IPPObjectOperationException
     *             if the specified name is not found.
     */
    public List<IObject> removeSubPage( String name ) throws IPPObjectOperationException {

       int index=-1;

        // The first floor with a matching title is removed; floors with a null title never match.
        for(int i = 0; i< floorCount; i++) {
            if(floors[i].getTitle() != null && floors[i].getTitle().equals(name)) {
                index=i;
                break;
            }
        }

        if(index == -1)
            throw new IPPObjectOperationException( "Page with name: "+name+" not found", null );

       return removeSubPage(index);
    }

    /**
     * Selects a subpage. This method is used by the GUI toolkit to set the
     * subpage that is currently being displayed.
     * @param name
     *            not used
     * @param index
     *            the subpage index to select.
     * @return true if the index was valid and the subpage was selected
     */
    public boolean selectSubPage( String name, int index ) {
        // An out-of-range index leaves the selection unchanged.
        if( index >= 0 && index < floorCount ) {
            currentFloor = index;
            return true;
        }
        return false;
    }

    /**
     * Setting an element at a position is not supported by this screen.
     * @param element
     *            The element to set at the position
     * @param x
     *            The x position
     * @param y
     *            The y position
     * @param allowOverwrite
     *            Whether to allow an existing element to be overwritten.
     * @return always null
     */
    public List<IObject> set( IObject element, int x, int y, boolean allowOverwrite ) throws IPPObjectOperationException {

        return null;
    }

    /**
     * Sets the path of the image that this screen should use as a
     * background image at the current subpage.
     * @param path the image path
     * @return Returns a Status of OK if successful, or an appropriate
     *         error Status message if not.
     */
    public Status setImagePath( String path ) {

        SetImagePathOperation operation = new SetImagePathOperation( Messages.getString("menu.undo.setValueOp"), path, this ); //$NON-NLS-1$
        DoManager.getInstance().execute( operation );
        return operation.getResult();
    }
        /**
     * Renames the subpage at the specified position.
     * @param name
     *            the new name of the subpage
     * @param index
     *            the position of the subpage
     * @return Returns a Status of OK if successful, or an appropriate
     *         error Status message if not.
     */
    public Status setSubPage( String name, int id, int index ) {

        // A rename to the current name returns OK without creating an undo step.
        if( floors[index]!=null &&
            floors[index].title!=null &&
            floors[index].title.equals(name) ) {

            return Util.OK_STATUS;        
        }

        SetSubPageOperation operation = new SetSubPageOperation( Messages.getString("add.room.operation"), name, index, this ); //$NON-NLS-1$
        // The rename is wrapped in a backward batch so it is grouped with other steps in the undo
        // history.
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute( operation );
        DoManager.getInstance().stopBackwardBatch();
        return operation.getResult();
    }

    /**
     * Adds the specified IObject as a child of this screen at the current floor.
     * @param element The element to add as a child of this screen
     * @exception IPPObjectOperationException Thrown if the object cannot be added.
     */
    public void add( IObject element ) throws IPPObjectOperationException {

        RoomOperation operation = new RoomOperation( element, true, currentFloor );
        DoManager.getInstance().execute( operation );
        if( operation.exception != null )
            throw operation.exception;
    }

    private void add0( IObject element, int floor ) throws IPPObjectOperationException {

        // children holds the rooms of every floor, while each Floor also keeps its own list; both
        // must be updated together.
        children.add(element);
        this.floors[floor].addChild(element);
        // The screen listens to the room's node so that edits to the room rebuild the plan
        // configuration through ConfigNodeChanged.
        element.getNode().addConfigNodeListener(this);
        element.setParent(this);
        fireIObjectEvent(new IObjectEvent(this, element, IObjectEvent.Type.IOBJECT_ADD,0));


    }
    /**
     * Adds the specified IObject at the current floor.
     * @param element The element to add as a child of this container
     * @param newElement not used
     * @param offset not used
     */
    public void add(IObject element, IObject newElement, int offset) throws IPPObjectOperationException {

        this.add(element);
        }

    /**
     * Adds the specified IObject at the current floor.
     * @param element The element to add as a child of this container
     * @param offset not used
     */
    public void add(IObject element, int offset) throws IPPObjectOperationException {

        RoomOperation operation = new RoomOperation( element, true, currentFloor  );
        DoManager.getInstance().execute( operation );
        if( operation.exception != null )
            throw operation.exception;
    }

    public void movePage(int currentIndex, int step) throws IndexOutOfBoundsException {

                if( step==0 )
                        return;

                // A step of 0 does nothing; the label names the direction of the move.
                if( currentIndex < 0 || currentIndex >= floorCount )
                        throw new IndexOutOfBoundsException( "Bad page index: "+currentIndex );

                int newIndex = currentIndex+step;
                if( newIndex < 0 || newIndex >= floorCount )
                        throw new IndexOutOfBoundsException( "Bad new position, index: "+newIndex+" step: "+step );

                MovePageOperation operation = new MovePageOperation( currentIndex > newIndex
                                ? Messages.getString( "SwapScreen.MovePageOperation.up.name" )
                                : Messages.getString( "SwapScreen.MovePageOperation.down.name" ), currentIndex, newIndex, this );
                DoManager.getInstance().execute( operation );
    }  

    /**
     * Removing by index is not supported by this screen.
     * @param index the index of the element to remove
     * @param resetConfig
     * @return always null
     */
    public IObject remove( int index, boolean resetConfig ) {
		
        return null;
    }

    /**
     * Removes the specified room from this screen.
     * @param object the actual object to be removed
     * @return always false
     */
    public boolean remove( IObject object, boolean resetConfig ) {

        // The removal runs through the undo manager; the return value is always false whatever
        // happens.
        DoManager.getInstance().execute( new RoomOperation( object, false, currentFloor ) );
        return false;
    }

    private void remove0( IObject element, int floor ) {

        // Only rooms held by this screen are removed; an unknown element is ignored without an
        // event.
        if( children.indexOf(element) >= 0 ) {
            children.remove(element);
            this.floors[floor].remove(element);
            element.getNode().fireConfigEvent();
            fireIObjectEvent(new IObjectEvent(this, element, IObjectEvent.Type.IOBJECT_REMOVE,0));
        }

    }

    /**
     * Set the panel size.
     * This may cause the the CSType to change according to imposed restrictions, ie for the
     * type plan5 only a P12 panel may be used.
     */
    public void setPanelType( IPanel.Types panelType ) {
        
    	// P_TYPE stores the panel size as an Integer, which isPanelCompatible reads back.
    	setProperty(IScreen.Keys.P_TYPE.getKey(), Integer.valueOf(panelType.getPanelSize()));

        // Only type changes; cstype keeps the value given at construction. A P12 panel makes PLAN
        // into PLAN5, and a P9 panel makes PLAN5 into PLAN.
        if( type.equals(CSType.PLAN) && panelType == IPanel.Types.P12 )
            type = CSType.PLAN5;
        else if( type.equals(CSType.PLAN5) && panelType == IPanel.Types.P9 )
            type = CSType.PLAN; 
    }

    /**
     * Creates a copy of this IObject. The IObject returned will have the
     * same values for all properties and sub elements as this IObject,
     * but the id of the new IObject will be different.
     * @param parent
     *            the parent container for the new IObject. This can be
     *            null.
     * @return A new instance of an IObject that is a copy of this IObject.
     */
    public IObject create( IGenericContainer parent ) throws IPPObjectOperationException {

        // The copy is built without a parent so it is not attached; setParent below links it
        // instead.
        FloorPlan res = new FloorPlan( cstype, null, isWelcome);

        if (parent != null && ObjectUtil.getParentPanel(parent) != null) {
        	// This screen's configuration is refreshed before the copy loads from the proxy's
        	// node.
        	updateConfiguration();
            res.setPanelType(ObjectUtil.getParentPanel(parent).getPanelType());
            res.loadConfiguration(ObjectUtil.getParentPanel(parent), proxy, null, proxy.getNode());
        }
 
        res.setParent(parent);
        if(isWelcome)
            res.setProxy((ScreenProxy) ((IPanel)parent).getWelcomeScreen());
        configuration.copyTo(res.configuration);
        if(proxy != null && proxy.getParent() != null)
            res.updatePageLinks(ObjectUtil.getParentPanel(proxy));
        else if (parent instanceof IPanel)
            res.updatePageLinks((IPanel) parent);

        // The properties are cloned so that changes to the copy's table do not affect the
        // original's.
        if (this.ippProps != null) {
                res.ippProps = (Properties) this.ippProps.clone();
        }

        // The name is set last, after the proxy and configuration are in place, because setName
        // routes through the proxy when one is set.
        res.setName( getName() );

        return res;
    }

    /**
     * Used to update images for the preview as the panel size changes.
     */
    public void updateImage() {

        // The plan node and one FLOORn node per floor must already exist.
        ConfigNode planNode = getNode().getChild(CFG_NAME);
        
        for( int i=0; i< floorCount; i++ ) {

            ConfigNode floorNode = planNode.getChild("FLOOR"+(i+1));
            // The resource key is built as "<configuration>.PLAN.<floor>.OUTLINE_PATH", for
            // example "CP-CS.PLAN.FLOOR1.OUTLINE_PATH".
            StringBuffer sb = new StringBuffer( "OUTLINE_PATH" );
            sb.insert( 0, "." );
            sb.insert( 0, floorNode.getName() );
            sb.insert( 0, "." );
            sb.insert( 0, planNode.getName() );
            sb.insert( 0, "." );
            sb.insert( 0, configuration.getName() );
            floorNode.setProperty( "OUTLINE_PATH", floors[i].getPath());
            
            final IPanel parentPanel = parent != null ? ObjectUtil.getParentPanel(parent) : null;
            CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE, getProxy() == null ? this.getIppInstanceId() : getProxy().getIppInstanceId(), sb.toString(), floors[i].getPath(), parentPanel);
        }
    }
    
    private void updatePageLinks(IPanel source) {
      List<IObject> children = source.getChildren();
      if(children == null)
          return;
     
      Map<Integer, IObject> srcIds = new HashMap<Integer, IObject>();
      for(IObject child: children) {
          // Instance IDs map to objects on the source panel. Cross references are skipped unless
          // this is a preview save, and containers are not mapped themselves, but their direct
          // children are.
          if((!child.isCrossReference() || CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PREVIEW) && !(child instanceof IContainer))
              srcIds.put(child.getInstanceID(source), child);

          List<IObject> children2 = child instanceof IContainer ? child.getChildren() : null;
          if (children2 == null)
              continue;
          for (IObject cntChild : children2) {
              if (!cntChild.isCrossReference() || CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PREVIEW)
                  srcIds.put(cntChild.getInstanceID(source), cntChild);
          }
      }
      updatePageLinks(configuration, srcIds);

    }
    
    private static void updatePageLinks(ConfigNode node, Map<Integer, IObject> srcIds) {
        
        // Every LINK_ID in the tree that points to a mapped screen is rewritten to that screen's
        // last copy ID. Links to other objects are left unchanged.
        Integer id = (Integer)node.getProperty("LINK_ID");
        if (id != null) {
            IObject obj = srcIds.get(id);
            if(obj != null) {
                
                if (obj instanceof IScreen)
                    node.setProperty("LINK_ID", ((IScreen)obj).getLastCopyID());
             }
        }
        
        int count = node.getChildrenCount();
        for (int i = 0; i < count; i++) {
            updatePageLinks(node.getChildAt(i), srcIds);
        }
    }
    
    /**
     * Creates a template with the properties of this IObject
     * @return The template
     * @see com.zennotec.ipp.core.objects.editor.IPropertyEditor
     * @see com.zennotec.ipp.core.properties.PropertyDescriptor
     */
    public IObject createTemplate() {

        return null;
    }

    /**
     * Returns a list of the children of this object. If the object
     * has no children then an empty list will be returned.
     * @return the IObjects that are a child of this object.
     */
    public Vector<IObject> getChildren() {

        return children;
    }
    
    /**
     * Returns the unique ID of this IObject
     * @return The ID of this element
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the unique id for this object.
     * @param panel the panel this object is on.
     * @return An int that uniquely identifies this object
     */
    public int getInstanceID( IPanel panel ) {

        return instanceId;
    }

    /**
     * Returns the name of this IObject.
     * @return The IObject Name property.
     */
    public String getName() {
                // Without a proxy the stored title is returned; otherwise welcome proxies supply
                // their own name, and other proxies supply the TITLE property.
                if (proxy == null)
                        return getTitle();
                if (proxy instanceof WelcomeScreen9 || proxy instanceof WelcomeScreen12) {
                        return proxy.getName();

                }
                return (String)((PropertyDescriptor)MetaDataManager.get(CS_CONFIG_NAME+"."+IScreen.Keys.TITLE.getKey())).getCurrentValue(proxy == null ? this : proxy);
       }

    /**
     * Returns the subtype of this IObject.
     * @return the subtype of this element.
     */
    public String getSubType() {

        return IScreen.Types.FLOOR_PLAN_SCREEN.toString();
    }

    public String getLocalizedSubType() {
            return com.zennotec.ipp.core.Messages.getString("printAll.floor.plan"); //$NON-NLS-1$
    }
    
    /**
     * Returns the type of this IObject.
     * @return the type of this element.
     * @see IObject.Type
     */
    public IObject.Type getType() {

        return IObject.Type.SCREEN;
    }

    /**
     *
     * @return the CSType of this screen
     */
    public Object getScreenSubType() {
        return cstype;
    }

    /**
     * Returns the type of this IScreen.
     * @return The type of this screen.
     * @see IScreen.Types
     */
    public IScreen.Types getScreenType() {

        return IScreen.Types.FLOOR_PLAN_SCREEN;
    }

    /**
     * Returns true if this object is a cross reference copy.
     * @return true if this object is a cross reference copy
     */
    public boolean isCrossReference() {

        return false;
    }

    /**
     * Returns true if this element is used as a template.
     * @return always false
     */
    public boolean isTemplate() {

        return false;
    }

    /**
     * Determines if this object is valid, that is every floor has an outline image.
     * @return An OK status if valid, otherwise a status describing the missing images
     */
    @Override
    public Status isValid() {

        Status status = Util.OK_STATUS;
        String errorString = "";

        // Every floor node needs a non-empty OUTLINE_PATH; missing ones are listed by floor title,
        // one per line. A missing plan node is an error.
        ConfigNode planNode = configuration.getChild(CFG_NAME);
        boolean error = false;
        
        if (planNode != null) {
            for (int i = 0; i < planNode.getChildrenCount(); i++) {
                ConfigNode floorNode = planNode.getChildAt(i);
                if("DATA_POINTS".equals(floorNode.getName())) {
                	continue;
                }
				String imagePath = (String)floorNode.getProperty("OUTLINE_PATH");
				if (imagePath == null || imagePath.equals("")) {
					if (!"".equals(errorString)) {
						errorString += System.getProperty("line.separator");
					}
					errorString += Messages.getString("FloorPlanMissingIconError") + " " + floors[i].getTitle();
					error = true;
				}
			}
		}
		else {
			status = Util.makeStatus(IStatus.ERROR, Messages.getString("FloorPlanMissingFloorError"), this);
		}
		if (!"".equals(errorString)) {
			status = new Status( error?IStatus.ERROR:IStatus.WARNING, "dummy", errorString, this); //$NON-NLS-1$
		}

        return status;
    }

    /**
     * This will reload the configuration. The reason for doing this is that
     * IObjects may retain properties but the original IObject may have new properties
     * that are not present in the loaded configuration, which may lead to problems
     * if the IObject is saved, as the properties will not be set to their
     * defaults
     * @param panel the panel that owns the config file to load.
     * @param wScreen the ScreenProxy related to this screen
     * @param file The file to load the config data from.
     * @param config The parent configNode that contains the configuration data
     * @return the IObject that was translated
     */
    public IObject loadConfiguration( IPanel panel, ScreenProxy wScreen, ZipFile file, ConfigNode config ) {

        ConfigNode planNode = config.getChild(CFG_NAME);
        Hashtable<Room, Integer> allRooms = new Hashtable<Room, Integer>();
        Vector<Room> rooms = new Vector<Room>();
        CPResourceManager manager = CPResourceManager.getInstance(panel);
        
        getNode().setName(config.getName());

        if (planNode == null) {
            // a default configuration
            planNode = new ConfigNode();
            planNode.setName(CFG_NAME);
            configuration.addChild(planNode);
        }

        for (int i = 0; i < planNode.getChildrenCount(); i++ ) {
            if(!planNode.getChildAt(i).getName().equals("DATA_POINTS")) {
                
				ConfigNode floorNode = planNode.getChildAt(i);
				String title = "";
				// Welcome screens look up titles under the "CP-WELCOME" keys and other proxies
				// under "CP-CS". With no proxy, no lookup is made and the title stays empty.
				if (wScreen instanceof WelcomeScreen9 || wScreen instanceof WelcomeScreen12) {
					title = manager.get(wScreen == null ? panel.getWelcomeScreen() : wScreen,
							"CP-WELCOME." + CFG_NAME + '.' + floorNode.getName() + ".TITLE");
				} else if (wScreen != null) {
					title = manager.get(wScreen, CS_CONFIG_NAME + '.' + CFG_NAME + '.' + floorNode.getName()
							+ ".TITLE");
				}
				// A missing translation falls back to the floor node's name.
				if (title == null)
					title = floorNode.getName();

				String path = (String) floorNode.getProperty("OUTLINE_PATH");
				Number level = (Number) floorNode.getProperty("USER_LEVEL");

				floors[i] = new Floor(title, path, level);

				// Each floor node found raises floorCount, so the last floor loaded ends up
				// selected until rooms are placed.
				floorCount = i + 1;
				currentFloor = i;

				for (int j = 0; j < floorNode.getChildrenCount(); j++) {
					Room room = new Room();

					rooms.addElement(room);
					// This records the floor each room came from, so it can be restored as
					// currentFloor when the room is added below.
					allRooms.put(room, new Integer(currentFloor));

					ConfigNode roomNode = floorNode.getChildAt(j);
					room.setName(roomNode.getName());
					room.setProperty(
							"NAME",
							manager.get(wScreen == null ? panel.getWelcomeScreen() : wScreen,
									(wScreen == null || wScreen instanceof WelcomeScreen9 || wScreen instanceof WelcomeScreen12 ? "CP-WELCOME" : CS_CONFIG_NAME) + ".PLAN." + roomNode.getParent().getName() + '.' 
									+ roomNode.getName() + ".NAME"));
					room.setProperty("NAME_FONTSIZE", roomNode.getProperty("NAME_FONTSIZE"));
					loadRoomData(room, roomNode);

					Object linkID = roomNode.getProperty("LINK_ID");

					if (linkID != null) {
						room.setProperty("LINK_ID", linkID);
					}

					room.setProperty("STATES", roomNode.getProperty("STATES"));
					room.setProperty("NAME_TEXTCOLOR", roomNode.getProperty("NAME_TEXTCOLOR"));
					room.setProperty("NAME_ALIGNMENT",
							roomNode.getProperty("NAME_ALIGNMENT"));
					room.setProperty("STATE_LEFT_COLOR", roomNode.getProperty("STATE_LEFT_COLOR"));
					room.setProperty("STATE_RIGHT_COLOR", roomNode.getProperty("STATE_RIGHT_COLOR"));
					room.setProperty("STATE_SIZE", roomNode.getProperty("STATE_SIZE"));
				}
            }
        }

        // copy data points
        ConfigNode dataPoints = planNode.getChild("DATA_POINTS");

        // When there are no stored data points, an empty node makes the copy loop below run zero
        // times.
        if(dataPoints == null) {
            dataPoints = new ConfigNode();
            dataPoints.setName("DATA_POINTS");
        }

        for(int j=0; j<dataPoints.getChildrenCount(); j++) {
            ConfigNode dataPoint = dataPoints.getChildAt(j);
            ConfigNode dataPoint2 = new ConfigNode();
            dataPoint.copyTo(dataPoint2);

            // Each room owns two data points, numbered across all rooms in load order. The digits
            // after "DP" are split into a room index (n/2) and a slot (n%2); for example "DP5"
            // belongs to the third room (index 2), slot DP1. A name that is not "DP" followed by
            // digits makes parseInt throw, and a room index past the loaded rooms makes elementAt
            // throw.
            int dpIndex = Integer.parseInt(dataPoint.getName().substring(2));
            int roomIndex = dpIndex/2;

            Room room = rooms.elementAt(roomIndex);

            ConfigNode roomsDataPoints = room.getNode().getChild("DATA_POINTS");
            if(roomsDataPoints == null) {
                roomsDataPoints = new ConfigNode();
                roomsDataPoints.setName("DATA_POINTS");
                room.getNode().addChild(roomsDataPoints);
            }

            // Within a room, the slot keeps only its parity, so the name is DP0 or DP1.
            dataPoint2.setName("DP" + dpIndex%2);
            roomsDataPoints.addChild(dataPoint2);
        }

        // add() places a room on currentFloor, so currentFloor is set to each room's recorded
        // floor before the add. After this loop it is left at the last room's floor.
        for(int i=0; i< rooms.size(); i++) {
            Room room = rooms.elementAt(i);
            currentFloor = allRooms.get(room).intValue();

            
            try {
            	// History recording is paused so that rooms added while loading do not show up as
            	// undoable steps.
            	DoManager.getInstance().stopAddToHistoryState();
            	add(room);
            	DoManager.getInstance().startAddToHistoryState();
			} catch (IPPObjectOperationException e) {
				DoManager.getInstance().startAddToHistoryState();
				Util.log(IStatus.ERROR, "Failed to add room", e);
			}
        }

        // After this the configuration holds only the plan node. loadLocalizedConfiguration relies
        // on that, because it reads the plan as child 0.
        configuration.clearChildren();
        configuration.addChild(planNode);


        updateConfiguration();
        return this;
        }


    private void loadRoomData(Room room, ConfigNode roomNode)
    {
        String x = (String)roomNode.getProperty("$X");
        String y = (String)roomNode.getProperty("$Y");
        Object xName = roomNode.getProperty("$NAME_X");
        Object yName = roomNode.getProperty("$NAME_Y");
        Object xState = roomNode.getProperty("$STATES_X");
        Object yState = roomNode.getProperty("$STATES_Y");
        Object states = roomNode.getProperty("STATES");
        Object stateSize = roomNode.getProperty("STATE_SIZE");

        // Stored coordinates are in CP space for cstype and are converted to IPP space here.
        // updateConfiguration converts them back when saving.
        RoomData rd = new RoomData( Room.getIPPxArray(cstype, Util.getStringAsIntArray(x)),
                                    Room.getIPPyArray(cstype, Util.getStringAsIntArray(y)));
        
        // Optional positions that are missing keep whatever RoomData defaults to. Present values
        // must be Integer, and STATES and STATE_SIZE must be Byte, or the casts throw.
        if (xName != null) {
            rd.setNameX(Room.convertCPxToIPPx(cstype, (Integer) xName));
        }
        
        if (yName != null) {
            rd.setNameY(Room.convertCPyToIPPy(cstype, (Integer) yName));
        }

        if (xState != null) {
            rd.setStateX(Room.convertCPxToIPPx(cstype, (Integer) xState));
        }
        
        if (yState != null) {
            rd.setStateY(Room.convertCPyToIPPy(cstype, (Integer) yState));
        }
                 
        if (states != null) {
            // STATES encodes which state markers are shown: 4 means both sides, 2 means left only,
            // 3 means right only. Any other value shows neither.
            byte value = ((Byte) states).byteValue();
            rd.setStateLeft(value == 4 || value == 2);
            rd.setStateRight(value == 4 || value == 3);
        }
        
        if (stateSize != null) {
            byte value = ((Byte) stateSize).byteValue(); 
            // A STATE_SIZE of 2 selects the alternate state size; any other value leaves it off.
            rd.setStateSize(value == 2);
        }

        room.setRoomGUI((CSType)getScreenSubType(), rd);        
    }
    

    /**
     * This method will refresh any localization based property values from
     * configuration into the auxiliary objects by using translated resources.
     * These auxiliary values will be used to display localized values on
     * GUI.
     */
    public void loadLocalizedConfiguration() {

        // The flag stops room renames below from triggering a configuration rebuild partway
        // through the loop.
        inUpdate = true;
        try {        
            CPResourceManager manager = CPResourceManager.getInstance(ObjectUtil.getParentPanel(parent));
            IPanel panel = ObjectUtil.getParentPanel(parent);
            ScreenProxy wScreen = proxy;

            for(int i=0; i<floors.length; i++) {
                if(floors[i]!=null) {
                    // floor property
					String planNodeName = configuration.getChildAt(0).getChildAt(i).getName();
					String title = null;
					if ( wScreen != null && !(wScreen instanceof WelcomeScreen9) && !(wScreen instanceof WelcomeScreen12)) {
						title = manager.get(wScreen, "CP-CS." + CFG_NAME + '.' + planNodeName + ".TITLE");
						// A missing translation falls back to "FLOOR" plus the 1-based index, for
						// example "FLOOR2" for index 1.
						floors[i].title = title != null ? title : 
							"FLOOR" + (i + 1);

						List<IObject> rooms = floors[i].children;

						if (rooms != null) {
							for (int j = 0; j < rooms.size(); j++) {
								// Room j in a floor's list is matched to the j-th child of that
								// floor node, which is the order updateConfiguration writes.
								String roomNodeName = configuration.getChildAt(0).getChildAt(i).getChildAt(j).getName();
								String roomTitle = manager.get(wScreen, "CP-CS." + CFG_NAME + '.' + planNodeName
										+ '.' + roomNodeName + ".NAME");
								Room room = (Room) rooms.get(j);
								room.setName((roomTitle == null) ? "Empty name" : roomTitle);
							}
						}
					}
					else {
						title = manager.get(wScreen == null ? panel.getWelcomeScreen() : wScreen,
                                            "CP-WELCOME." + CFG_NAME + '.' + planNodeName + ".TITLE");
						floors[i].title = title != null ? title : 
							"FLOOR" + (i + 1);

						List<IObject> rooms = floors[i].children;

						if (rooms != null) {
							for (int j = 0; j < rooms.size(); j++) {
								String roomNodeName = configuration.getChildAt(0).getChildAt(i).getChildAt(j).getName();
								String roomTitle = manager.get(wScreen == null ? panel.getWelcomeScreen() : wScreen,
												 			  "CP-WELCOME." + CFG_NAME + '.' + planNodeName + '.' + roomNodeName + 
												 			  ".NAME");
								Room room = (Room) rooms.get(j);
								room.setName((roomTitle == null) ? "Empty name" : roomTitle);
							}
						}
					}
                }
            }
        } finally {
            inUpdate = false;
        }
    }
    /**
     * This will reload the current object from a config/pics zip file.
     * The reason for doing this is that IObjects may retain properties
     * but the original IObject new properties that are not present in
     * the current IObject
     * @param panel the panel that owns the object to load.
     * @param file The file to load the IObject from.
     * @param id the id this object should be assigned.
     * @return the IObject that should be used in place of this object
     */
    public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IllegalArgumentException, IOException {

        return this;
    }

    /**
     * This will reload the current object from a panel. The reason for doing this
     * is that IObjects may retain properties but the original IObject new properties
     * that are not present in the current IObject
     * @param panel the panel that owns the object to load.
     * @param file The file to load the IObject from. Used if the config data requires
     *            external resources.
     * @param id the id this object should be assigned.
     */
    public void loadFromProxy(IPanel panel, ZipFile file, int id, Properties ippProps) throws IllegalArgumentException, IOException {

        // load configuration from the zip file
        
        instanceId = id;
        this.id = getType().toString() + instanceId;
        // The entry name matches the one save() writes for screens other than welcome screens.
        ZipEntry cfgEntry = new ZipEntry("configuration/multiples/CP-CS/" + id + ".xml");
        InputStream in = file.getInputStream(cfgEntry);
        ConfigNode resCfg;
        try {
            resCfg = ConfigNode.fromXML(in);
        } finally {
            in.close();
        }
        loadConfiguration(panel, null, file, resCfg);
    }

    /**
     * Creates an instance of this IObject from the data in the
     * specified clipboard and returns it.
     * @param file The file to load the IObject from.
     * @return The resulting IObject
     */
    public IObject loadFromClipboard(File file)
    throws IllegalArgumentException {

        return null;
    }

    /**
     * Creates an instance of this IObject from the template data in the
     * specified file and returns it.
     * @param file The file to load the IObject from.
     * @return The resulting IObject
     */
    public IObject loadFromTemplate(File file)
    throws IllegalArgumentException {

        return null;
    }

    /**
     * This flag is shared by updateConfiguration and loadLocalizedConfiguration to stop them
     * re-entering each other.
     */
    boolean inUpdate = false;

    public void updateConfiguration() {
        // The update is skipped while a rebuild or a localization refresh is running, to stop
        // recursive updates.
        if (inUpdate)
            return;

        // The inUpdate flag also blocks the ConfigNodeChanged callbacks that this rebuild triggers
        // on the room nodes it listens to. It is reset in finally, and that includes the early
        // return when there is no root panel.
        try {
            inUpdate = true;
            IPanel panel = Util.getRoot(parent);
            if (panel == null)
                return;
            CPResourceManager manager = CPResourceManager.getInstance(panel);
            
            ConfigNode planNode = configuration.getChild(CFG_NAME);
            
            if (planNode == null) {
                planNode = new ConfigNode();
                planNode.setName(CFG_NAME);
                configuration.addChild(planNode);
            } else {
                // Levels are read back from the existing floor nodes before the plan node is
                // cleared. This keeps USER_LEVEL values that were set directly in the
                // configuration, such as by MovePageOperation, which would otherwise be lost in
                // the rebuild.
                for (int i = 0; i < floorCount; i++) {
                    ConfigNode floorNode = planNode.getChild("FLOOR" + (i + 1));
                    floors[i].setLevel(floorNode == null ? null : (Number) floorNode.getProperty("USER_LEVEL"));
                } 

                planNode.clearAll();
            }
            
            
            Vector<ConfigNode> dps = new Vector<ConfigNode>();
            for (int i = 0; i < floorCount; i++) {
                ConfigNode floorNode = planNode.getChild("FLOOR" + (i + 1));
                if (floorNode == null) {
                    floorNode = new ConfigNode();
                    planNode.addChild(floorNode);
                    floorNode.setName("FLOOR" + (i + 1));
                } else {
                    floorNode.clearAll();
                }
                
                if (configuration.getName().equals("CP-WELCOME")) {
                    manager.set(panel.getWelcomeScreen(),
                                "CP-WELCOME." + CFG_NAME + "." + floorNode.getName() + ".TITLE",
                                floors[i].getTitle());
                } else if (proxy != null ) {
                    manager.set(proxy, CS_CONFIG_NAME + "." + CFG_NAME + "." + floorNode.getName() + ".TITLE", 
                                floors[i].getTitle());
                }
                
                StringBuffer sb = new StringBuffer( "OUTLINE_PATH" );
                sb.insert( 0, "." );
                sb.insert( 0, floorNode.getName() );
                sb.insert( 0, ".");
                sb.insert( 0, planNode.getName() );
                sb.insert( 0, "." );
                sb.insert( 0, configuration.getName() );

                floorNode.setProperty("OUTLINE_PATH", floors[i].getPath());
                floorNode.setProperty("USER_LEVEL", floors[i].getLevel());

                Vector<IObject> rooms = floors[i].children;
                for (int j = 0; j < rooms.size(); j++) {
                    Room next = (Room) rooms.elementAt(j);
                    ConfigNode roomNode = new ConfigNode();
                    floorNode.addChild(roomNode);
                    Hashtable<String, Object> props = rooms.elementAt(j).getNode().getProperties();
                    
                    for (Enumeration<String> keys = props.keys(); keys.hasMoreElements();) {
                        String key = keys.nextElement();
                        
                        // Only keys already present in the room's node are written. The coordinate
                        // keys are taken again from the room GUI and converted from IPP space back
                        // to CP space for cstype; all other keys are copied as they are.
                        if (key.equals("$X")) {
                            int[] ix = next.getRoomGUI().getX();
                            roomNode.setProperty("$X", Util.getIntArrayAsString(
                                    Room.getCPxArray(cstype, ix)));
                        } else if (key.equals("$Y")) {
                            int[] iy = next.getRoomGUI().getY();
                            roomNode.setProperty("$Y", Util.getIntArrayAsString(
                                Room.getCPyArray(cstype, iy)));
                        } else if (key.equals("$NAME_X")) {
                            int ixn = next.getRoomGUI().getNameX();
                            roomNode.setProperty("$NAME_X", Room.convertIPPxToCPx(cstype, ixn));
                        } else if (key.equals("$NAME_Y")) {
                            int iyn = next.getRoomGUI().getNameY();
                            roomNode.setProperty("$NAME_Y", Room.convertIPPyToCPy(cstype, iyn));
                        } else if (key.equals("$STATES_X")) {
                            int ixs = next.getRoomGUI().getStateX();
                            roomNode.setProperty("$STATES_X", Room.convertIPPxToCPx(cstype, ixs));
                        } else if (key.equals("$STATES_Y")) {
                            int iys = next.getRoomGUI().getStateY();
                            roomNode.setProperty("$STATES_Y", Room.convertIPPyToCPy(cstype, iys));
                         } else {
                            roomNode.setProperty(key, props.get(key));
                        }
                    }

                    // Room nodes are named by their position within the floor, so removing a room
                    // renumbers the ROOM nodes after it. loadLocalizedConfiguration depends on
                    // this position order.
                    roomNode.setName("ROOM" + (j + 1));

                    if (configuration.getName().equals("CP-WELCOME")) {
                        manager.set(panel.getWelcomeScreen(),
                                    "CP-WELCOME." + CFG_NAME + "." + roomNode.getParent().getName() + '.' 
                                    + roomNode.getName() + ".NAME",
                                    (String) props.get("NAME"));
                    } else {
                        manager.set(proxy, CS_CONFIG_NAME + "." + CFG_NAME + "." + roomNode.getParent().getName() + '.' + 
                                roomNode.getName() + ".NAME",
                                (String) props.get("NAME"));
                    }

                    ConfigNode dataPoints = rooms.elementAt(j).getNode().getChild("DATA_POINTS");
   
                    if(dataPoints == null) {
    
                        dataPoints = new ConfigNode();
                        dataPoints.setName("DATA_POINTS");
    
                        rooms.elementAt(j).getNode().addChild(dataPoints);
    
                        // A room without data points gets two empty slots, DP0 and DP1, so it
                        // still takes up two numbers in the plan-level list.
                        for(int k=0; k<2; k++) {

                            ConfigNode dataPoint = new ConfigNode();

                            dataPoint.setName("DP"+k);
    
                            dataPoints.addChild(dataPoint);
                        }
                    }

                    // The position in dps is the global room index that 1206 uses, so entries are
                    // added floor by floor, then room by room.
                    dps.addElement(dataPoints);
                }
            }

            // The plan-level DATA_POINTS node is emptied and rebuilt from the rooms on every call.
            ConfigNode dataPointsNode = planNode.getChild("DATA_POINTS");
            if (dataPointsNode == null) {
                dataPointsNode = new ConfigNode();
                dataPointsNode.setName("DATA_POINTS");
                planNode.addChild(dataPointsNode);

            } else {
                dataPointsNode.clearAll();
            }
            
            for (int j = 0; j < dps.size(); j++) {
                ConfigNode roomsDataPoints = dps.elementAt(j);
                for(int k=0; k< roomsDataPoints.getChildrenCount(); k++) {
                    ConfigNode roomsDataPoint = roomsDataPoints.getChildAt(k);

                    Hashtable<String, Object> props = roomsDataPoint.getProperties();
                    ConfigNode dataPoint = new ConfigNode();

                    int dpIndex = Integer.parseInt(roomsDataPoint.getName().substring(2));
                    // This is the reverse of the numbering in loadConfiguration: room j (counted
                    // floor by floor, then room by room, across the whole plan) writes its slots
                    // as DP(2j) and DP(2j+1). For example the third room's DP1 becomes "DP5". Both
                    // sides must walk the rooms in the same order.
                    dataPoint.setName("DP"+(j*2+(dpIndex%2)));

                    boolean hasAddress = false;

                    if (props != null) {
                        for (Enumeration<String> keys = props.keys(); keys.hasMoreElements();) {
                            String key = keys.nextElement();
                            
                            if(key.startsWith("$ADDR")) {
                                dataPoint.setProperty(key, roomsDataPoint.getProperty(key));
                                hasAddress = true;
                            } 
                            if(key.startsWith("$FLAGS")) {
                                dataPoint.setProperty(key, roomsDataPoint.getProperty(key));
                            } 
                            
                        }
                    }

                    // Only data points with at least one "$ADDR" key are written. A skipped data
                    // point still keeps its number, so the next room's data points keep theirs: if
                    // room 0's DP0 has no address, room 1's DP0 is still written as "DP2".
                    if(hasAddress) {
                        dataPointsNode.addChild(dataPoint);
                    }
                }
            }
            
            // This drops floor nodes left over from a larger floor count. For example, with
            // floorCount 2 it removes FLOOR3 through FLOOR6.
            for (int i = floorCount + 1; i <= 6; i++ ) {
                planNode.remove("FLOOR" + i);
            }
           
        } finally {
            inUpdate = false;
        }
    }

    /**
     * Save the object to a file.
     * @param panel the panel that own this object.
     * @param out the zip stream
     */
    public void save( IPanel panel, ZipOutputStream out ) throws IOException {

        ZipEntry zEntry =null;
        // Welcome screens are written to one fixed entry; other screens are written as multiples
        // keyed by instance ID.
        if (getProxy() instanceof WelcomeScreen9 || getProxy() instanceof WelcomeScreen12) {
            zEntry = new ZipEntry("configuration/always_present/applications/CP-WELCOME/config.xml");
        } else {
            int instanceId = isCrossReference() ? getInstanceID(panel) : this.instanceId;
            zEntry = new ZipEntry("configuration/multiples/CP-CS/" + instanceId + ".xml");
        }

        out.putNextEntry(zEntry);
        // The configuration is rebuilt first so the XML reflects the floors and rooms in memory.
        updateConfiguration();
        ConfigNode.toXML(this.getNode(), out);
        
        out.closeEntry();
        out.flush();
    }

    /**
     * Saves this IObject as a template in the specified file.
     * @param file The file to save the IObject in as a template.
     */
    public void saveAsTemplate(File file) {
    }

    public void saveAsTemplate(File file, boolean editTemplate) {

    }

    /**
     * Saves the specified IObject in the specified clipboard
     * @param out the destination stream
     */
    public void saveInClipboard( ZipOutputStream out ) {
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.core.objects.IObject#setCrossReference(boolean)
     */
    public void setCrossReference(boolean b) {
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.ipp.core.objects.IObject#setCrossReference(IPanel, boolean)
     */
    public void setCrossReference(IPanel panel, boolean b) {
    }

    /**
     *
     * @return a copy of the children of the current floor, or null if there is no current floor
     */
    public Vector<IObject> getCurrentPageChildren() {
        // With no floors, slot 0 is null and null is returned; otherwise a copy is returned so
        // callers cannot change the floor's list.
        Floor floor = floors[currentFloor];
        if ( floor == null )
            return null;
        return new Vector<IObject>( floor.getChildren() );
    }

    public Floor[] getSubPages() {
        // This returns the backing 8-slot array itself; slots at floorCount and above are null.
        return floors;
    }

    /**
     * Sets the name of the current screen. This will cause the
     * IObjectListeners to be fired for the name property.
     * @param name The new name to set
     */
    public void setName(String name)
    {
        // Without a proxy the name is only stored locally; welcome proxies also get it directly.
        if (proxy == null) {
            title = name;
            return;
        } else if (proxy instanceof WelcomeScreen9 || proxy instanceof WelcomeScreen12) {
            title = name;
            proxy.setName(name);
            return;
        }
        // The guard stops re-entry when setting the TITLE descriptor calls back into setName.
        if (inNameSet)
            return;

        inNameSet = true;
        boolean batchStarted = false;
        try {
        copyCount = 0;
            // The title change and its events are grouped as one forward batch.
            DoManager.getInstance().startForwardBatch();
        ((PropertyDescriptor)MetaDataManager.get(CS_CONFIG_NAME+"."+IScreen.Keys.TITLE.getKey())).setValue(proxy == null ? this : proxy, name);
        if (hasAttachedObjectListeners()) {
                final IObjectEvent evt = new IObjectEvent(null, proxy == null ? this : proxy, IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
                if(crossReference) {
                    IObjectEventDispatcher.startEventBatch();
                    batchStarted = true;
                }
                fireIObjectEvent(evt);

        }
        DoManager.getInstance().stopForwardBatch();
        } finally {
            if(batchStarted)
                IObjectEventDispatcher.endEventBatch();
        inNameSet = false;
        }
    }

    /**
     * Switching types is not supported by floor plans.
     * @exception RuntimeException
     *                Always thrown.
     */
    public List<IObject> switchType(IScreen.Types major, CSType minor) throws IllegalStateException, IPPObjectOperationException {
        throw new RuntimeException("This method should never be called");
    }

    public void setProxy(IScreen p) {
        if (p instanceof ScreenProxy)
            proxy = (ScreenProxy) p;
        if(!(p instanceof WelcomeScreen12) && !(p instanceof WelcomeScreen9))
            configuration.setName(CS_CONFIG_NAME);
    }

    @Override
    public ScreenProxy getProxy() {
        return proxy;
    }

    /**
     * Returns a set of property descriptors for this IObject. The
     * property descriptors returned can be used to determine
     * the current value of a property, or as a a property template
     * to set a new value. In addition the property descriptors
     * provide information as to how the user interface should present
     * the property data
     * @return All property descriptors belonging to this element.
     * @see com.zennotec.ipp.core.objects.editor.IPropertyEditor
     * @see com.zennotec.ipp.core.properties.PropertyDescriptor
     */
    public PropertyDescriptorGroup getPropertyDescriptors() {

        return null;
    }

	public int getSelectedSubPage() {
		return currentFloor;
	}
	public String getSavePath() {
		return "multiples";
	}	

//---------------------------------------------------------------------------------
//   Sub pages
//---------------------------------------------------------------------------------

    private Floor internalRemoveSubPage( int index ) {

        if( index < 0 || index >= floorCount )
            throw new IndexOutOfBoundsException( String .valueOf( index ) );

        // remove

        Floor result = floors[index];

        // The removed floor's image is unregistered before the shift, while its index still names
        // that floor's resource key.
        CPResourceManager.unregisterResource(CPResourceManager.ResourceType.IMAGE, 
                                             proxy == null ? getIppInstanceId() : proxy.getIppInstanceId(), 
                                             getImageProperty(index), 
                                             null,
                                             null);
        
        // move down
        for( int i=index; i<floorCount-1; i++ ) {
            floors[i] = floors[i+1];
            swapResourceEntries(i, i+1);
        }

        floors[--floorCount] = null;
        if( currentFloor >= floorCount && floorCount > 0 )
            currentFloor = floorCount - 1;

        // remove children
        Vector<IObject> removedChildren = result.children;
        for(int i=0; i<removedChildren.size(); i++ ) {
            IObject child = removedChildren.elementAt(i);
            children.remove(child);
            // Rooms on the removed floor give up their group addresses.
            // RemoveSubPageOperation.undo assigns them again.
            Util.releaseGroupAddrresses( child );
        }

        // notify listeners
        if( hasAttachedObjectListeners() ) {
            IObjectEvent evt = new IObjectEvent( getParent(), this, IObjectEvent.Type.SUB_PAGE_REMOVE, index );
            fireIObjectChangeEvent( evt );
        }

        updateConfiguration();

        return result;
    }


    private Status internalAddSubPage( String name ) {

        // The maximum number of floors depends on the current type.
        if( floorCount >= type.getMaxSubPageCount() ) {

            return Util.makeStatus( IStatus.ERROR, "Max number of sub pages reached", null );
        }

        // The default name is the localized floor label followed by the 1-based position, for
        // example the third floor gets FLOOR + "3".
        if( name==null )
            name = FLOOR+(floorCount+1);

        floors[floorCount++] = new Floor(name, null, null);

        // notify listeners
        if( hasAttachedObjectListeners() ) {
            IObjectEvent evt = new IObjectEvent( getParent(), proxy == null ? this : proxy, IObjectEvent.Type.SUB_PAGE_ADD, floorCount-1 );
            fireIObjectChangeEvent( evt );
        }
        
        updateConfiguration();

        return Util.OK_STATUS;
    }


    private String internalSetSubPage( String name, int index ) {

        if( index < 0 || index >= floorCount  ) {
            throw new IndexOutOfBoundsException( String .valueOf( index ) );
        }

        String oldName = floors[index].getTitle();
        floors[index].setTitle( name );

        // notify listeners
        if( hasAttachedObjectListeners() ) {
            IObjectEvent evt = new IObjectEvent( getParent(), this, IObjectEvent.Type.SUB_PAGE_REPOSITION, currentFloor, index );
            fireIObjectChangeEvent( evt );
        }

        updateConfiguration();

        return oldName;
    }

    // ----------------------------------------------------------------------------------
//  Implements undoable operations
//  All operations must be executed using the undo manager
//-----------------------------------------------------------------------------------

    private class RemoveSubPageOperation extends AbstractOperation implements IDoManagerOperation {

        private int index;
        private Floor floor;             // subpage
        private FloorPlan screen;
        private List<ResourceEntry> usedResources; // resources being used to draw the screen at the time of action
        private Exception exception = null;

        public RemoveSubPageOperation( String label, int index, FloorPlan screen) {

            super( label );
            addContext( DoManager.getDefaultContext() );
            this.index = index;
            this.screen = screen;
            // The used resources are captured before execute, because removing a floor unregisters
            // and renumbers image entries. undo restores this snapshot.
            usedResources = CPResourceManager.getUsedResources(screen.proxy == null ? screen : screen.proxy); // save copy of used resources
        }

        public IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {
                floor = internalRemoveSubPage(index);
            }

            catch( Exception e ) {
                exception = e;
                Util.log( IStatus.ERROR, "Execute remove floor failed", e );
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus redo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {
                internalRemoveSubPage(index);
            }

            catch( Exception e ) {

                exception = e;
                Util.log( IStatus.ERROR, "Redo remove floor failed", e );
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus undo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try
            {
                // Floors from index upward move up one slot to reopen the gap. The array has 8
                // slots.
                for( int i=floorCount-1; i>=index; i-- ) {
                    floors[i+1] = floors[i];
                }

                floors[index] = floor;
                floorCount++;

                // add children
                children.addAll( floor.getChildren() );
                for (IObject child : floor.children)
                	Util.assignGroupAddrresses( child );
                
                CPResourceManager.setUsedResources(screen.proxy == null ? screen : screen.proxy, usedResources); // restore previously used resources

                // notify listeners
                IObjectEvent evt = new IObjectEvent( getParent(), screen, IObjectEvent.Type.SUB_PAGE_ADD, index );
                fireIObjectChangeEvent( evt );
            }

            catch( Exception e ) {
                exception = e;
                Util.log( IStatus.ERROR, "Undo remove floor failed", e );
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return screen;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }
        
        @Override
        public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append('[').append(screen.getNode().getName()).append("][");
                sb.append(ObjectUtil.getPath(screen, '/')).append("][");
                sb.append("Remove subpage").append("][");
                sb.append("INDEX=" + index).append(']');
                if(exception != null)
                        sb.append("[" + exception +"]");
                return sb.toString();
       }

    }


//-----------------------------------------------------------------------------------

    private class AddSubPageOperation extends AbstractOperation implements IDoManagerOperation {

        private String name;
        private Floor floor;    // new subpage
        private FloorPlan screen;
        private Status res;
        private Exception exception = null;

        public AddSubPageOperation( String label, String name, FloorPlan screen) {

            super( label );
            addContext( DoManager.getDefaultContext() );
            this.name = name;
            this.screen = screen;
        }

        public Status getResult() {
            return res;
        }

        public IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {
                res = internalAddSubPage( name );
                return res;
            }

            catch( Exception e ) {
                exception = e;
                Util.log( IStatus.ERROR, "Execute add floor failed", e );
                return Status.CANCEL_STATUS;
            }
        }

        public IStatus redo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {

                // Redo puts back the same Floor object that undo removed, along with its rooms.
                floors[floorCount++] = floor;

                // add property
                setProperty( "PLAN_TITLE" + (floorCount), name );

                // notify listeners
                if( hasAttachedObjectListeners() ) {
                    IObjectEvent evt = new IObjectEvent( getParent(), screen, IObjectEvent.Type.SUB_PAGE_ADD, floorCount-1 );
                    fireIObjectChangeEvent( evt );
                }
            }

            catch( Exception e ) {
                exception = e;
                Util.log( IStatus.ERROR, "Redo add floor failed", e );
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus undo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {
                floor = internalRemoveSubPage(floorCount-1);
            }

            catch( Exception e ) {
                exception = e;
                Util.log( IStatus.ERROR, "Undo add floor failed", e );
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return screen;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }
        
        @Override
        public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append('[').append(screen.getNode().getName()).append("][");
                sb.append(ObjectUtil.getPath(screen, '/')).append("][");
                sb.append("Add subpage").append("][");
                sb.append("NAME=" + name).append(']');
                if(exception != null)
                        sb.append("[" + exception +"]");
                return sb.toString();
       }


    }

//-----------------------------------------------------------------------------------

    private class SetSubPageOperation extends AbstractOperation implements IDoManagerOperation {

        private String name;
        private String oldName;
        private int index;
        private Status res;
        private FloorPlan screen;
        private Exception exception = null;

        public SetSubPageOperation( String label, String name, int index, FloorPlan screen) {

            super( label );
            addContext( DoManager.getDefaultContext() );
            this.name = name;
            this.index = index;
            this.screen = screen;
        }

        public Status getResult() {
            return res;
        }

        public IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {

                oldName = internalSetSubPage( name, index );

                // Renaming to the same name reports an error and cancels. A null name throws from
                // equals, which the catch below turns into an error result.
                if(name.equals(oldName)) {
                    res = Util.makeStatus( IStatus.ERROR, null, null );
                    return Status.CANCEL_STATUS;
                }

                res = Util.OK_STATUS;
            }

            catch( Exception e ) {
                exception = e;
                Util.log( IStatus.ERROR, "Execute set sub page(floor) failed", e );
                res = Util.makeStatus( IStatus.ERROR, null, null );
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus redo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {
                internalSetSubPage( name, index );
            }

            catch( Exception e ) {
                exception = e;
                Util.log( IStatus.ERROR, "Redo set sub page(floor) failed", e );
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus undo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {
                internalSetSubPage( oldName, index );
            }

            catch( Exception e ) {
                exception = e;
                Util.log( IStatus.ERROR, "Undo set sub page(floor) failed", e );
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return screen;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }
        
        @Override
        public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append('[').append(screen.getNode().getName()).append("][");
                sb.append(ObjectUtil.getPath(screen, '/')).append("][");
                sb.append("Set subpage").append("][");
                sb.append("NAME=" + name + ", INDEX=" + index).append(']');
                if(exception != null)
                        sb.append("[" + exception +"]");
                return sb.toString();
       }


    }


//-----------------------------------------------------------------------------------

    private class SetImagePathOperation extends AbstractOperation implements IDoManagerOperation {

        private String path;
        private String oldPath;
        private int floorNumber;
        private Status res;
        private IScreen screen;

        public SetImagePathOperation( String label, String path, IScreen screen) {

            super( label );
            addContext( DoManager.getDefaultContext() );
            this.path = path;
            this.screen = screen;
        }

        public Status getResult() {
            return res;
        }

        public IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            if( floorCount > 0 ) {

                oldPath = floors[currentFloor].getPath();

                // same non-empty path: only notify listeners
                if(path!=null && oldPath!=null && path.equals(oldPath) && path.length()>0){
                   	res= Util.OK_STATUS;
                    IObjectEvent evt = new IObjectEvent(parent, proxy, 
                                                        IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
                    ((AbstractObject)screen).fireIObjectEvent(evt);
                    return Status.CANCEL_STATUS;
                }

                // When the path is empty or unchanged, res stays null, so setImagePath returns
                // null in that case.
                if( (path==null || "".equals(path)) && (oldPath==null || "".equals(oldPath)) ||

                     path!=null && oldPath!=null && path.equals(oldPath) ) {
                    return Status.CANCEL_STATUS;
                }
                floors[currentFloor].setPath(path);
                // The floor that was current at execute is remembered, so undo and redo change
                // that floor even if the selection has moved since.
                floorNumber = currentFloor;

                updateConfiguration();

                //we still need to fire event for resources and image path refresh
                IObjectEvent evt = new IObjectEvent(parent, proxy, 
                                                    IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
                ((AbstractObject)screen).fireIObjectEvent(evt);

                return Status.OK_STATUS;
            }

            else {

               // With no floors there is nothing to set; the result is OK but the operation
               // reports itself as not performed.
               res = Util.OK_STATUS;
               return Status.CANCEL_STATUS;
            }
        }

        public IStatus redo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            floors[floorNumber].setPath(path);
            updateConfiguration();
            
            IObjectEvent evt = new IObjectEvent(parent, proxy, 
                                                IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
            ((AbstractObject)proxy.realObject).fireIObjectEvent(evt);
            return Status.OK_STATUS;
        }

        public IStatus undo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            floors[floorNumber].setPath(oldPath);
            updateConfiguration();
            
            IObjectEvent evt = new IObjectEvent(parent, proxy, 
                                                IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE, -1);
            ((AbstractObject)proxy.realObject).fireIObjectEvent(evt);
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return null;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }
        
        @Override
        public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append('[').append(screen.getNode().getName()).append("][");
                sb.append(ObjectUtil.getPath(screen, '/')).append("][");
                sb.append("Set image path").append("][");
                sb.append("PATH=" + path).append(']');
                return sb.toString();
       }
    }


//-----------------------------------------------------------------------------------

    private class MovePageOperation extends AbstractOperation implements IDoManagerOperation {

        private int currentIndex;
        private int newIndex;
        private IObject screen;

        public MovePageOperation( String label, int currentIndex, int newIndex, IObject screen) {

            super( label );
            addContext( DoManager.getDefaultContext() );
            this.currentIndex = currentIndex;
            this.newIndex = newIndex;
            this.screen = screen;
        }

        public IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            // The floors are swapped, their USER_LEVEL values are written straight into the two
            // floor nodes, and their image resource keys are swapped. This keeps the image keys
            // indexed to the positions.
            Floor tmp = floors[currentIndex];
            floors[currentIndex] = floors[newIndex];
            floors[newIndex] = tmp;
            
	        // Swap levels
	        configuration.getChild(CFG_NAME).getChild("FLOOR" + (currentIndex + 1)).setProperty("USER_LEVEL", floors[currentIndex].getLevel());
	        configuration.getChild(CFG_NAME).getChild("FLOOR" + (newIndex + 1)).setProperty("USER_LEVEL", floors[newIndex].getLevel());
	
	        // Swap image resource entries.
	        swapResourceEntries(currentIndex, newIndex);
            
            // The selection follows the page that was selected. For example, with currentFloor 1,
            // moving 1 to 2 selects 2, and moving 0 to 1 selects 0.
            if (currentIndex == currentFloor) {
            	currentFloor = newIndex;
            } else if (currentFloor == newIndex) {
            	currentFloor = currentIndex;
            }

            updateConfiguration();
            if (hasAttachedObjectListeners() ) {
                IObjectEvent evt = new IObjectEvent( getParent(), FloorPlan.this, IObjectEvent.Type.SUB_PAGE_REPOSITION, currentIndex, newIndex );
                fireIObjectChangeEvent( evt );
            }

            return Status.OK_STATUS;
        }

        public IStatus redo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            execute(monitor, info);
            return Status.OK_STATUS;
        }

        public IStatus undo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {
            // A swap is its own inverse, so undo runs execute with the indices exchanged and then
            // restores the fields, which leaves redo able to repeat the original move.
            int tmp = currentIndex;
            currentIndex = newIndex;
            newIndex = tmp;
            execute(monitor, info);
            newIndex = currentIndex;
            currentIndex = tmp;

            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return null;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }
        
        @Override
        public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append('[').append(screen.getNode()).append("][");
                sb.append(ObjectUtil.getPath(screen, '/')).append("][");
                sb.append("Move page").append("][");
                sb.append("CURRENT_INDEX=" + currentIndex + ", NEW_INDEX=" + newIndex).append(']');
                return sb.toString();
       }
    }



// image file handling
//------------------------------------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see com.zennotec.cp.sys.config.ConfigNodeListener#ConfigNodeChanged(com.zennotec.cp.sys.config.ConfigNode)
     */
    public void ConfigNodeChanged(ConfigNode node) {
        // inUpdate is used to stop recursive updates in loadLocalizedConfiguration and updateConfiguration
        updateConfiguration();
    }
    
        

    protected String getImageProperty(int floorIndex)
    {
        final StringBuilder prop = new StringBuilder();
        // The key uses the configuration name as its prefix. For example, floorIndex 0 on a
        // welcome screen gives "CP-WELCOME.PLAN.FLOOR1.OUTLINE_PATH".
        prop.append(configuration.getName()).append(".").
                append(CFG_NAME).append(".").
                append("FLOOR").append(floorIndex + 1).
                append(".").
                append("OUTLINE_PATH");
        return prop.toString();
    }

    /**
     * Swaps image resource entries between two pages.
     */
    private void swapResourceEntries(int oldPageId, int newPageId) {
        List<ResourceEntry> usedResources = CPResourceManager.getUsedResources(proxy == null ? this : proxy);

        if (usedResources == null)
            return;

        // Swap resource entries.
        //
        String p1Property = getImageProperty(newPageId);
        String p2Property = getImageProperty(oldPageId);

        ResourceEntry p1Resource = null;
        ResourceEntry p2Resource = null;
        
        // Locate the ones we want to swap.
        for (ResourceEntry re : usedResources) {
            // The entries whose property keys match the two floors' image keys are located and
            // have their keys exchanged. A floor without an image entry just gives its key to the
            // other floor's entry.
            if (p1Property.equals(re.property)) {
                p1Resource = re;
            } else if (p2Property.equals(re.property)) {
                p2Resource = re;
            } else {
                // Not a swap target. We keep it, but don't loop around (saving some cycles).
            	if (p1Resource != null && p2Resource != null)
            		break;
            }
        }


        // When neither floor has an image entry, nothing is written back to the resource manager.
        if (p1Resource == null && p2Resource == null)
            return; // Neither of the objects have images.
    	
        if (p1Resource != null)
        	p1Resource.property = p2Property;

        if (p2Resource != null)
        	p2Resource.property = p1Property;

        // Save back into resource manager.
        CPResourceManager.setUsedResources(proxy == null ? this : proxy, usedResources);
    }

    public void resetConfiguration() {
        CPResourceManager.delete( this );

    }
    public class RoomOperation extends AbstractOperation implements IDoManagerOperation  {

        private IObject iObj;
        private boolean isAddOperation;
        private int floor;
        private IPPObjectOperationException exception;

        /**
         * Creates a room operation for manipulating children
         */
        public RoomOperation( IObject iObj, boolean add, int floor ) {

            // The label includes the room's name, so iObj must not be null.
            super((add ? Messages.getString("add.room.operation") : //$NON-NLS-1$
                Messages.getString("remove.room.operation")) + " " + iObj.getName()); //$NON-NLS-1$
            addContext( DoManager.getDefaultContext() );

            this.iObj = iObj;
            this.floor = floor;
            isAddOperation = add;

            // find the floor index from which the room is being removed
            if (!isAddOperation) {
                for(int i=0; i<floorCount; i++) {
                    if (floors[i].children.contains(iObj)) {
                        this.floor = i;
                        break;
                    }
                }
            }
        }

        public IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {
                // Failures are logged, kept for the caller and reported as cancelled.
                if( isAddOperation )
                    add0( iObj, floor );
                else
                    remove0(iObj, floor );
            }

            catch( IPPObjectOperationException e ) {
                exception = e;
                Util.log( IStatus.ERROR, "Failed to execute room operation", e );
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus redo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            return execute(monitor, info);
        }

        public IStatus undo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {

            try {

            if( isAddOperation )
                remove0( iObj, floor );
            else
                add0(iObj, floor );

            }

            catch( IPPObjectOperationException e ) {
                Util.log( IStatus.ERROR, "Failed to execute room operation", e );
            }

            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return iObj;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }
    }

    public int getLastCopyID() {
        return -1;
    }

    public void translationTableReloaded() {
        loadLocalizedConfiguration();
    }

        public void setTemplate(boolean b) {
                /* Empty */
        }

        @Override
        public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {

                List<IPrintData> printableTables = super.getPrintInfo(printChildrenInfo, infoToPrint);
                // The first table from the superclass must be a PrintTableData.
                PrintTableData firstTable = (PrintTableData) printableTables.get(0);

                firstTable.addRow(com.zennotec.ipp.core.Messages.getString("printAll.type"), getSubType());

                firstTable.addRowData(new PrintTableRowData((byte) 1, com.zennotec.ipp.core.Messages.getString("printAll.floors") ));

                // All 8 slots are scanned and empty ones are skipped.
                for (int i = 0; i < floors.length; i++) {
                        Floor floor = floors[i];
                        if (floor != null) {
                                firstTable.addRow(floor.getTitle(), floor.getPath());

                                Vector<IObject> children = floor.getChildren();
                                StringBuffer childrenNames = new StringBuffer();
                                if (children != null) {
                                        for (IObject child : children) {
                                                childrenNames.append(child.getSubType() + ':' + child.getName());
                                                childrenNames.append(", ");  //$NON-NLS-1$
                                        }
                                }

                                firstTable.addRow("   " + com.zennotec.ipp.core.Messages.getString("printAll.children"),
                                                (childrenNames.length() == 0)  ? "<" + com.zennotec.ipp.core.Messages.getString("printAll.no.children") + ">" : childrenNames.toString());
                        }
                }
        
                return printableTables;
        }

        public boolean isPanelCompatible(IPanel panel) {
            // A panel can hold only one floor plan, and the stored panel size must match the
            // panel's type.
            if(ObjectUtil.containsFloorPlan(panel))
                return false;
            
            final Object ptProp = getProperty(IScreen.Keys.P_TYPE.toString());

            if (ptProp != null && ptProp instanceof Integer) {
                
                int size = ((Integer)ptProp).intValue();
                final IPanel.Types type = IPanel.Types.getPanelType(size);
                return type == panel.getPanelType();
            }
            
            return false;
        }
        
        @Override
        public void prepareForPreview(IPanel panel) {
        	super.prepareForPreview(panel);
        	// The configuration is rebuilt after the superclass has prepared the preview, so the
        	// preview reads the current floors.
        	updateConfiguration();
        }
}
