/*
 * Declares the agent REST calls as a Retrofit interface, which MeiqiaEngine turns into a client
 * against its API base URL; each annotation pairs an HTTP verb with a path, path segments, query
 * values, headers and an ApiParams or TicketSearchParam body. Calls return RxJava Observables, and
 * no request goes out until one is subscribed. Methods taking @Url expect the caller to pass the
 * whole relative or absolute URL, query string included. Paths beginning with a slash resolve from
 * the host root rather than from the base URL's path. Removing from the blacklist uses @HTTP with
 * hasBody because a plain @DELETE cannot carry a body.
 */
package com.meiqia.client.network;

import com.meiqia.client.model.LoginBean;
import com.meiqia.client.model.Ticket;
import com.meiqia.client.model.TicketTimeLine;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.network.model.AgentClientTagsResp;
import com.meiqia.client.network.model.AgentGroupsResp;
import com.meiqia.client.network.model.AudienceResp;
import com.meiqia.client.network.model.BaseResp;
import com.meiqia.client.network.model.BlacklistResp;
import com.meiqia.client.network.model.ConversationAgentActiveResp;
import com.meiqia.client.network.model.EnterprisePermsResp;
import com.meiqia.client.network.model.LeaveMessageResp;
import com.meiqia.client.network.model.LoggedAgentsResp;
import com.meiqia.client.network.model.QuickReplyRes;
import com.meiqia.client.network.model.RatingResp;
import com.meiqia.client.network.model.ReplyResp;
import com.meiqia.client.network.model.StatsAgentResp;
import com.meiqia.client.network.model.StatsCommentResp;
import com.meiqia.client.network.model.StatsConversationResp;
import com.meiqia.client.network.model.StatsVisitResp;
import com.meiqia.client.network.model.TicketCategeoriesResp;
import com.meiqia.client.network.model.TicketTimeLineResp;
import com.meiqia.client.network.model.TicketsResp;
import com.meiqia.client.network.model.VisitResp;
import com.meiqia.client.network.params.TicketSearchParam;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;

import org.json.JSONObject;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

/**
 * Api 一一对应的接口
 * <p>
 * METHOD+PATH+(NAME)
 */
public interface MeiqiaApi {

    /********************************************************************************************************************************************
     * 第一组： 登陆等操作
     ********************************************************************************************************************************************/
    /**
     * 获取登陆者信息
     * METHOD+PATH+(NAME)
     */
    @GET("agent/info")
    Observable<Object> agentInfo();

    /**
     * 转接
     * METHOD+PATH+(NAME)
     *
     * @param body
     */
    @POST("agent/conversation/{id}/redirect")
    Observable<Object> conversationRedirect(@Path("id") long id, @Body ApiParams body);

    /**
     * 登陆
     * METHOD+PATH+(NAME)
     */
    @POST("login?loginflag=1")
    Observable<LoginBean> login(@Body ApiParams body);

    /**
     * Same flow as login but against sign_in, with the captcha token and the typed code sent as
     * Captcha-Token and Captcha-Value headers; Retrofit omits a header whose argument is null, so
     * a call without a captcha can pass nulls. The loginflag=1 query is fixed in the path and is
     * sent on every call.
     */
    @POST("sign_in?loginflag=1")
    Observable<LoginBean> sign_in(@Header("Captcha-Token") String tokenContent, @Header("Captcha-Value") String verifyCode, @Body ApiParams param);

    /**
     * 找回密码
     * METHOD+PATH+(NAME)
     */
    @POST("request_reset")
    Observable<Object> findPassword(@Header("Captcha-Needed") String findPassword, @Header("Captcha-Token") String tokenContent, @Header("Captcha-Value") String verifyCode, @Body ApiParams body);

    /**
     * 退出登陆
     * METHOD+PATH+(NAME)
     *
     * @param body
     */
    @POST("logout")
    Observable<Object> logout(@Body ApiParams body);

    /********************************************************************************************************************************************
     * 第二组： 客服间
     ********************************************************************************************************************************************/
    /**
     * 获取客服列表
     * METHOD+PATH+(NAME)
     */
    @GET("agent/agents")
    Observable<Object> requestAllAgent();

