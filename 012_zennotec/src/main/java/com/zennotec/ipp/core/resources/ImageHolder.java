/*
 * Loads a fixed set of SWT images once, when the class is first initialized, and exposes each one
 * through a public static field that UI code reads directly. The static initializer fetches every
 * image by file name through ResourceManager.getImage. Each call is wrapped in its own try, so a
 * failed load leaves only that field null and the rest still load. dispose() walks the same fields
 * and releases every non-null image. The expected order is: touch the class (which loads
 * everything), read fields while the images are needed, then call dispose() once at shutdown; the
 * fields are shared mutable state with no locking.
 */
package com.zennotec.ipp.core.resources;

import org.eclipse.swt.graphics.Image;

/**
 * Holds no instance state; every member is static, so the class acts as a process-wide registry
 * where each image is reached by its field name.
 */
public class ImageHolder {
	
	/**
	 * Each field starts as null and is then overwritten by the static block below. The explicit
	 * null initializers run first only because these declarations sit above that block, and Java
	 * runs static initializers in textual order. Moving the static block above these declarations
	 * would make each = null reset a loaded image.
	 */
	public static Image LIBRARY_PANEL9_ICON = null;
	public static Image LIBRARY_PANEL12_ICON = null;
	/**
	 * The three GA base icons; their file names use hyphens inside the base name, e.g.
	 * IP_LIB_ga-placehold.png.
	 */
	public static Image LIBRARY_GA_PLACEHOLD_ICON = null;
	public static Image LIBRARY_GA_IMPORT_ICON = null;
	public static Image LIBRARY_GA_GENERATE_ICON = null;
	
	/**
	 * Released and unreleased variants of the three GA icons above; each file name adds -released
	 * or -unreleased to the base name, e.g. IP_LIB_ga-import.png becomes
	 * IP_LIB_ga-import-released.png.
	 */
	public static Image LIBRARY_GA_GENERATE_RELEASED_ICON = null;
	public static Image LIBRARY_GA_GENERATE_UNRELEASED_ICON = null;
	public static Image LIBRARY_GA_IMPORT_RELEASED_ICON = null;
	public static Image LIBRARY_GA_IMPORT_UNRELEASED_ICON = null;
	public static Image LIBRARY_GA_PLACEHOLD_RELEASED_ICON = null;
	public static Image LIBRARY_GA_PLACEHOLD_UNRELEASED_ICON = null;
	
	/**
	 * Scene icon with its released and unreleased variants, named with the same base-name plus
	 * suffix pattern as the GA group.
	 */
	public static Image LIBRARY_SCENE_ICON = null;
	public static Image LIBRARY_SCENE_RELEASED_ICON = null;
	public static Image LIBRARY_SCENE_UNRELEASED_ICON = null;	
	
	/**
	 * Closed and open file icons, loaded from IP_LIB_file.png and IP_LIB_file_open.png.
	 */
	public static Image LIBRARY_FILE_ICON = null;
	public static Image LIBRARY_FILE_OPEN_ICON = null;	

	/**
	 * Four more library icons, each loaded from an IP_LIB_ file after the scene group in the
	 * static block.
	 */
	public static Image LIBRARY_CONTROL_SCREEN_ICON = null;
	public static Image LIBRARY_CONTROL_FRAME_ICON = null;
	public static Image LIBRARY_APP_SCREEN_ICON = null;	
	public static Image LIBRARY_CONTAINER_ICON = null;	

	
	
