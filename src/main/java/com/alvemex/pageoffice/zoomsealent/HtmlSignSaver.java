/*
 * Loads the signature seals stored for one page. The constructor checks the page ID and takes the
 * JDBC driver and connection settings from servlet context init parameters; when no driver
 * parameter is set, it falls back to an ODBC URL over a seal.mdb file under WEB-INF/lib.
 * getSignCollection then connects with those settings and selects every HTMLSignature row for the
 * page. It decodes each Signature value into an XML document and copies that document's fields
 * into a Seal. Only the constructor assigns the fields, so construction must succeed before any
 * query.
 */
package com.alvemex.pageoffice.zoomsealent;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class HtmlSignSaver {
	private HttpServletRequest request;
	private String driverClassName = "";

	private String url = "";
	private String username = "";
	private String password = "";

	private String pageId;

	/**
	 * 初始化印章数据库连接信息
	 * 
	 * @param request
	 *            HttpServletRequest对象
	 * @param pageId
	 *            PageID，不能为空
	 */
	public HtmlSignSaver(HttpServletRequest request, String pageId) {
		this.request = request;

		// A null, empty or whitespace-only pageId ends construction with an undeclared checked
		// Exception, before any path or driver lookup.
		if (pageId == null || pageId.trim().equals(""))
			throw sneakyThrow(new Exception("pageID 参数不能为空，必须传值。"));
		else
			this.pageId = pageId;
		 // getRealPath returns null when the container cannot map the path onto the file system;
		 // the path is then rebuilt from the web root's resource URL.
		 String sealPathString =
		 this.request.getSession().getServletContext().getRealPath("/WEB-INF/lib/seal.mdb");

		if (sealPathString == null) {
			try {
				URL rootUrl = this.request.getSession().getServletContext()
						.getResource("/");
				String sealpath = rootUrl.getPath();
				sealPathString = sealpath + "WEB-INF/lib/seal.mdb";
			} catch (MalformedURLException e) {
			}
		}

		String sealdbDriver = this.request.getSession().getServletContext()
				.getInitParameter("posealdb-driver");
		// With no posealdb-driver parameter, the bridge driver and a URL pointing at the seal file
		// are used, and the username and password stay empty. Otherwise all four posealdb-*
		// parameters are read, and any that are missing become null.
		if (sealdbDriver == null) {
			this.driverClassName = "sun.jdbc.odbc.JdbcOdbcDriver";
			this.url = "jdbc:odbc:driver={Microsoft Access Driver (*.mdb, *.accdb)};DBQ="
					+ sealPathString;
		} else {
			this.driverClassName = this.request.getSession()
					.getServletContext().getInitParameter("posealdb-driver");
			this.url = this.request.getSession().getServletContext()
					.getInitParameter("posealdb-url");
			this.username = this.request.getSession().getServletContext()
					.getInitParameter("posealdb-username");
			this.password = this.request.getSession().getServletContext()
					.getInitParameter("posealdb-password");
		}
	}

	/**
	 * 根据pageId获取电子签名印章列表
	 * 
	 * @return 印章列表 List
	 */
	public List getSignCollection() throws IOException,
			ClassNotFoundException, SQLException,
			ParserConfigurationException, SAXException {
		List slist = new ArrayList();
		Class.forName(this.driverClassName);
		Connection conn = null;
		// This test matches the default URL built in the constructor, which is opened with a GBK
		// charSet property and no credentials. A configured driver gets the configured username
		// and password instead.
		if (this.url.toLowerCase().indexOf("microsoft access") >= 0) {
			Properties prop = new Properties();
			prop.put("charSet", "GBK");
			conn = DriverManager.getConnection(this.url, prop);
		} else
			conn = DriverManager.getConnection(this.url, this.username,
					this.password);
		try {
			String sqlTxt = "select ID,SealID,PageID,Signature from HTMLSignature where PageID=?";
			PreparedStatement stat = conn.prepareStatement(sqlTxt);
			stat.setString(1, this.pageId);
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				Seal s = new Seal();

				// The decoded text must be XML whose root holds ID, Name, SealType, Signer,
				// DeptName and Image elements. No rows gives an empty list.
				String signStr = PngDpiImages.decodeScrambledBase64(rs
						.getString("Signature"));

				ByteArrayInputStream signIs = new ByteArrayInputStream(signStr.getBytes(StandardCharsets.UTF_8));
				// 初始化解析Xml
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			
				//禁止实体解析，可以防止xml的XXE攻击
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						
			    DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(signIs);
				Element el = doc.getDocumentElement();

				// Only the first element with each tag name is read. A missing tag makes item(0)
				// null and raises NullPointerException, and a non-numeric ID raises
				// NumberFormatException; either exception leaves the method after the finally
				// block closes the connection.
				s.setId(Integer
						.parseInt(el.getElementsByTagName("ID").item(0)
								.getTextContent()));
				s.setSealName(el.getElementsByTagName("Name").item(0)
						.getTextContent());
				s.setSealType(el.getElementsByTagName("SealType").item(0)
						.getTextContent());
				s.setSignerName(el.getElementsByTagName("Signer").item(0)
						.getTextContent());
				s.setDeptName(el.getElementsByTagName("DeptName").item(0)
						.getTextContent());
				s.setSealImage(el.getElementsByTagName("Image").item(0)
						.getTextContent());
			
				slist.add(s);

			}

			rs.close();
			stat.close();

			return slist;
		} finally {
			conn.close();
		}
	}

	// 不声明受检异常地重新抛出原异常
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
