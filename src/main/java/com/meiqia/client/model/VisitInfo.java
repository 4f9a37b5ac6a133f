/*
 * Holds one visitor's profile as received: identity, location, first and latest visit pages, user
 * agent and device details, visit counts, a status code and free-form attributes. Every field goes
 * through plain accessors that store values as given, with no parsing, trimming or checks. The
 * status field takes the TYPE_* codes at the end of the class, and attrs is keyed by the names in
 * Info. The class is Serializable, so all fields, including the HashMap of strings, take part in
 * Java serialization.
 */
package com.meiqia.client.model;

import java.io.Serializable;
import java.util.HashMap;

public class VisitInfo implements Serializable {
    /**
     * Fixed so that serialized instances still match this class after compatible field changes.
     * Altering it makes earlier serialized data fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = -7272458875342052638L;

    /**
     * id and visitor_id are separate strings; nothing in this class fills one from the other.
     */
    private String id;
    // 游客的ID
    private String visitor_id;
    /**
     * Separate from the Info.NAME entry that attrs may hold; setting one leaves the other
     * unchanged.
     */
    private String name;
    private String avatar;

    // 游客的IP
    private String ip;
    // 国家
    private String country;
    // 省份
    private String province;
    // 城市
    private String city;
    // 运营商
    private String isp;

    // 首次访问客户的访问来源
    private String first_visit_page_source;
    // 首次访问客户的访问域名
    private String first_visit_page_domain;
    // 首次访问客户的访问网址
    private String first_visit_page_url;
    // 首次访问客户的页面的标题
    private String first_visit_page_title;
    // 首次访问客户的页面来源URL
    private String first_visit_page_source_url;
    // 首次访问客户的页面来源关键字
    private String first_visit_page_source_keyword;
    // 首次会话访问客户的访问来源
    private String first_visit_page_source_by_session;
    // 首次会话访问客户的页面标题
    private String first_visit_page_title_by_session;
    // 首次会话访问客户的页面网址
    private String first_visit_page_url_by_session;
    // 首次会话访问客户的页面来源关键字
    private String first_visit_page_source_keyword_by_session;

    // 最近一次访问客户的访问来源
    private String last_visit_page_source;
    // 最近一次访问客户的访问域名
    private String last_visit_page_domain;
    // 最近一次访问客户的访问网址
    private String last_visit_page_url;
    // 最近一次访问客户的页面的标题
    private String last_visit_page_title;
    // 最近一次访问客户的页面来源URL
    private String last_visit_page_source_url;
    // 最近一次访问客户的页面来源关键字
    private String last_visit_page_source_keyword;
    // 最近一次会话访问客户的页面标题
    private String last_visit_page_title_by_session;
    // 最近一次会话访问客户的页面网址
    private String last_visit_page_url_by_session;

    // 来源网址
    private String source_url;
    // 访问的UA字符串
    private String ua_string;
    // 浏览器类型(网址来源平台)
    private String platform;
    // 操作系统分类
    private String os_category;
    // 操作系统家族
    private String os_family;
    // 操作系统版本
    private String os_version;
    // 操作系统版本号码
    private String os_version_string;
    // 浏览器家族
    private String browser_family;
    // 浏览器版本
    private String browser_version;
    // 浏览器版本号码
    private String browser_version_string;
    // 设备家族信息
    private String device_family;
    // 移动应用名称
    private String app_name;
    // 移动应用版本
    private String app_version;
    // 移动设备品牌
    private String device_brand;
    // 移动设备型号
    private String device_model;
    // sdk 版本
    private String sdk_version;

    // 访问次数
    private int visit_cnt;
    // 访问页面次数
    private int visit_page_cnt;
    /**
     * Kept as an int, so it holds only values within the 32-bit signed range.
     */
    private int enterprise_id;
    // 游客状态，取值见 TYPE_* 常量
    private int status;
    /**
     * status_agent_id and status_on are plain strings with no format enforced here, and status_on
     * is not parsed as a date.
     */
    private String status_agent_id;
    private String status_on;
    /**
     * created_on and update_on are kept as strings exactly as set, so ordering or comparing them
     * needs parsing by the caller.
     */
    private String created_on;
    private String update_on;
    private String track_id;

