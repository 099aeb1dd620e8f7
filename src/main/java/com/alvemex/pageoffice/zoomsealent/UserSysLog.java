/*
 * Holds one user operation log entry: when it happened, the operation type and reason, and a copy
 * of a user's fields without the password. The constructor fills defaults: -1 for id, userId and
 * allowLocalSign, and empty strings for text. It also sets '新建用户' and '无。' as type and reason, the
 * same strings UserManager.add passes to UserSysLogManager. Every String setter trims its input
 * and keeps null as null.
 */
package com.alvemex.pageoffice.zoomsealent;

import java.util.Date;

public class UserSysLog {
    /**
     * Boxed, although getId and setId use int. The constructor sets it to -1, and setId takes int,
     * so getId never unboxes a null.
     */
    private Integer id;
    private Date opTime;
    private String opType;
    private String opReason;
    private int userId;
    private String loginName;
    private String userName;
    private String loginMethod;
    private String deptName;
    private Date createTime;
    private Date updateTime;
    private String employNo;
    private String duty;
    private String sex;
    private String phoneNum;
    private String memo;
    private String status;
    /**
     * -1 lies outside the 0 and 1 that UserManager.add accepts, so an unset value stays
     * distinguishable.
     */
    private int allowLocalSign;
    private String keySN;
    private String thumbPrint;
    private String signature;

   public UserSysLog()
   {
       this.id=-1;
       // updateTime has not been assigned yet at this point, so opTime starts as null.
       this.opTime=this.updateTime;
       this.opType="新建用户";
       this.opReason="无。";
       this.userId = -1;
       this.loginName = "";
       this.userName = "";
       this.loginMethod = "";
       this.deptName = "";
       this.createTime = null;
       this.updateTime=null;
       this.employNo = "";
       this.duty = "";
       this.sex = "";
       this.phoneNum = "";
       this.memo = "";
       this.status = "";
       this.allowLocalSign=-1;
       this.keySN= "";
       this.thumbPrint="";
       this.signature="";
   }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getOpType() {
        return opType;
    }

    /**
     * Surrounding whitespace is dropped, so getOpType returns the trimmed value, e.g. " 删除用户 "
     * comes back as "删除用户".
     */
    public void setOpType(String opType) {
        this.opType = opType == null ? null : opType.trim();
    }

    public String getOpReason() {
        return opReason;
    }

    public void setOpReason(String opReason) {
        this.opReason = opReason == null ? null : opReason.trim();
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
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

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * The given Date reference is stored directly, so later changes to that object show through
     * getCreateTime.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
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

    /**
     * No range check here, unlike UserManager.add, which rejects anything but 0 or 1.
     */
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

    public String getSignature() {
        return signature;
    }

    /**
     * Trimmed like the other text fields, so a signature with surrounding whitespace is stored
     * without it.
     */
    public void setSignature(String signature) {
        this.signature = signature == null ? null : signature.trim();
    }
}
