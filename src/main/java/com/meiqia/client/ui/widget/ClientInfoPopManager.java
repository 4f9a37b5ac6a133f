/*
 * Builds and runs a full-screen popup that shows a visitor's details as tabbed pages: ticket,
 * browsing or device info, card attributes, custom attributes and tags. The agent can edit those
 * details from the pages. The constructors store the conversation, visit info and ticket, then
 * call init. init fills the parallel lists titles and listViews and hands them to
 * CustomerInfoViewpagerAdapter. Each info page's rows come from getData, keyed by a numeric type
 * code; the same code is set as the page's view tag so onClickListener knows which page was
 * tapped. Edits go through dialogs to the requestModify methods, which update mVisitinfo on
 * success and post "event_update_conversation_attr" on EventBus, while updateAttrs refills the
 * existing row lists in place. Showing and hiding are animated, and the isAnimRunning flag keeps
 * the two from overlapping.
 */
package com.meiqia.client.ui.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.manager.CustomAttrsManager;
import com.meiqia.client.manager.TagManager;
import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.model.ConversationInfoBean;
import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketCategory;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.network.ApiParams;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.network.model.CustomAttrsCheckResp;
import com.meiqia.client.network.model.CustomAttrsOrderResp;
import com.meiqia.client.network.model.CustomAttrsResp;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.ui.AbsConversionActivity;
import com.meiqia.client.ui.AddTagActivity;
import com.meiqia.client.ui.BaseActivity;
import com.meiqia.client.ui.activity.ticket.TicketAssigneeGroupActivity;
import com.meiqia.client.ui.activity.ticket.TicketCCGroupActivity;
import com.meiqia.client.ui.activity.ticket.TicketTypeActivity;
import com.meiqia.client.ui.adapter.BaseRecyclerAdapter;
import com.meiqia.client.ui.adapter.ConversationInfoViewHolder;
import com.meiqia.client.ui.adapter.CustomerInfoViewpagerAdapter;
import com.meiqia.client.ui.adapter.RecyclerViewHolder;
import com.meiqia.client.ui.widget.smarttablayout.SmartTabLayout;
import com.meiqia.client.utils.ClientInfoUtils;
import com.meiqia.client.utils.CommonUtils;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.client.utils.ThemeUtils;
import com.meiqia.client.utils.TimeUtils;
import com.meiqia.client.utils.ToastUtil;
import com.trello.rxlifecycle.ActivityEvent;

import de.greenrobot.event.EventBus;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.ribot.easyadapter.EasyAdapter;

/**
 * 客户基本信息管理类
 */
public class ClientInfoPopManager {

    /**
     * Request codes passed to context.startActivityForResult, so the host activity's
     * onActivityResult receives them: 100 for the tag screen, and 201 to 203 for the ticket type,
     * CC and assignee pickers.
     */
    public static final int REQUEST_TAG = 100;
    public static final int REQUEST_TYPE = 201;
    public static final int REQUEST_CC = 202;
    public static final int REQUEST_ASSIGNEE = 203;


    /**
     * Created once in init and reused for every show and dismiss, so all pages and adapters
     * persist between showings.
     */
    private PopupWindow clientInfoPw;
    private View clientInfoView;
    /**
     * Set before a show or dismiss animation starts and cleared in that animation's stop callback,
     * so a second tap during the 300 ms slide neither reopens nor double-dismisses the popup.
     */
    private boolean isAnimRunning;
    private SmartTabLayout materialTabHost;
    private ViewPager viewPager;
    private CustomerInfoViewpagerAdapter viewPagerAdapter;
    private Button tagAddButton;

    /**
     * Set by jumpToTagAddActivity and reset by the popup's dismiss listener; it is public so the
     * host can see whether the tag screen was opened from here.
     */
    public boolean isJumpToAddTag;
    /**
     * Backing lists for the adapters. updateAttrs clears and refills these same instances instead
     * of replacing them, so the adapters built in init keep showing current data. For non-SDK
     * visitors accessInfo is filled and clientInfo stays null; for SDK visitors it is the other
     * way round.
     */
    private List<ConversationInfoBean> personalInfo;
    private List<ConversationInfoBean> accessInfo;
    private List<ConversationInfoBean> clientInfo;
    private List<ConversationInfoBean> metadataInfo;
    private EasyAdapter accessInfoAdapter;
    private EasyAdapter personalInfoAdapter;
    private EasyAdapter clientInfoAdapter;
    private EasyAdapter metadataInfoAdapter;

    /**
     * Kept in step with titles: index i of each is page i of the pager, so any insert or removal
     * must hit both lists at the same position.
     */
    private ArrayList<View> listViews;
    private VisitInfo mVisitinfo;
    private List<String> titles;
    private boolean isHistoryConversation;
    /**
     * True while the custom-attribute tab is still in the pager. updateViewpager clears it after
     * removing that tab, so the removal runs at most once.
     */
    private boolean isAddMetadataTab = true;
    private String mTrackId;
    private TagGroup tagGroup;
    private AbsConversionActivity context;
    /**
     * Inflated only when a ticket was supplied at init; updateTicketInfo reads its rows.
     */
    private View mTicketView;
    /**
     * The conversation that AddTagActivity works on; set from mConversation when it is opened.
     */
    public static Conversation sConversation;
    private Conversation mConversation;
    private Ticket mTicket;

    /**
     * The conversation may be null here. Then visit info and track id stay unset, and init builds
     * only the ticket page, and only if a ticket is given.
     */
    public ClientInfoPopManager(AbsConversionActivity t, Conversation conversation, Ticket ticket) {
        context = t;
        mConversation = conversation;
        if (mConversation != null) {
            mVisitinfo = conversation.getVisit_info();
            mTrackId = conversation.getTrack_id();
        }
        listViews = new ArrayList<>();
        titles = new ArrayList<>();
        mTicket = ticket;
        init();
    }

    /**
     * The conversation is dereferenced at once, so it must be non-null. mTicket stays null, so no
     * ticket page is built.
     */
    public ClientInfoPopManager(AbsConversionActivity t, Conversation conversation, boolean isHistoryConversation, boolean isLeaveMsgActivity) {
        context = t;
        mConversation = conversation;
        mVisitinfo = conversation.getVisit_info();
        mTrackId = conversation.getTrack_id();
        listViews = new ArrayList<>();
        titles = new ArrayList<>();
        this.isHistoryConversation = isHistoryConversation;
        init();
    }

