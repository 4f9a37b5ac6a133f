/*
 * Presents a fading overlay list of tags for filtering conversations and writes the tags the user
 * checks back into a ConversationFilter. showView stores the filter and listener, loads the tag
 * list from TagManager into a new adapter, and checks the rows whose tag ids are already in the
 * filter. Tapping the back image fades the view out, copies the checked tags into the filter and
 * notifies the listener. Unlike the agent view, this list has no header row, so list positions map
 * directly to adapter indices.
 */
package com.meiqia.client.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meiqia.client.R;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.ConversationFilter;
import com.meiqia.client.model.Tag;
import com.meiqia.client.ui.adapter.ConversationTagAdapter;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;

import java.util.ArrayList;
import java.util.List;

public class ConversationFilterTagView extends MQBaseCustomCompositeView implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private ConversationTagAdapter mTagAdapter;

    private OnFilterSelectedListener mOnFilterSelectedListener;

    /**
     * Shared filter changed in place on back; showView must be called before the back image is
     * tapped, since onClick uses it and the adapter.
     */
    private ConversationFilter mFilter;

    public ConversationFilterTagView(Context context) {
        super(context);
    }

    public ConversationFilterTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_conversation_option_tag;
    }

    @Override
    protected void initView() {
        mListView = getViewById(R.id.listView);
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
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.backImg:
                // hideView only animates this view, so reading the adapter's checked tags
                // afterwards still sees the user's selection.
                hideView();
                ArrayList<Tag> checkedTags = mTagAdapter.getCheckedTags();
                mFilter.setTags(checkedTags);
                mOnFilterSelectedListener.onSelected();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header row is added, so the list position is already the adapter index.
        mTagAdapter.setChecketPosition(position);
    }

    public void showView(OnFilterSelectedListener onFilterSelectedListener, ConversationFilter filter) {
        this.mOnFilterSelectedListener = onFilterSelectedListener;
        this.mFilter = filter;
        setVisibility(VISIBLE);
        ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        AnimatorSet setAnim = new AnimatorSet();
        setAnim.setDuration(200);
        setAnim.setInterpolator(new AccelerateInterpolator());
        setAnim.play(animFadeIn);
        setAnim.start();


        // A new adapter per showing means checked state is rebuilt from the filter each time.
        mTagAdapter = new ConversationTagAdapter(getContext());

        List<Tag> tagList = TagManager.getInstance(getContext()).getTagList();
        mTagAdapter.setItems(tagList);
        mListView.setAdapter(mTagAdapter);
        mTagAdapter.notifyDataSetChanged();

        // Matches filter tags to list rows by id, marking the first matching row. For example,
        // filter ids {2, 5} against list ids [5, 8, 2] give [true, false, true]. A null filter
        // list leaves all flags false, and an empty tag list skips setting flags at all.
        if (!CommonUtils.isEmpty(tagList)) {
            // 初始化选中情况
            ArrayList<Tag> tags = mFilter.getTags();
            boolean[] checkedIndexs = new boolean[tagList.size()];
            if (tags != null) {
                int tagSize = tagList.size();
                for (Tag cTag : tags) {
                    for (int j = 0; j < tagSize; j++) {
                        Tag cTagV2 = tagList.get(j);
                        if (cTag.getId() == cTagV2.getId()) {
                            checkedIndexs[j] = true;
                            break;
                        }
                    }
                }
            }

            mTagAdapter.setCheckedIndex(checkedIndexs);
        }
    }

    public void hideView() {
        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        AnimatorSet setAnim = new AnimatorSet();
        setAnim.setDuration(200);
        setAnim.setInterpolator(new AccelerateInterpolator());
        setAnim.play(animFadeOut);
        setAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility becomes GONE only after the 200 ms fade ends, so the view stays laid
                // out while its alpha drops to 0.
                setVisibility(GONE);
            }
        });
        setAnim.start();
    }
}
