/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry serves: a small working
 * replacement with only the members that the gallery calls.
 */
package it.gmariotti.cardslib.library.recyclerview.internal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

/**
 * Shows each card's inner layout, lets the card and its thumbnail fill it, and hands taps and
 * long presses to the card's listeners.
 */
public class CardArrayRecyclerViewAdapter extends RecyclerView.Adapter<CardArrayRecyclerViewAdapter.CardViewHolder> {

    protected Context mContext;
    protected List<Card> mCards;

    public CardArrayRecyclerViewAdapter(Context context, List<Card> cards) {
        mContext = context;
        mCards = cards;
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {
        CardViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mCards.get(position).getInnerLayout();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int innerLayout) {
        // The card's inner layout itself becomes the row, with no card frame around it, unlike the
        // library's adapter, which inflates its own card layout and places the inner layout
        // inside.
        return new CardViewHolder(LayoutInflater.from(mContext).inflate(innerLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        final Card card = mCards.get(position);
        ViewGroup innerView = (ViewGroup) holder.itemView;
        card.setupInnerViewElements(innerView, innerView);
        CardThumbnail thumbnail = card.getCardThumbnail();
        if (thumbnail != null) {
            thumbnail.setupInnerViewElements(innerView, findImageView(innerView));
        }
        innerView.setOnClickListener(card.getOnClickListener() == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                card.getOnClickListener().onClick(card, view);
            }
        });
        innerView.setOnLongClickListener(card.getOnLongClickListener() == null ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return card.getOnLongClickListener().onLongClick(card, view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    /**
     * The thumbnail's image view: the first ImageView of the inner layout.
     */
    private static ImageView findImageView(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView imageView = findImageView(group.getChildAt(i));
                if (imageView != null) {
                    return imageView;
                }
            }
        }
        return null;
    }
}
