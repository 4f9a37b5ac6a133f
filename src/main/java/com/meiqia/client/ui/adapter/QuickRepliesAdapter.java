/*
 * Shows quick replies in a RecyclerView as one flat list that mixes group headers (item type 0)
 * and reply entries (type 1). getItemViewType reads each item's type, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder sets the title. Only type-1 rows get a click listener,
 * which hands the tapped item to the registered OnItemClickListener. setItemDatas does not notify
 * the adapter, so callers refresh it themselves after replacing the data.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.stroage.model.QuickReplyViewItem;

import java.util.List;

public class QuickRepliesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<QuickReplyViewItem> itemDatas;
    private OnItemClickListener onItemClickListener;
    private final Context context;

    public QuickRepliesAdapter(Context context) {
        this.context = context;
    }


    public List<QuickReplyViewItem> getItemDatas() {
        return itemDatas;
    }

    public void setItemDatas(List<QuickReplyViewItem> itemDatas) {
        this.itemDatas = itemDatas;
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        ReplyHolder holder = null;
        // Both types share ReplyHolder because each layout exposes its title under the same
        // titleTv id.
        switch (viewType) {
            case 0: {
                View v = LayoutInflater.from(context).inflate(R.layout.item_quick_reply_group, null);
                holder = new ReplyHolder(v);
            }
            break;
            case 1: {
                View v = LayoutInflater.from(context).inflate(R.layout.item_quick_reply_item, null);
                holder = new ReplyHolder(v);
            }
            break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = itemDatas.get(position).getItemType();

        switch (itemType) {
            case 0: {
                String title = itemDatas.get(position).getTitle();
                ((ReplyHolder) holder).titleTxt.setText(title);
            }
            break;
            case 1: {
                String title = itemDatas.get(position).getTitle();
                ((ReplyHolder) holder).titleTxt.setText(title);
                ((ReplyHolder) holder).titleTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is optional; taps do nothing until setOnItemClickListener
                        // has been called.
                        if (onItemClickListener != null) {
                            onItemClickListener.onContentItemClicked(itemDatas.get(position));
                        }
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so getItemViewType and onBindViewHolder are not reached
        // before setItemDatas.
        return itemDatas != null ? itemDatas.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return itemDatas.get(position).getItemType();
    }

    static class ReplyHolder extends RecyclerView.ViewHolder {
        public TextView titleTxt;

        public ReplyHolder(View itemView) {
            super(itemView);
            titleTxt = (TextView) itemView.findViewById(R.id.titleTv);
        }
    }

    /**
     * Implemented by the host screen to receive the reply entry the user tapped.
     */
    public interface OnItemClickListener {
        public void onContentItemClicked(QuickReplyViewItem item);

    }
}
