/*
 * Stores, per configurable object, one data point's group addresses, KNX flag override, store flag
 * and value in a child configuration node, and keeps derived composite properties on the object in
 * step with them. Public mutators wrap their work in undoable operations run through DoManager,
 * and each operation calls a private internal method that edits the node returned by getDPNode.
 * Addresses are kept as dense indexed properties "$ADDR0", "$ADDR1", … whose count comes from
 * countAddresses, so inserts and removes shift later entries and fire moved events. valueChanged
 * reacts to descriptors this one listens to, refreshing composite properties or clearing every
 * address when the data point is hidden or its data type changes.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.core.Activator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Settings held here (id, node name, default flags, data type sources) are shared by every object
 * the descriptor describes; state that differs per object lives only in that object's
 * configuration node.
 */
public class DataPointDescriptor implements DependencyHolder, ProxiedObjectsUser {
	/**
	 * Suffix of the IPP property that overrides the data point's visibility
	 */
	private static final String DPVISIBLE = ".visible";
	/**
	 * Name of the subtree node which data point configuration should go into
	 */
	public static final String DATA_POINTS_CFG_NAME = "DATA_POINTS";
	/**
	 * Prefix for Data Point configuration property tree nodes
	 */
	public static final String DP_PREFIX = "DP";
	/**
	 * Prefix for Data points group address property names
	 */
	public static final String PROP_KEY = "$ADDR";
	/**
	 * Name of the property key used to hold the data point's KNX flags
	 */
	public static final String PROP_KNX_FLAGS = "$FLAGS";
	/**
	 * Name of the property key used to hold the data point's store property
	 */
	public static final String PROP_STORE = "$STORE";
	/**
	 * Name of the property key used to hold the data point's feedback address
	 */
	public static final String PROP_FEEDBACK = "$FEEDBACK";
	/**
	 * Prefix used for composite properties for data points
	 */
	public static final String COMPOSITE_DP_PROP_PREFIX = "$DP";
	/**
	 * Suffix used for composite data type properties for data points
	 */
	public static final String DP_PROP_SUFFIX = "_DATATYPE";
	/**
	 * Suffix used for composite value format properties for data points
	 */
	public static final String FORMAT_PROP_SUFFIX = "_VALUE_FORMAT";
	public static final String DEC_PLACES_PROP_SUFFIX = "_DEC_PLACES";
	public static final String VALUE_MIN_PROP_SUFFIX = "_VALUE_MIN";
	public static final String VALUE_MAX_PROP_SUFFIX = "_VALUE_MAX";
	public static final String DISPLAY_MIN_PROP_SUFFIX = "_DISPLAY_MIN";
	public static final String DISPLAY_MAX_PROP_SUFFIX = "_DISPLAY_MAX";
	/**
	 * Key for creating first class property for values of feedback objects
	 */
	public static final String VALUE_PROP = "$VALUE";
	/**
	 * Field to hold the latest KNX flags corresponding to this data point
	 */
	public int knxFlags;
	/**
	 * Only stored and returned through getType and setType in this class.
	 */
	public static enum DataPointType {
		IN, OUT, MIXED
	}
	/**
	 * Each constant is a bit mask OR-ed into an int flag word; T_PRI covers the two low bits 0x03
	 * while the rest are single bits, so C_EN and W_EN together give 0x04 | 0x10 = 0x14.
	 */
	public static enum KnxFlags{
		T_PRI(0x03),
		C_EN(0x04),
		R_EN(0x08),
		W_EN(0x10),
		R_AFT_INIT(0x20),
		T_EN(0x40),
		U_EN(0x80);
		public final int mask;
		
		KnxFlags(int m) {
			mask = m;
		}
	}

	/**
	 * -1 marks "not yet recorded": the first call to setKnxFlags or setKnxFlagsEx copies its
	 * result here and later calls leave it alone.
	 */
	private int knxDefaultFlags = -1;
	/**
	 * When false, both setObjectKnxFlags overloads return at once and getDPNode writes no initial
	 * flags into a new node.
	 */
	private boolean knxFlagsEnabled = true;
	/**
	 * Mask parsed by setAddKnxFlagsEnabled; it is only stored and returned here.
	 */
	private int addKnxFlagsEnabled;
	/**
	 * When true, flags are written into the node even when they equal the descriptor flags, and
	 * writing the same flags again does not throw.
	 */
	private boolean alwaysStoreKnxFlags = false;
	private DataPointType type;
	private String dataPointNameKey;
	/**
	 * Set by setDpNumber to "DP" followed by the number; getDPNode looks up and creates the child
	 * node under this name.
	 */
	private String cfgNodeName;
	/**
	 * Path used to find and create the configuration nodes; composite property names use the part
	 * of it before "DATA_POINTS", so when composite properties are used the id must contain that
	 * text or substring throws StringIndexOutOfBoundsException.
	 */
	private String id;
	private String typeProperty;
	/**
	 * Object property that holds the current EIB sub type byte; non-null only after
	 * setCompositeTypeProperty(true).
	 */
	private String compositeTypeProperty;
	private Type defaultDataType;
	private List<Type> dataTypes;
	private int dpNumber;
	private Dependencies dependencies;
	/**
	 * Maps a parsed condition to a name key; getDataPointNameKey uses the first key, in HashMap
	 * iteration order, whose condition is true.
	 */
	private Map<Expression, String> conditionalNameKeys;
	
	/**
	 * Full object property name for the value format, set by setCompositeFormatProperty; null
	 * disables every format update.
	 */
	private String compositeFormatProperty;
	/**
	 * Each source is registered as a listener in its setter, and updateInternalProps copies its
	 * current value into a composite property named after this data point.
	 */
	private ValueFormatDescriptor formatSource;
	private PropertyDescriptor valueMinSource;
	private PropertyDescriptor valueMaxSource;
	private PropertyDescriptor displayMinSource;
	private PropertyDescriptor displayMaxSource;
	private PropertyDescriptor decPlacesSource;
	/**
	 * When true the data type is taken from the composite type property or from the function of an
	 * added address instead of from the type selector, and isVisible stops requiring a resolved
	 * type.
	 */
	private boolean autoDataType;
	private boolean hideForDisabled;
	private boolean acceptingProxies;

	public DataPointDescriptor() {
		super();
		
	}

	/**
	 * @return the type
	 */
	public DataPointType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(DataPointType type) {
		this.type = type;
	}

	/**
	 * Reads "$STORE" without creating the node; a missing node or a missing property both yield
	 * false.
	 */
	public boolean getStoreProperty(IObject obj) {
		ConfigNode dpNode = getDPNode(obj, false);
		// The false literal is autoboxed to Boolean here so both branches share the Object type.
		Object store = dpNode == null ? false : dpNode.getProperty( PROP_STORE );
		return store == null ? false : (Boolean)store;
	}
	public void setStoreProperty(IObject obj, boolean store) {
		// Only a real change becomes an undo entry, so setting the current value is silent.
		if(store != getStoreProperty(obj)) {
			SetStoreOperation operation = new SetStoreOperation(
		    		Messages.getString("DPD.setStoreOp"), obj, store );
		    DoManager.getInstance().execute(operation);
		}
	}

