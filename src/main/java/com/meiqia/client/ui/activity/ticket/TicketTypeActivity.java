/*
 * Shows ticket categories as a single-choice list and returns the chosen category's id to the
 * caller. The list first comes from the copy cached on MQApplication and is preselected from the
 * "categoryId" extra. It is then replaced by a fresh list from the server, which is also written
 * back to the cache. Tapping a row only moves the check mark. The complete menu button reads the
 * checked index, returns that category's id with result code 201 and finishes.
 */
package com.meiqia.client.ui.activity.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.network.model.TicketCategeoriesResp;
import com.meiqia.client.ui.ToolbarActivity;
import com.meiqia.client.ui.adapter.TicketOptionCategoryAdapter;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.ToastUtil;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TicketTypeActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private TicketOptionCategoryAdapter mAdapter;
    private List<TicketCategory> mTicketCategeories;
    private long mCategoryId;


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ticket_cc);

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new TicketOptionCategoryAdapter(this);
        // The cached list may be empty or null before the first fetch; it is shown right away so
        // the screen has content while the request runs.
        mTicketCategeories = MQApplication.getInstance().getTicketCategeories();
        mAdapter.setItems(mTicketCategeories);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
        setTitle(R.string.ticket_type);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        // Defaults to -1 when the caller sends no id; with ids such as [3, 7, 9], no row matches
        // -1, so nothing is preselected.
        mCategoryId = getIntent().getLongExtra("categoryId", -1);
        if (!CommonUtils.isEmpty(mTicketCategeories)) {
            updateData(mCategoryId);
        }
        fetchTicketCategories();
    }

    /**
     * Linear scan that checks the first row whose id equals ticketCategoryId; for ids [3, 7, 9]
     * and id 7 it sets check index 1. When nothing matches, the previous check index is kept.
     */
    private void updateData(long ticketCategoryId) {
        int size = mTicketCategeories.size();
        for (int i = 0; i < size; i++) {
            TicketCategory c = mTicketCategeories.get(i);
            if (c.getId() == ticketCategoryId) {
                mAdapter.setCheckIndex(i);
                break;
            }
        }
    }

    private void fetchTicketCategories() {
        int eid = MQApplication.getInstance().getLoginAgent().getEnterprise_id();
        // Bound to the DESTROY event, so the callback is dropped once the activity is gone. The
        // request runs on the io scheduler and results arrive on the main thread, where the
        // adapter may be touched.
        mMeiqiaApi.getTicketCategories(eid).compose(this.<TicketCategeoriesResp>bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<TicketCategeoriesResp>() {
            @Override
            public void call(TicketCategeoriesResp ticketCategeoriesResp) {
                List<TicketCategory> categories = ticketCategeoriesResp.getCategories();
                MQApplication.getInstance().setTicketCategeories(categories);
                mAdapter.setItems(categories);
                // The field is replaced along with the adapter so updateData scans the same list
                // the adapter shows and re-finds the requested id in the new order.
                mTicketCategeories = categories;
                updateData(mCategoryId);
                mAdapter.notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                ToastUtil.show("获取工单类型失败");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.complete_btn:
                int index = mAdapter.getCheckedIndex();
                // Nothing is checked yet, or the index points past a list that has since shrunk,
                // so the press is ignored and the screen stays open.
                if (index < 0 || index >= mAdapter.getCount()) {
                    break;
                }
                TicketCategory content = (TicketCategory) mAdapter.getItem(index);
                if (content == null) {
                    break;
                }
                Intent intent = new Intent();
                // Sent as a String under "category_id", not as the long read from "categoryId", so
                // the receiver has to read it as a string extra.
                intent.putExtra("category_id", "" + content.getId());
                setResult(201, intent);
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.setCheckIndex(position);
    }
}
