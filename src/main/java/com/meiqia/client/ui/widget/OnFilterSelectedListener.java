/*
 * Callback with one method, signalling that a filter choice was made; it carries no data.
 */
package com.meiqia.client.ui.widget;

public interface OnFilterSelectedListener {
    void onSelected();
}
