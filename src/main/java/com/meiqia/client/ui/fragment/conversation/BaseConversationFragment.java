/*
 * An empty abstract base that groups the conversation list fragments under BaseFragment.
 */
package com.meiqia.client.ui.fragment.conversation;

import com.meiqia.client.ui.fragment.BaseFragment;

public abstract class BaseConversationFragment extends BaseFragment {
}