	public int getKnxFlags() {
		return knxFlags;
	}

	/**
	 * The per-descriptor flags used whenever an object has no override of its own.
	 */
	public void setKnxFlags(int knxFlags) {
		this.knxFlags = knxFlags;
		if(knxDefaultFlags == -1) knxDefaultFlags = knxFlags;
	}

	public int getDefaultKNXFlags() {
		return knxDefaultFlags;
	}
	/**
	 * sets knx flags for the data point
	 * @param knxFlagsExpression pipe separated list of flags names: 
	 * {@link KnxFlags} 
	 */
	public void setKnxFlagsEx(String knxFlagsExpression) {
		// Flag names are split on "|" and trimmed, e.g. "R_EN | T_EN" gives 0x08 | 0x40 = 0x48; an
		// empty string gives 0, and an unknown name makes valueOf throw IllegalArgumentException
		// with knxFlags holding only the bits parsed so far.
		knxFlags = 0;
		StringTokenizer st = new StringTokenizer(knxFlagsExpression,"|");
		while( st.hasMoreTokens() ) {
			String tmp = st.nextToken();
			int n = KnxFlags.valueOf(tmp.trim()).mask;
			knxFlags |= n;
		}
		if(knxDefaultFlags == -1) knxDefaultFlags = knxFlags;
	}
	public void setAlwaysStoreKnxFlags(boolean flag) {
		alwaysStoreKnxFlags = flag;
	}
	
	/**
	 * Returns the object's own flag override from its node, falling back to the descriptor flags
	 * when there is no node or no "$FLAGS" property.
	 */
	public int getObjectKnxFlags(IObject obj) {
		ConfigNode dpNode = getDPNode(obj, false);
		Integer flags = dpNode == null ? Integer.valueOf(getKnxFlags()) : (Integer)dpNode.getProperty( PROP_KNX_FLAGS );
		return flags == null ? getKnxFlags() : flags;
	}
	
	public void setObjectKnxFlags(IObject obj, int knxFlags) {
		if(!knxFlagsEnabled) return;
		
		// Comparing with the effective value means setting an object to the descriptor flags when
		// it has no override creates no operation.
		if(knxFlags != getObjectKnxFlags(obj)) {
			SetObjectKnxFlagsOperation operation = new SetObjectKnxFlagsOperation(
	    		Messages.getString("DPD.setObjKNXFlagsOp"), obj, knxFlags );
	    
			DoManager.getInstance().execute(operation);
		}
	}
	
	/**
	 * The given flags are OR-ed together; calling with none sets the flags to 0.
	 */
	public void setObjectKnxFlags(IObject obj, KnxFlags ... flags) {
		if(!knxFlagsEnabled) return;
		
		int newFlags = 0;
		for(KnxFlags flag : flags)
			newFlags |= flag.mask;
		setObjectKnxFlags(obj, newFlags);
	}

    /**
     * Same parsing as setKnxFlagsEx but into a separate mask, with no default tracking; an unknown
     * name throws IllegalArgumentException.
     */
    public void setAddKnxFlagsEnabled(String knxFlagsExpression) {
        addKnxFlagsEnabled = 0;
        StringTokenizer st = new StringTokenizer(knxFlagsExpression,"|");
        while( st.hasMoreTokens() ) {
            String tmp = st.nextToken();
            int n = KnxFlags.valueOf(tmp.trim()).mask;
            addKnxFlagsEnabled |= n;
        }
    }

    public int getAddKnxFlagsEnabled() {
        return addKnxFlagsEnabled;
    }
	
	
	/**
	 * Picks the first conditional name key whose condition holds for obj, otherwise the plain key.
	 * A key starting with '%' is localized through MetaDataManager, and any text from its first
	 * space on is kept as a suffix: "%dp.name (2)" looks up "%dp.name" and appends " (2)".
	 */
	public String getDataPointNameKey(IObject obj) {
		String res = null;
		String suffix = "";
		if(obj != null && conditionalNameKeys != null) {
			Iterator keys = conditionalNameKeys.keySet().iterator();
			while(keys.hasNext()) {
				Expression e = (Expression)keys.next();
				if(e.booleanValue(obj)) {
					res = conditionalNameKeys.get(e);
					break;
				}
			}
			
		}
			
		if(res == null) res = dataPointNameKey;
		
		if (res != null && res.indexOf('%') == 0) {
			// Extract suffix added denoted by a space char
			int index = res.indexOf(" ");
			// The space cannot be at index 0 because '%' is there, so any found space splits off a
			// suffix.
			if (index > 0) {
				suffix = res.substring(index);
				res = res.substring(0, index);
			}
			
			// When no localization exists the raw key, without its suffix, is kept.
			String localized = MetaDataManager.getLocalizedString(res);
			if (localized != null) {
				res = localized;
			}
		}	
			
		return res + suffix;
	}

	/**
	 * @param dataPointNameKey
	 *            the dataPointNameKey to set
	 */
	public void setDataPointNameKey(String dataPointNameKey) {
		this.dataPointNameKey = dataPointNameKey;
	}

	/**
	 * Dependencies is created on first use; this and setVisibleCondition both add a visibility
	 * condition to it.
	 */
	public void setDependencyExpression(String dependencyExpression) {
		if(dependencies == null)	dependencies = new Dependencies(this);
		dependencies.addVisibilityCondition(dependencyExpression);
	}
	public boolean isEditable(IObject o) {
		return true;
	}

	/**
	 * @param number
	 *            the dpNumber to set
	 */
	public void setDpNumber(int number) {
		// Also derives the node name, e.g. 3 gives "DP3"; composite property names use dpNumber
		// too, so this must run before setCompositeTypeProperty and setCompositeFormatProperty.
		dpNumber = number;
		cfgNodeName = DP_PREFIX + number;
	}

	/**
	 * The address is appended after the existing ones once the operation executes.
	 */
	public void add(IObject o, GroupAddress address) {
		AddOperation operation = new AddOperation(
        		Messages.getString("DPD.addOp"), o,address);

        DoManager.getInstance().execute(operation);		
	}
	public void insert(IObject o, GroupAddress address, int index) {
		InsertOperation operation = new InsertOperation(
        		Messages.getString("DPD.insertOp"), o,address,index);

        DoManager.getInstance().execute(operation);
	}

	/**
	 * RemoveOperation reads the address at index in its constructor, so index must lie within
	 * getAddresses(o) or List.get throws IndexOutOfBoundsException before anything runs.
	 */
	public void remove(IObject o, int index) {
		RemoveOperation operation = new RemoveOperation(
        		Messages.getString("DPD.removeOp"), o, index);

        DoManager.getInstance().execute(operation);
	}

