/*
 * Manages rows of a Users table over JDBC. The driver, URL and credentials come from servlet
 * context init parameters, read once in the constructor. Each public method opens its own
 * DriverManager connection and closes it before returning. add validates a User and inserts it
 * with a salted SHA-256 password hash. It then reloads the row, signs a concatenation of its
 * fields with the Cert row currently marked '使用中', stores that signature, and writes a log entry
 * through UserSysLogManager. delete also logs, but removes only users in status '新建' or '无效';
 * checked exceptions from add and delete reach callers undeclared through rethrowUnchecked.
 */
package com.alvemex.pageoffice.zoomsealent;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class UserManager {
    /**
     * Kept so that UserSysLogManager instances created in add and delete are built from the same
     * request.
     */
    private HttpServletRequest request;
    /**
     * These four settings stay empty only until the constructor overwrites them; a missing init
     * parameter leaves the field null.
     */
    private String driverClass = "";
    private String url = "";
    private String username = "";
    private String password = "";

    public UserManager(HttpServletRequest vRequest) {
        this.request = vRequest;
        this.driverClass = this.request.getSession().getServletContext().getInitParameter("zmsealdb-driver");
        this.url = this.request.getSession().getServletContext().getInitParameter("zmsealdb-url");
        this.username = this.request.getSession().getServletContext().getInitParameter("zmsealdb-username");
        this.password = this.request.getSession().getServletContext().getInitParameter("zmsealdb-password");
    }

    /**
     * Returns the Req of the Cert row with the highest ID whose Status is '使用中'. It returns
     * "error=CertNotFound" when no row matches and "error=" plus the message on any exception, so
     * callers must test for the "error=" prefix rather than null. add performs that test, while
     * delete passes the value to the log as it is.
     */
    private String loadUsedCertReq() {
        String strRet = null;
        try {
            Class.forName(this.driverClass);
            Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
            PreparedStatement ps = conn.prepareStatement("select Req from Cert Where Status='使用中' order by  ID desc");

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                strRet = rs.getString("Req");
            } else {
                strRet = "error=CertNotFound";
            }

            rs.close();
            ps.close();
            conn.close();
        } catch (Exception e) {
            return "error=" + e.getMessage();
        }

        return strRet;
    }

    /**
     * Null or empty input throws, rethrown unchecked. Otherwise the UTF-8 bytes of the password
     * plus a fixed suffix are hashed, giving 64 lowercase hex characters from the 32-byte digest.
     * add and changeUserPassword both depend on this exact output, so stored hashes only match
     * while it stays the same.
     */
    private String hashPassword(String keyInputPassword) {
        try {
            if ((keyInputPassword == null) || (keyInputPassword.length() == 0)) {
                throw new Exception("获取到的登录密码为空，无法进行SHA256加密");
            }

            // Changing this suffix would make every stored Password value unmatchable by
            // changeUserPassword.
            keyInputPassword = keyInputPassword + "005e78d7-104a-41d7-b89d-5bec79d1ec17";

            MessageDigest messagedigest = MessageDigest.getInstance("SHA-256");
            messagedigest.update(keyInputPassword.getBytes("UTF-8"));

            byte[] hash = messagedigest.digest();
            return toHex(hash);
        } catch (Exception e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Each byte is masked with 0xFF so negative bytes map to 0..255, and single digits are
     * zero-padded. For example, byte -1 becomes "ff" and byte 10 becomes "a", then "0a", so the
     * output is always two characters per byte.
     */
    private static String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer();

        String s = null;
        for (int n = 0; n < buffer.length; n++) {
            s = Integer.toHexString(buffer[n] & 0xFF);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns 1 when exactly one row was deleted and logged, and -1 if the DELETE affected any
     * other count. A missing user or a status outside '新建'/'无效' throws. The log is written after
     * the row is removed, so a logging failure is raised even though the deletion has already
     * happened.
     */
    public int delete(int id) {
        int iRet = -1;
        Connection conn = null;
        try {
            Class.forName(this.driverClass);
            conn = DriverManager.getConnection(this.url, this.username, this.password);
            // getModel uses its own connection; the user is loaded before deletion so the log
            // entry receives the row's last field values.
            User user = getModel(id);
            if (user != null)
            {
                PreparedStatement ps;
                int effectCount;
                // A null status fails both comparisons and falls to the exception branch.
                if ("新建".equalsIgnoreCase(user.getStatus()) || "无效".equalsIgnoreCase(user.getStatus()))
                {
                    //删除用户信息
                    ps = conn.prepareStatement("DELETE from Users Where ID = " + id);
                    effectCount = ps.executeUpdate();
                    if (effectCount == 1)
                    {
                        UserSysLogManager loginfoManager = new UserSysLogManager(this.request);
                        String usedCertReq = loadUsedCertReq();
                        if (loginfoManager.add(user, "无。", "删除用户", usedCertReq) == -1) {
                            throw new Exception("用户操作管理日志添加失败。");
                        }
                        iRet = effectCount;
                    }
                }
                else
                {
                    throw new Exception("无法删除用户，该用户处于“" + user.getStatus() + "”状态，非“新建”或“无效”状态不能删除。");
                }

                ps.close();
                conn.close();
            }
            else
            {

                throw new Exception("无法删除用户，该用户不存在。");
            }
        }
        catch (Exception e)
        {
            throw rethrowUnchecked(e);
        }
        finally
        {
            // Covers the exception paths too; under JDBC, closing an already closed Connection has
            // no effect.
            if (conn != null) try { conn.close(); } catch (SQLException e) { }
        }
        return iRet;
    }

    /**
     * True when any Users row has this ID.
     */
    public boolean exists(int id) throws ClassNotFoundException, SQLException {
        Class.forName(this.driverClass);
        Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select ID from Users Where ID=" + id);
        boolean blnRet = rs.next();
        rs.close();
        stmt.close();
        conn.close();
        return blnRet;
    }

    /**
     * Returns the ID of the row with this login name, or -1 if none exists; add treats -1 as "name
     * is free".
     */
    public int exists(String loginName) throws ClassNotFoundException, SQLException {
        int iRet = -1;
        Class.forName(this.driverClass);
        Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
        PreparedStatement ps = conn.prepareStatement("select ID from Users Where LoginName=?");
        ps.setString(1, loginName);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            iRet = rs.getInt("ID");
        }
        rs.close();
        ps.close();
        conn.close();
        return iRet;
    }

    /**
     * Returns the generated ID of the new row. It returns -1 if the insert affected no row or no
     * key came back. Validation failures, a certificate error, a failed signature update or a
     * failed log write throw instead. Those last three happen after the row is already inserted.
     */
    public int add(User vUser) {
        int iRet = -1;
        try {
            if ((vUser.getLoginName() == null) || (vUser.getLoginName().equals(""))) {
                throw new Exception("无法创建新用户，LoginName 不能为空。");
            }

            // The duplicate check opens a separate connection and runs before the remaining field
            // checks.
            if (exists(vUser.getLoginName()) != -1) {
                throw new Exception("无法创建用户，LoginName 不能出现重复值。");
            }

            if ((vUser.getUserName() == null) || (vUser.getUserName().equals(""))) {
                throw new Exception("无法创建新用户，UserName 不能为空。");
            }

            if ((vUser.getPhoneNum() == null) || (vUser.getPhoneNum().equals(""))) {
                throw new Exception("无法创建新用户，PhoneNum 不能为空。");
            }

            // New users must start as '新建', which is also one of the two statuses delete accepts.
            if (!"新建".equalsIgnoreCase(vUser.getStatus())) {
                throw new Exception("无法创建新用户，Status 只能取值为：新建。");
            }

            if (!("key".equalsIgnoreCase(vUser.getLoginMethod())) && (!"userpsw".equalsIgnoreCase(vUser.getLoginMethod()))) {
                throw new Exception("无法创建新用户，LoginMethod 只能取值为：key 或 userpsw 。");
            }

            if ((0 != vUser.getAllowLocalSign()) && (1 != vUser.getAllowLocalSign())) {
                throw new Exception("无法创建新用户，AllowLocalSign 只能取值为：0 或 1 。");
            }

            if ((vUser.getPassword() == null) || (vUser.getPassword().equals(""))) {
                throw new Exception("无法创建新用户，Password 不能为空。");
            }

            Class.forName(this.driverClass);
            Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
            Statement stmt = conn.createStatement();

            // The second argument 1 is Statement.RETURN_GENERATED_KEYS, which getGeneratedKeys
            // below depends on.
            PreparedStatement ps = conn.prepareStatement(
                    "insert into Users(LoginName, UserName, LoginMethod, DeptName, CreateTime, UpdateTime, EmployNo, Duty, Sex, PhoneNum, Memo, Status, AllowLocalSign, KeySN, PublicKey, ThumbPrint, Password, Signature) value(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    1);

            ps.setString(1, vUser.getLoginName());
            ps.setString(2, vUser.getUserName());
            ps.setString(3, vUser.getLoginMethod());
            ps.setString(4, vUser.getDeptName());

            // CreateTime and UpdateTime receive the same instant, truncated to a whole second.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.MILLISECOND, 0);
            Date dt = calendar.getTime();
            ps.setTimestamp(5, new Timestamp(dt.getTime()));
            ps.setTimestamp(6, new Timestamp(dt.getTime()));

            ps.setString(7, vUser.getEmployNo());
            ps.setString(8, vUser.getDuty());
            ps.setString(9, vUser.getSex());
            ps.setString(10, vUser.getPhoneNum());
            ps.setString(11, vUser.getMemo());
            ps.setString(12, vUser.getStatus());
            ps.setInt(13, vUser.getAllowLocalSign());
            ps.setString(14, vUser.getKeySN());
            ps.setString(15, vUser.getPublicKey());
            ps.setString(16, vUser.getThumbPrint());
            ps.setString(17, hashPassword(vUser.getPassword()));
            ps.setString(18, vUser.getSignature());
            int affectCount = ps.executeUpdate();
            if (affectCount == 1) {
                ResultSet rs = ps.getGeneratedKeys();
                if (rs.next()) {
                    iRet = rs.getInt(1);

                    // The row is reloaded so the signed values are exactly what the database
                    // stored, including the generated ID and both timestamps.
                    User u = getModel(iRet);

                    String usedCertReq = loadUsedCertReq();
                    if (usedCertReq.startsWith("error="))
                    {
                        throw new Exception("用户数据签名失败，签章证书有误：" + usedCertReq);
                    }

                    CertSigner certSigner = new CertSigner(usedCertReq);
                    // Fields are concatenated in this fixed order with no separators; Memo,
                    // Password and Signature are excluded. A null field appends "null". For
                    // example, ID 7 with LoginName "zs" and UserName "Li" begins "7zsLi". Any
                    // verifier must rebuild the same string in the same order.
                    StringBuilder str = new StringBuilder();
                    str.append(u.getId());
                    str.append(u.getLoginName());
                    str.append(u.getUserName());
                    str.append(u.getLoginMethod());
                    str.append(u.getDeptName());
                    // Timestamps enter the signed text at second precision using the pattern
                    // yyyy-MM-dd HH:mm:ss.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    str.append(dateFormat.format(u.getCreateTime()));
                    str.append(dateFormat.format(u.getUpdateTime()));
                    str.append(u.getEmployNo());
                    str.append(u.getDuty());
                    str.append(u.getSex());
                    str.append(u.getPhoneNum());
                    str.append(u.getStatus());
                    str.append(u.getAllowLocalSign());
                    str.append(u.getKeySN());
                    str.append(u.getPublicKey());
                    str.append(u.getThumbPrint());

                    String signature = certSigner.sign(str.toString()); //签名

                    Class.forName(this.driverClass);
                    // The signature is written through a second connection; the insert connection
                    // stays open until the end of the method.
                    Connection signConn = DriverManager.getConnection(this.url, this.username, this.password);
                    Statement signStmt = signConn.createStatement();
                    String updateSql = "update Users set Signature ='" + signature + "' where ID = " + u.getId();

                    // Zero updated rows throws, leaving the inserted row without a signature.
                    if (signStmt.executeUpdate(updateSql) <= 0)
                    {
                        throw new Exception("用户签名数据更新失败。");
                    }
                    signStmt.close();
                    signConn.close();

                    UserSysLogManager loginfoManager = new UserSysLogManager(this.request);
                    if (loginfoManager.add(u, "无。", "新建用户", usedCertReq) == -1) {
                        throw new Exception("用户操作管理日志添加失败。");
                    }
                }
            }
            ps.close();
            stmt.close();
            conn.close();
        } catch (Exception e) {
            throw rethrowUnchecked(e);
        }
        return iRet;
    }

    /**
     * Returns null when no row has this ID. CreateTime and UpdateTime must be non-NULL, because
     * clone is called directly on the fetched Timestamps. Password is returned as the stored hash.
     */
    public User getModel(int id) throws ClassNotFoundException, SQLException {
        User user = null;
        Class.forName(this.driverClass);
        Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select LoginName, UserName, LoginMethod, DeptName, CreateTime, UpdateTime, EmployNo, Duty, Sex, PhoneNum, Memo, Status, AllowLocalSign, KeySN, ThumbPrint, PublicKey, Password,  Signature from Users Where ID=" + id);
        if (rs.next()) {
            user = new User();
            user.setId(id);
            user.setLoginName(rs.getString("LoginName"));
            user.setUserName(rs.getString("UserName"));
            user.setLoginMethod(rs.getString("LoginMethod"));
            user.setDeptName(rs.getString("DeptName"));
            user.setCreateTime((Date) rs.getTimestamp("CreateTime").clone());
            user.setUpdateTime((Date) rs.getTimestamp("UpdateTime").clone());
            user.setEmployNo(rs.getString("EmployNo"));
            user.setDuty(rs.getString("Duty"));
            user.setSex(rs.getString("Sex"));
            user.setPhoneNum(rs.getString("PhoneNum"));
            user.setMemo(rs.getString("Memo"));
            user.setStatus(rs.getString("Status"));
            user.setAllowLocalSign(rs.getInt("AllowLocalSign"));
            user.setKeySN(rs.getString("KeySN"));
            user.setThumbPrint(rs.getString("ThumbPrint"));
            user.setPublicKey(rs.getString("PublicKey"));
            user.setPassword(rs.getString("Password"));
            user.setSignature(rs.getString("Signature"));
        }
        rs.close();
        stmt.close();
        conn.close();
        return user;
    }

    /**
     * Returns true only when a row matches both the ID and the hash of oldPassword, and the update
     * then changes exactly one row. A wrong old password returns false. A null or empty old or new
     * password throws from hashPassword.
     */
    public boolean changeUserPassword(int id, String oldPassword, String newPassword) throws ClassNotFoundException, SQLException {
        boolean iRet = false;
        Class.forName(this.driverClass);
        Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
        PreparedStatement ps = conn.prepareStatement("select ID from Users Where ID=? and Password=?");
        ps.setInt(1, id);
        ps.setString(2, hashPassword(oldPassword));
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // The lookup's ResultSet and statement are closed before ps is reassigned to the
            // UPDATE.
            rs.close();
            ps.close();
            ps = conn.prepareStatement("update Users set Password=? where ID=?");
            ps.setString(1, hashPassword(newPassword));
            ps.setInt(2, id);
            int affectCount = ps.executeUpdate();
            if (affectCount == 1) {
                iRet = true;
            }
        } else {
            rs.close();
        }
        ps.close();
        conn.close();
        return iRet;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, so this unchecked cast compiles and
        // the original checked exception is thrown unchanged. The RuntimeException return type
        // lets callers write "throw rethrowUnchecked(e)" so the compiler treats the path as
        // ending.
        throw (T) thrown;
    }
}
