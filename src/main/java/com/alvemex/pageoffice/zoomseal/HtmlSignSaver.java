/*
 * Reads the seals recorded for a single page into a list. Construction fixes the JDBC driver, URL
 * and credentials. They come from the posealdb-* init parameters of the servlet context, or, when
 * no posealdb-driver is set, from an ODBC Access URL pointing at WEB-INF/lib/seal.mdb. Each
 * getSignCollection call opens a connection and queries HTMLSignature by PageID. Every Signature
 * value goes through PngDpiImages.decodeScrambledBase64, is parsed as UTF-8 XML and is copied into
 * a Seal. Only the fields set in the constructor are shared between calls.
 */
package com.alvemex.pageoffice.zoomseal;

import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;
import com.alvemex.pageoffice.zoomsealent.PngDpiImages;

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
    private String driverClass = "";
    private String url = "";
    private String username = "";
    private String password = "";
    private String pageId;

    @SneakyThrows
    public HtmlSignSaver(HttpServletRequest request, String pageId) {
        // The request serves only to reach the servlet context here; @SneakyThrows lets the
        // checked Exception thrown below leave the constructor undeclared.
        this.request = request;
        // Rejects a missing or blank pageId, for example "" or "   ", before any database setting
        // is resolved.
        if(pageId == null || pageId.trim().equals("")) {
            throw new Exception("pageID 参数不能为空，必须传值。");
        }
        this.pageId = pageId;
        // When getRealPath gives null because the resource has no file system path, the path is
        // rebuilt from the context root resource URL.
        String dbPath = this.request.getSession().getServletContext().getRealPath("/WEB-INF/lib/seal.mdb");
        if (dbPath == null) {  
            try {
                String contextPath = this.request.getSession().getServletContext().getResource("/").getPath();
                dbPath = contextPath + "WEB-INF/lib/seal.mdb";
            } catch (MalformedURLException ex) {

            }
        }
        // The presence of posealdb-driver alone picks the branch; the other three parameters are
        // taken as they are and may be null.
        if (this.request.getSession().getServletContext().getInitParameter("posealdb-driver") == null) { 
            this.driverClass = "sun.jdbc.odbc.JdbcOdbcDriver";
            // This URL contains "Microsoft Access", so getSignCollection connects with the GBK
            // charSet property and without credentials.
            this.url = "jdbc:odbc:driver={Microsoft Access Driver (*.mdb, *.accdb)};DBQ=" + dbPath;
        } else { 
            this.driverClass = this.request.getSession().getServletContext().getInitParameter("posealdb-driver");
            this.url = this.request.getSession().getServletContext().getInitParameter("posealdb-url");
            this.username = this.request.getSession().getServletContext().getInitParameter("posealdb-username");
            this.password = this.request.getSession().getServletContext().getInitParameter("posealdb-password");
        }
    }

    public List getSignCollection() throws IOException, ClassNotFoundException, SQLException, ParserConfigurationException, SAXException {
        List signatureArray = new ArrayList();
        Connection conn;
        // Registers the configured driver; an unknown class name throws ClassNotFoundException
        // before any connection is tried.
        Class.forName(this.driverClass);
        // The test is case-insensitive because the URL is lower-cased first; URLs without the
        // phrase use the username and password fields.
        if (this.url.toLowerCase().indexOf("microsoft access") >= 0) { //创建conn
            Properties prop = new Properties();
            prop.put("charSet", "GBK");
            conn = DriverManager.getConnection(this.url, prop);
        } else {
            conn = DriverManager.getConnection(this.url, this.username, this.password);
        }
        // Closing the connection in finally runs both after the return and after any exception
        // from the query or parsing.
        try {
            PreparedStatement st = conn
                    .prepareStatement("select ID,SealID,PageID,Signature from HTMLSignature where PageID=?");
            st.setString(1, this.pageId);
            ResultSet rs = st.executeQuery();

            //构建印章信息
            while (rs.next()) {
                Seal seal = new Seal();
                String signatureStr = PngDpiImages.decodeScrambledBase64(rs.getString("Signature"));
                // The decoded XML text is encoded as UTF-8 so the parser sees the same bytes on
                // every platform.
                ByteArrayInputStream stream = new ByteArrayInputStream(signatureStr.getBytes(StandardCharsets.UTF_8));
                // A system property affects the whole JVM and is set again for each row; later
                // DocumentBuilderFactory.newInstance calls in any code get this implementation.
                System.setProperty("javax.xml.parsers.DocumentBuilderFactory", 
                            "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");  
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            
                // Forbids DOCTYPE declarations; XML containing one fails in parse with
                // SAXException.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(stream);
                Element ele = doc.getDocumentElement();
                // Each field comes from the first element with that tag. An absent tag yields a
                // null item and a NullPointerException, and a non-integer ID yields
                // NumberFormatException, aborting the whole list.
                seal.id = Integer.parseInt(ele.getElementsByTagName("ID").item(0).getTextContent());
                seal.setSealName(ele.getElementsByTagName("Name").item(0).getTextContent());
                seal.setSealType(ele.getElementsByTagName("SealType").item(0).getTextContent());
                seal.setSignerName(ele.getElementsByTagName("Signer").item(0).getTextContent());
                seal.setAuthType(ele.getElementsByTagName("AuthType").item(0).getTextContent());
                seal.setDeptName(ele.getElementsByTagName("DeptName").item(0).getTextContent());
                seal.setCertSerialNum(ele.getElementsByTagName("CertSN").item(0).getTextContent());
                // The Base64 text of the Image element is turned into the raw bytes kept as the
                // seal image.
                byte[] image = Base64.decodeBase64(ele.getElementsByTagName("Image").item(0).getTextContent());
                seal.setSealImage(image);
                signatureArray.add(seal);
            }
            rs.close();
            st.close();
            // When no row matches the pageId, the returned list is empty.
            return signatureArray;
        } finally {
            conn.close();
        }
    }

}