	/**
	 * Same node lookup as getDPNode(o, false); returns null when there is no node or no address at
	 * index.
	 */
	public GroupAddress getValue(IObject o, int index) {
		ConfigNode dpNode = PropertyDescriptorImpl.findConfigNode(o, id);
		if(dpNode == null) return null;
		
		return (GroupAddress) dpNode.getProperty(PROP_KEY + index);
	}

	/**
	 * Builds a new list on each call and assumes addresses are stored densely from "$ADDR0" up to
	 * count - 1.
	 */
	public List<GroupAddress> getAddresses(IObject o) {
		ConfigNode dpNode = getDPNode(o, false);
		List<GroupAddress> res = new LinkedList<GroupAddress>();
		if(dpNode != null) {
			int addressCount = countAddresses(dpNode);
			for(int i = 0; i < addressCount; ++i) {
				res.add((GroupAddress) dpNode.getProperty(PROP_KEY + i ));
			}
		}
		return res;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	public void setVisibleCondition(String visibleCondition) {
		if(dependencies == null)	dependencies = new Dependencies(this);
		dependencies.addVisibilityCondition(visibleCondition);
	}
	/**
	 * Checks in order: an explicit "<id>.visible" object property wins ("true" shows, any other
	 * text hides); a node named "CP-WELCOME" hides; then dependency conditions; and finally a data
	 * point without auto data type also needs a resolved data type.
	 */
	public boolean isVisible(IObject o) {
		if(o.getIppProperty(getId() + DPVISIBLE) != null)
			return o.getIppProperty(getId() + DPVISIBLE).equals("true");
		
		if( o.getNode() != null && "CP-WELCOME".equals( o.getNode().getName() ) ) return false;
			
		boolean res = dependencies == null || dependencies.isVisible(o);
		if( res && !autoDataType ) res = getDataType(o) != null;
		return res;
	}

	/**
	 * Registering the property as a type dependency is what makes valueChanged run its type-change
	 * branch when that property changes.
	 */
	public void setTypeProperty(String propName) {
		typeProperty = propName;
		if(dependencies == null)
			dependencies = new Dependencies(this);
		dependencies.addTypeDependency(typeProperty);
	}

	public String getTypeProperty() {
		return typeProperty;
	}

	/**
	 * @param dataType
	 *            the type to set
	 */
	public void setDefaultDataType(Type dataType) {
		defaultDataType = dataType;
	}

	/**
	 * Resolution order: conditional data types from dependencies; in auto mode the byte stored in
	 * the composite type property; the default type when no list is set; otherwise the type
	 * selector's current sub type matched against the list.
	 */
	public Type getDataType(IObject obj) {

		if (dependencies != null) {
			Type res = dependencies.getDataType(obj);
			if (res != null)
				return res;
		}

		if(autoDataType && compositeTypeProperty != null) {
			// No stored byte yet means any EIB type is accepted.
			Byte compType = (Byte)obj.getProperty(compositeTypeProperty) ;
			Type result = new Type();
            result.setEibType(compType == null ? Type.EIBType.ANY : Type.EIBType.getType(compType));
			return result;
		}
		if (dataTypes == null || dataTypes.size() == 0)
			return defaultDataType;

		// The proxy is unwrapped so the cast below reaches the real DataTypePropertyDescriptor;
		// typeProperty must name such a descriptor or a ClassCastException follows.
		PropertyDescriptor typePropertyDescriptor = (PropertyDescriptor) MetaDataManager.get(typeProperty);
		DataTypePropertyDescriptor tmp = (DataTypePropertyDescriptor) ((typePropertyDescriptor instanceof PropertyDescriptorProxy) ? ((PropertyDescriptorProxy) typePropertyDescriptor).getRealObject() : typePropertyDescriptor);
		Byte value = tmp.getCurrentExtendedType(obj).getEibSubType();
		Type res = null;

		Iterator dataTypeIterator = dataTypes.iterator();
		while (dataTypeIterator.hasNext()) {
			Type t = (Type) dataTypeIterator.next();
			// An exact sub type match is tried first.
			if (t.getEibSubType() == value) {
				res = t;
				break;
			}
		}

		// Fallback: the first listed type whose EIB type mapping contains the sub type, e.g. a
		// mapping of {5, 6} matches a selected sub type 6.
		if (res == null) { // if we don't have a direct hit, maybe we can find a
			// similar one
			dataTypeIterator = dataTypes.iterator();
			while (dataTypeIterator.hasNext()) {
				Type t = (Type) dataTypeIterator.next();
                byte[] map = t.getEibType().getDatatypeMapping();
				boolean found = false;
                for (int i : map) {
					if(i == value.intValue())
						found = true;
				}
				if (found == true) {
					res = t;
					break;
				}
			}
		}
		// Null when nothing matches, which makes isVisible false for data points without auto data
		// type.
		return res;
	}
	
	/**
	 * Builds the name from the id up to "DATA_POINTS", "$DP", the number and "_DATATYPE": id
	 * "abc.DATA_POINTS" with dpNumber 2 gives "abc.$DP2_DATATYPE". setId and setDpNumber must have
	 * run first.
	 */
	public void setCompositeTypeProperty(boolean compositeTypeProp) {
		if( compositeTypeProp ){
			String base = id.substring(0,id.indexOf(DATA_POINTS_CFG_NAME));
			compositeTypeProperty = base + COMPOSITE_DP_PROP_PREFIX + dpNumber + DP_PROP_SUFFIX;
		}else{
			compositeTypeProperty = null;
		}
	}
	
	public String getCompositeTypeProperty(){
		return compositeTypeProperty;
	}

	public void setDataTypes(List<Type> dataTypes) {
		this.dataTypes = dataTypes;
	}
	
	/**
	 * Conditional types are evaluated before anything else in getDataType.
	 */
	public void setConditionalDataTypes(Map<Type, String> m) {
		if(dependencies== null)
			dependencies = new Dependencies(this);
		dependencies.addDataTypeConditions(m);
	}

	public boolean isCreatedCfgNode(IObject obj) {
		return PropertyDescriptorImpl.findConfigNode(obj, id) != null;
	}
	/**
	 * Each condition string is parsed into an Expression once here; a null map leaves any earlier
	 * map in place.
	 */
	public void setConditionalNameKeys( HashMap<String,String> deps ) {
		if( deps != null ){
			conditionalNameKeys = new HashMap<Expression,String>();
			Iterator keys = deps.keySet().iterator();
			while( keys.hasNext() ){
				String s = (String) keys.next();
				Expression e = new Expression( s );
				conditionalNameKeys.put( e, deps.get( s ) );
			}
		}
	}
	
	
	/**
	 * Nothing registers with this descriptor, so it notifies no one.
	 */
	public void addListener(DependencyHolder listener) {}

	/**
	 * First refreshes any composite property fed by source. If source drives visibility and the
	 * data point is now hidden, every address is removed. If source drives the type, the stored
	 * sub type is compared with the newly resolved one and the addresses are kept only when they
	 * match.
	 */
	public void valueChanged(IObject obj, DependencyHolder source) {
		//TODO this should work for data type, add, insert, remove, value, min, max etc. 
		//how to encapsulate an update operation?!
		updateInternalProps(obj, source);
		if(dependencies != null){
			if (dependencies.hasGUIDependency(source)
					&& !isVisible(obj)) {
	
					List<GroupAddress> addresses = getAddresses(obj);
					// An empty list gives -1 so the loop below does not run; each remove is its
					// own undoable operation.
					int count = (addresses != null && addresses.size() != 0) ? addresses.size()
							: -1;
					// Removing from the last index down keeps each pending index valid; starting
					// at 0 would shift the later addresses under it.
					for (int i = count - 1; i >= 0; --i) {
						remove(obj, i);
					}
				
			}else if (dependencies.hasTypeDependency(source)) {
				// Without a composite type property or a stored byte, oldVal stays null and
				// removeNode stays true, so all addresses are cleared.
				Byte oldVal = null;
				if(compositeTypeProperty != null){
					 oldVal = (Byte)obj.getProperty(compositeTypeProperty);
				}
				boolean removeNode = true;
				byte newSubType = -1;
				byte oldSubType = -1;
				if(oldVal != null) {
	                oldSubType = oldVal.byteValue();
	                Type newType = getDataType(obj);
	                if(newType != null && newType.getEibType() != null) {
	                	// A sub type of 0 is replaced by the first entry of the EIB type's mapping
	                	// before comparing with the stored byte.
	                	newSubType = newType.getEibSubType() == 0 ? newType.getEibType().getDatatypeMapping()[0] : newType.getEibSubType();
		                if(newSubType == oldVal.byteValue()) {
		                    removeNode = false;
		                }
	                } else { //no data type selected
	                	// No data type is selected: all addresses are cleared and the method
	                	// returns before the composite type property is recomputed.
	                	List<GroupAddress> addresses = getAddresses(obj);
						int count = (addresses != null && addresses.size() != 0) ? addresses.size()
								: -1;
						for (int i = count - 1; i >= 0; --i) {
							remove(obj, i);
						}
						return;
	                }
	                
	                
	            }
	            // Recomputes the composite type byte from getDataType, since no address is passed.
	            updateCompositeProp(obj, null);
				if(removeNode) {
					List<GroupAddress> addresses = getAddresses(obj);
					int count = (addresses != null && addresses.size() != 0) ? addresses.size()
							: -1;
					for (int i = count - 1; i >= 0; --i) {
						remove(obj, i);
					}
				} else { //check if the format property needs to be updated
					// Switching to UINT8_UNSIGNED copies the format from formatSource, and
					// switching away from it clears the format property.
					if(compositeFormatProperty != null){
						if( newSubType == DataTypePropertyDescriptor.ExtendedEIBType.UINT8_UNSIGNED.getEibSubType()) {
				            obj.setProperty(compositeFormatProperty, formatSource.getCurrentValue(obj));
						} else if(oldSubType == DataTypePropertyDescriptor.ExtendedEIBType.UINT8_UNSIGNED.getEibSubType()) {
					        obj.setProperty(compositeFormatProperty, null);
					    }
					}
				}
			}
		}
	}
	
	
	/**
	 * Name built like the type property but ending in "_VALUE_FORMAT", e.g.
	 * "abc.$DP2_VALUE_FORMAT"; requires id and dpNumber to be set.
	 */
	public void setCompositeFormatProperty(boolean hasCompositeFormat) {
		if( hasCompositeFormat ){
			String base = id.substring(0,id.indexOf(DATA_POINTS_CFG_NAME));
			compositeFormatProperty = base + COMPOSITE_DP_PROP_PREFIX + dpNumber + FORMAT_PROP_SUFFIX;
		}else{
			compositeFormatProperty = null;
		}
		
	}

	/**
	 * The descriptor must be both a ValueFormatDescriptor and a DependencyHolder; registering as a
	 * listener is what makes its changes reach valueChanged.
	 */
	public void setFormatSource(PropertyDescriptor formatPD) {
		formatSource = (ValueFormatDescriptor)formatPD;
		((DependencyHolder)formatPD).addListener(this);
	}

	/**
	 * @return the formatSource
	 */
	
	public ValueFormatDescriptor getFormatSource() {
		return formatSource;
	}

	/**
	 * Each of these setters stores the source and registers this descriptor as its listener, so
	 * later changes reach valueChanged and updateInternalProps.
	 */
	public void setValueMinSource(PropertyDescriptor pd) {
		valueMinSource = pd;
		((DependencyHolder)pd).addListener(this);
	}
	public void setValueMaxSource(PropertyDescriptor pd) {
		valueMaxSource = pd;
		((DependencyHolder)pd).addListener(this);
	}
	public void setDisplayMinSource(PropertyDescriptor pd) {
		displayMinSource = pd;
		((DependencyHolder)pd).addListener(this);
	}
	public void setDisplayMaxSource(PropertyDescriptor pd) {
		displayMaxSource = pd;
		((DependencyHolder)pd).addListener(this);
	}
	public void setDecPlacesSource(PropertyDescriptor pd) {
		decPlacesSource = pd;
		((DependencyHolder)pd).addListener(this);
	}
	
	public void enableKnxFlags(boolean enable) {
		knxFlagsEnabled = enable;
	}

	/**
	 * SetValueOperation captures the old value when it is built, and it cancels when the new value
	 * equals it.
	 */
	public void setValue(IObject obj, Object value) {
		SetValueOperation operation = new SetValueOperation(
        		Messages.getString("DPD.dpSetValueOp"), obj, value);

        DoManager.getInstance().execute(operation);
	}
	
	/**
	 * Reads "$VALUE" without creating the node.
	 */
	public Object getValue(IObject obj) {
 		ConfigNode node = getDPNode(obj, false);
 		return node == null ? null : node.getProperty(VALUE_PROP);
 	}

	/**
	 * @param autoDataType the autoDataType to set
	 */
	public void setAutoDataType(boolean autoDataType) {
		this.autoDataType = autoDataType;
	}

	/**
	 * @return the autoDataType
	 */
	public boolean isAutoDataType() {
		return autoDataType;
	}

	/**
	 * @param hideForDisabled the hideForDisabled to set
	 */
	public void setHideForDisabled(boolean hideForDisabled) {
		this.hideForDisabled = hideForDisabled;
	}

	/**
	 * @return the hideForDisabled
	 */
	public boolean isHideForDisabled() {
		return hideForDisabled;
	}

	
	/**
	 * With create false this is only a lookup and may return null. With create true the container
	 * path and the named child are made as needed, a new child may receive initial flags, and when
	 * no node existed before, every configured source writes its composite property once.
	 */
	public ConfigNode getDPNode(IObject o, boolean create) {
		ConfigNode dpNode = PropertyDescriptorImpl.findConfigNode(o, id);
		if(!create) return dpNode;
		
		// Must be decided before anything is created, since after creation the node always exists.
		boolean toCreate = dpNode == null;
		
		ConfigNode container = AbstractObject.createConfigurationNodes(o, id);
		dpNode = container.getChild(cfgNodeName);
		if(dpNode == null) {
			dpNode = new ConfigNode();
			dpNode.setName(cfgNodeName);
			container.addChild(dpNode);
			if(alwaysStoreKnxFlags && knxFlagsEnabled)
				dpNode.setProperty( PROP_KNX_FLAGS, knxFlags );
			
		}
		if(toCreate) {
			// updateInternalProps does nothing for a null source, so unset sources are passed
			// without checks.
			updateInternalProps(o, formatSource);
			updateInternalProps(o, (DependencyHolder)valueMinSource);
			updateInternalProps(o, (DependencyHolder)valueMaxSource);
			updateInternalProps(o, (DependencyHolder)displayMinSource);
			updateInternalProps(o, (DependencyHolder)displayMaxSource);
			updateInternalProps(o, (DependencyHolder)decPlacesSource);
		}
		
		return dpNode;
	}

	/**
	 * Writes the EIB sub type byte into the composite type property: in auto mode with an address
	 * it is derived from the address function, otherwise from getDataType, and a missing data type
	 * clears the property instead.
	 */
	private void updateCompositeProp(IObject obj, GroupAddress address) {
		if(compositeTypeProperty != null) {
			byte type = 0;
			if( autoDataType && address != null ) {
				String f = address.getFunction();
				int intType = ObjectUtil.getFunctionType(f);
				type = DataTypePropertyDescriptor.convertEibTypeToDataType(intType);
			} else {
				Type dt = getDataType(obj);
				if(dt == null) {
					obj.setProperty(compositeTypeProperty, null);
					return;
				}
				type = dt.getEibSubType();
			}
			
			obj.setProperty(compositeTypeProperty, type );
			
			// In auto mode with no formatSource, a UINT8_UNSIGNED type sets the format from the
			// function's text after its first '.': "5.010" gives "010", parsed as 10, so format 1;
			// 3 gives format 3, and any other number leaves the format untouched. Other types
			// clear the format.
			if(compositeFormatProperty != null) {	
				if(formatSource == null && autoDataType && address != null) {
					if(type == DataTypePropertyDescriptor.ExtendedEIBType.UINT8_UNSIGNED.getEibSubType()) {
						String f = address.getFunction();
						String subFunction = f.trim().substring(f.trim().indexOf('.') + 1);
						// Stays -1 when parsing fails; the failure is logged and no case matches,
						// so nothing is set.
						int subF = -1;
						try {
							subF = Integer.parseInt(subFunction);
						} catch (NumberFormatException nfe) {
							Activator.log(IStatus.ERROR, "Failed to extract function from: " + f, nfe);
						}
						byte toSet = -1;
						switch(subF) {
						case 3:
							toSet = 3;
							break;
						case 4:
						case 10:
							toSet = 1;
							break;
						}
						if(toSet != -1)
							obj.setProperty(compositeFormatProperty, toSet);
						
					} else {
						obj.setProperty(compositeFormatProperty, null);
					}
				}
			}
		}
	}

	/**
	 * Detaches the node from its parent and clears every composite property; internalRemove calls
	 * it only after finding the node.
	 */
	private void removeDPNode(IObject obj) {
		ConfigNode dpNode = PropertyDescriptorImpl.findConfigNode( obj, id );
		dpNode.getParent().remove( dpNode );
		
		//TODO cleanup empty nodes here
		removeInternalProps(obj);
	}
  
    /**
     * Clears only the properties whose source is configured, using the same names that
     * updateInternalProps builds.
     */
    private void removeInternalProps(IObject obj) {
		if(compositeTypeProperty != null)
			obj.setProperty(compositeTypeProperty, null);
		if(compositeFormatProperty != null)
			obj.setProperty(compositeFormatProperty, null);
		
		final String base = id.substring(0,id.indexOf(DATA_POINTS_CFG_NAME));
		
		if(decPlacesSource != null)
			obj.setProperty(base + COMPOSITE_DP_PROP_PREFIX + dpNumber + DEC_PLACES_PROP_SUFFIX, null);
		if(valueMinSource != null)
			obj.setProperty(base + COMPOSITE_DP_PROP_PREFIX + dpNumber + VALUE_MIN_PROP_SUFFIX, null);
		if(valueMaxSource != null)
			obj.setProperty(base + COMPOSITE_DP_PROP_PREFIX + dpNumber + VALUE_MAX_PROP_SUFFIX, null);
		if(displayMinSource != null)
			obj.setProperty(base + COMPOSITE_DP_PROP_PREFIX + dpNumber + DISPLAY_MIN_PROP_SUFFIX, null);
		if(displayMaxSource != null)
			obj.setProperty(base + COMPOSITE_DP_PROP_PREFIX + dpNumber + DISPLAY_MAX_PROP_SUFFIX, null);
		
	}

    /**
     * Wrapping a single event in a start/end pair delivers it on its own.
     */
    private void fireMetaDataEvent(IObject obj, GroupAddress address, int index, MetaDataEvent.Type type ) {
        MetaDataEvent evt = new MetaDataEvent( this, obj, address, index, type );
        
        MetaDataManager.startPropertyUpdate( evt );
        MetaDataManager.endPropertyUpdate();
    }

	/**
	 * Appends at the current count: with two addresses the new one goes to "$ADDR2" and the added
	 * event carries index 2. The composite type is then derived from this address before the
	 * address is assigned.
	 */
	private void internalAdd(IObject o, GroupAddress address) {
		ConfigNode dpNode = getDPNode(o, true);
		int addressCount = countAddresses(dpNode);
		dpNode.setProperty( PROP_KEY + addressCount, address);
		
		updateCompositeProp( o, address );
		
        processGAAction( address, o, GAAction.ASSIGN );
		
		fireMetaDataEvent(o, address, addressCount, MetaDataEvent.Type.GA_ADDED_EVENT);
	}
    /**
     * An index past the end appends at the count; otherwise entries from the last down to index
     * move up one, each firing a moved event, before the new address takes the slot. With three
     * addresses and index 1: "$ADDR2" to "$ADDR3", "$ADDR1" to "$ADDR2", then the new one goes
     * into "$ADDR1".
     */
    private void internalInsert( IObject o, GroupAddress address, int index ) {
        ConfigNode dpNode = getDPNode(o, true);
        int addressCount = countAddresses(dpNode);
        
        if( addressCount < index ) {
            dpNode.setProperty( PROP_KEY + addressCount, address);
        } else {
            // Copying from the top down means no entry is overwritten before it has been moved.
            for( int i = addressCount -1; i >= index; --i ) {
                GroupAddress val = (GroupAddress) dpNode.getProperty( PROP_KEY + i );
                dpNode.setProperty( PROP_KEY + (i + 1), val );
                fireMetaDataEvent( o, val, (i+1), MetaDataEvent.Type.GA_MOVED_EVENT );
            }
            dpNode.setProperty( PROP_KEY + index, address);
        }
        
        updateCompositeProp( o, address );
        
        processGAAction( address, o, GAAction.ASSIGN );
        
        // The added event reports the slot where the address was actually stored.
        fireMetaDataEvent(o, address, addressCount < index ? addressCount : index, MetaDataEvent.Type.GA_ADDED_EVENT);
    }
    /**
     * Maps source to a target property and a bound check: 1 compares the value with the source's
     * maximum, 2 with its minimum, 0 copies as is. A value equal to that bound, or any value from
     * a hidden or non-editable source, is stored as null.
     */
    private void updateInternalProps(IObject obj, DependencyHolder source){
		//NOTE for now we only handle
		//formatSource, valueMin, valueMax, displayMin, displayMax, decPlaces
		
		String propertyToSet = null;
		int propType = 0;
		if(source == formatSource && source !=null && compositeFormatProperty != null) {
			propertyToSet = compositeFormatProperty;
		} else if(source == valueMinSource && valueMinSource != null) {
			propertyToSet = VALUE_MIN_PROP_SUFFIX;
			propType = 2;
		} else if(source == valueMaxSource && valueMaxSource != null) {
			propertyToSet = VALUE_MAX_PROP_SUFFIX;
			propType = 1;
		} else if(source == displayMinSource && displayMinSource != null) {
			propertyToSet = DISPLAY_MIN_PROP_SUFFIX;
			propType = 2;
		} else if(source == displayMaxSource && displayMaxSource != null) {
			propertyToSet = DISPLAY_MAX_PROP_SUFFIX;
			propType = 1;
		} else if(source == decPlacesSource && decPlacesSource != null) {
			propertyToSet = DEC_PLACES_PROP_SUFFIX;
		}
		
		if(propertyToSet != null) {
			// The format property already holds a full name; the other targets are only suffixes,
			// so valueMinSource with base "abc." and dpNumber 2 writes "abc.$DP2_VALUE_MIN".
			if(propertyToSet != compositeFormatProperty) { // since this one copies format from parent value
				final String base = id.substring(0,id.indexOf(DATA_POINTS_CFG_NAME));
				propertyToSet = base + COMPOSITE_DP_PROP_PREFIX + dpNumber + propertyToSet;
			}
			Object value = ((PropertyDescriptor)source).getCurrentValue(obj);
			// Sources of STRING type skip the bound check.
			if(propType != 0 && ((PropertyDescriptor)source).getType(obj) != PropertyDescriptor.DataType.STRING) {//min/max properties
				Number num = null;
				if(value instanceof String) {
					// String values are parsed as Byte, so they must lie in -128..127 or
					// NumberFormatException is thrown.
					num = Byte.valueOf((String) value);
				} else {
					num = (Number) value;
				}

				switch(propType) {
				case 1 :
					if(((PropertyDescriptor)source).getMaxValue(obj).equals(num))
					value = null;
					break;
				case 2 :
					if(((PropertyDescriptor)source).getMinValue(obj).equals(num))
					value = null;
				}
				
			}
			// Only a visible and editable source passes its value; otherwise the property is
			// cleared.
			obj.setProperty(propertyToSet, source.isVisible(obj) && source.isEditable(obj) ? value : null);
		}
		
	}

	/**
	 * Does nothing without a node or when index is not below the count. Otherwise the slot is
	 * cleared, later entries move down one with moved events, the node is dropped once empty
	 * unless it holds a flag override differing from the descriptor flags, the address is
	 * unassigned, and the removed event carries the count before removal.
	 */
	private void internalRemove(IObject o, int index) {
		Integer result = null;
		ConfigNode dpNode = getDPNode(o, false);
		if(dpNode != null) {
			int addressCount = countAddresses(dpNode);
			if(index >= addressCount) return;
			if(addressCount == 0) {
				result = (Integer)dpNode.getProperty( PROP_KNX_FLAGS ); 
			} else {
				GroupAddress removed = (GroupAddress)dpNode.getProperty( PROP_KEY + index );
				dpNode.setProperty(PROP_KEY + index, null);
				// With three addresses and index 0: "$ADDR1" goes to "$ADDR0" and "$ADDR2" goes to
				// "$ADDR1", each source slot being cleared after the copy.
				for(int i = index + 1; i < addressCount; ++i) {
					GroupAddress val = (GroupAddress) dpNode.getProperty( PROP_KEY + i );
					dpNode.setProperty( PROP_KEY + (i - 1), val );
					dpNode.setProperty( PROP_KEY + i, null );
					fireMetaDataEvent(o, val, (i-1), MetaDataEvent.Type.GA_MOVED_EVENT);
				}
				if(countAddresses(dpNode) == 0) {
					result = (Integer)dpNode.getProperty( PROP_KNX_FLAGS ); 
					if(result == null || result.intValue() == knxFlags) removeDPNode(o);
				}
				if(removed != null)
					processGAAction( removed, o, GAAction.UNASSIGN );
				fireMetaDataEvent(o, removed, addressCount, MetaDataEvent.Type.GA_REMOVED_EVENT);
			}
		}
		
	}

	/**
	 * Creates the node if needed. Writing the same override again throws IllegalArgumentException,
	 * which execute turns into a cancelled operation. Flags equal to the descriptor flags are
	 * stored as null unless alwaysStoreKnxFlags is set. Returns the previous effective flags,
	 * falling back to the descriptor flags, so undo can restore them.
	 */
	private int internalSetObjectKnxFlags(IObject obj, int knxFlags) {
		ConfigNode dpNode = getDPNode(obj, true);
		Integer result = (Integer)dpNode.getProperty( PROP_KNX_FLAGS ); //TODO this should be a min operation for composites
		if(result != null && result.intValue() == knxFlags && !alwaysStoreKnxFlags) {
		    throw new IllegalArgumentException(Messages.getString("DPD.sameFlagsError")); //$NON-NLS-1$
		}
		dpNode.setProperty( PROP_KNX_FLAGS, 
		        knxFlags == this.knxFlags && !alwaysStoreKnxFlags ? null : Integer.valueOf( knxFlags ) );
		return result == null ? this.knxFlags : result.intValue();
		
	}

	/**
	 * Creates the node if needed; false is stored as null. Writing an explicitly stored value
	 * again throws IllegalArgumentException. Returns the previous value, false when none was
	 * stored.
	 */
	private boolean internalSetStoreProperty(IObject obj, boolean store) {
		ConfigNode dpNode = getDPNode(obj, true);
		Boolean result = (Boolean)dpNode.getProperty( PROP_STORE ); 
		if(result != null && result.booleanValue() == store ) {
		    throw new IllegalArgumentException(Messages.getString("DPD.sameStoreError")); //$NON-NLS-1$
		}
		dpNode.setProperty( PROP_STORE, !store ? null : Boolean.valueOf( store ) );
		return result == null ? false : result.booleanValue();
	}
	
	/**
	 * Creates the node if needed; a null value is written as is.
	 */
	private void internalSetValue(IObject obj, Object value) {
	    
		ConfigNode dpNode = getDPNode(obj, true);
		dpNode.setProperty( VALUE_PROP, value);
	}
	
	/**
	 * Counts every property key starting with "$ADDR"; a null container or null property map
	 * counts as 0.
	 */
	private int countAddresses(ConfigNode container) {
		int result = 0;
		if(container == null) return result;
		
		Map<String, Object> props = container.getProperties();
		if(props != null) {
			for(String key : props.keySet()) {
				if(key.startsWith(PROP_KEY)) 
					result++;
			}
		}
		return result;
	}
	
	
	private static enum GAAction {
	    ASSIGN,
	    UNASSIGN
	}
	
    
    /**
     * An object that is a cross reference makes the action apply to every cross reference of its
     * type that has a parent; when that parent is itself a cross reference, the action runs once
     * for each parent-level cross reference that has a parent. An object whose parent is a cross
     * reference gets the action itself once per such cross reference. Any other object gets it
     * directly.
     */
    private void processGAAction( GroupAddress address, IObject o, GAAction action ) {
        
        //check for to see whether the group address is linked with a data point of cross reference object or not
        if(o.isCrossReference()) { // if the object passed is cross reference object, then add the ga to all the children of the instance associated
               
                Project activeProject = Project.getActiveProject();
                
                //get the list of all the cross references based on the cross reference passed.
                List<IObject> crossReferences = activeProject.getAllCrossReferencesByType(o);
              
                if(crossReferences != null && !crossReferences.isEmpty()) {
                        
                        //loop thru the list of cross references and add the gas
                        for(IObject crossRef : crossReferences) {
                                
                                if(crossRef.getParent() == null) {
                                        // objects without a parent are skipped
                                } else if(crossRef.getParent().isCrossReference()) { // if the parent is again a cross reference then loop through the parents and add children of all the cross references based on the type
                                        
                                        List<IObject> parentCrossReferences = activeProject.getAllCrossReferencesByType(crossRef.getParent());
                                        if(parentCrossReferences != null && !parentCrossReferences.isEmpty()) {
                                                for(IObject parentCrossRef : parentCrossReferences) {
                                                        
                                                        if(parentCrossRef.getParent() == null) {
                                                                // objects without a parent are skipped
                                                        } else {
                                                                switch(action) {
                                                                
                                                                case ASSIGN:
                                                                        address.assignTo(crossRef,ObjectUtil.getParentPanel(crossRef));
                                                                        break;
                                                                case UNASSIGN:
                                                                        address.unassignFrom(crossRef);
                                                                        break;
                                                                
                                                                }
                                                        
                                                        }
                                                }
                                        }
                                } else {
                                        
                                        switch(action) {
                                        
                                        case ASSIGN:
                                                address.assignTo(crossRef,ObjectUtil.getParentPanel(crossRef));
                                                break;
                                        case UNASSIGN:
                                                address.unassignFrom(crossRef);
                                                break;
                                        
                                        }
                                        
                                }
                        }
                            
                } 
        } else if(!o.isCrossReference() && (o.getParent() != null) && o.getParent().isCrossReference()) { // if the parent is cross reference, then get all the children and add the gas.
               
                Project activeProject = Project.getActiveProject();
                List<IObject> crossReferences = activeProject.getAllCrossReferencesByType(o.getParent());
                if(crossReferences != null && !crossReferences.isEmpty()) {
                        
                        for(IObject crossRef : crossReferences) {
                                
                                if(crossRef.getParent() == null) {
                                        // objects without a parent are skipped
                                } else {
                                        switch(action) {
                                        
                                        case ASSIGN:
                                                address.assignTo(o,ObjectUtil.getParentPanel(o));
                                                break;
                                        case UNASSIGN:
                                                address.unassignFrom(o);
                                                break;
                                        
                                        }
                                }
                        }
                }
                
        } else { // here asssume that the object is normal object and not cross reference object
                switch(action) {
                
                case ASSIGN:
                    address.assignTo(o,ObjectUtil.getParentPanel(o));
                        break;
                case UNASSIGN:
                    address.unassignFrom(o);
                        break;
                
                }
        }
        
    }
    
    
	/**
	 * execute records the count before adding, which is the slot the address lands in, so undo
	 * removes exactly that slot; redo appends again through internalAdd. Any exception is logged
	 * and reported as CANCEL_STATUS.
	 */
	private class AddOperation extends AbstractOperation implements IDoManagerOperation {
        
		private IObject o;
        private GroupAddress address;
        private int index;
        
        private Exception exception = null;

        public AddOperation( String label, IObject o, GroupAddress address ){
        	super(label);
            addContext( DoManager.getDefaultContext() );
            this.o = o;
            this.address = address;
        }
    
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // Creates the node before counting; internalAdd then finds it already there.
            ConfigNode dpNode = getDPNode(o, true);
            index = countAddresses(dpNode);
            try {
                internalAdd( o, address );
            }catch(Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to add address to data point", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                internalAdd( o, address );
            }catch (Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to add address to data point", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            
            try {
            	internalRemove(o, index);
            }catch (Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to add address to data point", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return o;
        }

        /**
         * These operations delete no objects, so every variant returns null here.
         */
        public List<IObject> getRemovedIObjects() {
            return null;
        }

        /**
         * Builds bracketed log text with the node name, object path, action and address, plus the
         * exception when one was caught.
         */
        public String toString() {
        	StringBuffer sb = new StringBuffer();
		    sb.append( '[' ).append(o.getNode().getName()).append(']' );
		    sb.append( '[' ).append(ObjectUtil.getPath(o,'/')).append(']' );
		    sb.append( '[' ).append("Add address to data point").append(']' );
		    sb.append( '[' ).append("ADDRESS=" + address.getAddressAsString()).append(']');

			if(exception != null) {
				sb.append("[" + exception + "]" );
			}
			return sb.toString();
        }
    }
    
    /**
     * execute clamps the index to the current count, a missing node counting 0, so the stored
     * index is the real slot used by redo and undo.
     */
    private class InsertOperation extends AbstractOperation implements IDoManagerOperation  {
		private IObject o;
        private GroupAddress address;
        private int index;
        private Exception exception = null;

        public InsertOperation( String label, IObject o, GroupAddress address, int index ){
        	super(label);
            addContext( DoManager.getDefaultContext() );
            this.o = o;
            this.address = address;
            this.index = index;
        }
    
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            index = Math.min(index, countAddresses(getDPNode(o, false)));
            try {
            	internalInsert(o,address, index);
            }catch(Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to insert address to data point", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
            	internalInsert(o,address, index);
            }catch (Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to insert address to data point", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            
            try {
            	internalRemove(o, index);
            }catch (Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to insert address to data point", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return o;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }

        public String toString() {
        	StringBuffer sb = new StringBuffer();
		    sb.append( '[' ).append(o.getNode().getName()).append(']' );
		    sb.append( '[' ).append(ObjectUtil.getPath(o,'/')).append(']' );
		    sb.append( '[' ).append("Insert address to data point").append(']' );
		    sb.append( '[' ).append("ADDRESS=" + address.getAddressAsString()).append(']');

			if(exception != null) {
				sb.append("[" + exception + "]" );
			}
			return sb.toString();
        }
    }
    
    /**
     * The constructor captures the address at index for undo. execute saves "$VALUE" first because
     * removing the last address can drop the node along with its value; undo reinserts at the same
     * index and then writes that value back.
     */
    private class RemoveOperation extends AbstractOperation implements IDoManagerOperation {
		private IObject o;
        private int index;
        private GroupAddress address;
        private Object value;
        private Exception exception = null;

        public RemoveOperation( String label, IObject o, int index ){
        	super(label);
            addContext( DoManager.getDefaultContext() );
            this.o = o;
            this.index = index;
            this.address = getAddresses(o).get( index );
        }
    
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
            	ConfigNode node = getDPNode(o, false);
            	value = node.getProperty(VALUE_PROP);//this could be null but internalSetValue handles that
            	internalRemove(o,index);
            }catch(Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to remove address from data point", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
               	internalRemove(o,index);
            } catch (Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to remove address from data point", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            
            try {
            	internalInsert(o, address, index);
            	internalSetValue(o, value);
             }catch (Exception e) {
            	 exception = e;
            	 Activator.log(IStatus.ERROR, "Failed to remove address from data point", e); //$NON-NLS-1$
                 return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return o;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }

        public String toString() {
        	StringBuffer sb = new StringBuffer();
		    sb.append( '[' ).append(o.getNode().getName()).append(']' );
		    sb.append( '[' ).append(ObjectUtil.getPath(o,'/')).append(']' );
		    sb.append( '[' ).append("Remove address from data point").append(']' );
		    sb.append( '[' ).append("ADDRESS=" + address.getAddressAsString()).append(']');

			if(exception != null) {
				sb.append("[" + exception + "]" );
			}
			return sb.toString();
        }
    }
   
    /**
     * execute keeps the previous effective flags for undo; a same-flags IllegalArgumentException
     * cancels without logging, while other failures are logged. undo writes the old flags back,
     * which become a null override when they equal the descriptor flags.
     */
    private class SetObjectKnxFlagsOperation extends AbstractOperation  implements IDoManagerOperation {
		private IObject obj;
        private int knxFlags;
        private int oldKnxFlags;
        private Exception exception = null;

        public SetObjectKnxFlagsOperation( String label, IObject obj, int knxFlags ){
        	super(label);
            addContext( DoManager.getDefaultContext() );
            this.obj = obj;
            this.knxFlags = knxFlags;
        }
    
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
            	oldKnxFlags = internalSetObjectKnxFlags(obj,knxFlags);
            } catch ( IllegalArgumentException iae ) {
            	return Status.CANCEL_STATUS;
        	} catch(Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to set object knx flags", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
               	internalSetObjectKnxFlags(obj,knxFlags);
            } catch (Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to set object knx flags", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            
            try {
            	internalSetObjectKnxFlags(obj,oldKnxFlags);
            }catch (Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to set object knx flags", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return obj;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }

        public String toString() {
        	StringBuffer sb = new StringBuffer();
		    sb.append( '[' ).append(obj.getNode().getName()).append(']' );
		    sb.append( '[' ).append(ObjectUtil.getPath(obj,'/')).append(']' );
		    sb.append( '[' ).append("Set object knx flags").append(']' );
		    sb.append( '[' ).append("OLD_KNX_FLAGS=" + oldKnxFlags + ", NEW_KNX_FLAGS=" + knxFlags)
		        .append(']');

			if(exception != null) {
				sb.append("[" + exception + "]" );
			}
			return sb.toString();
        }
    }
    
    /**
     * execute keeps the previous store value for undo; a same-value IllegalArgumentException
     * cancels without logging. undo writes it back, false again becoming null.
     */
    private class SetStoreOperation extends AbstractOperation  implements IDoManagerOperation {
		private IObject obj;
        private boolean store;
        private boolean oldStore;
        private Exception exception = null;

        public SetStoreOperation( String label, IObject obj, boolean store ){
        	super(label);
            addContext( DoManager.getDefaultContext() );
            this.obj = obj;
            this.store = store;
        }
    
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
            	oldStore = internalSetStoreProperty(obj,store);
            } catch ( IllegalArgumentException iae ) {
            	return Status.CANCEL_STATUS;
        	} catch(Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to set object store property", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
               	internalSetStoreProperty(obj,store);
            } catch (Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to set object store property", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            
            try {
            	internalSetStoreProperty(obj,oldStore);
            }catch (Exception e) {
            	exception = e;
            	Activator.log(IStatus.ERROR, "Failed to set object store property", e); //$NON-NLS-1$
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return obj;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }

        public String toString() {
        	StringBuffer sb = new StringBuffer();
		    sb.append( '[' ).append(obj.getNode().getName()).append(']' );
		    sb.append( '[' ).append(ObjectUtil.getPath(obj,'/')).append(']' );
		    sb.append( '[' ).append("Set object store property").append(']' );
		    sb.append( '[' ).append("OLD_STORE=" + oldStore + ", NEW_STORE=" + store)
		        .append(']' );

			if(exception != null) {
				sb.append("[" + exception + "]" );
			}
			return sb.toString();
        }
    }
    

    /**
     * The old value is read when the operation is built, not at execute time, and undo restores it
     * even when it is null.
     */
    private class SetValueOperation extends AbstractOperation implements IDoManagerOperation {
        private IObject obj;
        private Object value;
        private Object oldValue;

        SetValueOperation(String label, IObject obj, Object value) {
        	super(label);
        	
        	addContext( DoManager.getDefaultContext() );
            
            this.obj = obj;
            this.value = value;
            
            ConfigNode node = getDPNode(obj, false);
            if(node != null)
            	oldValue = node.getProperty(VALUE_PROP);
        }
        
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // Parsed as (value non-null and equal) or both the same reference, so an unchanged
            // value, including null to null, cancels the operation.
            if(value != null && value.equals(oldValue) || value == oldValue) return Status.CANCEL_STATUS;
            internalSetValue( obj, value );
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            internalSetValue( obj, value );
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            internalSetValue( obj, oldValue );
            return Status.OK_STATUS;
        }
        
        public IObject getChangedIObject() {
            return obj;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }
    }

	public boolean isAcceptingProxies() {
		return acceptingProxies;
	}

	public void setAcceptingProxies(boolean flag) {
		acceptingProxies = flag;
       
	}

	/**
	 * Always false; setIgnoreState below ignores its argument.
	 */
	public boolean isIgnoreState(IObject obj) {
		return false;
	}

	public void setIgnoreState(boolean ignoreState) {
		// No-op
	}
}
