/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry serves: a small working
 * replacement with only the members that the gallery calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card: an inner layout filled by setupInnerViewElements, an optional thumbnail and listeners.
 */
public class Card {

    protected Context mContext;
    protected int mInnerLayout;
    protected String mTitle;
    protected String mId;
    protected CardThumbnail mCardThumbnail;
    protected OnCardClickListener mOnClickListener;
    protected OnLongCardClickListener mOnLongClickListener;

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    public interface OnLongCardClickListener {
        boolean onLongClick(Card card, View view);
    }

    /**
     * Fills the inflated inner layout; subclasses bind their views here.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void addCardThumbnail(CardThumbnail cardThumbnail) {
        mCardThumbnail = cardThumbnail;
    }

    public CardThumbnail getCardThumbnail() {
        return mCardThumbnail;
    }

    public void setOnClickListener(OnCardClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public OnCardClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnLongClickListener(OnLongCardClickListener onLongClickListener) {
        mOnLongClickListener = onLongClickListener;
    }

    public OnLongCardClickListener getOnLongClickListener() {
        return mOnLongClickListener;
    }
}
