package com.alvemex.pageoffice.zoomsealent;

import java.util.Date;

/**
 * 用户
 */
public class User {
	/**
	 * 用户ID，对应数据库字段ID
	 */
	private Integer id = -1;

	/**
	 * 登录名，对应数据库字段LoginName
	 */
	private String loginName = "";

	/**
	 * 姓名，对应数据库字段UserName
	 */
	private String userName = "";

	/**
	 * 登录方式，对应数据库字段LoginMethod
	 */
	private String loginMethod = "userpsw";

	/**
	 * 部门，对应数据库字段DeptName
	 */
	private String deptName = "";

	/**
	 * 记录创建时间，对应数据库字段CreateTime
	 */
	private Date createTime = new Date();

	/**
	 * 记录更新时间，对应数据库字段UpdateTime
	 */
	private Date updateTime = new Date();

	/**
	 * 工号，对应数据库字段EmployNo
	 */
	private String employNo = "";

	/**
	 * 职位，对应数据库字段Duty
	 */
	private String duty = "";

	/**
	 * 性别，对应数据库字段Sex
	 */
	private String sex = "男";

	/**
	 * 电话号码，对应数据库字段PhoneNum
	 */
	private String phoneNum = "";

	/**
	 * 用户状态，对应数据库字段Status
	 */
	private String status = "新建";
	
	/**
	 * 是否可以进行本地签名，对应数据库字段AllowLocalSign
	 */
	private int allowLocalSign = 0;
	
	/**
	 * KeySN，对应数据库字段KeySN
	 */
	private String keySN = null;

	/**
	 * 公钥缩略指纹，对应数据库字段ThumbPrint
	 */
	private String thumbPrint = null;

	/**
	 * 公钥，对应数据库字段PublicKey
	 */
	private String publicKey = null;

	/**
	 * 用户密码，对应数据库字段Password
	 */
	private String password = "111111";	
	
	/**
	 * 印章图片，对应数据库字段Signature
	 */
	private String signature;

	/**
	 * 云签名需要的手机号，对应数据库字段PhoneCode
	 */
	private String phoneCode = null;


	/**
	 * 获取用户ID
	 * 
	 * @return 相对应的数据库字段ID
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * 设置用户ID
	 * 
	 * @param id
	 *            用户ID
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * 取得登录名
	 * 
	 * @return 相对应的数据库字段LoginName
	 */
	public String getLoginName() {
		return loginName;
	}

	/**
	 * 设置登录名
	 * 
	 * @param loginName
	 *            登录名
	 */
	public void setLoginName(String loginName) {
		this.loginName = loginName == null ? null : loginName.trim();
	}

	/**
	 * 取得姓名
	 * 
	 * @return 相对应的数据库字段UserName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * 设置姓名
	 * 
	 * @param userName
	 *            姓名
	 */
	public void setUserName(String userName) {
		this.userName = userName == null ? null : userName.trim();
	}

	/**
	 * 取得登录方式
	 * 
	 * @return 相对应的数据库字段LoginMethod
	 */
	public String getLoginMethod() {
		return loginMethod;
	}

	/**
	 * 设置登录方式
	 * 
	 * @param loginMethod
	 *            登录方式
	 */
	public void setLoginMethod(String loginMethod) {
		this.loginMethod = loginMethod == null ? null : loginMethod.trim();
	}

	/**
	 * 取得部门
	 * 
	 * @return 相对应的数据库字段DeptName
	 */
	public String getDeptName() {
		return deptName;
	}

	/**
	 * 设置部门
	 * 
	 * @param deptName
	 *            部门
	 */
	public void setDeptName(String deptName) {
		this.deptName = deptName == null ? null : deptName.trim();
	}

	/**
	 * 取得记录创建时间
	 * 
	 * @return 相对应的数据库字段CreateTime
	 */
	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * 设置记录创建时间
	 * 
	 * @param createTime
	 *            记录创建时间
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * 取得记录更新时间
	 * 
	 * @return 相对应的数据库字段UpdateTime
	 */
	public Date getUpdateTime() {
		return updateTime;
	}

	/**
	 * 设置记录更新时间
	 * 
	 * @param updateTime
	 *            记录更新时间
	 */
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * 取得工号
	 * 
	 * @return 相对应的数据库字段EmployNo
	 */
	public String getEmployNo() {
		return employNo;
	}

