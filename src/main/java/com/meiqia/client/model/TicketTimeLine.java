/*
 * Models one entry in a ticket's timeline. It holds the server record fields, such as id,
 * ticket_id, action, agent_id and content, plus client-side fields for local media and send
 * progress. The action string and the int item_type are independent, and nothing here converts one
 * into the other, so whoever fills the object must set both. content is a plain Object whose shape
 * changes with action, so callers check its runtime type before casting.
 */
package com.meiqia.client.model;

public class TicketTimeLine {

	/**
	 * Possible values of the action field, as listed in the field notes below; compare with
	 * equals, since action is a String that may be null.
	 */
	public static final String ACTION_UPDATE_CATEGORY = "update_category";
	public static final String ACTION_REPLY = "ticket_reply";
	public static final String ACTION_UPDATE = "update_ticket";
	public static final String ACTION_REOPEN = "reopen_ticket";
	public static final String ACTION_CREATE = "create_ticket";

	/**
	 * Codes for item_type. They run from 1 to 9, so a new object, whose item_type is 0, matches
	 * none of them until setItem_type is called.
	 */
	public static final int ITEM_TYPE_UPDATE = 1;
	public static final int ITEM_TYPE_REPLY_TEXT = 2;
	public static final int ITEM_TYPE_REPLY_IMAGE = 3;
	public static final int ITEM_TYPE_REPLY_VOICE = 4;
	public static final int ITEM_TYPE_CATEGORY = 5;
	public static final int ITEM_TYPE_REOPEN = 6;
	public static final int ITEM_TYPE_CREATE = 7;
	public static final int ITEM_TYPE_NOT_EXIST = 8;
	public static final int ITEM_TYPE_REPLY_RICH_REPLY = 9;

	/**
	 * Codes for send_status. SUCCESS is 0, the same as the field's default, so an item counts as
	 * sent unless a caller sets another code.
	 */
	public static final int SEND_STATUS_SEDNING = 1;
	public static final int SEND_STATUS_FAILDED = 2;
	public static final int SEND_STATUS_SUCCESS = 0;

	/**
	 * {
	 * "id": number,
	 * "ticket_id": number, // 工单id
	 * "enterprise_id": number,
	 * "action": string, // 动作，create_ticket:创建工单，ticket_reply:回复事件，update_ticket:更新工单，reopen_ticket:重新打开工单，update_category:更新工单分类
	 * "agent_id": number, // 访客对话机器人agent_id为0，用户为节点agent_id，不存在或别的为-1
	 * "source": string, // 工单来源，browser:浏览器，mobile:移动端，api:api接口
	 * "created_at": date,
	 * "updated_at": date
	 * "content": object // 不同action，content中content的value不同
	 * create_ticket表示工单内容内容包括name,phone,email,content, attrs,category_id,category,product,product_id,quality,,quality_id,
	 * update_ticket 表示任务属性变化
	 * "update_category 表示更新类型 ，属性类型 column，旧值 old_value，新值new_value",
	 * "ticket_reply 表示回复信息，回复类型 type（text、image、voice、rich_text），content回复内容。"
	 * }
	 */
	private long id;
	private int item_type;
	private long ticket_id;
	private long enterprise_id;
	private String action;
	/**
	 * Starts at -1, the value the notes above give when no agent applies. An object never filled
	 * from a record therefore does not read as the robot, whose agent_id is 0.
	 */
	private long agent_id = -1;
	private String source;
	private String updated_at;
	private String created_at;
	/**
	 * Kept as Object because its value differs by action; for example, update_category carries the
	 * column with its old and new values.
	 */
	private Object content;
	private String type;
	private String content_type;

	/**
	 * local_path, media_url and duration are not among the record fields listed above; together
	 * with send_status they hold details kept on the client.
	 */
	private String local_path;
	private String media_url;
	private int duration;
	private int send_status = 0;

	// 标识谁的回复
	private String visitName;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public long getAgent_id() {
		return agent_id;
	}

	public void setAgent_id(long agent_id) {
		this.agent_id = agent_id;
	}

	public String getContent_type() {
		return content_type;
	}

	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public long getEnterprise_id() {
		return enterprise_id;
	}

	public void setEnterprise_id(long enterprise_id) {
		this.enterprise_id = enterprise_id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getTicket_id() {
		return ticket_id;
	}

	public void setTicket_id(long ticket_id) {
		this.ticket_id = ticket_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}


	public int getItem_type() {
		return item_type;
	}

	public void setItem_type(int item_type) {
		this.item_type = item_type;
	}

	public String getLocal_path() {
		return local_path;
	}

	public void setLocal_path(String local_path) {
		this.local_path = local_path;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getSend_status() {
		return send_status;
	}

	public void setSend_status(int send_status) {
		this.send_status = send_status;
	}

	public String getMedia_url() {
		return media_url;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}

	public String getVisitName() {
		return visitName;
	}

	public void setVisitName(String visitName) {
		this.visitName = visitName;
	}
}
