/*
 * Reads and writes rows of the Seals table through plain JDBC, opening a new connection for each
 * call and closing it in a finally block. The constructor takes driver, URL and credentials from
 * servlet context init parameters, or falls back to an SQLite file under WEB-INF/lib that
 * setPoSealDBPath can later replace. Substring tests on the lower-cased connection URL choose how
 * a new row's ID is obtained and how its times are written. New seals enter with the applied
 * status, Grant moves them to the granted status, Delete removes them and getQueryCollection reads
 * them back as Seal objects.
 */
package com.alvemex.pageoffice.zoomseal;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 印章管理类。提供了 Seals 表的数据库操作方法，连接方式与 UserManager 相同。
 */
public class SealManager {

    /** 新添加的印章处于申请状态，授权后才提供给签章客户端 */
    private static final String STATUS_APPLIED = "申请";
    /**
     * Written by Grant. add and Grant are the only methods here that write Status, so rows written
     * by this class hold either this value or STATUS_APPLIED.
     */
    private static final String STATUS_GRANTED = "有效";

    private HttpServletRequest request;
    private String driverClassName = "";
    private String connectionUrl = "";
    private String dbUsername = "";
    private String dbPassword = "";

    /**
     * 构造函数。用于读取配置信息。
     *
     * @param request
     */
    public SealManager(HttpServletRequest request) {
        this.request = request;

        // getRealPath returns null when the container cannot map the path to a file on disk, so
        // the path is rebuilt from the root resource URL instead.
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
        // Without the posealdb-driver parameter the other posealdb parameters are ignored, and
        // SQLite is used with an empty user name and password.
        if (v_dbdriver == null) {
            //当没有配置的情况下，默认SQLite
            driverClassName = "org.sqlite.JDBC";
            connectionUrl = "jdbc:sqlite:" + dbPath;
        } else {
            //当有配置的情况下，则根据配置的参数来连接数据库
            driverClassName = v_dbdriver;
            // A parameter that is not configured gives null, and that null is passed on to
            // DriverManager as is.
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
        // The override takes effect only while the default SQLite driver is in use; with a
        // configured driver the call does nothing. Because connections are opened per call, it
        // applies from the next call that connects.
        if (driverClassName.equals("org.sqlite.JDBC")) {
            connectionUrl = "jdbc:sqlite:" + urlPath;
        }
    }

    /**
     * Loads the driver class by name and opens a fresh connection on every call. Each caller
     * closes that connection in its own finally block.
     */
    private Connection connect() throws ClassNotFoundException, SQLException {
        Class.forName(driverClassName);
        return DriverManager.getConnection(connectionUrl, dbUsername, dbPassword);
    }

    /**
     * 添加印章，状态为“申请”。
     *
     * @return 新印章的ID
     */
    public int add(Seal seal) throws ClassNotFoundException, SQLException {
        // A null or empty name is rejected as an SQLException before any connection is opened.
        if (seal.getSealName() == null || seal.getSealName().equals("")) {
            throw new SQLException("无法添加印章，SealName 不能为空。");
        }
        // The lower-cased URL decides the dialect. oracle draws the ID from a sequence, sybase
        // asks the driver for generated keys, sqlite uses last_insert_rowid() and any other
        // database uses @@IDENTITY.
        String url = connectionUrl.toLowerCase();
        Connection dbConn = connect();
        try {
            int v_ID = -1;
            String columns = "SealName,SealType,SignerName,SignerID,DeptID,DeptName,CreateTime,UpdateTime,Status,AuthType,CertSerialNum,SealImage,SealImageType";
            String values = "?,?,?,?,?,?,?,?,?,?,?,?,?";
            if (url.indexOf("oracle") >= 0) {
                Statement stmt = dbConn.createStatement();
                ResultSet rs = stmt.executeQuery("select Seals_Seq.nextval from dual");
                if (rs.next()) {
                    v_ID = rs.getInt(1);
                }
                rs.close();
                stmt.close();
                // The sequence value goes into the SQL text as a literal, not as a placeholder, so
                // the 13 parameter indexes below are the same for every dialect. For example, ID
                // 42 gives values(42,?,?,...).
                columns = "ID," + columns;
                values = v_ID + "," + values;
            }
            PreparedStatement ps = url.indexOf("sybase") >= 0
                    ? dbConn.prepareStatement("insert into Seals(" + columns + ") values(" + values + ")", Statement.RETURN_GENERATED_KEYS)
                    : dbConn.prepareStatement("insert into Seals(" + columns + ") values(" + values + ")");
            ps.setString(1, seal.getSealName());
            ps.setString(2, seal.getSealType());
            ps.setString(3, seal.getSignerName());
            ps.setInt(4, seal.getSignerID());
            ps.setInt(5, seal.getDeptID());
            ps.setString(6, seal.getDeptName());
            java.util.Date dt = new java.util.Date();
            // SQLite gets both times as yyyy-MM-dd HH:mm:ss text and other databases get a
            // Timestamp. Both columns receive the same instant, so a new row's CreateTime equals
            // its UpdateTime.
            if (url.indexOf("sqlite") >= 0) {
                String v_createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
                ps.setString(7, v_createtime);
                ps.setString(8, v_createtime);
            } else {
                ps.setTimestamp(7, new Timestamp(dt.getTime()));
                ps.setTimestamp(8, new Timestamp(dt.getTime()));
            }
            // The caller's status is ignored; every new seal starts as STATUS_APPLIED until Grant
            // changes it.
            ps.setString(9, STATUS_APPLIED);
            ps.setString(10, seal.getAuthType());
            ps.setString(11, seal.getCertSerialNum());
            ps.setBytes(12, seal.getSealImage());
            ps.setString(13, seal.getSealImageType());
            ps.executeUpdate();
            // The key is read on the same connection straight after the insert, because
            // last_insert_rowid() and @@IDENTITY report the last insert of the current connection.
            // For Oracle the ID is already known from the sequence. If no row comes back, the
            // method returns -1.
            if (url.indexOf("sybase") >= 0) {
                ResultSet rs = ps.getGeneratedKeys();
                if (rs.next()) {
                    v_ID = rs.getInt(1);
                }
                rs.close();
            } else if (url.indexOf("oracle") < 0) {
                Statement stmt = dbConn.createStatement();
                ResultSet rs = stmt.executeQuery(url.indexOf("sqlite") >= 0 ? "SELECT last_insert_rowid()" : "SELECT @@IDENTITY");
                if (rs.next()) {
                    v_ID = rs.getInt(1);
                }
                rs.close();
                stmt.close();
            }
            ps.close();
            return v_ID;
        } finally {
            dbConn.close();
        }
    }

    /**
     * 授权印章：印章离开“申请”状态，可以提供给签章客户端。
     */
    public boolean Grant(int ID) throws ClassNotFoundException, SQLException {
        // Returns true only if a row with this ID was changed; an unknown ID gives false, not an
        // error.
        return update("update Seals set Status=? where ID=?", STATUS_GRANTED, ID);
    }

    public boolean Delete(int ID) throws ClassNotFoundException, SQLException {
        return update("delete from Seals where ID=?", null, ID);
    }

    /**
     * Binds status at index 1 when it is not null and the ID after it. Grant(5) binds the status
     * at 1 and 5 at 2, while Delete(5), which passes null, binds only 5 at 1. Returns true when at
     * least one row was affected.
     */
    private boolean update(String sql, String status, int ID) throws ClassNotFoundException, SQLException {
        Connection dbConn = connect();
        try {
            PreparedStatement ps = dbConn.prepareStatement(sql);
            int index = 1;
            if (status != null) {
                ps.setString(index++, status);
            }
            ps.setInt(index, ID);
            int rows = ps.executeUpdate();
            ps.close();
            return rows > 0;
        } finally {
            dbConn.close();
        }
    }

    public boolean exists(int ID) throws ClassNotFoundException, SQLException {
        Connection dbConn = connect();
        try {
            PreparedStatement ps = dbConn.prepareStatement("select ID from Seals where ID=?");
            ps.setInt(1, ID);
            ResultSet rs = ps.executeQuery();
            boolean existsFlag = rs.next();
            rs.close();
            ps.close();
            return existsFlag;
        } finally {
            dbConn.close();
        }
    }

    /**
     * 查询印章。
     *
     * @param SqlWhere 追加在查询语句之后的条件和排序，例如 " order by ID desc"
     */
    public List getQueryCollection(String SqlWhere) throws ClassNotFoundException, SQLException {
        // SqlWhere is appended to the select text unchanged, so an empty string returns every
        // seal.
        List result = new ArrayList();
        Connection dbConn = connect();
        try {
            Statement stmt = dbConn.createStatement();
            ResultSet rs = stmt.executeQuery("select ID,SealName,SealType,SignerName,SignerID,DeptID,DeptName,Status,"
                    + "AuthType,CertSerialNum,SealImage,SealImageType from Seals " + SqlWhere);
            while (rs.next()) {
                Seal seal = new Seal();
                // ID has no setter, so the package-private field is assigned directly. Status is
                // copied from the row as stored.
                seal.id = rs.getInt("ID");
                seal.setSealName(rs.getString("SealName"));
                seal.setSealType(rs.getString("SealType"));
                seal.setSignerName(rs.getString("SignerName"));
                seal.setSignerID(rs.getInt("SignerID"));
                seal.setDeptID(rs.getInt("DeptID"));
                seal.setDeptName(rs.getString("DeptName"));
                seal.setStatus(rs.getString("Status"));
                seal.setAuthType(rs.getString("AuthType"));
                seal.setCertSerialNum(rs.getString("CertSerialNum"));
                seal.setSealImage(rs.getBytes("SealImage"));
                seal.setSealImageType(rs.getString("SealImageType"));
                result.add(seal);
            }
            rs.close();
            stmt.close();
            return result;
        } finally {
            dbConn.close();
        }
    }
}
