/*
 * Binds four switches to notification preferences kept in mSp. When the fragment is set up, each
 * switch is checked from its stored value. Every later toggle writes the new state back through
 * the matching setter, chosen by the switch's view id.
 */
package com.meiqia.client.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.meiqia.client.R;

public class FragmentNotification extends BaseMainToolbarFragment implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat notificationSwitch;
    private SwitchCompat newConversationSwitch;
    private SwitchCompat newMessageSwitch;
    private SwitchCompat vibrateSwitch;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_notification);
        notificationSwitch = getViewById(R.id.notification_switch);
        newConversationSwitch = getViewById(R.id.new_conversation_switch);
        newMessageSwitch = getViewById(R.id.new_message_switch);
        vibrateSwitch = getViewById(R.id.vibrate_switch);
    }

    @Override
    protected void setListener() {
        // All four switches share this fragment as their listener, so onCheckedChanged has to tell
        // them apart by view id.
        notificationSwitch.setOnCheckedChangeListener(this);
        newConversationSwitch.setOnCheckedChangeListener(this);
        newMessageSwitch.setOnCheckedChangeListener(this);
        vibrateSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(R.string.nav_notification);
        // If the listeners are already attached, a setChecked call that changes a state fires
        // onCheckedChanged. That only writes back the value just read.
        notificationSwitch.setChecked(mSp.getNotificationSwitch());
        newConversationSwitch.setChecked(mSp.getNewConversationNotifySwitch());
        newMessageSwitch.setChecked(mSp.getNewMessageNotifySwitch());
        vibrateSwitch.setChecked(mSp.getVibrateSwitch());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case maps one switch id to its own preference setter. An id not listed here is
        // ignored.
        switch (buttonView.getId()) {
            case R.id.notification_switch:
                mSp.setNotificationSwitch(isChecked);
                break;
            case R.id.new_conversation_switch:
                mSp.setNewConversationSwitch(isChecked);
                break;
            case R.id.new_message_switch:
                mSp.setNewMessageSwitch(isChecked);
                break;
            case R.id.vibrate_switch:
                mSp.setVibrateSwitch(isChecked);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so the navigation icon is set to the hamburger again when the
        // user returns to this screen.
        changeToHamburgerNavIcon();
    }
}
