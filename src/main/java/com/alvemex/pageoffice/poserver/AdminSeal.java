/*
 * Serves the seal administration pages: a login form, a seal list with delete links, and a
 * two-step add form that first uploads a picture and then stores it as a seal. doPost checks the
 * login, handles op=upload and op=add, and renders the admin template; doGet serves an uploaded
 * picture, the login page, op=delete and the same list. Login puts "admin" in the session under
 * ZSUserName plus a random ZSToken that every delete link must carry back. An upload saves the
 * picture to a temp file and echoes only its name into the form, so the later add request must
 * send that name back. SealManager and UserManager are built per request and get the poseal.db
 * path whenever setSysPath has been called.
 */
package com.alvemex.pageoffice.poserver;

import org.apache.commons.codec.binary.Base64;
import com.alvemex.pageoffice.zoomseal.Seal;
import com.alvemex.pageoffice.zoomseal.SealManager;
import com.alvemex.pageoffice.zoomseal.User;
import com.alvemex.pageoffice.zoomseal.UserManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the seal administration pages (login, seal list, upload, add and delete).
 */
public class AdminSeal extends HttpServlet {
	/**
	 * Overwritten at the start of every doGet and doPost from the context init parameter
	 * "adminseal-charset", falling back to UTF-8; as an instance field it holds whatever the
	 * latest request set.
	 */
	private String charset = "UTF-8";
	/**
	 * Empty means the login check uses the context init parameter "adminseal-password" instead.
	 */
	private String adminPassword ="";
	/**
	 * Full path of poseal.db, set by setSysPath; while empty, setPoSealDBPath is not called on
	 * either manager.
	 */
	private String sealDbPath ="";
	public AdminSeal() {
		super();
	}
	
