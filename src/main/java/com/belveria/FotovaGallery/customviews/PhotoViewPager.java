/*
 * Wraps ViewPager with one flag that gates all touch handling. While paging is off, the pager
 * neither intercepts nor handles touches, so swipes reach the photo's own views instead of turning
 * the page.
 */
package com.belveria.FotovaGallery.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, so that a locked photo stays on its page.
 */
public class PhotoViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits, so when paging is off super never sees the gesture and false is
        // returned.
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mPagingEnabled = pagingEnabled;
    }
}