    /**
     * Stays 0 until set, as do the visit counters above.
     */
    private int residence_time_sec;
    /**
     * last_visit_id is a string independent of the last_visit_page_* fields; setting it changes
     * none of them.
     */
    private String last_visit_id;

    // 自定义游客信息
    private HashMap<String, String> attrs = new HashMap<>();

    // 游客信息的键名
    public static class Info {
        // 电子邮件地址
        public final static String EMAIL = "email";
        // 电话
        public final static String TEL = "tel";
        // 姓名
        public final static String NAME = "name";
        // 微信
        public final static String WEIXIN = "weixin";
        // 新浪微博
        public final static String WEIBO = "weibo";
        // QQ
        public final static String QQ = "qq";
        // 留言
        public final static String COMMENT = "comment";
        // 地址
        public final static String ADDRESS = "address";
        // 性别
        public final static String GENDER = "gender";
        // 年龄
        public final static String AGE = "age";
    }

    /**
     * Stores the avatar string as given; null is accepted and returned as is by getAvatar.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * browser_family, browser_version and browser_version_string are three separate values. None
     * is derived from ua_string or from the others.
     */
    public void setBrowser_family(String browser_family) {
        this.browser_family = browser_family;
    }

    public String getBrowser_family() {
        return browser_family;
    }

    public void setBrowser_version(String browser_version) {
        this.browser_version = browser_version;
    }

    public String getBrowser_version() {
        return browser_version;
    }

    public void setBrowser_version_string(String browser_version_string) {
        this.browser_version_string = browser_version_string;
    }

    public String getBrowser_version_string() {
        return browser_version_string;
    }

    /**
     * Location fields such as country, province, city and isp are kept independently; setting one
     * never clears the others.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Setting created_on does not touch update_on or status_on.
     */
    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public String getCreated_on() {
        return created_on;
    }

    public void setDevice_family(String device_family) {
        this.device_family = device_family;
    }

    public String getDevice_family() {
        return device_family;
    }

    /**
     * Takes an int, so a wider id must be narrowed by the caller before this call.
     */
    public void setEnterprise_id(int enterprise_id) {
        this.enterprise_id = enterprise_id;
    }

    public int getEnterprise_id() {
        return enterprise_id;
    }

    /**
     * The first_visit_page_* setters and the first_visit_page_*_by_session setters write different
     * fields, so per-visitor and per-session first-page data can differ.
     */
    public void setFirst_visit_page_domain(String first_visit_page_domain) {
        this.first_visit_page_domain = first_visit_page_domain;
    }

    public String getFirst_visit_page_domain() {
        return first_visit_page_domain;
    }

    public void setFirst_visit_page_source(String first_visit_page_source) {
        this.first_visit_page_source = first_visit_page_source;
    }

    public String getFirst_visit_page_source() {
        return first_visit_page_source;
    }

    public void setFirst_visit_page_source_keyword(String first_visit_page_source_keyword) {
        this.first_visit_page_source_keyword = first_visit_page_source_keyword;
    }

    public String getFirst_visit_page_source_keyword() {
        return first_visit_page_source_keyword;
    }

    public void setFirst_visit_page_source_url(String first_visit_page_source_url) {
        this.first_visit_page_source_url = first_visit_page_source_url;
    }

    public String getFirst_visit_page_source_url() {
        return first_visit_page_source_url;
    }

    public void setFirst_visit_page_title(String first_visit_page_title) {
        this.first_visit_page_title = first_visit_page_title;
    }

    public String getFirst_visit_page_title() {
        return first_visit_page_title;
    }

    public void setFirst_visit_page_url(String first_visit_page_url) {
        this.first_visit_page_url = first_visit_page_url;
    }

    public String getFirst_visit_page_url() {
        return first_visit_page_url;
    }

