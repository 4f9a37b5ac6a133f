/*
 * Shows the devices logged in with this account in a list. initView fills the adapter with six
 * default Device objects, and processLogic then requests the logged-in devices from the API. That
 * request runs on the io scheduler and its callbacks run on the main thread. A failed request
 * shows a network error toast.
 */
package com.meiqia.client.ui.fragment;

import android.os.Bundle;
import android.widget.ListView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.Device;
import com.meiqia.client.ui.adapter.DeviceAdapter;
import com.meiqia.client.utils.ToastUtil;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 登录设备管理页面
 */
public class FragmentDeviceManager extends BaseMainToolbarFragment {

    private ListView mListView;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_device_manager);
        mListView = getViewById(R.id.device_listView);
        setTitle("登录管理");
        // Six default-constructed Device objects are shown as soon as the view is built.
        ArrayList<Device> deviceList = new ArrayList<>();
        deviceList.add(new Device());
        deviceList.add(new Device());
        deviceList.add(new Device());
        deviceList.add(new Device());
        deviceList.add(new Device());
        deviceList.add(new Device());
        DeviceAdapter adapter = new DeviceAdapter(deviceList, getContext());
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // Runs once, after initView has set up the list.
        requestLoggedDevices();
    }

    @Override
    public void onStart() {
        super.onStart();
        changeToHamburgerNavIcon();
    }

    private void requestLoggedDevices() {
        // The request runs on io and its result is delivered on the main thread. The success
        // callback leaves the list as it is, and any failure shows the generic network error.
        MQApplication.getInstance().getMeiqiaApi().requestLoggedDevices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object jsonObject) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ToastUtil.show(R.string.error_net);
                    }
                });
    }
}