    /**
     * Used without a Conversation, so no tag page is built.
     */
    public ClientInfoPopManager(AbsConversionActivity t, String trackId, VisitInfo visitinfo, Ticket ticket) {
        // Visit info and track id come in directly. Without a conversation the browsing page has
        // no conversation entry row, and no tag page or tag controls are built.
        context = t;
        mVisitinfo = visitinfo;
        listViews = new ArrayList<>();
        titles = new ArrayList<>();
        mTicket = ticket;
        mTrackId = trackId;
        init();
    }

    /**
     * Swaps the attribute map on the visit info only. The pages change after the no-argument
     * updateAttrs rebuilds their lists.
     */
    public void updateAttrs(HashMap<String, String> attrs) {
        if (mVisitinfo != null) {
            mVisitinfo.setAttrs(attrs);
        }
    }

    /**
     * Pages are appended in a fixed order: the ticket page if mTicket is set, then access or
     * client info, then card, custom, and tags when a conversation exists. For example, a non-SDK
     * visitor with both a ticket and a conversation gets five tabs: ticket, access, card, custom,
     * tags. The popup view, tab strip and pager are built after the pages in every branch.
     */
    private void init() {
        // 工单相关
        String ticketInfoTabStr = context.getResources().getString(R.string.c_ticket);
        // 基本信息相关
        String accessInfoTabStr = context.getResources().getString(R.string.c_access_info);
        String clientInfoTabStr = context.getResources().getString(R.string.c_client_info);
        String personalInfoTabStr = context.getResources().getString(R.string.c_personal_info);
        String metadataTabStr = context.getResources().getString(R.string.c_info_metadata);
        String tagsTabStr = context.getResources().getString(R.string.c_info_tag);

        // Read once here to set up the tag page; updatePermission repeats the same check later.
        boolean hasEditTagPermission = MQApplication.getInstance().checkPermissionExists("add_del_client_tag");

        // 既无会话也无访客信息时，只显示工单信息
        if (mConversation == null && mVisitinfo == null) {
            checkIfNeedAddTicketInfo(ticketInfoTabStr);
        } else {
            View tagPageView = null;
            if (mConversation != null) {
                // Built only with a conversation, because removing or adding a tag needs its track
                // id and id.
                tagPageView = LayoutInflater.from(context).inflate(R.layout.agent_info_tab_page, null);
                tagGroup = (TagGroup) tagPageView.findViewById(R.id.tag_group);
                // Each tag view carries its tag id as an Integer view tag; a click passes the tag
                // text and that id to the delete confirmation.
                tagGroup.setTextTagOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view;
                        popDelConfirmDialog(textView.getText().toString(), (Integer) view.getTag());
                    }
                });
                // Passes every tag known to TagManager together with the conversation's own tag
                // ids; updateAttrs repeats this same call to redraw the tags.
                tagGroup.setTags(TagManager.getInstance(context).getTagList(), mConversation.getTags(), 12);