    /**
     * id is a String here, unlike the numeric ids in TicketTimeLine, so callers compare it with
     * equals rather than ==.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The IP is stored as text, with no check of its form.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getIsp() {
        return isp;
    }

    public void setLast_visit_id(String last_visit_id) {
        this.last_visit_id = last_visit_id;
    }

    public String getLast_visit_id() {
        return last_visit_id;
    }

    /**
     * The last_visit_page_* setters update only the per-visit record; the two last_*_by_session
     * fields keep their own values.
     */
    public void setLast_visit_page_domain(String last_visit_page_domain) {
        this.last_visit_page_domain = last_visit_page_domain;
    }

    public String getLast_visit_page_domain() {
        return last_visit_page_domain;
    }

    public void setLast_visit_page_source(String last_visit_page_source) {
        this.last_visit_page_source = last_visit_page_source;
    }

    public String getLast_visit_page_source() {
        return last_visit_page_source;
    }

    public void setLast_visit_page_source_keyword(String last_visit_page_source_keyword) {
        this.last_visit_page_source_keyword = last_visit_page_source_keyword;
    }

    public String getLast_visit_page_source_keyword() {
        return last_visit_page_source_keyword;
    }

    public void setLast_visit_page_source_url(String last_visit_page_source_url) {
        this.last_visit_page_source_url = last_visit_page_source_url;
    }

    public String getLast_visit_page_source_url() {
        return last_visit_page_source_url;
    }

    public void setLast_visit_page_title(String last_visit_page_title) {
        this.last_visit_page_title = last_visit_page_title;
    }

    public String getLast_visit_page_title() {
        return last_visit_page_title;
    }

    public void setLast_visit_page_url(String last_visit_page_url) {
        this.last_visit_page_url = last_visit_page_url;
    }

