package com.zennotec.ipp.objects.applications;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Always-present application whose enabled state comes from a property descriptor found under
 * getPDName(). It listens for metadata changes to that descriptor and fires enable or disable
 * events for them.
 */
public abstract class AlwaysPresentApplication extends BasicApplication implements MetaDataListener {

	/**
	 * Looked up lazily from MetaDataManager on first use. It stays null while the lookup finds
	 * nothing, so each later call retries the lookup.
	 */
	protected PropertyDescriptor pd;

	/**
	 * Creates an application.
	 * @param parent <code>IGenericContainer</code> in which application is located
	 * @param libraryTemplate <code>true</code> if this object is a template
	 * @throws IPPObjectOperationException if the application can't be created
	 */
	public AlwaysPresentApplication(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
		super(parent, libraryTemplate);
	}

	/**
	 * Returns true if this IObject is "always present"; false i.e. "stored" otherwise.
	 * @return true if this IObject is "always present"
	 */
	public boolean isAlwaysPresent() {
		return true;
	}

	/**
	 * Returns the enabling property. Always present objects should all have enabling property.
	 */
	public String getEnablingProperty() {
		if(pd == null) {
			pd = (PropertyDescriptor)MetaDataManager.get(getPDName());
		}
		// Null when no descriptor is registered under getPDName().
		if(pd == null) {
			return null;
		}
		return pd.getId();
	}

	/**
	 * Returns enabling property of this application associated with given panel.
	 * @param panel panel context
	 * @return <code>true</code> if enabled
	 */
	public boolean isEnabled(IPanel panel) {
		if(pd == null) {
			pd = (PropertyDescriptor)MetaDataManager.get(getPDName());
		}
		// With no descriptor registered there is nothing to forbid the application.
		if(pd == null) {
			return true;
		}
		Object propertyVal = pd.getCurrentValue(panel);
		if(propertyVal != null) {
			// a stored value of 1 marks the application as forbidden
			return ((Byte)propertyVal).byteValue() != 1;
		}
		// With no stored value for the panel, the descriptor's default for that panel decides.
		return ((Boolean)pd.getDefaultValue(panel)).booleanValue();
	}

	/**
	 * Reacts on enablingProperty changes and fires APPLICATION_ENABLED/APPLICATION_DISABLED events.
	 * @param evt <code>MetaDataEvent</code> instance
	 */
	public void iObjectStateChanged(MetaDataEvent evt) {
		if(pd == null) {
			pd = (PropertyDescriptor)MetaDataManager.get(getPDName());
		}
		// Only changes to this application's own descriptor, applied to its parent, are handled.
		// Events for other descriptors or other containers are ignored.
		if(pd != null && evt.getSource() == pd && evt.getUpdated() == parent) {
			Boolean boolVal = (Boolean)evt.getNewValue();
			// A null new value means the value was cleared, so the default for the updated object
			// applies.
			if(boolVal == null) {
				boolVal = (Boolean)pd.getDefaultValue(evt.getUpdated());
			} 
			// appEnabled runs before listeners are notified. appDisabled is not called from here.
			if(boolVal.booleanValue()) {
				appEnabled();
			}
			fireIObjectEvent(new IObjectEvent(
					parent, this, boolVal.booleanValue()?IObjectEvent.Type.APPLICATION_ENABLED:IObjectEvent.Type.APPLICATION_DISABLED, -1));			
		}
	}

	/**
	 * Retrieves the name of enabling property id.
	 * @return name of enabling property id
	 */
	protected abstract String getPDName();

	/**
	 * Called if enabling property changed from "forbidden" to "enabled".
	 */
	protected void appEnabled() {
	}

	/**
	 * Called if enabling property changed from "enabled"/"disabled" to "forbidden".
	 */
	public void appDisabled() {
	}

	/**
	 * Determines if given <code>ZipFile</code> defines entry with configuration of the 
	 * application.
	 * @param file <code>ZipFile</code> instance to search
	 * @param app application to search for
	 * @return <code>true</code> if configuration entry is found
	 */
	public static boolean hasEntry(ZipFile file, IApplication app) {
		// For example, save path "apps", node "clock" and a BasicApplication saving as "clock.xml"
		// give "configuration/apps/clock/clock.xml". Other IApplication types use "config.xml".
		String entryName = new StringBuilder("configuration/").append(app.getSavePath())
			.append('/').append(app.getNode().getName()).append('/').append(
					app instanceof BasicApplication ? ((BasicApplication)app).getSaveName()
							: "config.xml").toString();
		ZipEntry ze = file.getEntry(entryName);
		return ze != null;
	}
}
