package com.zennotec.ipp.impl.library.overview.tree.template;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.TemplateFilesHolder;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

/**
 * Template model that holds the tree of template elements.
 */
public class TemplatesModel {
	public static final String MY_TEMPLATES = Messages.getString("TemplatesModel.MyTemplates"); //$NON-NLS-1$
    public static final String FUNCTION_SCREENS = Messages.getString("TemplatesModel.FunctionScreens"); //$NON-NLS-1$
    public static final String APPLICATION_SCREENS = Messages.getString("TemplatesModel.ApplicationScreens"); //$NON-NLS-1$
    public static final String CONTROL_FRAMES = Messages.getString("TemplatesModel.ControlFrames"); //$NON-NLS-1$
    
    private TemplateElement myTemplate;
    private Vector<IObject> templates = new Vector<IObject>();
    private IObjectListener libraryListener = null;
    private IObjectListener templateListener = null;
    
    /**
     * Construct TemplatesModel that will read all templates from library
     * @param templateListener listener that binds templates overview with TemplatesModel
     */
    public TemplatesModel(IObjectListener templateListener) {
    	// The active project's name fills the unused path argument.
    	this(Project.getActiveProject().getName(), templateListener);
    }
    
    /**
     * Construct TemplatesModel that will read all templates from library
     * @param path not used
     * @param templateListener listener that binds templates overview with TemplatesModel
     */
    public TemplatesModel(String path, IObjectListener templateListener) {
    	//Disable adding to history of all actions from loading templates.
    	DoManager.getInstance().stopAddToHistoryState();    	
    	
    	this.templateListener = templateListener;
    	init();
    	
    	//Enable again
    	DoManager.getInstance().startAddToHistoryState();
    }
    
