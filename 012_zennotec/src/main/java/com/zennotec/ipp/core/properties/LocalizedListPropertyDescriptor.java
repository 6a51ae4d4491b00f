package com.zennotec.ipp.core.properties;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * PropertyDescriptor that can have its allowed available values localized.
 */
public class LocalizedListPropertyDescriptor extends PropertyDescriptorImpl {
	/** type of localization (default is none) */
	public static enum LocType { LANGUAGE, TIME_ZONE }
	private static final String DEFAULT_TZ = "Europe/Amsterdam"; //$NON-NLS-1$
	/**
	 * ID used for the user languages property of a panel's CP System Preferences
	 * if the localization type was set to "language"
	 */
	public static final String USER_LANGS_PROP = "CP-SYS-PREFS.USER_LANGUAGE"; //$NON-NLS-1$
	/**
	 * Configured IDs in their original order. A stored single-select value is a 1-based index into
	 * this list, not into the sorted localized list.
	 */
	private List<String> allowedValues;
	/**
	 * Display strings sorted alphabetically. A null value means the cache is stale and is rebuilt
	 * on the next read.
	 */
	private List<Object> localizedAllowedValues;
	private Map<Object,String> localizedToId;
	private Map<String,Object> idToLocalized;
	private LocType localizationType;
	
