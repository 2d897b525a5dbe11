/*
 * Fragment that shows one image, named by a Uri string, in a PhotoSubsamplingScaleImageView, with
 * a progress bar that stays visible until the view reports it is ready. newInstance writes the
 * string both into the static mAsset and into the arguments. onCreateView takes the string from
 * saved state, then overrides it from the arguments, and then loads the image with its EXIF
 * rotation. updateSubsamplingScaleImageView repeats that load on configuration changes and needs
 * the views found in onCreateView.
 */
package com.belveria.FotovaGallery.fragments;

import android.content.res.Configuration;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.belveria.FotovaGallery.R;
import com.belveria.FotovaGallery.customviews.PhotoSubsamplingScaleImageView;

import java.io.IOException;

public class PhotoViewPagerFragment extends Fragment {

	private static final String BUNDLE_ASSET = "asset";

	/**
	 * Static, so every instance shares this field, and it holds whatever value was written last.
	 * This is why the arguments are read again before each load.
	 */
	private static String mAsset;

	private View mRootView;
	private PhotoSubsamplingScaleImageView mImageView;
	private ProgressBar mProgressBar;

	public PhotoViewPagerFragment() {
		// newInstance attaches the arguments only after construction, so on that path this bundle
		// is null.
		Bundle bundle = getArguments();

		if (bundle != null) {
			mAsset = bundle.getString(BUNDLE_ASSET, null);
		}
	}

	public static PhotoViewPagerFragment newInstance(String asset) {

		PhotoViewPagerFragment fragment = new PhotoViewPagerFragment();
		mAsset = asset;

		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_ASSET, mAsset);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_photo_layout, container, false);

		// Saved state is used only while mAsset is still null. The arguments read just below
		// override it whenever they contain the key.
		if (savedInstanceState != null && mAsset == null) {
			if (savedInstanceState.containsKey(BUNDLE_ASSET)) {
				mAsset = savedInstanceState.getString(BUNDLE_ASSET);
			}
		}

		Bundle bundle = getArguments();

		if (bundle != null) {
			// If the arguments lack the key, the current mAsset is kept as the default.
			mAsset = bundle.getString(BUNDLE_ASSET, mAsset);
		}

		if (mAsset != null) {
			Uri imageUri = Uri.parse(mAsset);

			mProgressBar = null;
			if (mRootView != null) {
				// The layout must contain photo_progress. The bar stays visible until onReady in
				// the image view hides it.
				mProgressBar = (ProgressBar) mRootView.findViewById(R.id.photo_progress);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			mImageView = (PhotoSubsamplingScaleImageView) mRootView.findViewById(R.id.imageView);
			if (mProgressBar != null) {
				// Links the view back to this fragment so that its onReady callback can hide this
				// fragment's progress bar.
				mImageView.setFragment(this);
			}
			mImageView.setMinimumTileDpi(50);
			mImageView.setImage(ImageSource.uri(mAsset));
			mImageView.setOrientation(getOrientation(imageUri));
		}

		return mRootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reloads the image for configuration changes that are delivered to this fragment.
		updateSubsamplingScaleImageView();
	}

	/**
	 * Safe to call from any thread because the change is posted to the UI thread. If the fragment
	 * has no activity, or no progress bar was found, nothing changes.
	 */
	public void setProgressVisible(final boolean progressVisible) {
		FragmentActivity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressBar != null) {
						if (progressVisible) {
							mProgressBar.setVisibility(View.VISIBLE);
						} else {
							mProgressBar.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	private int getOrientation(Uri uri) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(uri.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		int rotationInDegrees = 0;
		// When exif is null, orientation stays 0 and the switch yields 0 degrees.
		int orientation = 0;

		if (exif != null) {
			orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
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
		default:
			rotationInDegrees = 0;
			break;
		}
		return rotationInDegrees;

	}

	/**
	 * Repeats onCreateView's load for the current asset. It uses mImageView without a lookup, so
	 * onCreateView must already have run.
	 */
	public void updateSubsamplingScaleImageView() {
		Bundle bundle = getArguments();

		if (bundle != null) {
			mAsset = bundle.getString(BUNDLE_ASSET, mAsset);
		}

		if (mAsset != null) {
			if (mAsset != null) {
				Uri imageUri = Uri.parse(mAsset);

				mProgressBar = null;
				if (mRootView != null) {
					mProgressBar = (ProgressBar) mRootView.findViewById(R.id.photo_progress);
					mProgressBar.setVisibility(View.VISIBLE);
				}
				if (mProgressBar != null) {
					mImageView.setFragment(this);
				}
				mImageView.setMinimumTileDpi(50);
				mImageView.setImage(ImageSource.uri(mAsset));
				mImageView.setOrientation(getOrientation(imageUri));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The asset is saved only while the fragment still has a view.
		View view = getView();

		if (view != null) {
			outState.putString(BUNDLE_ASSET, mAsset);
		}
	}

}