    /**
     * load templates from library
     */
    private void init() {
        myTemplate = new TemplateElementImpl(null, MY_TEMPLATES);
        // Folders get kinds 2, 4 and 6; their leaves are created with 3, 5 and 7.
        TemplateElement functionPagesTemplate = new TemplateElementImpl(myTemplate, FUNCTION_SCREENS, TemplateElement.FUNCTION_FOLDER);
        TemplateElement appPagesTemplate = new TemplateElementImpl(myTemplate, APPLICATION_SCREENS, TemplateElement.APPLICATION_FOLDER);
        TemplateElement controlFramesTemplate = new TemplateElementImpl(myTemplate, CONTROL_FRAMES, TemplateElement.CONTROL_FOLDER);
        
        try {
        	TemplateFilesHolder templateHolder = TemplateFilesHolder.getInstance();
        	List<File> templateFiles = templateHolder.getTemplateFiles();
            for (int i = 0; i < templateFiles.size(); i++) {
                File file = templateFiles.get(i);
                
                //Read template file
                ZipFile zip = new ZipFile(file);
    			// Each archive must hold an entry named exactly like the archive file itself;
    			// without it the entry is null, getInputStream throws, and no later file in the
    			// list is read.
    			ZipEntry configEntry = zip.getEntry(file.getName());
    			InputStream in = zip.getInputStream(configEntry);
    			
    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			byte[] buff = new byte[1024];
    			int read = -1;
    			while ((read = in.read(buff)) != -1) {
    				bos.write(buff, 0, read);
    			}
    			
    			in.close();
    			zip.close();
    			
    			//Retrieve name of template from XML
    			String template = new String(bos.toByteArray());
    			
    			boolean ok = false;
    			int index = template.indexOf("name=\""); //$NON-NLS-1$
    			String endName = "\""; //$NON-NLS-1$
    			
    			//try single quote
		        if (index == -1) {
					index = template.indexOf("name='"); //$NON-NLS-1$
					endName = "'"; //$NON-NLS-1$
				}
		        
				// The name is taken from the first name=" in the whole file; name=' is tried only
				// when no double-quoted form exists anywhere. The value starts 6 characters after
				// the match, and the closing quote is searched from one character past that, so an
				// empty value runs on to a later quote. With no closing quote, substring throws
				// and the catch below ends the whole loop.
				if (index != -1) {
					//Extract name
					String name = template.substring(index + 6, template.indexOf(endName, index+7));
					
					//Match file with some found in library
					IObject[] operations = ObjectsRegistry.getObject(IObject.Type.OPERATION, null);
					// Matching order is operation, then screen, then application, and the first
					// node whose name equals the extracted name wins. A file matching none of them
					// is passed to deleteTemplateFile, while a file with no name attribute is only
					// skipped.
					for (IObject operation : operations) {
						if (operation.getNode().getName().equals(name)) {
							// This name is provisional; after loading, the element is renamed from
							// the loaded object's name, made unique within the same folder.
							String findName = findName(controlFramesTemplate, name);
							TemplateElement operationTemplate = new TemplateElementImpl(controlFramesTemplate, findName, TemplateElement.CONTROL);
							IObject fromTemplate = operation.loadFromTemplate(file);
							findName = findName(controlFramesTemplate, fromTemplate.getName());
							addToTemplates(fromTemplate);
							operationTemplate.setTemplateObject(fromTemplate);
							templateHolder.addTemplate(fromTemplate, file);
							operationTemplate.setTemplatePath(file.getAbsolutePath());
							operationTemplate.setName(findName);
							ok = true;
							break;
						}
					}
					
					if (!ok) {
						IObject[] screens = ObjectsRegistry.getObject(IObject.Type.SCREEN, null);
						for (IObject screen : screens) {
							if (screen.getNode().getName().equals(name)) {
								String findName = findName(functionPagesTemplate, name);
								TemplateElement screenTemplate = new TemplateElementImpl(functionPagesTemplate, findName, TemplateElement.FUNCTION);
								IObject fromTemplate = screen.loadFromTemplate(file);
								findName = findName(functionPagesTemplate, fromTemplate.getName());
								addToTemplates(fromTemplate);
								screenTemplate.setTemplateObject(fromTemplate);
								templateHolder.addTemplate(fromTemplate, file);
								screenTemplate.setTemplatePath(file.getAbsolutePath());
								screenTemplate.setName(findName);
								ok = true;
								break;
							}
						}
					}
					
					if (!ok) {
						IObject[] applications = ObjectsRegistry.getObject(IObject.Type.APPLICATION, null);
						for (IObject application : applications) {
							if (application.getNode().getName().equals(name)) {
								String findName = findName(appPagesTemplate, name);
								TemplateElement applicationTemplate = new TemplateElementImpl(appPagesTemplate, findName, TemplateElement.APPLICATION);
								IObject fromTemplate = application.loadFromTemplate(file);
								findName = findName(appPagesTemplate, fromTemplate.getName());
								addToTemplates(fromTemplate);
								applicationTemplate.setTemplateObject(fromTemplate);
								templateHolder.addTemplate(fromTemplate, file);
								applicationTemplate.setTemplatePath(file.getAbsolutePath());
								applicationTemplate.setName(findName);
								ok = true;
								break;
							}
						}
					}
					
					if (!ok) {
						// The null first argument is passed as is; only the file path identifies
						// what to delete.
						templateHolder.deleteTemplateFile(null, file.getPath());
					}
					
				} 
            }
        } catch (Exception ioe) {
            Activator.getDefault().getLog().log(
            		new Status(
        				IStatus.ERROR,
    					"com.zennotec.ipp.library", //$NON-NLS-1$
                    	ioe.getMessage(), null, ioe));
        }
    }
    
    /**
     * Collects the object and its direct children only; deeper descendants get no listeners from
     * setLibraryListener.
     */
    private void addToTemplates(IObject template) {
    	templates.addElement(template);
    	Vector<IObject> children = template.getChildren();
    	if (children != null) {
	    	for (IObject child : children) {
	    		templates.addElement(child);
	    	}
    	}
    }

    /**
     * Remove template representation from model, does not remove files        
     */    
    public void removeTemplate(TemplateElement templateEl) {
    	if (templateEl != null) {
	        // The parent is read before detaching because it is still needed to drop the element
	        // from its children.
	        TemplateElement parent = templateEl.getParent();
	        templateEl.removeFromParent();
	        parent.getChildren().remove(templateEl);
    	}
    }
    
