package com.zennotec.ipp.core.resources;

import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.impl.core.Activator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Manages all application-specific groups of images.
 * <br><br>
 * The property "Allowed Values" of a property descriptor holds strings that reference preset groups of CF
 * images - hard-coded within this class - from which the image is loaded.
 * <br>
 * A group is loaded on first request: all images listed in the group's files.properties are loaded
 * and are accessible via their id.
 * Images that are not present are skipped.
 */
public class ImageGroupHolder 
{
	// Icon groups
	/** CF icons */
	public static final String CF_GROUP	= "IP_CF_HCF";
	/** CF icons */
	public static final String CF_GROUP_20 = "IP_CF_HCF_20";
	/** CF icons for increment buttons of parameters */
	public static final String CF_GROUP_INCR = "IP_CF_increment";
	/** CF animation icons */
	public static final String IP_CF_ANIM_GROUP = "IP_CF_ANIM";	
	/** NB icons */
	public static final String NB_GROUP	= "IP_NB_icons";
	/** SD2 icons */
	public static final String SD2_GROUP = "IP_SD2_icons";
	/** Status icons */
	public static final String STATUS_GROUP	= "IP_STATUS_icons";
	/** CF APP icons for the application compartment of the CF*/
	public static final String CF_APP_GROUP = "IP_CF_APP_icons";	
	/** WM NB icons */
	public static final String WM_NB_GROUP	= "IP_WM_NB_icons";
	/** WM scene icons */
	public static final String WM_SCENE_GROUP	= "IP_WM_scene_icons";
	/** WM BRANEMEX icons */
	public static final String WM_BRANEMEX_GROUP	= "IP_WM_branemex_icons";
	
	/**
	 * Per-group caches. Each stays null until its group is first requested and is then kept for
	 * the life of the class.
	 */
	private static List<ImageInfo> cfImages;
	private static List<ImageInfo> cf20Images;
	private static List<ImageInfo> cfIncrImages;
	private static List<ImageInfo> nbImages;
	private static List<ImageInfo> sd2Images;
	private static List<ImageInfo> statusImages;
	private static List<ImageInfo> appImages;
	private static List<ImageInfo> wmnbImages;
	private static List<ImageInfo> wmsceneImages;
	private static List<ImageInfo> wmmieleImages;
	private static List<ImageInfo> animImages;
	
	/**
	 * Looks only in the animation group, whatever descriptor is passed.
	 */
	public static Image getAnimationImage (String id, PropertyDescriptor pd) {
		return getImage(id, ImageGroupHolder.IP_CF_ANIM_GROUP);
	}	
	
	/**
	 * Returns the image for the groups defined for the PropertyDescriptor parameter. The group must be among the "Allowed Values"-groups.
	 */
	public static Image getImage(String id, PropertyDescriptor pd) {
		// Groups are tried in the order of the allowed values, and the first group holding the id
		// wins. Each value is cast to String. Names that match no known group give no image and
		// are passed over.
		List<Object> groups = pd.getAllowedValues();
		for (Object group : groups) {
			Image res = getImage(id, (String)group);
			if (res!=null){
				return res;
			}
		}
		return null;
	}
	
	/**
	 * Returns the image with the specified id that is present in the specified image-group.
	 */
	public static Image getImage (String id, String group ) {
		List<ImageInfo> images = getImages(group);		
		if (images == null)
			return null;
		for (int i=0; i<images.size(); i++) {
			ImageInfo next = images.get(i);
			if (next.getId().equals(id)) {
				return next.getImage();
			}
		}
		return null;		
	}
	
