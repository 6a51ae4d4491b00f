/*
 * Supplies SWT images and JFace image descriptors to the user interface, keeping every loaded
 * image in a static cache so repeated requests return the same instance. getImage is the entry
 * point: on its first call it loads a properties file that maps names to resource paths and
 * creates the caches. A request with no owning object is looked up in the general cache, then in
 * the mappings, and is finally loaded as a resource next to this class. A request with an owning
 * object is keyed by that object's class loader, loaded through the object's own class and kept in
 * a separate weak-keyed cache. Every image is created on the shared static display, and the
 * descriptor constants are built during class initialization from paths inside the plug-in bundle.
 */
package com.zennotec.ipp.core.resources;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.impl.core.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * The Class ResourceManager. 
 */
public class ResourceManager {

	/**
	 * The leading slash makes Class.getResourceAsStream resolve this from the class path root, not
	 * relative to this class's package. The file holds name-to-path entries that getImage consults
	 * before falling back to loading a name directly.
	 */
	private static final String MAPPINGS = "/com/zennotec/ipp/core/resources/ippimages.properties";

	/** Testing Control Units. */
	public static final String TEST_38 = "test_38";

	/** Tool Bar images. */
	public static final String TOOL_BAR_UNDO_DEF_PNG = "IP_TB_undo_def.png";
	/**
	 * These are bare file names, not paths. When one is passed to getImage with a null object, it
	 * is first tried as a key in the mappings file. If there is no entry for it, it is then loaded
	 * as a resource relative to this class's package.
	 */
	public static final String TOOL_BAR_TRANS_DEF_PNG = "IP_TB_trans_def.png";
	public static final String TOOL_BAR_SAVE_TEMP_DEF_PNG = "IP_TB_save-temp_def.png";
	public static final String TOOL_BAR_SAVE_DEF_PNG = "IP_TB_save_def.png";
	public static final String TOOL_BAR_REDO_DEF_PNG = "IP_TB_redo_def.png";
	public static final String TOOL_BAR_PASTE_DEF_PNG = "IP_TB_paste_def.png";
	public static final String TOOL_BAR_OPEN_DEF_PNG = "IP_TB_open_def.png";
	public static final String TOOL_BAR_NEW_DEF_PNG = "IP_TB_new_def.png";
	public static final String TOOL_BAR_LOAD_DEF_PNG = "IP_TB_load_def.png";
	public static final String TOOL_BAR_INSERT_NOTE_DEF_PNG = "IP_TB_insert-note_def.png";
	public static final String TOOL_BAR_IMPORT_DEF_PNG = "IP_TB_import_def.png";
	public static final String TOOL_BAR_HELP_DEF_PNG = "IP_TB_help_def.png";
	public static final String TOOL_BAR_EDIT_NOTE_DEF_PNG = "IP_TB_edit-note_def.png";
	public static final String TOOL_BAR_DISPLAY_DEF_PNG = "IP_TB_display_def.png";
	public static final String TOOL_BAR_DELETE_NOTE_DEF_PNG = "IP_TB_delete-note_def.png";
	public static final String TOOL_BAR_DELETE_DEF_PNG = "IP_TB_delete_def.png";
	public static final String TOOL_BAR_CUT_DEF_PNG = "IP_TB_cut_def.png";
	public static final String TOOL_BAR_CROSS_REF_DEF_PNG = "IP_TB_cross-ref_def.png";
	public static final String TOOL_BAR_COPY_DEF_PNG = "IP_TB_copy_def.png";
	public static final String TOOL_BAR_CONVERT_COPY_DEF_PNG = "IP_TB_convert-copy_def.png";

