/*
 * Loads rows of the Seals table as Seal objects, using the same servlet context init parameters as
 * SealImageManager for its connection. getQueryCollection appends the caller's condition text
 * directly after a fixed select, so the text must be a valid SQL tail such as a WHERE or ORDER BY
 * clause. Each call opens and closes its own connection.
 */
package com.alvemex.pageoffice.zoomsealent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SealManager {

	private HttpServletRequest request;

	private String driverClassName;

	private String url;
	
	private String username;
	
	private String password;
	
	public SealManager(HttpServletRequest request){
		this.request=request;
		
		//取得印章所在的数据库信息
		this.driverClassName = this.request.getSession().getServletContext()
				.getInitParameter("zmsealdb-driver");
		this.url = this.request.getSession().getServletContext()
				.getInitParameter("zmsealdb-url");
		this.username = this.request.getSession().getServletContext()
				.getInitParameter("zmsealdb-username");
		this.password = this.request.getSession().getServletContext()
				.getInitParameter("zmsealdb-password");
	}
	
	/** 
	 * 根据查询条件从数据库中取出印章对象的集合 
	 * @param condition 查询条件，直接拼接在查询语句之后
	 * @throws ClassNotFoundException SQLException
	 * @return 印章集合
	 */
	public List getQueryCollection(String condition) throws
	ClassNotFoundException, SQLException {
	// A raw list whose elements are all Seal objects.
	List slist = new ArrayList();
	Class.forName(this.driverClassName);
	Connection conn = DriverManager.getConnection(this.url, this.username,
			this.password);
	// 创建语句
	Statement stat = conn.createStatement();
	// A null condition becomes empty, which selects every row.
	if (condition == null) {
		condition = "";
	}
	String sql = "select `ID`, `SealName`, `SealType`, `DeptName`, `SignerId`, `SignerName`, `CreateTime`, `UpdateTime`, `Status`, `Memo`, `SealImage`, `SealSN`, `IsPrivateSeal` from Seals " + condition;
	ResultSet rs = stat.executeQuery(sql);
	while (rs.next()) {
		Seal s = new Seal();
		s.setId(rs.getInt("ID"));
		s.setSealName(rs.getString("SealName"));
		s.setSealType(rs.getString("SealType"));
		s.setDeptName(rs.getString("DeptName"));
		// getInt returns 0 for SQL NULL, so a missing SignerId or IsPrivateSeal becomes 0 rather
		// than null.
		s.setSignerId(rs.getInt("SignerId"));
		s.setSignerName(rs.getString("SignerName"));
		// clone gives each Seal its own Timestamp instance, stored through the Date type, instead
		// of the object returned by the driver.
		s.setCreateTime((Date) rs.getTimestamp("CreateTime")
				.clone());
		s.setUpdateTime((Date) rs.getTimestamp("UpdateTime")
				.clone());
		s.setStatus(rs.getString("Status"));
		s.setMemo(rs.getString("Memo"));
		s.setSealImage(rs.getString("SealImage"));
		s.setSealSN(rs.getString("SealSN"));		
		s.setIsPrivateSeal(rs.getInt("IsPrivateSeal"));
		slist.add(s);
	}

	// 关闭连接等
	rs.close();
	stat.close();
	conn.close();

	// 返回印章集合
	return slist;
	}
}
