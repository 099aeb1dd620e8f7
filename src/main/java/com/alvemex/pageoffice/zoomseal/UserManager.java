/*
 * Manages the Users table over plain JDBC and records changes in the SysLog table. The constructor
 * resolves driver, URL and credentials from servlet context init parameters or a default SQLite
 * file, and each public method that touches the database opens its own connection. Passwords are
 * stored only as an upper-case MD5 hex digest of the password plus a fixed suffix; add, update,
 * changeUserPassword and login all append that same suffix, so they must stay in step. add, update
 * and Delete write a log row on their own connection, credited to the operator set by setOPUserID.
 */
package com.alvemex.pageoffice.zoomseal;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户管理类。提供了数据库操作的方法。
 */
public class UserManager {


    /***********************构造函数、私有变量设置**********************************/
    private HttpServletRequest request;
    private String driverClassName = "";
    private String connectionUrl = "";
    private String dbUsername = "";
    private String dbPassword = "";
    /**
     * Operator named in SysLog rows. It defaults to ID 1 until setOPUserID is called, and
     * writeSysLog looks this ID up in Users to get the operator's name.
     */
    private int opUserId = 1;


    /**
     * 构造函数。用于读取配置信息。
     *
     * @param request
     */
    public UserManager(HttpServletRequest request) {
        this.request = request;

        // getRealPath returns null when the container cannot map the path to a file, so the path
        // is rebuilt from the root resource URL.
        String dbPath = this.request.getSession().getServletContext().getRealPath("/WEB-INF/lib/poseal.db");
        if (dbPath == null) {
            //无法取得真实路径时，改用根资源路径
            try {
                URL rootUrl = this.request.getSession().getServletContext().getResource("/");
                dbPath = rootUrl.getPath() + "WEB-INF/lib/poseal.db";
            } catch (MalformedURLException e) {
                // ignore exception
            }
        }
        String v_dbdriver = this.request.getSession().getServletContext().getInitParameter("posealdb-driver");
        if (v_dbdriver == null) {
            //当没有配置的情况下，默认SQLite
            driverClassName = "org.sqlite.JDBC";//通过反射创建数据库驱动
            connectionUrl = "jdbc:sqlite:" + dbPath;//数据库地址
        } else {
            //当有配置的情况下，则根据配置的参数来连接数据库
            driverClassName = this.request.getSession().getServletContext().getInitParameter("posealdb-driver");
            // A parameter that is not configured gives null, which is passed straight to
            // DriverManager.
            connectionUrl = this.request.getSession().getServletContext().getInitParameter("posealdb-url");
            dbUsername = this.request.getSession().getServletContext().getInitParameter("posealdb-username");
            dbPassword = this.request.getSession().getServletContext().getInitParameter("posealdb-password");
        }
    }

    /**
     * 设置数据库路径，目前此方法只适用于SQLite数据库。默认路径是WEB-INF/lib目录中的poseal.db。
     *
     * @param urlPath 动态设置的数据库路径
     */
    public void setPoSealDBPath(String urlPath) {
        // Takes effect only with the default SQLite driver, and only for connections opened after
        // the call.
        if (driverClassName.equals("org.sqlite.JDBC")) {
            connectionUrl = "jdbc:sqlite:" + urlPath;
        }
    }

    /**
     * 防止Sql注入
     *
     * @param param 参数字符串
     * @return
     */
    public String cleanSQLParam(String param) {
        // Because .* does not cross line breaks, any line that contains a single quote, a
        // semicolon or two hyphens is replaced as a whole by one space, and other lines come back
        // unchanged. For example, "a'b" becomes " " while "ab" stays "ab". A null argument throws
        // NullPointerException.
        return param.replaceAll(".*([';]+|(--)+).*", " ");
    }

    /**
     * 设置操作员ID，以便记录SysLog
     *
     * @param opUID 操作员ID
     */
    public void setOPUserID(int opUID) {
        // Call this before add, update or Delete so that their log rows name the right operator.
        this.opUserId = opUID;
    }

