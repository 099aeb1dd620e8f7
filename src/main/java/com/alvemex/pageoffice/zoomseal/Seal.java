/*
 * Holds one seal record as plain fields with getters and setters; SealManager fills instances when
 * it reads rows and reads them back when it inserts. The id field is package-private and has no
 * setter, so only code in this package assigns it, and a Seal that a caller builds reports ID 0
 * until it is read back from the database.
 */
package com.alvemex.pageoffice.zoomseal;

/**
 * 印章（Seals 表的一行）。
 */
public class Seal {

    /**
     * Assigned directly by SealManager.getQueryCollection from the ID column. It stays 0 on an
     * instance the caller creates, and add never reads it.
     */
    int id;
    private String sealName = "";
    private String sealType = "";
    private int signerID;
    private String signerName = "";
    private int deptID;
    private String deptName = "";
    private String status = "";
    private String authType = "";
    private String certSerialNum = "";
    /**
     * Raw image bytes, null until set. add binds them with setBytes and getQueryCollection fills
     * them with getBytes, so every queried seal carries its full image.
     */
    private byte[] sealImage;
    private String sealImageType = "";

    public int getID() {
        return id;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String value) {
        this.sealName = value;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String value) {
        this.sealType = value;
    }

    public int getSignerID() {
        return signerID;
    }

    public void setSignerID(int value) {
        this.signerID = value;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String value) {
        this.signerName = value;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String value) {
        this.authType = value;
    }

    public String getCertSerialNum() {
        return certSerialNum;
    }

    public void setCertSerialNum(String value) {
        this.certSerialNum = value;
    }

    public byte[] getSealImage() {
        return sealImage;
    }

    public void setSealImage(byte[] value) {
        this.sealImage = value;
    }

    public String getSealImageType() {
        return sealImageType;
    }

    public void setSealImageType(String value) {
        this.sealImageType = value;
    }
}
