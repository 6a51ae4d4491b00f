package com.zennotec.ipp.core.objects;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.ConfigNodeListener;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.Expression;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.core.runtime.IStatus;

public abstract class AbstractObject implements IObject
{
	protected IGenericContainer parent;
	protected ConfigNode configuration;
	protected int ippInstanceId;
	protected Properties ippProps;
	protected CopyOnWriteArrayList<IObjectListener> iObjectListeners;
	/**
	 * This counter is used to automatically assign IPP instance IDs to
	 * {@link IObject} instances created at design time. If XML deserialisation
	 * registers an object with an ID, then the method {@link #getNextIppInstanceId(int)}
	 * is called to ensure {@link #ippIdCounter} always points to the next available
	 * ID.
	 */
	private static int ippIdCounter = 0;

	/**
	 * Constructor.
	 *
	 * @param parent the {@link IObject} which will act as this {@link IObject}'s parent
	 */
	public AbstractObject(IGenericContainer parent, final int uid)
	{
		this.parent = parent;
		this.ippInstanceId = getNextIppInstanceId(uid);
		configuration = new ConfigNode();

		// This relies on parent being set above, because the panel is resolved through this
		// object's parent.
		IPanel panel = ObjectUtil.getParentPanel(this);
		if(panel != null) {
			configuration.addConfigNodeListener((ConfigNodeListener) panel);
		}
		configuration.setProperty("IS_ROOT", true);
	}

	@Override
	public Object getProperty(final String key)
	{
		// Keys without a dot are read from the root node. Dotted keys are walked from index 1,
		// because path[0] names the root node itself. For example, "A.b.c" reads c inside child b.
		if (key.indexOf(".") == -1) {
			return (configuration.getProperty(key));
		}
		else {
			final String[] path = key.split("\\.");
			Object res = Expression.extractValue(path, configuration, 1);
			// If nothing is stored, fall back to the metadata descriptor's current value for the
			// full key.
			if (res == null) {
				final PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(key);
				if (pd != null) {
					res = pd.getCurrentValue(this);
				}
			}
			return (res);
		}
	}

	@Override
	public void setProperty(final String key, final Object value)
	{
		setProperty(key, value, configuration);
	}

	/**
	 * Sets the value of the item in the specified property
	 *
	 * @param key      the name of the property
	 * @param value    the new value of the property
	 * @param node the ConfigNode instance, which items are being modified.
	 */
	public void setProperty(final String key, final Object value, ConfigNode node)
	{
		ConfigNode container = node;
		String propName = key;
		// For a dotted key, the passed node is not used. Missing intermediate nodes are created
		// under this object's own node, and the last segment becomes the property name.
		if (key.indexOf(".") != -1) {
			container = createConfigurationNodes(this, key);
			propName = key.substring(key.lastIndexOf('.') + 1);
		}

		final Object oldValue = container.getProperty(propName);
		// Equal values, including two nulls, leave the node untouched.
		if(oldValue == value || (oldValue != null && oldValue.equals(value))) {
			return;
		}

		container.setProperty(propName, value);

	}

	final public Properties getIppProperties() {
		return (ippProps);
	}

	@Override
	public Object getIppProperty(final String key)
	{
		return (ippProps == null ? null : ippProps.get(key));
	}

	@Override
	public void setIppProperty(final String key, final Object value)
	{
		// Lazily create this object
		if (ippProps == null) {
			// createIppProps is synchronized and checks again, so only one Properties instance is
			// created.
			createIppProps();
		}

		final Object oldValue = ippProps.get(key);

		// Properties, a Hashtable, cannot hold null values, so null means removing the key.
		if (value == null) {
			ippProps.remove(key);
			return;
		}

		else if (oldValue == value || (oldValue != null && oldValue.equals(value))) {
			return;
		}

		ippProps.put(key, value);
	}

	public ConfigNode getNode() {
		return (configuration);
	}

	/**
	 * @return the {@link IObject} which is the parent of this {@link IObject},
	 *         or <code>null</code> if the parent has not been set.
	 */
	@Override
	public IGenericContainer getParent()
	{
		return parent;
	}

