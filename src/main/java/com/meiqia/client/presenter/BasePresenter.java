/*
 * Lifecycle and error callbacks that every presenter must implement.
 */
package com.meiqia.client.presenter;

public interface BasePresenter {
    void resume();

    void pause();

    void stop();

    void destroy();

    void onError(String error);
}
