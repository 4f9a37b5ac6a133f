/*
 * Holds one agent's profile, contact details, privileges and presence as plain fields, with a
 * getter and setter for each. It extends DBFlow's BaseModel, so the same object can be saved and
 * loaded as a table row. The shown code adds no logic of its own, so callers keep any rule about
 * which values are allowed or consistent.
 */
package com.meiqia.client.stroage.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * 客服（坐席）。A row of the `MAgent` table (see MAgent_Adapter) and the agent the server sends.
 * status is "on_duty" or "off_duty"; type is "type_login" for the signed-in agent (isLogin true)
 * or "type_colleague".
 */
public class MAgent extends BaseModel {
    private long id;
    private String avatar;
    private String cellphone;
    private String email;
    /**
     * enterprise_id and group_id are ints, unlike the long id, so they cannot hold values beyond
     * Integer.MAX_VALUE.
     */
    private int enterprise_id;
    private int group_id;
    private String nickname;
    private String privilege;
    private String privilege_range;
    private String public_cellphone;
    private String public_email;
    private String qq;
    private String realname;
    private String signature;
    /**
     * No check is made here; any text can be set, even though the class comment names only two
     * values.
     */
    private String status;
    private String telephone;
    private String weixin;
    /**
     * isLogin and type are set separately, and nothing here keeps them in step.
     */
    private boolean isLogin;
    /**
     * is_online is separate from status, and this class does not keep the two consistent.
     */
    private boolean is_online;
    /**
     * Kept as raw text; nothing here parses it.
     */
    private String deleted_at;
    private String type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getEnterprise_id() {
        return enterprise_id;
    }

    public void setEnterprise_id(int enterprise_id) {
        this.enterprise_id = enterprise_id;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public String getPrivilege_range() {
        return privilege_range;
    }

    public void setPrivilege_range(String privilege_range) {
        this.privilege_range = privilege_range;
    }

    public String getPublic_cellphone() {
        return public_cellphone;
    }

    public void setPublic_cellphone(String public_cellphone) {
        this.public_cellphone = public_cellphone;
    }

    public String getPublic_email() {
        return public_email;
    }

    public void setPublic_email(String public_email) {
        this.public_email = public_email;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    /**
     * Both boolean getters use the get prefix with the field name as written, as getIsLogin and
     * getIs_online, not the usual is prefix.
     */
    public boolean getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean getIs_online() {
        return is_online;
    }

    public void setIs_online(boolean is_online) {
        this.is_online = is_online;
    }

    public String getDeleted_at() {
        return deleted_at;
    }

    public void setDeleted_at(String deleted_at) {
        this.deleted_at = deleted_at;
    }

    public String getType() {
        return type;
    }

    /**
     * Any text is accepted; the signed-in and colleague values named in the class comment are not
     * checked.
     */
    public void setType(String type) {
        this.type = type;
    }
}
