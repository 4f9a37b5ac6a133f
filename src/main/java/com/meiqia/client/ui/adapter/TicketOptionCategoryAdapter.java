/*
 * Backs a single-choice list of ticket categories, where each row shows a category name. A check
 * mark appears only on the row whose position equals the stored checked index. Callers pass the
 * list with setItems and move the selection with setCheckIndex, which redraws the rows.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.model.TicketCategory;

import java.util.List;

public class TicketOptionCategoryAdapter extends BaseAdapter {
    private Context mContext;
    private List<TicketCategory> mCategeoryList;
    /**
     * -1 means no row is checked, because no position can match it.
     */
    private int mCheckedIndex = -1;

    public TicketOptionCategoryAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * 设置选择的下标
     *
     * @param index
     */
    public void setCheckIndex(int index) {
        // Any int is accepted; a value outside 0..count-1 leaves every row unchecked.
        mCheckedIndex = index;
        notifyDataSetChanged();
    }

    public int getCheckedIndex() {
        return mCheckedIndex;
    }

    /**
     * 设置数据集
     *
     * @param data
     */
    public void setItems(List<TicketCategory> data) {
        // Stores the list without calling notifyDataSetChanged, so a list set while rows are shown
        // appears only after the next refresh, such as a setCheckIndex call.
        mCategeoryList = data;
    }

    @Override
    public int getCount() {
        return mCategeoryList == null ? 0 : mCategeoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCategeoryList == null ? null : mCategeoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder hoder = null;
        // Rows are inflated once and then recycled, with the holder kept in the view's tag so
        // later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_option, null);
            hoder = new ViewHolder();
            hoder.nameTxt = (TextView) convertView.findViewById(R.id.nameTv);
            hoder.checkImg = (ImageView) convertView.findViewById(R.id.checkImg);
            convertView.setTag(hoder);
        } else {
            hoder = (ViewHolder) convertView.getTag();
        }
        TicketCategory ticketCategeory = mCategeoryList.get(position);
        hoder.nameTxt.setText(ticketCategeory.getName());
        if (mCheckedIndex == position) {
            hoder.checkImg.setVisibility(View.VISIBLE);
        } else {
            // The mark must be hidden explicitly because a recycled row may still show it from a
            // previously checked position.
            hoder.checkImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView nameTxt;
        public ImageView checkImg;
    }
}
