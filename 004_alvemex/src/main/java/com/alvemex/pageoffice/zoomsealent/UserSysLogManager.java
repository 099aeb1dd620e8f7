/*
 * Writes signed audit rows for user operations into the UserSysLog table, using database settings
 * taken from servlet context init parameters when the manager is built. The add method inserts a
 * row from a User and reads it back through get. It then concatenates the stored fields, signs
 * that text with CertSigner using the caller's key, and writes the signature into the same row
 * over a second connection. Checked failures come out of add unchecked through sneakyThrow.
 */
package com.alvemex.pageoffice.zoomsealent;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class UserSysLogManager {
	/**
	 * Used only by the constructor, to reach the servlet context.
	 */
	private HttpServletRequest request;
	
	/**
	 * Driver class name, loaded with Class.forName before every connection; the constructor
	 * replaces these empty defaults, and getInitParameter gives null for any parameter that is not
	 * configured.
	 */
	private String dbDriver = "";
	//数据库链接地址
	private String dbUrl = "";
	//数据库用户名
	private String dbUsername = "";
	//数据库密码
	private String dbPassword = "";
	
	/**
	 * Every query opens its own connection from these four settings; nothing is pooled or kept
	 * open between calls.
	 */
	public UserSysLogManager(HttpServletRequest req){
		this.request = req;
		this.dbDriver = this.request.getSession().getServletContext().getInitParameter("zmsealdb-driver");
		this.dbUrl = this.request.getSession().getServletContext().getInitParameter("zmsealdb-url");
		this.dbUsername = this.request.getSession().getServletContext().getInitParameter("zmsealdb-username");
		this.dbPassword = this.request.getSession().getServletContext().getInitParameter("zmsealdb-password");
	}
	
	/**
	 * Returns the generated ID, or -1 when the insert does not report exactly one row or returns
	 * no key; throws if the row cannot be read back or signed.
	 */
	public int add(com.alvemex.pageoffice.zoomsealent.User user, String opReason, String opType, String signKey){
		int id = -1;
		Connection conn = null;
		try {
			Class.forName(dbDriver);
			conn = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);		
			Statement stmt = conn.createStatement();
			PreparedStatement preStmt = conn.prepareStatement("insert into UserSysLog(OpTime, OpType, OpReason, UserId, LoginName, UserName, LoginMethod, DeptName, CreateTime, UpdateTime, EmployNo, Duty, Sex, PhoneNum, Memo, Status, KeySN, ThumbPrint, AllowLocalSign, Signature) value(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			// For the one fixed op type (compared ignoring case) OpTime copies the user's
			// UpdateTime; every other type uses the current time.
			if("\u65b0\u5efa\u7528\u6237".equalsIgnoreCase(opType)){
				preStmt.setTimestamp(1, new Timestamp(user.getUpdateTime().getTime()));
			}else{
				Date date = new Date();
				Calendar cal = Calendar.getInstance();
		        cal.setTime(date);
		        // Cuts the time to whole seconds, the same precision the signing text formats it
		        // at, so 10:15:30.742 is stored as 10:15:30.000.
		        cal.set(Calendar.MILLISECOND, 0);
		        date = cal.getTime();
		        preStmt.setTimestamp(1, new Timestamp(date.getTime()));
			}
			preStmt.setString(2, opType);
			preStmt.setString(3, opReason);
			preStmt.setInt(4, user.getId());
			preStmt.setString(5, user.getLoginName());
			preStmt.setString(6, user.getUserName());
			preStmt.setString(7, user.getLoginMethod());
			preStmt.setString(8, user.getDeptName());
			// CreateTime and UpdateTime must be non-null here; a null throws, and the catch below
			// rethrows it.
			preStmt.setTimestamp(9, new Timestamp(user.getCreateTime().getTime()));
			preStmt.setTimestamp(10, new Timestamp(user.getUpdateTime().getTime()));
			preStmt.setString(11, user.getEmployNo());
			preStmt.setString(12, user.getDuty());
			preStmt.setString(13, user.getSex());
			preStmt.setString(14, user.getPhoneNum());
			preStmt.setString(15, user.getMemo());
			preStmt.setString(16, user.getStatus());
			preStmt.setString(17, user.getKeySN());
			preStmt.setString(18, user.getThumbPrint());
			preStmt.setInt(19, user.getAllowLocalSign());
			preStmt.setString(20, user.getSignature());
			int updateNum = preStmt.executeUpdate();
			if(updateNum == 1){
				ResultSet rs = preStmt.getGeneratedKeys();
				if (rs.next()) {
					id = rs.getInt(1);
					
					UserSysLog log = new UserSysLog();
					// Re-reads the row so the signature covers the values as the database stored
					// them, not the in-memory User.
					log = get(id);
					//签名，并保存到数据库中
					boolean isSucc = false;
					if(log!=null){
						CertSigner signer = new CertSigner(signKey);
						// Fields are joined with no separators in a fixed order that leaves out
						// Memo and Signature; a null string is appended as the text "null", and
						// any change to order or fields changes the signed text.
						StringBuilder builder = new StringBuilder();
						builder.append(log.getId());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						builder.append(sdf.format(log.getOpTime()));
						builder.append(log.getOpType());
						builder.append(log.getOpReason());
						builder.append(log.getUserId());
						builder.append(log.getLoginName());
						builder.append(log.getUserName());
						builder.append(log.getLoginMethod());
						builder.append(log.getDeptName());
						builder.append(sdf.format(log.getCreateTime()));
						builder.append(sdf.format(log.getUpdateTime()));
						builder.append(log.getEmployNo());
						builder.append(log.getDuty());
						builder.append(log.getSex());
						builder.append(log.getPhoneNum());
						builder.append(log.getStatus());
						builder.append(log.getAllowLocalSign());
						builder.append(log.getKeySN());
						builder.append(log.getThumbPrint());
						String signature = signer.sign(builder.toString());
						
						//保存签名数据到数据库中
						Class.forName(dbDriver);
						Connection conns = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
						Statement stmts = conns.createStatement();
						// The signature is written by ID on a separate connection after the insert
						// has completed.
						String sqlStr = "update UserSysLog set Signature ='" + signature + "' where ID = " + id;
						if(stmts.executeUpdate(sqlStr)>0){
							isSucc = true;
						}
						stmts.close();
						conns.close();
					}
					// isSucc stays false when the read-back found no row or the update matched
					// none; the exception then replaces the return of the ID.
					if(!isSucc){
						throw new Exception("\u7528\u6237\u64cd\u4f5c\u7ba1\u7406\u65e5\u5fd7\u7b7e\u540d\u6570\u636e\u66f4\u65b0\u5931\u8d25\u3002");
					}
				}else{
					id = -1;
				}
			}else{
				id = -1;
			}
			preStmt.close();
			stmt.close();
			conn.close();
			return id;
		}catch(Throwable e){
			// The throw keyword only satisfies the compiler; sneakyThrow never returns and
			// rethrows the original Throwable unchanged.
			throw sneakyThrow(e);
		} finally {
			// Closes the main connection on error paths too; JDBC treats closing an already closed
			// connection as a no-op.
			if (conn != null) try { conn.close(); } catch (SQLException e) { }
		}
	}
	
	/**
	 * Returns null when no row has this ID; a null OpTime, CreateTime or UpdateTime column would
	 * fail at clone.
	 */
	private UserSysLog get(int id) throws Exception {
		UserSysLog log = null;
		Class.forName(dbDriver);
		Connection conn = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("select OpTime, OpType, OpReason, UserId, LoginName, UserName, LoginMethod, DeptName, CreateTime, UpdateTime,  EmployNo, Duty, Sex, PhoneNum, Memo, Status, KeySN, ThumbPrint, AllowLocalSign, Signature from UserSysLog Where ID=" + id);
		if (rs.next()) {
			log = new UserSysLog();
			log.setId(id);
			// Cloning gives the log its own Timestamp object, kept as a Date.
			log.setOpTime((Date) rs.getTimestamp("OpTime").clone());
			log.setOpType(rs.getString("OpType"));
			log.setOpReason(rs.getString("OpReason"));
			log.setUserId(rs.getInt("UserId"));
			log.setLoginName(rs.getString("LoginName"));
			log.setUserName(rs.getString("UserName"));
			log.setLoginMethod(rs.getString("LoginMethod"));
			log.setDeptName(rs.getString("DeptName"));
			log.setCreateTime((Date) rs.getTimestamp("CreateTime").clone());
			log.setUpdateTime((Date) rs.getTimestamp("UpdateTime").clone());
			log.setEmployNo(rs.getString("EmployNo"));
			log.setDuty(rs.getString("Duty"));
			log.setSex(rs.getString("Sex"));
			log.setPhoneNum(rs.getString("PhoneNum"));
			log.setMemo(rs.getString("Memo"));
			log.setStatus(rs.getString("Status"));
			log.setKeySN(rs.getString("KeySN"));
			log.setThumbPrint(rs.getString("ThumbPrint"));
			log.setAllowLocalSign(rs.getInt("AllowLocalSign"));
			log.setSignature(rs.getString("Signature"));
		}
		rs.close();
		stmt.close();
		conn.close();
		return log;
	}
	
	//将受检异常原样抛出，不需在方法签名中声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so any
		// checked exception passes without being declared.
		throw (T) thrown;
	}
}
