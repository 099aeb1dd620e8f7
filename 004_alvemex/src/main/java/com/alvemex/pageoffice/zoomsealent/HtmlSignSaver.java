/*
 * Builds the list of seal records stored for one page. The constructor settles the JDBC connection
 * settings once. They come from the servlet context's posealdb-* init parameters, or, when
 * posealdb-driver is absent, from an ODBC URL for the seal.mdb Access file under WEB-INF/lib.
 * getSignCollection then opens its own connection and selects the HTMLSignature rows whose PageID
 * matches. It decodes each Signature value with CertSigner.decode, parses the result as XML and
 * copies its elements into a Seal. The constructor's check must pass before any query can run, and
 * each call opens and closes a separate connection.
 */
package com.alvemex.pageoffice.zoomsealent;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class HtmlSignSaver {

    private HttpServletRequest request;
    private String driverClass = ""; //保存数据库驱动器
    private String url = ""; //保存数据库url 
    private String username = ""; //保存数据库用户名
    private String password = ""; //保存数据库密码
    private String pageId;

    /**
     * 构造函数（可以设置数据库的连接信息）
     */
    @SneakyThrows
    public HtmlSignSaver(HttpServletRequest request, String pageId) {
        // The request is only used during construction to reach the session's servlet context;
        // @SneakyThrows lets the checked Exception below escape without a throws clause.
        this.request = request;
        // A null, empty or whitespace-only pageId such as "  " fails here, so every later query
        // runs with a non-blank key.
        if(pageId == null || pageId.trim().equals("")) {
            throw new Exception("pageID 参数不能为空，必须传值。");
        }
        this.pageId = pageId;
        // getRealPath returns null when the container cannot map the resource to a file system
        // path; the fallback then appends the relative path to the context root URL's path.
        String dbPath = this.request.getSession().getServletContext().getRealPath("/WEB-INF/lib/seal.mdb");
        if (dbPath == null) {  //如果按照默认路径找不到数据库
            try {
                String contextPath = this.request.getSession().getServletContext().getResource("/").getPath();
                dbPath = contextPath + "WEB-INF/lib/seal.mdb";
            } catch (MalformedURLException ex) {

            }
        }
        //如果没有设置数据库配置信息，则走本地access
        if (this.request.getSession().getServletContext().getInitParameter("posealdb-driver") == null) { 
            this.driverClass = "sun.jdbc.odbc.JdbcOdbcDriver";
            // With this default URL the lower-cased check in getSignCollection finds "microsoft
            // access", so the connection is opened with the GBK charSet property and without user
            // name or password.
            this.url = "jdbc:odbc:driver={Microsoft Access Driver (*.mdb, *.accdb)};DBQ=" + dbPath;
        } else { //获取用户的数据库连接设置
            // Only posealdb-driver decides the branch; the url, username and password parameters
            // are read as they are and each may be null.
            this.driverClass = this.request.getSession().getServletContext().getInitParameter("posealdb-driver");
            this.url = this.request.getSession().getServletContext().getInitParameter("posealdb-url");
            this.username = this.request.getSession().getServletContext().getInitParameter("posealdb-username");
            this.password = this.request.getSession().getServletContext().getInitParameter("posealdb-password");
        }
    }

    /**
     * 得到存放在动态数组中的印章信息
     */
    public List getSignCollection() throws IOException, ClassNotFoundException, SQLException, ParserConfigurationException, SAXException {
        List signatureArray = new ArrayList();
        Connection conn;
        // Loads the driver class so DriverManager can find it; a driver missing from the classpath
        // ends the call with ClassNotFoundException.
        Class.forName(this.driverClass);
        // A configured URL without the phrase "microsoft access" takes the else branch and
        // connects with the stored user name and password.
        if (this.url.toLowerCase().indexOf("microsoft access") >= 0) { //创建conn
            Properties prop = new Properties();
            prop.put("charSet", "GBK");
            conn = DriverManager.getConnection(this.url, prop);
        } else {
            conn = DriverManager.getConnection(this.url, this.username, this.password);
        }
        // The finally block closes the connection whether the loop returns normally or throws part
        // way through.
        try {
            PreparedStatement st = conn
                    .prepareStatement("select ID,SealID,PageID,Signature from HTMLSignature where PageID=?");
            st.setString(1, this.pageId);
            ResultSet rs = st.executeQuery();

            //构建印章信息
            while (rs.next()) {
                Seal seal = new Seal();
                String signatureStr = CertSigner.decode(rs.getString("Signature"));
                // The decoded text becomes bytes in the platform default charset before the XML
                // parser reads it.
                ByteArrayInputStream stream = new ByteArrayInputStream(signatureStr.getBytes());
                // This sets a JVM-wide system property on every row, so later
                // DocumentBuilderFactory.newInstance calls anywhere in the process get this
                // implementation.
                System.setProperty("javax.xml.parsers.DocumentBuilderFactory", 
                            "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");  
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            
                // Any DOCTYPE declaration is rejected, so a signature whose XML contains one makes
                // parse throw SAXException.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(stream);
                Element ele = doc.getDocumentElement();
                // Only the first match of each tag is read. A missing tag makes item(0) null and
                // throws NullPointerException, and a non-numeric ID throws NumberFormatException;
                // either ends the whole call.
                seal.id = Integer.parseInt(ele.getElementsByTagName("ID").item(0).getTextContent());
                seal.setSealName(ele.getElementsByTagName("Name").item(0).getTextContent());
                seal.setSealType(ele.getElementsByTagName("SealType").item(0).getTextContent());
                seal.setSignerName(ele.getElementsByTagName("Signer").item(0).getTextContent());
                seal.setAuthType(ele.getElementsByTagName("AuthType").item(0).getTextContent());
                seal.setDeptName(ele.getElementsByTagName("DeptName").item(0).getTextContent());
                seal.setCertSerialNum(ele.getElementsByTagName("CertSN").item(0).getTextContent());
                // The Image element carries Base64 text, which is decoded to the raw bytes stored
                // as the seal image.
                byte[] image = Base64.decodeBase64(ele.getElementsByTagName("Image").item(0).getTextContent());
                seal.setSealImage(image);
                signatureArray.add(seal);
            }
            rs.close();
            st.close();
            // No matching row gives an empty list, not null.
            return signatureArray;
        } finally {
            conn.close();
        }
    }

}
