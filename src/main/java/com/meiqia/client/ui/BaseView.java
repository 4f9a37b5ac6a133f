package com.meiqia.client.ui;

/**
 * View contract for request feedback: show progress, hide progress, show error text.
 */
public interface BaseView {
    /**
     * 显示请求加载
     */
    void showProgress();

    /**
     * 隐藏请求加载
     */
    void hideProgress();

    /**
     * 显示错误信息
     * @param error 错误信息
     */
    void showError(String error);
}