	/**
	 * These disabled-state names mirror the default-state list above. Each pair differs only in
	 * the _def or _dis suffix, so adding a button image usually means adding both.
	 */
	public static final String TOOL_BAR_CONVERT_COPY_DIS_PNG = "IP_TB_convert-copy_dis.png";
	public static final String TOOL_BAR_COPY_DIS_PNG = "IP_TB_copy_dis.png";
	public static final String TOOL_BAR_CROSS_REF_DIS_PNG = "IP_TB_cross-ref_dis.png";
	public static final String TOOL_BAR_CUT_DIS_PNG = "IP_TB_cut_dis.png";
	public static final String TOOL_BAR_DELETE_NOTE_DIS_PNG = "IP_TB_delete-note_dis.png";
	public static final String TOOL_BAR_DELETE_DIS_PNG = "IP_TB_delete_dis.png";
	public static final String TOOL_BAR_DISPLAY_DIS_PNG = "IP_TB_display_dis.png";
	public static final String TOOL_BAR_EDIT_NOTE_DIS_PNG = "IP_TB_edit-note_dis.png";
	public static final String TOOL_BAR_HELP_DIS_PNG = "IP_TB_help_dis.png";
	public static final String TOOL_BAR_IMPORT_DIS_PNG = "IP_TB_import_dis.png";
	public static final String TOOL_BAR_INSERT_NOTE_DIS_PNG = "IP_TB_insert-note_dis.png";
	public static final String TOOL_BAR_LOAD_DIS_PNG = "IP_TB_load_dis.png";
	public static final String TOOL_BAR_NEW_DIS_PNG = "IP_TB_new_dis.png";
	public static final String TOOL_BAR_OPEN_DIS_PNG = "IP_TB_open_dis.png";
	public static final String TOOL_BAR_PASTE_DIS_PNG = "IP_TB_paste_dis.png";
	public static final String TOOL_BAR_REDO_DIS_PNG = "IP_TB_redo_dis.png";
	public static final String TOOL_BAR_SAVE_TEMP_DIS_PNG = "IP_TB_save-temp_dis.png";
	public static final String TOOL_BAR_SAVE_DIS_PNG = "IP_TB_save_dis.png";
	public static final String TOOL_BAR_TRANS_DIS_PNG = "IP_TB_trans_dis.png";
	public static final String TOOL_BAR_UNDO_DIS_PNG = "IP_TB_undo_dis.png";

	/** Navigation Bar Image. */
	public static final String NAVIGATION_BAR_START2_4_OPEN_DIS_PNG = "IP_NB_start2-4-open_dis.png";
	public static final String NAVIGATION_BAR_START2_4_OPEN_DEF_PNG = "IP_NB_start2-4-open_def.png";
	public static final String NAVIGATION_BAR_START2_4_CLOSE_DEF_PNG = "IP_NB_start2-4-close_def.png";
	public static final String NAVIGATION_BAR_START1_OPEN_DIS_PNG = "IP_NB_start1-open_dis.png";
	public static final String NAVIGATION_BAR_START1_OPEN_DEF_PNG = "IP_NB_start1-open_def.png";
	public static final String NAVIGATION_BAR_END4_DIS_PNG = "IP_NB_end4_dis.png";
	public static final String NAVIGATION_BAR_END4_DEF_PNG = "IP_NB_end4_def.png";
	public static final String NAVIGATION_BAR_END1_3_DIS_PNG = "IP_NB_end1-3_dis.png";
	public static final String NAVIGATION_BAR_END1_3_DEF_PNG = "IP_NB_end1-3_def.png";
	public static final String NAVIGATION_BAR_CLOSE1_OPEN_DEF_PNG = "IP_NB_close1-open_def.png";

	/** Library Control Units */
	public static final String LIBRARY_PANEL9_PNG = "IP_LIB_panel_9.png";
	public static final String LIBRARY_PANEL12_PNG = "IP_LIB_panel_12.png";
	public static final String LIBRARY_GA_PLACEHOLD_PNG = "IP_LIB_ga-placehold.png";
	public static final String LIBRARY_GA_IMPORT_PNG = "IP_LIB_ga-import.png";
	public static final String LIBRARY_GA_GENERATE_PNG = "IP_LIB_ga-generate.png";
	public static final String LIBRARY_GA_WITHOUT_PNG = "IP_LIB_ga-without.png";
	public static final String LIBRARY_GA_GENERATE_RELEASED_PNG = "IP_LIB_ga-generate-released.png";
	public static final String LIBRARY_GA_GENERATE_UNRELEASED_PNG = "IP_LIB_ga-generate-unreleased.png";
	public static final String LIBRARY_GA_IMPORT_RELEASED_PNG = "IP_LIB_ga-import-released.png";
	public static final String LIBRARY_GA_IMPORT_UNRELEASED_PNG = "IP_LIB_ga-import-unreleased.png";
	public static final String LIBRARY_GA_PLACEHOLD_RELEASED_PNG = "IP_LIB_ga-placehold-released.png";
	public static final String LIBRARY_GA_PLACEHOLD_UNRELEASED_PNG = "IP_LIB_ga-placehold-unreleased.png";
	public static final String LIBRARY_SCENE_RELEASED_PNG = "IP_LIB_scene-released.png";
	public static final String LIBRARY_SCENE_UNRELEASED_PNG = "IP_LIB_scene-unreleased.png";
	public static final String LIBRARY_FILE_PNG = "IP_LIB_file.png";
	public static final String LIBRARY_FILE_OPEN_PNG = "IP_LIB_file_open.png";
	public static final String LIBRARY_CONTROL_SCREEN_PNG = "IP_LIB_control-screen.png";
	public static final String LIBRARY_CONTROL_FRAME_PNG = "IP_LIB_control-frame.png";
	public static final String LIBRARY_CONTROLFRAME_PNG = "IP_LIB_controlframel.png";
	public static final String LIBRARY_APP_SCREEN_PNG = "IP_LIB_app-screen.png";
	public static final String LIBRARY_CONTAINER_PNG = "IP_LIB_container.png";
	public static final String LIBRARY_CONTAINER_EMPTY_PNG = "IP_LIB_container_empty.png";
	public static final String LIBRARY_SCENE_PNG = "IP_LIB_scene.png";

