package com.zennotec.ipp.core;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.impl.core.Activator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds information about template files. These files will be used by ipp to generate
 * object library installation file.
 */
public class TemplateFilesHolder {
	
	/**
	 * Created eagerly at class load; every caller shares this one holder.
	 */
	private static TemplateFilesHolder instance = new TemplateFilesHolder();
	
	/** The file holder. */
	private List<File> fileHolder = new ArrayList<File>();
	
	/** The template holder. */
	private List<IObject> templateHolder = new ArrayList<IObject>();	
	
	/**
	 * Resolved once at class load through Activator.getTempFile.
	 */
	public static final File TEMPLATE_FILE_DIR = Activator.getTempFile("template_dir");
	
	/**
	 * Instantiates a new template files holder.
	 */
	private TemplateFilesHolder(){
		
	}
	
	/**
	 * Holder instance.
	 *
	 * @return instance of the holder
	 */
	public static TemplateFilesHolder getInstance(){
		return instance;
	}
	
	/**
	 * Adds template file to holder. 
	 * 
	 * @param file to add to holder (added only in case it is not already in holder)
	 * @return true, if one have been added (such file wasn't in holder already).
	 */
	public boolean addTemplateFile(File file){
		// Duplicates are detected with File.equals, so a file already held is not added again and
		// keeps its position.
		if(fileHolder.indexOf(file) == -1){
			fileHolder.add(file);
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the template to be installed when this file will be added to library.
	 * @param template
	 * @param file
	 */
	public void addTemplate(IObject template, File file){
		if (file == null || template == null) return;
		// fileHolder and templateHolder are parallel: the template at index i belongs to the file
		// at index i. Files are matched by path string, and a file that is not held adds nothing.
		for (File tmp : fileHolder) {
			if (tmp.getPath().equals(file.getPath())) {
				// The template is stored at the file's index. Slots of files without a template
				// yet are left null.
				int index = fileHolder.indexOf(tmp);
				while (templateHolder.size() <= index) templateHolder.add(null);
				templateHolder.set(index, template);
			}
		}
	}
	
	/**
	 * Replace template if file has already one. It is used in case where file is being changed.
	 *
	 * @param template : new template
	 * @param file : file used by this new template
	 */
	public void replaceTemplate(IObject template, File file){
		if (file == null || template == null) return;
		for (File tmp : fileHolder) {
			if (tmp.getPath().equals(file.getPath())) {
				// Swaps the template in place so the pairing by index stays intact. Listeners of
				// the replaced object, not the new one, receive REPLACED_TEMPLATE.
				int index = fileHolder.indexOf(tmp);
				if (index >= templateHolder.size() || templateHolder.get(index) == null) continue;
				IObject oldObject = templateHolder.set(index, template);
				IObjectEvent evt = new IObjectEvent(null, template, IObjectEvent.Type.REPLACED_TEMPLATE, 0); 
				IObjectEventDispatcher.fireEvent(evt, oldObject.getListeners());
			}
		}
	}
	
	/**
	 * Returns list of template files.
	 * @return copy of list of template files. 
	 */
	public List<File> getTemplateFiles(){
		// Returns a copy, so callers cannot change the holder through it.
		return new ArrayList<File>(fileHolder);
	}

	/**
	 * Returns list of templates.
	 * @return copy of list of templates.
	 */
	public List<IObject> getTemplates() {
		// Slots of files without a template are left out.
		List<IObject> templates = new ArrayList<IObject>(templateHolder);
		templates.removeAll(Collections.singleton(null));
		return templates;
	}
	
	/**
	 * Returns the file used by given template.
	 * @param template : template to look up
	 * @return the file, or {@code null} if the template is not held
	 */
	public File getFile(IObject template) {
		// Returns the file at the template's index; the lookup uses equals.
		if (templateHolder.indexOf(template) == -1) return null;
		return fileHolder.get(templateHolder.indexOf(template));
	}
	
	/**
	 * Removes all template files from holder.
	 */
	public void removeTemplateFiles(){
		// Both lists are replaced together so they stay parallel.
		fileHolder = new ArrayList<File>();
		templateHolder = new ArrayList<IObject>();
	}
	
	/**
	 * Deletes a template file from holder. 
	 * @param template : template to remove.
	 * @param filePath : template file path.
	 */
	public void deleteTemplateFile(IObject template, String filePath){
		File file = new File(filePath);

		// Each removal is by equals and happens independently. A missing file or template is
		// skipped without error. Without a template, the file's own slot goes with it.
		int index = fileHolder.indexOf(file);
		fileHolder.remove(file);
		if (template != null)
			templateHolder.remove(template);
		else if (index != -1 && index < templateHolder.size())
			templateHolder.remove(index);
		
	}
}
