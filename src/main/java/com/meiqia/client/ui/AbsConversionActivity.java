/*
 * Abstract toolbar activity; concrete subclasses must implement the chat file item state callback.
 */
package com.meiqia.client.ui;

import com.meiqia.client.ui.widget.MQChatFileItem;

public abstract class AbsConversionActivity extends ToolbarActivity implements MQChatFileItem.FileStateCallback {

}
