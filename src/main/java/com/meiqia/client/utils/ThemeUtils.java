/*
 * Colors a tab layout or a button by the agent's status. The status on_duty picks the primary
 * color, and any other status picks the offline color.
 */
package com.meiqia.client.utils;

import android.view.View;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.widget.smarttablayout.SmartTabLayout;

public class ThemeUtils {

    public static void themeTabLayout(SmartTabLayout smartTabLayout) {
        themeTabLayout(smartTabLayout, null);
    }

    public static void themeTabLayout(SmartTabLayout smartTabLayout, MAgent agent) {
        // Only the tab variant falls back to the logged-in agent. If that agent is also null,
        // nothing changes.
        if (agent == null) {
            agent = MQApplication.getInstance().getLoginAgent();
        }
        if (smartTabLayout == null || agent == null) {
            return;
        }

        boolean isOnline = "on_duty".equals(agent.getStatus());

        smartTabLayout.setBackgroundResource(isOnline ? R.color.colorPrimary : R.color.offline_color);
    }

    public static void themeButton(View button, MAgent mAgent) {
        // There is no fallback here: a null agent leaves the button unchanged.
        if (button == null || mAgent == null) {
            return;
        }

        boolean isOnline = "on_duty".equals(mAgent.getStatus());

        button.setBackgroundResource(isOnline ? R.color.colorPrimary : R.color.offline_color);
    }

}
