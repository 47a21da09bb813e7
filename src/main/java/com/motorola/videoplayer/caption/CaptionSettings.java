/*
 * Shows a preference screen for caption display, font size and language. Each choice is kept as a
 * name/value row in a content provider at a fixed URI. Every change is written at once through
 * insert, and onResume reloads all three, so stored values replace what the screen held.
 */
package com.motorola.videoplayer.caption;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.motorola.videoplayer.R;

public class CaptionSettings extends PreferenceActivity {
	
	private CheckBoxPreference mDisplaySubtitlePref;
	private ListPreference mSubtitleFontSizePref;
	private ListPreference mSubtitleLangPref;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The resource must define preferences under the three keys below, with types matching the
		// casts.
		addPreferencesFromResource(R.xml.video_preferences);
		
		mDisplaySubtitlePref = (CheckBoxPreference) findPreference("pref_gallery_display_subtitle");
		mDisplaySubtitlePref.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						Boolean value = (Boolean) newValue;
						
						// Returning true lets the framework accept the new value too; the boolean
						// is stored as the text "true" or "false".
						mDisplaySubtitlePref.setChecked(value);
						setSubtitleSettings("display", value.toString());		
						
						return true;
				    }
					});
				
		mSubtitleFontSizePref = (ListPreference) findPreference("pref_gallery_subtitle_font_size");
		mSubtitleFontSizePref.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						String value = (String) newValue;
	                
						mSubtitleFontSizePref.setValue(value);
						setSubtitleSettings("fontsize", value);
						
						return true;
					}
			});
		
		mSubtitleLangPref = (ListPreference) findPreference("pref_gallery_subtitle_language");
		mSubtitleLangPref.setOnPreferenceChangeListener(
		    	new Preference.OnPreferenceChangeListener() {
		    		public boolean onPreferenceChange(Preference pref, Object newValue) {
		    			String value = (String) newValue;
		                
		    			mSubtitleLangPref.setValue(value);
		    			setSubtitleSettings("language", value);
		    			
		    			return true;
		    		}
		    	});
	}
	
	@Override
	public void onResume() {
		// Values are loaded before super.onResume, so the screen shows stored settings when it
		// appears.
		readAllSubtitleSettingValues();
		super.onResume();
	}
	
	/**
	 * Defaults go first so that a missing row keeps them. Display is turned off only by the exact
	 * text "false", and an empty font size or language is ignored.
	 */
	private void readAllSubtitleSettingValues() {
		// Make default value
		mDisplaySubtitlePref.setChecked(true);
		mSubtitleFontSizePref.setValue("20");
		mSubtitleLangPref.setValue("kor");
		
		// Read stored values from the provider
		String value;
		value = getSubtitleSettings("display");
		if(value.equals("false")) mDisplaySubtitlePref.setChecked(false);
		value = getSubtitleSettings("fontsize");
		if(value.length()!=0) mSubtitleFontSizePref.setValue(value);
		value =  getSubtitleSettings("language");
		if(value.length()!=0) mSubtitleLangPref.setValue(value);
	}
	
	/**
	 * Returns the value column of the first row whose name matches, or an empty string when the
	 * query gives no cursor or no row.
	 */
	private String getSubtitleSettings(String selectPref) {
        Cursor cursor = getContentResolver().query(
        		Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status"),
        		null, 
        		"name='" + selectPref + "'",
        		null, null);
        String value = "";
                
        if(cursor != null) {
	        if (cursor.moveToFirst()) {
	        	value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
	        }
	
	        cursor.close();
        }

        return value;
	}
	
	private void setSubtitleSettings(String strName, String strValue) {
		// One insert is sent per change, carrying the name and value as text.
		ContentValues values = new ContentValues();

		values.put("name", strName);
		values.put("value", strValue);

		getContentResolver().insert(Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status"), values);
	}
	
}
