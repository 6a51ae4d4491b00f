package com.zennotec.ipp.impl.core.util;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CoreUtils {

	private static final long NUM = 6131097877888784190L;
	
	private static final long OK_CRC = 6735377207934697021L;

	/**
	 * @param parent
	 * @param child
	 * @return bounds for the child to be centered within the parent.
	 */
	public static Rectangle calculateCenterPosition(Composite parent, Control child) {
		Rectangle bounds = parent.getBounds();
		int childWidth = child.getBounds().width;
		int childHeight = child.getBounds().height;
		return new Rectangle(bounds.x + (bounds.width - childWidth) / 2, bounds.y
				+ (bounds.height - childHeight) / 2, childWidth, childHeight);
	}

	public enum GAWalk {
		RELEASE, ASSIGN
	}

	/**
	 * walks through the given iobject & it's children checking for GA
	 * properties. Which then tell the GA to either assign to that iobject
	 * property or release the link to the iobject property. If type specifies
	 * ASSIGN then we need to know what parent the iobject belongs to eg for
	 * modes assign to the root panel
	 * 
	 * @param obj
	 * @param type
	 * @param parent
	 */
	public static void walkGAs(IObject obj, GAWalk type, ConfigNode parent) {
		if (parent == null)
			return;
		if (parent.getName() != null && parent.getName().startsWith("IPP-"))
			return;
		Map<String, Object> props = parent.getProperties();
		if (props != null) {
			List<GroupAddress> processed = new LinkedList<GroupAddress>();
			MetaDataEvent.Type evtType = null;
			switch (type) {
			case RELEASE:
				evtType = MetaDataEvent.Type.GA_REMOVED_EVENT;
				break;
			case ASSIGN:
				evtType = MetaDataEvent.Type.GA_ADDED_EVENT;
				break;
			}
			for (Object val : props.values()) {
				if (val instanceof GroupAddress) {
					GroupAddress ga = (GroupAddress) val;
					if (!processed.contains(ga))
						processed.add(ga);
					switch (type) {
					case RELEASE:
						ga.unassignFrom(obj);
						break;
					case ASSIGN:
						ga.assignTo(obj, ObjectUtil.getParentPanel(obj));
						break;
					}

				}
			}
			for (GroupAddress ga : processed) {
				MetaDataEvent evt = new MetaDataEvent(null, obj, ga, -1, evtType);
				MetaDataManager.startPropertyUpdate(evt);
				MetaDataManager.endPropertyUpdate();
			}
		}
		for (int i = 0; i < parent.getChildrenCount(); i++) {
			walkGAs(obj, type, parent.getChildAt(i));
		}
	}
	
	/**
	 * get rootpannel parent of o
	 * @param o
	 * @return the first panel found walking up from o, or null
	 */
	public static IPanel getRoot(IObject o){
		IObject tmp = o;
		while(tmp != null && tmp.getType() != IObject.Type.PANEL){
			tmp = tmp.getParent();
		}
		return (IPanel) tmp;
	}
	
	/**
	 * Validate given file
	 * @param file
	 * @return 1 for non-valid file
	 */
	public static int validateIPP2ZIP(String file){
		long crc = 0;
		ZipFile zFile = null;
		try{
			zFile = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zFile.entries();
			ZipEntry mf = null;
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if("META-INF/manifest.mf".equals(entry.getName())){
					mf = entry;
				}else{
					crc += entry.getCrc();
				}
			}
			InputStream in = zFile.getInputStream(mf);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = reader.readLine();
			String crcS = line.substring(17);
			line = reader.readLine();
			zFile.close();
			long zCRC = Long.parseLong(crcS);
			if(zCRC == OK_CRC)
				return 0;
			crc ^= NUM;
			if(crc != zCRC){
				in.close();
				return 1;
			}
			return 0;
		}catch (Exception ex) {
			return 1;
		}finally{
			if(zFile != null){
				try {
					zFile.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static void saveCorruptedProjectLog(){
		if(DoManager.ACTIONLOG_FILE != null && DoManager.ACTIONLOG_FILE.exists()){
			synchronized (DoManager.ACTIONLOG_FILE) {
				boolean renamed = DoManager.ACTIONLOG_FILE.renameTo(new File(DoManager.ACTIONLOG_FILE.getParent(), "actionlog_"
						+ Project.getActiveProject().getName() + "_corrupted.txt"));
				if(renamed)
					DoManager.ACTIONLOG_FILE = new File(new File(ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString() + "/.metadata/"), "actionlog.txt");
			}
		}
	}
}
