/*
 * Abstract base fragment in which each subclass supplies a title resource. It handles the action
 * bar's Up item by navigating up from the current task, and passes every other menu item to the
 * framework.
 */
package com.belveria.FotovaGallery.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

public abstract class BaseFragment extends Fragment {

	public static final String FRAGMENT_NUMBER = "FRAGMENT_NUMBER";

	/**
	 * Sentinel that a subclass returns from getTitleResourceId when setTitle should leave the
	 * activity title unchanged.
	 */
	public static final int TITLE_NONE = -1;

	public abstract int getTitleResourceId();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The activity title changes only when a subclass returns an id other than TITLE_NONE.
	 */
	protected void setTitle() {
		if (getTitleResourceId() != TITLE_NONE) {
			getActivity().setTitle(getTitleResourceId());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(getActivity());
				break;
			default:
				// For items other than Up, the return value is the framework's answer instead of
				// true.
				retVal = super.onOptionsItemSelected(item);
				break;
		}

		return retVal;
	}

}