    /**
     * 获取企业客服列表
     * METHOD+PATH+(NAME)
     */
    @GET("agent/agents/accessed")
    Observable<Object> requestAccessedAllAgent();

    /**
     * 获取在线客服列表
     * METHOD+PATH+(NAME)
     */
    @GET("agent/online_agents")
    Observable<Object> requestOnlineAgent();


    /**
     * 获取登录客服的列表
     * METHOD+PATH+(NAME)
     */
    @GET("agent/online/status")
    Observable<LoggedAgentsResp> requestLoginedAgent();

    /**
     * 获取已登录设备
     * METHOD+PATH+(NAME)
     */
    @GET("agent/communicate_status")
    Observable<Object> requestLoggedDevices();

    /**
     * 强制下线
     * METHOD+PATH+(NAME)
     */
    @POST("agent/kick_person_offline")
    Observable<BaseResp> kickOffInternal(@Body ApiParams body);

    /**
     * 强制下线
     * METHOD+PATH+(NAME)
     */
    @POST("agent/tmp_kick_person_offline")
    Observable<BaseResp> kickOff(@Body ApiParams body);

    /**
     * 修改客服信息（密码，昵称，邮箱）
     * METHOD+PATH+(NAME)
     */
    @PUT("agent/agents/{agentId}")
    Observable<MAgent> saveAgentInfo(@Path("agentId") long agentId, @Body ApiParams body);

    /**
     * Uses the same PUT path as saveAgentInfo, and the request differs only by the fixed
     * resetpasswordflag=1 query; agentId fills the path segment and the body carries the fields to
     * change.
     */
    @PUT("agent/agents/{agentId}?resetpasswordflag=1")
    Observable<MAgent> resetPassword(@Path("agentId") long agentId, @Body ApiParams body);

    /**
     * 修改客服信息（在线状态）
     * METHOD+PATH+(NAME)
     */
    @PUT("agent/agents/{agentId}/status")
    Observable<String> setAgentStatus(@Path("agentId") long agentId, @Body ApiParams body);

    /**
     * 发送内部消息
     * METHOD+PATH+(NAME)
     *
     * @param body
     */
    @POST("agent/send_internal_msg")
    Observable<Object> sendInternalMsg(@Body ApiParams body);


    /********************************************************************************************************************************************
     * 第三组：获取信息
     ********************************************************************************************************************************************/
    /**
     * 获取进行中的会话
     * METHOD+PATH+(NAME)
     */
    @GET("conversation/agent/active")
    Observable<ConversationAgentActiveResp> conversationAgentActive();

    /**
     * 获取归档会话
     * METHOD+PATH+(NAME)
     */
    @GET("conversation/archived")
    Observable<ConversationAgentActiveResp> conversationArchived();

    /**
     * 获取历史会话加载更多
     * METHOD+PATH+(NAME)
     */
    @GET
    Observable<ConversationAgentActiveResp> conversationArchived(@Url String params);

    /**
     * 搜索历史会话
     * METHOD+PATH+(NAME)
     */
    @GET
    Observable<ConversationAgentActiveResp> searchHistoryConversation(@Url String params);

    /**
     * 获取同事会话
     * METHOD+PATH+(NAME)
     */
    @GET("conversation/agent/colleagues")
    Observable<ConversationAgentActiveResp> conversationColleagues();


    /**
     * 获取常规快速回复
     * METHOD+PATH+(NAME)
     */
    @GET("agent/quick_replies")
    Observable<QuickReplyRes> getQuickReplies();


    /**
     * 邀请评价
     * METHOD+PATH+(NAME)
     */
    @POST("conversation/{conv_id}/invite_evaluation")
    Observable<RatingResp> requestRating(@Path("conv_id") int conv_id);


    /**
     * 修改客户名 客户个人地址
     * METHOD+PATH+(NAME)
     */
    @PUT("visit/{track_id}")
    Observable<BaseResp> modifyClientName(@Path("track_id") String track_id, @Body ApiParams body);

    /**
     * get请求到的url参数与param无关，都是全值
     * METHOD+PATH+(NAME)
     */
    @GET
    Observable<Object> requestEarlierMessageList(@Url String params);


