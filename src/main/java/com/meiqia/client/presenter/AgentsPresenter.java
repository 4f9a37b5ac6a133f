/*
 * Contract between the agents screen and its presenter. The presenter loads all agents, sets one
 * off duty or kicks one offline, and reports each outcome through View.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.BaseView;

import java.util.HashMap;

public interface AgentsPresenter extends BasePresenter {

    void getAllAgents();

    void setAgentOffDuty(MAgent MAgent);

    void kickOff(MAgent agent);

    interface View extends BaseView {
        void showAgents(HashMap<Long, MAgent> agents);

        void offDutySuccess(MAgent MAgent);

        void kickOffSuccess(MAgent MAgent);
    }
}