	/** Project Browser Image Files. */
	public static final String LIBRARY_PB_DELETE_PNG = "IP_PB_delete_def.png";
	public static final String LIBRARY_PB_EDIT_PNG = "IP_PB_edit_def.png";
	public static final String LIBRARY_PB_LIST_DOWN_PNG = "IP_PB_list-down_def.png";
	public static final String LIBRARY_PB_LIST_UP_PNG = "IP_PB_list-up_def.png";
	public static final String LIBRARY_PB_NEW_PNG = "IP_PB_new_def.png";
	public static final String LIBRARY_PB_NEW_GA_PNG = "IP_PB_new-ga_def.png";
	public static final String LIBRARY_PB_NEW_LEVEL_PNG = "IP_PB_new-leve_def.png";
	public static final String LIBRARY_PB_NEW_PANEL_PNG = "IP_PB_new-panel_def.png";
	public static final String LIBRARY_PB_NEW_SCENE_PNG = "IP_PB_new-scene_def.png";
	public static final String LIBRARY_PB_DELETE_DIS_PNG = "IP_PB_delete_dis.png";
	public static final String LIBRARY_PB_EDIT_DIS_PNG = "IP_PB_edit_dis.png";
	public static final String LIBRARY_PB_LIST_DOWN_DIS_PNG = "IP_PB_list-down_dis.png";
	public static final String LIBRARY_PB_LIST_UP_DIS_PNG = "IP_PB_list-up_dis.png";
	public static final String LIBRARY_PB_NEW_GA_DIS_PNG = "IP_PB_new-ga_dis.png";
	public static final String LIBRARY_PB_NEW_LEVEL_DIS_PNG = "IP_PB_new-level_dis.png";
	public static final String LIBRARY_PB_NEW_PANEL_DIS_PNG = "IP_PB_new-panel_dis.png";
	public static final String LIBRARY_PB_NEW_SCENE_DIS_PNG = "IP_PB_new-scene_dis.png";
	public static final String LIBRARY_PB_NEW_DIS_PNG = "IP_PB_new_dis.png";
	