                tagAddButton = (Button) tagPageView.findViewById(R.id.add_tag_btn);
                // 更新标签权限
                if (hasEditTagPermission) {
                    // Without the permission, tags do not respond to clicks for deletion and the
                    // add button is hidden.
                    tagGroup.setTextTagEnable(true);
                    tagAddButton.setVisibility(View.VISIBLE);
                    tagAddButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            jumpToTagAddActivity();
                        }
                    });
                } else {
                    tagGroup.setTextTagEnable(false);
                    tagAddButton.setVisibility(View.GONE);
                }
            }
            // 初始化 viewpager 数据
            ListView personalInfoListView = new ListView(context);
            ListView accessInfoListView = new ListView(context);
            ListView clientInfoListView = new ListView(context);
            ListView metadataInfoListView = new ListView(context);
            // Chooses the first info page: SDK visitors get app and device rows (type 1), other
            // visitors get web browsing rows (type 5).
            boolean sdkClient = ClientInfoUtils.isSDKClient(mVisitinfo);
            if (!sdkClient) {
                // Runs before any title is added, so the ticket page, when present, is page 0.
                // updateViewpager's index arithmetic depends on this.
                checkIfNeedAddTicketInfo(ticketInfoTabStr);
                // 浏览信息 & 名片 & 自定义
                titles.add(accessInfoTabStr);
                titles.add(personalInfoTabStr);
                titles.add(metadataTabStr);
                // 标签信息
                if (mConversation != null) {
                    titles.add(tagsTabStr);
                }
                // 客户浏览信息
                accessInfo = getData(5);
                // 客户名片信息
                personalInfo = getData(2);
                // 客户自定义信息
                metadataInfo = getData(4);

                // All three adapters use ConversationInfoViewHolder and hold the lists by
                // reference, which is what lets updateAttrs refresh them in place.
                accessInfoAdapter = new EasyAdapter<ConversationInfoBean>(context, ConversationInfoViewHolder.class, accessInfo);
                personalInfoAdapter = new EasyAdapter<ConversationInfoBean>(context, ConversationInfoViewHolder.class, personalInfo);
                metadataInfoAdapter = new EasyAdapter<ConversationInfoBean>(context, ConversationInfoViewHolder.class, metadataInfo);

                accessInfoListView.setAdapter(accessInfoAdapter);
                personalInfoListView.setAdapter(personalInfoAdapter);
                metadataInfoListView.setAdapter(metadataInfoAdapter);


                accessInfoListView.setDivider(context.getResources().getDrawable(android.R.color.transparent));
                personalInfoListView.setDivider(context.getResources().getDrawable(android.R.color.transparent));
                metadataInfoListView.setDivider(context.getResources().getDrawable(android.R.color.transparent));

                // The view tag is the same type code passed to getData. onClickListener reads it
                // back to decide what a click does, and only code 2 opens an editor.
                accessInfoListView.setTag(5);
                personalInfoListView.setTag(2);
                metadataInfoListView.setTag(4);

                // Card rows get the click listener in every case. Custom-attribute rows get it
                // only when there is no ticket, and onClickListener takes no action for code 4
                // anyway.
                personalInfoListView.setOnItemClickListener(onClickListener);
                if (mTicket == null) {
                    metadataInfoListView.setOnItemClickListener(onClickListener);
                }
                // Must follow the order of the titles added above so each tab label lines up with
                // its page.
                listViews.add(accessInfoListView);
                listViews.add(personalInfoListView);
                listViews.add(metadataInfoListView);
                if (mConversation != null) {
                    listViews.add(tagPageView);
                }
            } else {
                // Mirrors the branch above, with the client-info page (type 1) in place of the
                // browsing page.
                checkIfNeedAddTicketInfo(ticketInfoTabStr);
                // 浏览信息 & 名片 & 自定义
                titles.add(accessInfoTabStr);
                titles.add(personalInfoTabStr);
                titles.add(metadataTabStr);
                // 标签信息
                if (mConversation != null) {
                    titles.add(tagsTabStr);
                }
                // 客户端信息
                clientInfo = getData(1);
                // 客户名片信息
                personalInfo = getData(2);
                // 客户自定义信息
                metadataInfo = getData(4);

                clientInfoAdapter = new EasyAdapter<ConversationInfoBean>(context, ConversationInfoViewHolder.class, clientInfo);
                personalInfoAdapter = new EasyAdapter<ConversationInfoBean>(context, ConversationInfoViewHolder.class, personalInfo);
                metadataInfoAdapter = new EasyAdapter<ConversationInfoBean>(context, ConversationInfoViewHolder.class, metadataInfo);

                accessInfoListView.setAdapter(accessInfoAdapter);
                clientInfoListView.setAdapter(clientInfoAdapter);
                personalInfoListView.setAdapter(personalInfoAdapter);
                metadataInfoListView.setAdapter(metadataInfoAdapter);

                clientInfoListView.setDivider(context.getResources().getDrawable(android.R.color.transparent));
                personalInfoListView.setDivider(context.getResources().getDrawable(android.R.color.transparent));
                metadataInfoListView.setDivider(context.getResources().getDrawable(android.R.color.transparent));

                clientInfoListView.setTag(1);
                personalInfoListView.setTag(2);
                metadataInfoListView.setTag(4);

                personalInfoListView.setOnItemClickListener(onClickListener);
                if (mTicket == null) {
                    metadataInfoListView.setOnItemClickListener(onClickListener);
                }
                listViews.add(clientInfoListView);
                listViews.add(personalInfoListView);
                listViews.add(metadataInfoListView);
                if (mConversation != null) {
                    listViews.add(tagPageView);
                }
            }
        }
        // Taps that reach the root view, rather than being consumed by a child, start the dismiss
        // animation.
        clientInfoView = LayoutInflater.from(context).inflate(R.layout.agent_metadata_info_pop, null);
        clientInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissClientInfo();
            }
        });
        materialTabHost = (SmartTabLayout) clientInfoView.findViewById(R.id.tabs);
        // 更改字体颜色
        LinearLayout v_tabRoot = (LinearLayout) materialTabHost.getChildAt(0);
        for (int i = 0; i < v_tabRoot.getChildCount(); i++) {
            View childAt = v_tabRoot.getChildAt(i);
            if (childAt instanceof TextView) {
                ((TextView) childAt).setTextColor(context.getResources().getColorStateList(R.color.tab_selector));
            }
        }
        viewPager = (ViewPager) clientInfoView.findViewById(R.id.viewpager);

        // Fills its parent in both directions; showClientInfo anchors it below the toolbar.
        clientInfoPw = new PopupWindow(clientInfoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        clientInfoPw.setAnimationStyle(android.R.style.Animation);
        // Semi-transparent black backdrop in ARGB form. The show and dismiss animations overwrite
        // this drawable's alpha, running it from 0 to 255 and back.
        ColorDrawable dw = new ColorDrawable(0x90000000);
        clientInfoPw.setBackgroundDrawable(dw);
        clientInfoPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, however it was triggered.
                isJumpToAddTag = false;
            }
        });
        // 设置 viewpager adapter
        viewPagerAdapter = new CustomerInfoViewpagerAdapter(context, listViews, titles);
        viewPager.setAdapter(viewPagerAdapter);
        materialTabHost.setViewPager(viewPager);

        // With more than four pages, for example ticket, three info pages and tags, tabs keep
        // their natural widths instead of splitting the width evenly.
        if (viewPagerAdapter.getCount() > 4) {
            materialTabHost.setDistributeEvenly(false);
        } else {
            materialTabHost.setDistributeEvenly(true);
        }

        ThemeUtils.themeTabLayout(materialTabHost);
    }

    /**
     * Adds the ticket page and its title only when a ticket was supplied. It must run before the
     * other pages are added so the ticket is page 0.
     */
    private void checkIfNeedAddTicketInfo(String ticketInfoTabStr) {
        if (mTicket != null) {
            mTicketView = LayoutInflater.from(context).inflate(R.layout.view_ticket_info, null);
            updateTicketInfo();
            titles.add(ticketInfoTabStr);
            listViews.add(mTicketView);
        }
    }

    /**
     * Redraws the existing ticket page in place. It needs mTicketView, so it is only usable on an
     * instance built with a ticket.
     */
    public void updateTicket(Ticket ticket) {
        mTicket = ticket;
        updateTicketInfo();
    }

    /**
     * Fills the ticket page from mTicket and re-registers the three row click listeners, so each
     * listener captures the current category, CC and assignee values.
     */
    private void updateTicketInfo() {
        TextView nameTv = (TextView) mTicketView.findViewById(R.id.nameTv);
        TextView assigneeTv = (TextView) mTicketView.findViewById(R.id.assigneeTv);
        nameTv.setText(mTicket.getTitle());
        final String assignee_id = mTicket.getAssignee_id();
        // The assignee id is a numeric string parsed with Long.valueOf; non-numeric text throws
        // NumberFormatException.
        if (assignee_id != null) {
            MAgent agent = MQApplication.getInstance().getAgentById(Long.valueOf(assignee_id));
            if (agent != null) {
                assigneeTv.setText(agent.getRealname());
            } else {
                assigneeTv.setText("");
            }
        }
        // The group name is written to the same TextView as the agent name, so when a group id is
        // set its name replaces the agent's. Group ids are parsed with Integer.valueOf.
        final String assigneeGroupId = mTicket.getGroup_id();
        if (assigneeGroupId != null) {
            AgentGroup group = MQApplication.getInstance().getAgentGroupById(Integer.valueOf(assigneeGroupId));
            if (group != null) {
                assigneeTv.setText(group.getName());
            } else {
                assigneeTv.setText("");
            }
        }
        final TextView categoryTv = (TextView) mTicketView.findViewById(R.id.categoryTv);
        // Linear scan of the cached categories. If the list is null or no id matches, categoryTv
        // keeps its previous text.
        final long categoryId = mTicket.getCategory_id();
        final List<TicketCategory> ticketCategeories = MQApplication.getInstance().getTicketCategeories();
        if (ticketCategeories != null) {
            for (int i = 0; i < ticketCategeories.size(); i++) {
                TicketCategory ticketCategory = ticketCategeories.get(i);
                if (categoryId == ticketCategory.getId()) {
                    categoryTv.setText(ticketCategory.getName());
                    break;
                }
            }
        }

        TextView ccTv = (TextView) mTicketView.findViewById(R.id.ccTv);
        // cc is an untyped object. It is serialized with Gson and read back as a JSONObject whose
        // optional "agents" and "agent_groups" arrays hold ids.
        Object cc = mTicket.getCc();
        String ccJson = null;
        if (cc != null) {
            ccJson = GsonUtils.toJson(cc);
            try {
                JSONObject ccJsonObj = new JSONObject(ccJson);
                JSONArray agentGroups = ccJsonObj.optJSONArray("agent_groups");
                JSONArray agents = ccJsonObj.optJSONArray("agents");
                MAgent agent;
                // Names are joined with " ," and unknown ids are skipped without leaving a
                // separator. For example, agents [1, 2] where only 2 resolves to "B", plus a group
                // resolving to "G", gives "B ,G".
                StringBuilder stringBuilder = new StringBuilder();
                if (agents != null) {
                    int length = agents.length();
                    for (int i = 0; i < length; i++) {
                        long agentId = agents.getLong(i);
                        agent = MQApplication.getInstance().getAgentById(agentId);
                        if (agent != null) {
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(" ,");
                            }
                            stringBuilder.append(agent.getRealname());
                        }
                    }
                }
                // Group names come after agent names; each group id is narrowed from long to int
                // for the lookup.
                if (agentGroups != null) {
                    int length = agentGroups.length();
                    for (int i = 0; i < length; i++) {
                        long groupId = agentGroups.getLong(i);
                        AgentGroup agentGroup = MQApplication.getInstance().getAgentGroupById((int) groupId);
                        if (agentGroup != null) {
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(" ,");
                            }
                            stringBuilder.append(agentGroup.getName());
                        }
                    }
                }
                ccTv.setText(stringBuilder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The captured category id is sent so the picker can start from it; its result comes back
        // to the host under REQUEST_TYPE.
        mTicketView.findViewById(R.id.typeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TicketTypeActivity.class);
                intent.putExtra("categoryId", categoryId);
                context.startActivityForResult(intent, REQUEST_TYPE);
            }
        });
        // Null when the ticket has no CC; in that case the "cc" extra is not sent.
        final String finalCcJson = ccJson;
        mTicketView.findViewById(R.id.ccLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TicketCCGroupActivity.class);
                if (finalCcJson != null) {
                    intent.putExtra("cc", finalCcJson);
                }
                context.startActivityForResult(intent, REQUEST_CC);
            }
        });
        // Both ids are sent as strings, and either may be null.
        mTicketView.findViewById(R.id.assignedLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TicketAssigneeGroupActivity.class);
                intent.putExtra("assignee_id", assignee_id);
                intent.putExtra("group_id", assigneeGroupId);
                context.startActivityForResult(intent, REQUEST_ASSIGNEE);
            }
        });
    }

    /**
     * 点击查看客户信息按钮
     */
    public void showClientInfo(Toolbar toolbar) {
        refreshTheme();
        if (clientInfoPw != null) {
            if (!clientInfoPw.isShowing() && !isAnimRunning) {
                // Set before showing and cleared only when the show animation stops.
                isAnimRunning = true;
                clientInfoPw.showAsDropDown(toolbar);
                showAnim(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        isAnimRunning = false;
                    }
                });
            } else {
                dismissClientInfo();
            }
        }
    }

    /**
     * Starts from the offline colors and switches to the primary and online-indicator colors when
     * MQApplication.isOnline is true. The result colors the tab background, the indicator and the
     * add-tag button text.
     */
    public void refreshTheme() {
        int colorPrimary = context.getResources().getColor(R.color.offline_color);
        int colorIndicator = context.getResources().getColor(R.color.indicator_offline);
        if (MQApplication.isOnline()) {
            colorPrimary = context.getResources().getColor(R.color.colorPrimary);
            colorIndicator = context.getResources().getColor(R.color.indicator_online);
        }
        materialTabHost.setBackgroundColor(colorPrimary);
        materialTabHost.setSelectedIndicatorColors(colorIndicator);
        // tagAddButton exists only when this instance built the tag page, which happens when
        // mConversation was non-null at init.
        if (tagAddButton != null) {
            tagAddButton.setTextColor(colorPrimary);
        }
    }

    /**
     * Re-reads the tag permission and updates tag clickability and the add button. It does nothing
     * when this instance never built a tag page.
     */
    public void updatePermission() {
        if (tagGroup != null) {
            // 更新标签权限
            boolean hasEditTagPermission = MQApplication.getInstance().checkPermissionExists("add_del_client_tag");
            if (hasEditTagPermission) {
                tagGroup.setTextTagEnable(true);
                tagAddButton.setVisibility(View.VISIBLE);
                tagAddButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToTagAddActivity();
                    }
                });
            } else {
                tagGroup.setTextTagEnable(false);
                tagAddButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only while the popup is showing and no animation runs. The window itself is dismissed
     * in the animation's stop callback, so the slide-out finishes before the window closes and
     * isAnimRunning clears.
     */
    public void dismissClientInfo() {
        if (clientInfoPw != null && clientInfoPw.isShowing() && !isAnimRunning) {
            isAnimRunning = true;
            try {
                dismissAnim(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        clientInfoPw.dismiss();
                        isAnimRunning = false;
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    // 当要显示 clientInfoView 的动画
    private void showAnim(AnimationListener.Stop stopListener) {
        // Restores full view opacity, then slides the view from 288 dp above its resting place
        // down to 0 over 300 ms.
        clientInfoView.setAlpha(1);
        // The custom update callback runs the backdrop alpha from 0 to 255 alongside the slide, so
        // the dim background fades in.
        ViewAnimator.animate(clientInfoView).translationY(-CommonUtils.dip2px(288), 0).duration(300).onStop(stopListener).custom(new AnimationListener.Update() {
            @Override
            public void update(View view, float value) {
                // 累加透明度
                Drawable background = clientInfoPw.getBackground();
                background.setAlpha((int) value);
                clientInfoPw.setBackgroundDrawable(background);
            }
        }, 0, 255).start();
    }

    // 当要隐藏 clientInfoView 的动画
    private void dismissAnim(AnimationListener.Stop stopListener) {
        // The reverse of showAnim: slides up 288 dp while the backdrop alpha goes from 255 to 0,
        // then stopListener closes the window.
        ViewAnimator.animate(clientInfoView).translationY(0, -CommonUtils.dip2px(288)).duration(300).custom(new AnimationListener.Update() {
            @Override
            public void update(View view, float value) {
                // 累减透明度
                Drawable background = clientInfoPw.getBackground();
                background.setAlpha((int) value);
                clientInfoPw.setBackgroundDrawable(background);
            }
        }, 255, 0).onStop(stopListener).start();
    }

    /**
     * Removes the custom-attribute tab once its list is empty. Its index depends on whether a
     * ticket page comes first: 3 with a ticket (ticket, info, card, custom), 2 without. The tab
     * view is removed from the strip directly, the same index is dropped from titles and
     * listViews, and then the adapter is notified. metadataInfo must be non-null, which holds when
     * visit info or a conversation was present at init.
     */
    public void updateViewpager() {
        boolean hasCustom = metadataInfo.size() != 0;
        if (!hasCustom && isAddMetadataTab) {
            if (mTicket != null) {
                ((LinearLayout) materialTabHost.getChildAt(0)).removeViewAt(3);
                titles.remove(3);
                listViews.remove(3);
            } else {
                ((LinearLayout) materialTabHost.getChildAt(0)).removeViewAt(2);
                titles.remove(2);
                listViews.remove(2);
            }
            viewPagerAdapter.notifyDataSetChanged();
            // Prevents a second call from removing whatever page now sits at that index, such as
            // the tags page.
            isAddMetadataTab = false;
        }
    }

    /**
     * 独立更新客户自定义属性、标签的值
     */
    public void updateAttrs() {
        if (accessInfo != null) {
            accessInfo.clear();
            accessInfo.addAll(getData(5));
        }

        if (personalInfo != null) {
            personalInfo.clear();
            personalInfo.addAll(getData(2));
        }

        if (metadataInfo != null) {
            metadataInfo.clear();
            metadataInfo.addAll(getData(4));
        }

        if (accessInfoAdapter != null) {
            accessInfoAdapter.notifyDataSetChanged();
        }

        if (personalInfoAdapter != null) {
            personalInfoAdapter.notifyDataSetChanged();
        }

        if (metadataInfoAdapter != null) {
            metadataInfoAdapter.notifyDataSetChanged();
        }

        // tagGroup exists only when a conversation was present, so mConversation is non-null here.
        if (tagGroup != null) {
            tagGroup.setTags(TagManager.getInstance(context).getTagList(), mConversation.getTags(), 12);
        }
    }

    /**
     * Builds label and value rows for one page. Type codes are 1 for client device info, 2 for
     * card attributes, 4 for the remaining custom attributes and 5 for browsing info; any other
     * code gives an empty list. mVisitinfo must be non-null for every listed code.
     */
    private List<ConversationInfoBean> getData(int type) {
        List<ConversationInfoBean> list = new ArrayList<>();
        String key;
        String keyValue;
        ConversationInfoBean conversationInfoBean;
        switch (type) {
            // 客户端信息
            case 1:
                // 页面来源
                key = CommonUtils.getStringByResourceId(R.string.mq_from);
                // String concatenation turns a null part into "null"; for example, source "x" with
                // no SDK version gives "x - null".
                keyValue = mVisitinfo.getFirst_visit_page_source_by_session() + " - " + mVisitinfo.getSdk_version();
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                // 客户IP
                key = CommonUtils.getStringByResourceId(R.string.mq_page_ip);
                keyValue = mVisitinfo.getIp();
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                // 应用信息
                key = CommonUtils.getStringByResourceId(R.string.mq_page_app);
                keyValue = mVisitinfo.getApp_name() + " " + mVisitinfo.getApp_version();
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                // 设备信息
                key = CommonUtils.getStringByResourceId(R.string.mq_page_device);
                keyValue = mVisitinfo.getDevice_brand() + " " + mVisitinfo.getDevice_model();
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                // 系统信息
                key = CommonUtils.getStringByResourceId(R.string.mq_page_system);
                keyValue = mVisitinfo.getOs_family();
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);

                break;
            // 客户名片信息
            case 2:
                // Card rows are built in three passes. The first adds visible, undeleted
                // attributes in configured order. The second adds deleted attributes that still
                // have a value. The third adds hidden, undeleted attributes that still have a
                // value.
                List<CustomAttrsResp> customAttrsRespList = CustomAttrsManager.getInstance().getCustomAttrsRespList();
                List<CustomAttrsOrderResp> customAttrsOrderRespList = CustomAttrsManager.getInstance().getCustomAttrsOrderRespList();
                // Without attribute definitions the card page is empty. The order list is iterated
                // with no null check, so it must be present whenever definitions are.
                if (customAttrsRespList == null) {
                    break;
                }
                // 首先对排序属性列表进行遍历
                for (CustomAttrsOrderResp customAttrsOrderResp : customAttrsOrderRespList) {
                    String objectName = customAttrsOrderResp.getAttr_name();
                    // 在将属性列表与属性设置列表进行对比,若属性未删除且可显示，则添加
                    for (CustomAttrsResp customAttrsResp : customAttrsRespList) {
                        String key1 = customAttrsResp.getName();
                        if (TextUtils.equals(objectName, key1) && !customAttrsResp.isDeleted() && customAttrsOrderResp.isVisible()) {
                            keyValue = mVisitinfo.getAttrs().get(key1);
                            conversationInfoBean = new ConversationInfoBean(key1, keyValue);
                            conversationInfoBean.setCustomAttrsResp(customAttrsResp);
                            // 名字选项的值取自访客信息
                            if (TextUtils.equals(key1, "name")) {
                                conversationInfoBean.setKeyValue(mVisitinfo.getName());
                            }
                            list.add(conversationInfoBean);
                        }
                    }
                }
                // 如果属性列表中有已删除的属性:
                for (CustomAttrsResp customAttrsResp : customAttrsRespList) {
                    if (customAttrsResp.isDeleted()) {
                        Set<String> strings = mVisitinfo.getAttrs().keySet();
                        String key1 = customAttrsResp.getName();
                        keyValue = mVisitinfo.getAttrs().get(key1);
                        if (strings.contains(key1) && !TextUtils.isEmpty(keyValue)) {
                            conversationInfoBean = new ConversationInfoBean(key1, keyValue);
                            conversationInfoBean.setCustomAttrsResp(customAttrsResp);
                            list.add(conversationInfoBean);
                        }
                    }
                }
                // 如果属性设置列表中有不可用的属性，且Attrs中存有该属性:
                for (CustomAttrsOrderResp customAttrsOrderResp : customAttrsOrderRespList) {
                    if (!customAttrsOrderResp.isVisible()) {
                        String objectName = customAttrsOrderResp.getAttr_name();
                        CustomAttrsResp customAttrsRespByKey = CustomAttrsManager.getInstance().getCustomAttrsRespByKey(objectName);
                        if (!customAttrsRespByKey.isDeleted()) {
                            Set<String> strings = mVisitinfo.getAttrs().keySet();
                            key = objectName;
                            if (strings.contains(key)) {
                                keyValue = mVisitinfo.getAttrs().get(key);
                                if (!TextUtils.isEmpty(keyValue)) {
                                    ConversationInfoBean bean = new ConversationInfoBean(key, keyValue);
                                    bean.setCustomAttrsResp(customAttrsRespByKey);
                                    list.add(bean);
                                }
                            }
                        }
                    }
                }
                break;
            // 客户自定义信息
            case 4:
                // Any attrs key that is not the name of a card definition, deleted or not, becomes
                // a row here.
                AbstractMap<String, String> extraJson = mVisitinfo.getAttrs();
                for (Map.Entry<String, String> entry : extraJson.entrySet()) {
                    key = entry.getKey();
                    // 如果包含有名片信息，则不显示
                    boolean isContainPersonInfo = false;
                    if (CustomAttrsManager.getInstance().getCustomAttrsRespList() != null) {
                        for (CustomAttrsResp customAttrsResp : CustomAttrsManager.getInstance().getCustomAttrsRespList()) {
                            if (TextUtils.equals(key, customAttrsResp.getName())) {
                                isContainPersonInfo = true;
                                break;
                            }
                        }
                    }
                    if (isContainPersonInfo) {
                        continue;
                    }
                    keyValue = entry.getValue();
                    if (!TextUtils.isEmpty(keyValue)) {
                        // Non-empty values go through Html.fromHtml, so markup is shown as plain
                        // text; for example "<b>VIP</b>" becomes "VIP".
                        keyValue = Html.fromHtml(keyValue).toString();
                    }
                    conversationInfoBean = new ConversationInfoBean(key, keyValue);
                    // The duplicate check uses ConversationInfoBean.equals. Each row gets a bare
                    // definition of type "string", so popEditDialog would treat it as text input.
                    if (!list.contains(conversationInfoBean)) {
                        CustomAttrsResp customAttrsResp = new CustomAttrsResp();
                        customAttrsResp.setType("string");
                        conversationInfoBean.setCustomAttrsResp(customAttrsResp);
                        list.add(conversationInfoBean);
                    }
                }
                break;
            // 客户浏览信息
            case 5:
                // 第一次浏览页面
                if (!TextUtils.isEmpty(mVisitinfo.getFirst_visit_page_url_by_session()) && !TextUtils.isEmpty(mVisitinfo.getFirst_visit_page_title_by_session())) {
                    key = CommonUtils.getStringByResourceId(R.string.mq_page_lander);
                    keyValue = mVisitinfo.getFirst_visit_page_title_by_session();
                    conversationInfoBean = new ConversationInfoBean(key, keyValue);
                    list.add(conversationInfoBean);
                }
                // 页面来源
                if (!TextUtils.isEmpty(mVisitinfo.getFirst_visit_page_source_by_session()) && !TextUtils.isEmpty(mVisitinfo.getFirst_visit_page_source_keyword_by_session())) {
                    key = CommonUtils.getStringByResourceId(R.string.mq_page_from);
                    keyValue = mVisitinfo.getFirst_visit_page_source_by_session() + " - " + mVisitinfo.getFirst_visit_page_source_keyword_by_session();
                    conversationInfoBean = new ConversationInfoBean(key, keyValue);
                    list.add(conversationInfoBean);
                }
                // 进线页面
                if ((mConversation != null) && !TextUtils.isEmpty(mConversation.getConv_title()) && !TextUtils.isEmpty(mConversation.getConv_url())) {
                    key = CommonUtils.getStringByResourceId(R.string.mq_page_conversion);
                    keyValue = mConversation.getConv_title();
                    conversationInfoBean = new ConversationInfoBean(key, keyValue);
                    list.add(conversationInfoBean);
                }
                // 客户IP
                key = CommonUtils.getStringByResourceId(R.string.mq_page_ip);
                keyValue = mVisitinfo.getIp();
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                // 浏览次数
                key = CommonUtils.getStringByResourceId(R.string.mq_page_view_time);
                // Counts are turned into text by concatenating with an empty string.
                keyValue = mVisitinfo.getVisit_cnt() + "";
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                // 停留总时长
                key = CommonUtils.getStringByResourceId(R.string.mq_page_stay_time);
                // Dwell time in seconds is formatted by TimeUtils.parseResidenceTime.
                keyValue = TimeUtils.parseResidenceTime(mVisitinfo.getResidence_time_sec());
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                // 浏览页面数
                key = CommonUtils.getStringByResourceId(R.string.mq_page_view_page);
                keyValue = mVisitinfo.getVisit_page_cnt() + "";
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                // 浏览器
                key = CommonUtils.getStringByResourceId(R.string.mq_page_browser);
                keyValue = mVisitinfo.getBrowser_family();
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                // 操作系统
                key = CommonUtils.getStringByResourceId(R.string.mq_page_system);
                keyValue = mVisitinfo.getOs_family();
                conversationInfoBean = new ConversationInfoBean(key, keyValue);
                list.add(conversationInfoBean);
                break;
        }
        return list;
    }

    /**
     * Stores the conversation in the static sConversation so AddTagActivity can read it. It also
     * passes the track id and conversation id and expects the result under REQUEST_TAG. A
     * conversation is required.
     */
    public void jumpToTagAddActivity() {
        isJumpToAddTag = true;
        sConversation = mConversation;
        Intent intent = new Intent(context, AddTagActivity.class);
        intent.putExtra("track_id", mConversation.getTrack_id());
        intent.putExtra("id", mConversation.getId());
        context.startActivityForResult(intent, REQUEST_TAG);
    }

    /**
     * 监听客户基本信息中的条目（名片）
     */
    private AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {
        // Shared by the card and custom pages, which are told apart by the Integer view tag set in
        // init. position indexes personalInfo directly, which works because that page's adapter
        // shows the same list.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            int tag = (Integer) adapterView.getTag();
            // 是否有编辑名片的权限
            boolean hasEditCardPermission = MQApplication.getInstance().checkPermissionExists("add_del_client_card");
            switch (tag) {
                case 2:
                    ConversationInfoBean conversationInfoBean = personalInfo.get(position);
                    // 如果有权限，且该属性未删除
                    if (hasEditCardPermission && !conversationInfoBean.getCustomAttrsResp().isDeleted()) {
                        popEditDialog(conversationInfoBean);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 当客户名片中信息被点击时
    private void popEditDialog(final ConversationInfoBean conversationInfoBean) {
        // 属性类型
        CustomAttrsResp customAttrsResp = conversationInfoBean.getCustomAttrsResp();
        if (customAttrsResp == null || TextUtils.isEmpty(customAttrsResp.getType())) {
            return;
        }
        // Picks an editor by attribute type: text input for "string" and "text", date then time
        // pickers for "datetime", a multi-choice list for "checkbox" and a single-choice list for
        // "radio". Rows without a type return at once; any other type shows a dialog with only the
        // title.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        String key = conversationInfoBean.getKey();
        // The dialog title is the key after conversion by
        // ClientInfoUtils.changePersonalInfoKeyToChinese.
        key = ClientInfoUtils.changePersonalInfoKeyToChinese(key);
        // The keyboard is closed on every dismissal, which covers the text-input variant that
        // opens it.
        builder.title(key).dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CommonUtils.closeKeyboard(context);
            }
        });
        switch (customAttrsResp.getType()) {
            case "string":
            case "text":
                // Prefilled with the current value, and the true flag lets empty input be
                // submitted. The "name" key goes to the name endpoint; every other key goes to the
                // attributes endpoint.
                builder.input("", conversationInfoBean.getKeyValue(), true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                        if (conversationInfoBean.getKey().equals("name")) {
                            requestModifyConversationName(charSequence.toString());
                        } else {
                            requestModifyConversationInfo(conversationInfoBean, charSequence.toString());
                        }
                    }
                });
                break;
            case "datetime":
                // The date flow shows its own dialogs, so the method returns without
                // builder.show().
                popDateDialog(conversationInfoBean);
                return;
            case "checkbox":
                // indexL ends up as 0..n-1 over the n undeleted options, matching the positions of
                // getMetaData's names. indexValueList holds their values in the same order.
                List<Integer> indexL = new ArrayList<>();
                List<String> indexValueList = new ArrayList<>();
                // 收集未删除选项的下标及其值
                int j = 0;
                for (int i = 0; i < customAttrsResp.getMeta_data().size(); i++) {
                    CustomAttrsCheckResp checkResp = customAttrsResp.getMeta_data().get(i);
                    if (!checkResp.isDeleted()) {
                        indexL.add(j++);
                        indexValueList.add(checkResp.getValue());
                    }
                }
                Integer[] indexList = indexL.toArray(new Integer[indexL.size()]);
                // 如果数值为空，则初始菜单为空;若不为空，则需要判断
                if (TextUtils.isEmpty(conversationInfoBean.getKeyValue())) {
                    indexList = null;
                }
                // Items are the option names from getMetaData. The callback submits the selected
                // item texts as a List, which requestModifyConversationInfo sends without the
                // unchanged-value check that applies only to strings.
                builder.items(getMetaData(customAttrsResp)).itemsCallbackMultiChoice(indexList, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        requestModifyConversationInfo(conversationInfoBean, Arrays.asList(text));
                        return true;
                    }
                });
                // 如果数值为空，则返回默认样式即可
                if (TextUtils.isEmpty(conversationInfoBean.getKeyValue())) {
                    builder.positiveText(R.string.mq_confirm).show();
                    return;
                }
                // 反之则根据已保存的值设置选中项
                else {
                    // 用于选定同时被显示于设置中与meta data中的list
                    List<Integer> selectIndices = new ArrayList<>();
                    try {
                        // The saved value is read as a JSON array of option values. Each option
                        // whose value appears in it maps to its position among the undeleted
                        // options. For example, undeleted values [a, b, c] and saved ["c", "a"]
                        // give indices [0, 2].
                        JSONArray customValueArray = new JSONArray(conversationInfoBean.getKeyValue());
                        // 对于存在于数据库中的metadata进行遍历
                        for (int i = 0; i < customAttrsResp.getMeta_data().size(); i++) {
                            CustomAttrsCheckResp checkResp = customAttrsResp.getMeta_data().get(i);
                            // 遍历已保存的值
                            for (int k = 0; k < customValueArray.length(); k++) {
                                String value = customValueArray.getString(k);
                                if (TextUtils.equals(value, checkResp.getValue())) {
                                    for (int q = 0; q < indexValueList.size(); q++) {
                                        if (TextUtils.equals(indexValueList.get(q), checkResp.getValue())) {
                                            selectIndices.add(q);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // show() returns the dialog, and the parsed selection is then set on it,
                    // replacing the initial all-selected state.
                    builder.positiveText(R.string.mq_confirm).show().setSelectedIndices(selectIndices.toArray(new Integer[selectIndices.size()]));
                    return;
                }
            case "radio":
                // A one-element array holds the selection so the adapter and both listeners can
                // change it. It starts at the saved value so that option shows as checked.
                final List<String> dataList = Arrays.asList(getMetaData(customAttrsResp));
                final String[] selectedValue = {conversationInfoBean.getKeyValue()};
                // 初始化自定义适配器
                final BaseRecyclerAdapter<String> adapter = new BaseRecyclerAdapter<String>(context, dataList) {
                    @Override
                    public int getItemLayoutId(int viewType) {
                        return R.layout.item_customer_attr_radio;
                    }

                    @Override
                    public void bindData(RecyclerViewHolder holder, int position, String item) {
                        holder.getTextView(R.id.content_tv).setText(item);
                        // Compares each option name with the current selection, so at most one row
                        // is checked at a time unless names repeat.
                        if (TextUtils.equals(item, selectedValue[0])) {
                            holder.getRadioButton(R.id.checkbox).setChecked(true);
                        } else {
                            holder.getRadioButton(R.id.checkbox).setChecked(false);
                        }
                    }
                };
                adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, int pos) {
                        // Tapping the checked choice again clears it to "". The choice is kept
                        // aside at once so bindData redraws the radio state before Confirm.
                        String newValue = dataList.get(pos);
                        // 如果点击相同则取消选中
                        if (TextUtils.equals(selectedValue[0], newValue)) {
                            newValue = "";
                        }
                        selectedValue[0] = newValue;
                        adapter.notifyDataSetChanged();
                    }
                });
                // 初始化 builder
                builder.positiveText(R.string.mq_confirm).adapter(adapter, null).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        requestModifyConversationInfo(conversationInfoBean, selectedValue[0]);
                    }
                });
                break;
        }
        builder.show();
    }

    /**
     * Returns the names of undeleted options in metadata order; their positions match
     * indexValueList in the checkbox branch.
     */
    private String[] getMetaData(CustomAttrsResp customAttrsResp) {
        List<CustomAttrsCheckResp> checkRespList = new ArrayList<>();
        for (CustomAttrsCheckResp checkResp : customAttrsResp.getMeta_data()) {
            if (!checkResp.isDeleted()) {
                checkRespList.add(checkResp);
            }
        }
        String[] metadata = new String[checkRespList.size()];
        for (int i = 0; i < metadata.length; i++) {
            metadata[i] = checkRespList.get(i).getName();
        }
        return metadata;
    }

    /**
     * Runs date then time. The date listener stores year, zero-based month and day in selectTime
     * and opens a 24-hour time picker seeded with the current time. The time listener builds the
     * Calendar and submits it formatted by TimeUtils.parseLongToTime. Cancelling either dialog
     * submits nothing.
     */
    private void popDateDialog(final ConversationInfoBean conversationInfoBean) {
        final int[] selectTime = new int[3];
        // Captured once when the flow starts; both pickers default to this moment.
        final Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
        final TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar time = Calendar.getInstance(Locale.CHINA);
                // Calendar.set with year through minute leaves the seconds and milliseconds of the
                // current time in place.
                time.set(selectTime[0], selectTime[1], selectTime[2], hourOfDay, minute);
                String newValue = TimeUtils.parseLongToTime(time.getTimeInMillis());
                requestModifyConversationInfo(conversationInfoBean, newValue);
            }
        };
        DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectTime[0] = year;
                selectTime[1] = monthOfYear;
                selectTime[2] = dayOfMonth;
                TimePickerDialog timeDlg = new TimePickerDialog(context, t, dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE), true);
                timeDlg.show();
            }
        };
        DatePickerDialog dateDlg = new DatePickerDialog(context, d, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
        dateDlg.show();
    }

    // 点击tag
    private void popDelConfirmDialog(final String tagContent, final int tagId) {
        // Only the positive button acts; cancelling leaves the tag untouched.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.content(R.string.dialog_title_del_confirm);
        builder.positiveText(R.string.dialog_txt_del);
        builder.negativeText(R.string.dialog_txt_cancel);

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // 删除标签
                removeTag(tagContent, tagId);
            }
        });
        builder.show();
    }

    /**
     * Shows a cancelable loading dialog, calls the remove-tag API on an IO thread and handles the
     * result on the main thread. The call is bound to the activity so the subscription ends at
     * DESTROY. The loading dialog is dismissed on success, on server failure and on error alike.
     */
    private void removeTag(final String tagContent, final int tagId) {
        // The context is cast to BaseActivity for its loading dialog and its mMeiqiaApi field.
        final BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.showLoadingDialog("", true);
        baseActivity.mMeiqiaApi.removeTag(mConversation.getTrack_id(), tagId, mConversation.getId()).compose(context.<BaseResp>bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BaseResp>() {
            @Override
            public void call(BaseResp tagListResp) {
                if (tagListResp.isSuccess()) {
                    // Integer.valueOf makes this List.remove(Object); passing the plain int would
                    // remove by position instead.
                    mConversation.getTags().remove(Integer.valueOf(tagId));
                    updateAttrs();
                    baseActivity.dismissLoadingDialog();
                } else {
                    Toast.makeText(baseActivity, R.string.remote_tag_fail, Toast.LENGTH_SHORT).show();
                    baseActivity.dismissLoadingDialog();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Toast.makeText(baseActivity, R.string.remote_tag_fail, Toast.LENGTH_SHORT).show();
                baseActivity.dismissLoadingDialog();
            }
        });
    }

    /**
     * 请求服务器修改对话信息
     */
    private void requestModifyConversationInfo(final ConversationInfoBean conversationInfoBean, final Object newKeyValue) {
        // 字符串类型的新值需要与原值比较，未变化则不提交
        if (newKeyValue != null && newKeyValue instanceof String &&
                // 新字段为空，且原字段为null
                ((conversationInfoBean.getKeyValue() == null && TextUtils.isEmpty((String) newKeyValue)) ||
                        // 或者新旧值相同
                        TextUtils.equals(conversationInfoBean.getKeyValue(), (String) newKeyValue))) {
            return;
        }
        Map<String, Object> attrsMap = new HashMap<>();
        attrsMap.put(conversationInfoBean.getKey(), newKeyValue);
        ApiParams apiParams = new ApiParams();
        apiParams.put("attrs", attrsMap);
        MQApplication.getInstance().getMeiqiaApi().modifyClientInfo(mTrackId, apiParams).compose(context.<BaseResp>bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BaseResp>() {
            @Override
            public void call(BaseResp simpleResp) {
                if (simpleResp.isSuccess()) {
                    String value;
                    if (newKeyValue instanceof String) {
                        value = (String) newKeyValue;
                    } else {
                        value = newKeyValue.toString();
                    }
                    // The local map changes only after the server confirms. The on-screen lists
                    // are not rebuilt here.
                    mVisitinfo.getAttrs().put(conversationInfoBean.getKey(), value);
                    EventBus.getDefault().post("event_update_conversation_attr");
                } else {
                    ToastUtil.show(simpleResp.getMessage());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The failure toast is posted through the pager's view so it runs on the main
                // thread.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = ClientInfoUtils.changePersonalInfoKeyToChinese(conversationInfoBean.getKey()) + CommonUtils.getStringByResourceId(R.string.mq_update_failed);
                        ToastUtil.show(msg);
                    }
                });
            }
        });
    }

    /**
     * 请求服务器修改用户姓名
     */
    private void requestModifyConversationName(final String newKeyValue) {
        ApiParams apiParams = new ApiParams();
        apiParams.put("track_id", mTrackId);
        apiParams.put("name", newKeyValue);
        MQApplication.getInstance().getMeiqiaApi().modifyClientName(mTrackId, apiParams).compose(context.<BaseResp>bindUntilEvent(ActivityEvent.DESTROY)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BaseResp>() {
            @Override
            public void call(BaseResp simpleResp) {
                if (simpleResp.isSuccess()) {
                    mVisitinfo.setName(newKeyValue);
                    EventBus.getDefault().post("event_update_conversation_attr");
                } else {
                    ToastUtil.show(simpleResp.getMessage());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = ClientInfoUtils.changePersonalInfoKeyToChinese("name") + CommonUtils.getStringByResourceId(R.string.mq_update_failed);
                        ToastUtil.show(msg);
                    }
                });
            }
        });
    }
}
