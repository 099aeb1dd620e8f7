/*
 * Writes user-management log rows to a JDBC database and seals each new row with a signature. add
 * inserts the row, reads it back with queryById and fetches the current keystore text with
 * queryCertReq. It then builds a concatenated string from the stored fields, signs it through
 * SealSigner and writes the result into the row's Signature column over a separate connection.
 * Connection settings come from servlet context init parameters read once in the constructor.
 * queryCertReq, queryById and the signature update each open their own connection.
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
	private HttpServletRequest request;
	private String driverName = "";
	private String dbUrl = "";
	private String dbUsername = "";
	private String dbPassword = "";
	
	/**
	 * getSession() creates an HTTP session if the request has none; an unset init parameter leaves
	 * its field null.
	 */
	public UserSysLogManager(HttpServletRequest request){
		this.request = request;
		//从上下文初始化参数读取数据库连接配置
		driverName = request.getSession().getServletContext().getInitParameter("zmsealdb-driver");
		dbUrl = request.getSession().getServletContext().getInitParameter("zmsealdb-url");
		dbUsername = request.getSession().getServletContext().getInitParameter("zmsealdb-username");
		dbPassword = request.getSession().getServletContext().getInitParameter("zmsealdb-password");
	}
	
	/**
	 * Takes Req from the highest-ID row whose Status equals the literal. A missing row gives
	 * "error=CertNotFound" and any exception gives "error=" plus its message, so callers test the
	 * prefix instead of catching.
	 */
	private String queryCertReq(){
		ResultSet rs = null;
		Statement sta = null;
		Connection conn  = null;
        try {  
        	Class.forName(driverName);   
        	conn = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
        	String sql = "select Req from Cert Where Status='使用中' order by  ID desc";
        	sta = conn.prepareStatement(sql);  
        	rs = ((PreparedStatement) sta).executeQuery();
        	
        	String value = "error=CertNotFound";
            if(rs.next()){  
            	value = rs.getString("Req"); 
            }           
            rs.close();
            sta.close();  
            conn.close();  
            return value;
        } catch (Exception e) {  
            return "error=" + e.getMessage();
        }
	}
	
	/**
	 * 添加记录
	 * @return int 返回新插入记录的ID
	 */
	public int add(User user, String opReason, String opType){
		Connection conn = null;
		try {			
			// Stays -1 when the insert affects other than one row or yields no generated key, and
			// that -1 is returned.
			int id = -1;
						
			Class.forName(driverName);   
	        conn = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
	        Statement sta = conn.createStatement();
	        
	        PreparedStatement pstmt = conn.prepareStatement("insert into UserSysLog(OpTime, OpType, OpReason, UserId, LoginName, UserName, LoginMethod, DeptName, CreateTime, UpdateTime, EmployNo, Duty, Sex, PhoneNum, Status, KeySN, ThumbPrint, AllowLocalSign, Signature) " +
			        		"value(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			// For the new-user type the log time is the user's update time; otherwise it is now
			// with milliseconds zeroed, so the value holds whole seconds like the yyyy-MM-dd
			// HH:mm:ss text signed later.
			if("新建用户".equalsIgnoreCase(opType)){
				pstmt.setTimestamp(1, new Timestamp(user.getUpdateTime().getTime())); 
			}
			else{
				Date newDate = new Date();
				Calendar cal = Calendar.getInstance(); 	        
				cal.setTime(newDate);  
				cal.set(Calendar.MILLISECOND, 0); 
				newDate = cal.getTime();
				pstmt.setTimestamp(1, new Timestamp(newDate.getTime())); 
			}
			pstmt.setString(2, opType);
			pstmt.setString(3, opReason); 		
			pstmt.setInt(4, user.getId());
			pstmt.setString(5, user.getLoginName()); 
			pstmt.setString(6, user.getUserName()); 
			pstmt.setString(7, user.getLoginMethod());
			pstmt.setString(8, user.getDeptName());
			pstmt.setTimestamp(9, new Timestamp(user.getCreateTime().getTime()));			
			pstmt.setTimestamp(10, new Timestamp(user.getUpdateTime().getTime()));  
			pstmt.setString(11, user.getEmployNo());
			pstmt.setString(12, user.getDuty());
			pstmt.setString(13, user.getSex());
			pstmt.setString(14, user.getPhoneNum());
			pstmt.setString(15, user.getStatus());
			pstmt.setString(16, user.getKeySN());
			pstmt.setString(17, user.getThumbPrint());
			pstmt.setInt(18, user.getAllowLocalSign());
			// The incoming signature is stored first and then replaced by the update below once
			// the row is signed.
			pstmt.setString(19, user.getSignature());
			
			int effect = pstmt.executeUpdate();
			if(effect == 1){
				ResultSet rs = pstmt.getGeneratedKeys();	
				if(rs.next()){ 
				    id=rs.getInt(1);
				
					//生成签章证书签名数据
					boolean updateresult = false;
					// Signing works on the row as read back, so the signed text is built from
					// stored values rather than the User object.
					UserSysLog msg = queryById(id);
					if(msg != null){
						//生成签章的签名
						
						//获取签章证书数据
						String cert = queryCertReq();
						if(cert.startsWith("error=")){
							throw new Exception("签章证书有误："+cert);
						}
						// The Req value is passed on as the Base64 keystore text SealSigner
						// expects.
						SealSigner signer = new SealSigner(cert);
						
						// Fields are joined with no separators in a fixed order. AllowLocalSign
						// precedes KeySN and ThumbPrint, and Signature is left out. For example,
						// ID 7 contributes "7", followed directly by the formatted OpTime.
						// Changing the order or date format changes the signed text.
						StringBuilder sb = new StringBuilder();	
						sb.append(msg.getId());
						SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
						sb.append(ft.format(msg.getOpTime()));
						sb.append(msg.getOpType());
						sb.append(msg.getOpReason());
						sb.append(msg.getUserId());
						sb.append(msg.getLoginName());
						sb.append(msg.getUserName());
						sb.append(msg.getLoginMethod());
						sb.append(msg.getDeptName());
						sb.append(ft.format(msg.getCreateTime()));
						sb.append(ft.format(msg.getUpdateTime()));
						sb.append(msg.getEmployNo());
						sb.append(msg.getDuty());
						sb.append(msg.getSex());
						sb.append(msg.getPhoneNum());
						sb.append(msg.getStatus());
						sb.append(msg.getAllowLocalSign());
						sb.append(msg.getKeySN());
						sb.append(msg.getThumbPrint());
						String verifyData = sb.toString();	
							   
						String str = signer.signData(verifyData);
											
						// The stored value is the signData output, signature and certificate
						// separated by a semicolon.
						String sql = "update UserSysLog set Signature ='"+ str+ "' where ID = " + id;
						
			    		Class.forName(driverName);   
			    		Connection updateConn = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
			    		Statement updateSta = updateConn.createStatement();
			    		int result = updateSta.executeUpdate(sql);
			    		updateSta.close();
			    		updateConn.close();
                        
						// updateresult stays false, and add throws, when the read-back row is
						// missing or the update touches no row.
						if (result > 0){
							updateresult = true;
						}
					}
					if(!updateresult){
						throw new Exception("用户操作管理日志签名数据更新失败。");
					}
				}
				
			}
			pstmt.close();  
            sta.close();  
            conn.close();  
			return id; 
		} catch (Exception e) {
			// Checked exceptions from driver loading, JDBC or signing leave add undeclared.
			throw sneakyThrow(e);
		} finally {
			// The normal path already closed conn, and JDBC makes closing a closed connection a
			// no-op. This close therefore only matters when an exception skipped that one.
			if (conn != null) try { conn.close(); } catch (SQLException e) { }
		}
		
	}
	
	

	/**
	 * Returns null when no row has this ID. The ID is set from the argument, and each timestamp is
	 * copied into a new Date via clone.
	 */
	private UserSysLog queryById(int id) throws Exception {
    	Class.forName(driverName);   
    	Connection conn = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);  
    	try {
        	Statement sta = conn.createStatement();
    	
        	UserSysLog key = null;
            ResultSet rs = sta.executeQuery("select OpTime, OpType, OpReason, UserId, LoginName, UserName, LoginMethod, DeptName, CreateTime, UpdateTime, EmployNo, Duty, Sex, PhoneNum, Status, KeySN, ThumbPrint, AllowLocalSign, Signature from UserSysLog Where ID="+id);  
            if(rs.next()){
            	key = new UserSysLog();
            	key.setId(id);
            	key.setOpTime((Date)rs.getTimestamp("OpTime").clone());
            	key.setOpType(rs.getString("OpType"));
            	key.setOpReason(rs.getString("OpReason"));
            	key.setUserId(rs.getInt("UserId"));
            	key.setLoginName(rs.getString("LoginName"));
            	key.setUserName(rs.getString("UserName"));
            	key.setLoginMethod(rs.getString("LoginMethod"));
            	key.setDeptName(rs.getString("DeptName"));
            	key.setCreateTime((Date)rs.getTimestamp("CreateTime").clone());
            	key.setUpdateTime((Date)rs.getTimestamp("UpdateTime").clone());
            	key.setEmployNo(rs.getString("EmployNo"));
            	key.setDuty(rs.getString("Duty"));
            	key.setSex(rs.getString("Sex"));
            	key.setPhoneNum(rs.getString("PhoneNum"));
            	key.setStatus(rs.getString("Status"));
            	key.setKeySN(rs.getString("KeySN"));
            	key.setThumbPrint(rs.getString("ThumbPrint"));
            	key.setAllowLocalSign(rs.getInt("AllowLocalSign"));
            	key.setSignature(rs.getString("Signature"));
            }    
            rs.close();
            sta.close();  
            return key;
    	} finally {
    	    // The connection closes here even when reading a column throws.
    	    conn.close();
    	}
	}

	// 不声明受检异常地重新抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
