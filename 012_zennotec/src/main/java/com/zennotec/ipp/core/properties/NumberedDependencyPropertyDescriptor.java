package com.zennotec.ipp.core.properties;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.Activator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.core.runtime.IStatus;

/**
 * A custom PD class that performs dependency management in a numbered context. Means the dependencies are maintained
 * only globally, not level by level (as ordinary PDs do)
 */
public class NumberedDependencyPropertyDescriptor extends NumberedPropertyDescriptor {
	private String parentNode;
	
	/**
	 * Indices run from 0 to maxValue - 1. The list for each index is built once and cached; null
	 * is returned when there are no sub properties.
	 */
	@Override
	public List<PropertyDescriptor> getSubProperties(int index) {
		if (index < 0 || index >= ((Number)maxValue).intValue()) {
			throw new IndexOutOfBoundsException(Messages.format("PropertyDescriprorImpl.badIndex", //$NON-NLS-1$
					new String[]{index+""}));		 //$NON-NLS-1$
		}
		
		/* Starting index of each numbered set will be 1 (not 0 as it works with arrays)
		 * That is, the first numbered set (index = 0) gets property ids ending with 1.
		 */
		index += 1;		
		
		List<PropertyDescriptor> result = null;
		if (subProperties != null) {
			// If we have already calculated sub properties, return them.
			if (indexedSubProperties == null) {
				indexedSubProperties = new WeakHashMap<>();
			}
			// Cache keys are 1-based, for example index 0 is stored under 1.
			result = indexedSubProperties.get(index);
			if (result == null) {
				// Clone system's numbered property descriptors for new indices
				result = new ArrayList<PropertyDescriptor>();
				PropertyDescriptor helper = null;
				for(PropertyDescriptor pd : subProperties) {
					PropertyDescriptor newPD = null;
					String newId = getNewId(id, pd.getId(), index);
					
					// Check whether the user has defined it
					newPD = (PropertyDescriptorImpl)MetaDataManager.get(newId);
					if (newPD == null) {
						newPD = cloneSubPd(pd, newId, helper, index);
						// A cloned helper is handed only to the sub property cloned right after
						// it.
						helper = newPD instanceof HelperPropertyDescriptor ? newPD : null;
						MetaDataManager.addDescriptor(newPD.getId(), newPD);
					}
					// Every descriptor, user-defined or cloned, is linked back to this one.
					newPD.setNumberedParent(this);					
					
					result.add(newPD);
				}
				indexedSubProperties.put(index, result);
			}
		}
		return result;
	}