    /**
     * agent更新
     * METHOD+PATH+(NAME)
     */
    @GET
    Observable<Object> requestUpdateMessage(@Url String params);

    /**
     * 获取会话消息列表
     * METHOD+PATH+(NAME)
     */
    @GET
    Observable<Object> requestMCMessageList(@Url String params);

    /**
     * 获取会话信息
     * METHOD+PATH+(NAME)
     */
    @GET("conversation/{conversationId}")
    Observable<Conversation> requestNewConversation(@Path("conversationId") long Conversationid);

    /**
     * 发送消息
     * METHOD+PATH+(NAME)
     */
    @POST("agent/send_msg")
    Observable<Object> sendMCMessage(@Body ApiParams body);

    /**
     * 访客管理
     * stats
     * 搜索
     * METHOD+PATH+(NAME)
     */
    @GET("visit/search")
    Observable<VisitResp> searchVisit(@Query("page_count") int page_count, @Query("ent_id") int ent_id, @Query("browser_id") String browser_id);

    /**
     * 获取访问信息
     * METHOD+PATH+(NAME)
     */
    @GET("visit/{visit_id}")
    Observable<VisitInfo> getVisitInfoById(@Path("visit_id") String visit_id, @Query("track_id") String trackId);

    /**
     * 统计部分
     * 客服统计
     * METHOD+PATH+(NAME)
     */
    @POST("stats/agents")
    Observable<StatsAgentResp> getAgentsReport(@Body ApiParams body);

    /**
     * 常规统计
     * METHOD+PATH+(NAME)
     */
    @POST("stats/visit")
    Observable<StatsVisitResp> getVisitReport(@Body ApiParams body);

    /**
     * 聊天统计
     * METHOD+PATH+(NAME)
     */
    @POST("stats/conv")
    Observable<StatsConversationResp> getConversationReport(@Body ApiParams body);

    /**
     * 评价统计
     * METHOD+PATH+(NAME)
     */
    @POST("stats/evaluation")
    Observable<StatsCommentResp> getCommentReport(@Body ApiParams body);


    /********************************************************************************************************************************************
     * 第四组：发送相应请求
     ********************************************************************************************************************************************/
    /**
     * 请求验证码
     * METHOD+PATH+(NAME)
     */
    @POST
    Observable<Object> requestSecurityCode(@Url String params);

    /**
     * 获取客服组
     * METHOD+PATH+(NAME)
     */
    @GET("agent/agent_groups")
    Observable<AgentGroupsResp> agentGroups();

    /**
     * 获取企业设定
     * METHOD+PATH+(NAME)
     */
    @GET("agent/enterprise_config")
    Observable<Object> requestEnterpriseConfig();

    /**
     * 获取权限信息
     * METHOD+PATH+(NAME)
     */
    @GET("/perm/perms")
    Observable<EnterprisePermsResp> getEnterprisePerms();


    /**
     * 功能开关
     * METHOD+PATH+(NAME)
     */
    @GET("enterprise/features")
    Observable<JSONObject> requestFeatureConfig();

    /**
     * 请求更新文件
     * METHOD+PATH+(NAME)
     */
    @GET
    Observable<Object> requestUpdateFile(@Url String params);


    /**
     * 获取客户自定义字段
     * METHOD+PATH+(NAME)
     */
    @GET("client/custom_field")
    Observable<JSONObject> requestCustomAttrs();

    /**
     * 获取某对话的信息
     * METHOD+PATH+(NAME)
     */
    @GET("conversation/{conv_id}")
    Observable<Conversation> getConversationById(@Path("conv_id") String conv_id);

    /**
     * 获取访客信息
     * METHOD+PATH+(NAME)
     */
    @GET("client/{trackId}/attrs")
    Observable<Object> requestAttrs(@Path("trackId") String trackId);


    /**
     * 获取权限信息
     * METHOD+PATH+(NAME)
     */

    @GET("perm/roles/{role_token}/perms")
    Observable<Object> getPerms(@Path("role_token") String roleToken);