	/**
	 * Sets the parent of this {@link IObject}.
	 *
	 * @param parent the {@link IGenericContainer} object which will act as the new parent
	 */
	@Override
	public void setParent(IGenericContainer parent)
	{
		// The old panel must be resolved before the parent is replaced. If the panel is unchanged,
		// the single registration is kept.
		final IPanel oldPanel = ObjectUtil.getParentPanel(this);
		this.parent = parent;
		final IPanel panel = ObjectUtil.getParentPanel(this);

		if(oldPanel != null && oldPanel.equals(panel)) {
			return;
		}

		if(oldPanel != null) {
			configuration.removeConfigNodeListener((ConfigNodeListener) oldPanel);
		}

		if(panel != null) {
			configuration.addConfigNodeListener((ConfigNodeListener) panel);
		}
	}

	@Override
	public void addIObjectChangeListener(IObjectListener l)
	{
		if(iObjectListeners == null) {
			iObjectListeners = new CopyOnWriteArrayList<IObjectListener>();
		}

		// Checking and adding under one lock keeps a listener from being registered twice.
		synchronized (iObjectListeners) {
			if(!iObjectListeners.contains(l)) {
				iObjectListeners.add(l);
			}
		}
	}

	@Override
	public void removeIObjectChangeListener(IObjectListener l)
	{
		if(iObjectListeners != null) {
			iObjectListeners.remove(l);
		}
	}

	@Override
	public void fireIObjectEvent(IObjectEvent evt) {
		// The listener list may still be null here. Delivery failures are logged rather than
		// passed on to the caller.
		try {
			IObjectEventDispatcher.fireEvent(evt, iObjectListeners);
		}
		catch (Throwable t) {
			Activator.log(IStatus.ERROR, getClass().getName() + " failed to deliver event " + evt, t);
		}
	}

	@Override
	public boolean hasAttachedObjectListeners()
	{
		return (iObjectListeners != null && iObjectListeners.size() > 0);
	}

	public CopyOnWriteArrayList<IObjectListener> getIObjectListeners()
	{
		return iObjectListeners;
	}

	@Override
	public int getIppInstanceId()
	{
		return ippInstanceId;
	}

	/**
	 * Set the IPP instance ID on this {@link IObject}.
	 *
	 * @param newId
	 */
	@Override
	public void setIppInstanceId(final int newId)
	{
		// The local shadows the field. The field must still hold the old id when ippIdChanged is
		// called, so it is assigned only after the notification.
		final int ippInstanceId = getNextIppInstanceId(newId);
		CPResourceManager.ippIdChanged(this, this.ippInstanceId, ippInstanceId);
		this.ippInstanceId = ippInstanceId;
	}

	/**
	 * Creates  the hierarchical structure of given configuration node in case they are missing.
	 * @param obj the object on whose node the child nodes will be added.
	 * @param path the property path
	 */
	public static ConfigNode createConfigurationNodes(IObject obj, String path)
	{
		ConfigNode container = null;
		final String[] split = path.split("\\.");
		// Panels pick their root node by the first path segment. Other objects use their only
		// node. That segment must match the node's name.
		container = obj instanceof IPanel ? ((IPanel) obj).getNode(split[0]) : obj.getNode();
		if(!split[0].equals(container.getName())) {
			throw new IllegalArgumentException(Messages.getString("object.abstract.badkey") + container.getName() + Messages.getString("object.abstract.butfound") +split[0]);
		}
		// Only segments 1 to length-2 are nodes; the last is the property name. For "A.b.c.x",
		// nodes b and c are found or created under A, and c is returned. If two children share a
		// name, the first one wins.
		for (int i = 1; i < split.length - 1; i++) {
			boolean found = false;
			final int numChildren = container.getChildrenCount();
			for (int j = 0; j < numChildren; j++) {
				final ConfigNode tmp = container.getChildAt(j);
				if (split[i].equals(tmp.getName())) {
					container = tmp;
					found = true;
					break;
				}
			}

			if (!found) {
				final ConfigNode child = new ConfigNode();
				child.setName(split[i]);
				container.addChild(child);
				container = child;
			}
		}
		return container;
	}

