package com.meiqia.client.ui.eventbus;

/**
 * 长连接已打开
 */
public class SocketOpenEvent {
}