    public String getLast_visit_page_url() {
        return last_visit_page_url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The operating-system fields hold separate values. For example, os_version and
     * os_version_string can both be set, and neither is computed from the other here.
     */
    public void setOs_category(String os_category) {
        this.os_category = os_category;
    }

    public String getOs_category() {
        return os_category;
    }

    public void setOs_family(String os_family) {
        this.os_family = os_family;
    }

    public String getOs_family() {
        return os_family;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version_string(String os_version_string) {
        this.os_version_string = os_version_string;
    }

    public String getOs_version_string() {
        return os_version_string;
    }

    /**
     * platform is a free string; this class has no list of allowed values.
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvince() {
        return province;
    }

    /**
     * Seconds as an int; no check rejects negative values.
     */
    public void setResidence_time_sec(int residence_time_sec) {
        this.residence_time_sec = residence_time_sec;
    }

    public int getResidence_time_sec() {
        return residence_time_sec;
    }

    /**
     * Accepts any int. The TYPE_* codes are 0, 2, 3, 4 and 5, with none for 1, and the default 0
     * reads as TYPE_VISITIN.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Kept as a String, unlike the numeric agent_id in TicketTimeLine.
     */
    public void setStatus_agent_id(String status_agent_id) {
        this.status_agent_id = status_agent_id;
    }

    public String getStatus_agent_id() {
        return status_agent_id;
    }

    public void setStatus_on(String status_on) {
        this.status_on = status_on;
    }

    public String getStatus_on() {
        return status_on;
    }

    /**
     * track_id is stored as given, with no link to id or visitor_id inside this class.
     */
    public void setTrack_id(String track_id) {
        this.track_id = track_id;
    }

    public String getTrack_id() {
        return track_id;
    }

    /**
     * The raw user-agent text; setting it does not refresh the browser or OS fields.
     */
    public void setUa_string(String ua_string) {
        this.ua_string = ua_string;
    }

    public String getUa_string() {
        return ua_string;
    }

    /**
     * Counts are ints starting at 0. Setters overwrite rather than add, so incrementing means
     * passing getVisit_cnt() + 1 back in.
     */
    public void setVisit_cnt(int visit_cnt) {
        this.visit_cnt = visit_cnt;
    }

    public int getVisit_cnt() {
        return visit_cnt;
    }

    public void setVisit_page_cnt(int visit_page_cnt) {
        this.visit_page_cnt = visit_page_cnt;
    }

    public int getVisit_page_cnt() {
        return visit_page_cnt;
    }

    public void setVisitor_id(String visitor_id) {
        this.visitor_id = visitor_id;
    }

    public String getVisitor_id() {
        return visitor_id;
    }

    /**
     * Returns the map itself, not a copy, so a put on the result changes this visitor's attributes
     * directly.
     */
    public HashMap<String, String> getAttrs() {
        return attrs;
    }

    /**
     * Replaces the whole map reference. Passing null drops the empty map created with the object;
     * getAttrs then returns null, and callers must check before calling put.
     */
    public void setAttrs(HashMap<String, String> attrs) {
        this.attrs = attrs;
    }

    public String getSource_url() {
        return source_url;
    }

    public void setSource_url(String source_url) {
        this.source_url = source_url;
    }

    /**
     * Returns null until set; the per-visit first_visit_page_url is not used as a fallback.
     */
    public String getFirst_visit_page_url_by_session() {
        return first_visit_page_url_by_session;
    }

    public void setFirst_visit_page_url_by_session(String first_visit_page_url_by_session) {
        this.first_visit_page_url_by_session = first_visit_page_url_by_session;
    }

    public String getFirst_visit_page_title_by_session() {
        return first_visit_page_title_by_session;
    }

    /**
     * Whatever is passed here becomes the per-session first-page title; this class has no
     * session-scoped domain field.
     */
    public void setFirst_visit_page_title_by_session(String first_visit_page_domain_by_session) {
        this.first_visit_page_title_by_session = first_visit_page_domain_by_session;
    }

    public String getFirst_visit_page_source_by_session() {
        return first_visit_page_source_by_session;
    }

    public void setFirst_visit_page_source_by_session(String first_visit_page_source_by_session) {
        this.first_visit_page_source_by_session = first_visit_page_source_by_session;
    }

    public String getFirst_visit_page_source_keyword_by_session() {
        return first_visit_page_source_keyword_by_session;
    }

    public void setFirst_visit_page_source_keyword_by_session(String first_visit_page_source_keyword_by_session) {
        this.first_visit_page_source_keyword_by_session = first_visit_page_source_keyword_by_session;
    }

    /**
     * The app fields and device_brand and device_model sit apart from device_family; each setter
     * writes only its own field.
     */
    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    /**
     * Brand and model are stored as given, each in its own field, so a display label that combines
     * them must be built from both.
     */
    public String getDevice_brand() {
        return device_brand;
    }

    public void setDevice_brand(String device_brand) {
        this.device_brand = device_brand;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    /**
     * sdk_version is text, so comparisons are by string order rather than numeric order; for
     * example "10" sorts before "9".
     */
    public String getSdk_version() {
        return sdk_version;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

	/**
	 * Only title and URL have session-scoped last-visit fields; this class has no session-scoped
	 * last-visit source, domain or keyword.
	 */
	public String getLast_visit_page_title_by_session() {
		return last_visit_page_title_by_session;
	}

	public void setLast_visit_page_title_by_session(String last_visit_page_title_by_session) {
		this.last_visit_page_title_by_session = last_visit_page_title_by_session;
	}

	public String getLast_visit_page_url_by_session() {
		return last_visit_page_url_by_session;
	}

	public void setLast_visit_page_url_by_session(String last_visit_page_url_by_session) {
		this.last_visit_page_url_by_session = last_visit_page_url_by_session;
	}

	public String getUpdate_on() {
		return update_on;
	}

	/**
	 * Sets update_on only; created_on is unchanged.
	 */
	public void setUpdate_on(String update_on) {
		this.update_on = update_on;
	}

	/**
	 * Codes for the status field. The values are not contiguous: 1 has no constant, so code
	 * reading status should match each constant rather than assume a continuous range.
	 */
	public static final int TYPE_VISITIN = 0;// 正在浏览
	public static final int TYPE_INVITING = 2;// 排队中
	public static final int TYPE_REJECT_INVITE = 3;// 用户拒绝了邀请
	public static final int TYPE_CHATTING = 4;// 客户聊天中
	public static final int TYPE_END_CONVERSE = 5;// 接待结束
}
