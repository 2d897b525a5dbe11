/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry serves: a small working
 * replacement with only the members that the gallery calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The thumbnail of a card. With external usage, it fills an image view of the card's inner layout.
 */
public class CardThumbnail {

    protected Context mContext;
    protected boolean mExternalUsage;

    public CardThumbnail(Context context) {
        mContext = context;
    }

    /**
     * Loads the thumbnail into viewImage; subclasses do the loading.
     */
    public void setupInnerViewElements(ViewGroup parent, View viewImage) {
    }

    public void setExternalUsage(boolean externalUsage) {
        mExternalUsage = externalUsage;
    }

    public Context getContext() {
        return mContext;
    }
}
