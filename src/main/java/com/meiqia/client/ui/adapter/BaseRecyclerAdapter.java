/*
 * Generic RecyclerView adapter. Subclasses give a row layout per view type and fill each row from
 * its item. onCreateViewHolder inflates the row and attaches one click handler per holder.
 * onBindViewHolder passes the item at each position to bindData. mData must be non-null, because
 * the count and binding read it directly.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A list adapter for one-off lists (e.g. in dialogs): subclasses name the row layout and fill a row
 * from its item; a tap on a row goes to the OnItemClickListener with the row's position.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    protected Context mContext;
    protected List<T> mData;
    private OnItemClickListener mOnItemClickListener;

    public BaseRecyclerAdapter(Context context, List<T> data) {
        mContext = context;
        // The caller's list is held by reference, so changes to it show after a notify call.
        mData = data;
    }

    @LayoutRes
    public abstract int getItemLayoutId(int viewType);

    public abstract void bindData(RecyclerViewHolder holder, int position, T item);

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(getItemLayoutId(viewType), parent, false);
        final RecyclerViewHolder holder = new RecyclerViewHolder(itemView);
        // The click handler is attached once per holder, not on every bind. It reads the position
        // at click time, so it follows moves. The position can be RecyclerView.NO_POSITION while a
        // removal is pending.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional and can be set or changed after rows exist, because the
                // handler reads the field at click time.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindData(holder, position, mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
