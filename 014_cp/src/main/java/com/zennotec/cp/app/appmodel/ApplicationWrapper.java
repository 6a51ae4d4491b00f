package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;

import java.util.Hashtable;

/**
 * An application instance: its configuration (this CPConfigurable, registered by the shell), its
 * data points and its logic. Its UI is the one of the view the shell created for it.
 */
public class ApplicationWrapper extends DefaultCPConfigurable implements KApplication {

	private final ApplicationFactory factory;
	private final Hashtable dataPoints = new Hashtable();
	private KApplication view;

	public ApplicationWrapper(String applicationType, int instanceId, ApplicationFactory factory) {
		super(applicationType, instanceId, false);
		this.factory = factory;
	}

	public ApplicationFactory getFactory() {
		return factory;
	}

	/**
	 * Called by the shell once the first configuration was handed over.
	 */
	public void configurationInitted() {
	}

	public void init() {
	}

	/**
	 * Keeps the value received for the data point.
	 */
	public void handleRequest(int dpIndex, Object value) {
		setDataPoint(dpIndex, value);
	}

	/**
	 * Sets the value of the data point of the application.
	 */
	public void sendRequest(int dpIndex, Object value) {
		setDataPoint(dpIndex, value);
	}

	private void setDataPoint(int dpIndex, Object value) {
		if (value == null) {
			dataPoints.remove(new Integer(dpIndex));
		} else {
			dataPoints.put(new Integer(dpIndex), toRaw(value));
		}
	}

	private static byte[] toRaw(Object value) {
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		if (value instanceof Boolean) {
			return new byte[] {(byte) (((Boolean) value).booleanValue() ? 1 : 0)};
		}
		if (value instanceof Number) {
			int v = ((Number) value).intValue();
			return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
		}
		return String.valueOf(value).getBytes();
	}

	/**
	 * @return the raw value of the data point, null while it has none
	 */
	public byte[] getDataPointRawValue(int dpIndex) {
		return (byte[]) dataPoints.get(new Integer(dpIndex));
	}

	/**
	 * @return the configuration property as text, def when it is absent
	 */
	public String getString(String key, String def) {
		Object value = root != null ? root.getProperty(key) : null;
		return value != null ? value.toString() : def;
	}

	/**
	 * @return the numeric configuration property, def when it is absent or outside min..max
	 */
	public byte getByte(String key, byte min, byte max, byte def) {
		Object value = root != null ? root.getProperty(key) : null;
		int v;
		if (value instanceof Number) {
			v = ((Number) value).intValue();
		} else if (value != null) {
			try {
				v = Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		} else {
			return def;
		}
		return v < min || v > max ? def : (byte) v;
	}

	/**
	 * @return the user level needed for the application (property USER_LEVEL), 0 when absent
	 */
	public byte getAccessLevel() {
		return getByte("USER_LEVEL", (byte) 0, (byte) 8, (byte) 0);
	}

	/**
	 * @return the configured text of the key with {0}, {1}... replaced by the parameters, def
	 *         when the key is absent
	 */
	public String getLocalizedConfigProperty(String key, String[] params, String def) {
		String text = getString(key, null);
		if (text == null) {
			return def;
		}
		for (int i = 0; params != null && i < params.length; i++) {
			int at = 0;
			String token = "{" + i + "}";
			while ((at = text.indexOf(token, at)) >= 0) {
				text = text.substring(0, at) + params[i] + text.substring(at + token.length());
				at += String.valueOf(params[i]).length();
			}
		}
		return text;
	}

	public StateNode getState() {
		return null;
	}

	public String getName() {
		return getType();
	}

	/**
	 * @param view the view the shell created for this instance
	 */
	public void setView(KApplication view) {
		this.view = view;
	}

	public KApplication getView() {
		return view;
	}

	public PComponent getUI() {
		return view != null ? view.getUI() : null;
	}

	public void activate() {
	}

	public void deactivate() {
	}

	public void dispose() {
		view = null;
		dataPoints.clear();
		super.dispose();
	}
}