    /**
     * Bind templates with library overview
     * @param listener listener that binds templates overview with library overview
     */
    public void setLibraryListener(IObjectListener listener) {
    	// Attaches both listeners only to objects collected so far. Elements added later need
    	// setListenersTo. A null listener attaches nothing but still replaces the stored one.
    	libraryListener = listener;
    	if (libraryListener != null) {
    		for (IObject template : templates) {
    			template.addIObjectChangeListener(libraryListener);
    			template.addIObjectChangeListener(templateListener);
    		}
    	}
    }
    
    /**
     * Bind the template object of the given element with the library and template listeners
     * @param element template element whose object gets the listeners
     */
    public void setListenersTo(TemplateElement element) {
    	// Unlike setLibraryListener, only the element's own object gets listeners, not its
    	// children.
    	IObject template = element.getTemplateObject();
    	if (template != null) {
	    	template.addIObjectChangeListener(libraryListener);
	    	template.addIObjectChangeListener(templateListener);
    	}
    }
    
    
    /**
     * Add new template that will be registered under type of passed
     * template node
     * @param templateEl template that will be registered
     */
    public void addTemplate(TemplateElement templateEl) {
    	int kind = templateEl.getTemplateKind();
    	switch(kind) {
    		// TEMPLATE is ignored. The function, application and control folders are added
    		// directly under the root. Any other kind goes into the folder looked up by that kind
    		// and, only here, gets listeners.
    		case TemplateElement.TEMPLATE: {
    			break;
    		}
    		case TemplateElement.APPLICATION_FOLDER: 
    		case TemplateElement.CONTROL_FOLDER: 
    		case TemplateElement.FUNCTION_FOLDER: {
    			myTemplate.addTemplate(templateEl);
    			break;
    		}
    		default: {
    			TemplateElement folder = myTemplate.getTemplateElementFolder(kind);
    			folder.addTemplate(templateEl);
    			setListenersTo(templateEl);
    		}
    	}
    }
    
    public void renameTemplateElement(TemplateElement templEl, String newName) {
    	templEl.setName(newName);
    }
    
    public TemplateElement getTemplates() {
    	return myTemplate;
    }
    
    /**
     * Find template node respresented by given object
     * @param object object to search by
     * @return template node respresented by given object
     */
    public TemplateElement findTemplateElement(IObject object) {
    	return findTemplateElement(myTemplate, object);
    }
    
	/**
     * Find template node respresented by given object
     * @param templEl root template node
     * @param object object to search by
     * @return template node respresented by given object
     */
    public TemplateElement findTemplateElement(TemplateElement templEl, IObject object) {
    	TemplateElement result = null;
        Vector<TemplateElement> children = templEl.getChildren();
        for (int i = 0; i < children.size(); i++) {
            TemplateElement templElement = children.elementAt(i);
            IObject elObject = templElement.getTemplateObject();
            if (elObject != null && elObject.equals(object)) {
                result = templElement;
                break;
            }
            // A match found deeper does not stop the loop: a later sibling whose object matches
            // directly replaces it. The root itself is never compared.
            if (result == null) {
                result = findTemplateElement(templElement, object);
            }
        }
        return result;
    }
    
    /**
     * Find template with path
     * @param path template path
     * @return templeate that has this path, null otherwise
     */
    public TemplateElement findTemplateWithPath(String path) {
    	return findTemplateWithPath(myTemplate, path);
    }
    
    /**
     * Find template node with given path under root
     * @param templEl root template node
     * @param path template path
     * @return template node with given path
     */
    public TemplateElement findTemplateWithPath(TemplateElement templEl, String path) {
    	TemplateElement result = null;
        Vector<TemplateElement> children = templEl.getChildren();
        for (int i = 0; i < children.size(); i++) {
            TemplateElement templElement = children.elementAt(i);
            String elPath = templElement.getTemplatePath();
            // Paths compare case-insensitively; a null path never matches.
            if (elPath != null && elPath.equalsIgnoreCase(path)) {
                result = templElement;
                break;
            }

            if (result == null) {
                result = findTemplateWithPath(templElement, path);
            }
        }
        return result;
    }
    
