/*
 * Fragment that shows one image. newInstance stores a title resource id and an image Uri in its
 * arguments. onCreateView inflates the themed layout, gives the Uri to a
 * SubsamplingScaleImageView, and sets the view's rotation from getOrientation, which reads the
 * file's EXIF orientation tag. The title and the image both come from the arguments, so the
 * fragment has to be built through newInstance.
 */
package com.belveria.FotovaGallery.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.utils.FotovaGalleryConstants;
import com.belveria.FotovaGallery.utils.Utils;

import java.io.IOException;

public class PhotoFragment extends BaseFragment {

	private static final String BUNDLE_TITLE_RES_ID = "titleResId";
	private static final String BUNDLE_IMAGE_URI = "imageUri";

	private Activity mContext;
	
	private int mActiveTheme;
	private SharedPreferences mSharedPreferences;
	
	private ViewPager mPager;
	
	private String asset;

	/**
	 * Creates the fragment with the title resource id and the image uri as its arguments, which
	 * the framework keeps when it re-creates the fragment.
	 */
	public static PhotoFragment newInstance(int titleResId, Uri imageUri) {
		PhotoFragment fragment = new PhotoFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_TITLE_RES_ID, titleResId);
		bundle.putParcelable(BUNDLE_IMAGE_URI, imageUri);
		fragment.setArguments(bundle);
		return fragment;
	}

	public PhotoFragment() {
	}

	@Override
	public int getTitleResourceId() {
		// Reads the id that newInstance stored. getArguments is non-null only for fragments built
		// through newInstance.
		return getArguments().getInt(BUNDLE_TITLE_RES_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mActiveTheme = Utils.getActiveTheme(mContext);
		
		int layoutId = 0;
		
		switch (mActiveTheme) {
			case FotovaGalleryConstants.THEME_DARK:
				layoutId = R.layout.fragment_photo_viewpager_dark_layout;
				break;
				
			default:
				layoutId = R.layout.fragment_photo_viewpager_dark_layout;
				break;
		}
		
		View view = inflater.inflate(layoutId, container, false);
		
		// The same Uri serves twice: as the image source and as the file path for the EXIF lookup.
		Uri imageUri = getArguments().getParcelable(BUNDLE_IMAGE_URI);
		SubsamplingScaleImageView touchImageView = (SubsamplingScaleImageView) view.findViewById(R.id.imageView);
		touchImageView.setImage(ImageSource.uri(imageUri));
		// The rotation is applied after setImage, using the degrees that getOrientation returns.
		touchImageView.setOrientation(getOrientation(imageUri));

		return view;
	}

	/**
	 * Maps the EXIF orientation tag of the file at the Uri's path to 0, 90, 180 or 270 degrees.
	 * For example, ORIENTATION_ROTATE_90 gives 90, and a file without the tag reads as
	 * ORIENTATION_NORMAL and gives 0.
	 */
	private int getOrientation(Uri uri) {
		ExifInterface exif = null;
		try {
			// The Uri's path is opened as a file. If that throws IOException, exif stays null and
			// the rotation falls back to 0.
			exif = new ExifInterface(uri.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		if (exif != null) {
			orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		int rotationInDegrees = 0;
	    switch (orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_90:
	        	rotationInDegrees = 90;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	        	rotationInDegrees = 180;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_270:
	        	rotationInDegrees = 270;
	            break;
	        case ExifInterface.ORIENTATION_NORMAL:
	        case ExifInterface.ORIENTATION_UNDEFINED:
	        // Any tag value without its own case, such as a flip, also maps to 0 degrees.
	        default:
	        	rotationInDegrees = 0;
	            break;
	    }
	    return rotationInDegrees;
	    
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
