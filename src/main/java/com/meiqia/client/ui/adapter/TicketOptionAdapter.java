/*
 * Backs a single-choice list of plain string options. Each row shows the option's text, and a
 * check mark appears only on the row at mCheckedIndex. setItems stores the array without
 * refreshing, while setCheckIndex does refresh, so setting the items and then an index shows both.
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

public class TicketOptionAdapter extends BaseAdapter {
    private Context mContext;
    private String mItems[];
    /**
     * Starts at 0, so the first option is checked until setCheckIndex changes it; a negative index
     * or one past the end checks no row.
     */
    private int mCheckedIndex;

    public TicketOptionAdapter(Context context) {
        mContext = context;
    }

    public void setCheckIndex(int index) {
        mCheckedIndex = index;
        notifyDataSetChanged();
    }

    public int getCheckedIndex() {
        return mCheckedIndex;
    }

    /**
     * Keeps the caller's array and does not notify; a later setCheckIndex or notify call redraws
     * the rows.
     */
    public void setItems(String items[]) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems == null ? null : mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder hoder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_option, null);
            hoder = new ViewHolder();
            hoder.nameTxt = (TextView) convertView.findViewById(R.id.nameTv);
            hoder.checkImg = (ImageView) convertView.findViewById(R.id.checkImg);
            convertView.setTag(hoder);
        } else {
            hoder = (ViewHolder) convertView.getTag();
        }

        String name = mItems[position];
        hoder.nameTxt.setText(name);

        // Both branches set the visibility because recycled rows keep the previous row's check
        // state.
        if (mCheckedIndex == position) {
            hoder.checkImg.setVisibility(View.VISIBLE);
        } else {
            hoder.checkImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView nameTxt;
        public ImageView checkImg;
    }
}