	/** Library Control Functions */
	public static final String LIBRARY_CF_COMPACT_1COL_PNG = "IP_LB_CF_compact_1col.png";
	public static final String LIBRARY_CF_COMPACT_RP_1COL_PNG = "IP_LB_CF_compact_RP_1col.png";
	public static final String LIBRARY_CF_LIGHT_1COL_PNG = "IP_LB_CF_light_1col.png";
	public static final String LIBRARY_CF_LIGHT_2COL_PNG = "IP_LB_CF_light_2col.png";
	public static final String LIBRARY_CF_LIGHT_3COL_PNG = "IP_LB_CF_light_3col.png";
	public static final String LIBRARY_CF_LIGHT_3DIA_PNG = "IP_LB_CF_light_3dia.png";
	public static final String LIBRARY_CF_LIGHT_RP_1COL_PNG = "IP_LB_CF_light_RP_1col.png";
	public static final String LIBRARY_CF_LIGHT_RP_2COL_PNG = "IP_LB_CF_light_RP_2col.png";
	public static final String LIBRARY_CF_LIGHT_RP_3COL_PNG = "IP_LB_CF_light_RP_3col.png";
	public static final String LIBRARY_CF_LIGHT_RP_3DIA_PNG = "IP_LB_CF_light_RP_3dia.png";
	public static final String LIBRARY_CF_NEUTRAL_1COL_PNG = "IP_LB_CF_neutral_1col.png";
	public static final String LIBRARY_CF_NEUTRAL_2COL_PNG = "IP_LB_CF_neutral_2col.png";
	public static final String LIBRARY_CF_NEUTRAL_3COL_PNG = "IP_LB_CF_neutral_3col.png";
	public static final String LIBRARY_CF_NEUTRAL_3DIA_PNG = "IP_LB_CF_neutral_3dia.png";
	public static final String LIBRARY_CF_NEUTRAL_RP_1COL_PNG = "IP_LB_CF_neutral_RP_1col.png";
	public static final String LIBRARY_CF_NEUTRAL_RP_2COL_PNG = "IP_LB_CF_neutral_RP_2col.png";
	public static final String LIBRARY_CF_NEUTRAL_RP_3COL_PNG = "IP_LB_CF_neutral_RP_3col.png";
	public static final String LIBRARY_CF_NEUTRAL_RP_3DIA_PNG = "IP_LB_CF_neutral_RP_3dia.png";
	public static final String LIBRARY_CF_NOTICE_1COL_PNG = "IP_LB_CF_notice_1col.png";
	public static final String LIBRARY_CF_NOTICE_RP_1COL_PNG = "IP_LB_CF_notice_RP_1col.png";
	public static final String LIBRARY_CF_RTR_1COL_PNG = "IP_LB_CF_RTR_1col.png";
	public static final String LIBRARY_CF_RTR_RP_1COL_PNG = "IP_LB_CF_RTR_RP_1col.png";
	public static final String LIBRARY_CF_SCENE_1COL_PNG = "IP_LB_CF_scene_1col.png";
	public static final String LIBRARY_CF_SCENE_2COL_PNG = "IP_LB_CF_scene_2col.png";
	public static final String LIBRARY_CF_SCENE_2LINE_PNG = "IP_LIB_CF_scene_2line.png";
	public static final String LIBRARY_CF_SCENE_RP_1COL_PNG = "IP_LB_CF_scene_RP_1col.png";
	public static final String LIBRARY_CF_SCENE_RP_2COL_PNG = "IP_LB_CF_scene_RP_2col.png";
	public static final String LIBRARY_CF_WIND_1COL_PNG = "IP_LB_CF_wind_1col.png";
	public static final String LIBRARY_CF_WIND_2COL_PNG = "IP_LB_CF_wind_2col.png";
	public static final String LIBRARY_CF_WIND_RP_1COL_PNG = "IP_LB_CF_wind_RP_1col.png";
	public static final String LIBRARY_CF_WIND_RP_2COL_PNG = "IP_LB_CF_wind_RP_2col.png";
	
	/**
	 * Like the groups above, these names only gain meaning through getImage's lookup: a mappings
	 * entry under the same key wins over a file of that name beside this class.
	 */
	public static final String WIN_GRIP_DEF_PNG = "IP_WIN_grip.png";
	public static final String WIN_GRIP1_DEF_PNG = "IP_WIN_grip1.png";
	public static final String REFERENCE_13_PNG = "IP_reference_13.png";
	public static final String READY_13_PNG = "IP_ready_13.png";
	public static final String STATUS_LIGHT = "IP_STATUS_light.png";
	public static final String STATUS_UNCONNECT = "IP_STATUS_unconnect.png";
	public static final String STATUS_WINDOW = "IP_STATUS_window.png";
	public static final String NOTE_13_PNG = "IP_note_13.png";
	public static final String HEADER_OPEN_13_PNG = "IP_header_close_13.png";
	public static final String HEADER_CLOSE_13_PNG = "IP_header_open_13.png";
	public static final String HEAD_OPEN_13_PNG = "IP_HEAD_open_13.png";
	public static final String HEAD_CLOSE_13_PNG = "IP_HEAD_close_13.png";
	public static final String GA_13 = "IP_ga_13.png";
	public static final String BJE_LOGO = "IP_BJE_logo.png";
	public static final String ABB_LOGO = "IP_ABB_logo.png";
	
