package com.zennotec.ipp.core.util;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.Expression;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor.PropertyEditor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.graphics.Image;

/**
 * Static helpers for locating an object's panel and path, and for filling print tables from
 * property descriptors.
 */
public class ObjectUtil {
	
	/**
	 * @param obj - object that we want to find his parent panel
	 * @return array of all parents panels: first panel is obj , following elements are parents of each other
	 */
	public static List<IObject> getParentPanelPath(IObject obj) {
		List<IObject> path = new ArrayList<IObject>();
		path.add(obj);
		if(obj instanceof IPanel) {//we want to find parent panel
			return path;
		}		
		IGenericContainer panelParent = obj.getParent();		
		while(panelParent != null && !(panelParent instanceof IPanel)) {//even panel, looking for parent that is panel
			path.add(panelParent);
			panelParent = panelParent.getParent();
		}
		// With no panel ancestor this appends null, so callers detect "no panel" by a null last
		// element.
		path.add(panelParent);
		return path;
	}
	
	/**
	 * @param obj - object for that we want to find a path
	 * @param separator - separator ('/' or '\')
	 * @return path from the top of the configuration (folder) to the obj
	 */
	public static String getPath(IObject obj, char separator) {
		List<IObject> path =  getParentPanelPath(obj);
		// A null last element means getParentPanelPath found no panel ancestor; only the object's
		// own name is returned.
		if(path.get(path.size()-1) == null) {//the parent doesn't exist, it is a folder
			if(path.get(0) != null) {
				return path.get(0).getName();
			}
			return null;
		}
		StringBuffer res = new StringBuffer();
		String projectName = "";
		// The panel's parent name is prefixed, e.g. path [Btn, C, P] under parent "Proj" with '/'
		// gives "Proj/P/C/Btn".
		if(path.get(path.size()-1).getParent() != null) {
			projectName = path.get(path.size()-1).getParent().getName();
		}
		// Walk backwards so the panel comes first and obj last.
		for(int i = path.size()-1; i >= 0; i--) {
			res.append(separator);
			res.append(path.get(i).getName());
		}
		return projectName + res.toString();
	}
	
	/**
	 * @param obj
	 * @return if object is panel return object, else return parent from the first parent that is panel 
	 */
	public static IPanel getParentPanel(IObject obj) {
		if(obj instanceof IPanel) {
			return (IPanel)obj;
		}
		IGenericContainer panelParent = obj.getParent();		
		while(panelParent != null && !(panelParent instanceof IPanel)) {//even panel, looking for parent that is panel
			panelParent = panelParent.getParent();
		}
		// Null when no ancestor is a panel.
		return (IPanel)panelParent;
	}

	/**
	 * @param app - Application to search
	 * @param inthis - panel to skip
	 * @return Panels in active project that contain application <b>app</b>
	 */
	public static Vector<IObject> getPanelsWithApp(IObject app, IPanel inthis){
		Vector<IObject> results = new Vector<IObject>();
		Project project = Project.getActiveProject();//only in active project
		Vector<String> levels = project.getLevels();
		if(levels != null) {
			// Panels match by the application's config node name, not by object identity.
			String appNodeName = app.getNode().getName();
			for(String level : levels) {
				Vector<IPanel> panels = project.getPanels(level);
				if(panels != null) {
					for(IPanel nextPanel : panels) {
						// The panel to skip is compared by identity.
						if(nextPanel == inthis) {
							continue;
						}
						if(getApplication(nextPanel, appNodeName) != null) {
							results.add(nextPanel);
						}
					}
				}
			}
		}
		return results;
	}
	
	/**
	 * @param parentPanel
	 * @param APPNodeName - node name of the application
	 * @return  the application that is in the panel <b>parentPanel</b> and has the config node name as <b>APPNodeName</b>
	 */
	public static IApplication getApplication(IPanel parentPanel,String APPNodeName) {
		List<IApplication> applications = parentPanel.getApplications();
		if(applications != null) {
			for(IApplication app : applications) {
				ConfigNode appNode = app.getNode();
				if(APPNodeName.equals(appNode.getName())){
					return app;
				}
			}
		}
		return null;
	}
	