	/**
	 * Copies src under newId and rewrites its listeners, texts and dependencies so the copy
	 * follows the renumbered siblings instead of the originals.
	 */
	@Override
	protected PropertyDescriptor cloneSubPd(PropertyDescriptor src, String newId, PropertyDescriptor helper, int index) {
		boolean impl = false;
		PropertyDescriptor res = null;
		try {
			if (src instanceof PropertyDescriptorImpl) {
				impl = true;
				res = (PropertyDescriptor)((PropertyDescriptorImpl)src).clone();
			} else if (src instanceof HelperPropertyDescriptor) {
				res = (PropertyDescriptor)((HelperPropertyDescriptor)src).clone();
			}
		} catch(CloneNotSupportedException cns) {
			// never come here
			Activator.log(IStatus.ERROR,
					"Unexpected error creating a PD object: " + src.getId(), cns); //$NON-NLS-1$
		}
		
		res.setId(newId);
		
		if (impl) {
			PropertyDescriptorImpl tmp = (PropertyDescriptorImpl)res;
			// Reset the cached split id so that it matches the new id.
			tmp.splitId = null;
			
			// The copy gets its own empty listener list, so it never notifies the listeners of
			// src.
			if (tmp.listeners != null) {
				tmp.listeners = new CopyOnWriteArrayList<>();
			}	   	  
			
			if (tmp.iObjectToExtendedType != null) {
				tmp.iObjectToExtendedType = new WeakHashMap<>(tmp.iObjectToExtendedType);
			}
			
			if (tmp.localized) {
				String key = new String(src.getDefaultLocalizationKey());
				String value = new String(src.getDefaultLocalizationValue());
				// The first placeholder becomes the set's index, so index 3 turns "{0}" into
				// "{3}".
				value = value.replace("{0}", "{" + index + "}"); //$NON-NLS-1$ //$NON-NLS-2$
				tmp.defaultLocalizationKey = key;
				tmp.defaultLocalizationValue = value;
			}
			
			PropertyDescriptor numberedHelper = tmp.getNumberedHelper();
			if (numberedHelper != null) {
				String newHelperId = getNewId(id, numberedHelper.getId(), index);
				NumberedPropertyDescriptor newNumberedHelper = 
					(NumberedPropertyDescriptor)MetaDataManager.get(newHelperId);
				// This may be null when no descriptor is registered under the renumbered helper id
				// yet.
				tmp.setNumberedHelper(newNumberedHelper);
			}
			
			String oldVisible = tmp.dependencies.getVisibilityCondition();
			List<DependencyHolder> dependencies = tmp.dependencies.getDependencies();
			if (dependencies != null) {
				List<DependencyHolder> depsToRemove = new LinkedList<DependencyHolder>();
				// Update the dependency ids related to SubProperties
				for(DependencyHolder dh : dependencies) {
					String dhId = dh.getId();
					
					// There are two cases:
					// 1 ) visibility of a sub-property depends on another sub-property
					for (PropertyDescriptor pd : subProperties) {
						if (dhId.equals(pd.getId())) {
							if (pd instanceof PropertyDescriptorImpl) {
								String newDepId = getNewId(id, pd.getId(), index);
								oldVisible = oldVisible.replace(dhId, newDepId);
								depsToRemove.add(dh);
								
								// Remove the current listener from the old defined dependency targets.
								PropertyDescriptorImpl prop = (PropertyDescriptorImpl)MetaDataManager.get(newDepId);
								if (prop != null && prop.listeners != null) {
	   		   	    			prop.listeners.remove(src);
	   		   	    		}
	   		   	    		break;
							}
						}
					}
					
					// 2) visibility of a sub-property depends on a property of the parent panel
					PropertyDescriptor parent = getNumberedParent();
					if (parent != null && parent instanceof NumberedPropertyDescriptor) {
						for (PropertyDescriptor pd : ((NumberedPropertyDescriptor)parent).subProperties) {
							if (dhId.equals(pd.getId())) {
								if (pd instanceof PropertyDescriptorImpl) {
									// The parent-level index is read from this descriptor's own
									// id, so the dependency points to the parent set this copy
									// belongs to.
									int newIndex = getIndex(id, dhId);
									String newDepId = getNewId(parent.getId(), pd.getId(), newIndex);
									oldVisible = oldVisible.replace(dhId, newDepId);
									depsToRemove.add(dh);
									
									// Remove the current listener from the old defined dependency targets.
									PropertyDescriptorImpl prop = (PropertyDescriptorImpl)MetaDataManager.get(newDepId);
									if (prop != null && prop.listeners != null) {
				   		    			prop.listeners.remove(src);
				   		    		}
			   		    			break;
								}
							}
						}
					}
				}				
				
				// Clean the dependency list from the old (invalid) settings.
				for(DependencyHolder dh : depsToRemove) {
	   		    	dependencies.remove(dh);
			    }
				
				// Add the new visibility condition.
				tmp.dependencies.addVisibilityCondition(oldVisible);
			} else if (tmp.dependencies.datatypes != null) {
				// There is a datatype dependency.
				Iterator<Type> it = tmp.dependencies.datatypes.keySet().iterator();
				while(it.hasNext()) {
					Type t = it.next();
					String val = tmp.dependencies.datatypes.get(t);
					// The referenced property id is the text between the first "{" and the first
					// "}".
					String propId = val.substring(val.indexOf("{") + 1, val.indexOf("}")); //$NON-NLS-1$ //$NON-NLS-2$
					for (PropertyDescriptor pd : subProperties) {
   						if (pd.getId().equals(propId)) {
   							String newDepId = getNewId(id, pd.getId(), index);
   		   	    			
   		   	    			// Remove the current listener from the old defined dependency targets.
   		   	    			PropertyDescriptorImpl prop = (PropertyDescriptorImpl)MetaDataManager.get(newDepId);
   		    	    		tmp.dependencies.datatypes.put(t, val.replace(propId, newDepId));
   		    	    		tmp.dependencies.typeDependencies.remove(pd);
   		    	    		if (prop != null) {
   		    	    		if (!tmp.dependencies.typeDependencies.contains(prop)) {
   		    	    			tmp.dependencies.typeDependencies.add(prop);	
   		    	    		}
   		    	    		
   		    	    		if (prop.listeners != null) {
   		   	    				prop.listeners.remove(src);
   		   	    			}
   		    	    		prop.addListener(tmp);
   		    	    		}
   						}
					}
				}
			}
			
			/* If tmp is a numbered pd, then we will instantiate its subproperties
			 * to connect their listening facility to the original model
			 */
			if (tmp instanceof NumberedPropertyDescriptor && tmp.maxValue != null) {
				// maxValue must be a Byte here. Building every index registers the nested copies
				// as listeners. Without a maxValue they are built on first use.
				byte max = (Byte) tmp.maxValue;
				for(byte i = 0; i < max; i++) {
					tmp.getSubProperties(i);
				}
			}
		}
		
		if (helper != null) {
			setHelper(res, helper);
		}
		return res;
	}