    /**
     * Find template node by name
     * @param name name to search by
     * @return template node
     */
    public TemplateElement findTemplateElement(String name) {
    	return findTemplateElement(myTemplate, name);
    }

    /**
     * Find template node by name under root
     * @param templEl root template node
     * @param name name to search by
     * @return template node
     */
    public TemplateElement findTemplateElement(TemplateElement templEl, String name) {
        TemplateElement result = null;
        Vector<TemplateElement> children = templEl.getChildren();
        for (int i = 0; i < children.size(); i++) {
            TemplateElement templElement = children.elementAt(i);
            // Every element under the root must have a non-null name, or this throws.
            if (templElement.getName().equals(name)) {
                result = templElement;
                break;
            }
            if (result == null) {
                result = findTemplateElement(templElement, name);
            }
        }
        return result;
    }
    
    /**
     * Create name for inserted template based on its node name 
     * @param parent parent node to insert into
     * @param name name of new node
     * @return new name for inserted node
     */
    public String findName(TemplateElement parent, String name) {
		// Appends 1, 2, ... until the name is unused among the direct children only. Example:
		// children "Login" and "Login1", name "Login" gives "Login2".
		String result = name;        
		Vector<TemplateElement> children = parent.getChildren();
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < children.size(); i++) {
		    TemplateElement element = children.elementAt(i);
		    String templName = element.getName();
		    if (names.indexOf(templName) == -1) {
		        names.addElement(templName);
		    }
		}
		String tmpName = name;
		int count = 1;
		while(names.indexOf(tmpName) != -1) {
		    tmpName = name + count;
		    count++;
		}
		result = tmpName;
		return result;
    }
    
    /**
     * Refresh model
     */
    public void refreshModel() {
        // Existing folders are found by name anywhere under the root and are recreated only if
        // missing, so repeated refreshes do not duplicate them.
        if (myTemplate == null) {
        	myTemplate = new TemplateElementImpl(null, MY_TEMPLATES);
        }
        TemplateElement functionPagesTemplate = findTemplateElement(myTemplate, FUNCTION_SCREENS);
        if (functionPagesTemplate == null) {
        	functionPagesTemplate = new TemplateElementImpl(myTemplate, FUNCTION_SCREENS, TemplateElement.FUNCTION_FOLDER);
        }
        TemplateElement appPagesTemplate = findTemplateElement(myTemplate, APPLICATION_SCREENS);
        if (appPagesTemplate == null) {
        	appPagesTemplate = new TemplateElementImpl(myTemplate, APPLICATION_SCREENS, TemplateElement.APPLICATION_FOLDER);
        }
        TemplateElement controlFramesTemplate = findTemplateElement(myTemplate, CONTROL_FRAMES);
        if (controlFramesTemplate == null) {
        	controlFramesTemplate = new TemplateElementImpl(myTemplate, CONTROL_FRAMES, TemplateElement.CONTROL_FOLDER);
        }
        try {
        	TemplateFilesHolder templateHolder = TemplateFilesHolder.getInstance();
        	List<File> templateFiles = templateHolder.getTemplateFiles();
            for (int i = 0; i < templateFiles.size(); i++) {
            	File file = templateFiles.get(i);
                
                //Read template file
                ZipFile zip = new ZipFile(file);
    			ZipEntry configEntry = zip.getEntry(file.getName());
    			InputStream in = zip.getInputStream(configEntry);
    			
    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			byte[] buff = new byte[1024];
    			int read = -1;
    			while ((read = in.read(buff)) != -1) {
    				bos.write(buff, 0, read);
    			}
    			
    			in.close();
    			zip.close();
    			
    			//Retrieve name of template from XML
    			String template = new String(bos.toByteArray());
    			
    			boolean ok = false;
    			int index = template.indexOf("name=\""); //$NON-NLS-1$
    			String endName = "\""; //$NON-NLS-1$
    			
    			//try single quote
		        if (index == -1) {
					index = template.indexOf("name='"); //$NON-NLS-1$
					endName = "'"; //$NON-NLS-1$
				}
		        
				if (index != -1) {
					//Extract name
					String name = template.substring(index + 6, template.indexOf(endName, index+7));
					
					//Match file with some found in library
					IObject[] operations = ObjectsRegistry.getObject(IObject.Type.OPERATION, null);
					for (IObject operation : operations) {
						if (operation.getNode().getName().equals(name)) {
							IObject fromTemplate = operation.loadFromTemplate(file);
							// On refresh, an element is reused when the loaded object's name
							// matches an element under the folder. A reused element gets the new
							// object and its raw name without a uniqueness check, keeps its old
							// path, and its object is not added to templates, so
							// setLibraryListener will not reach it. Refresh never removes
							// elements.
							TemplateElement operationTemplate = findTemplateElement(controlFramesTemplate, fromTemplate.getName());
							String findName = findName(controlFramesTemplate, name);
							if (operationTemplate == null) {
								operationTemplate = new TemplateElementImpl(controlFramesTemplate, findName, TemplateElement.CONTROL);
								findName = findName(controlFramesTemplate, fromTemplate.getName());
								addToTemplates(fromTemplate);
								operationTemplate.setTemplateObject(fromTemplate);
								operationTemplate.setTemplatePath(file.getAbsolutePath());
								operationTemplate.setName(findName);
							} else {
								operationTemplate.setTemplateObject(fromTemplate);
								operationTemplate.setName(fromTemplate.getName());
							}
							// Refresh uses replaceTemplate where init uses addTemplate, for both
							// new and reused elements.
							templateHolder.replaceTemplate(fromTemplate, file);
							ok = true;
							break;
						}
					}
					
					if (!ok) {
						IObject[] screens = ObjectsRegistry.getObject(IObject.Type.SCREEN, null);
						for (IObject screen : screens) {
							if (screen.getNode().getName().equals(name)) {
								IObject fromTemplate = screen.loadFromTemplate(file);
								TemplateElement screenTemplate = findTemplateElement(functionPagesTemplate, fromTemplate.getName());
								String findName = findName(functionPagesTemplate, name);
								if (screenTemplate == null) {
									screenTemplate = new TemplateElementImpl(functionPagesTemplate, findName, TemplateElement.FUNCTION);
									findName = findName(functionPagesTemplate, fromTemplate.getName());
									addToTemplates(fromTemplate);
									screenTemplate.setTemplateObject(fromTemplate);
									screenTemplate.setTemplatePath(file.getAbsolutePath());
									screenTemplate.setName(findName);
								} else {
									screenTemplate.setTemplateObject(fromTemplate);
									screenTemplate.setName(fromTemplate.getName());
								}
								templateHolder.replaceTemplate(fromTemplate, file);
								ok = true;
								break;
							}
						}
					}
					
					if (!ok) {
						IObject[] applications = ObjectsRegistry.getObject(IObject.Type.APPLICATION, null);
						for (IObject application : applications) {
							if (application.getNode().getName().equals(name)) {
								IObject fromTemplate = application.loadFromTemplate(file);
								TemplateElement applicationTemplate = findTemplateElement(appPagesTemplate, fromTemplate.getName());
								String findName = findName(appPagesTemplate, name);
								if (applicationTemplate == null) {
									applicationTemplate = new TemplateElementImpl(appPagesTemplate, findName, TemplateElement.APPLICATION);
									findName = findName(appPagesTemplate, fromTemplate.getName());
									addToTemplates(fromTemplate);
									applicationTemplate.setTemplateObject(fromTemplate);
									applicationTemplate.setTemplatePath(file.getAbsolutePath());
									applicationTemplate.setName(findName);
								} else {
									applicationTemplate.setTemplateObject(fromTemplate);
									applicationTemplate.setName(fromTemplate.getName());
								}
								templateHolder.replaceTemplate(fromTemplate, file);
								ok = true;
								break;
							}
						}
					}
					
					if (!ok) {
						templateHolder.deleteTemplateFile(null, file.getPath());
					}
					
				} 
            }
        } catch (Exception ioe) {
            Activator.getDefault().getLog().log(
            		new Status(
        				IStatus.ERROR,
    					"com.zennotec.ipp.library", //$NON-NLS-1$
                    	ioe.getMessage(), null, ioe));
        }
    	
    }
}
