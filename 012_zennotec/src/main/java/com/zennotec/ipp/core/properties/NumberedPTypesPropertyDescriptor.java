package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This class will be used for PD that has maximum value depending on panel types.
 * This class could be refactored and used for dependent max values for different indexed sub pds (
 * or node counts).
 */
public class NumberedPTypesPropertyDescriptor extends NumberedPropertyDescriptor {
	/**
	 * This enum maintains maximum value information for different panel types.
	 */
	enum Type {
		SHORT_TIMER((byte)4, (byte)5),
		CAMERA((byte)8, (byte)10);
		
		private byte max9;
		private byte max12;
		
		private Type(byte max9, byte max12) {
			this.max9 = max9;
			this.max12 = max12;
		}
	}
	
	private static Map<String, Type> types = new HashMap<String, Type>();
	
	static {
		types.put("CP-SRTTMR", Type.SHORT_TIMER); //$NON-NLS-1$
		types.put("CP-CAM", Type.CAMERA); //$NON-NLS-1$
	}
	
	@Override
	public Object getMaxValue(IObject obj) {
		obj = changeToRealObject(obj);
		
		// The node name must be a key of types, otherwise the lookup fails.
		String id = obj.getNode().getName();
		IPanel panel = ObjectUtil.getParentPanel(obj);
		// Without a parent panel, "psize" is used, falling back to the P9 maximum.
		if (panel == null) {
			Byte b = (Byte) obj.getProperty("psize"); //$NON-NLS-1$
			if (b == null) {
				b = types.get(id).max9;
			}
			return b;
		}
		
		Byte maxVal = null;
		if (panel.getPanelType() == IPanel.Types.P9) {
			maxVal = types.get(id).max9;
		} else if (panel.getPanelType() == IPanel.Types.P12) {
			maxVal = types.get(id).max12;
		}
		// This is null for panel types other than P9 and P12.
		return maxVal;
	}
	
	@Override
	public Object getDefaultValue(IObject obj) {
		String id = obj.getNode().getName();
		Object res = null;
		// A short timer defaults to its maximum, a camera to the inherited default, and any other
		// name to null.
		if (id.equals("CP-SRTTMR")) { //$NON-NLS-1$
			res = getMaxValue(obj);
		} else if (id.equals("CP-CAM")) { //$NON-NLS-1$
			res = super.getDefaultValue(obj);
		}
		
		return res;
	}
}
