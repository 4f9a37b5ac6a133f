/*
 * Filter panel with five criteria rows (time, status, category, source, assignee), a confirm
 * button and a reset button. Tapping a row opens the shared option view at a fixed index and
 * passes it the current filter. The option view reports each choice back through an
 * OnOptionListener method, which updates both that row's label and mTicketFilter. Confirm hands
 * the current filter object to the listener. Reset replaces the filter with a new one and puts
 * every label back to the same placeholder text.
 */
package com.meiqia.client.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.model.SelectedAgentGroup;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.model.TicketFilter;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.stroage.MAgentRepositoryImpl;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.ThemeUtils;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;

public class TicketFilterView extends MQBaseCustomCompositeView implements TicketOptionView.OnOptionListener {
    private static final int REQUEST_STATUS = 17;
    private static final int REQUEST_TIME = 16;

    private TicketOptionView optionView;
    private TextView mTimeTv;
    private TextView mStatusTv;
    private TextView mCategoryTv;
    private TextView mSourceTv;
    private TextView mAgentTv;
    private OnConfirmClickedListener mOnConfirmClickedListener;
    /**
     * The single filter object that the option callbacks change in place; reset swaps in a new
     * instance, so anyone holding the old one keeps its old values.
     */
    private TicketFilter mTicketFilter = new TicketFilter();
    private TicketOptionAgentView optionAgentView;

    public void setOnConfirmClickedListener(OnConfirmClickedListener mOnConfirmClickedListener) {
        this.mOnConfirmClickedListener = mOnConfirmClickedListener;
    }

    public TicketFilterView(Context context) {
        super(context);
    }

    public TicketFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_ticket_filter_view;
    }

    @Override
    protected void initView() {
        findViewById(R.id.ticket_filter_layout_time).setOnClickListener(this);
        findViewById(R.id.ticket_filter_layout_type).setOnClickListener(this);
        findViewById(R.id.ticket_filter_layout_source).setOnClickListener(this);
        findViewById(R.id.ticket_filter_layout_status).setOnClickListener(this);
        findViewById(R.id.ticket_filter_layout_assigned).setOnClickListener(this);
        findViewById(R.id.confirmTvBtn).setOnClickListener(this);
        findViewById(R.id.resetBtn).setOnClickListener(this);
        optionView = (TicketOptionView) findViewById(R.id.optionView);
        optionView.setOnOptionListener(this);
        optionAgentView = (TicketOptionAgentView) findViewById(R.id.optionAgentView);
        // optionView is given the agent sub-view here, before any row can be opened.
        optionView.setAgentView(optionAgentView);
        mTimeTv = (TextView) findViewById(R.id.timeTv);
        mStatusTv = (TextView) findViewById(R.id.statusTv);
        mCategoryTv = (TextView) findViewById(R.id.categoryTv);
        mSourceTv = (TextView) findViewById(R.id.sourceTv);
        mAgentTv = (TextView) findViewById(R.id.agentTv);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic() {
        updateButtonTheme();
    }

    public void updateButtonTheme() {
        // A repository is built on each call, and the confirm button is themed from the logged-in
        // agent; the method is public, so it can be run again later.
        MAgentRepositoryImpl agentRepository = new MAgentRepositoryImpl();
        MAgent agent = agentRepository.getLoginMAgent();
        ThemeUtils.themeButton(findViewById(R.id.confirmTvBtn), agent);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, then the click is dispatched by view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.resetBtn:
                reset();
                break;
            case R.id.confirmTvBtn:
                if (mOnConfirmClickedListener != null) {
                    mOnConfirmClickedListener.onConfirmClicked(mTicketFilter);
                }
                break;
            case R.id.ticket_filter_layout_time:
                // Indices 0 to 4 stand for time, status, category, source and assignee, and are
                // the type that optionView.showView receives; changing one here requires the
                // matching change in the option view. The category row's id is
                // ticket_filter_layout_type, which maps to 2.
                openOptionView(0);
                break;
            case R.id.ticket_filter_layout_status:
                openOptionView(1);
                break;
            case R.id.ticket_filter_layout_type:
                openOptionView(2);
                break;
            case R.id.ticket_filter_layout_source:
                openOptionView(3);
                break;
            case R.id.ticket_filter_layout_assigned:
                openOptionView(4);
                break;
        }
    }

    private void reset() {
        // All five labels are set to the same placeholder that the null-category and null-agent
        // branches also use.
        mTimeTv.setText("\u4e0d\u9650");
        mCategoryTv.setText("\u4e0d\u9650");
        mStatusTv.setText("\u4e0d\u9650");
        mAgentTv.setText("\u4e0d\u9650");
        mSourceTv.setText("\u4e0d\u9650");
        // A new instance replaces the old one rather than its fields being cleared.
        mTicketFilter = new TicketFilter();
    }

    @Override
    public void onCancel() {
        // Cancel only closes the option view; the filter and the labels stay as they were.
        closeOptionView();
    }

    @Override
    public void onTimeSelected(TimeDesc timeDesc) {
        // A null time is ignored, so the label and the filter keep their previous value; a null
        // category, by contrast, clears that criterion.
        if (timeDesc != null) {
            mTimeTv.setText(timeDesc.getName());
            mTicketFilter.setTime(timeDesc);
        }
    }

    @Override
    public void onCategorySelected(TicketCategory ticketCategory) {
        if (ticketCategory == null) {
            mCategoryTv.setText("\u4e0d\u9650");
        } else {
            mCategoryTv.setText(ticketCategory.getName());
        }
        // A null category is stored too, which removes that criterion from the filter.
        mTicketFilter.setCategory(ticketCategory);
    }

    @Override
    public void onStatusSelected(String status) {
        // The same string serves as both the displayed label and the filter value.
        mStatusTv.setText(status);
        mTicketFilter.setStatus(status);
    }

    @Override
    public void onSourceSelected(String source) {
        mSourceTv.setText(source);
        mTicketFilter.setSource(source);
    }

    @Override
    public void onAgentSelected(SelectedAgentGroup selectedAgentGroup) {
        // A null choice resets both ids to -1, the value used here for "not set".
        if (selectedAgentGroup == null) {
            mAgentTv.setText("\u4e0d\u9650");
            mTicketFilter.setAgentId(-1L);
            mTicketFilter.setGroupId(-1L);
        } else {
            AgentGroup group = selectedAgentGroup.getGroup();
            // Setting a group clears the agent id, and setting an agent clears the group id, so at
            // most one of them ends up other than -1. If both are present, the agent is handled
            // second and wins: the label shows the agent's real name and the group id is -1.
            if (group != null) {
                mAgentTv.setText(group.getName());
                mTicketFilter.setAgentId(-1L);
                mTicketFilter.setGroupId(group.getId());
            }
            MAgent agent = selectedAgentGroup.getAgent();
            if (agent != null) {
                mAgentTv.setText(agent.getRealname());
                mTicketFilter.setGroupId(-1L);
                mTicketFilter.setAgentId(agent.getId());
            }
        }


    }

    public void openOptionView(int type) {

        // The live filter object is passed in, together with the row index.
        optionView.showView(type, mTicketFilter);
    }

    public void closeOptionView() {
        optionView.hideView();
    }

    public interface OnConfirmClickedListener {
        public void onConfirmClicked(TicketFilter filter);
    }
}