	/**
	 * This method returns the next available IPP instance ID, and increment
	 * the counter stored in {@link #ippIdCounter}.
	 *
	 * @param id The newly selected ippid. It is used as is unless it is -1
	 * or a panel download is in progress.
	 * @return the next available IPP instance ID.
	 */
	public static int getNextIppInstanceId(final int id) {
		// Any newer ID greater than the previous one causes
		// this to become the new highest.
		if (id >= ippIdCounter) {
			ippIdCounter = id + 1;
		}
		// An id of -1, or any id during a panel download, is replaced by the counter value, which
		// is then incremented. Otherwise the id is returned unchanged. With counter 5: id 9 sets
		// counter 10 and returns 9; id -1 returns 5 and leaves counter 6.
		return (id == -1 || CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD ? ippIdCounter++ : id);
	}

	private synchronized void createIppProps() {
		if (ippProps == null) {
			ippProps = new Properties();
		}
	}

	@Override
	public List<IObjectListener> getListeners() {
		// Returns null until the first listener is added. Otherwise the view is read-only.
		return (iObjectListeners == null ? null : Collections.unmodifiableList(iObjectListeners));
	}

	/**
	 * This method sets the default instance ID so an objects that doesn't get
	 * a proper ID when it was created, can have a value > 0.
	 *
	 * @param ippId the id value, usually, the one being deserialised from an opened file.
	 */
	public static void setDefaultInstanceId(final int ippId) {
		// This only raises the counter, never lowers it. Unlike getNextIppInstanceId, it does not
		// add 1: counter 3 with ippId 7 becomes 7, so the next automatic id is 7.
		ippIdCounter = Math.max(ippIdCounter, ippId);
	}

	/**
	 * This method returns this {@link IObject}'s printable information as a List
	 * component objects. Each component can display itself, using
	 * {@link IPrintData#getComponent()} by the printing thread.
	 * This method indicates that not child properties can be returned for printing.
	 *
	 * @param printChildrenInfo determines whether to handle printing children properties as well or not.
	 * @param infoToPrint determines which property to print
	 * @return a List of printable Component objects.
	 */
	@Override
	public List<IPrintData> getPrintInfo(boolean printChildrenInfo, final int infoToPrint) {
		// APPLICATIONS in infoToPrint enables applications and CONTROL_FRAMES enables operations.
		// When the matching bit is clear, null is returned instead of a list.
		if(getType() == Type.APPLICATION && ((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) < 1)) {
			return null;
		}
		if(getType() == Type.OPERATION && ((infoToPrint & IppPrintDetailsDialog.CONTROL_FRAMES) < 1)) {
			return (null);
		}

		final List<IPrintData> printableTables = new ArrayList<IPrintData>();
		printableTables.add(ObjectUtil.getPropertiesPrintTable(this));
		return printableTables;
	}

	/**
	 * By default, this delegates to {@link #isValid()}. If any object has additional
	 * requirements, this method can be overridden.
	 *
	 * @param panel the panel to use to perform the validation.
	 * @return the Status instance set to an ERROR if some properties of this
	 * object are invalid. Otherwise, the status is OK
	 */
	@Override
	public Status isValid(final IPanel panel)
	{
		return isValid();
	}

	@Override
	public List<String> getAdditionalConfigurations()
	{
		return Collections.emptyList();
	}


	@Override
	public void prepareForPreview(final IPanel panel)
	{
		// The default has no preparations for preview
	}

	/**
	 * This method returns the plugin ID of this object. Subclasses
	 * should override this method if they need to provide resource functionality.
	 *
	 * @return the id 'com.zennotec.ipp.core'.
	 */
	@Override
	public String getPluginId() {
		return ("com.zennotec.ipp.core");
	}

	/**
	 * This method gets the sub type name translated for the currently
	 * selected language of the application.
	 *
	 * @return by default, the object's sub type unchanged.
	 */
	@Override
	public String getLocalizedSubType() {
		return (getSubType());
	}

	/**
	 * This method determines whether this object, be it a application or
	 * an operation, supports at this level and deeper down into the object's
	 * sub tree, the creation of IP cross references. By default,
	 * this is set to <code>false</code>. Any subclasses supporting deep down
	 * tree element searches will override this to return a <code>true</code>.
	 *
	 * @return a false result indicating that this object doesn't support cross
	 * reference lists.
	 */
	@Override
	public boolean isCrossReferenceSupported() {
		return (false);
	}

	@Override
	public boolean isTemplateSupported() {
		return (false);
	}

	@Override
	public boolean isPasteboardSupported() {
		return false;
	}

	@Override
	public boolean isPanelCompatible(final IPanel panel) {
		return true;
	}
}
