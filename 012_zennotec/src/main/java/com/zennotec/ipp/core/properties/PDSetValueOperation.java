/*
 * Records one property change on an IObject as an undoable operation in the default DoManager
 * context. execute fills in a missing old value from the object and skips unchanged values. It
 * writes the new value either through the resource manager or directly to the object and its
 * aliases, then notifies dependency listeners inside a MetaDataManager update. undo copies the
 * applied value into redoValue before restoring the old one, and redo writes redoValue back, so
 * redo relies on an earlier undo. For CPResourceDescriptor properties, the object's used-resource
 * list is saved and then restored on undo.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.util.CoreUtils;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class PDSetValueOperation extends AbstractOperation implements IDoManagerOperation {
	private IObject obj;
	Object value;
	Object oldValue;
	Object redoValue;
	/**
	 * Used-resource snapshot taken at construction and again on redo; undo puts it back.
	 */
	private List<ResourceEntry> resources;
	private PropertyDescriptorImpl propDescriptor;
	/**
	 * Remembers that the caller gave no old value, because execute later replaces a null oldValue
	 * with the object's current value.
	 */
	private boolean nullOldValue = false;

	public PDSetValueOperation(String label, PropertyDescriptorImpl propDescriptor, IObject obj, Object value,
			Object oldValue) {
		super(label);
		// Joins the default DoManager context so that context's undo history can find this
		// operation.
		this.addContext(DoManager.getDefaultContext());
		this.propDescriptor = propDescriptor;
		this.obj = obj;
		this.value = value;
		this.oldValue = oldValue;
		if (oldValue == null)
			nullOldValue = true;
		if (propDescriptor instanceof CPResourceDescriptor)
			resources = CPResourceManager.getUsedResources(obj);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// A null oldValue is read from the object here, so undo and events know what was really
		// replaced.
		if (oldValue == null)
			oldValue = propDescriptor.getCurrentValue(obj);
		// Without storeAlways, an unchanged value returns CANCEL_STATUS before anything is
		// written; the identity test also covers both values being null.
		if (!propDescriptor.storeAlways && (oldValue == value || (oldValue != null && oldValue.equals(value)))) {
			return Status.CANCEL_STATUS;
		}

		boolean valueSet = false;
		if (propDescriptor.isLocalized()) {
			CPResourceManager locMan = PropertyDescriptorImpl.getResourceManager(obj);
			// A localized value is stored as its string form, or null, and skips the type check
			// and default mapping below.
			locMan.set(obj, propDescriptor, value == null ? null : value.toString());
			valueSet = true;
		}
		if (!valueSet) {
			PropertyDescriptor.DataType type = propDescriptor.getType(obj);
			// Null always passes; BIT also accepts a String or Byte, and BOOLEAN also accepts a
			// Byte.
			if (!type.isCompatibleValue(value))
				throw new IllegalArgumentException(Messages.format("PropertyDescriptorImpl.badValueClass", //$NON-NLS-1$
						new String[] { type + "", value.getClass() + "", propDescriptor.getId(), value + "" })); //$NON-NLS-1$ //$NON-NLS-2$
			if (value != null) {
				if (type == PropertyDescriptor.DataType.BIT)
					value = PropertyDescriptorImpl.convertBitToBoolean(value.toString(), true);
				else if (type == PropertyDescriptor.DataType.BOOLEAN)
					value = PropertyDescriptorImpl.getBooleanFromIndex(value);
			}
			// We should compare again here as the types might differ (for example equals
			// for Bit and Boolean)
			if (!propDescriptor.storeAlways && (oldValue == value || (oldValue != null && oldValue.equals(value)))) {
				return Status.CANCEL_STATUS;
			}
			// A value equal to the default is stored as null unless storeAlways is set: with
			// default 10, setting 10 clears the property.
			Object newValue = value != null && value.equals(propDescriptor.defaultValue) && !propDescriptor.storeAlways
					? null : value;
			obj.setProperty(propDescriptor.id, newValue);
			if (propDescriptor.aliases != null) {
				for (String id : propDescriptor.aliases)
					obj.setProperty(id, newValue);
			}
		}

		// The event carries the converted value rather than newValue, so a value cleared to null
		// is still reported as 10.
		MetaDataEvent evt = new MetaDataEvent(propDescriptor, obj, oldValue, value);
		MetaDataManager.startPropertyUpdate(evt);

		// Notify the listeners
		if (propDescriptor.listeners != null) {
			for (DependencyHolder holder : propDescriptor.listeners) {
				// A failing listener is logged and the remaining listeners still run, so
				// endPropertyUpdate is always reached.
				try {
					holder.valueChanged(obj, propDescriptor);
				} catch (Exception e) {
					Activator.log(IStatus.ERROR, "Error notifying listener: " + holder + " from: " + this, e);
				}
			}
		}
		MetaDataManager.endPropertyUpdate();

		// A reset of a non-null old value that equals the default is not reported as a change
		Object defValue = propDescriptor.getDefaultValue(obj);
		// Example: a BIT with oldValue "0" and default Integer 0 gives "0".equals("0"), so
		// clearing it returns CANCEL_STATUS.
		if (oldValue != null && value == null) {
			if (oldValue.equals(defValue) || (propDescriptor.getType(obj) == PropertyDescriptor.DataType.BIT
					&& oldValue instanceof String && defValue instanceof Number
					&& oldValue.equals(defValue.toString()))) {
				return Status.CANCEL_STATUS;
			}
		}
		return Status.OK_STATUS;
	}// execute

	/**
	 * Writes redoValue as given, without mapping defaults to null. It only brackets an update with
	 * no listener calls.
	 */
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Clear old extended property value
		if ((nullOldValue || value == null || oldValue.getClass() != value.getClass())
				&& propDescriptor.iObjectToExtendedType != null && propDescriptor.iObjectToExtendedType.containsKey(obj))
			propDescriptor.iObjectToExtendedType.remove(obj);

		boolean valueSet = false;
		if (propDescriptor.localized) {
			CPResourceManager locMan = PropertyDescriptorImpl.getResourceManager(obj);
			if (locMan != null) {
				locMan.set(obj, propDescriptor, redoValue == null ? null : redoValue.toString());
				valueSet = true;
			} else {
				// Without a resource manager, a value equal to the default localization value
				// counts as set; any other value falls through to a direct write.
				if (redoValue != null && redoValue.equals(propDescriptor.defaultLocalizationValue))
					valueSet = true;
			}
		}
		if (!valueSet) {
			PropertyDescriptor.DataType type = propDescriptor.getType(obj);
			if (!type.isCompatibleValue(redoValue))
				throw new IllegalArgumentException(Messages.format("PropertyDescriptorImpl.badValueClass", //$NON-NLS-1$
						new String[] { type + "", redoValue.getClass() + "", propDescriptor.id, redoValue + "" })); //$NON-NLS-1$ //$NON-NLS-2$
			if (redoValue != null) {
				if (type == PropertyDescriptor.DataType.BIT)
					redoValue = PropertyDescriptorImpl.convertBitToBoolean(redoValue.toString(), true);
				else if (type == PropertyDescriptor.DataType.BOOLEAN)
					redoValue = PropertyDescriptorImpl.getBooleanFromIndex(redoValue);
			}
			obj.setProperty(propDescriptor.id, redoValue);
			if (propDescriptor.aliases != null) {
				for (String id : propDescriptor.aliases)
					obj.setProperty(id, redoValue);
			}

			// Takes a fresh resource snapshot and registers the value as a string; templates pass
			// a null root.
			if (propDescriptor instanceof CPResourceDescriptor) {
				resources = CPResourceManager.getUsedResources(obj);
				CPResourceManager.registerResource(
						((CPResourceDescriptor) propDescriptor).getResourceType(),
						obj.getIppInstanceId(), propDescriptor.getId(), redoValue + "", 
						obj.isTemplate() ? null : CoreUtils.getRoot(obj));
			}
		}

		MetaDataEvent evt = new MetaDataEvent(propDescriptor, obj, oldValue, redoValue);
		MetaDataManager.startPropertyUpdate(evt);
		MetaDataManager.endPropertyUpdate();

		return Status.OK_STATUS;
	}// redo

	/**
	 * Restores oldValue, mapping a default to null as execute does, and reverses the values in the
	 * event.
	 */
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Clear old extended property value
		if ((nullOldValue || value == null || oldValue.getClass() != value.getClass())
				&& propDescriptor.iObjectToExtendedType != null && propDescriptor.iObjectToExtendedType.containsKey(obj))
			propDescriptor.iObjectToExtendedType.remove(obj);

		// Saves the applied value for a later redo before oldValue is converted below.
		redoValue = value;

		boolean valueSet = false;
		if (propDescriptor.localized) {
			CPResourceManager locMan = PropertyDescriptorImpl.getResourceManager(obj);
			if (locMan != null) {
				locMan.set(obj, propDescriptor, oldValue == null ? null : oldValue.toString());
				valueSet = true;
			} else {
				// As in redo, an old value equal to the default localization value is treated as
				// already in place when no resource manager exists.
				if (oldValue != null && oldValue.equals(propDescriptor.defaultLocalizationValue))
					valueSet = true;
			}
		}
		if (!valueSet) {
			PropertyDescriptor.DataType type = propDescriptor.getType(obj);
			// oldValue is checked against the type fetched now, which may fail if the type depends
			// on state changed since execute.
			if (!type.isCompatibleValue(oldValue))
				throw new IllegalArgumentException(Messages.format("PropertyDescriptorImpl.badValueClass", //$NON-NLS-1$
						new String[] { type + "", oldValue.getClass() + "", propDescriptor.id, oldValue + "" })); //$NON-NLS-1$ //$NON-NLS-2$
			if (oldValue != null) {
				if (type == PropertyDescriptor.DataType.BIT)
					oldValue = PropertyDescriptorImpl.convertBitToBoolean(oldValue.toString(), true);
				else if (type == PropertyDescriptor.DataType.BOOLEAN)
					oldValue = PropertyDescriptorImpl.getBooleanFromIndex(oldValue);
			}
			// check for default value before setting it
			obj.setProperty(propDescriptor.id,
					((propDescriptor.defaultValue != null && propDescriptor.defaultValue.equals(oldValue) && !propDescriptor.storeAlways)
							? null : oldValue));
			if (propDescriptor.aliases != null) {
				for (String id : propDescriptor.aliases)
					obj.setProperty(id,
							((propDescriptor.defaultValue != null && propDescriptor.defaultValue.equals(
									oldValue) && !propDescriptor.storeAlways)
											? null : oldValue));
			}
		}

		// Restores the resource list captured in the constructor or by the last redo.
		if (propDescriptor instanceof CPResourceDescriptor)
			CPResourceManager.setUsedResources(obj, resources);

		// The event runs from the redo value back to the old one, the reverse of execute.
		MetaDataEvent evt = new MetaDataEvent(propDescriptor, obj, redoValue, oldValue);
		MetaDataManager.startPropertyUpdate(evt);
		MetaDataManager.endPropertyUpdate();

		return Status.OK_STATUS;
	}// undo

	public IObject getChangedIObject() {
		return obj;
	}

	/**
	 * Returns null, not an empty list, so callers must check for null.
	 */
	public List<IObject> getRemovedIObjects() {
		return null;
	}

	/**
	 * Debug string for logging purpose.
	 */
	@Override
	public String toString() {
		// Builds a log line of the node name, slash-separated path, action and new value.
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(obj.getNode().getName());
		sb.append("][");
		sb.append(ObjectUtil.getPath(obj, '/'));
		sb.append("][");
		sb.append("Set value");
		sb.append("][");
		sb.append(obj.getNode().getName() + "=" + value);
		sb.append(']');
		return sb.toString();
	}
}
