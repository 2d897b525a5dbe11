/*
 * Fills the About screen's two text views with the app name and version constants once the layout
 * is inflated. Nothing updates them later, so the screen shows fixed text.
 */
package com.belveria.FotovaGallery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;

/**
 * Shows the application's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.about_name)).setText(FotovaGalleryConstants.APP_NAME);
        ((TextView) findViewById(R.id.about_version)).setText(FotovaGalleryConstants.APP_VERSION);
    }
}
