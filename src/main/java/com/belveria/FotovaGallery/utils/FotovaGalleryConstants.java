/*
 * Holds the preference keys, menu and fragment numbers, fragment tags and app identity values used
 * across the app. The media scanner reads its folder under KEY_PATH and uses DCIM/Camera on shared
 * storage when the stored value is empty.
 */
package com.belveria.FotovaGallery.utils;

/**
 * Class that holds the constants used across the application.
 */
public class FotovaGalleryConstants {
    //Preference keys
    public static final String KEY_PATH = "preference_path";
    public static final String KEY_THEME = "preference_theme";
    public static final String KEY_LOCKED = "preference_locked";
    public static final String KEY_ENABLE_SPLASH = "preference_enable_splash";
    public static final String KEY_SECURITY_TYPE = "preference_security_type";
    public static final String KEY_ENABLE_SECURITY = "preference_enable_security";
    /**
     * Unlike the other preference keys, this one has no preference_ prefix.
     */
    public static final String KEY_HASH = "hash";


    //Navigation constants
    public static final int MENU_FOTOVA_GALLERY = 0;
    /**
     * Menu identifiers run from 0 to 7 without gaps, so each entry has a distinct value.
     */
    public static final int MENU_SETTINGS = 1;
    public static final int MENU_ABOUT = 2;
    public static final int MENU_DONATE = 3;
    public static final int MENU_UPGRADE = 4;
    public static final int MENU_WEBSITE = 5;
    public static final int MENU_PLAYSTORE = 6;
    public static final int MENU_EXIT = 7;

    /**
     * Fragment positions are numbered apart from the menu identifiers: exit is 3 here but 7 in the
     * menu.
     */
    public static int FRAGMENT_POSITION_FOTOVA_GALLERY = 0;
    public static int FRAGMENT_POSITION_SETTINGS = 1;
    public static int FRAGMENT_POSITION_ABOUT = 2;
    public static int FRAGMENT_POSITION_EXIT = 3;

    //Fragment tags
    public static final String FRAGMENT_TAG_FOTOVA_GALLERY = "fotova_gallery_fragment";
    public static final String FRAGMENT_TAG_SETTINGS = "settings_fragment";

    //Other
    public static final String LOG_TAG = "FOTOVA_GALLERY";
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    /**
     * The first-run key also lacks the preference_ prefix.
     */
    public static final String KEY_FIRST_RUN = "first_run";
    public static final String APP_NAME = "Fotova Gallery";
    /**
     * The version text is a fixed literal, not read from the package.
     */
    public static final String APP_VERSION = "1.0.2";
}
