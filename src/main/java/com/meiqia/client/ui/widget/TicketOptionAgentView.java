/*
 * Second-level picker that lists the agents of one group below an "all" header row, fading in and
 * out. showView fills the list for the given group and marks the current choice taken from a
 * SelectedAgentGroup. Item taps write the new choice straight into that same object. The back
 * button fades the view out and then notifies the listener. The callback carries no data, so the
 * caller reads the result from the SelectedAgentGroup it passed in.
 */
package com.meiqia.client.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.model.SelectedAgentGroup;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.TicketOptionAgentAdapter;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;

import java.util.List;

public class TicketOptionAgentView extends MQBaseCustomCompositeView implements AdapterView.OnItemClickListener {
    private TextView mTitleTv;
    private ListView mListView;
    private TicketOptionAgentAdapter mAdapter;
    private AgentGroup mGroup;
    private View mAllHeader;
    private View mAllCheckImg;
    private OnAgentOrGroupSelectedListener mOnAgentOrGroupSelectedListener;
    private SelectedAgentGroup mSelectedAgentGroup;

    public TicketOptionAgentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TicketOptionAgentView(Context context) {
        super(context);
    }


    /**
     * Both group and selectedAgentGroup are dereferenced without null checks, and the views set up
     * in initView must already exist.
     */
    public void showView(AgentGroup group, SelectedAgentGroup selectedAgentGroup, OnAgentOrGroupSelectedListener onAgentOrGroupSelectedListener) {
        mGroup = group;
        mSelectedAgentGroup = selectedAgentGroup;
        mOnAgentOrGroupSelectedListener = onAgentOrGroupSelectedListener;
        mTitleTv.setText(mGroup.getName());
        // A new adapter on each call means a check index from an earlier show does not carry over.
        mAdapter = new TicketOptionAgentAdapter(getContext());
        mListView.setAdapter(mAdapter);
        // The agents come from the application singleton, looked up by the group's id.
        List<MAgent> mAgents = MQApplication.getInstance().getAccessedAgentsByGourpId(group.getId());
        mAdapter.setItems(mAgents);
        mAdapter.notifyDataSetChanged();

        AgentGroup selectedGroup = mSelectedAgentGroup.getGroup();
        // The header check is shown only when the stored choice is a group whose id equals this
        // group's id.
        if (selectedGroup != null && selectedGroup.getId() == mGroup.getId()) {
            mAllCheckImg.setVisibility(View.VISIBLE);
        } else {
            mAllCheckImg.setVisibility(GONE);
        }

        MAgent selectedAgent = mSelectedAgentGroup.getAgent();
        if (selectedAgent != null) {
            if (!CommonUtils.isEmpty(mAgents)) {
                // Linear search by id; the first match is checked, and nothing is checked if the
                // selected agent is not in this group.
                for (int i = 0; i < mAgents.size(); i++) {
                    MAgent agent = mAgents.get(i);
                    if (agent.getId() == selectedAgent.getId()) {
                        mAdapter.setCheckIndex(i);
                        break;
                    }
                }
            }
        }

        // The view is made visible first, then its alpha is animated from 0 to 1 over 200 ms.
        setVisibility(View.VISIBLE);
        //启动动画
        ObjectAnimator animatorIn = ObjectAnimator.ofFloat(this, "alpha", 0
                , 1);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(200);
        set.setInterpolator(new AccelerateInterpolator());
        set.play(animatorIn);
        set.start();
    }

    public void hideView() {
        //启动动画
        ObjectAnimator animatorIn = ObjectAnimator.ofFloat(this, "alpha", 1
                , 0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(200);
        set.setInterpolator(new AccelerateInterpolator());
        set.play(animatorIn);
        // GONE is set only when the fade-out ends, so the view stays drawn while its alpha drops.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
            }
        });
        set.start();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.view_option_agent_view;
    }

    @Override
    protected void initView() {
        mTitleTv = (TextView) findViewById(R.id.titleTv);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        // addHeaderView makes this header list position 0, which shifts every agent row down by
        // one.
        mAllHeader = LayoutInflater.from(getContext()).inflate(R.layout.item_ticket_all_agent_header, null);
        mAllCheckImg = mAllHeader.findViewById(R.id.checkImg);
        mListView.addHeaderView(mAllHeader);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.backImg).setOnClickListener(this);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header: it selects the whole group and clears the agent. Any other
        // position maps to adapter index position - 1; for example, position 3 selects the agent
        // at index 2.
        if (position == 0) {
            mAllCheckImg.setVisibility(VISIBLE);
            mSelectedAgentGroup.setGroup(mGroup);
            mSelectedAgentGroup.setAgent(null);
            mAdapter.setCheckIndex(-1);
        } else {
            mAllCheckImg.setVisibility(GONE);
            mAdapter.setCheckIndex(position - 1);
            MAgent item = (MAgent) mAdapter.getItem(position - 1);
            // If getItem returns null, the check mark still moves, but the stored choice is left
            // unchanged.
            if (item != null) {
                mSelectedAgentGroup.setAgent(item);
                mSelectedAgentGroup.setGroup(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backImg:
                hideView();
                // The listener set by showView is used without a null check, so a back tap must
                // come after a showView call; it fires right away rather than waiting for the fade
                // to end.
                mOnAgentOrGroupSelectedListener.onAgentOrGroupSelected();
                break;
        }
    }

    /**
     * Callback with no arguments; the choice is read from the SelectedAgentGroup that was passed
     * to showView.
     */
    public interface OnAgentOrGroupSelectedListener {
        public void onAgentOrGroupSelected();
    }
}
