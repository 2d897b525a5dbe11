/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry serves: a small working
 * replacement with only the members that the gallery calls.
 */
package it.gmariotti.cardslib.library.recyclerview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView that shows the cards, named in layouts.
 */
public class CardRecyclerView extends RecyclerView {

    public CardRecyclerView(Context context) {
        super(context);
    }

    public CardRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
