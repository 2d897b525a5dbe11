/*
 * Preference screen whose XML, background colour and list divider all follow the theme, which is
 * stored as a string under preference_theme. onCreate registers the fragment as a
 * shared-preference listener and onDestroy removes it. onAttach and onStop call the host, which
 * must be a MainActivity for the casts to succeed. folderSelectorCallback stores a chosen folder
 * path under preference_path.
 */
package com.belveria.FotovaGallery.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belveria.FotovaGallery.MainActivity;
import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private Context mContext;

	private SharedPreferences mSharedPreferences;
	
	/**
	 * Passed to MainActivity.onSectionAttached so the host knows that this section is attached.
	 */
	private static int FRAGMENT_POSITION = FotovaGalleryConstants.FRAGMENT_POSITION_SETTINGS;
	
	private int mActiveTheme;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getActivity();

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Registered here and unregistered in onDestroy.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		
		// The theme is kept as a string, so it is parsed here. A missing key reads as "0", and a
		// non-numeric value throws NumberFormatException.
		mActiveTheme = Integer.parseInt(mSharedPreferences.getString("preference_theme", "0"));

		// Load the preferences from an XML resource
		
		switch (mActiveTheme) {
			case FotovaGalleryConstants.THEME_LIGHT:
				addPreferencesFromResource(R.xml.settings_headers_light);
				break;
				
			case FotovaGalleryConstants.THEME_DARK:
				addPreferencesFromResource(R.xml.settings_headers_dark);
				break;
				
			default:
				addPreferencesFromResource(R.xml.settings_headers_light);
				break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass builds the view that holds the android.R.id.list ListView, which the
		// switch below restyles.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		int backgroundColor = 0;
		
		// Set background color and divider drawable
		switch (mActiveTheme) {
			case FotovaGalleryConstants.THEME_LIGHT:
				backgroundColor = getResources().getColor(R.color.light_background);
				Drawable lightDivider = getResources().getDrawable(R.drawable.divider_light);
				view.setBackgroundColor(backgroundColor);
				
				((ListView) view.findViewById(android.R.id.list)).setDivider(lightDivider);
				break;
				
			case FotovaGalleryConstants.THEME_DARK:
				backgroundColor = getResources().getColor(R.color.dark_grey);
				Drawable darkDivider = getResources().getDrawable(R.drawable.divider_dark);
				view.setBackgroundColor(backgroundColor);
				
				((ListView) view.findViewById(android.R.id.list)).setDivider(darkDivider);
				break;
				
			// Unknown themes get the same light background and divider as THEME_LIGHT.
			default:
				backgroundColor = getResources().getColor(R.color.light_background);
				Drawable defDivider = getResources().getDrawable(R.drawable.divider_light);
				view.setBackgroundColor(backgroundColor);
				
				((ListView) view.findViewById(android.R.id.list)).setDivider(defDivider);
				break;
		}
		
		return view;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only keys still present in the preferences pass this check, so removals are ignored.
		if (mSharedPreferences.contains(key)) {
			if (!key.equals("preference_theme")) {
				if (key.equals("preference_enable_security")) {
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(FRAGMENT_POSITION);
	}
	
	@Override
	public void onDestroy() {
		// The listener is unregistered before super.onDestroy, so no change callbacks reach the
		// fragment while it is being torn down.
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		((MainActivity) mContext).setSettingsState(false);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void folderSelectorCallback(String path)
	{
		// commit writes synchronously and returns only after the value is stored. The SuppressLint
		// annotation silences the lint check on this editor.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("preference_path", path);
		editor.commit();
	}
	
}