	/**
	 * @param obj - object to print
	 * @return return object that contains data to print for all object properties
	 */
	public static PrintTableData getPropertiesPrintTable(IObject obj) {
		String tabName = obj.getLocalizedSubType() + " : " + getPath(obj, '/');
		PrintTableData result = new PrintTableData(tabName, 
				new String[] { Messages.getString("printAll.property"), 
				Messages.getString("printAll.value")});
		// Both columns are widened by 2 rows of style 2.
		result.setColWidths(new byte[] { 70 , 30 });//the first column is wider
		PropertyDescriptorGroup propDscrs = obj.getPropertyDescriptors();
		if(propDscrs!=null) {
			// Print order is editor groups, then dialog groups, then data points. Top-level group
			// headers use row style 2.
			getGroupsData(obj, propDscrs.getEditorSubGroups(), result, (byte) 2);
			
			getGroupsData(obj, propDscrs.getDialogSubGroups(), result, (byte) 2);
			
			getDataPointData(obj, propDscrs.getDps(), result);
		}
		return result;
	}
	
	
	/**
	 * @param obj - Object to print
	 * @param groups - Property groups
	 * @param printTable - Print table data
	 * @param rowStyle - Row style
	 */
	public static void getGroupsData(IObject obj, List<PropertyDescriptorGroup> groups, PrintTableData printTable, byte rowStyle){
		if(groups != null) {
			for(PropertyDescriptorGroup prdg : groups) {
				getGroupData(obj, prdg, printTable, rowStyle);
			}
		}
	}

	/**
	 * @param obj - Object to print
	 * @param prdg - Property descriptor group
	 * @param printTable - Print table data
	 * @param rowStyle - Row style
	 */
	private static void getGroupData(IObject obj,
			PropertyDescriptorGroup prdg, PrintTableData printTable, byte rowStyle) {
		//add the name of the group
		printTable.addRowData(new PrintTableRowData(rowStyle, prdg.getNameKey()));
		//for all properties in the sub group
		if(prdg.getProperties() != null) {
			// Invisible properties and separators produce no row.
			for(PropertyDescriptor prd : prdg.getProperties()) {
				//visiblity of properties
				if(prd.isVisible(obj) && prd.getEditorType(obj) != PropertyEditor.SEPARATOR) {		
				
					// Numbered nodes print their own row plus all sub rows, so the single-row path
					// below is skipped.
					if (prd.isNumberedNode()) {
						printNumberNode(obj, prd, printTable);
						continue;
					}
					
					PrintTableRowData propLine = getPropData(obj, prd);
					printTable.addRowData(propLine);
				}
			}
		}
			
		//if there are dialog sub groups jump to them
	
		if(prdg.getDialogSubGroups() != null) {
			for(PropertyDescriptorGroup prdgSub : prdg.getDialogSubGroups()) {
				// Nested dialog subgroups always use row style 1, whatever style this group got.
				getGroupData(obj,prdgSub, printTable, (byte) 1 );
			}
		}
	}
	
	/**
	 * @param obj - Object to print
	 * @param dps - list of datapoint descriptors
	 * @param printTable - Print table data
	 */
	public static void getDataPointData(IObject obj, List<DataPointDescriptor> dps, PrintTableData printTable){
		if(dps!=null) {			
			// The "datapoints" header is added once, and only if some descriptor has at least one
			// address. With no addresses, no header is printed.
			boolean headerSet = false;
			int index=0;
			for(DataPointDescriptor dpd : dps) {	
				List<GroupAddress> dpAdresses = dpd.getAddresses(obj);	
				if(dpAdresses != null && dpAdresses.size() != 0) {
					// The index restarts for each descriptor, so its labels are joined as "A, B,
					// C".
					index = 0;
					PrintTableRowData propLine = new PrintTableRowData();
					propLine.addRowCellData(dpd.getDataPointNameKey(obj));
					StringBuffer addStr = new StringBuffer();
					for(GroupAddress groupAddress : dpAdresses) {
						if(!headerSet) {
							printTable.addRowData(new PrintTableRowData((byte) 2, Messages.getString("printAll.datapoints")));	
							headerSet = true;
						}
						if (index != 0) {
							addStr.append(", ");
						}
						index++;
						addStr.append(GroupAddress.getAsLabel(groupAddress));
					}
					propLine.addRowCellData(addStr.toString());
					printTable.addRowData(propLine);
				}
			}
		}		
	}
	
