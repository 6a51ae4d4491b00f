/*
 * Implements a tree node that links a parent, a child list and an optional backing IObject, and
 * keeps the model side in step with the tree. The constructors register the node with its parent
 * when it is built. setName and setProjectObject keep names in step with the backing object, while
 * removeFromParent and addToParent remove or add that object on the nearest ancestor that has one.
 * delete and dispose tear a node down but leave its child list in different end states.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.overview.OverviewComposite;

import java.util.Vector;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

public class ProjectElementImpl implements ProjectElement {

	ProjectElement parent;
	String name;
	/**
	 * Defaults to PROJECT; the constructors assign the real kind only after the node is registered
	 * with its parent.
	 */
	int kind = ProjectElement.PROJECT;

	IObject object = null;
	
	Vector<ProjectElement> children;
	
	public ProjectElementImpl(ProjectElement parent, String name) {
		this(parent, name, ProjectElement.PROJECT);
	}

	public ProjectElementImpl(ProjectElement parent, String name, int kind) {
		children = new Vector<ProjectElement>();
		this.parent = parent;
		this.name = name;
		// Registration happens here, before kind is assigned, so any code run by the parent's
		// addProjectElement sees this node as PROJECT.
		if(parent != null) {
			OverviewComposite.resizeTrees();
			parent.addProjectElement(this);
		}
		this.kind = kind;
	}
	
	public ProjectElementImpl(ProjectElement parent, String name, int kind, int position) {
		children = new Vector<ProjectElement>();
		this.parent = parent;
		this.name = name;
		if(parent != null) {
			OverviewComposite.resizeTrees();
			Vector<ProjectElement> parentChildren = parent.getChildren();
			// Clamps a position past the end: with three siblings and position 7, the node is
			// inserted at index 3. This path writes to the vector directly and so skips the
			// duplicate check in addProjectElement.
			if(parentChildren.size() < position)
				position = parentChildren.size();
			
			parent.getChildren().insertElementAt(this, position);
		}
		this.kind = kind;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
		// The tree name is stored first, and the object is renamed only when its name differs. For
		// panels, undo history recording is paused around the rename and resumed in finally, so it
		// restarts even if setName throws.
		if(object != null && !object.getName().equals(name)) {
			if(object instanceof IPanel)
				DoManager.getInstance().stopAddToHistoryState();
			try {
				object.setName(name);
			} finally {
				if(object instanceof IPanel)
					DoManager.getInstance().startAddToHistoryState();
			}
		}
	}
	
	public ProjectElement getParent() {
		return parent;
	}
	
	public void setParent(ProjectElement parent) {
		this.parent = parent;
	}
	
	/**
	 * Detaches the node from its parent and leaves an empty, non-null child list; the backing
	 * object is kept.
	 */
	public boolean delete() {
		parent = null;
		
		if(children != null) {
			children.clear();
			children = null;
		}
		children = new Vector<ProjectElement>();
		
		return true;
	}

	/**
	 * Unlike delete, this leaves children null, so getChildren returns null and hasChildren
	 * returns false until addProjectElement recreates the list.
	 */
	public void dispose() {
		object = null;
		
		if(children != null) {
			children.clear();
			children = null;
		}
		if(parent != null) {
			parent = null;
		}
	}
	
	public Vector<ProjectElement> getChildren() {
		return children;
	}
	
	public IPath getPath() {
		return null;
	}
	
	/**
	 * Prepends each ancestor's name with a slash, while PROJECT-kind ancestors add an empty
	 * segment, and the node's own name is never included. For project P, then folder Panels, then
	 * level L1 above this node, the result goes L1, then Panels/L1, then /Panels/L1.
	 */
	public String getPathInProject() {
		String result = "";
		
		ProjectElement parentEl = getParent();
		
		while(parentEl != null) {
			int kind = parentEl.getProjectKind();
			
			result = (kind != PROJECT ? parentEl.getName() : "") + (result.equals("") ? "" : "/" + result) ;
			
			parentEl = parentEl.getParent();
		}
		
		return result;
	}
	
	public Object getResourceElement() {
		return null;
	}
	
	public String getProject() {
		return name;
	}
	
	public IObject getProjectObject() {
		return object;
	}
	
	public void setProjectObject(IObject object) {
		this.object = object;
		// For application, control and function nodes the tree name wins and is pushed to the
		// object; for every other kind the object's name overwrites the tree name. A null object
		// only clears the link.
		if(object != null) {
			if(kind == APPLICATION || kind == CONTROL || kind == FUNCTION) {
				String objName = object.getName();
				
				if(objName != null && name != null && !objName.equals(name)) {
					if(object instanceof IPanel)
						DoManager.getInstance().stopAddToHistoryState();
					try {
						object.setName(name);
					} finally {
						if(object instanceof IPanel)
							DoManager.getInstance().startAddToHistoryState();
					}
				}
			} else
				name = object.getName();
		}
	}
	
	public boolean hasChildren() {
		if(children != null)
			return children.size() != 0;
		return false;
	}

	public void removeFromParent() {
		removeFromParent(false);
	}
	
	public void removeFromParent(boolean clearConfiguration) {
		if(parent != null) {
			
			// Starts at the parent and climbs until some ancestor has a backing object;
			// parentObject stays null if none does.
			IObject parentObject = parent.getProjectObject();
			ProjectElement tmpParent = parent;
			
			while(tmpParent != null && parentObject == null) {
				tmpParent = tmpParent.getParent();
				if(tmpParent != null)
					parentObject = tmpParent.getProjectObject();
			}
			
			Vector<ProjectElement> parentChildren = parent.getChildren();
			
			for(int i = 0; i < parentChildren.size(); i++) {
				ProjectElement element = parentChildren.elementAt(i);
				if(element.equals(this)) {
					parentChildren.removeElement(element);
					break;
				}
			}
			
			Object projectObject = getProjectObject();
			
			// Under a Project, a wrapped object is compared through its real object.
			if(projectObject != null && projectObject instanceof IWrapper && parentObject instanceof Project) {
				projectObject = ((IWrapper)projectObject).getRealObject();
			}
			
			if(parentObject != null && projectObject != null) {
				Vector<IObject> childrenObj = parentObject.getChildren();
				for(int i = 0; i < childrenObj.size(); i++) {
					IObject element = childrenObj.elementAt(i);
					// An exact match is removed through the owner's own remove call and also from
					// this children vector, and then the scan stops.
					if(element.equals(projectObject)) {
						if(parentObject instanceof IPanel) {
							IPanel panel = (IPanel)parentObject;
							panel.remove(element, clearConfiguration);
						} else if(parentObject instanceof IContainer) {
							IContainer container = (IContainer)parentObject;
							container.remove(element, clearConfiguration);
						} else if(parentObject instanceof Project) {
							Project proj = (Project)parentObject;
							proj.remove(element, clearConfiguration);
						}
						
						childrenObj.removeElement(element);
						break;
					} else if (element instanceof IApplication){
						
						boolean equalsRealObj = false;
						
						if(element.isCrossReference() && ((IObject)projectObject).isCrossReference() && element instanceof IWrapper && projectObject instanceof IWrapper) {
							equalsRealObj = ((IWrapper)element).getRealObject().getClass().equals(((IWrapper)projectObject).getRealObject().getClass()) && parentObject instanceof Project;
						}
						
						if(equalsRealObj) {
							if(parentObject instanceof IPanel) {
								IPanel panel = (IPanel)parentObject;
								panel.remove(element, clearConfiguration);
							} else if(parentObject instanceof IContainer) {
								IContainer container = (IContainer)parentObject;
								container.remove(element, clearConfiguration);
							}
						}
					} else if(element instanceof IOperation) {
						
						boolean equalsRealObj = false;
						
						if(element.isCrossReference() && ((IObject)projectObject).isCrossReference() && element instanceof IWrapper && projectObject instanceof IWrapper) {
							equalsRealObj = ((IWrapper)element).getRealObject().getClass().equals(((IWrapper)projectObject).getRealObject().getClass());
						}
						
						// Operations under a screen match by the same class when they are not
						// cross-references, or by the class of the real object when both are
						// wrapped cross-references; the scan does not stop at the first match.
						if(((!element.isCrossReference() && element.getClass().equals(projectObject.getClass())) || equalsRealObj) && parentObject instanceof IScreen) {
							IScreen screen = (IScreen)parentObject;
							screen.remove(element, clearConfiguration);
						}
						
					}
				}
			}
		}
		
		// Reached whether or not a parent was set, so the node is always detached afterwards.
		parent = null;
	}
	
	public void addToParent() {
		
		if(parent != null) {
			
			IObject parentObject = parent.getProjectObject();
			ProjectElement tmpParent = parent;
			
			while(tmpParent != null && parentObject == null) {
				tmpParent = tmpParent.getParent();
				if(tmpParent != null)
					parentObject = tmpParent.getProjectObject();
			}
			
			IObject projectObject = getProjectObject();
			
			// Only panel and container owners receive the object and other owners are ignored. Add
			// failures are logged, not rethrown, and the tree child list and parent link are left
			// as they were.
			if(parentObject != null) {
				if(parentObject instanceof IPanel) {
					IPanel panel = (IPanel)parentObject;
					try {
						panel.add(projectObject);
					} catch (IPPObjectOperationException e) {
						Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));
					}
				} else if(parentObject instanceof IContainer) {
					IContainer container = (IContainer)parentObject;
					try {
						container.add(projectObject);
					} catch (IPPObjectOperationException e) {
						Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));
					}
				}
			}
		}
	}

	public void reset() {
	}

	public void addProjectElement(ProjectElement child) {
		if(children == null)
			children = new Vector<ProjectElement>();
		// Duplicates are detected by equals, so adding an existing child changes nothing.
		if(!children.contains(child))
			children.addElement(child);
	}

	public int getProjectKind() {
		return kind;
	}
	
	/**
	 * Returns the first direct child of the given kind, or null when none matches or the node has
	 * no children.
	 */
	public ProjectElement getProjectElementFolder(int kind) {
		ProjectElement res = null;
		
		if(hasChildren()) {
			for(int i = 0; i < children.size(); i++) {
				ProjectElement el = children.elementAt(i);
				if(el.getProjectKind() == kind) {
					res = el;
					break;
				}
			}
		}
		
		return res;
	}
}