	public void destroy() {
		super.destroy(); 
	}
  
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	/**
	 * When set to a non-empty value, this password takes precedence over the context init
	 * parameter at login.
	 */
	public void setAdminPassword(String adminPassword)
	{
		this.adminPassword = adminPassword;		
	}
	/**
	 * Rejects a path that is missing or is not a directory, then appends poseal.db with exactly
	 * one separator: "/data/" gives "/data/poseal.db", and "/data" gives "/data" plus
	 * File.separator plus "poseal.db".
	 */
	public void setSysPath(String sysPath) throws Exception
	{
		File f;
		f =new File(sysPath);
		if(!f.exists())
		{
			throw new Exception("The \""+ sysPath + "\" does not exist.");			
		}
		if(!f.isDirectory())
		{
			throw new Exception("The \""+ sysPath + "\" is not a directory.");	
		}			
		if(sysPath.endsWith("/")||sysPath.endsWith("\\")){
		sealDbPath = sysPath+"poseal.db";
		}
		else{
		sealDbPath = sysPath+File.separator+"poseal.db";
		}
	}
	/**
	 * Handles the login form when the URL ends in /loginseal.zz; every other POST needs a
	 * logged-in session and may carry op=upload or op=add before the seal list and form are
	 * rendered.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String requestedUrl = request.getRequestURL().toString();
		charset = request.getSession().getServletContext().getInitParameter("adminseal-charset");
		if(charset==null)
		{
			charset ="UTF-8";
		}
		request.setCharacterEncoding(charset);
		if(requestedUrl.endsWith("/loginseal.zz")){
			String userName = request.getParameter("TextUserName");
			String password =  request.getParameter("TextPassword");
			response.setCharacterEncoding(charset);
			String userPsd = "";
			// An empty adminPassword means setAdminPassword was never given a value, so the
			// web.xml context parameter supplies the password.
			if(adminPassword.equals(""))
			{
				userPsd=request.getSession().getServletContext().getInitParameter("adminseal-password");
			}else{
				userPsd=adminPassword;}
			// The user name matches "admin" in any letter case, while the password must match
			// exactly; a null field fails without an exception.
			if (userName!= null && userName.equalsIgnoreCase("admin") 
					&& password!= null  && password.equals(userPsd)) {
				request.getSession().setAttribute("ZSUserName", "admin"); 
				// the delete links carry this token, so that another site's page can't delete
				request.getSession().setAttribute("ZSToken", java.util.UUID.randomUUID().toString());
				response.sendRedirect("adminseal.zz");
				return;
			} else {
				// On failure, an alert script is written first and the login template follows it
				// in the same response.
				response.getWriter().write("<script language=\"javascript\" type=\"text/javascript\"> alert('用户名或密码错误！ ');</script>");	
				String TemplateStr = "";
				InputStream stream = null;
				StringWriter contentWriter = new StringWriter();
				char[] buff = new char[1024];
				int readLen = 0;
				try {
					// Reads the template from the class-path resource next to this class in
					// 1024-char chunks, then rewrites its UTF-8 content-type declaration to the
					// configured charset.
					stream = this.getClass().getResourceAsStream("loginseal.dat");  
					InputStreamReader bis = new InputStreamReader(stream, "utf-8");
					while ((readLen = bis.read(buff)) > 0) {
						for (int i = 0; i < readLen; i++) {
							contentWriter.write(buff[i]);
						}
					}
					bis.close();
					TemplateStr = contentWriter.toString();
					//设置页面输出格式为charset
					TemplateStr = TemplateStr.replace("text/html; charset=UTF-8", "text/html; charset="
							+ charset);
				} catch (Exception ex) {
				} finally {
					try {
						contentWriter.close();
						stream.close();
					} catch (IOException ioEx) {
					}
				}
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				out.print(TemplateStr);
				out.close();
				return;				
			}
		}
		// Not a login request, so the admin template is loaded here; the session check below
		// redirects anyone who is not logged in before any op runs.
		response.setCharacterEncoding(charset);
		String TemplateStr = "";
		InputStream stream = null;
		StringWriter contentWriter = new StringWriter();
		char[] buff = new char[1024];
		int readLen = 0;
		try {
			stream = this.getClass().getResourceAsStream("adminseal.dat");  
			InputStreamReader bis = new InputStreamReader(stream, "utf-8");
			while ((readLen = bis.read(buff)) > 0) {
				for (int i = 0; i < readLen; i++) {
					contentWriter.write(buff[i]);
				}
			}
			bis.close();
			TemplateStr = contentWriter.toString();
			//设置页面输出格式为charset
			TemplateStr = TemplateStr.replace("text/html; charset=UTF-8", "text/html; charset="
					+ charset);
		} catch (Exception ex) {
		} finally {
			try {
				contentWriter.close();
				stream.close();
			} catch (IOException ioEx) {
			}
		}		
		// ZSUserName is set only by a successful login and cleared by op=exit in doGet, so a
		// missing or empty value sends the browser back to the login page.
		Object userName = request.getSession().getAttribute("ZSUserName");
		if (userName == null || userName.toString().length() <= 0) {
			response.sendRedirect("loginseal.zz");
			return;
		}
		String strImageType = "";
		String strTmpPicPath = "";
		int nImageLen = 0;
		
		String strSealName = "";
		String strSingerName = "";
		String strSealType = "";
		String strDeptName = "";
		boolean isPageFill = true;
		String strErrMsg = "";
		String strImageErr = "";
		String strImageMsg = "";
		String strAddErr = "";
		String strAddMsg = "";
	
		//加载所有印章并显示
		StringBuffer tableRows = new StringBuffer();
		List result = null;
		//创建印章管理对象
		SealManager sealMgr=new SealManager(request);
		if(!sealDbPath.equals(""))
		{sealMgr.setPoSealDBPath(sealDbPath);}
		UserManager userMgr=new UserManager(request);
		if(!sealDbPath.equals(""))
		{userMgr.setPoSealDBPath(sealDbPath);}
		//获取 "op"参数，判断操作类型
		String strOP = request.getParameter("op");

		 // The upload step: the picture goes into a temp file and is not yet a seal, so the form
		 // values are carried along to be echoed back into the page.
		 if (strOP!= null&&strOP.trim().equalsIgnoreCase("upload") ) {
			strSealName = request.getParameter("sealName");	
			strSingerName = request.getParameter("singerName");
			strDeptName =request.getParameter("deptName");
			strSealType = request.getParameter("sealType");
			strImageType = "";
			// The form fields arrive in the query string beside the multipart body and are decoded
			// as UTF-8, so they can be refilled into the form through the strSeal... placeholders.
			strSealName = java.net.URLDecoder.decode(strSealName,"UTF-8");
			strSingerName = java.net.URLDecoder.decode(strSingerName,"UTF-8");
			strDeptName = java.net.URLDecoder.decode(strDeptName,"UTF-8");
			strSealType = java.net.URLDecoder.decode(strSealType,"UTF-8");
			try {
				// The size limit is 2 * 1024 * 1024 = 2097152 bytes; a null result means the body
				// could not be parsed as multipart, and the request is handed to doGet.
				MultipartRequest multi = MultipartRequest.parse(request, 2 * 1024 * 1024);// 最大长度为2M
				if (multi == null) {
					strErrMsg = "上传失败！请确认页面中表单的编码为 multipart/form-data 形式。 如确认，可能你的浏览器不支持此编码方式。";
					doGet(request, response);
					return;
				}
		
				//得到所有参数名
				Enumeration paramNames = multi.getParameterNames();		
				// Walks every field of the multipart body and every file under each field; if
				// several pictures arrive, the last one's name and type are the ones kept.
				while (paramNames.hasMoreElements()) {
					String name = (String) paramNames.nextElement();
					//得到上传的文件
					UploadedFile[] files = multi.getFiles(name);
			
					for (int i = 0; i < files.length; i++) {//多个文件
		
						UploadedFile file = files[i];
		
		
						String fileFullName = file.fileName;
						// "Logo.PNG" yields ".png" and passes; "a.tar.gif" yields ".gif"; a name
						// with no dot, or whose only dot is its first character, skips this check;
						// any other extension throws and lands in the catch below.
						if (fileFullName.lastIndexOf(".") > 0) {
							String sExt = fileFullName.substring(fileFullName.lastIndexOf("."));
							String sExtCompare = sExt.toLowerCase();
							if (sExtCompare.equals(".bmp") || sExtCompare.equals(".gif")
									|| sExtCompare.equals(".jpg") || sExtCompare.equals(".png")) {
							
							} else {
		
								throw new Exception("The file format is not allowed!");
							}
						}
						////////////文件保存路径////////////
						File fileSave = File.createTempFile("~pic", null);
						UploadedFile fu = files[i];
						
						BufferedOutputStream stream1 = new BufferedOutputStream(new FileOutputStream(fileSave));
		
						stream1.write(fu.data);
						stream1.close();
						// Only the name goes back to the browser; it returns in ipt_TmpPicPath for
						// the add step and in imgpath for the preview.
						strTmpPicPath = fileSave.getName();
		
		
						fileFullName.lastIndexOf(".");
						//得到上传文件的类型
						String imgType = fu.contentType;
						// The picture counts as uploaded only if the browser's content type
						// contains "image/"; that type is stored with the seal later.
						if (imgType.indexOf("image/") >= 0) {
							fu = files[i];
							byte[] imgData = fu.data;
							nImageLen = imgData.length;
							strImageType = imgType;
							strImageMsg = "上传成功！";
						} else {
							strErrMsg += "请上传类型为“.bmp|.gif|.jpg|.png”的图片！\\r\\n";
						}
					}
				}
			} catch (Exception ex1) {
				// The exception text is added to the error list with every double quote changed to
				// the full-width closing quote.
				strErrMsg += "上传失败，失败原因：" + ex1.getMessage().replaceAll("\"", "”") + "！";
			}
			// An error is added when nothing failed yet no image bytes were seen, or when no image
			// content type was recorded at all.
			if ((strErrMsg.trim().length() == 0 && nImageLen == 0) || strImageType.equals("")) {
				strErrMsg += "请选择上传的图片！";
			}
			// Upload errors move into strImageErr, so the page reopens the add form with an alert
			// instead of showing a plain alert.
			if (strErrMsg.trim().length() > 0) {
				strImageErr = strErrMsg;
				strErrMsg = "";
			}
		 }	
		// The add step reads the fields the upload step echoed back, including the temp picture
		// name and its content type.
		if (strOP!= null&& strOP.trim().equalsIgnoreCase("add")) {
			
			strSealName =  request.getParameter("txtSealName");	
			strSingerName = request.getParameter("txtSignerName");
			strSealType = request.getParameter("SelectSealType");
			strDeptName = request.getParameter("txtDeptName");
			strImageType = request.getParameter("ipt_ImageType");
			strTmpPicPath = request.getParameter("ipt_TmpPicPath");
			// Each missing value appends its own message, so one response can report all three
			// problems together.
			if (request.getParameter("txtSealName")== null || request.getParameter("txtSealName").trim().length() == 0) {
			strErrMsg = "请输入印章名称！ ";
			}
			if (request.getParameter("txtSignerName")== null || request.getParameter("txtSignerName").trim().length() == 0) {
			strErrMsg += "请输入签章人姓名！";
			}
			if (strTmpPicPath.equals("") || strImageType.equals("")) {
			strErrMsg += "未获得图片信息，请重新上传！";
			}
			// Nothing is stored unless all three checks passed.
			if (strErrMsg.length() == 0) {
				
				String sealName = request.getParameter("txtSealName").trim();
				String sealSingerName = request.getParameter("txtSignerName").trim();
				String sealDepartName = request.getParameter("txtDeptName").trim();
				String sealImageType = strImageType;
				String sealType = request.getParameter("SelectSealType");
				String authType = "密码";
			
				//添加印章，将文件转换成byte[]	
				// 只取文件名，不允许跳出临时目录
				FileInputStream fileStream = new FileInputStream(System.getProperty("java.io.tmpdir") + "/" + new File(strTmpPicPath).getName());
				byte[] sealImage = new byte[fileStream.available()];
				fileStream.read(sealImage);
				fileStream.close();
				
				boolean bCreateUser=false;
				int userID=0;
				Seal newSeal=new Seal();
				try {
					// The signer is looked up by name; a result of 0 or less means unknown, so a
					// user is created in department 1 with the department name if one was given.
					userID =userMgr.exists(sealSingerName);
					if(userID<=0)
					{
						 User _user=new User();
						 //默认所在部门
						 _user.setDeptID(1);
						 if(sealDepartName.length()>0)
							_user.setDeptName(sealDepartName);				 
						 _user.setPassword("111111");
						 _user.setUserName(sealSingerName);
						 userID=userMgr.add(_user);
						 // bCreateUser marks a user made by this request, so it can be removed
						 // again if storing the seal fails.
						 if(userID>0)
							 bCreateUser=true;
						 else
						 {
							bCreateUser=false;
							strErrMsg += "用户添加失败！";
						 }
					} 
					
					newSeal.setSealName(sealName);
					newSeal.setSignerID(userID);
					newSeal.setSignerName(sealSingerName);
					//默认所在部门
					newSeal.setDeptID(1);
					if(sealDepartName.length()>0)
					newSeal.setDeptName(sealDepartName);
					newSeal.setSealImage(sealImage);
					newSeal.setSealImageType(sealImageType);		
					newSeal.setSealType(sealType);
					newSeal.setAuthType(authType);
					// A positive id means the seal was stored; it is then granted and its temp
					// picture deleted, since the image bytes now live in the seal.
					int sealID=sealMgr.add(newSeal);
					if(sealID>0)
					{
						sealMgr.Grant(sealID);
						strImageType ="";
						strAddMsg = "印章添加成功！";
						// the uploaded picture is in the seal now
						new File(System.getProperty("java.io.tmpdir") + "/" + new File(strTmpPicPath).getName()).delete();
					}
					else
					{
						strErrMsg += "印章添加失败！";
						// Only a user created in this request is removed; an existing signer is
						// left alone.
						if(bCreateUser)
						{
							userMgr.Delete(userID);
						}
					}
				} catch (Exception ex) {
					// Exceptions from either manager land here; the message is also printed to
					// standard output.
					strErrMsg += "印章添加失败，失败原因：" + ex.getMessage();
					System.out.println(strErrMsg);	
				} 			
			}
			// Add errors move into strAddErr, so the page reopens the add form and its fields
			// rather than just alerting.
			if (strErrMsg.trim().length() > 0) {
				strAddErr = strErrMsg;
				strErrMsg = "";
				
			}				
		}
		
		// Each later check overwrites strErrMsg, so only one script reaches the page, with
		// priority: add success, then add error, then upload preview, then upload error, then a
		// plain alert.
		if (strErrMsg.trim().length() > 0) {
			strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">alert('" + strErrMsg + "');</script>";
		}
		if (strImageErr.length() > 0) {
			strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowAdd();setParamToInput();alert('"
					+ strImageErr + "');</script>";
		}
		// The random rnd value makes each preview URL distinct, so the browser fetches the new
		// picture from sealimage.zz instead of reusing a cached one.
		if (strImageMsg.trim().length() > 0) {
			double nRan = Math.random();
			strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowAdd();setParamToInput();changeImgUrl('sealimage.zz?imgtype="
					+ strImageType + "&rnd=" + nRan + "&imgpath="
					+ java.net.URLEncoder.encode(strTmpPicPath, "UTF-8") + "');</script>";
		}
		if (strAddErr.length() > 0) {
			strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowAdd();setParamToInput();alert('"
					+ strAddErr + "');</script>";
		}
		if (strAddMsg.trim().length() > 0) {
			strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowList();clearContent();alert('添加成功');</script>";
		}
		try {
			// The list is rebuilt after any upload or add, newest ID first, so a seal just added
			// shows at the top.
			result = sealMgr.getQueryCollection(" order by ID desc");
			if (result.size() > 0) 
			{
				isPageFill = true;
				for (int i = 0; i < result.size(); i++) {
					// Each seal gives seven cells: ID, name with the hidden image field, type,
					// department, status, signer and the delete link, matching colspan 7 in the
					// empty row.
					tableRows.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
					//编号
					tableRows
							.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()
									+ "</td>\r\n");
					//印章名称					
					tableRows
							.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\"><a href=\"javascript:void(0);\" style=\"color:#3366CC;\" onclick=\"showSealImg(this,"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()
									+ ")\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getSealName()
									+ "</a>");
					//印章图片的隐藏域
					tableRows
							.append("<input type=\"hidden\" id=\"ipt_sealImgCode_"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()
									+ "\" ");
					// The stored bytes are embedded as a base64 data URI labelled image/jpg,
					// whatever type the seal was saved with; showSealImg on the page reads it from
					// this hidden field.
					tableRows
							.append("value=\"data:image/jpg;base64,"									
									+ Base64.encodeBase64String(((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getSealImage())			
									+ "\" /></td>\r\n");
					//印章类型
					tableRows
							.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getSealType()
									+ "</td>\r\n");
				    //部门名称
					tableRows
							.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getDeptName()
									+ "</td>\r\n");
				    //印章状态
					tableRows
							.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getStatus()
									+ "</td>\r\n");
					//签章人
					tableRows
							.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getSignerName()
									+ "</td>\r\n");
					//操作
					String delOP = "<a href=\"adminseal.zz?op=delete&id="
							+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()
							+ "&token=" + request.getSession().getAttribute("ZSToken")
							+ "\" onclick=\"if(confirm('你确认要删除编号为“"
							+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()							
							+ "”的印章吗？')) return true; return false;\" style=\"color:#3366CC\">删除</a>";
					tableRows
							.append("<td style=\"text-align: center; height: 32px; color:#3366CC; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ delOP + "</td>\r\n");
					
					tableRows.append("</tr>\r\n");
				}
			}
			else {
				// isPageFill goes into the flg placeholder, telling the page that no seals exist.
				isPageFill = false;
				tableRows.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
				tableRows.append("<td colspan='7' style='text-align: center; color: #666666'> 无印章。</td>");
				tableRows.append("</tr>\r\n");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String stringTableRows = tableRows.toString();
		// The date is year/month/day followed by the weekday name in the JVM's default locale.
		String strNowDate = new SimpleDateFormat("yyyy/MM/dd/EEEE").format(new Date());
		
		// replaceFirst changes only the first occurrence of each placeholder, and quoteReplacement
		// makes any $ or backslash in a value literal instead of a group reference.
		TemplateStr = TemplateStr.replaceFirst("<%=userName %>", Matcher.quoteReplacement(userName.toString()));			
		TemplateStr = TemplateStr.replaceFirst("<%=strNowDate %>", Matcher.quoteReplacement(strNowDate));
		TemplateStr = TemplateStr.replaceFirst("<%=flg %>", Matcher.quoteReplacement(String.valueOf(isPageFill)));
		TemplateStr = TemplateStr.replaceFirst("<%=strTableRows %>", Matcher.quoteReplacement(stringTableRows));
		TemplateStr = TemplateStr.replaceFirst("<%=errMsg %>", Matcher.quoteReplacement(strErrMsg));
		//输入的参数
		TemplateStr = TemplateStr.replaceFirst("<%=strSealType %>", Matcher.quoteReplacement(strSealType));
		TemplateStr = TemplateStr.replaceFirst("<%=strSealName %>",	Matcher.quoteReplacement(strSealName));
		TemplateStr = TemplateStr.replaceFirst("<%=strSingerName %>", Matcher.quoteReplacement(strSingerName));	
		TemplateStr = TemplateStr.replaceFirst("<%=strDeptName %>", Matcher.quoteReplacement(strDeptName));
		TemplateStr = TemplateStr.replaceFirst("<%=strImageType %>", Matcher.quoteReplacement(strImageType));
		TemplateStr = TemplateStr.replaceFirst("<%=strTmpPicPath %>", Matcher.quoteReplacement(strTmpPicPath));
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.print(TemplateStr);
		out.close();
	}
  
	/**
	 * Dispatches on the URL: /sealimage.zz streams an uploaded temp picture, /loginseal.zz shows
	 * the login page, and anything else shows the seal list after an optional op=delete.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String requestedUrl = request.getRequestURL().toString();
		charset = request.getSession().getServletContext().getInitParameter("adminseal-charset");
		if(charset==null)
		{
			charset ="UTF-8";
		}
		// Needs a logged-in session like the list; imgpath and imgtype come from the preview URL
		// built in doPost.
		if (requestedUrl.endsWith("/sealimage.zz")) {
			Object loginName = request.getSession().getAttribute("ZSUserName");
			if (loginName == null || loginName.toString().length() <= 0) {
				response.sendRedirect("loginseal.zz");
				return;
			}
			//加载印章图片
			String imgName = request.getParameter("imgpath");
			imgName = java.net.URLDecoder.decode(imgName,"UTF-8");
			// 只取文件名，不允许跳出临时目录
			File webPath =new File(System.getProperty("java.io.tmpdir") + "/" + new File(imgName).getName());
			
			FileInputStream fileStream = new FileInputStream(webPath);
			byte[] imgData = new byte[fileStream.available()];
			fileStream.read(imgData);
			fileStream.close();
			// reset clears any buffered output and headers, so only the picture bytes and the
			// headers below are sent.
			response.reset();
			response.setContentType(request.getParameter("imgtype").toString());
			// The download name is "down." followed by the raw imgtype value.
			response.setHeader("Content-Disposition", "attachment; filename="
					+ "down." + request.getParameter("imgtype").toString());
			response.setContentLength(imgData.length);
			OutputStream out = response.getOutputStream();
			out.write(imgData);
			out.flush();
			out.close();
			return;
		}
		
		// Shows the login form; op=exit clears ZSUserName first, which logs the session out while
		// leaving ZSToken in place.
		if (requestedUrl.endsWith("/loginseal.zz")) {
			String operation =  request.getParameter("op");
			if (operation!= null && operation.equalsIgnoreCase("exit")) {
				request.getSession().setAttribute("ZSUserName", null);
			}
			response.setCharacterEncoding(charset);
			String TemplateStr = "";
			InputStream stream = null;
			StringWriter contentWriter = new StringWriter();
			char[] buff = new char[1024];
			int readLen = 0;
			try {
				stream = this.getClass().getResourceAsStream("loginseal.dat");  
				InputStreamReader bis = new InputStreamReader(stream, "utf-8");
				while ((readLen = bis.read(buff)) > 0) {
					for (int i = 0; i < readLen; i++) {
						contentWriter.write(buff[i]);
					}
				}
				bis.close();
				TemplateStr = contentWriter.toString();
				////设置页面输出格式为charset
				TemplateStr = TemplateStr.replace("text/html; charset=UTF-8", "text/html; charset="
						+ charset);	
			} catch (Exception ex) {
			} finally {
				try {
					contentWriter.close();
					stream.close();
				} catch (IOException ioEx) {
				}
			}			
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.print(TemplateStr);
			out.close();
			return;
		}
		response.setCharacterEncoding(charset);
		String TemplateStr = "";
		InputStream stream = null;
		StringWriter contentWriter = new StringWriter();
		char[] buff = new char[1024];
		int readLen = 0;
		try {
			stream = this.getClass().getResourceAsStream("adminseal.dat");  
			InputStreamReader bis = new InputStreamReader(stream,"utf-8");
			while ((readLen = bis.read(buff)) > 0) {
				for (int i = 0; i < readLen; i++) {
					contentWriter.write(buff[i]);
				}
			}
			bis.close();
			TemplateStr = contentWriter.toString();
			//设置页面输出格式为charset
			TemplateStr = TemplateStr.replace("text/html; charset=UTF-8", "text/html; charset="
					+ charset);
		} catch (Exception ex) {
		} finally {
			try {
				contentWriter.close();
				stream.close();
			} catch (IOException ioEx) {
			}
		}		
		// As in doPost, the template is read before the login check, and a missing user name
		// redirects to the login page.
		Object userName = request.getSession().getAttribute("ZSUserName");
		if (userName == null || userName.toString().length() <= 0) {
			response.sendRedirect("loginseal.zz");
			return;
		}
		boolean isPageFill = true;
		String strErrMsg = "";
		String strSuccessMsg = "";		
		String strImageType = "";
		String strTmpPicPath = "";
		
		String strSealName = "";
		String strSingerName = "";
		String strSealType = "";
		String strDeptName = "";
	
		StringBuffer tableRows = new StringBuffer();
		List result = null;
		//创建印章管理对象
		SealManager sealMgr=new SealManager(request);
		if(!sealDbPath.equals(""))
		{sealMgr.setPoSealDBPath(sealDbPath);}
		//获取 "op"参数，判断操作类型
		String strOP = request.getParameter("op");
		// Deletion runs only when the token parameter equals the session's ZSToken as text, so a
		// link from a page this servlet did not render under this session is ignored.
		if (strOP!= null&&strOP.equalsIgnoreCase("delete") && String.valueOf(request.getSession().getAttribute("ZSToken")).equals(request.getParameter("token"))) {
			String id = request.getParameter("id");
			if(id!=null&&id.trim().length()>0)
			{
				try{
					int iSealID=Integer.parseInt(id);
					// An id with no seal leaves both messages empty; a non-numeric id throws in
					// parseInt and becomes the error message.
					if(sealMgr.exists(iSealID))
					{
						sealMgr.Delete(iSealID);
						strSuccessMsg="印章删除成功";
					}
					
				} 
				catch (Exception ex) 
				{
					strErrMsg="印章删除失败，失败原因："+ex.getMessage();
				}								
			}
		}
		// A success message replaces any error script, so only one of the two alerts reaches the
		// page.
		if (strErrMsg.trim().length() > 0) {
			strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">alert('" + strErrMsg + "');</script>";
		}
		if (strSuccessMsg.trim().length() > 0) {
			strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowList();alert('删除成功');</script>";
		}
		
		try {
			
			// Builds the same seven-column list as doPost; after a delete the removed seal is
			// already gone from it.
			result = sealMgr.getQueryCollection( " order by ID desc");			
			
			if (result.size() > 0) 
			{
				isPageFill = true;
				for (int i = 0; i < result.size(); i++) {
					tableRows.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
					//编号
					tableRows
							.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()
									+ "</td>\r\n");
					//印章名称					
					tableRows
							.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\"><a href=\"javascript:void(0);\" style=\"color:#3366CC;\" onclick=\"showSealImg(this,"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()
									+ ")\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getSealName()
									+ "</a>");
					//印章图片的隐藏域
					tableRows
							.append("<input type=\"hidden\" id=\"ipt_sealImgCode_"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()
									+ "\" ");
					
					tableRows
							.append("value=\"data:image/jpg;base64,"									
									+ Base64.encodeBase64String(((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getSealImage())			
									+ "\" /></td>\r\n");
					//印章类型
					tableRows
							.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getSealType()
									+ "</td>\r\n");
				    //部门名称
					tableRows
							.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getDeptName()
									+ "</td>\r\n");
				    //印章状态
					tableRows
							.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getStatus()
									+ "</td>\r\n");
					//签章人
					tableRows
							.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getSignerName()
									+ "</td>\r\n");
					//操作
					String delOP = "<a href=\"adminseal.zz?op=delete&id="
							+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()
							+ "&token=" + request.getSession().getAttribute("ZSToken")
							+ "\" onclick=\"if(confirm('你确认要删除编号为“"
							+ ((com.alvemex.pageoffice.zoomseal.Seal) result.get(i)).getID()							
							+ "”的印章吗？')) return true; return false;\" style=\"color:#3366CC\">删除</a>";
					tableRows
							.append("<td style=\"text-align: center; height: 32px; color:#3366CC; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
									+ delOP + "</td>\r\n");
					
					tableRows.append("</tr>\r\n");
				}
			}
			else 
			{
				isPageFill = false;
				tableRows.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
				tableRows.append("<td colspan='7' style='text-align: center; color: #666666'> 无印章。</td>");
				tableRows.append("</tr>\r\n");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String stringTableRows = tableRows.toString();
		String strNowDate = new SimpleDateFormat("yyyy/MM/dd/EEEE").format(new Date());
		
		// The form placeholders stay empty on GET, so the add form starts blank.
		TemplateStr = TemplateStr.replaceFirst("<%=userName %>", Matcher.quoteReplacement(userName.toString()));			
		TemplateStr = TemplateStr.replaceFirst("<%=strNowDate %>", Matcher.quoteReplacement(strNowDate));
		TemplateStr = TemplateStr.replaceFirst("<%=flg %>", Matcher.quoteReplacement(String.valueOf(isPageFill)));
		TemplateStr = TemplateStr.replaceFirst("<%=strTableRows %>", Matcher.quoteReplacement(stringTableRows));
		TemplateStr = TemplateStr.replaceFirst("<%=errMsg %>", Matcher.quoteReplacement(strErrMsg));
		//输入的参数
		TemplateStr = TemplateStr.replaceFirst("<%=strSealType %>", Matcher.quoteReplacement(strSealType));
		TemplateStr = TemplateStr.replaceFirst("<%=strSealName %>",	Matcher.quoteReplacement(strSealName));
		TemplateStr = TemplateStr.replaceFirst("<%=strSingerName %>", Matcher.quoteReplacement(strSingerName));	
		TemplateStr = TemplateStr.replaceFirst("<%=strDeptName %>", Matcher.quoteReplacement(strDeptName));
		TemplateStr = TemplateStr.replaceFirst("<%=strImageType %>", Matcher.quoteReplacement(strImageType));
		TemplateStr = TemplateStr.replaceFirst("<%=strTmpPicPath %>", Matcher.quoteReplacement(strTmpPicPath));
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.print(TemplateStr);
		out.close();
	}
}