	/**
	 * @param obj - Object to print
	 * @param prd - Property descriptors
	 * @param printTable - Print table data
	 */
	public static void printNumberNode(IObject obj, PropertyDescriptor prd, PrintTableData printTable) {
		printTable.addRowData(getPropData(obj, prd));
		if(prd.isNumberedNode()) {
			int count = prd.getNumberedNodesCount(obj);
			// For each numbered node instance, the first sub property is printed with style 1 as a
			// heading row. The rest use the default style.
			for (int i = 0; i < count; i++) {
				List<PropertyDescriptor> pds = prd.getSubProperties(i);
				for (int j = 0 ; j < pds.size(); j++) {
					if (j == 0) {
						PrintTableRowData data = ObjectUtil.getStylePropData(obj, pds.get(j), (byte) 1);
						printTable.addRowData(data);
					} else {
						printTable.addRowData(getPropData(obj, pds.get(j)));
					}
				}
			}
		}		
	}
	
	/**
	 * @param obj - Object to print
	 * @param prd - Property descriptor
	 * @param rowStyle - Row style
	 * @return Print table row data with specific row style
	 */
	private static PrintTableRowData getStylePropData(IObject obj, PropertyDescriptor prd, byte rowStyle) {
		PrintTableRowData propLine = getPropData(obj, prd);
		propLine.setRowStyle(rowStyle);
		return propLine;
	}
	
	/**
	 * @param obj - Object to print
	 * @param prd - Property descriptor
	 * @return Print table row data
	 */
	public static PrintTableRowData getPropData(IObject obj, PropertyDescriptor prd){
		//add name of properties
		PrintTableRowData propLine = new PrintTableRowData();
		propLine.addRowCellData(prd.getDescriptionKey(obj));
		Object value = prd.getCurrentValue(obj);
		// Image editors add an image cell before the value cell, so these rows carry name, image
		// and value. The value must be a String or null, otherwise the cast fails.
		if(prd.getEditorType(obj) == PropertyEditor.ICON || prd.getEditorType(obj) == PropertyEditor.IMAGE) {
			propLine.addRowCellData(getImage((String)value, prd));
		} else if (prd.getEditorType(obj) == PropertyEditor.ANIMATION_ICON) {
			propLine.addRowCellData(getAnimationImage((String)value, prd));
		}
		//add value of property
		PropertyEditor editor = prd.getEditorType(obj);
		// A single-choice combo with a numeric value prints the chosen entry instead of the raw
		// number.
		if(prd.isSingle() && editor == PropertyEditor.COMBO_BOX) {
			if(value instanceof Number) { //single numeric
				propLine.addRowCellData(ObjectUtil.getNumberSingleValue(obj, prd));		
			} else {
				//text single val
				propLine.addRowCellData(value);
			}
		} else if(value instanceof Boolean){
			//boolean val
			propLine.addRowCellData(((Boolean)value).booleanValue() ? 
					Messages.getString("printAll.boolean.true") : 
					Messages.getString("printAll.boolean.false"));
		} else {	
			propLine.addRowCellData(value);
		}
		return propLine;
	}
	
	/**
	 * @param imageName - name of the image
	 * @param pd - property descriptor
	 * @return the image, null if no name is given
	 */
	public static Image getImage(String imageName, PropertyDescriptor pd) {
		Image image = null;
		// Null and "" both yield no image, and the holder is not consulted.
		if (imageName != null && !"".equals(imageName)) {
			image = ImageGroupHolder.getImage(imageName, pd);
		}
		return image;
	}
	
	/**
	 * @param imageName - name of the animation image
	 * @param pd - property descriptor
	 * @return the animation image, null if no name is given
	 */
	public static Image getAnimationImage(String imageName, PropertyDescriptor pd) {
		Image image = null;
		if (imageName != null && !"".equals(imageName)) {
			image = ImageGroupHolder.getAnimationImage(imageName, pd);
		}
		return image;
	}
	
	/**
	 * @param obj - Object
	 * @param prop - prop
	 * @return - value to print
	 */
	private static Object getNumberSingleValue(IObject obj, PropertyDescriptor prop) {
		// Without allowed values, a list is built: an optional additional label first, then every
		// integer from min to max as text.
		List<Object> values = prop.getAllowedValues(obj);
		if( values  == null) {
			values = new ArrayList<Object>();
			
			// get additional type
			String addValue = prop.getAdditionalTypeLabelKey();
			if(addValue != null) {
				values.add(addValue);
			}
			Object minValue = prop.getMinValue(obj);
			Object maxValue = prop.getMaxValue(obj);
			if(minValue instanceof Number && maxValue instanceof Number) {
				int start = ((Number)minValue).intValue();
				int end = ((Number)maxValue).intValue();
				for(int i=start; i <= end; i++) {
					values.add("" + i);
				}
			}
		}
		// The stored value is treated as 1-based after subtracting the offset. Example: label plus
		// min 0, max 3 gives [label,"0","1","2","3"]; value 3, offset 0 selects index 2, "1". A
		// value that is not an integer string throws NumberFormatException. An index outside the
		// list throws IndexOutOfBoundsException.
		if(values != null && values.size()>0) {
			int offset = prop.getSingleOffset() ;
			Object value = prop.getCurrentValue(obj);			
			if ( value != null) {
				return values.get(new Integer(value.toString()).intValue() - offset  - 1);
			} 
		}
		return null;
	}