	/**
	 * The batch makes the set a single undo step, and only the first sub property is used to find
	 * or create the container node.
	 */
	@Override
	public void setValue(IObject obj, Object value) {
		obj = changeToRealObject(obj);
		
		/*
		 * If there are multiple child nodes (that gives several sub property IDs), we create the
		 * group op.
		 */
		DoManager.getInstance().startForwardBatch();
		// In this case, we should consider the first sub property only.
		PropertyDescriptor pd = subProperties.get(0);
		String[] tokens = getPropertyTokens(pd.getId());
		ConfigNode container = PropertyDescriptorImpl.findConfigNode(obj, tokens[0]);
		if (container == null) {
			container = AbstractObject.createConfigurationNodes(obj, tokens[0]+tokens[1]);
		}
		
		// Set the value of the current property only; the whole batch is registered in the do-manager.
        SetValueOperation operation = new SetValueOperation(Messages.getString("PropertyDescriptorImpl.setValueOp"), //$NON-NLS-1$
        											   this, obj, value, null, container, tokens[1]);
        DoManager.getInstance().execute(operation);
        DoManager.getInstance().stopForwardBatch();		
	}

	@Override
	public int getNumberedNodesCount(IObject obj) {
		obj = changeToRealObject(obj);
		// In a Dependency PD, the accepted index is 0
		checkNumberedNodeIndex(0);
		// The current value is the number of numbered nodes.
		return ((Number)getCurrentValue(obj)).intValue();
	}

	public String getParentNode() {
		return parentNode;
	}

	public void setParentNode(String parentNode) {
		this.parentNode = parentNode;
	}

	/**
	 * Example: id "a.b.count", subId "a.b.timer.mode", index 2 and no parentNode give
	 * "a.b.timer2.mode". A parentNode "p" gives "a.b.p.timer2.mode".
	 */
	private String getNewId(String numberedId, String subId, int index) {
		String path = numberedId.substring(0, numberedId.lastIndexOf(".")+1);
		String newId = path;
		if (parentNode != null) {
			newId += parentNode + ".";
		}
		
		int diffIndex = path.length();
		// When subId lies outside the path, the cut moves back to the last dot of subId within the
		// path length.
		if (!subId.startsWith(path)) {
			do {
				diffIndex--;
			} while (!subId.substring(0, diffIndex).endsWith("."));
		}
		
		String tmp = subId.substring(diffIndex);
		String[] tokens = tmp.split("\\.");
		newId += tokens[0] + index;
		for(int i = 1; i < tokens.length; i++) {
			newId += "." + tokens[i];
		}
		
		return newId;
	}
	
	/**
	 * Example: id "a.b.count" and current "a.b.timer.mode" give {"a.b.", "timer"}, with parentNode
	 * appended to the first entry.
	 */
	private String[] getPropertyTokens(String current) {
		String path = id.substring(0, id.lastIndexOf(".")+1);
		String[] result = new String[2];
		result[0] = path;
		if (parentNode != null) {
			result[0] += parentNode + ".";
		}
		
		int diffIndex = path.length();
		if (!current.startsWith(path)) {
			do {
				diffIndex--;
			} while (!current.substring(0, diffIndex).endsWith("."));
		}
		
		String tmp = current.substring(diffIndex);
		String[] tokens = tmp.split("\\.");
		result[1] = tokens[0];

		return result;
	}
	
	/**
	 * Example: numberedId "a.timer2.count" and otherId "a.timer.mode" give 2. A remainder that is
	 * not digits throws NumberFormatException.
	 */
	private int getIndex(String numberedId, String otherId) {
		String path = numberedId.substring(0, numberedId.lastIndexOf("."));
		
		int diffIndex = path.length();
		do {
			diffIndex--;
			
			if (!path.startsWith(otherId.substring(0, diffIndex))) {
				System.out.println(path);
				System.out.println(diffIndex);
			}
		} while (!path.startsWith(otherId.substring(0, diffIndex)));
		
		String index = path.substring(diffIndex);
		return Integer.valueOf(index);
	}
}
