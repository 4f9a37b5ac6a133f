/*
 * Shows a list of preset time ranges plus a footer row for a custom date range, and writes the
 * chosen range into a shared ConversationFilter as a TimeDesc. showView must run before anything
 * else: it receives the filter and the listener, builds a fresh adapter, adds the footer and
 * checks the row matching the filter's current TimeDesc name. Row taps only move the check mark
 * or, for the footer, open a dialog that stores a custom range in mSelectedTimeDesc. Nothing
 * reaches the filter until the back image is tapped, which builds the TimeDesc, hides the panel
 * and calls the listener's onSelected.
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
import com.meiqia.client.R;
import com.meiqia.client.model.ConversationFilter;
import com.meiqia.client.model.TimeDesc;
import com.meiqia.client.ui.adapter.TicketOptionAdapter;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;

import java.util.Calendar;

public class ConversationFilterTimeView extends MQBaseCustomCompositeView implements AdapterView.OnItemClickListener {
    /**
     * Row labels from the conversation_option_time string array; the footer row is not among them,
     * so its list position equals the adapter count.
     */
    private String[] items;
    private TicketOptionAdapter mNormalAdapter;
    private ListView mListView;

    private OnFilterSelectedListener mOnFilterSelectedListener;
    private ConversationFilter mFilter;

    private View mTimeFootView;
    private ImageView mTimeFooterCheckImg;
    private TextView mTimeText;

    /**
     * Custom-range bounds being edited in the dialog, where a zero millis value marks a bound not
     * yet chosen. The millis fields feed the TimeDesc and the y/m/d strings form its display name.
     */
    private long mSelectedBeginTimeMillis;

    private String mSelectedBeginTime;

    private String mSelectedEndTime;

    private long mSelectedEndTimeMillis;

    /**
     * Last custom range confirmed in the dialog. It survives hideView and later showView calls and
     * is cleared only when a preset row is tapped.
     */
    private TimeDesc mSelectedTimeDesc;

    public ConversationFilterTimeView(Context context) {
        super(context);
    }

    public ConversationFilterTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_conversation_option_time;
    }

    @Override
    protected void initView() {

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void setListener() {
        getViewById(R.id.backImg).setOnClickListener(this);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.backImg:
                // The footer sits after the adapter's rows, so a checked index equal to getCount
                // means the custom row; if the array holds five labels, the footer is position 5
                // and cases 0 to 4 cover the presets.
                int checkedIndex = mNormalAdapter.getCheckedIndex();
                if (checkedIndex == mNormalAdapter.getCount()) {
                    // If the custom dialog was cancelled or never confirmed, mSelectedTimeDesc is
                    // null and the filter keeps its previous TimeDesc.
                    if (mSelectedTimeDesc != null) {
                        mFilter.setTimeDesc(mSelectedTimeDesc);
                    }
                } else {
                    // Preset ranges are computed at tap time from TimeUtils; most run to the
                    // current moment, while index 2 ends at today's zero time. The names written
                    // here are the same strings showView matches to restore the check.
                    switch (checkedIndex) {
                        case 0:
                            mFilter.setTimeDesc(new TimeDesc(TimeUtils.get30DaysAgoZeroTime(), System.currentTimeMillis(), "不限"));
                            break;
                        case 1:
                            mFilter.setTimeDesc(new TimeDesc(TimeUtils.getTodayZeroTime(), System.currentTimeMillis(), "今天"));
                            break;
                        case 2:
                            mFilter.setTimeDesc(new TimeDesc(TimeUtils.getYestodayBeginTime(), TimeUtils.getTodayZeroTime(), "昨天"));
                            break;
                        case 3:
                            mFilter.setTimeDesc(new TimeDesc(TimeUtils.get7DaysAgoZeroTime(), System.currentTimeMillis(), "过去7天"));
                            break;
                        case 4:
                            mFilter.setTimeDesc(new TimeDesc(TimeUtils.get30DaysAgoZeroTime(), System.currentTimeMillis(), "过去30天"));
                            break;
                        default:
                            break;
                    }
                }
                // The panel starts hiding before the listener runs, and the listener lets the
                // parent redraw its summary labels from the updated filter.
                hideView();
                mOnFilterSelectedListener.onSelected();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Footer tap: mark the custom row and open a dialog with begin and end date rows.
        if (position == mNormalAdapter.getCount()) {
            mTimeFooterCheckImg.setVisibility(View.VISIBLE);

            MaterialDialog.Builder b = new MaterialDialog.Builder(getContext());
            b.backgroundColorRes(android.R.color.transparent);
            b.customView(R.layout.view_custom_time_selected, false);
            b.positiveText("确定");
            b.negativeText("取消");
            b.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    // Zero means the date was never picked. These fields are reset to the
                    // displayed range each time the dialog opens.
                    if (mSelectedBeginTimeMillis == 0) {
                        ToastUtil.show("请选择开始时间!");
                    } else if (mSelectedEndTimeMillis == 0) {
                        ToastUtil.show("请选择结束时间!");
                    } else if (mSelectedBeginTimeMillis > mSelectedEndTimeMillis) {
                        ToastUtil.show("开始时间不能晚于结束时间!");
                    } else {
                        // Only a valid range reaches here; for example, begin day D at
                        // 00:00:00.000 and end day D at 23:59:59 pass, since begin is smaller. The
                        // joined y/m/d text becomes both the footer label and the TimeDesc name,
                        // which showView later finds unmatched and so treats as custom.
                        mTimeText.setVisibility(View.VISIBLE);
                        mTimeText.setText(mSelectedBeginTime);
                        mTimeText.append(" - ");
                        mTimeText.append(mSelectedEndTime);
                        mSelectedTimeDesc = new TimeDesc(mSelectedBeginTimeMillis, mSelectedEndTimeMillis, mTimeText.getText().toString());
                    }
                }
            });
            final MaterialDialog md = b.build();
            final View v = md.getCustomView();
            final TextView beginTv = (TextView) v.findViewById(R.id.beginTv);
            final TextView endTv = (TextView) v.findViewById(R.id.endTv);
            // Clearing both bounds forces fresh picks unless a stored range refills them below.
            mSelectedBeginTimeMillis = 0;
            mSelectedEndTimeMillis = 0;
            if (mSelectedTimeDesc != null) {
                // Prefill from the stored range. A stored bound of zero still shows the date the
                // Calendar already holds (now, or the begin date for the end row) but leaves its
                // millis at zero, so onPositive rejects it until picked.
                Calendar calendar = Calendar.getInstance();
                if (mSelectedTimeDesc.getBeginTimeInMills() != 0) {
                    calendar.setTimeInMillis(mSelectedTimeDesc.getBeginTimeInMills());
                }
                int bYear = calendar.get(Calendar.YEAR);
                int bMonth = calendar.get(Calendar.MONTH);
                int bDay = calendar.get(Calendar.DAY_OF_MONTH);
                beginTv.setText(bYear + "/" + (bMonth + 1) + "/" + bDay);
                mSelectedBeginTimeMillis = mSelectedTimeDesc.getBeginTimeInMills();
                mSelectedBeginTime = bYear + "/" + (bMonth + 1) + "/" + bDay;

                if (mSelectedTimeDesc.getEndTimeInMills() != 0) {
                    calendar.setTimeInMillis(mSelectedTimeDesc.getEndTimeInMills());
                }
                int eYear = calendar.get(Calendar.YEAR);
                int eMonth = calendar.get(Calendar.MONTH);
                int eDay = calendar.get(Calendar.DAY_OF_MONTH);
                endTv.setText(eYear + "/" + (eMonth + 1) + "/" + eDay);
                mSelectedEndTimeMillis = mSelectedTimeDesc.getEndTimeInMills();
                mSelectedEndTime = eYear + "/" + (eMonth + 1) + "/" + eDay;
            }

            v.findViewById(R.id.beginLayout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens on the stored range's begin date, or today, not on a date
                    // picked earlier in this same dialog.
                    Calendar calendar = Calendar.getInstance();
                    if (mSelectedTimeDesc != null && mSelectedTimeDesc.getBeginTimeInMills() != 0) {
                        calendar.setTimeInMillis(mSelectedTimeDesc.getBeginTimeInMills());
                    }
                    int bYear = calendar.get(Calendar.YEAR);
                    int bMonth = calendar.get(Calendar.MONTH);
                    int bDay = calendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog bDatePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                            beginTv.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
                            Calendar c = Calendar.getInstance();
                            // The day starts at 00:00:00.000.
                            c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            c.set(Calendar.MILLISECOND, 0);
                            mSelectedBeginTime = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
                            mSelectedBeginTimeMillis = c.getTimeInMillis();
                        }
                    }, bYear, bMonth, bDay);
                    // Both pickers cap the selectable date at now, so a future day cannot be
                    // chosen.
                    bDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    bDatePickerDialog.show();
                }
            });

            v.findViewById(R.id.endLayout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar calendar = Calendar.getInstance();
                    if (mSelectedTimeDesc != null && mSelectedTimeDesc.getEndTimeInMills() != 0) {
                        calendar.setTimeInMillis(mSelectedTimeDesc.getEndTimeInMills());
                    }
                    int bYear = calendar.get(Calendar.YEAR);
                    int bMonth = calendar.get(Calendar.MONTH);
                    int bDay = calendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog bDatePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                            endTv.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
                            Calendar c = Calendar.getInstance();
                            // The end bound is 23:59:59 so a range ending on day D covers that
                            // whole day.
                            c.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                            mSelectedEndTimeMillis = c.getTimeInMillis();
                            mSelectedEndTime = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;
                        }
                    }, bYear, bMonth, bDay);
                    bDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    bDatePickerDialog.show();
                }
            });

            md.show();
        } else {
            // Any preset row discards the custom range and hides the footer's text and check.
            mSelectedTimeDesc = null;
            mTimeText.setVisibility(View.GONE);
            mTimeFooterCheckImg.setVisibility(View.GONE);
        }
        // The check moves even if the dialog is later cancelled; back then sees the footer checked
        // and uses whatever mSelectedTimeDesc holds.
        mNormalAdapter.setCheckIndex(position);
    }

    /**
     * Fades the panel in over 200 ms while rebuilding its list. The adapter and footer are
     * recreated on every call, and hideView removes the footer added here, keeping one footer per
     * showing.
     */
    public void showView(OnFilterSelectedListener onFilterSelectedListener, ConversationFilter filter) {
        setVisibility(View.VISIBLE);
        mOnFilterSelectedListener = onFilterSelectedListener;
        // 创建ObjectAnimator动画
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.play(animator);
        animatorSet.start();

        mFilter = filter;
        mNormalAdapter = new TicketOptionAdapter(getContext());
        items = getResources().getStringArray(R.array.conversation_option_time);

        mTimeFootView = LayoutInflater.from(getContext()).inflate(R.layout.item_ticket_custom_time_footer, null);
        mTimeFooterCheckImg = (ImageView) mTimeFootView.findViewById(R.id.checkImg);
        mTimeText = (TextView) mTimeFootView.findViewById(R.id.timeTv);
        // The footer is added before setAdapter, the order older Android ListView versions require
        // for footers.
        mListView.addFooterView(mTimeFootView);

        mNormalAdapter.setItems(items);
        mListView.setAdapter(mNormalAdapter);

        mNormalAdapter.notifyDataSetChanged();

        // Restores the check from the filter's TimeDesc name: null or "不限" checks row 0, known
        // preset names check their rows, and any other name is a custom range shown in the footer.
        TimeDesc time = mFilter.getTimeDesc();
        if (time == null) {
            mNormalAdapter.setCheckIndex(0);
        } else {
            if ("今天".equals(time.getName())) {
                mNormalAdapter.setCheckIndex(1);
            } else if ("昨天".equals(time.getName())) {
                mNormalAdapter.setCheckIndex(2);
            } else if ("不限".equals(time.getName())) {
                mNormalAdapter.setCheckIndex(0);
            } else if ("过去7天".equals(time.getName())) {
                mNormalAdapter.setCheckIndex(3);
            } else if ("过去30天".equals(time.getName())) {
                mNormalAdapter.setCheckIndex(4);
            } else {
                if (!CommonUtils.isEmpty(time.getName())) {
                    mTimeText.setVisibility(View.VISIBLE);
                    mTimeText.setText(time.getName());
                }
                mTimeFooterCheckImg.setVisibility(View.VISIBLE);
                mNormalAdapter.setCheckIndex(mNormalAdapter.getCount());
            }
        }
    }

    public void hideView() {
        // The footer is removed at once, while the view becomes GONE only when the 200 ms fade-out
        // ends.
        mListView.removeFooterView(mTimeFootView);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.play(animator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
            }
        });
        animatorSet.start();

    }


}