	/**
	 * @param parent
	 * @return true if screen or one of screen childs are floor plan
	 */
	public static boolean containsFloorPlan(IPanel parent) {
		if(parent == null) {
			return false;
		} else if(isFloorPlan(parent.getWelcomeScreen())) {
			return true;
		} else {
			Vector<IObject> children = parent.getChildren();
			if(children != null) {
				for(IObject next : children) {
					boolean res = containsFloorPlan(next);
					if(res) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * @param obj - object to search
	 * @return -true if object is screen of type floor plan or if it is a container with a floor plan screen in childs
	 */
	private static boolean containsFloorPlan(IObject obj) {
		boolean res = false;
		if(obj instanceof IScreen) {
			return isFloorPlan((IScreen) obj);
		} else if(obj instanceof IContainer) {
			Vector<IObject> children = obj.getChildren();
			// Only screens that are direct children of a container are checked; deeper nesting is
			// not searched. The children vector is iterated without a null check.
			for(IObject next : children) {
				if(next instanceof IScreen) {
					res = isFloorPlan((IScreen) next);
					if(res) {
						return true;
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * @param obj - screen to test if is type floor plan 
	 * @return true if screen type is floor plan, else false
	 */
	public static boolean isFloorPlan(IScreen obj) {
		// Matching is by config name, and the screen subtype must be a CSType or the cast throws
		// ClassCastException.
		return CSType.PLAN.getConfigName().equals(((CSType)obj.getScreenSubType()).getConfigName());
	}
	
	/**@param obj - grid element
	 * @return the element in obj as grid element
	 */
	public static IGridElement getGridElement(IObject obj) {
		if (obj instanceof IGridElement) {
			return (IGridElement) obj;
		} else if (obj instanceof IWrapper && ((IWrapper) obj).getRealObject() instanceof IGridElement) {
			return (IGridElement)((IWrapper) obj).getRealObject();
		}
		return null;
	}
	
	/**
	 * @param prop - property name, nested parts are separated by .
	 * @param obj - object whose configuration node is read
	 * @return the value of the property, null if the object has no configuration node
	 */
	public static Object getObjectProperty(String prop,IObject obj) {
		ConfigNode configuration = obj.getNode();
		if (configuration == null){
			return null;
		}
		// A name without a dot is read directly from the node.
		if (prop.indexOf(".") == -1) {
			return configuration.getProperty(prop);
		}
		// split takes a regex, so the dot is escaped; "a.b.c" becomes ["a","b","c"].
		String []path = prop.split("\\.");
		Object res = Expression.extractValue(path, configuration, 1);		
		return res;
		
	}
	
	/**
	 * @param function
	 * @return the function type
	 */
	public static int getFunctionType(String function) {
		// The number before the first dot is the type, e.g. " 12.3 " gives 12. Any text without a
		// dot, "-" included, gives -1. A non-numeric prefix throws NumberFormatException.
		function = function.trim();
		int index = function.indexOf('.');
		if (index != -1) {
			return (Integer.parseInt(function.substring(0, index)));
		} else if ("-".equals(function)){
			return -1;
		}else {
			return -1;
		}
	}

	/**@param descriptors -  list of data points descriptors
	 * @param name- id of the descriptor we search for
	 * @return the descriptor that id is <b>name</b> and its in array <b>descriptors</b>, null if not found
	 */	
	public static DataPointDescriptor getDescriptor(List<DataPointDescriptor> descriptors,String name){
		// The first descriptor whose id equals name wins. A descriptor with a null id throws
		// NullPointerException.
		for (int i=0; i <descriptors.size(); i++){
			if (descriptors.get(i).getId().equals(name)){
				return descriptors.get(i);
			}
		}
		return null;
	}
}
