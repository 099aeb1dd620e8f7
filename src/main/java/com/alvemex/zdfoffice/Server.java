/*
 * Serves a bundled script, stores an uploaded license text, answers a page-link request and
 * streams a file from a temp folder. init fixes where the license file lives, either from a
 * context parameter through setSysPath or from a fallback under WEB-INF/lib, and doPost later
 * writes to that place, so licensePath is the state they share. The page-link answer is either the
 * bare page URL or a URL-friendly Base64 bundle of the URL, the request's cookies and two
 * passed-through values, depending on the user agent. doGet decodes one parameter into an
 * &-delimited query, reads fields from it with extractParam, and streams a file only after an
 * extension and location check; it deletes the file afterwards.
 */
package com.alvemex.zdfoffice;

import org.apache.commons.codec.binary.Base64;
import com.alvemex.moboffice.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Server extends HttpServlet {

	private static final long serialVersionUID = -829221731680855162L;
	/**
	 * Target of the license write in doPost; stays empty until setSysPath succeeds or init applies
	 * its fallback.
	 */
	private String licensePath = "";

	@Override
	public void destroy() {
		super.destroy(); 
	}	
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);		
		// A missing parameter leaves licensePath empty, and a rejected one is only printed because
		// setSysPath throws before assigning, so init still completes and the fallback below
		// applies.
		String syspath = getServletContext().getInitParameter("pageoffice-syspath");
		if(syspath != null){
			try{
				setSysPath(syspath);
			}catch (Exception exp){
				exp.printStackTrace();
			}
		}
		if (licensePath == null || licensePath.equals("")) {
			licensePath = getServletContext().getRealPath("/WEB-INF/lib/mlicense.lic");
		}
	}
	
	/**
	 * Every rejection throws before licensePath is assigned, so a failed call keeps the earlier
	 * value. Example: "/opt/po" gives "/opt/po" plus the platform separator plus "mlicense.lic",
	 * while "/opt/po/" gives "/opt/po/mlicense.lic" with no doubled separator.
	 */
	public void setSysPath(String syspath) throws Exception{
		// The lower-cased copy is used only for the prefix checks; the file checks and the stored
		// path use syspath as given.
		String path = syspath.toLowerCase();
		if (path.startsWith("/")) { //Unix-like
			String separator = System.getProperty("file.separator");
			// A path with a leading slash is refused where the platform separator is a backslash.
			if (separator.equals("\\")) { //Windows
				throw new Exception("The \"" + syspath+"\" is invalid.");
			}
		}
		else { // Windows
			if (path.startsWith("//") || path.startsWith("\\")) { //网络路径
				throw new Exception("The \""+syspath+"\" is invalid.");
			}
			else if (path.startsWith("http://") || path.startsWith("https://")) {  //网络路径
				throw new Exception("The \""+syspath+"\" is invalid.");
			}
		}				
				
		// Existence is checked before directory type, so a missing path always reports "does not
		// exist".
		File path1 = new File(syspath);
		if (! path1.exists()) {
			throw new Exception("The \""+syspath+"\" does not exist.");
		}
		if (! path1.isDirectory()) {
			throw new Exception("The \""+syspath+"\" is not a directory.");
		}
		if (syspath.endsWith("/") || syspath.endsWith("\\")) {
			licensePath = syspath + "mlicense.lic";
		}
		else {
			licensePath = syspath + File.separator + "mlicense.lic";
		}
	}
	
	/**
	 * A content parameter takes priority and returns before Info is read; with neither parameter
	 * nothing is written to the response.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String msg = "";
		//设置License页面和返回空白Token页面
		String info = request.getParameter("Info");
		String liStr = request.getParameter("content");
		if(liStr != null) {
			PrintWriter out = null;
			// The decoded text must be at least 30 characters and start with the 14-character
			// prefix. Example: "LicenseString=0123456789abcdefghij" is 34 characters, so its last
			// 20 are stored; "LicenseString=short" is 19 and gets an empty reply with no file
			// written.
			liStr = Util.hexToText(liStr);
			out = response.getWriter();
			if(liStr.length() >= 30 && liStr.substring(0, 14).equals("LicenseString=")) {
				try{
					String licpath = licensePath;
					// The false flag truncates, so each accepted upload replaces the previous
					// license; the writer uses the platform's default charset.
					FileOutputStream is = new FileOutputStream(licpath, false);
					OutputStreamWriter writer = new OutputStreamWriter(is);
					writer.write(liStr.substring(14));
					writer.close();
					is.close();
				}catch (IOException exp){
					exp.printStackTrace();
					// On success msg stays empty, so the client sees an empty body; only a failed
					// write produces "error: " and the message.
					msg = "error: "+exp.getMessage();
				}					
				out.print(msg);
			}
			out.close();
			return;
		}
		if(info != null){
			PrintWriter out = response.getWriter();
			// Only an empty Info value yields an answer; any other value just closes the writer,
			// leaving an empty body.
			if(info.equals("")){
				//返回原始的PageURL
				String pageurl = request.getParameter("pageurl");
				String serverzzrurl = request.getParameter("serverzzrurl");
				String headertok = request.getParameter("headertok");
				if(pageurl != null){
					String sessionid = "";
					if(request != null){
						// Cookies are joined as name=value each followed by ";", then
						// Base64-encoded from UTF-8. Example: one cookie a=b gives "a=b;", encoded
						// as "YT1iOw==".
						Cookie cookie[] = request.getCookies();
						if(cookie != null){
							for(int i = 0; i < cookie.length; i++){
								Cookie ck = cookie[i];
								sessionid += ck.getName() + "=" + ck.getValue() + ";";
							}
						}
					}
					if(sessionid != "") sessionid = "" + Base64.encodeBase64String(sessionid.getBytes("UTF-8"));
					String url = pageurl;
					response.setContentType("text/plain");
					// An absent parameter shows as the text "null" through string concatenation;
					// the serverzzrurl request value is emitted under the key serverzzurl.
					String resvalue = "url=" + url + ";" + "sessionid=" + sessionid + ";serverzzurl=" + serverzzrurl + ";headertok=" + headertok + ";";
					String ua = request.getHeader("User-Agent").toLowerCase();
					// indexOf must exceed 0, so a marker at the very start of the header does not
					// count; any other agent receives only the page URL.
					if(ua.indexOf("android") > 0 || ua.indexOf("chrome") > 0){
						String bs = Base64.encodeBase64String(resvalue.getBytes());
						// The replacements make the Base64 text usable in a URL: + becomes _, /
						// becomes - and = becomes ., which fromUrlBase64 in the tests reverses.
						out.print("" + bs.replace('+', '_').replace('/', '-').replace('=', '.'));
					}else
						out.print(url);
				}
			}
			out.close();
		}
	}
	
	/**
	 * Padding both ends with delim lets the first and last pairs match like inner ones, and the
	 * leading delim in the tag stops a name matching the tail of a longer one. Example: query
	 * "file=a.doc&filename=b.doc", name "filename": padded "&file=a.doc&filename=b.doc&", rest
	 * "b.doc&", result "b.doc". An absent name gives an empty string and only the first match is
	 * used.
	 */
	private static String extractParam(String query, String name, String delim) {
		String value = "";
		String paddedQuery = delim + query + delim;
		String tag = delim + name + "=";
		int tagOffset = paddedQuery.indexOf(tag);
		if (tagOffset >= 0) {
			String rest = paddedQuery.substring(tagOffset + tag.length());
			int endOffset = rest.indexOf(delim);
			if (endOffset >= 0) {
				rest = rest.substring(0, endOffset);
				value = rest;
			}
		}
		return value;
	}	
	
	/**
	 * A URL ending in /zdfoffice.js gets the bundled script; with the encoded parameter present,
	 * only pgop=opendiskdoc writes anything; without it an HTML banner is returned.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String url = request.getRequestURL().toString();
		//返回本功能对应的Javascript实现文件:zdfoffice.js
		if(url.endsWith("/zdfoffice.js")){
			// An empty content type is sent; the resource is looked up relative to this class, and
			// if it is absent the response is left empty.
			downLoadFile(response, "", "zdfoffice.js", this);
			return;
		}
		String pgop = request.getParameter("pgop");
		//下载文档流
		String encodedParams = request.getParameter("");
		if(encodedParams != null && encodedParams.length() > 0) {
			encodedParams = encodedParams.replace("", "+").replace("", "/").replace("", "=");
			// The decoded text is an &-delimited query from which file, filename and contenttype
			// are read.
			String params = Util.decodeCustom(encodedParams);
			if(pgop != null && pgop.equals("opendiskdoc")){
				String filename = extractParam(params, "file", "&");
				filename = filename.replaceAll("", "");
				// The requested name is always placed under the ~potemp folder inside
				// java.io.tmpdir, which is also the folder isInsideFolder checks against.
				String tempDir = System.getProperty("java.io.tmpdir") + "/~potemp/";
				filename = tempDir + filename;
				String newname = extractParam(params, "filename", "&");
				String mime = extractParam(params, "contenttype", "&");
				
				// If any of the three fields is missing the method returns without writing a body.
				if (filename.length() <= 0 || mime.length() <= 0 || newname.length() <= 0) {
					return;
				}
				
				// The extension keeps its dot, e.g. "report.docx" gives ".docx", and a name
				// without a dot gives an empty extension; it is lower-cased and wrapped in
				// semicolons to match whole entries of the list.
				int pos = filename.lastIndexOf(".");
				String docext = "";
				if(pos >= 0)
					docext = filename.substring(pos);// 文件扩展名
				String extensList = "";
				//判断是否可下载文件
				boolean isPermit = extensList.indexOf(";" + docext.toLowerCase() +";") >= 0
						&& isInsideFolder(new File(tempDir), new File(filename));
				// Both the extension test and the canonical-location test must pass; otherwise a
				// plain-text refusal naming the resolved path is sent.
				if(isPermit){
					InputStream fis = new FileInputStream(filename);
					response.reset();
					// 设置ContentType字段值
					response.setContentType(mime);
					// The download name is URL-encoded as UTF-8 so non-ASCII names fit in the
					// header; spaces become "+".
					response.addHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(newname, "UTF-8") + ";");
					response.addHeader("Content-Length", "" + fis.available());
					OutputStream out = response.getOutputStream();
					byte[] buf = new byte[1024];
					int len = 0;
					while ((len = fis.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					// 这里主要关闭。
					out.flush();
					out.close();
					fis.close();
					
					// The file is removed once served, so a repeat request for the same parameters
					// fails when the stream is opened.
					File file = new File(filename);
					if (file.exists()) {
						file.delete();
					}
				}else{
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					out.println("The file cannot be downloaded. please check " + filename);
					out.close();
				}
			}
		}else{
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head><body>");
			out.println("<p>ZDFOffice 6.0</p></body></html>");
			out.close();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing, and the appended separator stops a
	 * sibling such as "/tmp/~potemp2" counting as inside "/tmp/~potemp". Example:
	 * "/tmp/~potemp/../etc/x" becomes "/tmp/etc/x", which lacks the prefix, so the result is
	 * false.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Streams a classpath resource found relative to clsobj's class as an attachment in 1 KB
	 * chunks; a missing resource returns silently with the response untouched.
	 */
	private void downLoadFile(HttpServletResponse response, String contenttype, String filename, Object clsobj) throws IOException {
		InputStream fis = clsobj.getClass().getResourceAsStream(filename);
		if(fis == null)
			return;
		// reset discards headers and buffered output set earlier so only the attachment headers
		// below are sent.
		response.reset();
		response.setContentType(contenttype);
		response.addHeader("Content-Disposition", "attachment; filename=" + filename + ";");
		response.setContentLength(fis.available());
		OutputStream out = response.getOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		while ((len = fis.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		// 这里主要关闭。
		out.flush();
		out.close();
		fis.close();
	}	
		
}