	/**
	 * The plain PB fields load the IP_PB_..._def.png files and the _DIS_ fields below load the
	 * matching IP_PB_..._dis.png files, so each action has one image of each kind.
	 */
	public static Image LIBRARY_PB_DELETE_ICON = null;
	public static Image LIBRARY_PB_EDIT_ICON = null;
	public static Image LIBRARY_PB_LIST_DOWN_ICON = null;
	public static Image LIBRARY_PB_LIST_UP_ICON = null;
	public static Image LIBRARY_PB_NEW_ICON = null;
	public static Image LIBRARY_PB_NEW_GA_ICON = null;
	public static Image LIBRARY_PB_NEW_LEVEL_ICON = null;
	public static Image LIBRARY_PB_NEW_PANEL_ICON = null;
	public static Image LIBRARY_PB_NEW_SCENE_ICON = null;
	/**
	 * The _DIS_ set does not follow the declaration order of the plain set:
	 * LIBRARY_PB_NEW_DIS_ICON comes last here, though its plain partner LIBRARY_PB_NEW_ICON sits
	 * fifth above.
	 */
	public static Image LIBRARY_PB_DELETE_DIS_ICON = null;
	public static Image LIBRARY_PB_EDIT_DIS_ICON = null;
	public static Image LIBRARY_PB_LIST_DOWN_DIS_ICON = null;
	public static Image LIBRARY_PB_LIST_UP_DIS_ICON = null;
	public static Image LIBRARY_PB_NEW_GA_DIS_ICON = null;
	public static Image LIBRARY_PB_NEW_LEVEL_DIS_ICON = null;
	public static Image LIBRARY_PB_NEW_PANEL_DIS_ICON = null;
	public static Image LIBRARY_PB_NEW_SCENE_DIS_ICON = null;
	public static Image LIBRARY_PB_NEW_DIS_ICON = null;
	
	/**
	 * CF images
	 */
	public static Image LIBRARY_CF_COMPACT_1COL_ICON = null;
	/**
	 * CF fields are named style, optional RP, then layout, and each maps to an IP_LB_CF_ file
	 * built from the same parts in lower case except RP, e.g. LIBRARY_CF_LIGHT_RP_3DIA_ICON loads
	 * IP_LB_CF_light_RP_3dia.png.
	 */
	public static Image LIBRARY_CF_COMPACT_RP_1COL_ICON = null;
	public static Image LIBRARY_CF_LIGHT_1COL_ICON = null;
	public static Image LIBRARY_CF_LIGHT_2COL_ICON = null;
	public static Image LIBRARY_CF_LIGHT_3COL_ICON = null;
	public static Image LIBRARY_CF_LIGHT_3DIA_ICON = null;
	public static Image LIBRARY_CF_LIGHT_RP_1COL_ICON = null;
	public static Image LIBRARY_CF_LIGHT_RP_2COL_ICON = null;
	public static Image LIBRARY_CF_LIGHT_RP_3COL_ICON = null;
	public static Image LIBRARY_CF_LIGHT_RP_3DIA_ICON = null;
	public static Image LIBRARY_CF_NEUTRAL_1COL_ICON = null;
	public static Image LIBRARY_CF_NEUTRAL_2COL_ICON = null;
	public static Image LIBRARY_CF_NEUTRAL_3COL_ICON = null;
	public static Image LIBRARY_CF_NEUTRAL_3DIA_ICON = null;
	public static Image LIBRARY_CF_NEUTRAL_RP_1COL_ICON = null;
	public static Image LIBRARY_CF_NEUTRAL_RP_2COL_ICON = null;
	public static Image LIBRARY_CF_NEUTRAL_RP_3COL_ICON = null;
	public static Image LIBRARY_CF_NEUTRAL_RP_3DIA_ICON = null;
	public static Image LIBRARY_CF_NOTICE_1COL_ICON = null;
	public static Image LIBRARY_CF_NOTICE_RP_1COL_ICON = null;
	public static Image LIBRARY_CF_RTR_1COL_ICON = null;
	public static Image LIBRARY_CF_RTR_RP_1COL_ICON = null;
	public static Image LIBRARY_CF_SCENE_1COL_ICON = null;
	public static Image LIBRARY_CF_SCENE_2COL_ICON = null;
	public static Image LIBRARY_CF_SCENE_2LINE_ICON = null;
	public static Image LIBRARY_CF_SCENE_RP_1COL_ICON = null;
	public static Image LIBRARY_CF_SCENE_RP_2COL_ICON = null;
	public static Image LIBRARY_CF_WIND_1COL_ICON = null;
	public static Image LIBRARY_CF_WIND_2COL_ICON = null;
	public static Image LIBRARY_CF_WIND_RP_1COL_ICON = null;
	public static Image LIBRARY_CF_WIND_RP_2COL_ICON = null;

	
	
