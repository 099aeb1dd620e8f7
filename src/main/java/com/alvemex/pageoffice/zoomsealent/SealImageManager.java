/*
 * Inserts and deletes rows of the SealImage table. The JDBC driver, URL, user name and password
 * come from servlet context init parameters, which the constructor reads once. add validates the
 * image, stores a DPI-adjusted copy and a thumbnail produced by ImageUtil, and returns the
 * generated key. delete first loads the row through get, then removes it. Each database call opens
 * its own connection, and checked exceptions are rethrown unchecked through sneakyThrow.
 */
package com.alvemex.pageoffice.zoomsealent;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

/**
 * 印章图片类，提供管理印章图片对象相关的方法
 */
public class SealImageManager {

	private HttpServletRequest request;

	private String driverClassName;

	private String url;
	
	private String username;
	
	private String password;
	
	/**
	 * getSession() creates a session when the request has none, so constructing the manager can
	 * start a session.
	 */
	public SealImageManager(HttpServletRequest request){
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
	 * 把印章图片添加到数据库中
	 * @param image 印章图片对象
	 * @return 新增图片的ID，未取得时为-1
	 */
	public int add(SealImage image) {
		// Blank checks trim first, so a whitespace-only name or data string is rejected before any
		// database work.
		if (image.getImageName() == null
				|| image.getImageName().trim().equals(""))
			throw sneakyThrow(new Exception(
					"无法添加新图片，ImageName 不能为空。"));
		if (image.getImageData() == null
				|| image.getImageData().trim().equals(""))
			throw sneakyThrow(new Exception(
					"无法添加新图片，ImageData 不能为空。"));		
		
		// The value stays -1 unless exactly one row is inserted and the driver returns a key.
		int id = -1;
		try {
			Class.forName(this.driverClassName);
			Connection conn = DriverManager.getConnection(this.url,
					this.username, this.password);
			Statement stat = conn.createStatement();
			String sql = "insert into SealImage(`ImageName`, `ImageData`, `ThnImageData`) value(?,?,?)";
			// RETURN_GENERATED_KEYS is required for getGeneratedKeys below to yield the new ID.
			PreparedStatement prep = conn.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
			prep.setString(1, image.getImageName());	
			// Both stored values derive from the original data. If it is not a valid PNG within
			// the size limits, the exception aborts the call before executeUpdate.
			prep.setString(2, ImageUtil.setOriginalImageDPI(image.getImageData()));
			prep.setString(3, ImageUtil.getThumbnailImageBase64(image.getImageData()));
			int affectedRows=prep.executeUpdate();
			if (affectedRows==1){
				ResultSet keyResultSet=prep.getGeneratedKeys();
				if (keyResultSet.next()){
					id=keyResultSet.getInt(1);
				}
			}
			prep.close();
			stat.close();
			conn.close();
			//返回新增图片的ID
			return id;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}		
	}
	
	/** 
	 * 根据图片ID从数据库中删除印章图片
	 * @param  id  需要被删除的印章图片ID
	 * @return 是否删除成功
	 */	 
	public boolean delete(int id) {
		Connection conn = null;
		try {
			Class.forName(this.driverClassName);
			conn = DriverManager.getConnection(this.url,
					this.username, this.password);
			// get uses its own connection and returns null when no row matches, which becomes the
			// "image does not exist" exception.
			UserSealImage imgTemp = this.get(id);
			if (imgTemp == null)
				throw new Exception("无法删除图片，该图片不存在。");
			String sql = "DELETE from SealImage Where ID = " + id;
			PreparedStatement prep = conn.prepareStatement(sql);
			int affectNum=prep.executeUpdate();
			// Returns false when zero rows, or more than one row, were deleted.
			if (affectNum != 1)
				return false;
			prep.close();
			conn.close();
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		} finally {
			// Runs on every path; a repeated close on an already closed JDBC connection has no
			// effect, and close errors are ignored.
			if (conn != null) try { conn.close(); } catch (SQLException e) { }
		}
		return true;
	}

	/**
	 * 根据图片ID从数据库中取出印章图片
	 * @param id 印章图片ID
	 * @return 印章图片，不存在时为null
	 */
	private UserSealImage get(int id) throws Exception {
		UserSealImage img = null;
		Class.forName(this.driverClassName);
		Connection conn = DriverManager.getConnection(this.url,
				this.username, this.password);
		Statement stat = conn.createStatement();
		ResultSet rs = stat.executeQuery("select `ImageName`, `ImageData`, `ThnImageData` from SealImage Where ID = " + id);
		// Only the first matching row is read into the result.
		if (rs.next()) {
			img = new UserSealImage();
			img.setId(id);
			img.setImageName(rs.getString("ImageName"));
			img.setImageData(rs.getString("ImageData"));
			img.setThnImageData(rs.getString("ThnImageData"));
		}
		rs.close();
		stat.close();
		conn.close();
		return img;
	}

	// 不声明受检异常地重新抛出原异常
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