	/**
	 * Returns the cached list for a known group, loading it on the first request. A null or
	 * unknown group gives null. A group that loadGroup left empty is cached as an empty list and
	 * is not loaded again.
	 */
	public static List<ImageInfo> getImages (String group) {
		if (group == null)
			return null;
		
		// check if it is the first time the group has been requested		
		// currently if a group has been already loaded, it is reused
		if (group.equals(ImageGroupHolder.CF_GROUP)) {
			if (cfImages == null)
				cfImages = loadGroup(ImageGroupHolder.CF_GROUP);
			return cfImages;
		}
		else if (group.equals(ImageGroupHolder.CF_GROUP_20)) {
			if (cf20Images == null)
				cf20Images = loadGroup(ImageGroupHolder.CF_GROUP_20);
			return cf20Images;
		}
		else if (group.equals(ImageGroupHolder.CF_GROUP_INCR)) {
			if (cfIncrImages == null)
				cfIncrImages = loadGroup(ImageGroupHolder.CF_GROUP_INCR);
			return cfIncrImages;
		}
		else if (group.equals(ImageGroupHolder.NB_GROUP)) {
			if (nbImages == null)
				nbImages = loadGroup(ImageGroupHolder.NB_GROUP);
			return nbImages;
		}
		else if (group.equals(ImageGroupHolder.SD2_GROUP)) {
			if (sd2Images == null)
				sd2Images = loadGroup(ImageGroupHolder.SD2_GROUP);
			return sd2Images;
		}
		else if (group.equals(ImageGroupHolder.STATUS_GROUP)) {
			if (statusImages == null)
				statusImages = loadGroup(ImageGroupHolder.STATUS_GROUP);
			return statusImages;
		}
		else if (group.equals(ImageGroupHolder.CF_APP_GROUP)) {
			if (appImages == null)
				appImages = loadGroup(ImageGroupHolder.CF_APP_GROUP);
			return appImages;
		}
		else if (group.equals(ImageGroupHolder.WM_NB_GROUP)) {
			if (wmnbImages == null)
				wmnbImages = loadGroup(ImageGroupHolder.WM_NB_GROUP);
			return wmnbImages;
		}
		else if (group.equals(ImageGroupHolder.WM_SCENE_GROUP)) {
			if (wmsceneImages == null)
				wmsceneImages = loadGroup(ImageGroupHolder.WM_SCENE_GROUP);
			return wmsceneImages;
		}
		else if (group.equals(ImageGroupHolder.WM_BRANEMEX_GROUP)) {
			if (wmmieleImages == null)
				wmmieleImages = loadGroup(ImageGroupHolder.WM_BRANEMEX_GROUP);
			return wmmieleImages;
		}
		else if (group.equals(ImageGroupHolder.IP_CF_ANIM_GROUP)) {
			if (animImages == null)
				animImages = loadGroup(ImageGroupHolder.IP_CF_ANIM_GROUP);
			return animImages;
		}		
		return null;
	}
	
	/**
	 * Load the icons of the specified group from resources, blocking operation.
	 */
	private static List<ImageInfo> loadGroup (String group) {
		List<ImageInfo> groupImages = new ArrayList<ImageInfo>();
		// each group has the files.properties that link the id of the image to its file name
		// images are stored in the directories /icons/GROUPNAME/
		Properties props = new Properties();
		try {
			//load image-properties file
			String groupPath = "/icons/" + group + "/";
			try (InputStream propsStream = ImageGroupHolder.class.getResourceAsStream(groupPath + "files.properties")) {
				props.load(propsStream);
			}
			// Properties is a hash table, so images are added in no particular order rather than
			// in file order. Ids are unique within a group because they are the property keys.
			Enumeration<?> keys = props.keys();
			while (keys.hasMoreElements()) {
				String next = (String)keys.nextElement();
				// Values are file names relative to the group folder. For example, id "x" mapped
				// to "a.png" in IP_NB_icons resolves to /icons/IP_NB_icons/a.png.
				String filepath = groupPath + props.getProperty(next);
				
				Image loadedImage = loadImage(filepath);
				ImageInfo nextImage = new ImageInfo(next, loadedImage);
				// Only images found among the resources are kept, so getImage returns null for an
				// id whose file is missing.
				if(loadedImage != null){
					groupImages.add(nextImage);
				}
				
			}
		} catch (FileNotFoundException e) {
			Activator.log(IStatus.ERROR,"" + ImageGroupHolder.class.getName() + " loadGroup(): error loading images for group: " + group, e);
		} catch (IOException e) {
			Activator.log(IStatus.ERROR,"" + ImageGroupHolder.class.getName() + " loadGroup(): error loading images for group: " + group, e);
		}
		return groupImages;
	}
	
	private static Image loadImage (String filepath) {
		InputStream is =  ImageGroupHolder.class.getResourceAsStream(filepath);
		// icon not present, the image is skipped
		if(is == null)
			return null;			
		// A file that SWT cannot decode makes it throw SWTException. That is not an IOException,
		// so loadGroup does not catch it and the group's cache field stays null. The null device
		// lets SWT choose the display.
		try {
			ImageData imageData = new ImageData(is);	
			return new Image (null, imageData);	
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// nothing more to do once the image has been read
			}
		}
	}
	
	/**
	 * main for debugging
	 */
	public static void main (String[] args) {
		List<ImageInfo> list = getImages(ImageGroupHolder.NB_GROUP);
		for (int i=0;i<list.size();i++) {
			System.out.println("next image info is: " + list.get(i).getId());
		}
	}
	
}
