/*
 * Implements IObject as an input data point for a logic function. Its ID, subtype "LogicInDP",
 * type CUSTOM and single IN data point descriptor are fixed answers. Name, parent and a property
 * map are held in memory only. The load methods return null, and the save, template, clipboard and
 * listener methods do nothing.
 */
package com.zennotec.ipp.editors.app.function;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class InObject implements IObject {

	private String name = "";

	private IGenericContainer parent;

	/**
	 * Hashtable refuses null, so setProperty with a null key or value throws NullPointerException,
	 * and getProperty with a null key does too.
	 */
	private Hashtable<Object, Object> props = new Hashtable<Object, Object>();

	private Properties ippProps = new Properties();
	
	private ConfigNode config = new ConfigNode();
	 
	public void addIObjectChangeListener(IObjectListener l) {
	}

	/**
	 * Ignores the given parent and copies nothing: the new InObject starts with an empty name and
	 * empty maps.
	 */
	public IObject create(IGenericContainer parent)
			throws IPPObjectOperationException {
		return new InObject();
	}

	public IObject createTemplate() {
		return new InObject();
	}

	public Vector<IObject> getChildren() {
		return new Vector<IObject>();
	}

	/**
	 * This is the same constant for every instance and equals the ID that OutObject returns, so
	 * the subtype, not the ID, tells the two apart.
	 */
	public String getID() {
		return "CP-LOGIC.DATA_POINTS.DPX";
	}

	public int getInstanceID(IPanel panel) {
		return 0;
	}

	public Properties getIppProperties() {
		return ippProps;
	}

	public Object getIppProperty(String key) {
		return (Object) ippProps.get(key);
	}

	public List<IObjectListener> getListeners() {
		return null;
	}

	public String getName() {
		return name;
	}

	public ConfigNode getNode() {
		return this.config;
	}

	public IGenericContainer getParent() {
		return null;
	}

	public Object getProperty(String key) {
		return props.get(key);
	}

	/**
	 * Builds a fresh group on every call holding one IN descriptor; with i = 0 the ID becomes
	 * "CP-LOGIC.DATA_POINTS.DP0", the name key "Data Point 0" and the number 0.
	 */
	public PropertyDescriptorGroup getPropertyDescriptors() {
		PropertyDescriptorGroup pd = new PropertyDescriptorGroup();

		List<DataPointDescriptor> dps = new ArrayList<DataPointDescriptor>();
		DataPointDescriptor dpd = new DataPointDescriptor();
		dpd.setType(DataPointDescriptor.DataPointType.IN);
		int i = 0;
		dpd.setId("CP-LOGIC.DATA_POINTS.DP" + i);
		dpd.setDataPointNameKey("Data Point " + i);
		dpd.setDpNumber(i);
		dpd.setKnxFlagsEx("T_PRI | C_EN | T_EN");
		dpd.setAutoDataType(true);
		dpd.setCompositeTypeProperty(true);
		dps.add(dpd);
		
		pd.setDps(dps);

		return pd;
	}

	public String getSavePath() {
		return null;
	}

	public String getSubType() {
		return "LogicInDP";
	}

	public Type getType() {
		return Type.CUSTOM;
	}

	public boolean isCrossReference() {
		return false;
	}

	public boolean isTemplate() {
		return false;
	}

	public Status isValid() {
		return Status.OK_STATUS;
	}

	/**
	 * Like loadFromClipboard and loadFromTemplate, this returns null, so a caller gets no restored
	 * object back.
	 */
	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps)
			throws IllegalArgumentException, IOException {
		return null;
	}

	public IObject loadFromClipboard(ZipEntry entry)
			throws IllegalArgumentException {
		return null;
	}

	public IObject loadFromTemplate(File file) throws IllegalArgumentException {
		return null;
	}

	public void removeIObjectChangeListener(IObjectListener l) {
	}

	public void resetConfiguration() {
	}

	/**
	 * Writes nothing to out; the template and clipboard save methods below are empty too.
	 */
	public void save(IPanel panel, ZipOutputStream out) throws IOException {
	}

	public void saveAsTemplate(File file) {
	}

	public void saveAsTemplate(File file, boolean editTemplate) {
	}

	public void saveInClipboard(ZipFile file) {
	}

	public void setCrossReference(boolean crossReference) {
	}

	/**
	 * Does nothing, so ippProps only changes through the Properties object returned by
	 * getIppProperties.
	 */
	public void setIppProperty(String key, Object value) {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParent(IGenericContainer parent) {
		this.parent = parent;
	}

	public void setProperty(String key, Object value) {
		props.put(key, value);
	}

	public int getIppInstanceId() {
		return 0;
	}

	public void setIppInstanceId(int newId) {
	}

}