    /**
     * 记录系统日志
     */
    private void writeSysLog(Connection dbConn, String opName, String desc) throws SQLException {
        // Writes one SysLog row on the caller's connection, after the change it describes. The
        // operator's name is looked up first; if opUserId matches no user, nothing is logged and
        // no error is raised.
        String sql;
        Statement stmt;
        ResultSet rs;
        // Oracle takes the log ID from SYSLog_Seq and the time from SYSDATE. Other databases leave
        // the ID column out of the insert and get the current time as a yyyy-MM-dd HH:mm:ss string
        // literal built into the SQL.
        if (connectionUrl.toLowerCase().indexOf("oracle") >= 0) {
            //对Oracle数据库的处理
            stmt = dbConn.createStatement();
            rs = stmt.executeQuery("select ID,UserName from Users Where ID=" + this.opUserId);
            if (rs.next()) {
                String opUserName;
                opUserName = rs.getString("UserName");
                rs.close();
                sql = "Insert into SysLog(ID, OPDate,OPUserID,OPUserName,OPType,OPDesc) values";
                sql = sql + "(SYSLog_Seq.nextval,SYSDATE," + this.opUserId + ",?,?,?)";
                PreparedStatement ps = dbConn.prepareStatement(sql);
                ps.setString(1, opUserName);
                ps.setString(2, opName);
                ps.setString(3, desc);
                ps.executeUpdate();
                ps.close();
            }
            // Closing the Statement also closes its result set, which covers the case where no
            // operator row was found and rs was never closed.
            stmt.close();
        } else {
            //对其它数据库的处理
            stmt = dbConn.createStatement();
            rs = stmt.executeQuery("select ID,UserName from Users Where ID=" + this.opUserId);
            if (rs.next()) {
                String opUserName;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.util.Date date = new java.util.Date();
                opUserName = rs.getString("UserName");
                rs.close();
                sql = "Insert into SysLog(OPDate,OPUserID,OPUserName,OPType,OPDesc) values";
                sql = sql + "('" + sdf.format(date) + "'," + this.opUserId + ",?,?,?)";
                PreparedStatement ps = dbConn.prepareStatement(sql);
                ps.setString(1, opUserName);
                ps.setString(2, opName);
                ps.setString(3, desc);
                ps.executeUpdate();
                ps.close();
            }
            stmt.close();
        }
    }