    /**
     * 获取组织结构权限
     * MEHTOD+PATH+(NAME)
     */
    @GET("agent/agents/{agent_id}/perms_ranges")
    Observable<Object> getAgentPerms(@Path("agent_id") long agentId);


    /**
     * 获取所有客户标签列表供选择
     * METHOD+PATH+(NAME)
     */
    @GET("agent/client_tags?newapi=true")
    Observable<AgentClientTagsResp> agentClientTags();

    /**
     * 获取摘要卡片列表
     * METHOD+PATH+(NAME)
     */
    @GET("conversation/{track_id}/summaries_conv_list")
    Observable<JSONObject> getSummaryConvIds(@Path("track_id") String trackId);

    /**
     * 获取摘要卡片内容
     * METHOD+PATH+(NAME)
     */
    @POST("conversation/summaries:batch_get")
    Observable<JSONObject> getSummaryDetails(@Body ApiParams param);

    /********************************************************************************************************************************************
     * 第六组：工单功能
     ********************************************************************************************************************************************/
    /**
     * 关闭或重启工单
     * METHOD+PATH+(NAME)
     *
     * @param ticketId
     * @param param    body参数
     */
    @PUT("agent/ticket/{ticket_id}")
    Observable<BaseResp> changeLeaveMessageStatus(@Path("ticket_id") long ticketId, @Body ApiParams param);

    /**
     * 回复留言
     * METHOD+PATH+(NAME)
     *
     * @param ticketId
     * @param param    body参数： Content
     */
    @POST("agent/ticket/{ticket_id}/replies")
    Observable<ReplyResp> sendReplyMessage(@Path("ticket_id") long ticketId, @Body ApiParams param);

    /**
     * 查找留言
     * METHOD+PATH+(NAME)
     */
    @GET("agent/tickets")
    Observable<LeaveMessageResp> fetchLeaveMessageListFromServer(@Query("status") String status,
                                                                 @Query("agent_id") String agentId,
                                                                 @Query("browser_id") String entId,
                                                                 @Query("limit") int limit,
                                                                 @Query("offset") int offset,
                                                                 @Query("with_count") boolean withCount);

    /********************************************************************************************************************************************
     * 第七组：展示/隐藏设定
     ********************************************************************************************************************************************/
    /**
     * 获取设定
     * METHOD+PATH+(NAME)
     */
    @GET("client/attr_order")
    Observable<JSONObject> requestAttrsOrder();


    /********************************************************************************************************************************************
     * 第八组：联网发邀请
     ********************************************************************************************************************************************/
    /**
     * 请求服务端发送邀请url
     * METHOD+PATH+(NAME)
     */
    @POST("visit/{track_id}/invite")
    Observable<BaseResp> inviteVisitor(@Path("track_id") String trackId, @Body ApiParams param);


    /********************************************************************************************************************************************
     * 第九组：用户相关
     ********************************************************************************************************************************************/
    /**
     * 根据 track_id 获取该用户黑名单状态
     * METHOD+PATH+(NAME)
     */

    @GET("agent/visit/blacklist")
    Observable<BlacklistResp> getBlacklistByTrackId(@Query("track_id") String trackId, @Query("browser_id") String browser_id);

    /**
     * 修改用户信息
     * 修改用户自定义信息栏信息
     * METHOD+PATH+(NAME)
     */
    @POST("client/{track_id}/attrs")
    Observable<BaseResp> modifyClientInfo(@Path("track_id") String trackId, @Body ApiParams param);


    /********************************************************************************************************************************************
     * 第十组：风险用户操作
     ********************************************************************************************************************************************/
    /**
     * 拉入黑名单
     * METHOD+PATH+(NAME)
     */
    @PUT("agent/visit/blacklist")
    Observable<BaseResp> putToBlacklist(@Body ApiParams param);

    /**
     * 移出黑名单
     * METHOD+PATH+(NAME)
     */
    @HTTP(method = "DELETE", path = "agent/visit/blacklist", hasBody = true)
    Observable<BaseResp> deleteFromBlacklist(@Body ApiParams param);

    /********************************************************************************************************************************************
     * 第十一组：工单2.0
     ********************************************************************************************************************************************/
    /**
     * 获取工单分类
     * METHOD+PATH+(NAME)
     */
    @GET("agent/tickets_v2/categories")
    Observable<TicketCategeoriesResp> getTicketCategories(@Query("enterprise_id") int enterpriseId);

