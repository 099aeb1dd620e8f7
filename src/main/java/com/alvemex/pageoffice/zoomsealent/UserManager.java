/*
 * Manages rows of a Users table over JDBC, using settings that the constructor reads once from
 * zmsealdb-* servlet context init parameters; each public method opens its own connection. Adding
 * a user validates the fields and checks that the login name and phone number are unused. It
 * stores a salted SHA-256 hex hash of the password, then reloads the inserted row and signs text
 * built from its fields with the newest in-use certificate request from the Cert table. The
 * signature is written back to the row and a log entry is recorded. Changing a password re-signs
 * the row the same way, and deletion is allowed only for users in the 新建 or 无效 status and is also
 * logged. Failures in add, delete and changeUserPassword are rethrown unchanged through
 * Lombok.sneakyThrow.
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

import lombok.Lombok;

public class UserManager {

    private HttpServletRequest request;
    private String dbDriver;
    private String dbUrl;
    private String dbUsername;
    private String dbPassword;

    /**
     * A missing init parameter leaves its field null, and nothing checks this until a method calls
     * Class.forName(dbDriver).
     */
    public UserManager(HttpServletRequest request) {
        this.request = request;
        dbDriver = this.request.getSession().getServletContext().getInitParameter("zmsealdb-driver");
        dbUrl = this.request.getSession().getServletContext().getInitParameter("zmsealdb-url");
        dbUsername = this.request.getSession().getServletContext().getInitParameter("zmsealdb-username");
        dbPassword = this.request.getSession().getServletContext().getInitParameter("zmsealdb-password");
    }

    /**
     * 查询有效的签章证书请求文件。
     * 查询失败或没有证书时，返回以 "error=" 开头的字符串。
     */
    private String getActiveCertReq() {
        Connection dbConn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Class.forName(dbDriver);
            dbConn = DriverManager.getConnection(dbUrl,
                    dbUsername, dbPassword);
            // Descending ID order makes the highest-ID in-use certificate win when several exist.
            // The error text is CertNotFound when no row matches, or otherwise the exception's
            // message.
            String sql = "select Req from Cert Where Status='使用中' order by  ID desc";
            ps = dbConn.prepareStatement(sql);
            rs = ps.executeQuery();
            String certReq;
            if (rs.next()) {
                certReq = rs.getString("Req");
            } else {
                certReq = "error=CertNotFound";
            }

            rs.close();
            ps.close();
            dbConn.close();
            return certReq;
        } catch (Exception e) {
            return "error=" + e.getMessage();
        }
    }

    // ********************************************************//
    // 加密方法,使用MessageDigest 提供信息摘要算法//
    // *********************************************************//
    private String hashPassword(String password) throws Exception {
        // The fixed suffix is appended to the password and the UTF-8 bytes are hashed with
        // SHA-256; the 32-byte digest becomes 64 lowercase hex characters. changeUserPassword
        // compares against this stored form, so changing the suffix, charset or algorithm stops
        // every existing hash from matching.
        if (null != password && 0 != password.length()) {
            MessageDigest md = null;
            // 附加在密码后再做摘要的盐值
            String privateKey = "005e78d7-104a-41d7-b89d-5bec79d1ec17";
            String hashed;

            md = MessageDigest.getInstance("SHA-256");
            md.update((password + privateKey).getBytes("UTF-8"));

            hashed = bytesToHex(md.digest());// 字节数组转换为 十六进制 数

            return hashed;
        } else {
            throw new Exception("获取到的登录密码为空，无法进行SHA256加密");
        }
    }

    // 字节数组转 十六进制 字符串
    private static String bytesToHex(byte[] bytes) {
        // Each signed byte is mapped into 0..255 and written as two hex digits, so the output is
        // twice the input length. For example, byte -1 becomes 255 and then ff, and byte 10
        // becomes a, padded to 0a.
        StringBuffer md5str = new StringBuffer();
        // 把数组每一字节换成16进制连成字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    /**
     * 删除一条用户记录，新建或无效状态的用户可以删除。
     * @param id
     * @return 删除是否成功
     */
    public boolean delete(int id) {
        // Returns false only when the DELETE removes no row; a missing user, a disallowed status
        // or a failed log write is thrown instead. The row is already deleted by the time the log
        // write is attempted.
        Connection dbConn = null;
        try {

            User user = getModel(id);
            if (user != null) {
                // The status test ignores case.
                if (!"新建".equalsIgnoreCase(user.getStatus()) && !"无效".equalsIgnoreCase(user.getStatus())) {
                    throw new Exception("无法删除用户，该用户处于“" + user.getStatus() + "”状态，非“新建”或“无效”状态不能删除。");
                }

                Class.forName(dbDriver);
                dbConn = DriverManager.getConnection(dbUrl,
                        dbUsername, dbPassword);

                PreparedStatement statement = dbConn.prepareStatement("DELETE from Users Where ID = " + id);
                int flag = statement.executeUpdate();

                if (flag == 1) {
                    // A logId of -1 is treated as a failed log write.
                    UserSysLogManager _userLogMgr = new UserSysLogManager(request);
                    int logId = _userLogMgr.add(user, "无。", "删除用户");
                    if (logId != -1) {
                        statement.close();
                        dbConn.close();
                        return true;
                    } else {
                        throw new Exception("用户操作管理日志添加失败。");
                    }
                }
                return false;
            } else {
                throw new Exception("无法删除用户，该用户不存在。");
            }

        } catch (Throwable throwable) {
            throw Lombok.sneakyThrow(throwable);
        } finally {
            // Runs on every path, including after the early close before return true. Closing an
            // already closed JDBC connection has no effect.
            if (dbConn != null) try { dbConn.close(); } catch (SQLException e) { }
        }
    }

    /**
     * 判断ID为方法参数id的User是否存在
     *
     * @param id
     * @return 判断结果，true表示存在，false表示不存在
     */
    public boolean exists(int id) throws ClassNotFoundException, SQLException {
        boolean flag = false;

        Class.forName(dbDriver);
        Connection dbConn = DriverManager.getConnection(dbUrl, dbUsername,
                dbPassword);
        Statement statement = dbConn.createStatement();

        String sql = "select ID from Users Where ID=" + id;

        ResultSet rs = statement.executeQuery(sql);
        if (rs.next()) {
            flag = true;
        }
        rs.close();
        statement.close();
        dbConn.close();

        return flag;
    }

    /**
     * 判断LoginName为方法参数loginName的User是否存在
     *
     * @param loginName
     * @return 存在时返回该User的ID，不存在时返回-1
     */
    public int existsLoginName(String loginName)
            throws ClassNotFoundException, SQLException {
        // Returns the ID of the first matching row, so if duplicates exist only one ID is
        // reported. -1 serves as the not-found marker.
        int userId = -1;

        Class.forName(dbDriver);
        Connection dbConn = DriverManager.getConnection(dbUrl, dbUsername,
                dbPassword);
        PreparedStatement statement = dbConn
                .prepareStatement("select ID from Users Where LoginName=?");

        statement.setString(1, loginName);

        ResultSet rs = statement.executeQuery();

        if (rs.next()) {
            userId = rs.getInt("ID");
        }

        rs.close();
        statement.close();
        dbConn.close();

        return userId;
    }

    /**
     * 判断PhoneNum为方法参数phoneNum的User是否存在
     *
     * @param phoneNum
     * @return 存在时返回该User的ID，不存在时返回-1
     */
    public int existsPhoneNum(String phoneNum)
            throws ClassNotFoundException, SQLException {
        // Same lookup as existsLoginName but on PhoneNum; add uses both lookups to reject
        // duplicates.
        int userId = -1;

        Class.forName(dbDriver);
        Connection dbConn = DriverManager.getConnection(dbUrl, dbUsername,
                dbPassword);
        PreparedStatement statement = dbConn
                .prepareStatement("select ID from Users Where PhoneNum=?");

        statement.setString(1, phoneNum);

        ResultSet rs = statement.executeQuery();

        if (rs.next()) {
            userId = rs.getInt("ID");
        }

        rs.close();
        statement.close();
        dbConn.close();

        return userId;
    }

    /**
     * 添加一条新User记录。
     *
     * @param user
     * @return 添加成功，返回新增加User记录的ID；添加失败，返回-1
     */
    public int add(User user) {
        try {
            // Checks run in order and stop at the first failure: LoginName set and unused,
            // UserName set, PhoneNum set and unused, Status 新建 (case ignored), LoginMethod key or
            // userpsw, AllowLocalSign 0 or 1, and Password set. Each uniqueness check opens its
            // own connection before the insert.
            if (user.getLoginName() == null || user.getLoginName().equals("")) {
                throw new Exception("无法创建新用户，LoginName 不能为空。");
            }

            if (existsLoginName(user.getLoginName()) != -1) {
                throw new Exception("无法创建用户，LoginName 不能出现重复值。");
            }

            if (user.getUserName() == null || user.getUserName().equals("")) {
                throw new Exception("无法创建新用户，UserName 不能为空。");
            }
            if (user.getPhoneNum() == null || user.getPhoneNum().equals("")) {
                throw new Exception("无法创建新用户，PhoneNum 不能为空。");
            }
            if (existsPhoneNum(user.getPhoneNum()) != -1) {
                throw new Exception("无法创建用户，PhoneNum 不能出现重复值。");
            }
            if (!"新建".equalsIgnoreCase(user.getStatus())) {
                throw new Exception("无法创建新用户，Status 只能取值为：新建。");
            }
            if (!"key".equalsIgnoreCase(user.getLoginMethod())
                    && !"userpsw".equalsIgnoreCase(user.getLoginMethod())) {
                throw new Exception("无法创建新用户，LoginMethod 只能取值为：key 或 userpsw 。");
            }

            if (0 != user.getAllowLocalSign() && 1 != user.getAllowLocalSign()) {
                throw new Exception("无法创建新用户，AllowLocalSign 只能取值为：0 或 1 。");
            }

            if (user.getPassword() == null || user.getPassword().equals("")) {
                throw new Exception("无法创建新用户，Password 不能为空。");
            }

            Class.forName(dbDriver);
            Connection dbConn = DriverManager.getConnection(dbUrl,
                    dbUsername, dbPassword);

            // Stays -1 unless the insert reports exactly one row and returns a generated key.
            int lastId = -1;
            Statement statement = dbConn.createStatement();
            PreparedStatement pss = dbConn
                    .prepareStatement(
                            "insert into Users(LoginName, UserName, LoginMethod, DeptName, CreateTime, UpdateTime, EmployNo, Duty, Sex, PhoneNum, Status, AllowLocalSign, KeySN, PublicKey, ThumbPrint, Password, PhoneCode, Signature) value(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            Statement.RETURN_GENERATED_KEYS);

            pss.setString(1, user.getLoginName());
            pss.setString(2, user.getUserName());
            pss.setString(3, user.getLoginMethod());
            pss.setString(4, user.getDeptName());
            // Both timestamps get the same instant with milliseconds zeroed; for example,
            // 10:15:30.789 becomes 10:15:30.000, the same whole second that signUserData formats.
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.MILLISECOND, 0);
            Date now = calendar.getTime();
            pss.setTimestamp(5, new Timestamp(now.getTime()));
            pss.setTimestamp(6, new Timestamp(now.getTime()));
            pss.setString(7, user.getEmployNo());

            pss.setString(8, user.getDuty());
            pss.setString(9, user.getSex());
            pss.setString(10, user.getPhoneNum());
            pss.setString(11, user.getStatus());
            pss.setInt(12, user.getAllowLocalSign());
            pss.setString(13, user.getKeySN());
            pss.setString(14, user.getPublicKey());
            pss.setString(15, user.getThumbPrint());
            // Only the hash is written, never the plain password.
            pss.setString(16, hashPassword(user.getPassword()));
            pss.setString(17, user.getPhoneCode());
            pss.setString(18, user.getSignature());/*用户信息会签章，使用有效的签名证书*/

            int flag = pss.executeUpdate();
            if (flag == 1) {
                ResultSet rs = pss.getGeneratedKeys();
                if (rs.next()) {
                    lastId = rs.getInt(1);
                    try {
                        // The row is read back so that the signed text uses the generated ID and
                        // the stored values, not the caller's object.
                        User _user = getModel(lastId);
                        // A missing certificate fails here with a message about signing user data;
                        // signUserData repeats the lookup.
                        String signingCertReq = getActiveCertReq();
                        if (signingCertReq.startsWith("error=")) {
                            throw new Exception("用户数据签名失败，签章证书有误：" + signingCertReq);
                        }
                        String signature = this.signUserData(_user);
                        Class.forName(dbDriver);
                        // A second connection carries the update while dbConn stays open for the
                        // delete in the catch block.
                        Connection dbConn1 = DriverManager.getConnection(dbUrl,
                                dbUsername, dbPassword);
                        Statement statement1 = dbConn1.createStatement();
                        String sql1 = "update Users set Signature ='" + signature + "' where ID = " + _user.getId();
                        int updated = statement1.executeUpdate(sql1);
                        statement1.close();
                        dbConn1.close();
                        // Zero updated rows, or a log write that returns -1, throws into the catch
                        // block, which removes the new row.
                        if (updated > 0) {
                            UserSysLogManager _userLogMgr = new UserSysLogManager(request);
                            int logId = _userLogMgr.add(_user, "无。", "新建用户");
                            if (logId == -1) {
                                throw new Exception("用户操作管理日志添加失败。");
                            }
                        } else {
                            throw new Exception("用户签名数据更新失败。");
                        }
                    } catch (Exception e) {
                        // the unsigned row goes, so that the user can be added again
                        PreparedStatement undo = dbConn.prepareStatement("DELETE from Users Where ID = ?");
                        undo.setInt(1, lastId);
                        undo.executeUpdate();
                        // The rethrow skips the closes at the end of the method, so dbConn is
                        // closed here; the outer catch then rethrows e unchanged.
                        dbConn.close();
                        throw e;
                    }

                }
                rs.close();
            }
            pss.close();
            statement.close();
            dbConn.close();
            return lastId;
        } catch (Throwable throwable) {
            throw Lombok.sneakyThrow(throwable);
        }
    }



    /**
     * 获得一条User记录
     *
     * @param id
     * @return 返回一条User记录
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    public User getModel(int id) throws ClassNotFoundException, SQLException {
        // Returns null when no row has this ID. The timestamps are cloned into the model, and a
        // null CreateTime or UpdateTime raises NullPointerException. Password holds the stored
        // hash.
        User model = null;

        Class.forName(dbDriver);
        Connection dbConn = DriverManager.getConnection(dbUrl, dbUsername,
                dbPassword);

        Statement statement = dbConn.createStatement();

        String sql = "select LoginName, UserName, LoginMethod, DeptName, CreateTime, UpdateTime, EmployNo, Duty, Sex, PhoneNum, PhoneCode, Status, AllowLocalSign,"
                + " KeySN, ThumbPrint, PublicKey, Password, Signature from Users Where ID=" + id;

        ResultSet rs = statement.executeQuery(sql);
        if (rs.next()) {
            model = new User();

            model.setId(id);
            model.setLoginName(rs.getString("LoginName"));
            model.setUserName(rs.getString("UserName"));
            model.setLoginMethod(rs.getString("LoginMethod"));
            model.setDeptName(rs.getString("DeptName"));
            model.setCreateTime((Date) rs.getTimestamp("CreateTime").clone());
            model.setUpdateTime((Date) rs.getTimestamp("UpdateTime").clone());
            model.setEmployNo(rs.getString("EmployNo"));
            model.setDuty(rs.getString("Duty"));
            model.setSex(rs.getString("Sex"));
            model.setPhoneNum(rs.getString("PhoneNum"));
            model.setPhoneCode(rs.getString("PhoneCode"));
            model.setStatus(rs.getString("Status"));
            model.setAllowLocalSign(rs.getInt("AllowLocalSign"));
            model.setKeySN(rs.getString("KeySN"));
            model.setThumbPrint(rs.getString("ThumbPrint"));
            model.setPublicKey(rs.getString("PublicKey"));
            model.setPassword(rs.getString("Password"));
            model.setSignature(rs.getString("Signature"));
        }

        rs.close();
        statement.close();
        dbConn.close();

        return model;
    }

    /**
     * 更新User的登录密码。
     *
     * @param id          用户ID
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @return 更新是否成功
     */
    public boolean changeUserPassword(int id, String oldPassword, String newPassword) {

        try {
            // A missing user or a wrong old password is thrown rather than returned as false. The
            // old password is hashed and compared with the stored hex ignoring case, and a null or
            // empty password makes hashPassword throw.
            User _user = this.getModel(id);
            if (_user == null) {
                throw new Exception("当前用户不存在");
            }
            if (!hashPassword(oldPassword).equalsIgnoreCase(_user.getPassword())) {
                throw new Exception("原密码错误，密码更新失败。");
            }

            boolean flag = false;
            Class.forName(dbDriver);
            Connection dbConn = DriverManager.getConnection(dbUrl,
                    dbUsername, dbPassword);
            // The model gets the new hash before signing so that the signature covers the password
            // about to be stored. UpdateTime is not changed and is signed as it is.
            _user.setPassword(hashPassword(newPassword));
            String signature = this.signUserData(_user);

            PreparedStatement pss = dbConn
                    .prepareStatement(
                            "update Users set Password=?, Signature=? where ID=?");

            pss.setString(1, hashPassword(newPassword));
            pss.setString(2, signature);
            pss.setInt(3, id);

            // True only when exactly one row changes.
            int i = pss.executeUpdate();
            if (i == 1) {
                flag = true;
            }

            pss.close();
            dbConn.close();
            return flag;
        } catch (Throwable throwable) {
            throw Lombok.sneakyThrow(throwable);
        }
    }

    //用户数据签名
    private String signUserData(User model) {
        // Appends the fields in a fixed order with no separators; for example, ID 7 and LoginName
        // ab start the text as 7ab. Times are formatted to whole seconds, null fields append the
        // text null, and Signature is left out. add and changeUserPassword both sign through here,
        // so any change to the order or format changes the text produced for the same row.
        try {
            String signingCertReq = getActiveCertReq();
            if (signingCertReq.startsWith("error=")) {
                throw new Exception("签章证书有误：" + signingCertReq);
            }
            // Any exception, including the certificate error above, leaves through
            // Lombok.sneakyThrow unchanged.
            SealSigner signer = new SealSigner(signingCertReq);
            StringBuilder sb = new StringBuilder();
            sb.append(model.getId());
            sb.append(model.getLoginName());
            sb.append(model.getUserName());
            sb.append(model.getPassword());
            sb.append(model.getLoginMethod());
            sb.append(model.getDeptName());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sb.append(sdf.format(model.getCreateTime()));
            sb.append(sdf.format(model.getUpdateTime()));
            sb.append(model.getEmployNo());
            sb.append(model.getDuty());
            sb.append(model.getSex());

            sb.append(model.getPhoneNum());
            sb.append(model.getStatus());
            sb.append(model.getAllowLocalSign());

            sb.append(model.getKeySN());
            sb.append(model.getPublicKey());
            sb.append(model.getThumbPrint());
            sb.append(model.getPhoneCode());
            return signer.signData(sb.toString());
        } catch (Throwable throwable) {
            throw Lombok.sneakyThrow(throwable);
        }


    }


}
