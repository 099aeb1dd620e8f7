/*
 * Carries one Users row between UserManager and its callers as plain fields with getters and
 * setters. Neither password field has a getter, so the stored digest and the plain text are read
 * only by code in this package. id, createTime and updateTime have no setters; UserManager assigns
 * them only when it reads rows, so a User created by a caller keeps ID 0 and null times.
 */
package com.alvemex.pageoffice.zoomseal;

import java.util.Date;

/**
 * 用户（Users 表的一行）。
 */
public class User {

    /**
     * UserManager.update uses this value in its where clause, so updating a User that was never
     * loaded from the database targets ID 0.
     */
    int id;
    /** 数据库中保存的密码摘要 */
    String password = "";
    /** setPassword 设置的明文密码，由 UserManager.add/update 计算摘要 */
    String plainPassword = "";
    /**
     * Copied from the row's timestamps by getModel and getQueryCollection. add and update write
     * those columns themselves and never read these fields.
     */
    Date createTime;
    Date updateTime;
    private String userName = "";
    private int deptID;
    private String deptName = "";
    private int roleID;
    private String roleName = "";
    private String employNo = "";
    private String duty = "";
    private String sex = "";
    private String tel = "";
    private String email = "";
    private String description = "";
    private String ip = "";
    private String certPKCS7 = "";
    private String status = "";

    public int getID() {
        return id;
    }

    /**
     * Stores the text unhashed. An empty value makes add fall back to a default password and makes
     * update write back the stored digest.
     */
    public void setPassword(String password) {
        this.plainPassword = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public int getDeptID() {
        return deptID;
    }

    public void setDeptID(int value) {
        this.deptID = value;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String value) {
        this.deptName = value;
    }

    public int getRoleID() {
        return roleID;
    }

    public void setRoleID(int value) {
        this.roleID = value;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String value) {
        this.roleName = value;
    }

    public String getEmployNo() {
        return employNo;
    }

    public void setEmployNo(String value) {
        this.employNo = value;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String value) {
        this.duty = value;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String value) {
        this.sex = value;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String value) {
        this.tel = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getIP() {
        return ip;
    }

    public void setIP(String value) {
        this.ip = value;
    }

    public String getCertPKCS7() {
        return certPKCS7;
    }

    public void setCertPKCS7(String value) {
        this.certPKCS7 = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }
}
