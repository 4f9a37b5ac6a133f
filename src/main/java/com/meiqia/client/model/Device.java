package com.meiqia.client.model;

/**
 * 登录设备 (a row of the device list). No member is read yet.
 */
public class Device {
}