	/**
	 * Create a new LocalizedListPropertyDescriptor.
	 */
	public LocalizedListPropertyDescriptor() {
		type = DataType.STRING;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setAllowedValues(java.util.List)
	 */
	public void setAllowedValues(List<Object> values) {
		// A null list is ignored and keeps the previous IDs.
		if (values == null) return;
		allowedValues = new ArrayList<String>(values.size());
		//keep the original constant property values (to be converted to the
		//index value later)
		for (Object val : values) {
			allowedValues.add(val.toString());
		}
		// Invalidate the cache so the next read re-localizes against the new IDs.
		localizedAllowedValues = null;
	}
	
	/**
	 * Set the type of localization that this descriptor should support
	 * (according to the current models).
	 * 
	 * @param locType the localization type, or null for none
	 */
	public void setLocalizationType(LocType locType) {
		localizationType = locType;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getAllowedValues()
	 */
	public List<Object> getAllowedValues() {
		if (allowedValues == null) return null;
		if (localizedAllowedValues == null) performLocalization(null);
		return localizedAllowedValues;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getAllowedValues(com.zennotec.ipp.core.objects.IObject)
	 */
	public List<Object> getAllowedValues(IObject obj) {
		IPanel root = CoreUtils.getRoot(obj);
		if (root != null) {
			// Re-localized on every call because the user-language list depends on the object's
			// root panel.
			performLocalization(root);
			return localizedAllowedValues;
		} else return getAllowedValues();
	}
	
	/**
	 * Get the list of allowed values for a CP or CAL property as 
	 * non-localized IDs.
	 * 
	 * @return the allowed values, or an empty or null list if none allowed
	 */
	public List<String> getAllowedValuesIds() {
		return allowedValues;
	}
	
	/**
	 * Get the current non-localized locale ID stored for an object.
	 * 
	 * @param obj the object to read the value from
	 * @return the locale ID, or the default value if none is set
	 */
	public String getCurrentLocale(IObject obj) {
		Object value = super.getCurrentValue(obj);
		String res = null;
		if (isSingle()) {
			// The stored value is 1-based, so 1 is the first configured ID.
			res = allowedValues.get(((Number)value).intValue() - 1);
		} else {
			// The ID must contain a dot. For "A.B.C" the path is "A.B" and the key is "C".
			String path = id.substring(0, id.lastIndexOf(".")); //$NON-NLS-1$
			String key = id.substring(path.length() + 1);
			ConfigNode node = findConfigNode(obj, path);
			res = (String) ((node != null && node.getProperty(key) != null) 
							? node.getProperty(key) : defaultValue);
		}
		return res;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getDefaultValue(com.zennotec.ipp.core.objects.IObject)
	 */
	@Override
	public Object getDefaultValue(IObject obj) {
		if (isSingle() || localizationType == null) return defaultValue;
		
		String result = null;
		switch (localizationType) {
			case LANGUAGE:
				Locale loc = (defaultValue == null)
						? Messages.getLocale() : new Locale((String)defaultValue);
				String cnt = loc.getDisplayCountry(Messages.getLocale());
				result = loc.getDisplayLanguage(Messages.getLocale())
						+ ((cnt.length() == 0) ? cnt : ('(' + cnt + ')'));
				break;
			case TIME_ZONE:
				// The default time zone is passed through Messages as a lookup key.
				result = Messages.getString(DEFAULT_TZ);
				break;
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setValue(com.zennotec.ipp.core.objects.IObject, java.lang.Object)
	 */
	public void setValue(IObject obj, Object value) {
		LocalizedListSetValueOperation operation = 
			new LocalizedListSetValueOperation(Messages.getString("PropertyDescriptorImpl.setValueOp"), obj, value, this); //$NON-NLS-1$
		DoManager.getInstance().execute(operation);
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getCurrentValue(com.zennotec.ipp.core.objects.IObject)
	 */
	public Object getCurrentValue(IObject obj) {
		Object value = super.getCurrentValue(obj);
		if (localizedAllowedValues == null) performLocalization(null);
		if (isSingle()) {
			// Maps the stored configured index to the index in the sorted list. Example: IDs [de,
			// en, fr] sort as [English, French, German]. A stored 1 (de) becomes "German", which
			// is returned as "3".
			String id = allowedValues.get(((Number)value).intValue() - 1);
			Object localized = idToLocalized.get(id);
			value = getValidValue(obj, Integer.toString(localizedAllowedValues.indexOf(localized) + 1));
		} else if (!value.equals(getDefaultValue(obj))) value = idToLocalized.get(value);
		return value;
	}
	
	/**
	 * Clear the localization mappings and properties (used when the model
	 * metadata is reset).
	 */
	public void clearLocalized() {
		localizedAllowedValues = null;
	}
	
	private void performLocalization(IPanel panel) {
		// A local copy so the panel-specific language list never replaces the configured IDs held
		// in the field.
		List<String> allowedValues = this.allowedValues;
		if (localizationType == LocType.LANGUAGE && 
				getId().equals(USER_LANGS_PROP)) {
			allowedValues = initializeUserLangs(panel);
		}
		// With no languages found for the panel, use the configured IDs instead.
		if ((allowedValues == null || allowedValues.size() == 0) && this.allowedValues != null) {
			// fall back to the configured allowed values if none were found
			allowedValues = this.allowedValues;
		}
		if (allowedValues == null) allowedValues = Collections.emptyList();
		localizedToId = new HashMap<Object,String>();
		idToLocalized = new HashMap<String,Object>();
		List<String> tmp = new ArrayList<String>();
		// If two IDs localize to the same string, both entries stay in the list, but localizedToId
		// keeps only the last ID.
		for (String id : allowedValues) {
			String localized = Messages.getString(id);
			localizedToId.put(localized, id);
			idToLocalized.put(id, localized);
			tmp.add(localized);
		}
		// Natural String order, which is case-sensitive.
		Collections.sort(tmp);
		localizedAllowedValues = new ArrayList<Object>(tmp);
	}

	private List<String> initializeUserLangs(IPanel panel) {
		// Without a panel, use the first panel of the first level that has any. The panel stays
		// null if no level has panels.
		if (panel == null) {
			List<String> levels = Project.getActiveProject().getLevels();
			for (String level : levels) {
				List<IPanel> panels = Project.getActiveProject().getPanels(level);
				if (panels != null && panels.size() > 0) {
					panel = panels.get(0);
					break;
				}
			}
		}
		List<String> res = CPResourceManager.getAvailableLanguages(panel);
		CPResourceProvider prov = CPResourceManager.findProvider(PanelConfiguration.SHELL.getName(), 
				null);
		if (prov != null) {
			if (res == null) res = new ArrayList<String>();
			String[] provided = prov.listSupportedLocales(PanelConfiguration.SHELL.getName());
			for (String locale : provided) {
				if (!res.contains(locale)) res.add(locale);
			}
		}
		if (res == null) res = new ArrayList<String>();
		String engLang = Project.getActiveProject().getDefaultCPLanguage().toString();
		// The project's default CP language is always offered, appended last if absent.
		if (!res.contains(engLang)) res.add(engLang);
		return res;
	}
	
	/**
	 * Non-static, so it reads and rebuilds the outer descriptor's mappings.
	 */
	private class LocalizedListSetValueOperation extends AbstractOperation 
																implements IDoManagerOperation {

		private IObject obj;
		private Object value;
		private LocalizedListPropertyDescriptor localizedListPropDescriptor;
		private PDSetValueOperation operation;
		
		public LocalizedListSetValueOperation(String label, IObject obj, Object value, 
				LocalizedListPropertyDescriptor localizedListPropDescriptor) {
			super(label);
			addContext(DoManager.getDefaultContext());
			this.obj = obj;
			this.value = value;
			this.localizedListPropDescriptor = localizedListPropDescriptor;
		}
				
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			
			// Rebuild the mappings for this object's root so the index chosen in the UI matches
			// the list shown by getAllowedValues(obj).
			performLocalization(CoreUtils.getRoot(obj));
			
			Object newValue = null;
			Object oldValue = null;
			//decide if one or multiple available values
			if (isSingle()) {
				oldValue = LocalizedListPropertyDescriptor.super.getCurrentValue(obj);
				// Reverse of getCurrentValue. With the lists above, a UI value of 1 ("English")
				// gives en, stored as configured index 2.
				int newIndex = ((Number)value).intValue() - 1;
				String id = localizedToId.get(
						localizedAllowedValues.get(newIndex));
				newIndex = allowedValues.indexOf(id) + 1;
				newValue = getValidValue(obj, Integer.toString(newIndex));
			} else {
				// Multi values arrive as display strings and are stored as IDs. A current value
				// equal to the default display form has no entry, so oldValue is then null.
				newValue = localizedToId.get(value);
				oldValue = localizedToId.get(getCurrentValue(obj));
			}
			
			// Keeps the wrapped operation so undo and redo replay the same stored values without
			// localizing again.
			operation = new PDSetValueOperation(Messages.getString("PropertyDescriptorImpl.setValueOp"), //$NON-NLS-1$
					localizedListPropDescriptor, obj, newValue, oldValue);
			return operation.execute(null, null);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Only valid after execute has created the wrapped operation.
			return operation.redo(null, null);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			return operation.undo(null, null);
		}

		/* (non-Javadoc)
		 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
		 */
		public IObject getChangedIObject() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
		 */
		public List<IObject> getRemovedIObjects() {
			return null;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			sb.append(obj.getNode().getName());
			sb.append(']').append('[');
			sb.append(ObjectUtil.getPath(obj, '/'));
			sb.append(']').append('[');
			sb.append("Localized list set value"); //$NON-NLS-1$
			sb.append(']').append('[');
			sb.append(obj.getNode().getName()+"="+value); //$NON-NLS-1$
			sb.append(']');
			return sb.toString();
		}
	}
}