	/**
	 * 设置工号
	 * 
	 * @param employNo
	 *            工号
	 */
	public void setEmployNo(String employNo) {
		this.employNo = employNo == null ? null : employNo.trim();
	}

	/**
	 * 取得职位
	 * 
	 * @return 相对应的数据库字段Duty
	 */
	public String getDuty() {
		return duty;
	}

	/**
	 * 设置职位
	 * 
	 * @param duty
	 *            职位
	 */
	public void setDuty(String duty) {
		this.duty = duty == null ? null : duty.trim();
	}

	/**
	 * 取得性别
	 * 
	 * @return 相对应的数据库字段Sex
	 */
	public String getSex() {
		return sex;
	}

	/**
	 * 设置性别
	 * 
	 * @param sex
	 *            性别
	 */
	public void setSex(String sex) {
		this.sex = sex == null ? null : sex.trim();
	}

	/**
	 * 取得电话号码
	 * 
	 * @return 相对应的数据库字段PhoneNum
	 */
	public String getPhoneNum() {
		return phoneNum;
	}

	/**
	 * 设置电话号码
	 * 
	 * @param phoneNum
	 *            电话号码
	 */
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum == null ? null : phoneNum.trim();
	}

	/**
	 * 取得用户状态
	 * 
	 * @return 相对应的数据库字段Status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * 设置用户状态
	 * 
	 * @param status
	 *            用户状态
	 */
	public void setStatus(String status) {
		this.status = status == null ? null : status.trim();
	}
	
	/**
	 * 取得是否可以进行本地签名
	 * 
	 * @return 相对应的数据库字段AllowLocalSign
	 */
	public int getAllowLocalSign() {
		return allowLocalSign;
	}

	/**
	 * 设置是否可以进行本地签名
	 * 
	 * @param allowLocalSign
	 *            是否可以进行本地签名
	 */
	public void setAllowLocalSign(int allowLocalSign) {
		this.allowLocalSign = allowLocalSign;
	}
	
	/**
	 * 取得KeySN
	 * 
	 * @return 相对应的数据库字段KeySN
	 */
	public String getKeySN() {
		return keySN;
	}

	/**
	 * 设置KeySN
	 * 
	 * @param keySN
	 *            KeySN
	 */
	public void setKeySN(String keySN) {
		this.keySN = keySN == null ? null : keySN.trim();
	}
	
	/**
	 * 取得公钥缩略指纹
	 * 
	 * @return 相对应的数据库字段ThumbPrint
	 */
	public String getThumbPrint() {
		return thumbPrint;
	}

	/**
	 * 设置公钥缩略指纹
	 * 
	 * @param thumbPrint
	 *            公钥缩略指纹
	 */
	public void setThumbPrint(String thumbPrint) {
		this.thumbPrint = thumbPrint == null ? null : thumbPrint.trim();
	}
	
	/**
	 * 取得公钥
	 * 
	 * @return 相对应的数据库字段PublicKey
	 */
	public String getPublicKey() {
		return publicKey;
	}

	/**
	 * 设置公钥
	 * 
	 * @param publicKey
	 *            公钥
	 */
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey == null ? null : publicKey.trim();
	}

	/**
	 * 取得用户密码
	 * 
	 * @return 相对应的数据库字段Password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 设置用户密码
	 * 
	 * @param password
	 *            用户密码
	 */
	public void setPassword(String password) {
		this.password = password == null ? null : password.trim();
	}
	
	/**
	 * 取得云签名所需手机号
	 * 
	 * @return 相对应的数据库字段PhoneCode
	 */
	public String getPhoneCode() {
		return phoneCode;
	}

	/**
	 * 设置云签名所需手机号
	 * 
	 * @param phoneCode
	 *            手机号
	 */
	public void setPhoneCode(String phoneCode) {
		this.phoneCode = phoneCode == null ? null : phoneCode.trim();
	}

	public User() {
		this.signature="";
	}

	/**
	 * 取得印章图片
	 * 
	 * @return 相对应的数据库字段Signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * 设置印章图片
	 * 
	 * @param signature
	 *            印章图片
	 */
	public void setSignature(String signature) {
		this.signature = signature == null ? null : signature.trim();
	}

}
