/*
 * Shows one ticket filter criterion at a time (creation time, status, type, source or assignee) as
 * a fading overlay list, preselects the row that matches the TicketFilter given to showView, and
 * reports the confirmed choice to an OnOptionListener. showView sets mType, and that value then
 * routes both row taps in onItemClick and the back-image confirmation in handleConfirmButton to
 * the branch for that criterion. Type and assignee lists get an extra header row that stands for
 * no restriction, and the time list gets a footer row that opens a custom date-range dialog;
 * hideView removes these again. Assignee picks go through a separate TicketOptionAgentView, which
 * fills the shared SelectedAgentGroup and calls back into onAgentOrGroupSelected.
 */
package com.meiqia.client.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.model.SelectedAgentGroup;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.model.TicketFilter;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.adapter.TicketOptionAdapter;
import com.meiqia.client.ui.adapter.TicketOptionAgentAdapter;
import com.meiqia.client.ui.adapter.TicketOptionCategoryAdapter;
import com.meiqia.client.ui.adapter.TicketOptionGroupAdapter;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;

import java.util.Calendar;
import java.util.List;

/**
 * 工单过滤筛选框
 */
public class TicketOptionView extends MQBaseCustomCompositeView implements AdapterView.OnItemClickListener, TicketOptionAgentView.OnAgentOrGroupSelectedListener {

    /**
     * 创建时间设置
     */
    public static final int TYPE_TICKET_TIME = 0;
    /**
     * 工单状态
     */
    public static final int TYPE_TICKET_STATUS = 1;
    /**
     * 工单类型
     */
    public static final int TYPE_TICKET_TYPE = 2;
    /**
     * 工单来源
     */
    public static final int TYPE_TICKET_SOURCE = 3;
    /**
     * 处理人
     */
    public static final int TYPE_TICKET_ASSIGNED = 4;

    private TextView mTitleTv;
    /**
     * Which criterion is shown, one of the TYPE_ constants; set by showView and read by every tap
     * and confirm handler, so showView must run before either.
     */
    private int mType;
    private ListView mListView;
    private TicketOptionAdapter mNormalAdapter;
    private TicketOptionCategoryAdapter mCategoryAdapter;
    private TicketOptionGroupAdapter mGroupAdapter;
    private OnOptionListener mOnOptionListener;
    /**
     * The filter passed to showView; only onAgentOrGroupSelected writes into it, while the other
     * criteria leave only through the listener.
     */
    private TicketFilter mTicketFilter;
    /**
     * Footer row for a custom range, present only while the time list is shown; hideView detaches
     * it and nulls the field.
     */
    private View mTimeFootView;
    private ImageView mTimeFooterCheckImg;
    private TextView mTimeText;
    /**
     * Epoch millis of the days picked in the date dialogs, where 0 means not picked yet; they are
     * never reset, so later dialog openings keep earlier picks.
     */
    private long mSelectedBeginTimeMillis;
    private long mSelectedEndTimeMillis;
    /**
     * Custom range built when the date dialog is confirmed; confirmation sends it when the footer
     * row is checked, and picking any preset row clears it.
     */
    private TimeDesc mSelectedTimeDesc;
    /**
     * Header row for no restriction in the type and assignee lists; it takes list position 0, so
     * adapter index is list position minus one.
     */
    private View mUnlimitHeader;
    private View mUnlimitCheckImg;
    /**
     * Holder shared with mAgentView: the agent view writes the chosen group or agent into it, and
     * this view reads it back in onAgentOrGroupSelected and on confirm.
     */
    private SelectedAgentGroup mSelectedAgentGroup;
    private TicketOptionAgentView mAgentView;
    private TicketOptionAgentAdapter mAgentAdapter;
    /**
     * Picked days as year/month/day text with a 1-based month, joined with " - " into the custom
     * range label.
     */
    private String mSelectedBeginTime;
    private String mSelectedEndTime;

    public TicketOptionView(Context context) {
        super(context);
    }

