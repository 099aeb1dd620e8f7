/*
 * Holds one user's account and signing attributes as mutable fields with defaults, exposed through
 * getters and setters that carry no other logic. Every String setter trims its argument and stores
 * null unchanged. The int and Date setters store the value exactly as given.
 */
package com.alvemex.pageoffice.zoomsealent;

import java.util.Date;

public class User {
    /**
     * -1 marks an id that has not been set; the accessors box and unbox it as Integer.
     */
    private int id = -1;
    private String loginName = "";
    private String userName = "";
    /**
     * This field and sex, status and password have non-empty defaults that last until a setter
     * replaces them; most other strings start as "".
     */
    private String loginMethod = "userpsw";
    private String deptName = "";
    /**
     * Both timestamps default to the moment this User object is constructed.
     */
    private java.util.Date createTime = new Date();
    private java.util.Date updateTime = new Date();
    private String employNo = "";
    private String duty = "";
    private String sex = "男"; 
    private String phoneNum = "";
    private String memo = "";
    private String status = "新建";
    /**
     * Stored as a plain int; the setter accepts any value without a range check.
     */
    private int allowLocalSign = 0;
    /**
     * keySN, thumbPrint and publicKey start as null, not "", so callers reading these three must
     * handle null.
     */
    private String keySN = null;
    private String thumbPrint = null;
    private String publicKey = null;
    private String password = "111111";
    private String signature = "";

    public Integer getId() {
        return id;
    }

    /**
     * Passing null here throws NullPointerException when it is unboxed into the primitive int
     * field.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        // Trimming stores " abc " as "abc", and a whitespace-only value becomes "".
        this.loginName = loginName == null ? null : loginName.trim();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName == null ? null : userName.trim();
    }

    public String getLoginMethod() {
        return loginMethod;
    }

    public void setLoginMethod(String loginMethod) {
        this.loginMethod = loginMethod == null ? null : loginMethod.trim();
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName == null ? null : deptName.trim();
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        // Keeps the caller's Date reference, so later changes to that Date object are visible
        // through getCreateTime.
        this.createTime = createTime;
    }

    public java.util.Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(java.util.Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getEmployNo() {
        return employNo;
    }

    public void setEmployNo(String employNo) {
        this.employNo = employNo == null ? null : employNo.trim();
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty == null ? null : duty.trim();
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex == null ? null : sex.trim();
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum == null ? null : phoneNum.trim();
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo == null ? null : memo.trim();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status == null ? null : status.trim();
    }

    public int getAllowLocalSign() {
        return allowLocalSign;
    }

    public void setAllowLocalSign(int allowLocalSign) {
        this.allowLocalSign = allowLocalSign;
    }

    public String getKeySN() {
        return keySN;
    }

    public void setKeySN(String keySN) {
        this.keySN = keySN == null ? null : keySN.trim();
    }

    public String getThumbPrint() {
        return thumbPrint;
    }

    public void setThumbPrint(String thumbPrint) {
        this.thumbPrint = thumbPrint == null ? null : thumbPrint.trim();
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey == null ? null : publicKey.trim();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Surrounding spaces are trimmed from passwords too, so " 111111 " is stored as "111111".
        this.password = password == null ? null : password.trim();
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature == null ? null : signature.trim();
    }
}
