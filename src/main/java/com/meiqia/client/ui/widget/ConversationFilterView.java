/*
 * Filter bar that holds one ConversationFilter, opens the time, agent and tag sub-panels on it,
 * and shows a summary of each criterion. Each sub-panel receives this view as its
 * OnFilterSelectedListener along with the current filter, edits the filter, then calls onSelected,
 * which redraws the three labels. Reset swaps in a new filter and redraws; confirm hands the
 * current filter to the OnFilterListener if one is set.
 */
package com.meiqia.client.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.model.ConversationFilter;
import com.meiqia.client.model.Tag;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.ThemeUtils;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;

import java.util.ArrayList;
import java.util.List;

public class ConversationFilterView extends MQBaseCustomCompositeView implements OnFilterSelectedListener {
    private OnFilterListener mOnFilterListener;

    private ConversationFilterTagView mTagView;

    private ConversationFilterTimeView mTimeView;

    private ConversationFilterAgentView mAgentView;

    /**
     * Replaced, not cleared, on reset; sub-panels get the new instance on their next showView.
     */
    private ConversationFilter mFilter = new ConversationFilter();

    private TextView mTimeTv, mAgentTV, mTagTV;

    public ConversationFilterView(Context context) {
        super(context);
    }

    public ConversationFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFilterListener(OnFilterListener mOnFliterListener) {
        this.mOnFilterListener = mOnFliterListener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_conversation_filter;
    }

    @Override
    protected void initView() {

        mTagView = (ConversationFilterTagView) getViewById(R.id.tagView);
        mTimeView = (ConversationFilterTimeView) getViewById(R.id.timeFilterView);
        mAgentView = (ConversationFilterAgentView) getViewById(R.id.agentView);

        mTimeTv = (TextView) getViewById(R.id.timeTv);
        mAgentTV = (TextView) getViewById(R.id.agentTv);
        mTagTV = (TextView) getViewById(R.id.tagTv);
    }

    @Override
    protected void setListener() {
        getViewById(R.id.time_layout).setOnClickListener(this);
        getViewById(R.id.tag_layout).setOnClickListener(this);
        getViewById(R.id.agent_layout).setOnClickListener(this);
        getViewById(R.id.resetBtn).setOnClickListener(this);
        getViewById(R.id.confirmTvBtn).setOnClickListener(this);
    }

    @Override
    protected void processLogic() {
        updateButtonTheme();
    }

    /**
     * Themes the confirm button from the logged-in agent read through MAgentRepositoryImpl; it is
     * public, so it can run again outside processLogic.
     */
    public void updateButtonTheme() {
        ThemeUtils.themeButton(findViewById(R.id.confirmTvBtn), new MAgentRepositoryImpl().getLoginMAgent());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.time_layout:
                mTimeView.showView(this, mFilter);
                break;

            case R.id.agent_layout:
                mAgentView.showView(this, mFilter);
                break;

            case R.id.tag_layout:
                mTagView.showView(this, mFilter);
                break;

            case R.id.resetBtn:
                // Replacing the filter and then calling onSelected redraws the labels from the new
                // instance, the same way a sub-panel does after editing.
                mFilter = new ConversationFilter();
                onSelected();
                break;

            case R.id.confirmTvBtn:
                if (mOnFilterListener != null) {
                    // Nothing is sent when no listener is set, and the listener receives this
                    // view's own filter object.
                    mOnFilterListener.onFilter(mFilter);
                }
                break;

        }
    }


    /**
     * Joins agent real names and tag names with commas and no trailing comma, so agents A and B
     * give "A,B". An empty agent or tag list, or a null TimeDesc, shows "不限".
     */
    @Override
    public void onSelected() {
        List<MAgent> agent = mFilter.getAgents();
        if (!CommonUtils.isEmpty(agent)) {
            StringBuilder sb = new StringBuilder();
            int size = agent.size();
            for (int i = 0; i < size; i++) {
                sb.append(agent.get(i).getRealname());
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            mAgentTV.setText(sb.toString());
        } else {
            mAgentTV.setText("不限");
        }


        TimeDesc timeDesc = mFilter.getTimeDesc();
        if (timeDesc != null) {
            mTimeTv.setText(timeDesc.getName());
        } else {
            mTimeTv.setText("不限");
        }

        ArrayList<Tag> tags = mFilter.getTags();
        if (!CommonUtils.isEmpty(tags)) {
            StringBuilder sb = new StringBuilder();
            int size = tags.size();
            for (int i = 0; i < size; i++) {
                sb.append(tags.get(i).getName());
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            mTagTV.setText(sb.toString());
        } else {
            mTagTV.setText("不限");
        }
    }

    public interface OnFilterListener {
        void onFilter(ConversationFilter filter);
    }
}