    public TicketOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be set before the user confirms, because handleConfirmButton calls the listener
     * unconditionally.
     */
    public void setOnOptionListener(OnOptionListener onOptionListener) {
        mOnOptionListener = onOptionListener;
    }

    /**
     * Makes the view visible first, then fades alpha from 0 to 1 over 200 ms while the list is
     * rebuilt for the given type. Each call creates a fresh adapter and inflates a fresh header or
     * footer, which is why hideView has to remove the previous ones.
     */
    public void showView(int type, TicketFilter filter) {
        setVisibility(VISIBLE);
        mType = type;
        mTicketFilter = filter;

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.play(animator1);
        animatorSet.start();

        switch (type) {
            case TYPE_TICKET_TIME:
                mTitleTv.setText("创建时间");
                mNormalAdapter = new TicketOptionAdapter(getContext());
                String[] times = getResources().getStringArray(R.array.ticket_option_time);
                // Inflated with no parent so addFooterView can attach it; it sits at the list
                // position just after the last array row.
                mTimeFootView = LayoutInflater.from(getContext()).inflate(R.layout.item_ticket_custom_time_footer, null);
                mTimeFooterCheckImg = (ImageView) mTimeFootView.findViewById(R.id.checkImg);
                mTimeText = (TextView) mTimeFootView.findViewById(R.id.timeTv);
                mListView.addFooterView(mTimeFootView);
                mNormalAdapter.setItems(times);
                mListView.setAdapter(mNormalAdapter);
                mNormalAdapter.notifyDataSetChanged();

                // Maps the saved range back to a row by its label: null or "不限" checks row 0, "今天"
                // row 1, "昨天" row 2, and any other label is treated as a custom range.
                TimeDesc timeDesc = filter.getTime();
                if (timeDesc == null) {
                    mNormalAdapter.setCheckIndex(0);
                } else if ("今天".equals(timeDesc.getName())) {
                    mNormalAdapter.setCheckIndex(1);
                } else if ("昨天".equals(timeDesc.getName())) {
                    mNormalAdapter.setCheckIndex(2);
                } else if ("不限".equals(timeDesc.getName())) {
                    mNormalAdapter.setCheckIndex(0);
                } else {
                    // The custom case shows the saved label in the footer, shows its check mark
                    // and checks index 3 instead of a preset row.
                    if (!CommonUtils.isEmpty(timeDesc.getName())) {
                        mTimeText.setVisibility(VISIBLE);
                        mTimeText.setText(timeDesc.getName());
                    }
                    mTimeFooterCheckImg.setVisibility(VISIBLE);
                    mNormalAdapter.setCheckIndex(3);
                }
                break;
            case TYPE_TICKET_STATUS:
                mTitleTv.setText("工单状态");
                mNormalAdapter = new TicketOptionAdapter(getContext());
                String[] status = getResources().getStringArray(R.array.ticket_option_show_status);
                mNormalAdapter.setItems(status);
                mListView.setAdapter(mNormalAdapter);
                mNormalAdapter.notifyDataSetChanged();
                // Checks the row whose text equals the saved status; with no match no index is
                // set, and with duplicate texts the last match wins.
                String fStatus = mTicketFilter.getStatus();
                for (int i = 0; i < status.length; i++) {
                    if (status[i].equals(fStatus)) {
                        mNormalAdapter.setCheckIndex(i);
                    }
                }
                break;
            case TYPE_TICKET_TYPE:
                mTitleTv.setText("工单类型");
                mCategoryAdapter = new TicketOptionCategoryAdapter(getContext());
                List<TicketCategory> categories = MQApplication.getInstance().getTicketCategeories();
                mCategoryAdapter.setItems(categories);

                mUnlimitHeader = LayoutInflater.from(getContext()).inflate(R.layout.item_ticket_unlimit_header, null);
                mUnlimitCheckImg = mUnlimitHeader.findViewById(R.id.checkImg);
                // The adapter is detached before addHeaderView and attached again afterwards, so
                // the header becomes part of the wrapped list; older ListView versions reject
                // headers added while an adapter is set.
                mListView.setAdapter(null);
                mListView.addHeaderView(mUnlimitHeader);

                mListView.setAdapter(mCategoryAdapter);
                mCategoryAdapter.notifyDataSetChanged();
                // A null category checks the header and index -1; otherwise the category with the
                // same id is checked and the header mark hidden. If no id matches, neither is
                // changed.
                TicketCategory ticketCategory = mTicketFilter.getCategory();
                if (ticketCategory == null) {
                    mUnlimitCheckImg.setVisibility(VISIBLE);
                    mCategoryAdapter.setCheckIndex(-1);
                } else {
                    for (int i = 0; i < categories.size(); i++) {
                        TicketCategory category = categories.get(i);
                        if (ticketCategory.getId() == category.getId()) {
                            mUnlimitCheckImg.setVisibility(GONE);
                            mCategoryAdapter.setCheckIndex(i);
                        }
                    }
                }
                break;
            case TYPE_TICKET_SOURCE:
                mTitleTv.setText("工单来源");
                mNormalAdapter = new TicketOptionAdapter(getContext());
                String[] sources = getResources().getStringArray(R.array.ticket_option_sources);
                mNormalAdapter.setItems(sources);
                mListView.setAdapter(mNormalAdapter);
                mNormalAdapter.notifyDataSetChanged();
                String fSource = mTicketFilter.getSource();
                for (int i = 0; i < sources.length; i++) {
                    if (sources[i].equals(fSource)) {
                        mNormalAdapter.setCheckIndex(i);
                    }
                }
                break;
            case TYPE_TICKET_ASSIGNED:
                mTitleTv.setText("处理人");
                mGroupAdapter = new TicketOptionGroupAdapter(getContext());
                List<AgentGroup> agentGroups = MQApplication.getInstance().getAgentGroups();
                List<MAgent> accessedAgents = MQApplication.getInstance().getAccessedAgents();
                mGroupAdapter.setItems(agentGroups);
                mUnlimitHeader = LayoutInflater.from(getContext()).inflate(R.layout.item_ticket_unlimit_header, null);
                mUnlimitCheckImg = mUnlimitHeader.findViewById(R.id.checkImg);
                mListView.setAdapter(null);
                mListView.addHeaderView(mUnlimitHeader);
                mListView.setAdapter(mGroupAdapter);
                mGroupAdapter.notifyDataSetChanged();

                // -1 in agentId or groupId means no restriction. A group id wins over an agent id;
                // for an agent, the row of its group is found via getGroup_id and checked with the
                // agent passed to the adapter.
                long agentId = mTicketFilter.getAgentId();
                long groupId = mTicketFilter.getGroupId();
                // A new holder on every showView, so picks made in an earlier showing do not carry
                // over.
                mSelectedAgentGroup = new SelectedAgentGroup();
                if (agentId == -1 && groupId == -1) {
                    mUnlimitCheckImg.setVisibility(VISIBLE);
                    mGroupAdapter.setCheckIndex(-1,null);
                } else if (groupId != -1) {
                    if (agentGroups != null) {
                        for (int i = 0; i < agentGroups.size(); i++) {
                            AgentGroup group = agentGroups.get(i);
                            if (groupId == group.getId()) {
                                mUnlimitCheckImg.setVisibility(GONE);
                                mGroupAdapter.setCheckIndex(i,null);
                                mSelectedAgentGroup.setGroup(group);
                                break;
                            }
                        }
                    }
                } else if (agentId != -1 && accessedAgents != null && agentGroups != null) {
                    for (int i = 0; i < accessedAgents.size(); i++) {
                        MAgent agent = accessedAgents.get(i);
                        if (agentId == agent.getId()) {
                            for (int j = 0; j < agentGroups.size(); j++) {
                                AgentGroup group = agentGroups.get(j);
                                if (agent.getGroup_id() == group.getId()) {
                                    mUnlimitCheckImg.setVisibility(GONE);
                                    mGroupAdapter.setCheckIndex(j,agent);
                                    mSelectedAgentGroup.setAgent(agent);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Removes the footer or header added by showView so the next call, possibly for another type,
     * starts from a bare list. It then fades alpha to 0 over 200 ms and sets GONE only when the
     * animation ends, so the fade stays visible.
     */
    public void hideView() {
        if (mTimeFootView != null) {
            mListView.removeFooterView(mTimeFootView);
            mTimeFootView = null;
        }
        if (mUnlimitHeader != null) {
            mListView.removeHeaderView(mUnlimitHeader);
            mUnlimitHeader = null;
        }

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.play(animator1);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
            }
        });
        animatorSet.start();
    }

    /**
     * The agent view that onItemClick opens when an assignee group row is tapped; it must be set
     * before such a tap.
     */
    public void setAgentView(TicketOptionAgentView agentView) {
        mAgentView = agentView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_option_view;
    }

    @Override
    protected void initView() {
        findViewById(R.id.backImg).setOnClickListener(this);
        mTitleTv = (TextView) findViewById(R.id.titleTv);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic() {

    }

    /**
     * Lets the base class handle the click first, then treats a tap on the back image as
     * confirmation.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backImg:
                handleConfirmButton();
                break;
        }
    }

    /**
     * Reads the checked row for the current type, turns it into the listener value, calls the
     * matching callback, and hides the view in every case, the default one included.
     */
    private void handleConfirmButton() {
        switch (mType) {
            case TYPE_TICKET_TIME:
                // A checked index equal to the adapter count is the footer row, which sends
                // mSelectedTimeDesc; that is null if no custom range was confirmed since the last
                // preset tap. Preset rows build their range at confirm time: index 1 spans today's
                // midnight to the current millis, index 2 yesterday's midnight to today's
                // midnight, and index 0 sends -1/-1. Other indexes send nothing.
                int index = mNormalAdapter.getCheckedIndex();
                if (index == mNormalAdapter.getCount()) {
                    mOnOptionListener.onTimeSelected(mSelectedTimeDesc);
                } else {
                    switch (index) {
                        case 0:
                            mOnOptionListener.onTimeSelected(new TimeDesc(-1l, -1l, "不限"));
                            break;
                        case 1:
                            mOnOptionListener.onTimeSelected(new TimeDesc(TimeUtils.getTodayZeroTime(), System.currentTimeMillis(), "今天"));
                            break;
                        case 2:
                            mOnOptionListener.onTimeSelected(new TimeDesc(TimeUtils.getYestodayZeroTime(), TimeUtils.getTodayZeroTime(), "昨天"));
                            break;
                    }
                }
                break;
            case TYPE_TICKET_STATUS:
                int statusCheckIndex = mNormalAdapter.getCheckedIndex();
                // The row text itself is sent, so callers receive the same strings as the resource
                // array.
                String status = (String) mNormalAdapter.getItem(statusCheckIndex);
                mOnOptionListener.onStatusSelected(status);
                break;
            case TYPE_TICKET_TYPE:
                // -1 means the header row, reported as a null category.
                int categoryCheckIndex = mCategoryAdapter.getCheckedIndex();
                if (categoryCheckIndex == -1) {
                    mOnOptionListener.onCategorySelected(null);
                } else {
                    TicketCategory category = (TicketCategory) mCategoryAdapter.getItem(categoryCheckIndex);
                    mOnOptionListener.onCategorySelected(category);
                }
                break;
            case TYPE_TICKET_SOURCE:
                int sourceCheckedIndex = mNormalAdapter.getCheckedIndex();
                String source = (String) mNormalAdapter.getItem(sourceCheckedIndex);
                mOnOptionListener.onSourceSelected(source);
                break;
            case TYPE_TICKET_ASSIGNED:
                // -1 means the header row: the shared holder is cleared and null is sent;
                // otherwise the holder filled by showView or the agent view is sent as is.
                int agentCheckIndex = mGroupAdapter.getCheckedIndex();
                if (agentCheckIndex == -1) {
                    mSelectedAgentGroup.setGroup(null);
                    mSelectedAgentGroup.setAgent(null);
                    mOnOptionListener.onAgentSelected(null);
                } else {
                    mOnOptionListener.onAgentSelected(mSelectedAgentGroup);
                }
                break;
            default:
                break;
        }
        hideView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mType) {
            case TYPE_TICKET_TIME:
                handlerTimeItemSelected(position);
                break;
            case TYPE_TICKET_STATUS:
            case TYPE_TICKET_SOURCE:
                mNormalAdapter.setCheckIndex(position);
                break;
            case TYPE_TICKET_TYPE:
                if (position == 0) {
                    mUnlimitCheckImg.setVisibility(VISIBLE);
                } else {
                    mUnlimitCheckImg.setVisibility(GONE);
                }
                mCategoryAdapter.setCheckIndex(position - 1);
                break;
            case TYPE_TICKET_ASSIGNED:
                // The header clears both the checked index and the holder; a group row does not
                // check itself but opens the agent view for that group, which reports back through
                // onAgentOrGroupSelected.
                if (position == 0) {
                    mUnlimitCheckImg.setVisibility(VISIBLE);
                    mGroupAdapter.setCheckIndex(-1,null);

                    mSelectedAgentGroup.setAgent(null);
                    mSelectedAgentGroup.setGroup(null);
                } else {
                    mUnlimitCheckImg.setVisibility(GONE);
                    AgentGroup item = (AgentGroup) mGroupAdapter.getItem(position - 1);
                    mAgentView.showView(item,mSelectedAgentGroup,this);
                }
                break;
        }
    }

    /**
     * The footer row, at the position equal to the adapter count, opens a dialog with begin and
     * end date pickers; any preset row discards the custom range instead. Either way the tapped
     * position becomes the checked index.
     */
    private void handlerTimeItemSelected(int position) {
        if (position == mNormalAdapter.getCount()) {
            mTimeFooterCheckImg.setVisibility(VISIBLE);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.backgroundColorRes(android.R.color.transparent);
            builder.customView(R.layout.view_custom_time_selected, false);
            builder.positiveText("确定");
            builder.negativeText("取消");
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    // 0 millis means that side was never picked; then no range is built and the
                    // previous mSelectedTimeDesc stays.
                    if (mSelectedBeginTimeMillis == 0) {
                        ToastUtil.show("请选择开始时间!");
                    } else if (mSelectedEndTimeMillis == 0) {
                        ToastUtil.show("请选择结束时间!");
                    } else {
                        mTimeText.setVisibility(VISIBLE);
                        mTimeText.setText(mSelectedBeginTime);
                        mTimeText.append(" - ");
                        mTimeText.append(mSelectedEndTime);

                        // The stored label is the exact footer text, which showView shows again
                        // when the filter still holds this range.
                        mSelectedTimeDesc = new TimeDesc(mSelectedBeginTimeMillis, mSelectedEndTimeMillis, mTimeText.getText().toString());
                    }
                }
            });
            MaterialDialog dialog = builder.build();
            View customView = dialog.getCustomView();
            final TextView beginTv = (TextView) customView.findViewById(R.id.beginTv);
            final TextView endTv = (TextView) customView.findViewById(R.id.endTv);
            // Prefills both labels from the stored range; a 0 bound leaves the shared calendar
            // where it was, so the end label falls back to the begin day or today.
            if (mSelectedTimeDesc != null) {
                Calendar calendar = Calendar.getInstance();
                if (mSelectedTimeDesc.getBeginTimeInMills() != 0) {
                    calendar.setTimeInMillis(mSelectedTimeDesc.getBeginTimeInMills());
                }
                int bYear = calendar.get(Calendar.YEAR);
                int bMonth = calendar.get(Calendar.MONTH);
                int bDay = calendar.get(Calendar.DAY_OF_MONTH);
                beginTv.setText(bYear + "/" + (bMonth + 1) + "/" + bDay);

                if (mSelectedTimeDesc.getEndTimeInMills() != 0) {
                    calendar.setTimeInMillis(mSelectedTimeDesc.getEndTimeInMills());
                }
                int eYear = calendar.get(Calendar.YEAR);
                int eMonth = calendar.get(Calendar.MONTH);
                int eDay = calendar.get(Calendar.DAY_OF_MONTH);
                endTv.setText(eYear + "/" + (eMonth + 1) + "/" + eDay);
            }
            customView.findViewById(R.id.beginLayout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calendar = Calendar.getInstance();
                    // Opens the picker on the stored begin day, or on today when there is none.
                    if (mSelectedTimeDesc != null && mSelectedTimeDesc.getBeginTimeInMills() != 0) {
                        calendar.setTimeInMillis(mSelectedTimeDesc.getBeginTimeInMills());
                    }
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    // The chosen day is kept both as display text and as midnight millis; the
                    // stored range only changes when the dialog is confirmed.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            beginTv.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            // The time of day is reset to midnight.
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            mSelectedBeginTime = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
                            mSelectedBeginTimeMillis = calendar.getTimeInMillis();
                        }
                    }, year, month, day);

                    // Keeps future days out of the begin picker; the end picker has the same
                    // limit.
                    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    datePickerDialog.show();
                }
            });

            customView.findViewById(R.id.endLayout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calendar = Calendar.getInstance();
                    if (mSelectedTimeDesc != null && mSelectedTimeDesc.getEndTimeInMills() != 0) {
                        calendar.setTimeInMillis(mSelectedTimeDesc.getEndTimeInMills());
                    }
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            endTv.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            // HOUR_OF_DAY 24 rolls over to midnight of the next day through
                            // Calendar's lenient normalisation, so picking day D gives the first
                            // instant of D+1 and the range covers all of D.
                            calendar.set(Calendar.HOUR_OF_DAY, 24);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            mSelectedEndTimeMillis = calendar.getTimeInMillis();
                            mSelectedEndTime = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
                        }
                    }, year, month, day);
                    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    datePickerDialog.show();
                }
            });
            dialog.show();
        } else {
            // A preset clears the custom range and hides the footer's label and mark, so
            // confirmation uses the preset values.
            mSelectedTimeDesc = null;
            mTimeText.setVisibility(GONE);
            mTimeFooterCheckImg.setVisibility(GONE);
        }
        mNormalAdapter.setCheckIndex(position);
    }

    @Override
    public void onAgentOrGroupSelected() {
        AgentGroup group = mSelectedAgentGroup.getGroup();
        if (group != null) {
            mTicketFilter.setGroupId(group.getId());
            List<AgentGroup> items = mGroupAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                AgentGroup cGroup = items.get(i);
                if (group.getId() == cGroup.getId()) {
                    mUnlimitCheckImg.setVisibility(GONE);
                    mGroupAdapter.setCheckIndex(i,null);
                    break;
                }
            }
        } else {
            // Hides the header mark even when no group was chosen; the both-null check below shows
            // it again if no agent was chosen either.
            mUnlimitCheckImg.setVisibility(GONE);
        }

        MAgent agent = mSelectedAgentGroup.getAgent();
        if (agent != null) {
            mTicketFilter.setAgentId(agent.getId());
            List<AgentGroup> items = mGroupAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                AgentGroup cGroup = items.get(i);
                if (agent.getGroup_id() == cGroup.getId()) {
                    mUnlimitCheckImg.setVisibility(GONE);
                    mGroupAdapter.setCheckIndex(i,agent);
                    break;
                }
            }
        }

        if (agent == null && group == null) {
            mTicketFilter.setGroupId(-1);
            mTicketFilter.setAgentId(-1);
            mUnlimitCheckImg.setVisibility(VISIBLE);
        }
    }

    /**
     * Each confirmation fires one of these; null in onCategorySelected or onAgentSelected means no
     * restriction.
     */
    public interface OnOptionListener {
        void onStatusSelected(String status);

        void onSourceSelected(String source);

        void onTimeSelected(TimeDesc timeDesc);

        void onCategorySelected(TicketCategory ticketCategory);

        void onAgentSelected(SelectedAgentGroup agent);

        void onCancel();
    }

}
