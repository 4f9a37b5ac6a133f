/*
 * All fields have only getters, so a parsed instance cannot be changed; versionCode is an int to
 * compare, while versionName is display text.
 */
package com.meiqia.client.network.model;

/**
 * 版本文件：最新版本号、说明和安装包地址
 */
public class UpdateResp {
    private int versionCode;
    private String versionName;
    private String description;
    private String path;
    private boolean forceUpdate;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