	// Object View
	
	public static final String OBJECT_VIEW_DATAPOINT_IN_DEF_PNG = "IP_OV_datapoint-in_def.png";
	public static final String OBJECT_VIEW_DATAPOINT_IN_OUT_DEF_PNG = "IP_OV_datapoint-in-out_def.png";
	public static final String OBJECT_VIEW_DATAPOINT_OUT_DEF_PNG = "IP_OV_datapoint-out_def.png";
	
	//Workspace
	
	public static final String NAVIGATION_BAR_SHUTTER_CLOSED_PNG = "IP_NB_jalousie_def_BK.png";
	public static final String NAVIGATION_BAR_LIGHT_DEF_PNG = "IP_NB_light_def_BK.png";
	public static final String NAVIGATION_BAR_START_DEF_PNG = "02_001_38_38_start.png";
	public static final String NAVIGATION_BAR_SCENE_DEF_PNG = "IP_NB_scene_def_BK.png";
	
	//Help tip
	
	public static final String HELP_WARNING_PNG = "IP_HELP_warning.png";
	public static final String HELP_INFO_PNG = "IP_HELP_info.png";
	
	//List 
	
	public static final String LIST_ALWAYS_PNG = "IP_LIST_always.png";
	public static final String LIST_EXCLUSION_PNG = "IP_LIST_exclusion.png";
	public static final String LIST_INCLUSION_PNG = "IP_LIST_inclusion.png";
	
	public static final String MENU_PRINT_DEF = "IP_MENU_print_def.png";
	public static final String MENU_PRINT_DIS = "IP_MENU_print_dis.png";
	
	//Library Control Function
	
	public static final String LIBRARY_CF_ROOM_DIM2_PNG = "IP_LIB_CF_room_view_dim_2.png";
	public static final String LIBRARY_CF_ROOM_LIGHT1_PNG = "IP_LIB_CF_room_view_light_1.png";
	public static final String LIBRARY_CF_ROOM_NEU1_PNG = "IP_LIB_CF_room_view_neutral_1.png";
	public static final String LIBRARY_CF_ROOM_NEU2_PNG = "IP_LIB_CF_room_view_neutral_2.png";
	public static final String LIBRARY_CF_ROOM_NEU3_PNG = "IP_LIB_CF_room_view_neutral_3.png";
	public static final String LIBRARY_CF_ROOM_RTC3_PNG = "IP_LIB_CF_room_view_rct_3.png";
	public static final String LIBRARY_CF_ROOM_ROCKER3_PNG = "IP_LIB_CF_room_view_rocker_light_3.png";
	public static final String LIBRARY_CF_ROOM_ROCKER_NEU3_PNG = "IP_LIB_CF_room_view_rocker_neutral_3.png";
	public static final String LIBRARY_CF_ROOM_SCENE1_PNG = "IP_LIB_CF_room_view_scene_1.png";
	public static final String LIBRARY_CF_ROOM_SCENE3_PNG = "IP_LIB_CF_room_view_scene_3.png";
	public static final String LIBRARY_CF_ROOM_SCENE4_PNG = "IP_LIB_CF_room_view_scene_4.png";
	public static final String LIBRARY_CF_ROOM_WIND1_PNG = "IP_LIB_CF_room_view_wind_1.png";
	public static final String LIBRARY_CF_ROOM_WIND2_PNG = "IP_LIB_CF_room_view_wind_2.png";
	
	//Workplace Control Function
	
	public static final String WORKSPACE_CF_ROOM_DIM2_PNG = "IP_CF_room_view_size_2_dimmer.png";
	public static final String WORKSPACE_CF_ROOM_LIGHT1_PNG = "IP_CF_room_view_size_1_light.png";
	public static final String WORKSPACE_CF_ROOM_NEU1_PNG = "IP_CF_room_view_size_1_neutral.png";
	public static final String WORKSPACE_CF_ROOM_NEU2_PNG = "IP_CF_room_view_size_2_neutral.png";
	public static final String WORKSPACE_CF_ROOM_NEU3_PNG = "IP_CF_room_view_size_3_neutral.png";
	public static final String WORKSPACE_CF_ROOM_RTC4_PNG = "IP_CF_room_view_size_4_rtc.png";
	public static final String WORKSPACE_CF_ROOM_LIGHT3_PNG = "IP_CF_room_view_size_3_light.png";
	public static final String WORKSPACE_CF_ROOM_SCENE1_PNG = "IP_CF_room_view_size_1_scene.png";
	public static final String WORKSPACE_CF_ROOM_SCENE4_PNG = "IP_CF_room_view_size_4_scene.png";
	public static final String WORKSPACE_CF_ROOM_SCENE5_PNG = "IP_CF_room_view_size_5_scene.png";
	public static final String WORKSPACE_CF_ROOM_WIND1_PNG = "IP_CF_room_view_size_1_wind.png";
	public static final String WORKSPACE_CF_ROOM_WIND2_PNG = "IP_CF_room_view_size_2_wind.png";
	
