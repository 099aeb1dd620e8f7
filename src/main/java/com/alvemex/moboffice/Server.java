/*
 * Serves files over HTTP and takes two kinds of POST request. On GET, it sends one of two scripts
 * bundled with the class, or a document held in the temp folder, or a short version page. The temp
 * document is named inside a custom-encoded id and is deleted once sent. On POST, it writes a
 * license string to the license file or builds a launch link for a mobile app. The licensePath
 * field is set in init, or earlier through setSysPath, and doPost writes to it, so init must run
 * before any POST request.
 */
package com.alvemex.moboffice;

import org.apache.commons.codec.binary.Base64;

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
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that serves the mobile office scripts, license updates and temporary documents.
 */
public class Server extends HttpServlet {

	/**
	 * Target of the license write in doPost. It stays empty until setSysPath succeeds or init
	 * falls back to the file under WEB-INF/lib.
	 */
	private String licensePath = "";

	public void destroy() {
		super.destroy();
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// A bad or missing system path is only printed here. setSysPath assigns licensePath only
		// after every check passes, so after a failure licensePath is still empty and the fallback
		// below applies.
		String sysPath = getServletContext().getInitParameter(
				"pageoffice-syspath");
		if (sysPath != null) {
			try {
				setSysPath(sysPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (licensePath == null || licensePath.equals("")) {
			licensePath = getServletContext().getRealPath(
					"/WEB-INF/lib/mlicense.lic");
		}
	}

	/**
	 * set system path.
	 */
	public void setSysPath(String sysPath) {
		try {
			String lowerPath = sysPath.toLowerCase();
			if (lowerPath.startsWith("/")) {
				String separator = System.getProperty("file.separator");
				if (separator.equals("\\")) {
					throw new Exception("The \"" + sysPath + "\" is invalid.");
				}
			} else if (lowerPath.startsWith("//")
					|| lowerPath.startsWith("\\")) {
				throw new Exception("The \"" + sysPath + "\" is invalid.");
			} else if (lowerPath.startsWith("http://")
					|| lowerPath.startsWith("https://")) {
				throw new Exception("The \"" + sysPath + "\" is invalid.");
			}
			File file = new File(sysPath);
			if (!file.exists()) {
				throw new Exception("The \"" + sysPath + "\" does not exist.");
			}
			if (!file.isDirectory()) {
				throw new Exception("The \"" + sysPath
						+ "\" is not a directory.");
			}
			// "/opt/po/" becomes "/opt/po/mlicense.lic", and "/opt/po" gets the platform separator
			// added before the name.
			if (sysPath.endsWith("/") || sysPath.endsWith("\\")) {
				licensePath = sysPath + "mlicense.lic";
			} else {
				licensePath = sysPath + File.separator + "mlicense.lic";
			}
		} catch (Throwable e) {
			// Every check failure, and any error from the file checks, reaches the caller
			// unchanged. init catches it there.
			throw rethrow(e);
		}
	}

	/**
	 * 设置许可证
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			String action = request.getParameter("Info");
			// When content is present it takes precedence, and Info is then ignored.
			String content = request.getParameter("content");
			if (content != null) {
				FileOutputStream fileOutputStream = null;
				content = Util.hexToText(content);
				PrintWriter pWriter = response.getWriter();
				String result = "error";
				// The text must start with the 14-character "LicenseString=" and be at least 30
				// characters long, so at least 16 characters follow the prefix. Only those
				// following characters are written, and they replace the whole file. Shorter or
				// unprefixed text gets an empty response body.
				if (content.length() >= 30
						&& content.substring(0, 14).equals("LicenseString=")) {
					try {
						fileOutputStream = new FileOutputStream(licensePath,
								false);
						OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
								fileOutputStream);
						outputStreamWriter.write(content.substring(14));
						outputStreamWriter.close();
						fileOutputStream.close();
						result = "ok";
					} catch (IOException e) {
						e.printStackTrace();
						// An I/O failure is reported to the client as "error: " followed by the
						// exception message, instead of "ok".
						result = "error: " + e.getMessage();
					}
					pWriter.print(result);
				}
				pWriter.close();
				return;
			}
			// Only "MobAPPLink" produces output. Any other Info value gets an empty body.
			if (action != null) {
				PrintWriter pWriter = response.getWriter();
				if (action.equals("MobAPPLink")) {
					String pageurl = request.getParameter("pageurl");
					String parenturl = request.getParameter("parenturl");
					String headertok = request.getParameter("headertok");
					if (pageurl != null) {
						String cookieString = "";
						if (request != null) {
							javax.servlet.http.Cookie[] cookies = request
									.getCookies();
							if (cookies != null) {
								for (int i = 0; i < cookies.length; i++) {  
									javax.servlet.http.Cookie c = cookies[i];  
									// Each cookie is added as name=value followed by ";". For
									// example, cookies a=1 and b=2 give "a=1;b=2;".
									cookieString += c.getName() + "=" + c.getValue() + ";";  
								}
							}
						}
						if (cookieString != ""){
							// The cookie text is Base64-encoded as UTF-8 with a "$UTF8$" marker,
							// so its own semicolons cannot break the ";"-separated fields of
							// fpstr.
							cookieString = "$UTF8$"
									+ Base64.encodeBase64String(cookieString.getBytes("UTF-8"));

						}
						response.setContentType("text/plain");
						// A missing parenturl or headertok becomes the text "null" through string
						// concatenation.
						String fpstr = "url="+pageurl+";sessionid="+cookieString+";parenturl="+parenturl+";headertok="+headertok+";";
						String ua = request.getHeader("User-Agent").toLowerCase();
						// For Android or Chrome user agents, an app link is returned. Other
						// clients receive the plain pageurl.
						if (ua.indexOf("android") > 0 || ua.indexOf("chrome")>0 ) {
							fpstr = Base64.encodeBase64String(fpstr.getBytes());
							// Base64 output is made safe to use inside a URL: '+' becomes '_', '/'
							// becomes '-' and '=' becomes '.'. For example, "ab+/=" becomes
							// "ab_-.".
							fpstr = "podroid://com.alvemex.podroid/?fp=" + fpstr.replace('+', '_').replace('/', '-').replace('=', '.');
							pWriter.print(fpstr);
						} else {
							pWriter.print(pageurl);
						}
					}
				}

				pWriter.close();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Looks up a key in text such as "file=a.doc&filename=b.doc". The separator is wrapped around
	 * both the text and the key, so only whole keys match. Key "file" finds "&file=" at the start
	 * and not inside "filename", and yields "a.doc", up to the next "&". A missing key yields "".
	 */
	private static String getParamValue(String param, String key, String separator) {
		String value = "";
		param = separator+param + separator;
		key = separator + key + "=";
		int start = param.indexOf(key);
		if (start >=0) {
			param = param.substring(start + key.length());
			int end = param.indexOf(separator);
			if (end >=0 ) {
				value = param.substring(0, end);
			}
		}
		return value;
	}

	/**
	 * 输出资源
	 * @param resourceName 资源名称
	 * @param mime 类型
	 * @param response HttpServletResponse
	 */
	private void writeResource(String resourceName, String mime,
			HttpServletResponse response) {
		// The name is relative, so the resource is looked up in this class's package. When the
		// resource is missing, nothing is written.
		try (InputStream is = this.getClass().getResourceAsStream(resourceName)) {
			if (is != null) {
				response.reset();
				response.setContentType(mime);
				response.addHeader("Content-Disposition", "attachment; filename=" + resourceName + ";");
				response.setContentLength(is.available());
				byte[] b = new byte[1024];
				int i = 0;
				OutputStream os = response.getOutputStream();
				while ((i = is.read(b)) > 0) {
					os.write(b, 0, i);
				}
				os.flush();
				os.close();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The doGet method of the servlet.
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			String url = request.getRequestURL().toString();
			// Requests are routed by URL suffix before any parameters are read.
			if (url.endsWith("/moboffice.js")) {
				writeResource("moboffice.js", "application/x-javascript",
						response);
				return;
			}
			if (url.endsWith("/jquery.min.js")) {
				writeResource("jquery.min.js", "application/x-javascript",
						response);
				return;
			}
			String pgop = request.getParameter("pgop");
			String id = request.getParameter("id");
			if (id != null && id.length() > 0) {
				// Restores Base64 characters before Util.decodeCustom runs. For example,
				// "ab-Acd-X" becomes "ab+cd=".
				id = id.replace("-A", "+").replace("-S", "/").replace("-X", "=");
				String param = Util.decodeCustom(id);
				if (pgop != null && pgop.equals("opendiskdoc")) {
					String disk = System.getProperty("java.io.tmpdir");
					// only a plain file name inside the temp folder is accepted
					String file = new File(getParamValue(param, "file", "&")).getName();
					// Example: file "x/a.docx" gives the path tmpdir + "/a.docx".
					String path = disk + "/" + file;
					String filename = getParamValue(param, "filename", "&");
					String contenttype = getParamValue(param, "contenttype", "&");
					// When filename or contenttype is missing, nothing is sent and the response
					// stays empty. The same happens when pgop is not "opendiskdoc".
					if (path.length()>0 && contenttype.length()>0 && filename.length()>0) {
						int loc = path.lastIndexOf(".");
						String extension = "";
						if (loc >= 0) {
							// The extension is taken from the last dot, dot included. For example,
							// "a.tar.docx" gives ".docx".
							extension = path.substring(loc);
						}
						String allowedExt = ";.doc;.docx;.docm;.dotx;.xls;.xlsx;.xlsm;.ppt;.pptx;.pptm;.rtf;.wps;.et;.vsd;.mpp;.pdf;.png;.jpg;.bmp;.wmf;.emf;.gif;";
						// Each entry is wrapped in semicolons, so only whole extensions match, and
						// the match is case-sensitive.
						if (allowedExt.indexOf(";" + extension + ";") >= 0) {
							try (FileInputStream is = new FileInputStream(path)) {
								response.reset();
								response.setContentType(contenttype);
								// The download name is URL-encoded as UTF-8, so non-ASCII names
								// survive in the header.
								response.addHeader("Content-Disposition",
										"attachment; filename=" + URLEncoder.encode(filename, "UTF-8")
												+ ";");
								response.addHeader("Content-Length",
										"" + is.available());
								byte[] b = new byte[1024];
								int i = 0;
								OutputStream os = response.getOutputStream();
								while ((i = is.read(b)) > 0) {
									os.write(b, 0, i);
								}
								os.flush();
								os.close();
							}
							// The temp copy is deleted after it is sent, so each document can be
							// fetched only once.
							File tmpfile = new File(path);
							if (tmpfile.exists())
								tmpfile.delete();
							return;
						} else {
							// A disallowed extension gets a plain-text message that names the full
							// path.
							response.setContentType("text/plain");
							response.setCharacterEncoding("UTF-8");
							PrintWriter out = response.getWriter();
							out.println("The file cannot be downloaded. please check "
											+ path);
							out.close();
							return;
						}
					}
				}
			} else {
				// With no id, a small version page is returned.
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.println("<html><head>"
						+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
						+ "</head><body>");
				out.println("<p>Moboffice 5.0</p></body></html>");
				out.close();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Type erasure hides the cast, so a checked exception leaves without being declared.
		throw (T) thrown;
	}
}
