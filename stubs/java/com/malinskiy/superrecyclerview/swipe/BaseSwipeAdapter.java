/*
 * Stand-in for com.malinskiy.superrecyclerview.swipe.BaseSwipeAdapter (library superrecyclerview, forked by
 * the app): a RecyclerView adapter whose rows may hold a SwipeLayout. In Mode.Single opening one row
 * closes the others; rows close when the data changes or when they leave the screen.
 */
package com.malinskiy.superrecyclerview.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSwipeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeItemManagerInterface {
    private Mode mMode = Mode.Single;
    private final List<SwipeLayout> mAttachedLayouts = new ArrayList<>();

    private final SwipeLayout.OnOpenListener mOnOpenListener = new SwipeLayout.OnOpenListener() {
        @Override
        public void onOpen(SwipeLayout layout) {
            if (mMode == Mode.Single) {
                for (SwipeLayout other : mAttachedLayouts) {
                    if (other != layout) {
                        other.close();
                    }
                }
            }
        }
    };

    public BaseSwipeAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                closeAllItems();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                closeAllItems();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                closeAllItems();
            }
        });
    }

    @Override
    public void setMode(Mode mode) {
        mMode = mode;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        SwipeLayout layout = findSwipeLayout(holder.itemView);
        if (layout != null) {
            layout.setOnOpenListener(mOnOpenListener);
            mAttachedLayouts.add(layout);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        SwipeLayout layout = findSwipeLayout(holder.itemView);
        if (layout != null) {
            layout.close();
            mAttachedLayouts.remove(layout);
        }
    }

    private void closeAllItems() {
        for (SwipeLayout layout : mAttachedLayouts) {
            layout.close();
        }
    }

    private static SwipeLayout findSwipeLayout(View view) {
        if (view instanceof SwipeLayout) {
            return (SwipeLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SwipeLayout found = findSwipeLayout(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
