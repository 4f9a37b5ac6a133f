/*
 * Backs a list of agent groups for ticket CC and tracks which groups were picked and, for each,
 * which agents. A boolean array parallel to the groups flags picked positions, and a map from
 * group position to chosen agents holds the detail. setCheckedIndex fills both, resetData clears
 * both, and getView shows a check mark plus either the comma-joined agent names or "全组" for a
 * picked group. setItems must run first because it creates the array and the map. setItems,
 * setCheckedIndex and resetData do not refresh the list, so the caller notifies.
 */
package com.meiqia.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.CommonUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TicketCCGroupAdapter extends BaseAdapter {
    private Context mContext;
    private List<AgentGroup> mGroupList;
    private boolean mCheckedIndexs[];
    private HashMap<Integer, ArrayList<MAgent>> mCheckedAgentsMap;

    public TicketCCGroupAdapter(Context context) {
        mContext = context;
    }

    /**
     * Allocates an all-false array sized to the new groups and an empty map, which drops every
     * earlier pick.
     */
    public void setItems(List<AgentGroup> items) {
        mGroupList = items;
        mCheckedIndexs = new boolean[items.size()];
        mCheckedAgentsMap = new HashMap<>();
    }

    public List<AgentGroup> getItems(){
        return mGroupList;
    }


    /**
     * 重置集合
     */
    public void resetData() {
        // The null checks let this run before setItems without failing.
        if (mCheckedAgentsMap != null) {
            mCheckedAgentsMap.clear();
        }
        if (mCheckedIndexs != null) {
            for (int i = 0; i < mCheckedIndexs.length; i++) {
                mCheckedIndexs[i] = false;
            }
        }
    }

    /**
     * Marks the group as picked. A non-null agent is appended to that group's list, so repeated
     * calls build up several agents, duplicates included. A null agent replaces the entry with
     * null, which getView shows as the whole group. Example: calls at index 2 with agent A, then
     * agent B, store [A, B] and display "A,B"; a later call at 2 with null drops both.
     */
    public void setCheckedIndex(int checkedIndex, MAgent checkedAgent) {
        mCheckedIndexs[checkedIndex] = true;
        if (checkedAgent != null) {
            ArrayList<MAgent> agents = mCheckedAgentsMap.get(checkedIndex);
            if (agents == null) {
                agents = new ArrayList<>();
            }
            agents.add(checkedAgent);
            mCheckedAgentsMap.put(checkedIndex, agents);
        } else {
            mCheckedAgentsMap.put(checkedIndex, null);
        }
    }

    /**
     * Returns the live array, so a caller's changes alter what the rows show.
     */
    public boolean[] getCheckedIndexs() {
        return mCheckedIndexs;
    }

    /**
     * Returns the live map; keys are group positions, and a null value means the whole group.
     */
    public HashMap<Integer, ArrayList<MAgent>> getCheckedAgentsMap() {
        return mCheckedAgentsMap;
    }

    @Override
    public int getCount() {
        return mGroupList == null ? 0 : mGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroupList == null ? null : mGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder hoder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ticket_group, null);
            hoder = new ViewHolder();
            hoder.nameTxt = (TextView) convertView.findViewById(R.id.nameTv);
            hoder.assigneeTv = (TextView) convertView.findViewById(R.id.assigneeTv);
            hoder.checkImg = (ImageView) convertView.findViewById(R.id.checkImg);
            convertView.setTag(hoder);
            convertView.setTag(hoder);
        } else {
            hoder = (ViewHolder) convertView.getTag();
        }

        AgentGroup group = mGroupList.get(position);
        hoder.nameTxt.setText(group.getName());

        // Both views get their visibility set in each branch, because a recycled row keeps the
        // last row's state.
        boolean isChecked = mCheckedIndexs[position];
        if (isChecked) {
            hoder.checkImg.setVisibility(View.VISIBLE);
            hoder.assigneeTv.setVisibility(View.VISIBLE);
            ArrayList<MAgent> checkedAgents = mCheckedAgentsMap.get(position);
            //全部选择时集合为空
            if (!CommonUtils.isEmpty(checkedAgents)) {
                StringBuilder builder = new StringBuilder();
                // Names are joined by commas with no spaces; a comma goes before every name except
                // the first.
                for (int i = 0; i < checkedAgents.size(); i++) {
                    MAgent agent = checkedAgents.get(i);
                    if (i != 0) {
                        builder.append(",");
                    }
                    builder.append(agent.getRealname());
                }
                hoder.assigneeTv.setText(builder.toString());
            } else {
                hoder.assigneeTv.setText("全组");
            }
        } else {
            hoder.assigneeTv.setVisibility(View.GONE);
            hoder.checkImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    public static class ViewHolder {
        public CircleImageView avatarImg;
        public TextView nameTxt;
        public TextView assigneeTv;
        public ImageView checkImg;
    }
}
