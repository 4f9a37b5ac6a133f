package com.meiqia.client;

import android.app.Application;

import com.raizlabs.android.dbflow.config.FlowManager;

public class MQApplication extends Application {

    private static MQApplication sInstance;

    public static MQApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        FlowManager.init(this);
    }
}
