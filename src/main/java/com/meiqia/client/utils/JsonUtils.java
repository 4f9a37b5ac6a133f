/*
 * Turns JSON payloads into the app's conversation, visitor, message and agent models, and also
 * reads captcha fields and a success flag. The conversation-list builders walk a streams array of
 * per-conversation event arrays. Each event goes through addMessageInMessageList, which calls
 * getMessageFromJsonObj for chat events. An init_conv event's body becomes the Conversation
 * through jsonToConversation and jsonToVisitInfo. Message parsing picks a model class from
 * content_type, lets Gson fill it, copies media_url into the type-specific field and then sets a
 * numeric adapter type from content type and sender; the class holds no state and every method is
 * static.
 */
package com.meiqia.client.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.meiqia.client.R;
import com.meiqia.client.model.MFileMessage;
import com.meiqia.client.model.MImageMessage;
import com.meiqia.client.model.MMessage;
import com.meiqia.client.model.MRatingMessage;
import com.meiqia.client.model.MRichReplyMessage;
import com.meiqia.client.model.MRichTextMessage;
import com.meiqia.client.model.MTextMessage;
import com.meiqia.client.model.MVoiceMessage;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.network.MeiqiaEngine;
import com.meiqia.client.stroage.model.Conversation;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.model.TagList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Reads each element with optDouble and truncates toward zero, so 3.9 becomes 3 and -2.5
     * becomes -2. A numeric string such as "7" gives 7. An element that is not a number gives NaN,
     * which the int cast turns into 0. The result always has the array's length, and a null array
     * throws.
     */
    public static int[] getJsonToIntArray(JSONArray jsonArray) {
        int[] arr = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            arr[i] = (int) jsonArray.optDouble(i);
        }
        return arr;
    }

    //json转化Converation
    public static Conversation jsonToConversation(JSONObject jsonObject) {
        // Builds a Conversation from a conversation JSON body, which must be non-null. Missing or
        // null keys fall back to 0, false or the empty string, so every field is set and none
        // carries the text null.
        Conversation conversation = new Conversation();

        //初始化conversation的值
        int agent_id = jsonObject.optInt("agent_id");
        int agent_msg_num = jsonObject.optInt("agent_msg_num");
        int assignee = jsonObject.optInt("assignee");
        int client_msg_num = jsonObject.optInt("client_msg_num");
        int converse_duration = jsonObject.optInt("converse_duration");
        String created_on = optString(jsonObject, "created_on");
        int enterprise_id = jsonObject.optInt("enterprise_id");
        int first_response_wait_time = jsonObject.optInt("first_response_wait_time");
        int id = jsonObject.optInt("id");
        boolean is_client_online = jsonObject.optBoolean("is_client_online");
        String last_msg_content = optString(jsonObject, "last_msg_content");
        String last_msg_created_on = optString(jsonObject, "last_msg_created_on");
        String last_updated = optString(jsonObject, "last_updated");
        int msg_num = jsonObject.optInt("msg_num");
        String title = optString(jsonObject, "title");
        String track_id = optString(jsonObject, "track_id");
        String type = optString(jsonObject, "type");
        String url = optString(jsonObject, "url");
        String visit_id = optString(jsonObject, "visit_id");
        // A missing visit_info yields null here, and jsonToVisitInfo replaces it with an empty
        // object, so the conversation still gets a VisitInfo with all-default fields.
        VisitInfo visit_info = jsonToVisitInfo(jsonObject.optJSONObject("visit_info"));
        int unreadCnt = jsonObject.optInt("unreadCnt");
        String client_first_send_time = optString(jsonObject, "client_first_send_time");
        String ended_by = optString(jsonObject, "ended_by");
        String ended_on = optString(jsonObject, "ended_on");
        // The url and title keys feed the conv_url and conv_title fields set below.
        String conv_url = optString(jsonObject, "url");
        String conv_title = optString(jsonObject, "title");

        // optJSONArray gives null when tags is absent or not an array, and the loop guard then
        // skips parsing.
        JSONArray tags = jsonObject.optJSONArray("tags");


        //初始化messageList的值
        List<MMessage> messageList = new ArrayList<>();
        //初始化tags的值
        TagList tagList = new TagList();
        // The try wraps the whole loop, so the first element getInt cannot read as an int ends tag
        // parsing, and ids added before it stay. For [3, 5, "x", 9] the list ends as [3, 5].
        try {
            for (int i = 0; tags != null && i < tags.length(); i++) {
                int tagId = tags.getInt(i);
                tagList.add(tagId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        conversation.setAgent_id(agent_id);
        conversation.setAgent_msg_num(agent_msg_num);
        conversation.setAssignee(assignee);
        conversation.setClient_msg_num(client_msg_num);
        conversation.setConverse_duration(converse_duration);
        conversation.setCreated_on(created_on);
        conversation.setEnterprise_id(enterprise_id);
        conversation.setFirst_response_wait_time(first_response_wait_time);
        conversation.setId(id);
        conversation.setIs_client_online(is_client_online);
        conversation.setLast_msg_content(last_msg_content);
        conversation.setLast_msg_created_on(last_msg_created_on);
        conversation.setLast_updated(last_updated);
        conversation.setMsg_num(msg_num);
        conversation.setTrack_id(track_id);
        conversation.setVisit_id(visit_id);
        conversation.setVisit_info(visit_info);
        conversation.setUnreadCnt(unreadCnt);
        conversation.setClient_first_send_time(client_first_send_time);
        conversation.setEnded_by(ended_by);
        conversation.setEnded_on(ended_on);
        // The list starts empty; the stream builders below replace it through setMessageList once
        // the events are read.
        conversation.setMessageList(messageList);
        conversation.setTags(tagList);
        conversation.setConv_title(conv_title);
        conversation.setConv_url(conv_url);

        return conversation;
    }

    /**
     * json转化成visitInfo
     */
    private static VisitInfo jsonToVisitInfo(JSONObject jsonObject) {
        // Maps visit_info field by field. A null argument is treated as an empty object, so every
        // string field becomes empty and every int 0 instead of throwing.
        VisitInfo visitInfo = new VisitInfo();
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        String source_url = optString(jsonObject, "source_url");
        String avatar = optString(jsonObject, "avatar");
        String browser_family = optString(jsonObject, "browser_family");
        String browser_version = optString(jsonObject, "browser_version");
        String browser_version_string = optString(jsonObject, "browser_version_string");
        String city = optString(jsonObject, "city");
        String country = optString(jsonObject, "country");
        String created_on = optString(jsonObject, "created_on");
        String device_family = optString(jsonObject, "device_family");
        int enterprise_id = jsonObject.optInt("enterprise_id");
        String first_visit_page_domain = optString(jsonObject, "first_visit_page_domain");
        String first_visit_page_source = optString(jsonObject, "first_visit_page_source");
        String first_visit_page_source_keyword = optString(jsonObject, "first_visit_page_source_keyword");
        String first_visit_page_source_url = optString(jsonObject, "first_visit_page_source_url");
        String first_visit_page_title = optString(jsonObject, "first_visit_page_title");
        String first_visit_page_url = optString(jsonObject, "first_visit_page_url");
        String id = optString(jsonObject, "id");
        String ip = optString(jsonObject, "ip");
        String isp = optString(jsonObject, "isp");
        String last_visit_id = optString(jsonObject, "last_visit_id");
        String last_visit_page_domain = optString(jsonObject, "last_visit_page_domain");
        String last_visit_page_source = optString(jsonObject, "last_visit_page_source");
        String last_visit_page_source_keyword = optString(jsonObject, "last_visit_page_source_keyword");
        String last_visit_page_source_url = optString(jsonObject, "last_visit_page_source_url");
        String last_visit_page_title = optString(jsonObject, "last_visit_page_title");
        String last_visit_page_url = optString(jsonObject, "last_visit_page_url");
        String name = optString(jsonObject, "name");
        String os_category = optString(jsonObject, "os_category");
        String os_family = optString(jsonObject, "os_family");
        String os_version = optString(jsonObject, "os_version");
        String os_version_string = optString(jsonObject, "os_version_string");
        String platform = optString(jsonObject, "platform");
        String province = optString(jsonObject, "province");
        int residence_time_sec = jsonObject.optInt("residence_time_sec");
        int status = jsonObject.optInt("status");
        String status_agent_id = optString(jsonObject, "status_agent_id");
        String status_on = optString(jsonObject, "status_on");
        String track_id = optString(jsonObject, "track_id");
        String ua_string = optString(jsonObject, "ua_string");
        int visit_cnt = jsonObject.optInt("visit_cnt");
        int visit_page_cnt = jsonObject.optInt("visit_page_cnt");
        String visitor_id = optString(jsonObject, "visitor_id");
        String first_visit_page_url_by_session = optString(jsonObject, "first_visit_page_url_by_session");
        String first_visit_page_title_by_session = optString(jsonObject, "first_visit_page_title_by_session");
        String first_visit_page_source_by_session = optString(jsonObject, "first_visit_page_source_by_session");
        String first_visit_page_source_keyword_by_session = optString(jsonObject, "first_visit_page_source_keyword_by_session");
        String app_name = optString(jsonObject, "app_name");
        String app_version = optString(jsonObject, "app_version");
        String device_brand = optString(jsonObject, "device_brand");
        String device_model = optString(jsonObject, "device_model");
        String sdk_version = optString(jsonObject, "sdk_version");

        visitInfo.setSource_url(source_url);
        visitInfo.setAvatar(avatar);
        visitInfo.setBrowser_family(browser_family);
        visitInfo.setBrowser_version(browser_version);
        visitInfo.setBrowser_version_string(browser_version_string);
        visitInfo.setCity(city);
        visitInfo.setCountry(country);
        visitInfo.setCreated_on(created_on);
        visitInfo.setDevice_family(device_family);
        visitInfo.setEnterprise_id(enterprise_id);
        visitInfo.setFirst_visit_page_domain(first_visit_page_domain);
        visitInfo.setFirst_visit_page_source(first_visit_page_source);
        visitInfo.setFirst_visit_page_source_keyword(first_visit_page_source_keyword);
        visitInfo.setFirst_visit_page_source_url(first_visit_page_source_url);
        visitInfo.setFirst_visit_page_title(first_visit_page_title);
        visitInfo.setFirst_visit_page_url(first_visit_page_url);
        visitInfo.setId(id);
        visitInfo.setIp(ip);
        visitInfo.setIsp(isp);
        visitInfo.setLast_visit_id(last_visit_id);
        visitInfo.setLast_visit_page_domain(last_visit_page_domain);
        visitInfo.setLast_visit_page_source(last_visit_page_source);
        visitInfo.setLast_visit_page_source_keyword(last_visit_page_source_keyword);
        visitInfo.setLast_visit_page_source_url(last_visit_page_source_url);
        visitInfo.setLast_visit_page_title(last_visit_page_title);
        visitInfo.setLast_visit_page_url(last_visit_page_url);
        visitInfo.setName(name);
        visitInfo.setOs_category(os_category);
        visitInfo.setOs_family(os_family);
        visitInfo.setOs_version(os_version);
        visitInfo.setOs_version_string(os_version_string);
        visitInfo.setPlatform(platform);
        visitInfo.setProvince(province);
        visitInfo.setResidence_time_sec(residence_time_sec);
        visitInfo.setStatus(status);
        visitInfo.setStatus_agent_id(status_agent_id);
        visitInfo.setStatus_on(status_on);
        visitInfo.setTrack_id(track_id);
        visitInfo.setUa_string(ua_string);
        visitInfo.setVisit_cnt(visit_cnt);
        visitInfo.setVisit_page_cnt(visit_page_cnt);
        visitInfo.setVisitor_id(visitor_id);
        visitInfo.setFirst_visit_page_url_by_session(first_visit_page_url_by_session);
        visitInfo.setFirst_visit_page_title_by_session(first_visit_page_title_by_session);
        visitInfo.setFirst_visit_page_source_by_session(first_visit_page_source_by_session);
        visitInfo.setFirst_visit_page_source_keyword_by_session(first_visit_page_source_keyword_by_session);
        visitInfo.setApp_name(app_name);
        visitInfo.setApp_version(app_version);
        visitInfo.setDevice_brand(device_brand);
        visitInfo.setDevice_model(device_model);
        visitInfo.setSdk_version(sdk_version);
        return visitInfo;
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either gives the empty string,
     * where plain optString would return the text null for a JSON null value. Numbers and booleans
     * come back as text, such as 42 as "42".
     */
    public static String optString(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? "" : jsonObject.optString(key);
    }

    /**
     * Builds one Conversation per entry of streams, each entry being an array of action events for
     * one conversation. Every event goes through addMessageInMessageList, and an init_conv body
     * then replaces the working Conversation. Because the collected list is attached only after
     * the inner loop, messages seen before init_conv are kept. A stream without init_conv yields a
     * blank Conversation. With a null context no conversation is added, so the result is empty.
     */
    public static List<Conversation> getConversationListWithMessageFromJsonObj(Context context, JSONObject conversationJsonObj) {
        List<Conversation> conversationList = new ArrayList<>();
        JSONArray streams = conversationJsonObj.optJSONArray("streams");

        Conversation conversation;
        // The null check in the guard makes a missing streams key return an empty list.
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONArray actionEventObjs = streams.optJSONArray(i);
            conversation = new Conversation();
            List<MMessage> messageList = new ArrayList<>();
            if (context != null) {
                for (int j = 0; j < actionEventObjs.length(); j++) {
                    JSONObject eventObj = actionEventObjs.optJSONObject(j);
                    String action = eventObj.optString("action");
                    addMessageInMessageList(context, eventObj, messageList);
                    // If a stream holds several init_conv events, the last one decides the
                    // conversation's fields.
                    if ("init_conv".equals(action)) {
                        conversation = jsonToConversation(eventObj.optJSONObject("body"));
                    }
                }
                conversation.setMessageList(messageList);
                conversationList.add(conversation);
            }
        }

        return conversationList;
    }

    /**
     * Works like the overload above, except that the working Conversation starts as the argument
     * and is not reset between streams. A stream without init_conv reuses the argument, or the
     * object built for the previous stream, and setMessageList overwrites that object's messages,
     * so one instance can appear more than once in the result. If the argument is null, every
     * stream needs an init_conv event.
     */
    public static List<Conversation> getConversationListWithMessageFromJsonObj(Context context, Conversation conversation, JSONObject conversationJsonObj) {
        List<Conversation> conversationList = new ArrayList<>();
        JSONArray streams = conversationJsonObj.optJSONArray("streams");

        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONArray actionEventObjs = streams.optJSONArray(i);
            List<MMessage> messageList = new ArrayList<>();
            if (context != null) {
                for (int j = 0; j < actionEventObjs.length(); j++) {
                    JSONObject eventObj = actionEventObjs.optJSONObject(j);
                    String action = eventObj.optString("action");
                    addMessageInMessageList(context, eventObj, messageList);
                    if ("init_conv".equals(action)) {
                        conversation = jsonToConversation(eventObj.optJSONObject("body"));
                    }
                }
                conversation.setMessageList(messageList);
                conversationList.add(conversation);
            }
        }

        return conversationList;
    }

    /**
     * 添加到messageList中
     *
     * @param context      上下文
     * @param eventObj     事件
     * @param mMessageList 当前对话列表
     */
    private static void addMessageInMessageList(Context context, JSONObject eventObj, List<MMessage> mMessageList) {
        // A missing action reads as the empty string, which matches no case, so the event adds
        // nothing.
        String action = eventObj.optString("action");
        MMessage message = null;
        // Chat events yield a parsed message that is appended after the switch. Rating and
        // invitation events are appended inside their cases and leave message null, so neither is
        // added twice. Other actions add nothing.
        switch (action) {
            case "ticket_reply":
            case "message":
                message = getMessageFromJsonObj(eventObj);
                break;
            case "init_conv":
                // The conversation-start line uses the conv_event_init string. If that string is
                // empty, it falls back to conv_event_end_agent and then to conv_event_end_timeout.
                // It keeps only the event's created_on and uses adapter type 12.
                String convEventContent = context.getResources().getString(R.string.conv_event_init);
                convEventContent = TextUtils.isEmpty(convEventContent) ? context.getResources().getString(R.string.conv_event_end_agent) : convEventContent;
                convEventContent = TextUtils.isEmpty(convEventContent) ? context.getResources().getString(R.string.conv_event_end_timeout) : convEventContent;
                String created_on = eventObj.optString("created_on");
                message = new MMessage();
                message.setCreated_on(created_on);
                message.setContent(convEventContent);
                message.setAdapterType(12);
                break;
            // Rating content and level come from body. Without body, only id, created_on and
            // track_id are set.
            case "client_evaluation":
                MRatingMessage ratingMessage = new MRatingMessage();
                ratingMessage.setId(eventObj.optLong("id"));
                ratingMessage.setCreated_on(eventObj.optString("created_on"));
                ratingMessage.setTrack_id(eventObj.optString("track_id"));
                JSONObject ratingInfo = eventObj.optJSONObject("body");
                if (ratingInfo != null) {
                    ratingMessage.setContent(ratingInfo.optString("content"));
                    ratingMessage.setLevel(ratingInfo.optInt("level"));
                }

                mMessageList.add(ratingMessage);
                break;
            // The invitation carries no content; only id, created_on, track_id and adapter type 13
            // are set.
            case "invite_evaluation":
                MTextMessage inviteMessage = new MTextMessage();
                inviteMessage.setId(eventObj.optLong("id"));
                inviteMessage.setAdapterType(13);
                inviteMessage.setCreated_on(eventObj.optString("created_on"));
                inviteMessage.setTrack_id(eventObj.optString("track_id"));
                mMessageList.add(inviteMessage);
                break;
        }

        if (message != null) {
            mMessageList.add(message);
        }
    }

    /**
     * Parses a chat event into the MMessage subclass chosen by content_type, handing the whole
     * event to GsonUtils for field mapping. Afterwards, media_url is copied into the image, voice
     * or file field, and rich_text gets adapter type 17 or 18. Text, photo, audio and file get an
     * adapter type by sender: 2, 4, 6, 16 for from_type agent, and 1, 3, 5, 15 otherwise. An agent
     * photo event, for example, becomes an MImageMessage whose picUrl is its media_url and whose
     * adapter type is 4.
     */
    public static MMessage getMessageFromJsonObj(JSONObject eventObj) {
        //先获取消息的类型
        String contentType = eventObj.optString("content_type");
        Type type;
        switch (contentType) {
            case "text":
                type = MTextMessage.class;
                break;
            case "photo":
                type = MImageMessage.class;
                break;
            case "audio":
                type = MVoiceMessage.class;
                break;
            case "file":
                type = MFileMessage.class;
                break;
            // Presence of rich_content always means a rich reply. Without it, an extra object
            // holding summary marks rich text, and every other case is a rich reply.
            case "rich_text":
                //没有rich_content且extra中带summary的为富文本，其余为富文本回复
                if (eventObj.has("rich_content")) {
                    type = MRichReplyMessage.class;
                } else if (eventObj.has("extra")) {
                    JSONObject extra = eventObj.optJSONObject("extra");
                    if (extra.has("summary")) {
                        type = MRichTextMessage.class;
                    } else {
                        type = MRichReplyMessage.class;
                    }
                } else {
                    type = MRichReplyMessage.class;
                }
                break;

            // Unknown or missing content types parse as text, and no adapter-type case below
            // matches them, so their adapter type is not set here.
            default:
                type = MTextMessage.class;
        }

        // The second switch uses the same contentType as the first, so each cast matches the class
        // chosen above.
        MMessage message = (MMessage) GsonUtils.fromJson(eventObj.toString(), type);
        switch (contentType) {
            case "text":
                break;
            case "photo":
                ((MImageMessage) message).setPicUrl(eventObj.optString("media_url"));
                break;
            case "audio":
                ((MVoiceMessage) message).setVoiceUrl(eventObj.optString("media_url"));
                break;
            case "file":
                ((MFileMessage) message).setUrl(eventObj.optString("media_url"));
                break;
            case "rich_text":
                // A rich reply takes its content from extra.content, read here without a null
                // check, so rich_content events are expected to carry extra as well.
                if (eventObj.has("rich_content")) {
                    message.setAdapterType(18);
                    message.setContent(eventObj.optJSONObject("extra").optString("content"));
                } else if (eventObj.has("extra")) {
                    JSONObject extra = eventObj.optJSONObject("extra");
                    if (extra.has("summary")) {
                        message.setAdapterType(17);
                    } else {
                        message.setAdapterType(18);
                        message.setContent(eventObj.optJSONObject("extra").optString("content"));
                    }
                } else {
                    // With neither rich_content nor extra, content is set only if an extra object
                    // exists, which cannot hold here, so it stays as Gson parsed it.
                    message.setAdapterType(18);
                    JSONObject extra = eventObj.optJSONObject("extra");
                    if (extra != null) {
                        message.setContent(extra.optString("content"));
                    }
                }

                break;

        }
        // These switches read content_type from the parsed message rather than the local
        // contentType. A switch on a null String throws, so the event must carry content_type.
        // rich_text has no case here, which keeps the 17 or 18 set above.
        if ("agent".equals(message.getFrom_type())) {
            switch (message.getContent_type()) {
                case "text":
                    message.setAdapterType(2);
                    break;
                case "photo":
                    message.setAdapterType(4);
                    break;
                case "audio":
                    message.setAdapterType(6);
                    break;
                case "file":
                    message.setAdapterType(16);
                    break;
            }
        } else {
            switch (message.getContent_type()) {
                case "text":
                    message.setAdapterType(1);
                    break;
                case "photo":
                    message.setAdapterType(3);
                    break;
                case "audio":
                    message.setAdapterType(5);
                    break;
                case "file":
                    message.setAdapterType(15);
                    break;
            }
        }

        return message;
    }

    /**
     * Same flow as getMessageFromJsonObj, but reads from the event's body object, which must be
     * present. There is no rich_text branch, so rich_text parses as MTextMessage with no adapter
     * type set. File messages also pass through MQFileUtils.updateFileState.
     */
    public static MMessage getReplyMessageFromJsonObj(JSONObject eventObj) {
        JSONObject bodyObj = eventObj.optJSONObject("body");
        String contentType = bodyObj.optString("content_type");
        Type type;
        switch (contentType) {
            case "text":
                type = MTextMessage.class;
                break;
            case "photo":
                type = MImageMessage.class;
                break;
            case "audio":
                type = MVoiceMessage.class;
                break;
            case "file":
                type = MFileMessage.class;
                break;
            default:
                type = MTextMessage.class;
        }

        MMessage message = (MMessage) GsonUtils.fromJson(bodyObj.toString(), type);


        switch (contentType) {
            case "text":

                break;
            case "photo":
                ((MImageMessage) message).setPicUrl(bodyObj.optString("media_url"));

                break;
            case "audio":
                ((MVoiceMessage) message).setVoiceUrl(bodyObj.optString("media_url"));
                break;
            case "file":
                MFileMessage fileMessage = (MFileMessage) message;
                fileMessage.setUrl(bodyObj.optString("media_url"));
                // Called after setUrl, so updateFileState receives the message with media_url
                // already in place.
                MQFileUtils.updateFileState(fileMessage);
                break;
        }
        if ("agent".equals(message.getFrom_type())) {
            switch (message.getContent_type()) {
                case "text":
                    message.setAdapterType(2);
                    break;
                case "photo":
                    message.setAdapterType(4);
                    break;
                case "audio":
                    message.setAdapterType(6);
                    break;
                case "file":
                    message.setAdapterType(16);
                    break;
            }
        } else {
            switch (message.getContent_type()) {
                case "text":
                    message.setAdapterType(1);
                    break;
                case "photo":
                    message.setAdapterType(3);
                    break;
                case "audio":
                    message.setAdapterType(5);
                    break;
                case "file":
                    message.setAdapterType(15);
                    break;
            }
        }

        return message;
    }

    /**
     * Gson matches keys to MAgent fields by name, so unknown keys are ignored and absent ones are
     * not set. A new Gson is built per call.
     */
    public static MAgent getAgentFromJsonObj(JSONObject jsonObject) {
        Gson gson = new Gson();
        MAgent agent = gson.fromJson(jsonObject.toString(), MAgent.class);
        return agent;
    }

    /**
     * Returns the captcha_image_url value as stored, or the empty string when json is null or
     * lacks the key.
     */
    public static String getBase64Image(JSONObject json) {

        if (json != null && json.has("captcha_image_url")) {
            return json.optString("captcha_image_url");
        }
        return "";

    }

    /**
     * Same lookup as getBase64Image, for captcha_token.
     */
    public static String getSecurityCodeToken(JSONObject json) {

        if (json != null && json.has("captcha_token")) {
            return json.optString("captcha_token");
        }
        return "";

    }

    /**
     * Serializes the object with MeiqiaEngine.toJsonString, reparses it and reads success with
     * optBoolean, which also accepts the strings true and false. A null object, a missing key or
     * any exception gives false.
     */
    public static boolean getResponseStatus(Object object) {
        boolean success = false;

        if (object != null) {
            String jsonStr = MeiqiaEngine.toJsonString(object);
            JSONObject jsonObject;
            try {

                // A serialized form that is not a JSON object, such as an array, throws here, and
                // the catch leaves success false.
                jsonObject = new JSONObject(jsonStr);
                success = jsonObject.optBoolean("success");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return success;
    }
}
