/*
 * Stand-in for com.malinskiy.superrecyclerview.SuperRecyclerView (library superrecyclerview; the app was
 * built with a fork that adds a load-failed view, showLoadFailed/hideLoadFailed/setmLoadFailedOnClickListener,
 * stoprefresh, hideEmptyView and removeRefreshListener). A RecyclerView inside a SwipeRefreshLayout, with an
 * empty view (shown while the adapter has no items), a progress view, a load-more progress view and a
 * load-failed view that retries on a tap. Its own views are built in code. Only the members the app calls.
 */
package com.malinskiy.superrecyclerview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SuperRecyclerView extends FrameLayout {
    /** load-more is asked for once the last visible item is this close to the end */
    private static final int ITEM_LEFT_TO_LOAD_MORE = 10;

    private SwipeRefreshLayout mPtrLayout;
    private RecyclerView mRecycler;
    private TextView mEmpty;
    private ProgressBar mProgress;
    private ProgressBar mMoreProgress;
    private TextView mLoadFailed;

    private RecyclerView.Adapter mAdapter;
    private OnMoreListener mOnMoreListener;
    private RecyclerView.OnScrollListener mExternalOnScrollListener;
    private View.OnClickListener mLoadFailedOnClickListener;
    private boolean isLoadingMore;

    private final RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            update();
        }
    };

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mPtrLayout = new SwipeRefreshLayout(context);
        // Pull-to-refresh is off until a refresh listener is set.
        mPtrLayout.setEnabled(false);
        mRecycler = new RecyclerView(context);
        mPtrLayout.addView(mRecycler, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mPtrLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mEmpty = createMessageView(context, "暂无数据");
        addView(mEmpty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mMoreProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mMoreProgress.setVisibility(GONE);
        addView(mMoreProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        mLoadFailed = createMessageView(context, "加载失败，点击重试");
        mLoadFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is a retry: the notice goes and the caller reloads.
                hideLoadFailed();
                if (mLoadFailedOnClickListener != null) {
                    mLoadFailedOnClickListener.onClick(v);
                }
            }
        });
        addView(mLoadFailed, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                askForMoreIfNearEnd();
                if (mExternalOnScrollListener != null) {
                    mExternalOnScrollListener.onScrolled(recyclerView, dx, dy);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (mExternalOnScrollListener != null) {
                    mExternalOnScrollListener.onScrollStateChanged(recyclerView, newState);
                }
            }
        });
    }

    private static TextView createMessageView(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setVisibility(GONE);
        return view;
    }

    private void askForMoreIfNearEnd() {
        RecyclerView.LayoutManager layoutManager = mRecycler.getLayoutManager();
        if (mOnMoreListener == null || isLoadingMore || !(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int total = layoutManager.getItemCount();
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (total > 0 && total - lastVisible <= ITEM_LEFT_TO_LOAD_MORE) {
            isLoadingMore = true;
            mMoreProgress.setVisibility(VISIBLE);
            mOnMoreListener.onMoreAsked(total, ITEM_LEFT_TO_LOAD_MORE, lastVisible);
        }
    }

    /**
     * Any change of the adapter's data ends loading: progress, load-more and refresh indicators go, and
     * the empty view follows the item count.
     */
    private void update() {
        mProgress.setVisibility(GONE);
        mMoreProgress.setVisibility(GONE);
        isLoadingMore = false;
        mPtrLayout.setRefreshing(false);
        mEmpty.setVisibility(mAdapter.getItemCount() == 0 ? VISIBLE : GONE);
    }

    public RecyclerView getRecyclerView() {
        return mRecycler;
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        mRecycler.setLayoutManager(manager);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        mRecycler.addItemDecoration(itemDecoration);
    }

    /**
     * Shows the list (progress off, refresh stopped); the empty view shows when the adapter has no items.
     * The load-failed view is left as it is.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mDataObserver);
        }
        mAdapter = adapter;
        mRecycler.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
        mProgress.setVisibility(GONE);
        mRecycler.setVisibility(VISIBLE);
        mPtrLayout.setRefreshing(false);
        mEmpty.setVisibility(adapter == null || adapter.getItemCount() == 0 ? VISIBLE : GONE);
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mPtrLayout.setEnabled(true);
        mPtrLayout.setOnRefreshListener(listener);
    }

    /**
     * Turns pull-to-refresh off.
     */
    public void removeRefreshListener() {
        mPtrLayout.setOnRefreshListener(null);
        mPtrLayout.setEnabled(false);
    }

    public void setRefreshingColorResources(int colRes1, int colRes2, int colRes3, int colRes4) {
        mPtrLayout.setColorSchemeResources(colRes1, colRes2, colRes3, colRes4);
    }

    /**
     * Ends a pull-to-refresh or load-more in progress.
     */
    public void stoprefresh() {
        mPtrLayout.setRefreshing(false);
        hideMoreProgress();
        isLoadingMore = false;
    }

    public void setOnMoreListener(OnMoreListener onMoreListener) {
        mOnMoreListener = onMoreListener;
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        mExternalOnScrollListener = listener;
    }

    /**
     * Touches go to the list itself, which takes them before this container would.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        mRecycler.setOnTouchListener(listener);
    }

    /**
     * The progress view in place of the list.
     */
    public void showProgress() {
        mRecycler.setVisibility(GONE);
        mEmpty.setVisibility(GONE);
        mLoadFailed.setVisibility(GONE);
        mProgress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        mProgress.setVisibility(GONE);
    }

    public void showRecycler() {
        hideProgress();
        if (mAdapter != null && mAdapter.getItemCount() == 0) {
            mEmpty.setVisibility(VISIBLE);
        }
        mRecycler.setVisibility(VISIBLE);
    }

    public void hideMoreProgress() {
        mMoreProgress.setVisibility(GONE);
    }

    public void hideEmptyView() {
        mEmpty.setVisibility(GONE);
    }

    /**
     * Ends any loading and shows the load-failed notice; a tap on it hides it and calls the listener set by
     * setmLoadFailedOnClickListener.
     */
    public void showLoadFailed() {
        mPtrLayout.setRefreshing(false);
        mProgress.setVisibility(GONE);
        mMoreProgress.setVisibility(GONE);
        isLoadingMore = false;
        mEmpty.setVisibility(GONE);
        mLoadFailed.setVisibility(VISIBLE);
    }

    public void hideLoadFailed() {
        mLoadFailed.setVisibility(GONE);
    }

    public void setmLoadFailedOnClickListener(View.OnClickListener listener) {
        mLoadFailedOnClickListener = listener;
    }
}
