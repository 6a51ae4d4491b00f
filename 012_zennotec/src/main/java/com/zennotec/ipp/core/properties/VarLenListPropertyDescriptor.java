package com.zennotec.ipp.core.properties;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor.DataType;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A list property stored as numbered properties in a config node. The id has the form
 * "node.path.prefix{n}suffix".
 */
public class VarLenListPropertyDescriptor extends PropertyDescriptorImpl {

	/** The Constant CNT_STRING, placeholder for the element index in the property pattern. */
	private static final String CNT_STRING = "{n}";

	/** The Property Descriptor with defined property ID holding the number of list elements. */
	private PropertyDescriptor counterProp;

	/** The ID of the Property holding the number of list elements. */
	private String counterPropName;

	/** Data type of the counter property. */
	private DataType counterPropType;

	/** Minimum permitted counter value. */
	private long minCounterPropVal;

	/** Maximum permitted counter value. */
	private long maxCounterPropVal;

	/** Minimum permitted index. */
	private byte minValue = 0;

	/** Maximum permitted index. */
	private byte maxValue = 127;

	/** Prefix of the property IDs of the list elements. */
	private String prefix;

	/** Suffix of the property IDs of the list elements. */
	private String suffix;

	/** Node path. */
	private String nodePath;

	/** The default value. */
	private List<Object> defaultValue;

	/** The object type. */
	private IObject.Type objectType = null;

	public VarLenListPropertyDescriptor() {
		super.setType(DataType.STRING);
	}

