package com.meiqia.client.model;

/**
 * 登录设备 (a row of the device list). DeviceAdapter shows its name.
 */
public class Device {
    private String name;

    public String getName() {
        return name;
    }
}
