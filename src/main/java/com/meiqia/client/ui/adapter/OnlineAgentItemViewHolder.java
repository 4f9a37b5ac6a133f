/*
 * Binds one agent row for the EasyAdapter library: the annotations pick the row layout and inject
 * the name text and state image, and onSetValues fills in the agent's real name and a colored
 * state circle.
 */
package com.meiqia.client.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.stroage.model.MAgent;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

/**
 * Description: 仅显示客服状态与名字
 */
@LayoutId(R.layout.item_online_agent)
public class OnlineAgentItemViewHolder extends ItemViewHolder<MAgent> {

    @ViewId(R.id.agent_name_tv)
    TextView nameTv;

    @ViewId(R.id.agent_online_state_iv)
    ImageView agentStateIv;

    public OnlineAgentItemViewHolder(View view) {
        super(view);
    }

    public OnlineAgentItemViewHolder(View view, MAgent item) {
        super(view, item);
    }

    @Override
    public void onSetValues(MAgent magent, PositionInfo positionInfo) {
        nameTv.setText(magent.getRealname());
        int stateRes;

        // Being offline wins over status: an offline agent is gray whatever its status. An online
        // agent is green only when its status equals "on_duty", and yellow for any other value,
        // null included.
        if (!magent.getIs_online()) {
            stateRes = R.drawable.gray_circle;
        } else if ("on_duty".equals(magent.getStatus())) {
            stateRes = R.drawable.green_circle;
        } else {
            stateRes = R.drawable.yellow_circle;
        }
        agentStateIv.setBackgroundResource(stateRes);
    }

}