	/**
	 * Sets the Property Descriptor for Counter Property.
	 *
	 * @param pd the new counter prop PropertyDescriptor
	 */
	public void setCounterProp(PropertyDescriptor pd) {
		this.counterProp = pd;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#getCurrentValue(com.zennotec.ipp.core.objects.IObject)
	 */
	@Override
	public Object getCurrentValue(IObject obj) {
		return obj == null ? null : getList(obj);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setId(java.lang.String)
	 */
	@Override
	public void setId(String id) {
		super.setId(id);

		// The id must contain a '.' and "{n}". Example: "a.b.item{n}Name" gives nodePath "a.b",
		// prefix "item" and suffix "Name".
		int mark = id.lastIndexOf(".");
		nodePath = id.substring(0, mark);

		String propPattern = id.substring(mark + 1, id.length());

		mark = propPattern.indexOf(CNT_STRING);
		prefix = (mark == 0 ? "" : propPattern.substring(0, mark));
		suffix = ((mark + CNT_STRING.length()) == id.length() ? "" : propPattern.substring(mark + CNT_STRING.length()));
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#setValue(com.zennotec.ipp.core.objects.IObject, java.lang.Object)
	 */
	@Override
	public void setValue(IObject obj, Object value) {
		//switch to the real object before setting the value
		obj = changeToRealObject(obj);

		DoManager.getInstance().startForwardBatch();
		SetValueOperation operation = new SetValueOperation(Messages.getString("VarLenListPropertyDescriptor.setValueOp"), this, obj, value);
		DoManager.getInstance().execute(operation);
		DoManager.getInstance().stopForwardBatch();
	}

	/* 
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setDefaultValue(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setDefaultValue(Object value) {
		defaultValue = (List<Object>) value;
	}

	/* 
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#getDefaultValue(com.zennotec.ipp.core.objects.IObject)
	 */
	@Override
	public Object getDefaultValue(IObject obj) {
		return defaultValue;
	}

	/*
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setMinValue(java.lang.Object)
	 */
	@Override
	public void setMinValue(Object value) {
		minValue = ((Number) PropertyDescriptorImpl.convertToType(value, DataType.BYTE)).byteValue();

		if (minValue < 0) {
			// Negative bytes are clamped to 0, so element numbering never starts below zero.
			minValue = 0;
		}
	}

	/*
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setMaxValue(java.lang.Object)
	 */
	@Override
	public void setMaxValue(Object value) {
		maxValue = ((Number) PropertyDescriptorImpl.convertToType(value, DataType.BYTE)).byteValue();

		if (maxValue < 0) {
			// A negative maximum resets to 127, the largest byte.
			maxValue = 127;
		}
	}
	
	/*
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#getMinValue(com.zennotec.ipp.core.objects.IObject)
	 */
	@Override
	public Object getMinValue(IObject obj) {
		return minValue;
	}
	
	/*
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#getMaxValue(com.zennotec.ipp.core.objects.IObject)
	 */
	@Override
	public Object getMaxValue(IObject obj) {
		return maxValue;
	}

	/**
	 * Sets the ID of the Property holding the number of list elements.
	 *
	 * @param name the name of the Property of the counter
	 */
	public void setCounterPropName(String name) {
		this.counterPropName = name;
	}

	/**
	 * Sets the data type of the Property holding the number of list elements.
	 *
	 * @param type the data type of the holding proprty
	 */
	public void setCounterPropType(DataType type) {
		this.counterPropType = type;
	}

	/**
	 * Sets the minimum permitted counter value.
	 *
	 * @param value the min allowed value
	 */
	public void setMinCounterPropValue(long value) {
		this.minCounterPropVal = value;
	}

	/**
	 * Sets the maximum permitted counter value.
	 *
	 * @param value the max allowed value
	 */
	public void setMaxCounterPropValue(long value) {
		this.maxCounterPropVal = value;
	}

	/**
	 * Sets the value.
	 *
	 * @param obj the obj
	 * @param value the value
	 */
	private void internalSetValue(IObject obj, List<Object> value) {
		// A null list is written as zero elements.
		int newCount = (value == null ? 0 : value.size());

		ConfigNode node = PropertyDescriptorImpl.findConfigNode(obj, nodePath);

		//first check if the properties are in the localized files
		if (localized && countProps(node) != 0) {
			convertToLocalized(obj, node);
		}

		//find the number of the present properties in the node
		int currentCount = (counterProp == null ? countProps(obj) : ((Byte) counterProp.getCurrentValue(obj)).intValue());

		// Checked only for a named counter, before any surplus elements are deleted. With
		// the bounds never set they stay 0..0, so any non-empty list throws.
		if (counterProp == null && counterPropName != null
				&& (newCount < minCounterPropVal || newCount > maxCounterPropVal)) {
			throw new IndexOutOfBoundsException("New count: " + newCount + " outside list bounds: [" + minCounterPropVal + ';' + maxCounterPropVal + ']');
		}

		//if the new count is less than the current one - delete the surplus properties
		if (newCount < currentCount) {
			// Surplus elements are removed before rewriting. Example: 5 stored and 3 new deletes
			// element indices 3 and 4, offset by minValue.
			deleteProps(obj, newCount, (currentCount - newCount));
		}

		//if still null - the root element is missing -> create the parenting element
		if (node == null && !localized) {
			// Setting and then clearing a throwaway property forces the node path to exist, so the
			// lookup below finds it.
			obj.setProperty(nodePath + "." + "dummy", "");
			obj.setProperty(nodePath + "." + "dummy", null);

			node = PropertyDescriptorImpl.findConfigNode(obj, nodePath);
		}

		//if we have counter Property reference we should use it and increase/decrease the counter value
		if (counterProp != null) {
			// History recording is suspended so the counter change gets no entry of its own. Undo
			// restores it by rerunning this method with the old list.
			DoManager.getInstance().stopAddToHistoryState();
			counterProp.setValue(obj, (byte) newCount);
			DoManager.getInstance().startAddToHistoryState();

		//there is the name of the property that holds the counter
		} else if (counterPropName != null) {
			//setting a value in a sub node
			if (counterPropName.indexOf(".") == -1) {
				node.setProperty(counterPropName, (byte) newCount);

			//setting a value by its full path
			} else {
				//setting of type byte is expected
				obj.setProperty(counterPropName, (byte) newCount);
			}
		}

		StringBuilder sb = new StringBuilder();

		if (localized) {
			sb.append(nodePath);
			sb.append(".");
		}

		sb.append(prefix);

		// The element number is inserted at mark and removed again, so one builder serves every
		// key. Example: minValue 1, "item", "Name" gives item1Name, item2Name.
		int mark = sb.length();
		sb.append(suffix);

		for (int i = 0; i < newCount; i++) {
			String tmp = Integer.toString(minValue + i);
			sb.insert(mark, tmp);
			if (localized) {
				CPResourceManager.getInstance(null).set(obj, sb.toString(), value.get(i).toString());
			} else {
				node.setProperty(sb.toString(), value.get(i).toString());
			}
			sb.delete(mark, mark + tmp.length());
		}
	}

	/**
	 * Gets the list from the properties.
	 *
	 * @param obj the obj
	 *
	 * @return the list
	 */
	private List<Object> getList(IObject obj) {
		ConfigNode node = PropertyDescriptorImpl.findConfigNode(obj, nodePath);

		//first check if the properties are in the localized files
		if (localized && countProps(node) != 0) {
			convertToLocalized(obj, node);
		}

		int count = (counterProp == null ? countProps(obj) : ((Byte) counterProp.getCurrentValue(obj)).intValue());

		// An empty list is reported as null, not as an empty list.
		if (count == 0) {
			return null;
		}

		ArrayList<Object> values = new ArrayList<Object>();

		StringBuilder sb = new StringBuilder();

		if (localized) {
			sb.append(nodePath);
			sb.append(".");
		}

		sb.append(prefix);
		int mark = sb.length();
		sb.append(suffix);

		for (int i = 0; i < count; i++) {
			String tmp = Integer.toString(minValue + i);
			sb.insert(mark, tmp);
			values.add(localized ? CPResourceManager.getInstance(null).get(obj, sb.toString()) : node.getProperty(sb.toString()));
			sb.delete(mark, mark + tmp.length());
		}

		return values;
	}

	/**
	 * Counts the Properties.
	 *
	 * @param obj the obj
	 *
	 * @return the int
	 */
	private int countProps(IObject obj) {
		if (!localized) {
			return countProps(PropertyDescriptorImpl.findConfigNode(obj, nodePath));
		}

		int res = 0;

		obj.getName();
		UTF8Properties props = CPResourceManager.getProperties(obj);

		if (props == null) {
			return res;
		}

		for (Object k : props.keySet()) {
			String key = (String) k;
			int prefIndex = key.indexOf(prefix);

			// Counts every key of the object containing the prefix followed later by the suffix.
			// This is looser than the node count's startsWith/endsWith test.
			if ((prefIndex != -1) && (key.indexOf(suffix, prefIndex + prefix.length()) != -1)) {
				res++;
			}
		}

		return res;
	}

	/**
	 * Counts the Properties.
	 *
	 * @param node the node
	 *
	 * @return the int
	 */
	private int countProps(ConfigNode node) {
		int res = 0;

		if (node == null) {
			return res;
		}

		Hashtable<String, Object> props = node.getProperties();

		if (props == null) {
			return res;
		}

		for (String key : props.keySet()) {
			// The middle part is not checked to be a number. An empty prefix and suffix count
			// every property in the node.
			if (key.startsWith(prefix) && key.endsWith(suffix)) {
				res++;
			}
		}

		return res;
	}

	/**
	 * Deletes the Properties starting from index startPos, n of them. 
	 *
	 * @param obj the obj
	 * @param startPos the start pos
	 * @param number the number
	 */
	private void deleteProps(IObject obj, int startPos, int number) {
		// Does nothing for a null object, or for a non-localized object without a node.
		if (obj == null || (!localized && obj != null && obj.getNode() == null)) {
			return;
		}

		ConfigNode node = PropertyDescriptorImpl.findConfigNode(obj, nodePath);

		Hashtable props = localized ? CPResourceManager.getProperties(obj) : node.getProperties();

		if (props == null) {
			return;
		}

		StringBuilder sb = new StringBuilder();

		if (localized) {
			sb.append(nodePath);
			sb.append(".");
		}

		sb.append(prefix);
		int mark = sb.length();
		sb.append(suffix);

		// Removes elements from the highest index down.
		for (int i = startPos + number - 1; i >= startPos; i--) {
			String tmp = Integer.toString(minValue + i);
			sb.insert(mark, tmp);
			if (localized) {
				CPResourceManager.getInstance(null).set(obj, sb.toString(), null);
			} else {
				node.setProperty(sb.toString(), null);
			}
			sb.delete(mark, mark + tmp.length());
		}
	}

	/**
	 * Converts the properties from the origibnal formatting to localized one.
	 *
	 * @param obj the obj
	 * @param node the node
	 */
	private void convertToLocalized(IObject obj, ConfigNode node) {
		Map<String, String> props = new HashMap<String, String>();

		// Keys are copied first because the node's entries are removed during the loop.
		List<String> nodeKeys = new ArrayList<String>(node.getProperties().keySet());
		for (String key : nodeKeys) {
			if (key.startsWith(prefix) && key.endsWith(suffix)) {
				props.put(key, (String) node.getProperty(key));
				node.remove(key);
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append(nodePath);
		sb.append(".");

		int pos = sb.length();

		for (String key : props.keySet()) {
			sb.append(key);
			CPResourceManager.getInstance(null).set(obj, sb.toString(), props.get(key));
			sb.delete(pos, sb.length());
		}
	}

	/**
	 * Sets the object type.
	 *
	 * @param objectType the new object type
	 */
	public void setObjectType(IObject.Type objectType) {
		this.objectType = objectType;
	}

	/**
	 * Gets the object type.
	 *
	 * @return the object type
	 */
	public IObject.Type getObjectType() {
		return objectType;
	}

	/**
	 * A variable length list Setting operation class.
	 */
	private class SetValueOperation extends AbstractOperation implements IDoManagerOperation {

		/** The changed obj. */
		private IObject obj;

		/** The new value. */
		private List<Object> newValue;

		/** The old value. */
		private List<Object> oldValue;

		/**
		 * Instantiates a new sets the value operation.
		 *
		 * @param label the label
		 * @param pd the pd
		 * @param obj the obj
		 * @param newValue the new value
		 */
		@SuppressWarnings("unchecked")
		public SetValueOperation(String label, VarLenListPropertyDescriptor pd, IObject obj, Object newValue) {
			super(label);

			this.addContext(DoManager.getDefaultContext());

			this.obj = obj;
			this.newValue = (List<Object>) newValue;
			// The old list is read at construction, before execute changes anything, so undo can
			// restore it.
			this.oldValue = (List<Object>) pd.getCurrentValue(obj);
		}

		/* 
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Both null, or equal lists, mean no change, and CANCEL_STATUS is returned. Operator
			// precedence binds the && pair before the ||.
			if (newValue != null && newValue.equals(oldValue) || newValue == oldValue) {
				return Status.CANCEL_STATUS;
			}

			internalSetValue(obj, newValue);
			return Status.OK_STATUS;
		}
		
		/* 
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			internalSetValue(obj, newValue);
			return Status.OK_STATUS;
		}

		/* 
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Undo rewrites the whole old list, counter included.
			internalSetValue(obj, oldValue);
			return Status.OK_STATUS;
		}

		/* 
		 * (non-Javadoc)
		 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
		 */
		public IObject getChangedIObject() {
			return obj;
		}

		/* 
		 * (non-Javadoc)
		 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
		 */
		public List<IObject> getRemovedIObjects() {
			return null;
		}

		/* 
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			sb.append(obj.getNode().getName());
			sb.append("][");
			sb.append(ObjectUtil.getPath(obj, '/'));
			sb.append("][");
			sb.append("VarLenList Set value");
			sb.append("][");
			sb.append("VALUE=" + newValue);
			sb.append(']');
			return sb.toString();
		}
	}
}
