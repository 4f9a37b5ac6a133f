/*
 * All three Observer callbacks have empty bodies, so a subclass that overrides only onNext ignores
 * both completion and errors.
 */
package com.meiqia.client.utils;

import rx.Subscriber;

/**
 * 只需重写关心的回调; 未重写的 onError 忽略错误
 */
public abstract class SimpleSubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