	public static final String CAMERA_DIA_ICON_PNG = "IP_DIA_camera_link.png";
	public static final String DES_EDIT_ICON_PNG = "IP_DES_edit.png";

	/**
	 * Image Descriptors for using in project.
	 */
	public static final ImageDescriptor IMAGE_DESCRIPTOR_NEW = create("icons/IP_TB_icons/IP_TB_new_def.png");
	/**
	 * Unlike the name constants, these descriptors are built while the class initializes, so
	 * Activator.getDefault() must already return a started bundle the first time anything touches
	 * ResourceManager, including a plain getImage call. Their paths are relative to the bundle
	 * root under icons/, and they do not go through the mappings file or the image caches.
	 */
	public static final ImageDescriptor IMAGE_DESCRIPTOR_NEW_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_new_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_OPEN = create("icons/IP_TB_icons/IP_TB_open_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_OPEN_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_open_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_SAVE = create("icons/IP_TB_icons/IP_TB_save_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_SAVE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_save_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_IMPORT_GA = create("icons/IP_TB_icons/IP_TB_import_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_IMPORT_GA_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_import_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_CUT = create("icons/IP_TB_icons/IP_TB_cut_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_CUT_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_cut_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_COPY = create("icons/IP_TB_icons/IP_TB_copy_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_COPY_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_copy_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_PASTE = create("icons/IP_TB_icons/IP_TB_paste_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_PASTE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_paste_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_UNDO = create("icons/IP_TB_icons/IP_TB_undo_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_UNDO_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_undo_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_DELETE = create("icons/IP_TB_icons/IP_TB_delete_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_DELETE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_delete_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_SAVE_TEMPLATE = create("icons/IP_TB_icons/IP_TB_save-temp_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_SAVE_TEMPLATE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_save-temp_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_TO_COPY = create("icons/IP_TB_icons/IP_TB_convert-copy_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_TO_COPY_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_convert-copy_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_TO_REFERENCE = create("icons/IP_TB_icons/IP_TB_cross-ref_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_TO_REFERENCE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_cross-ref_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_TRANSFER_IMAGE = create("icons/IP_TB_icons/IP_TB_trans_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_TRANSFER_IMAGE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_trans_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_LOAD_IMAGE = create("icons/IP_TB_icons/IP_TB_load_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_LOAD_IMAGE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_load_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_REDO = create("icons/IP_TB_icons/IP_TB_redo_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_REDO_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_redo_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_PREVIEW = create("icons/IP_TB_icons/IP_TB_display_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_PREVIEW_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_display_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_HELP = create("icons/IP_TB_icons/IP_TB_help_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_HELP_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_help_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_INSERT_NOTE = create("icons/IP_TB_icons/IP_TB_insert-note_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_INSERT_LEVEL = create("icons/IP_TB_icons/IP_PB_new-leve_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_INSERT_NOTE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_insert-note_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_EDIT_NOTE = create("icons/IP_TB_icons/IP_TB_edit-note_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_EDIT_NOTE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_edit-note_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_DELETE_NOTE = create("icons/IP_TB_icons/IP_TB_delete-note_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_DELETE_NOTE_DISABLE = create("icons/IP_TB_dis_icons/IP_TB_delete-note_dis.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_PRINT = create("icons/IP_MENU_icons/IP_MENU_print_def.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR_PRINT_DISABLE = create("icons/IP_MENU_icons/IP_MENU_print_dis.png");
	
	/**
	 * This descriptor refers to the same file name as CAMERA_DIA_ICON_PNG. Here, though, it is
	 * resolved as a bundle entry through create, rather than being a name handed to getImage.
	 */
	public static final ImageDescriptor CAMERA_DIA_IMAGE = create("icons/IP_DIA_icon/IP_DIA_camera_link.png");

	/**
	 * Display Object.
	 */
	public static Display display;

	/** Component images cache. */
	private static WeakHashMap<String, Image> componentImageCache;

	/** Holds the component cache keys strongly so that cached entries stay reachable. */
	private static final HashSet<String> componentImageKeys = new HashSet<String>();

	/** General IPP images cache. */
	private static HashMap<String, Image> ippImageCache;

	/** Image file mappings for IPP images. */
	private static Properties ippMappings;

	/**
	 * Loads an image. If <code>obj</code> is <code>null</code>, then loads a general IPP
	 * image from the IPP's built-in resources. If <code>obj</code> is not <code>null</code>, then
	 * loads a external image for the specified <code>obj</code>.
	 * 
	 * @param name of the image file required
	 * @param obj of the building block or object view
	 * 
	 * @return image object <code>Image</code>
	 */
	public static Image getImage(String name, IObject obj) {
		// Each null check here runs without a lock as a cheap fast path. The synchronized
		// loadMappings, initIPPC and initCIC check again under the class lock, so concurrent first
		// calls still end up sharing one Properties object and one map of each kind.
		if (ippMappings == null)
			loadMappings();

		if (ippImageCache == null)
			initIPPC();

		// Determine if it's a general IPP image, or a control-unit specific
		// image.
		String imageId = name;
		// A null obj selects the general cache and this class's resources. Any other obj selects
		// the component cache and that object's class for resource lookup.
		boolean ippImage = obj == null;
		if (!ippImage) {
			// For example, name "icon.png" with an obj whose class loader hashes to 4711 gives the
			// key "icon.png@4711". The same file name requested through objects from two different
			// class loaders therefore gets two separate cache entries and two separately loaded
			// images.
			imageId = name + '@' + obj.getClass().getClassLoader().hashCode();
			// The component cache is created only when the first component image is requested.
			// Requests for general images alone never allocate it.
			if (componentImageCache == null)
				initCIC();
		}

		Image res;
		// Neither HashMap nor WeakHashMap is thread-safe, so every get and put on either map
		// happens inside a block synchronized on that same map. cacheImage's put follows the same
		// rule, so it uses the same lock as here.
		synchronized (ippImage ? (Object) ippImageCache : componentImageCache) {
			res = ippImage ? ippImageCache.get(imageId) : componentImageCache.get(imageId);
		}
		// On a miss the image is loaded and stored, and no lock is held during loading. The read
		// above and the store below are separate synchronized sections.
		if (res == null) {
			// See if the image is in the label -> file mappings file
			if (ippImage && ippMappings.containsKey(imageId)) {
				// Mappings are consulted only for general images, and imageId equals name in that
				// case. A hit loads the mapped path through cacheImage, which also stores the
				// result under the plain name, so the next request is answered from the cache. The
				// direct resource load below is never reached for that name.
				res = cacheImage(ippMappings.getProperty(imageId), imageId);
				if (res != null)
					return res;
			}

			// Load from the resource as a stream
			InputStream imageIS =
			// If the object is null, we're looking for an IPP UI image
					ippImage ? ResourceManager.class.getResourceAsStream(name) :
					// Otherwise, look for the control unit's resource file
							obj.getClass().getResourceAsStream(name);

			// Cache the image for future use
			try {
				// The stream above comes from Class.getResourceAsStream. A name without a leading
				// slash resolves against the package of the class used, which is this class for
				// general images and obj's class for component images. The resulting Image is
				// created on the static display field, so that field must be assigned before the
				// first load.
				res = new Image(display, new ImageData(imageIS));
			} finally {
				// Closing in finally releases the stream even if ImageData fails to decode it. By
				// this point ImageData has already read everything it needs, so closing cannot
				// affect the new Image.
				closeStream(imageIS);
			}
			// The store goes to the map the lookup used, under the same lock, so a later call with
			// the same name and object finds this instance.
			if (ippImage) {
				synchronized (ippImageCache) {
					ippImageCache.put(imageId, res);
				}
			} else {
				synchronized (componentImageCache) {
					// The identical String instance goes into both collections. WeakHashMap drops
					// an entry only when its key object stops being strongly reachable, and the
					// set keeps this exact object referenced, so the entry stays for as long as
					// the set holds it.
					componentImageCache.put(imageId, res);
					componentImageKeys.add(imageId);
				}
			}
		}

		// The caller receives the shared cached Image, not a copy. Disposing it would leave a
		// disposed image in the cache for every later caller with the same key.
		return res;
	}

	/**
	 * Initialise IPP Cache. This <code>HashMap</code> holds a cache of images which do not
	 * belong to a specific building block such as those in the IPP User Interface, or common
	 * images.
	 */
	private synchronized static void initIPPC() {
		// This second check runs under the class lock, so when two threads both see null in
		// getImage, only the first one creates the map.
		if (ippImageCache == null)
			ippImageCache = new HashMap<String, Image>();
	}

	/**
	 * Caches an image in the IPP cache, using the specified <code>path</code>, loading the
	 * image's stream from the corresponding local resource file, and caching it using the
	 * specified image identification, <code>id</code>.
	 * 
	 * @param path of the file to load the image data from
	 * @param id to give the image identification
	 * 
	 * @return a new image object
	 */
	private static Image cacheImage(String path, String id) {
		// The path is a value from the mappings file, and it is resolved like any
		// Class.getResourceAsStream name. A leading slash makes it absolute, otherwise it is taken
		// relative to this class's package.
		InputStream is = ResourceManager.class.getResourceAsStream(path);
		ImageData imageData;
		try {
			// ImageData is read into memory before the stream is closed, so the Image below is
			// built without touching the stream again.
			imageData = new ImageData(is);
		} finally {
			closeStream(is);
		}
		// The image is created on the shared display, just like images loaded directly in
		// getImage.
		Image res = new Image(display, imageData);
		// The lock is the general cache itself, the same object getImage synchronizes on when
		// reading it. The id stored is the mapping key, not the file path, so lookups by name hit
		// this entry.
		synchronized (ippImageCache) {
			ippImageCache.put(id, res);
		}
		return res;
	}

	/**
	 * Closes the given stream, if any, ignoring errors on close.
	 * 
	 * @param is the stream to close, may be <code>null</code>
	 */
	private static void closeStream(InputStream is) {
		// Class.getResourceAsStream returns null when no resource matches, so callers can pass its
		// result here without checking it first.
		if (is == null)
			return;
		try {
			// An exception from close is swallowed, so when this runs in a finally block it cannot
			// replace an exception already thrown by ImageData.
			is.close();
		} catch (IOException ioe) {
			// Nothing more can be done with the stream here.
		}
	}

	/**
	 * Initialise Component Images Cache.
	 */
	private synchronized static void initCIC() {
		// Unlike the general cache, this map has weak keys. Its entries stay only while their key
		// strings are strongly held elsewhere, which getImage arranges through componentImageKeys.
		if (componentImageCache == null)
			componentImageCache = new WeakHashMap<String, Image>();
	}

	/**
	 * Loads image mappings file from the bundle. See resources/ippimages.properties for
	 * information about the actual mappings file.
	 */
	private synchronized static void loadMappings() {
		// This check repeats the one in getImage under the class lock, so the file is read at most
		// once even if several threads start at the same time.
		if (ippMappings == null) {
			// The field is assigned before loading. If reading fails partway, it keeps whatever
			// entries were read, possibly none, and getImage then falls back to loading names as
			// direct resources.
			ippMappings = new Properties();
			try {
				// MAPPINGS is an absolute class-path name, so it resolves the same way regardless
				// of this class's package.
				ippMappings.load(ResourceManager.class.getResourceAsStream(MAPPINGS));
			} catch (IOException ioe) {
				// We'll just go along without it then ...
			}
		}
	}

	/**
	 * Create the imageDescriptor.
	 * 
	 * @param imageName path of the image inside the bundle
	 * @return the image descriptor for the bundle entry
	 */
	private static ImageDescriptor create(String imageName) {
		// FileLocator.find looks the path up relative to the root of this plug-in's bundle, with
		// no substitution map. ImageDescriptor.createFromURL only wraps the located URL, so no
		// image data is read until the descriptor is asked to create an image.
		return ImageDescriptor.createFromURL(FileLocator.find(Activator
				.getDefault().getBundle(), new Path(imageName), null));
	}

}