    /**
     * 搜索tickets接口 使用ApiParams参数
     * METHOD+PATH+(NAME)
     */
    @POST("agent/tickets_v2/search")
    Observable<TicketsResp> searchTickets(@Body ApiParams param);

    /**
     * 搜索tickets接口使用TicketSearchParam参数
     * METHOD+PATH+(NAME)
     */
    @POST("agent/tickets/v2/search")
    Observable<TicketsResp> searchTickets(@Body TicketSearchParam param);

    /**
     * 获取工单详情
     * METHOD+PATH+(NAME)
     */
    @GET("agent/tickets_v2/{ticket_id}")
    Observable<Ticket> getTicketInfo(@Path("ticket_id") String ticketId);

    /**
     * 更新工单信息
     * METHOD+PATH+(NAME)
     */
    @PUT("agent/tickets_v2/{ticket_id}")
    Observable<Ticket> updateTicketInfo(@Path("ticket_id") String ticketId, @Body ApiParams param);

    /**
     * 获取工单详情（访客） 工单时间线
     * METHOD+PATH+(NAME)
     */
    @GET("agent/tickets_v2/{track_id}/timeline")
    Observable<TicketTimeLineResp> getTicketTimeLine(@Path("track_id") String trackId, @Query("page") int pageCount, @Query("per_page") int page);

    /**
     * 发送工单内容给访客
     * METHOD+PATH+(NAME)
     */
    @POST("agent/tickets_v2/{track_id}/replies")
    Observable<TicketTimeLine> sendTicketReply(@Path("track_id") String trackId, @Body ApiParams param);


    /********************************************************************************************************************************************
     * 第十二组：接入私有化推送
     ********************************************************************************************************************************************/
    /**
     * 关闭指定pns
     * METHOD+PATH+(NAME)
     */
    @POST("/agent/close_pns_by_token")
    Observable<BaseResp> offlinePns();

    /**
     * 打开指定pns;
     * METHOD+PATH+(NAME)
     */
    @POST("/agent/open_pns_by_token")
    Observable<AudienceResp> onlinePns(@Body ApiParams param);


    /********************************************************************************************************************************************
     * 第十三组：用户标签
     ********************************************************************************************************************************************/
    /**
     * 添加客户标签
     * METHOD+PATH+(NAME)
     */
    @POST("agent/client/{track_id}/tags")
    Observable<BaseResp> addTag(@Path("track_id") String trackId, @Body ApiParams param);


    /**
     * 删除客户标签
     * METHOD+PATH+(NAME)
     */
    @DELETE("agent/client/{track_id}/tags/{tag_id}")
    Observable<BaseResp> removeTag(@Path("track_id") String trackId, @Path("tag_id") int tagId, @Query("conv_id") int convId);


    /********************************************************************************************************************************************
     * 第十四组：结束会话按钮
     ********************************************************************************************************************************************/

    /**
     * 结束会话
     * METHOD+PATH+(NAME)
     */
    @POST("agent/end_conversation")
    Observable<BaseResp> endConversation(@Body ApiParams param);

    /********************************************************************************************************************************************
     * 第十五组：摘要卡片
     ********************************************************************************************************************************************/
    /**
     * 创建一对话摘要卡片
     * METHOD+PATH+(NAME)
     */
    @POST("conversation/{id}/summary")
    Observable<BaseResp> createSummary(@Path("id") long id, @Body ApiParams param);

    /**
     * 修改摘要卡片
     * METHOD+PATH+(NAME)
     */
    @PUT("conversation/{id}/summary")
    Observable<BaseResp> editSummary(@Path("id") long id, @Body ApiParams param);

    /********************************************************************************************************************************************
     * 第十六组：提醒同事
     ********************************************************************************************************************************************/
    /**
     * 提醒当前同事
     * METHOD+PATH+(NAME)
     */
    @POST("/conversation/{conv_id}/internal_remind")
    Observable<BaseResp> internalRemind(@Path("conv_id") int convId, @Body ApiParams param);
}