    /**
     * Returns the MD5 digest of str as 32 upper-case hex digits, encoding str with the platform
     * default charset. Null or empty input, or a failure while hashing, returns the four-letter
     * string "null" instead of a digest.
     */
    private static String encryptMd5(String str) {
        if (str == null || str.length() == 0) {
            return "null";
        }
        byte[] secretBytes = null;
        StringBuffer hexStr = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            secretBytes = md.digest();
            for (int i = 0; i < secretBytes.length; i++) {
                // Bytes below 16 get a leading zero so that every byte gives exactly two digits. A
                // byte of 0x0A becomes 0a here, then 0A after the final upper-casing.
                if ((0xFF & secretBytes[i]) < 16) {
                    hexStr.append("0" + Integer.toHexString(0xFF & secretBytes[i]));
                } else {
                    hexStr.append(Integer.toHexString(0xFF & secretBytes[i]));
                }
            }
        } catch (Exception e) {
            return "null";
        }
        return hexStr.toString().toUpperCase();
    }

    /**
     * Looks the user up first so that the log entry can give the name. Returns false without
     * deleting or logging when the ID is absent, and true once the delete has run.
     */
    public boolean Delete(int ID) throws ClassNotFoundException, SQLException {
        boolean deleteFlag = false;
        String sql;
        String opUserName;
        //添加访问JDBC数据源
        Class.forName(driverClassName);
        Connection dbConn = DriverManager.getConnection(connectionUrl, dbUsername, dbPassword);
        try {
            Statement stmt = dbConn.createStatement();
            ResultSet rs = stmt.executeQuery("select ID, UserName from Users Where ID=" + ID);
            if (rs.next()) {
                sql = "delete from Users where ID=" + ID;
                opUserName = rs.getString("UserName");
                rs.close();
                // The same Statement runs the delete after its result set is closed, and
                // writeSysLog then uses the same connection.
                stmt.executeUpdate(sql);
                deleteFlag = true;

                this.writeSysLog(dbConn, "删除用户", "用户名称=" + opUserName + "，ID=" + ID + " 的用户已删除。");
            } else {
                //该用户不存在
                rs.close();
                deleteFlag = false;
            }

            stmt.close();
            return deleteFlag;
        } finally {
            dbConn.close();
        }
    }

    /**
     * True as soon as one row with this ID exists.
     */
    public boolean exists(int ID) throws ClassNotFoundException, SQLException {
        boolean existsFlag = false;
        //添加访问JDBC数据源
        Class.forName(driverClassName);
        Connection dbConn = DriverManager.getConnection(connectionUrl, dbUsername, dbPassword);
        Statement stmt = dbConn.createStatement();
        ResultSet rs = stmt.executeQuery("select ID from Users Where ID=" + ID);
        if (rs.next()) {
            existsFlag = true;
        } else {
            existsFlag = false;
        }
        rs.close();
        stmt.close();
        dbConn.close();
        return existsFlag;
    }

    /**
     * Returns the ID of the first row with exactly this user name, or -1 when there is none. The
     * name is bound as a parameter.
     */
    public int exists(String UserName) throws ClassNotFoundException, SQLException {
        int existsIntValue = -1;//创建一个标记型变量，“-1”证明不存在该用户，否则返回已存在用户的ID
        //添加访问JDBC数据源
        Class.forName(driverClassName);
        Connection dbConn = DriverManager.getConnection(connectionUrl, dbUsername, dbPassword);
        PreparedStatement ps = dbConn.prepareStatement("select ID from Users Where UserName=?");
        ps.setString(1, UserName);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            existsIntValue = rs.getInt("ID");
        } else {
            existsIntValue = -1;
        }
        rs.close();
        ps.close();
        dbConn.close();
        return existsIntValue;
    }

    /**
     * Inserts a user and returns the new ID, or -1 when the ID could not be read back. The branch
     * is chosen by a substring of the lower-cased URL, tested in the order oracle, sqlite, sybase,
     * then any other database. The branches differ only in how the ID is produced and how the
     * times are written. Failures, including an empty user name, are rethrown as their original
     * checked exceptions through sneakyThrow, although the method declares none.
     */
    public int add(User user) {
        int result = 0;
        if (connectionUrl.toLowerCase().indexOf("oracle") >= 0) {
            //Oracle用户添加代码
            if (user.getUserName() == null || user.getUserName().equals("")) {
                // The name check runs before the driver is loaded, so an empty name never opens a
                // connection.
                throw sneakyThrow(new Exception("无法创建新用户，UserName 不能为空。"));
            }
            String sql;
            //添加访问JDBC数据源
            try {
                Class.forName(this.driverClassName);
                Connection dbConn = DriverManager.getConnection(this.connectionUrl, this.dbUsername, this.dbPassword);
                // Oracle takes the next Users_Seq value before the insert and binds it as the ID,
                // so the ID is known without a second query and the log row is always written.
                sql = "select Users_Seq.nextval from dual";
                Statement stmt;
                stmt = dbConn.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                int v_ID = -1;
                if (rs.next()) {
                    v_ID = rs.getInt(1);
                }
                rs.close();
                stmt.close();

                sql = "insert into Users(";
                sql = sql + "ID,UserName,Password,DeptID,DeptName,CreateTime,UpdateTime,RoleID,RoleName,EmployNo,Duty,Sex,Tel,Email,Description,IP,CertPKCS7,Status)";
                sql = sql + " values(";
                sql = sql + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                PreparedStatement ps;
                ps = dbConn.prepareStatement(sql);

                ps.setInt(1, v_ID);
                ps.setString(2, user.getUserName());
                // An empty plain password falls back to 111111, and the fixed suffix is appended
                // before hashing. Such a user therefore logs in with 111111. Every branch repeats
                // this rule.
                String v_password = (user.plainPassword.equals("") ? "111111" : user.plainPassword) + "6223920FB";
                ps.setString(3, encryptMd5(v_password));
                ps.setInt(4, user.getDeptID());
                ps.setString(5, user.getDeptName());
                java.util.Date dt = new java.util.Date();
                // CreateTime and UpdateTime receive the same instant.
                Timestamp transactionTime2 = new Timestamp(dt.getTime());
                ps.setTimestamp(6, transactionTime2);
                ps.setTimestamp(7, transactionTime2);
                ps.setInt(8, user.getRoleID());
                ps.setString(9, user.getRoleName());
                ps.setString(10, user.getEmployNo());
                ps.setString(11, user.getDuty());
                ps.setString(12, user.getSex());
                ps.setString(13, user.getTel());
                ps.setString(14, user.getEmail());
                ps.setString(15, user.getDescription());
                ps.setString(16, user.getIP());
                ps.setString(17, user.getCertPKCS7());
                ps.setString(18, user.getStatus());
                ps.executeUpdate();
                ps.close();
                this.writeSysLog(dbConn, "新建用户", "用户名称=" + user.getUserName() + "，ID="
                        + v_ID + " 的用户新建成功。");
                dbConn.close();
                result = v_ID;
            } catch (SQLException ex) {
                throw sneakyThrow(ex);
            } catch (ClassNotFoundException ex) {
                throw sneakyThrow(ex);
            }
        } else if (connectionUrl.toLowerCase().indexOf("sqlite") >= 0) {
            //SQLite用户添加代码
            if (user.getUserName() == null || user.getUserName().equals("")) {
                throw sneakyThrow(new Exception("无法创建新用户，UserName 不能为空。"));
            }
            String sql;
            //添加访问JDBC数据源
            try {
                Class.forName(this.driverClassName);
                Connection dbConn = DriverManager.getConnection(this.connectionUrl, this.dbUsername, this.dbPassword);
                sql = "insert into Users(";
                sql = sql + "UserName,Password,DeptID,DeptName,CreateTime,UpdateTime,RoleID,RoleName,EmployNo,Duty,Sex,Tel,Email,Description,IP,CertPKCS7,Status)";
                sql = sql + " values(";
                sql = sql + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                PreparedStatement ps;
                ps = dbConn.prepareStatement(sql);

                ps.setString(1, user.getUserName());
                String v_password = (user.plainPassword.equals("") ? "111111" : user.plainPassword) + "6223920FB";
                ps.setString(2, encryptMd5(v_password));
                ps.setInt(3, user.getDeptID());
                ps.setString(4, user.getDeptName());
                java.util.Date dt = new java.util.Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // SQLite receives both times as yyyy-MM-dd HH:mm:ss text instead of Timestamp
                // values.
                String v_createtime = sdf.format(dt.getTime());
                ps.setString(5, v_createtime);
                ps.setString(6, v_createtime);
                ps.setInt(7, user.getRoleID());
                ps.setString(8, user.getRoleName());
                ps.setString(9, user.getEmployNo());
                ps.setString(10, user.getDuty());
                ps.setString(11, user.getSex());
                ps.setString(12, user.getTel());
                ps.setString(13, user.getEmail());
                ps.setString(14, user.getDescription());
                ps.setString(15, user.getIP());
                ps.setString(16, user.getCertPKCS7());
                ps.setString(17, user.getStatus());
                ps.executeUpdate();
                ps.close();

                int v_ID = -1;
                Statement stmt;
                stmt = dbConn.createStatement();
                // last_insert_rowid() reports the last insert made on this connection, so it must
                // run on dbConn after the insert. The log row is written only when a value comes
                // back.
                ResultSet rs = stmt.executeQuery("SELECT last_insert_rowid()");    //获取当前主键
                if (rs.next()) {
                    v_ID = rs.getInt(1);
                    this.writeSysLog(dbConn, "新建用户", "用户名称=" + user.getUserName() + "，ID="
                            + v_ID + " 的用户新建成功。");
                }

                rs.close();
                stmt.close();
                dbConn.close();
                result = v_ID;
            } catch (SQLException ex) {
                throw sneakyThrow(ex);
            } catch (ClassNotFoundException ex) {
                throw sneakyThrow(ex);
            }
        } else if (connectionUrl.toLowerCase().indexOf("sybase") >= 0) {
            //Sybase用户添加代码
            if (user.getUserName() == null || user.getUserName().equals("")) {
                throw sneakyThrow(new Exception("无法创建新用户，UserName 不能为空。"));
            }
            String sql;
            //添加访问JDBC数据源
            try {
                Class.forName(this.driverClassName);
                Connection dbConn = DriverManager.getConnection(this.connectionUrl, this.dbUsername, this.dbPassword);
                sql = "insert into Users(";
                sql = sql + "UserName,Password,DeptID,DeptName,CreateTime,UpdateTime,RoleID,RoleName,EmployNo,Duty,Sex,Tel,Email,Description,IP,CertPKCS7,Status)";
                sql = sql + " values(";
                sql = sql + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                PreparedStatement ps;
                // Sybase returns the new key through getGeneratedKeys, which works only when
                // RETURN_GENERATED_KEYS is requested at prepare time.
                ps = dbConn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

                ps.setString(1, user.getUserName());
                String v_password = (user.plainPassword.equals("") ? "111111" : user.plainPassword) + "6223920FB";
                ps.setString(2, encryptMd5(v_password));
                ps.setInt(3, user.getDeptID());
                ps.setString(4, user.getDeptName());

                java.util.Date dt = new java.util.Date();
                Timestamp transactionTime2 = new Timestamp(dt.getTime());
                ps.setTimestamp(5, transactionTime2);
                ps.setTimestamp(6, transactionTime2);

                ps.setInt(7, user.getRoleID());
                ps.setString(8, user.getRoleName());
                ps.setString(9, user.getEmployNo());
                ps.setString(10, user.getDuty());
                ps.setString(11, user.getSex());
                ps.setString(12, user.getTel());
                ps.setString(13, user.getEmail());
                ps.setString(14, user.getDescription());
                ps.setString(15, user.getIP());
                ps.setString(16, user.getCertPKCS7());
                ps.setString(17, user.getStatus());

                ps.executeUpdate();
                int v_ID = -1;
                ResultSet rs = ps.getGeneratedKeys();
                if (rs.next()) {
                    v_ID = rs.getInt(1);
                    rs.close();
                    this.writeSysLog(dbConn, "新建用户", "用户名称=" + user.getUserName() + "，ID="
                            + v_ID + " 的用户新建成功。");
                } else {
                    // Without a generated key the result is -1 and no log row is written.
                    rs.close();
                    v_ID = -1;
                }

                ps.close();
                dbConn.close();
                result = v_ID;
            } catch (SQLException ex) {
                throw sneakyThrow(ex);
            } catch (ClassNotFoundException ex) {
                throw sneakyThrow(ex);
            }

        } else {
            //其它类型数据库用户添加代码
            if (user.getUserName() == null || user.getUserName().equals("")) {
                throw sneakyThrow(new Exception("无法创建新用户，UserName 不能为空。"));
            }
            String sql;
            //添加访问JDBC数据源
            try {
                Class.forName(this.driverClassName);
                Connection dbConn = DriverManager.getConnection(this.connectionUrl, this.dbUsername, this.dbPassword);
                sql = "insert into Users(";
                sql = sql + "UserName,Password,DeptID,DeptName,CreateTime,UpdateTime,RoleID,RoleName,EmployNo,Duty,Sex,Tel,Email,Description,IP,CertPKCS7,Status)";
                sql = sql + " values(";
                sql = sql + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                PreparedStatement ps;
                ps = dbConn.prepareStatement(sql);

                ps.setString(1, user.getUserName());

                String v_password = (user.plainPassword.equals("") ? "111111" : user.plainPassword) + "6223920FB";
                ps.setString(2, encryptMd5(v_password));

                ps.setInt(3, user.getDeptID());
                ps.setString(4, user.getDeptName());

                java.util.Date dt = new java.util.Date();
                Timestamp transactionTime2 = new Timestamp(dt.getTime());
                ps.setTimestamp(5, transactionTime2);
                ps.setTimestamp(6, transactionTime2);

                ps.setInt(7, user.getRoleID());
                ps.setString(8, user.getRoleName());
                ps.setString(9, user.getEmployNo());
                ps.setString(10, user.getDuty());
                ps.setString(11, user.getSex());
                ps.setString(12, user.getTel());
                ps.setString(13, user.getEmail());
                ps.setString(14, user.getDescription());
                ps.setString(15, user.getIP());
                ps.setString(16, user.getCertPKCS7());
                ps.setString(17, user.getStatus());

                ps.executeUpdate();
                ps.close();

                int v_ID = -1;
                Statement stmt;
                stmt = dbConn.createStatement();
                // @@IDENTITY gives the last identity value of this session, so it is queried on
                // the same connection straight after the insert. The log row is written only when
                // a value comes back.
                ResultSet rs = stmt.executeQuery("SELECT @@IDENTITY");    //获取当前主键

                if (rs.next()) {
                    v_ID = rs.getInt(1);
                    this.writeSysLog(dbConn, "新建用户", "用户名称=" + user.getUserName() + "，ID="
                            + v_ID + " 的用户新建成功。");
                }
                rs.close();
                stmt.close();
                dbConn.close();
                result = v_ID;
            } catch (SQLException ex) {
                throw sneakyThrow(ex);
            } catch (ClassNotFoundException ex) {
                throw sneakyThrow(ex);
            }
        }
        return result;
    }

    /**
     * Overwrites every column except CreateTime on the row whose ID equals user.getID(). Returns
     * true and writes a log row when a row changed. The ID is concatenated into the SQL text,
     * while all other values are bound.
     */
    public boolean update(User user) {
        if (user.getUserName() == null || user.getUserName().equals("")) {
            throw sneakyThrow(new Exception("无法更新用户，UserName 不能为空。"));
        }
        boolean result = false;
        //添加访问JDBC数据源
        try {
            Class.forName(this.driverClassName);
            Connection dbConn = null;
            // When the URL mentions Microsoft Access, the connection passes only the charSet
            // property, without the configured user name and password.
            if (this.connectionUrl.toLowerCase().indexOf("microsoft access") >= 0) {
                //Microsoft Access 数据库以GBK字符集连接
                Properties prop = new Properties();
                prop.put("charSet", "GBK");
                dbConn = DriverManager.getConnection(this.connectionUrl, prop);

            } else {
                //对于其他数据库正常处理
                dbConn = DriverManager.getConnection(this.connectionUrl, this.dbUsername, this.dbPassword);
            }

            String sql;
            // The order of the set list fixes the parameter indexes below; for example, Password
            // is index 2 and Status is index 16.
            sql = "update Users set ";
            sql = sql + "UserName=?,";
            sql = sql + "Password=?,";
            sql = sql + "DeptID=?,";
            sql = sql + "DeptName=?,";
            sql = sql + "UpdateTime=?,";
            sql = sql + "RoleID=?,";
            sql = sql + "RoleName=?,";
            sql = sql + "EmployNo=?,";
            sql = sql + "Duty=?,";
            sql = sql + "Sex=?,";
            sql = sql + "Tel=?,";
            sql = sql + "Email=?,";
            sql = sql + "Description=?,";
            sql = sql + "IP=?,";
            sql = sql + "CertPKCS7=?,";
            sql = sql + "Status=?";
            sql = sql + " where ID=" + user.getID();
            PreparedStatement ps;
            ps = dbConn.prepareStatement(sql);

            ps.setString(1, user.getUserName());
            // With no new plain password, the digest in user.password is written back. The User
            // should therefore come from getModel or getQueryCollection, because a User built by a
            // caller carries an empty digest.
            if (!user.plainPassword.equals("")) {
                ps.setString(2, encryptMd5(user.plainPassword + "6223920FB"));
            } else {
                ps.setString(2, user.password);//保留原有的MD5信息
            }
            ps.setInt(3, user.getDeptID());
            ps.setString(4, user.getDeptName());
            java.util.Date dt = new java.util.Date();
            Timestamp transactionTime2 = new Timestamp(dt.getTime());
            ps.setTimestamp(5, transactionTime2);

            ps.setInt(6, user.getRoleID());
            ps.setString(7, user.getRoleName());
            ps.setString(8, user.getEmployNo());
            ps.setString(9, user.getDuty());
            ps.setString(10, user.getSex());
            ps.setString(11, user.getTel());
            ps.setString(12, user.getEmail());
            ps.setString(13, user.getDescription());
            ps.setString(14, user.getIP());
            ps.setString(15, user.getCertPKCS7());
            ps.setString(16, user.getStatus());
            int updateCount = ps.executeUpdate();
            // When no row matched the ID, nothing is logged and the result is false.
            if (updateCount > 0) {
                this.writeSysLog(dbConn, "修改用户", "用户名称=" + user.getUserName() + "，ID="
                        + user.getID() + " 的用户已被修改。");
                result = true;
            } else {
                result = false;
            }
            ps.close();
            dbConn.close();
        } catch (ClassNotFoundException ex) {
            throw sneakyThrow(ex);
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }

        return result;
    }

    /**
     * Returns null when no row has this ID. Otherwise it returns a User whose id is the argument
     * and whose password field holds the stored digest.
     */
    public User getModel(int ID) throws ClassNotFoundException, SQLException {
        User user = null;

        //添加访问JDBC数据源
        Class.forName(driverClassName);
        Connection dbConn = null;
        if (this.connectionUrl.toLowerCase().indexOf("microsoft access") >= 0) {
            //Microsoft Access 数据库以GBK字符集连接
            Properties prop = new Properties();
            prop.put("charSet", "GBK");
            dbConn = DriverManager.getConnection(this.connectionUrl, prop);
        } else {
            //对于其他数据库正常处理
            dbConn = DriverManager.getConnection(this.connectionUrl, this.dbUsername, this.dbPassword);
        }
        Statement stmt = dbConn.createStatement();

        ResultSet rs = stmt.executeQuery("select UserName,Password,DeptID,DeptName,CreateTime,UpdateTime,RoleID,RoleName,EmployNo,Duty,Sex,Tel,Email,Description,IP,CertPKCS7,Status from Users Where ID=" + ID);
        // The row's two timestamps are copied with clone, so a NULL CreateTime or UpdateTime makes
        // getTimestamp return null and the clone call throw NullPointerException.
        if (rs.next()) {
            user = new User();
            user.id = ID;
            user.setUserName(rs.getString("UserName"));
            user.password = rs.getString("Password");
            user.setDeptID(rs.getInt("DeptID"));
            user.setDeptName(rs.getString("DeptName"));

            //CreateTime
            user.createTime = (Date) rs.getTimestamp("CreateTime").clone();

            //UpdateTime
            user.updateTime = (Date) rs.getTimestamp("UpdateTime").clone();

            user.setRoleID(rs.getInt("RoleID"));
            user.setRoleName(rs.getString("RoleName"));
            user.setEmployNo(rs.getString("EmployNo"));
            user.setDuty(rs.getString("Duty"));
            user.setSex(rs.getString("Sex"));
            user.setTel(rs.getString("Tel"));
            user.setEmail(rs.getString("Email"));
            user.setDescription(rs.getString("Description"));
            user.setIP(rs.getString("IP"));
            user.setCertPKCS7(rs.getString("CertPKCS7"));
            user.setStatus(rs.getString("Status"));
        }
        rs.close();
        stmt.close();
        dbConn.close();

        return user;
    }

    //参数（参数id=用户ID，参数oldPwd=原用户密码，参数newPwd=新用户密码）
    public boolean changeUserPassword(int id, String oldPwd, String newPwd) throws ClassNotFoundException, SQLException {
        // True only when the old password, hashed with the fixed suffix, matches the row with this
        // ID and the update then changes exactly one row. A wrong old password or an unknown ID
        // gives false and changes nothing.
        boolean result = false;

        //连接数据库验证oldPwd
        //添加访问JDBC数据源
        Class.forName(driverClassName);
        Connection dbConn = DriverManager.getConnection(connectionUrl, dbUsername, dbPassword);
        PreparedStatement ps = dbConn.prepareStatement("select ID from Users Where ID=? and Password=?");
        ps.setInt(1, id);
        ps.setString(2, encryptMd5(oldPwd + "6223920FB"));
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            rs.close();
            ps.close();
            //对新密码进行MD5加密存储到数据库中
            ps = dbConn.prepareStatement("update Users set Password=? where ID=?");
            // The new password is hashed the same way as in add and login, so the user can log in
            // with it next time.
            ps.setString(1, encryptMd5(newPwd + "6223920FB"));
            ps.setInt(2, id);
            int updateResult = ps.executeUpdate();
            if (updateResult == 1) {
                result = true;
            }
        } else {
            result = false;
            rs.close();
        }

        ps.close();
        dbConn.close();
        return result;
    }

    /**
     * Returns the ID of the first user whose name and password digest both match, or -1. The
     * password is hashed with the same suffix as in add, so a user added with an empty password
     * must log in with 111111.
     */
    public int login(String user, String password) throws ClassNotFoundException, SQLException {
        int int_result = -1;

        //连接数据库验证用户名和密码
        //添加访问JDBC数据源
        Class.forName(driverClassName);
        Connection dbConn = DriverManager.getConnection(connectionUrl, dbUsername, dbPassword);
        PreparedStatement ps = dbConn.prepareStatement("select ID from Users Where UserName=? and Password=?");
        ps.setString(1, user);
        ps.setString(2, encryptMd5(password + "6223920FB"));

        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            int_result = rs.getInt("ID");
        }

        rs.close();
        ps.close();
        dbConn.close();
        return int_result;
    }

    /**
     * @param SqlWhere 例如，参数SqlWhere调用格式 ="where UserName like '张%'"
     *                 备注：需要程序员过滤敏感词
     * @return
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public List getQueryCollection(String SqlWhere) throws ClassNotFoundException, SQLException {
        //参数SqlWhere包括参数值前后的单引号部分
        List<User> userList = new ArrayList<User>();    //容纳User对象的集合

        //添加访问JDBC数据源
        Class.forName(driverClassName);
        Connection dbConn = DriverManager.getConnection(connectionUrl, dbUsername, dbPassword);
        Statement stmt = dbConn.createStatement();

        // SqlWhere is appended after the table name with no processing, so an empty string returns
        // every user.
        ResultSet rs = stmt.executeQuery("select ID,UserName,Password,DeptID,DeptName,CreateTime,UpdateTime,RoleID,RoleName,EmployNo,Duty,Sex,Tel,Email,Description,IP,CertPKCS7,Status from Users " + SqlWhere);
        // Each row's timestamps are cloned, so a NULL CreateTime or UpdateTime throws
        // NullPointerException and no list is returned.
        while (rs.next()) {
            User user = new User();
            user.id = rs.getInt("ID");
            user.setUserName(rs.getString("UserName"));
            user.password = rs.getString("Password");
            user.setDeptID(rs.getInt("DeptID"));
            user.setDeptName(rs.getString("DeptName"));

            //CreateTime
            user.createTime = (Date) rs.getTimestamp("CreateTime").clone();

            //UpdateTime
            user.updateTime = (Date) rs.getTimestamp("UpdateTime").clone();

            user.setRoleID(rs.getInt("RoleID"));
            user.setRoleName(rs.getString("RoleName"));
            user.setEmployNo(rs.getString("EmployNo"));
            user.setDuty(rs.getString("Duty"));
            user.setSex(rs.getString("Sex"));
            user.setTel(rs.getString("Tel"));
            user.setEmail(rs.getString("Email"));
            user.setDescription(rs.getString("Description"));
            user.setIP(rs.getString("IP"));
            user.setCertPKCS7(rs.getString("CertPKCS7"));
            user.setStatus(rs.getString("Status"));

            userList.add(user);
        }

        rs.close();
        stmt.close();
        dbConn.close();
        return userList;
    }

    /**
     * 将受检异常原样抛出，不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at each call site, so a
        // checked exception passes through without a throws clause. The RuntimeException return
        // type lets callers write throw sneakyThrow(...), so the compiler treats that branch as
        // ending there.
        throw (T) thrown;
    }
}
