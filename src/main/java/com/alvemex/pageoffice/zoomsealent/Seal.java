package com.alvemex.pageoffice.zoomsealent;

import java.util.Date;

/**
 * 印章
 * 
 */
public class Seal {

	/**
	 * 印章ID，对应数据库字段ID
	 */
	private Integer id;

	/**
	 * 印章名称，对应数据库字段SealName
	 */
	private String sealName;

	/**
	 * 印章类型，对应数据库字段SealType
	 */
	private String sealType;

	/**
	 * 使用人名称，对应数据库字段SignerName
	 */
	private String signerName;

	/**
	 * 使用人ID，对应数据库字段SignerId
	 */
	private Integer signerId;

	/**
	 * 部门名称，对应数据库字段DeptName
	 */
	private String deptName;

	/**
	 * 印章创建时间，对应数据库字段CreateTime
	 */
	private Date createTime;

	/**
	 * 印章更新时间，对应数据库字段UpdateTime
	 */
	private Date updateTime;

	/**
	 * 印章状态，对应数据库字段Status
	 */
	private String status;

	/**
	 * 备注说明，对应数据库字段Memo
	 */
	private String memo;

	/**
	 * 印章图片，对应数据库字段SealImage
	 */
	private String sealImage;
	
	/**
	 * 印章序列号，对应数据库字段SealSN
	 */
	private String sealSN;	
	
	/**
	 * 是否为私有印章，对应数据库字段IsPrivateSeal
	 */
	private Integer isPrivateSeal;
	
	/**
	 * 获取印章ID
	 * 
	 * @return 相对应的数据库字段ID
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * 设置印章ID
	 * 
	 * @param id
	 *            印章ID
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * 获取印章名称
	 * 
	 * @return 相对应的数据库字段SealName
	 */
	public String getSealName() {
		return sealName;
	}

	/**
	 * 设置印章名称
	 * 
	 * @param sealName
	 *            印章名称
	 */
	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	/**
	 * 获取印章类型
	 * 
	 * @return 相对应的数据库字段SealType
	 */
	public String getSealType() {
		return sealType;
	}

	/**
	 * 设置印章类型
	 * 
	 * @param sealType
	 *            印章类型
	 */
	public void setSealType(String sealType) {
		this.sealType = sealType;
	}

	/**
	 * 获取使用人名称
	 * 
	 * @return 相对应的数据库字段SignerName
	 */
	public String getSignerName() {
		return signerName;
	}

	/**
	 * 设置使用人名称
	 * 
	 * @param signerName
	 *            使用人名称
	 */
	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	/**
	 * 获取使用人ID
	 * 
	 * @return 相对应的数据库字段SignerId
	 */
	public Integer getSignerId() {
		return signerId;
	}

	/**
	 * 设置使用人ID
	 * 
	 * @param signerId
	 *            使用人ID
	 */
	public void setSignerId(Integer signerId) {
		this.signerId = signerId;
	}

	/**
	 * 获取部门名称
	 * 
	 * @return 相对应的数据库字段DeptName
	 */
	public String getDeptName() {
		return deptName;
	}

	/**
	 * 设置部门名称
	 * 
	 * @param deptName
	 *            部门名称
	 */
	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	/**
	 * 获取印章创建时间
	 * 
	 * @return 相对应的数据库字段CreateTime
	 */
	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * 设置印章创建时间
	 * 
	 * @param createTime
	 *            印章创建时间
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * 获取印章更新时间
	 * 
	 * @return 相对应的数据库字段UpdateTime
	 */
	public Date getUpdateTime() {
		return updateTime;
	}

	/**
	 * 设置印章更新时间
	 * 
	 * @param updateTime
	 *            印章更新时间
	 */
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * 获取印章状态
	 * 
	 * @return 相对应的数据库字段Status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * 设置印章状态
	 * 
	 * @param status
	 *            印章状态
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 设置备注说明
	 * 
	 * @param memo
	 *            备注说明
	 */
	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * 获取备注说明
	 * 
	 * @return 相对应的数据库字段Memo
	 */
	public String getMemo() {
		return memo;
	}

	/**
	 * 设置印章图片
	 * 
	 * @param setSealImage
	 *            印章图片
	 */
	public void setSealImage(String setSealImage) {
		this.sealImage = setSealImage;
	}

	/**
	 * 取得印章图片
	 * 
	 * @return 相对应的数据库字段SealImage
	 */
	public String getSealImage() {
		return sealImage;
	}
	
	/**
	 * 取得印章序列号
	 * 
	 * @return 相对应的数据库字段SealSN
	 */
	public String getSealSN() {
		return sealSN;
	}

	/**
	 * 设置印章序列号
	 * 
	 * @param sealSN
	 *            印章序列号
	 */
	public void setSealSN(String sealSN) {
		this.sealSN = sealSN;
	}
	
	/**
	 * 获取是否为私有印章
	 * 
	 * @return 相对应的数据库字段IsPrivateSeal
	 */
	public Integer getIsPrivateSeal() {
		return isPrivateSeal;
	}

	/**
	 * 设置是否为私有印章
	 * 
	 * @param isPrivateSeal
	 *            是否为私有印章
	 */
	public void setIsPrivateSeal(Integer isPrivateSeal) {
		this.isPrivateSeal = isPrivateSeal;
	}
	
}