	/**
	 * Header icons with 13 in the name, loaded from IP_header_*_13.png files near the end of the
	 * static block.
	 */
	public static Image HEADER_CLOSE_13_ICON   = null;
	public static Image HEADER_OPEN_13_ICON    = null;
	
	/**
	 * Loaded from IP_TB_help_def.png, which uses the _def ending of the PB files but its own
	 * IP_TB_ prefix.
	 */
	public static Image TOOL_BAR_HELP_DEF_ICON = null;
	
	/**
	 * The camera and edit fields use their own IP_DIA_ and IP_DES_ file prefixes and are the last
	 * two entries in both the load sequence and dispose().
	 */
	public static Image CAMERA_DIA_ICON        = null;
	
	public static Image DES_EDIT_ICON     	   = null;
	
	
	static {
		// Runs once, when the JVM initializes the class on its first active use, such as reading
		// any of these fields or calling dispose(). If dispose() is that first use, every image is
		// loaded here and then released right away. Each getImage call gets its own try, so a
		// missing file or any other Throwable leaves only that one field null.
		try {
			LIBRARY_PANEL9_ICON = ResourceManager
					.getImage("IP_LIB_panel_9.png",null);
		} catch (Throwable ex) {
		}
		
		// The second argument to getImage is null for every image in this block; the file name is
		// the only thing that varies between calls.
		try {
			LIBRARY_PANEL12_ICON = ResourceManager
					.getImage("IP_LIB_panel_12.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_GA_PLACEHOLD_ICON = ResourceManager
					.getImage("IP_LIB_ga-placehold.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_GA_IMPORT_ICON = ResourceManager
					.getImage("IP_LIB_ga-import.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_GA_GENERATE_ICON = ResourceManager
					.getImage("IP_LIB_ga-generate.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			// The file icons are loaded here, before the GA variants, even though they are
			// declared after them. Since each field is set independently, load order only decides
			// which failure happens first.
			LIBRARY_FILE_ICON = ResourceManager
					.getImage("IP_LIB_file.png",null);
		} catch (Throwable ex) {
		}
		
		
		try {
			LIBRARY_FILE_OPEN_ICON = ResourceManager
					.getImage("IP_LIB_file_open.png",null);
		} catch (Throwable ex) {
		}

		// Variant names join -released or -unreleased to the base name with a hyphen, unlike the
		// PB files below, which use an underscore before def or dis.
		try {
			LIBRARY_GA_GENERATE_RELEASED_ICON = ResourceManager
					.getImage("IP_LIB_ga-generate-released.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_GA_GENERATE_UNRELEASED_ICON = ResourceManager
					.getImage("IP_LIB_ga-generate-unreleased.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_GA_IMPORT_RELEASED_ICON = ResourceManager
					.getImage("IP_LIB_ga-import-released.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_GA_IMPORT_UNRELEASED_ICON = ResourceManager
					.getImage("IP_LIB_ga-import-unreleased.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_GA_PLACEHOLD_RELEASED_ICON = ResourceManager
					.getImage("IP_LIB_ga-placehold-released.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_GA_PLACEHOLD_UNRELEASED_ICON = ResourceManager
					.getImage("IP_LIB_ga-placehold-unreleased.png",null);
		} catch (Throwable ex) {
		}
		
		// Scene files mirror the GA naming, e.g. IP_LIB_scene-unreleased.png for the unreleased
		// field.
		try {
			LIBRARY_SCENE_ICON = ResourceManager
					.getImage("IP_LIB_scene.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_SCENE_RELEASED_ICON = ResourceManager
					.getImage("IP_LIB_scene-released.png",null);
		} catch (Throwable ex) {
		}

		try {
			LIBRARY_SCENE_UNRELEASED_ICON = ResourceManager
					.getImage("IP_LIB_scene-unreleased.png",null);
		} catch (Throwable ex) {
		}
		
		
		
		// Catching Throwable rather than Exception also swallows Errors raised while loading. No
		// statement in this block can therefore make class initialization fail, and one bad image
		// cannot leave the whole class unusable.
		try {
			LIBRARY_CONTROL_SCREEN_ICON = ResourceManager
					.getImage("IP_LIB_control-screen.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CONTROL_FRAME_ICON = ResourceManager
					.getImage("IP_LIB_control-frame.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_APP_SCREEN_ICON = ResourceManager
					.getImage("IP_LIB_app-screen.png",null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CONTAINER_ICON = ResourceManager
					.getImage("IP_LIB_container.png",null);
		} catch (Throwable ex) {
		}
		
		/***********************
		 * PB
		 ************************/
		try {
			// The PB block loads all nine _def images first, then all nine _dis images. A field
			// stays null when its file cannot be loaded, so UI code reading these fields must
			// handle null.
			LIBRARY_PB_DELETE_ICON = ResourceManager
					.getImage("IP_PB_delete_def.png", null);
		} catch (Throwable ex) {
		}

		try {
			LIBRARY_PB_EDIT_ICON = ResourceManager
					.getImage("IP_PB_edit_def.png", null);
		} catch (Throwable ex) {
		}

		try {
			LIBRARY_PB_LIST_DOWN_ICON = ResourceManager
					.getImage("IP_PB_list-down_def.png", null);
		} catch (Throwable ex) {
		}

		try {
			LIBRARY_PB_LIST_UP_ICON = ResourceManager
					.getImage("IP_PB_list-up_def.png", null);
		} catch (Throwable ex) {
		}

		try {
			LIBRARY_PB_NEW_ICON = ResourceManager
					.getImage("IP_PB_new_def.png", null);
		} catch (Throwable ex) {
		}

		try {
			LIBRARY_PB_NEW_GA_ICON = ResourceManager
					.getImage("IP_PB_new-ga_def.png", null);
		} catch (Throwable ex) {
		}

		try {
			LIBRARY_PB_NEW_LEVEL_ICON = ResourceManager
					.getImage("IP_PB_new-leve_def.png", null);
		} catch (Throwable ex) {
		}

		try {
			LIBRARY_PB_NEW_PANEL_ICON = ResourceManager
					.getImage("IP_PB_new-panel_def.png", null);
		} catch (Throwable ex) {
		}

		try {
			LIBRARY_PB_NEW_SCENE_ICON = ResourceManager
					.getImage("IP_PB_new-scene_def.png", null);
		} catch (Throwable ex) {
		}

		// Start of the _dis half; each assignment targets the _DIS_ field that pairs with a _def
		// field above, ending with LIBRARY_PB_NEW_DIS_ICON.
		try {
			LIBRARY_PB_DELETE_DIS_ICON = ResourceManager
					.getImage("IP_PB_delete_dis.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_PB_EDIT_DIS_ICON = ResourceManager
					.getImage("IP_PB_edit_dis.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_PB_LIST_DOWN_DIS_ICON = ResourceManager
					.getImage("IP_PB_list-down_dis.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_PB_LIST_UP_DIS_ICON = ResourceManager
					.getImage("IP_PB_list-up_dis.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_PB_NEW_GA_DIS_ICON = ResourceManager
					.getImage("IP_PB_new-ga_dis.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_PB_NEW_LEVEL_DIS_ICON = ResourceManager
					.getImage("IP_PB_new-level_dis.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_PB_NEW_PANEL_DIS_ICON = ResourceManager
					.getImage("IP_PB_new-panel_dis.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_PB_NEW_SCENE_DIS_ICON = ResourceManager
					.getImage("IP_PB_new-scene_dis.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_PB_NEW_DIS_ICON = ResourceManager
					.getImage("IP_PB_new_dis.png", null);
		} catch (Throwable ex) {
		}
		
		/***********************
		 * CF
		 ************************/
		try {
			// CF loads follow the declaration order exactly, so a field's position among the
			// declarations matches its position here and in dispose().
			LIBRARY_CF_COMPACT_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_compact_1col.png", null);
		} catch (Throwable ex) {
		}
		try {
			LIBRARY_CF_COMPACT_RP_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_compact_RP_1col.png", null);
		} catch (Throwable ex) {
		}
		try {
			LIBRARY_CF_LIGHT_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_light_1col.png", null);
		} catch (Throwable ex) {
		}
		try {
			LIBRARY_CF_LIGHT_2COL_ICON = ResourceManager
					.getImage("IP_LB_CF_light_2col.png", null);
		} catch (Throwable ex) {
		}
		try {
			LIBRARY_CF_LIGHT_3COL_ICON = ResourceManager
					.getImage("IP_LB_CF_light_3col.png", null);
		} catch (Throwable ex) {
		}
		try {
			LIBRARY_CF_LIGHT_3DIA_ICON = ResourceManager
					.getImage("IP_LB_CF_light_3dia.png", null);
		} catch (Throwable ex) {
		}
		try {
			LIBRARY_CF_LIGHT_RP_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_light_RP_1col.png", null);
		} catch (Throwable ex) {
		}
		try {
			LIBRARY_CF_LIGHT_RP_2COL_ICON = ResourceManager
					.getImage("IP_LB_CF_light_RP_2col.png", null);
		} catch (Throwable ex) {
		}
		try {
			LIBRARY_CF_LIGHT_RP_3COL_ICON = ResourceManager
					.getImage("IP_LB_CF_light_RP_3col.png", null);
		} catch (Throwable ex) {
		}
		try {
			LIBRARY_CF_LIGHT_RP_3DIA_ICON = ResourceManager
					.getImage("IP_LB_CF_light_RP_3dia.png", null);
		} catch (Throwable ex) {
		}
		
		// Neutral set: four plain layouts, then four RP layouts, with the same 1col, 2col, 3col
		// and 3dia shapes as the light set above.
		try {
			LIBRARY_CF_NEUTRAL_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_neutral_1col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_NEUTRAL_2COL_ICON = ResourceManager
					.getImage("IP_LB_CF_neutral_2col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_NEUTRAL_3COL_ICON = ResourceManager
					.getImage("IP_LB_CF_neutral_3col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_NEUTRAL_3DIA_ICON = ResourceManager
					.getImage("IP_LB_CF_neutral_3dia.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_NEUTRAL_RP_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_neutral_RP_1col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_NEUTRAL_RP_2COL_ICON = ResourceManager
					.getImage("IP_LB_CF_neutral_RP_2col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_NEUTRAL_RP_3COL_ICON = ResourceManager
					.getImage("IP_LB_CF_neutral_RP_3col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_NEUTRAL_RP_3DIA_ICON = ResourceManager
					.getImage("IP_LB_CF_neutral_RP_3dia.png", null);
		} catch (Throwable ex) {
		}
		
		// Notice and RTR styles come only in a 1col layout, each with and without RP.
		try {
			LIBRARY_CF_NOTICE_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_notice_1col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_NOTICE_RP_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_notice_RP_1col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_RTR_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_RTR_1col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_RTR_RP_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_RTR_RP_1col.png", null);
		} catch (Throwable ex) {
		}
		
		// Scene style has a 2line layout besides 1col and 2col; only 1col and 2col have RP
		// counterparts among the fields.
		try {
			LIBRARY_CF_SCENE_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_scene_1col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_SCENE_2COL_ICON = ResourceManager
					.getImage("IP_LB_CF_scene_2col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_SCENE_2LINE_ICON = ResourceManager
					.getImage("IP_LIB_CF_scene_2line.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_SCENE_RP_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_scene_RP_1col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_SCENE_RP_2COL_ICON = ResourceManager
					.getImage("IP_LB_CF_scene_RP_2col.png", null);
		} catch (Throwable ex) {
		}
		
		// Wind style has 1col and 2col, each with an RP variant; these four are the last CF loads.
		try {
			LIBRARY_CF_WIND_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_wind_1col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_WIND_2COL_ICON = ResourceManager
					.getImage("IP_LB_CF_wind_2col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_WIND_RP_1COL_ICON = ResourceManager
					.getImage("IP_LB_CF_wind_RP_1col.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			LIBRARY_CF_WIND_RP_2COL_ICON = ResourceManager
					.getImage("IP_LB_CF_wind_RP_2col.png", null);
		} catch (Throwable ex) {
		}
		
		
		// The header, tool-bar, camera and edit icons come last, each still guarded by its own
		// try.
		try {
			HEADER_CLOSE_13_ICON = ResourceManager
					.getImage("IP_header_open_13.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			HEADER_OPEN_13_ICON = ResourceManager
					.getImage("IP_header_close_13.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			TOOL_BAR_HELP_DEF_ICON = ResourceManager
					.getImage("IP_TB_help_def.png", null);
		} catch (Throwable ex) {
		}
		
		try {
			CAMERA_DIA_ICON = ResourceManager
					.getImage("IP_DIA_camera_link.png", null);
		} catch (Throwable ex) {
		}
		
		// Final load. After the block finishes, any field whose load threw remains null, and
		// nothing records which loads failed.
		try {
			DES_EDIT_ICON = ResourceManager
					.getImage("IP_DES_edit.png", null);
		} catch (Throwable ex) {
		}

	}

	/**
	 * Releases the native resources behind each loaded image, checking every field that the static
	 * block assigns. Fields are not set back to null, so after this call they still point at
	 * disposed Image objects and callers must stop using them. The class does not reload them,
	 * since its static block runs only once.
	 */
	public static void dispose() {
		// The null check is needed because a failed load leaves the field null, and calling
		// dispose() on null would throw a NullPointerException.
		if(LIBRARY_PANEL9_ICON != null){
			LIBRARY_PANEL9_ICON.dispose();
		}
		if(LIBRARY_PANEL12_ICON != null){
			LIBRARY_PANEL12_ICON.dispose();
		}
		if(LIBRARY_GA_PLACEHOLD_ICON != null){
			LIBRARY_GA_PLACEHOLD_ICON.dispose();
		}
		if(LIBRARY_GA_IMPORT_ICON != null){
			LIBRARY_GA_IMPORT_ICON.dispose();
		}
		if(LIBRARY_GA_GENERATE_ICON != null){
			LIBRARY_GA_GENERATE_ICON.dispose();
		}
		if(LIBRARY_GA_GENERATE_RELEASED_ICON != null){
			LIBRARY_GA_GENERATE_RELEASED_ICON.dispose();
		}
		
		if(LIBRARY_GA_GENERATE_UNRELEASED_ICON != null){
			LIBRARY_GA_GENERATE_UNRELEASED_ICON.dispose();
		}
		
		if(LIBRARY_GA_IMPORT_RELEASED_ICON != null){
			LIBRARY_GA_IMPORT_RELEASED_ICON.dispose();
		}
		
		if(LIBRARY_GA_IMPORT_UNRELEASED_ICON != null){
			LIBRARY_GA_IMPORT_UNRELEASED_ICON.dispose();
		}
		
		if(LIBRARY_GA_PLACEHOLD_RELEASED_ICON != null){
			LIBRARY_GA_PLACEHOLD_RELEASED_ICON.dispose();
		}
		
		if(LIBRARY_GA_PLACEHOLD_UNRELEASED_ICON != null){
			LIBRARY_GA_PLACEHOLD_UNRELEASED_ICON.dispose();
		}
		
		// The scene group is released before the file pair here, the reverse of their order in the
		// static block; each image is disposed on its own, so the order of these calls only
		// decides which one is released first.
		if(LIBRARY_SCENE_ICON != null){
			LIBRARY_SCENE_ICON.dispose();
		}
		
		if(LIBRARY_SCENE_RELEASED_ICON != null){
			LIBRARY_SCENE_RELEASED_ICON.dispose();
		}
		
		if(LIBRARY_SCENE_UNRELEASED_ICON != null){
			LIBRARY_SCENE_UNRELEASED_ICON.dispose();
		}
		
		if(LIBRARY_FILE_ICON != null){
			LIBRARY_FILE_ICON.dispose();
		}
		
		if(LIBRARY_FILE_OPEN_ICON != null){
			LIBRARY_FILE_OPEN_ICON.dispose();
		}

		
		
		if(LIBRARY_CONTROL_SCREEN_ICON != null){
			LIBRARY_CONTROL_SCREEN_ICON.dispose();
		}
		
		if(LIBRARY_CONTROL_FRAME_ICON != null){
			LIBRARY_CONTROL_FRAME_ICON.dispose();
		}
		
		if(LIBRARY_APP_SCREEN_ICON != null){
			LIBRARY_APP_SCREEN_ICON.dispose();
		}
		
		if(LIBRARY_CONTAINER_ICON != null){
			LIBRARY_CONTAINER_ICON.dispose();
		}
		
		
		
		
		// PB images are released _def first, then _dis, matching the order in which they were
		// loaded.
		if(LIBRARY_PB_DELETE_ICON != null){
			LIBRARY_PB_DELETE_ICON.dispose();
		}
		if(LIBRARY_PB_EDIT_ICON != null){
			LIBRARY_PB_EDIT_ICON.dispose();
		}
		if(LIBRARY_PB_LIST_DOWN_ICON != null){
			LIBRARY_PB_LIST_DOWN_ICON.dispose();
		}
		if(LIBRARY_PB_LIST_UP_ICON != null){
			LIBRARY_PB_LIST_UP_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_ICON != null){
			LIBRARY_PB_NEW_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_GA_ICON != null){
			LIBRARY_PB_NEW_GA_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_LEVEL_ICON != null){
			LIBRARY_PB_NEW_LEVEL_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_PANEL_ICON != null){
			LIBRARY_PB_NEW_PANEL_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_SCENE_ICON != null){
			LIBRARY_PB_NEW_SCENE_ICON.dispose();
		}
		if(LIBRARY_PB_DELETE_DIS_ICON != null){
			LIBRARY_PB_DELETE_DIS_ICON.dispose();
		}
		if(LIBRARY_PB_EDIT_DIS_ICON != null){
			LIBRARY_PB_EDIT_DIS_ICON.dispose();
		}
		if(LIBRARY_PB_LIST_DOWN_DIS_ICON != null){
			LIBRARY_PB_LIST_DOWN_DIS_ICON.dispose();
		}
		if(LIBRARY_PB_LIST_UP_DIS_ICON != null){
			LIBRARY_PB_LIST_UP_DIS_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_GA_DIS_ICON != null){
			LIBRARY_PB_NEW_GA_DIS_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_LEVEL_DIS_ICON != null){
			LIBRARY_PB_NEW_LEVEL_DIS_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_PANEL_DIS_ICON != null){
			LIBRARY_PB_NEW_PANEL_DIS_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_SCENE_DIS_ICON != null){
			LIBRARY_PB_NEW_SCENE_DIS_ICON.dispose();
		}
		if(LIBRARY_PB_NEW_DIS_ICON != null){
			LIBRARY_PB_NEW_DIS_ICON.dispose();
		}
		
		
		// CF images are released in declaration order, which is also their load order.
		if(LIBRARY_CF_COMPACT_1COL_ICON != null){
			LIBRARY_CF_COMPACT_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_COMPACT_RP_1COL_ICON != null){
			LIBRARY_CF_COMPACT_RP_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_LIGHT_1COL_ICON != null){
			LIBRARY_CF_LIGHT_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_LIGHT_2COL_ICON != null){
			LIBRARY_CF_LIGHT_2COL_ICON.dispose();
		}
		if(LIBRARY_CF_LIGHT_3COL_ICON != null){
			LIBRARY_CF_LIGHT_3COL_ICON.dispose();
		}
		if(LIBRARY_CF_LIGHT_3DIA_ICON != null){
			LIBRARY_CF_LIGHT_3DIA_ICON.dispose();
		}
		if(LIBRARY_CF_LIGHT_RP_1COL_ICON != null){
			LIBRARY_CF_LIGHT_RP_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_LIGHT_RP_2COL_ICON != null){
			LIBRARY_CF_LIGHT_RP_2COL_ICON.dispose();
		}
		if(LIBRARY_CF_LIGHT_RP_3COL_ICON != null){
			LIBRARY_CF_LIGHT_RP_3COL_ICON.dispose();
		}
		if(LIBRARY_CF_LIGHT_RP_3DIA_ICON != null){
			LIBRARY_CF_LIGHT_RP_3DIA_ICON.dispose();
		}
		if(LIBRARY_CF_NEUTRAL_1COL_ICON != null){
			LIBRARY_CF_NEUTRAL_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_NEUTRAL_2COL_ICON != null){
			LIBRARY_CF_NEUTRAL_2COL_ICON.dispose();
		}
		if(LIBRARY_CF_NEUTRAL_3COL_ICON != null){
			LIBRARY_CF_NEUTRAL_3COL_ICON.dispose();
		}
		if(LIBRARY_CF_NEUTRAL_3DIA_ICON != null){
			LIBRARY_CF_NEUTRAL_3DIA_ICON.dispose();
		}
		if(LIBRARY_CF_NEUTRAL_RP_1COL_ICON != null){
			LIBRARY_CF_NEUTRAL_RP_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_NEUTRAL_RP_2COL_ICON != null){
			LIBRARY_CF_NEUTRAL_RP_2COL_ICON.dispose();
		}
		if(LIBRARY_CF_NEUTRAL_RP_3COL_ICON != null){
			LIBRARY_CF_NEUTRAL_RP_3COL_ICON.dispose();
		}
		if(LIBRARY_CF_NEUTRAL_RP_3DIA_ICON != null){
			LIBRARY_CF_NEUTRAL_RP_3DIA_ICON.dispose();
		}
		if(LIBRARY_CF_NOTICE_1COL_ICON != null){
			LIBRARY_CF_NOTICE_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_NOTICE_RP_1COL_ICON != null){
			LIBRARY_CF_NOTICE_RP_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_RTR_1COL_ICON != null){
			LIBRARY_CF_RTR_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_RTR_RP_1COL_ICON != null){
			LIBRARY_CF_RTR_RP_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_SCENE_1COL_ICON != null){
			LIBRARY_CF_SCENE_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_SCENE_2COL_ICON != null){
			LIBRARY_CF_SCENE_2COL_ICON.dispose();
		}
		if(LIBRARY_CF_SCENE_2LINE_ICON != null){
			LIBRARY_CF_SCENE_2LINE_ICON.dispose();
		}
		if(LIBRARY_CF_SCENE_RP_1COL_ICON != null){
			LIBRARY_CF_SCENE_RP_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_SCENE_RP_2COL_ICON != null){
			LIBRARY_CF_SCENE_RP_2COL_ICON.dispose();
		}
		if(LIBRARY_CF_WIND_1COL_ICON != null){
			LIBRARY_CF_WIND_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_WIND_2COL_ICON != null){
			LIBRARY_CF_WIND_2COL_ICON.dispose();
		}
		if(LIBRARY_CF_WIND_RP_1COL_ICON != null){
			LIBRARY_CF_WIND_RP_1COL_ICON.dispose();
		}
		if(LIBRARY_CF_WIND_RP_2COL_ICON != null){
			LIBRARY_CF_WIND_RP_2COL_ICON.dispose();
		}
		
		
		// Last group. Any field added to the class needs a matching load in the static block and a
		// matching null-checked dispose here; without them its image is either never loaded or
		// never released.
		if(HEADER_CLOSE_13_ICON != null){
			HEADER_CLOSE_13_ICON.dispose();
		}
		
		if(HEADER_OPEN_13_ICON != null){
			HEADER_OPEN_13_ICON.dispose();
		}
		
		if(TOOL_BAR_HELP_DEF_ICON != null){
			TOOL_BAR_HELP_DEF_ICON.dispose();
		}
		
		if(CAMERA_DIA_ICON != null){
			CAMERA_DIA_ICON.dispose();
		}
		
		if(DES_EDIT_ICON != null){
			DES_EDIT_ICON.dispose();
		}
	}
	
}
