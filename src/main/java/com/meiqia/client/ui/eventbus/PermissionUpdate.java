package com.meiqia.client.ui.eventbus;

/**
 * 登录客服的权限有更新
 */
public class PermissionUpdate {
}
