/*
 * List adapter that shows each device's name, one row per entry of the list it was given. Rows are
 * reused when the ListView offers one, and each row's id is its position.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.model.Device;

import java.util.ArrayList;

/**
 * Rows of the logged-device list: each device's name.
 */
public class DeviceAdapter extends BaseAdapter {
    private final Context mContext;
    private ArrayList<Device> mDevices;

    public DeviceAdapter(ArrayList<Device> devices, Context context) {
        mDevices = devices;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Device getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is only re-labelled. The row layout's root must be a TextView, because it
        // is cast to one after this.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getName());
        return convertView;
    }
}
