/*
 * Inserts and deletes rows of the UserSealImage table over JDBC, using connection settings read
 * from servlet context init parameters when the manager is constructed. add validates the record
 * and checks through UserManager that the owner exists. It then stores image data converted by
 * ImageUtil together with a thumbnail built from the same input, and returns the generated key.
 * delete first reads the row on a separate connection to confirm it exists, then deletes it by ID,
 * and deleteByUserId removes every row of one user. Each method opens and closes its own
 * connections rather than sharing one.
 */
package com.alvemex.pageoffice.zoomsealent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import lombok.Lombok;

public class UserSealImageManager {

    private HttpServletRequest request;
    private String dbDriver;
    private String dbUrl;
    private String dbUsername;
    private String dbPassword;

    public UserSealImageManager(HttpServletRequest request) {
        this.request = request;

        // getSession() creates a session if the request has none, so constructing a manager can
        // start a session as a side effect.
        dbDriver = this.request.getSession().getServletContext().getInitParameter("zmsealdb-driver");
        dbUrl = this.request.getSession().getServletContext().getInitParameter("zmsealdb-url");
        dbUsername = this.request.getSession().getServletContext().getInitParameter("zmsealdb-username");
        dbPassword = this.request.getSession().getServletContext().getInitParameter("zmsealdb-password");
    }

    /**
     * 添加一条新UserSealImage记录。
     *
     * @param userSealImage
     * @return 添加成功，返回新增加UserSealImage记录的ID；添加失败，返回-1
     */
    public int add(UserSealImage userSealImage) {

        try {
            // The setters already trim, so a whitespace-only name arrives here as "" and fails
            // this check too.
            if (userSealImage.getImageName() == null || userSealImage.getImageName().trim().equals("")) {
                throw new Exception("无法添加新图片，ImageName 不能为空。");
            }

            if (userSealImage.getImageData() == null || userSealImage.getImageData().trim().equals("")) {
                throw new Exception("无法添加新图片，ImageData 不能为空。");
            }

            // userId defaults to -1, not null, so only an explicit setUserId(null) fails here; -1
            // goes on to the existence check.
            if (userSealImage.getUserId() == null) {
                throw new Exception("无法添加新图片，UserId 不能为空。");
            }

            UserManager _userMgr = new UserManager(request);
            if (!_userMgr.exists(userSealImage.getUserId())) {
                throw new Exception("无法添加新图片，UserId 的值不存在。");
            }

            Class.forName(dbDriver);
            Connection dbConn = DriverManager.getConnection(dbUrl,
                    dbUsername, dbPassword);

            int lastId = -1;
            Statement statement = dbConn.createStatement();
            PreparedStatement pss = dbConn
                    .prepareStatement(
                            "insert into UserSealImage(`ImageName`, `ImageData`, `ThnImageData`, `UserId`) value(?,?,?,?)",
                            Statement.RETURN_GENERATED_KEYS);

            pss.setString(1, userSealImage.getImageName());

            // Column 2 gets the converted original and column 3 a thumbnail, both derived from the
            // same untouched input string.
            pss.setString(2, ImageUtil.setOriginalImageDPI(userSealImage.getImageData()));
            pss.setString(3, ImageUtil.getThumbnailImageBase64(userSealImage.getImageData()));
            pss.setInt(4, userSealImage.getUserId());

            int flag = pss.executeUpdate();
            // lastId stays -1 unless exactly one row was inserted and the driver returned a
            // generated key.
            if (flag == 1) {
                ResultSet rs = pss.getGeneratedKeys();
                if (rs.next()) {
                    lastId = rs.getInt(1);
                }
            }
            pss.close();
            statement.close();
            dbConn.close();

            return lastId;
        } catch (Throwable throwable) {
            // Validation Exceptions and SQL errors alike are rethrown unchanged but unchecked, so
            // callers see them without a throws clause.
            throw Lombok.sneakyThrow(throwable);
        }

    }

    /**
     * 删除一条图片记录，若该图片不存在则抛出异常
     *
     * @param imageId
     * @return 删除是否成功
     */
    public boolean delete(int imageId) {
        Connection dbConn = null;
        try {
            Class.forName(dbDriver);
            dbConn = DriverManager.getConnection(
                    dbUrl,
                    dbUsername, dbPassword);
            Connection dbConn1 = null;
            Statement statement1 = null;
            ResultSet rs1 = null;
            UserSealImage _userSealImage = null;
            // A second connection is used only for the existence lookup and is closed before the
            // delete runs on dbConn.
            Class.forName(dbDriver);
            dbConn1 = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);

            statement1 = dbConn1.createStatement();
            // imageId is an int, so the concatenated SQL always holds a plain numeric literal,
            // e.g. "... Where ID=42".
            String sql1 = "select `ImageName`, `ImageData`, `ThnImageData`, `UserId` from UserSealImage Where ID=" + imageId;
            rs1 = statement1.executeQuery(sql1);

            if (rs1.next()) {
                _userSealImage = new UserSealImage();

                _userSealImage.setId(imageId);
                _userSealImage.setImageName(rs1.getString("ImageName"));
                _userSealImage.setImageData(rs1.getString("ImageData"));
                _userSealImage.setThnImageData(rs1.getString("ThnImageData"));

                _userSealImage.setUserId(rs1.getInt("UserId"));

            }

            rs1.close();
            statement1.close();
            dbConn1.close();

            // A missing row surfaces as an exception through sneakyThrow, not as a false return.
            if (_userSealImage == null) {
                throw new Exception("无法删除图片，该图片不存在。");
            }
            // 执行删除操作
            PreparedStatement statement = dbConn
                    .prepareStatement("DELETE from UserSealImage Where ID = " + imageId);
            int flag = statement.executeUpdate();
            // A count other than 1 returns false; the finally block still closes dbConn on this
            // path and on exceptions.
            if (flag != 1) {
                return false;
            } else {
                statement.close();
                dbConn.close();
            }

            return true;
        } catch (Throwable throwable) {
            throw Lombok.sneakyThrow(throwable);
        } finally {
            // Errors from closing are ignored; after the normal path has already closed dbConn,
            // closing again is a no-op under JDBC.
            if (dbConn != null) try { dbConn.close(); } catch (SQLException e) { }
        }
    }




    /**
     * Unlike add and delete, failures here propagate as declared checked exceptions rather than
     * through sneakyThrow.
     */
    public boolean deleteByUserId(int userId) throws ClassNotFoundException, SQLException {

        Class.forName(dbDriver);
        Connection dbConn = DriverManager.getConnection(dbUrl,
                dbUsername, dbPassword);


        // 执行删除操作
        PreparedStatement statement = dbConn.prepareStatement("DELETE from UserSealImage Where UserId = " + userId);
       int flag = statement.executeUpdate();
        if (flag < 0) {// 该用户没有印章图片（影响行数为0）时也返回true
            return false;
        } else {
            statement.close();
            dbConn.close();
        }

        // For example, deleting 0 or 3 rows both return true.
        return true;
    }
}
