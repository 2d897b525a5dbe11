package com.belveria.FotovaGallery.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import org.apache.commons.io.FilenameUtils;

/**
 * Helpers shared by the screens and adapters: the active theme, tinted icons, dp and px
 * conversion and MIME types.
 */
public class Utils {

    /**
     * The theme code stored as a string under KEY_THEME: THEME_LIGHT or THEME_DARK.
     */
    public static int getActiveTheme(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(FotovaGalleryConstants.KEY_THEME, String.valueOf(FotovaGalleryConstants.THEME_LIGHT)));
    }

    public static Drawable getTintedDrawable(Resources resources, int drawableId, int colorId) {
        Drawable drawable = resources.getDrawable(drawableId).mutate();
        drawable.setColorFilter(resources.getColor(colorId), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float px2dp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * The display width in dp.
     */
    public static float getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px2dp(context, metrics.widthPixels);
    }

    public static String getMimeType(String path) {
        switch (FilenameUtils.getExtension(path).toLowerCase()) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            default:
                return "image/*";
        }
    }

    /**
     * Restarts the activity so that it reads the new theme.
     */
    public static void changeTheme(Activity activity) {
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }
}
