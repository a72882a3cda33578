/*
 * Builds the lookup maps that tie the setting panels' string keys to this app's string resource
 * ids. Both methods return a new map on every call.
 */
package com.alvoro.newsace.ui;

import com.alvoro.newsace.R;

import java.util.HashMap;

public class SPenSDKUtils {

	public static HashMap<String, Integer> getSettingLayoutLocaleResourceMap()
	{
		HashMap<String, Integer> settingResourceMapInt = new HashMap<String, Integer>();
		settingResourceMapInt.put("R.string.pen_settings", R.string.pen_settings);
		settingResourceMapInt.put("R.string.pen_settings_preset_empty", R.string.pen_settings_preset_empty);
		settingResourceMapInt.put("R.string.pen_settings_preset_delete_title", R.string.pen_settings_preset_delete_title);
		settingResourceMapInt.put("R.string.pen_settings_preset_delete_msg", R.string.pen_settings_preset_delete_msg);
		// Here the key and the resource name differ, so the key is not derived from the resource
		// name.
		settingResourceMapInt.put("R.string.preset_exists", R.string.pen_settings_preset_exist);
		settingResourceMapInt.put("R.string.preset_maximum_msg", R.string.pen_settings_preset_maximum_msg);
		settingResourceMapInt.put("R.string.eraser_settings", R.string.eraser_settings);
		settingResourceMapInt.put("R.string.clear_all", R.string.clear_all);
		settingResourceMapInt.put("R.string.settingview_close_btn_desc", R.string.settingview_close_btn_desc);
		return settingResourceMapInt;
	}
	
	/**
	 * Always returns an empty map, so no string is overridden by literal text.
	 */
	public static HashMap<String, String> getSettingLayoutStringResourceMap()
	{
		HashMap<String, String> settingResourceMapString = new HashMap<String, String>();
		return settingResourceMapString;
	}
}
