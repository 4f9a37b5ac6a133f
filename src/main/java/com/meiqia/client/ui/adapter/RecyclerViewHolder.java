/*
 * View holder that caches child views by id in a SparseArray. The first request for an id searches
 * the row, and later requests return the cached view. The typed getters only fix the cast.
 */
package com.meiqia.client.ui.adapter;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Holder of BaseRecyclerAdapter: looks views up by id once and keeps them.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    private <T extends View> T getView(@IdRes int id) {
        View view = mViews.get(id);
        if (view == null) {
            // A null result is cached as well, and the next call searches again.
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // in the caller.
        return (T) view;
    }

    public TextView getTextView(@IdRes int id) {
        return getView(id);
    }

    public ImageView getImageView(@IdRes int id) {
        return getView(id);
    }

    public RadioButton getRadioButton(@IdRes int id) {
        return getView(id);
    }
}
