/*
 * Serves a password-protected web page for managing a seal database: an admin logs in, uploads a
 * seal image, adds a seal (creating the signer as a user when none exists), deletes seals and
 * resets signer passwords. Both doPost and doGet branch on whether the request URL ends in
 * /loginseal.zz. That branch shows or checks the login page, and every other URL needs a non-empty
 * session attribute ZSUserName before it renders the admin page. Pages come from the classpath
 * resources loginseal.dat and adminseal.dat and are filled by replacing placeholders such as
 * <%=strTableRows %>. Login sets ZSUserName and ZSToken, and the delete and reset links send the
 * token back for comparison.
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
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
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

public class AdminSeal extends HttpServlet {
	private static final long serialVersionUID = -829091731680855190L;
	/**
	 * Overwritten at the start of every request from the context parameter adminseal-charset, or
	 * set to UTF-8 when that parameter is absent. One servlet instance serves all requests, so
	 * every request shares this field.
	 */
	private String charset = "UTF-8";
	/**
	 * While this stays the empty string, login compares against the context parameter
	 * adminseal-password instead. A value given through setAdminPassword takes precedence.
	 */
	private String adminPassword = "";
	//印章数据库文件 poseal.db 的完整路径
	private String dbPath = "";
	public AdminSeal() {
		super();
	}

	public void destroy() {
		super.destroy(); 
	}

	/**
	 * Reads the system-path context parameter and passes a non-empty value to setSysPath. A
	 * failure there (a missing path or one that is not a directory) is only printed, so init still
	 * succeeds and dbPath stays empty.
	 */
	public void init(ServletConfig sc) throws ServletException {  
		super.init(sc);
		try {
			String sysPath = getServletContext().getInitParameter("pageoffice-syspath");
			if (sysPath != null && (!sysPath.isEmpty())){
				setSysPath(sysPath);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setAdminPassword(String adminPsw){
		this.adminPassword = adminPsw;
	}
	
	/**
	 * Sets dbPath to the directory followed by poseal.db, adding File.separator only when the path
	 * does not already end in a slash or backslash. For example, "/opt/seal" and "/opt/seal/" both
	 * give "/opt/seal/poseal.db" on Unix. A missing path or a plain file throws and leaves dbPath
	 * unchanged.
	 */
	public void setSysPath(String sysPath) throws Exception{
	    File f = new File(sysPath);
	    if (f.exists())
	    {
    		if (f.isDirectory())
    		{
    			if((!sysPath.endsWith("/"))&&(!sysPath.endsWith("\\")))
    			{
    				this.dbPath = sysPath + File.separator + "poseal.db";
    			}
    			else
    			{
    				this.dbPath = sysPath + "poseal.db";
    			}                              
    		}
    		else
    		{
    			throw new Exception("The \"" + sysPath + "\" is not a directory.");
    		}
	    }
	    else
	    {
	    	throw new Exception("The \"" + sysPath + "\" does not exist.");
	    }
	}
	   
	/**
	 * Checks the login form on the login URL. On the admin URL it runs the upload and add
	 * operations, then renders the admin page with the same placeholder filling that doGet uses.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String url = request.getRequestURL().toString();
		charset = request.getSession().getServletContext().getInitParameter("adminseal-charset");
		if(charset == null){
			charset = "UTF-8";	
		}
		// The request encoding must be set before the first getParameter call, or the form fields
		// would already be decoded with the container default.
		request.setCharacterEncoding(charset);
		//----------------用户登录----------------
		if (url.endsWith("/loginseal.zz")) {
				String strUserName = request.getParameter("TextUserName");
				String strPassword = request.getParameter("TextPassword");
				//设置输出编码方式
				response.setCharacterEncoding(charset);
				String strPwd = "";
				// With no explicit password and no context parameter, strPwd is null and no
				// submitted password can equal it. The user name check ignores case, so "Admin"
				// passes, while the password must match exactly.
				if(adminPassword.equals(""))
					strPwd = request.getSession().getServletContext().getInitParameter("adminseal-password");
				else
					strPwd = adminPassword;
				if (strUserName != null && strUserName.equalsIgnoreCase("admin") && strPassword != null
						&& strPassword.equals(strPwd)) {
					
					request.getSession().setAttribute("ZSUserName", "admin");
					// the delete and reset links carry this token, so that another site's page can't use them
					request.getSession().setAttribute("ZSToken", java.util.UUID.randomUUID().toString());
					String refererUrl = request.getHeader("Referer");
					String adminSealUrl = "adminseal.zz"; 
					String loginSealUrl = "loginseal.zz"; 
					if(refererUrl != null && refererUrl.toLowerCase().endsWith(loginSealUrl) && isSameHost(refererUrl, request)){
						adminSealUrl = refererUrl.substring(0, refererUrl.length()-loginSealUrl.length()) + adminSealUrl;
					}
					response.sendRedirect(adminSealUrl);
					return;
				} else {
					// The alert script and then the login page go to the same writer, so the
					// browser runs the alert before the page content follows.
					PrintWriter out = response.getWriter();
					out.write("<script language=\"javascript\" type=\"text/javascript\">"
							+ " alert('用户名或密码错误！ ');</script>");
	
					String strPage = "";
					InputStream in = null;
					InputStreamReader fileReader=null;
					StringWriter fileWriter = new StringWriter();
					int len;
					char[] buf = new char[1024];
					// Copies the resource into a string in chunks of up to 1024 chars.
					// getResourceAsStream is relative to this class's package. Any failure is
					// swallowed and leaves strPage empty, so an empty page is sent.
					try{
						in = this.getClass().getResourceAsStream("loginseal.dat");
						fileReader = new InputStreamReader(in, "utf-8");
						while ((len = fileReader.read(buf))>0)
						{ 
							for(int i=0; i<len; i++){
								fileWriter.write(buf[i]);
							}
						}
						fileReader.close();
						strPage = fileWriter.toString();
						// Rewrites the page's declared UTF-8 charset to the configured one, so the
						// declaration matches the response encoding set above.
						strPage = strPage.replace("text/html; charset=UTF-8", "text/html; charset="+charset);
					} catch(Exception e) {
					}
					finally
					{
						try {
							fileWriter.close();
							in.close();
						} catch (IOException e) {
						}
					
					}
					response.setContentType("text/html");
					PrintWriter printwriter = response.getWriter();
					printwriter.print(strPage);
					printwriter.close();
					return;
				}
            } else {
				//设置输出编码方式
				response.setCharacterEncoding(charset);
				String strPage = "";
				InputStream in = null;
				InputStreamReader fileReader=null;
				StringWriter fileWriter = new StringWriter();
				int len;
				char[] buf = new char[1024];
				try{
					in = this.getClass().getResourceAsStream("adminseal.dat");
					fileReader = new InputStreamReader(in, "utf-8");
					while ((len = fileReader.read(buf))>0)
					{ 
						for(int i=0; i<len; i++){
							fileWriter.write(buf[i]);
						}
					}
					fileReader.close();
					strPage = fileWriter.toString();
					strPage = strPage.replace("text/html; charset=UTF-8", "text/html; charset="+charset);
				} catch(Exception e) {
				}
				finally
				{
					try {
						fileWriter.close();
						in.close();
					} catch (IOException e) {
					}
				
				}
	            // Any admin-page request without a non-empty ZSUserName goes to login. Logout
	            // stores "" rather than removing the attribute, and this length check treats that
	            // as logged out.
	            Object objUserName = request.getSession().getAttribute("ZSUserName");
	            if(objUserName == null || objUserName.toString().length() <= 0) {
					String refererUrl = request.getHeader("Referer");
					String loginSealUrl = "loginseal.zz"; 
					String adminSealUrl = "adminseal.zz";
					if(refererUrl != null && refererUrl.toLowerCase().endsWith(adminSealUrl) && isSameHost(refererUrl, request)){
						loginSealUrl = refererUrl.substring(0, refererUrl.length()-adminSealUrl.length()) + loginSealUrl;
					}
					
					response.sendRedirect(loginSealUrl);
													
					return;
	            }
	            String tableRows = "";
	            String strSealType = "";
	            String strSealName = "";
	            String strSingerName = "";
	            String strDeptName = "";
	            String strImageType = "" ;
	            String strTmpPicPath = "";
	            String strImgDataStr = "";
	            int iSealImgLength = 0;
	            boolean hasData = true;
	            String strErrMsg ="";
	            String strUploadErrMsg = "";
	            String strUploadForShowImg = "";
	            String strAddErrMsg = "";
	            String strAddSuccess = "";
	            StringBuffer strRows = new StringBuffer();
	            
	            // The managers receive dbPath only when setSysPath has set it. Otherwise
	            // setPoSealDBPath is never called on them.
	            SealManager sealMgr = new SealManager(request);
	    		if(!this.dbPath.equals("")){
	    			sealMgr.setPoSealDBPath(this.dbPath);
	    		}
	    		
	    		UserManager userMgr = new UserManager(request);
	    		if(!this.dbPath.equals("")){
	    			userMgr.setPoSealDBPath(this.dbPath);
	    		}
	    		
	            String op = request.getParameter("op");
	
	            /*
	             * 处理 上传操作
	             */
	            if( op != null && op.trim().equalsIgnoreCase("upload") ){
	            	// The descriptive fields are URL-decoded as UTF-8 only so they can be written
	            	// back into the add form after the upload.
	            	strSealName = URLDecoder.decode(request.getParameter("sealName"), "UTF-8"); 
	            	strSingerName = URLDecoder.decode(request.getParameter("singerName"), "UTF-8"); 
	            	strDeptName = URLDecoder.decode(request.getParameter("deptName"), "UTF-8"); 
	            	strSealType = URLDecoder.decode(request.getParameter("sealType"), "UTF-8");
	            	
	            	strImageType = "";                                               
	            	try{
	            		//限制文件大小不超过2M
	            		MultipartForm multi = MultipartForm.parse(request, 1024*1024*2);
	            		
	            		if(multi == null){
							strErrMsg = "上传失败！请确认页面中表单的编码为 multipart/form-data 形式。 如确认，可能你的浏览器不支持此编码方式。";
	            		    doGet(request, response);
	            		    return;
            			}
	
	            	    Enumeration<String> iter = multi.getNames();
	            	    while (iter.hasMoreElements())
	            	    {
	            	        String key = iter.nextElement();
	            	        UploadedFile[] files = multi.getFiles(key);
	            	            UploadedFile uf;
	            	            for (int i = 0; i < files.length; i++)
	            	            {
	            	                uf = files[i];
	            					String strFileName  = uf.fileName;
				
				                    //文件带扩展名时，只允许图片格式
				                    if(uf.fileName.lastIndexOf(".") > 0){
				                       strFileName = uf.fileName.substring(uf.fileName.lastIndexOf(".")); 
				
				                       strFileName = strFileName.toLowerCase();
				
				                       if(!(strFileName.equals(".bmp")||strFileName.equals(".gif")||strFileName.equals(".jpg")||strFileName.equals(".png"))){
				                           throw new Exception("The file format is not allowed!");	
				                       }
				                    }
				                    
	            	                // createTempFile with a null suffix uses ".tmp". Only the file
	            	                // name is kept, because the add step rebuilds the full path
	            	                // from java.io.tmpdir. When several files arrive, the last one
	            	                // sets the temp name and the preview data.
	            	                File tmpfile = File.createTempFile("~pic", null);          
	            	                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpfile));
	    					
	            	                UploadedFile ufTemp = files[i];
	            	                bos.write(ufTemp.data);
	            	                bos.close();
	            	                strTmpPicPath = tmpfile.getName();
	            	                
		                    // Only a content type containing "image/" counts as a successful
		                    // upload. The preview data URL is always labelled image/jpg, while
		                    // strImageType keeps the real content type that the add step stores
		                    // with the seal.
		                    if(files[i].contentType.indexOf("image/") >= 0){
		                    	iSealImgLength = (files[i]).data.length;
		                        String strBase64 = Base64.encodeBase64String((files[i]).data);
		                        strImgDataStr = "data:image/jpg;base64,"+strBase64;                    
		                     	strImageType = files[i].contentType;		                         
		                    	strUploadForShowImg = "上传成功！";
		                    } else {
		                        // The doubled backslashes put a literal \r\n into the message,
		                        // which becomes a line break only once it sits inside the alert's
		                        // JavaScript string.
		                        strErrMsg = strErrMsg + "请上传类型为“.bmp|.gif|.jpg|.png”的图片！\\r\\n";
		                    }
	            	            }
	            	        }
	            	    } catch(Exception ex) {
	            	        // Double quotes become full-width quotes and the rest goes through
	            	        // jsEncode, because the message ends up inside alert('...').
	            	        strErrMsg = strErrMsg + "上传失败，失败原因：" + jsEncode(ex.getMessage().replaceAll("\"", "”")) + "！";
	            	    }
	            	    
	                    // With no error but no image bytes, or with no image content type
	                    // recorded, the admin is asked to choose a picture.
	                    if((strErrMsg.trim().length()== 0 && iSealImgLength == 0) || strImageType.equals("")){
	                        strErrMsg = strErrMsg + "请选择上传的图片！";
	                    }
	                    // Moving the text into strUploadErrMsg selects the script below that
	                    // reopens the add form with its fields before alerting.
	                    if(strErrMsg.trim().length() > 0){
	                        strUploadErrMsg = strErrMsg;
	                        strErrMsg = "";
	                    }
	            		
	            }
	            /*
	             * 执行添加印章操作
	             */
	            if( op != null && op.trim().equalsIgnoreCase("add")){
	                // The add step relies on an earlier upload. ipt_ImageType and ipt_TmpPicPath
	                // are hidden fields that the page fills from the <%=strImageType %> and
	                // <%=strTmpPicPath %> placeholders of the upload response.
	                strSealName = request.getParameter("txtSealName");
	                strSingerName = request.getParameter("txtSignerName");
	                strSealType = request.getParameter("SelectSealType");
	                strDeptName = request.getParameter("txtDeptName");
	                strImageType = request.getParameter("ipt_ImageType");
	                strTmpPicPath = request.getParameter("ipt_TmpPicPath");
	            	if (request.getParameter("txtSealName")==null || request.getParameter("txtSealName").trim().length() == 0){
	                    strErrMsg = "请输入印章名称！ ";
                    }
	           		if (request.getParameter("txtSignerName")==null || request.getParameter("txtSignerName").trim().length() == 0){
	                    strErrMsg = strErrMsg + "请输入签章人姓名！";
	                }
	                if(strTmpPicPath.equals("") || strImageType.equals("")){
	                    strErrMsg = strErrMsg + "未获得图片信息，请重新上传！";
	            	}
	            	// The seal is written only when no validation message was collected. Each
	            	// message is appended, so several can show in one alert.
	            	if(strErrMsg.length() == 0){
						String sealName = request.getParameter("txtSealName").trim();
						String signerName = request.getParameter("txtSignerName").trim();
						String deptName = request.getParameter("txtDeptName").trim();
						String imageType = strImageType;
						String sealType = request.getParameter("SelectSealType");
						String strPwd = "密码";
						// Keeps only letters, digits, dot, underscore, tilde and hyphen, so no
						// path separator can reach the file name. For example, "../x/~pic1.tmp"
						// becomes "..x~pic1.tmp".
						strTmpPicPath = strTmpPicPath.replaceAll("[^a-zA-Z0-9._~-]", "");
	                    FileInputStream fis = new FileInputStream(System.getProperty("java.io.tmpdir") + "/" + strTmpPicPath);
	                    byte [] imageData = new byte[fis.available()];
	                    fis.read(imageData);
	                    fis.close();
                    
	                    Seal newSeal = new Seal();
	                    
	            		boolean bDeleteNewUser = false;
	            		int iUserId = 0;
		    			try
		    			{
		    				// A result above zero is the id of an existing user with this name.
		    				// Otherwise a user is created in dept 1 with a fixed default password,
		    				// and bDeleteNewUser records that this request created it, so a failed
		    				// seal insert can remove it again.
		    				iUserId = userMgr.exists(signerName);
		    				if(iUserId <= 0){
		        					User u = new User();
		        					u.setDeptID(1);
		        					if(deptName.length() > 0){
		            					u.setDeptName(deptName);
		        					}
		        					u.setPassword("111111");
		        					u.setUserName(signerName);
		        					iUserId = userMgr.add(u);
		        					if(iUserId > 0){
		        						bDeleteNewUser = true;
		        					} else {
		        						bDeleteNewUser = false;
		        						strErrMsg = strErrMsg + "用户添加失败！";
		        					}
		    				}
		    				newSeal.setSealName(sealName);
		    				// The seal points at either the existing or the newly created user's
		    				// id. If creating the user failed, that id is zero or below.
		    				newSeal.setSignerID(iUserId);	//如果签章人姓名在用户表中存在，则SignerID值为用户表中存在的ID;
		    				newSeal.setSignerName(signerName);
		    				newSeal.setDeptID(1);
		    				if(deptName.length() > 0){
		    					newSeal.setDeptName(deptName);
		    				}
		    				newSeal.setSealImage(imageData);
		    				newSeal.setSealImageType(imageType);
		    				newSeal.setSealType(sealType);
		    				newSeal.setAuthType(strPwd);
		    				
		                    // A positive return is taken as the new seal's id and passed to Grant.
		                    // The temp picture is deleted only on success, so a failed add can be
		                    // retried with the same hidden file name.
		                    int iRet = sealMgr.add(newSeal);
		                    if(iRet>0){
		                        //赋予印章权限
		                        sealMgr.Grant(iRet);
		                        strImageType = "";
		                        strAddSuccess = "印章添加成功！";
		                        // the uploaded picture is in the seal now
		                        new File(System.getProperty("java.io.tmpdir") + "/" + strTmpPicPath).delete();
		                    } else {
		                        strErrMsg = strErrMsg + "印章添加失败！";
		                        if (bDeleteNewUser){
		                        	userMgr.Delete(iUserId);
		                        }
		                    }
		    			}
		    			catch(Exception e)
		    			{
			    			// The exception message is JS-escaped because it later sits inside
			    			// alert('...'). It is also printed to standard output.
			    			strErrMsg = strErrMsg + "印章添加失败，失败原因：" + jsEncode(e.getMessage());
			    			System.out.println(strErrMsg);
		    			}
	            	}
	                if(strErrMsg.trim().length() > 0){
	                    strAddErrMsg = strErrMsg;
	                    strErrMsg = "";
	                }
	            }
	            // Each later check overwrites strErrMsg, so the script priority is: add success,
	            // then add error, then upload success, then upload error, then any plain error.
	            if(strErrMsg.trim().length() > 0){
	                strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">alert('"+strErrMsg+"');</script>";
	            }
	            if(strUploadErrMsg.length() > 0){
	                strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowAdd();setParamToInput();alert('"+strUploadErrMsg+"');</script>";
	            }
	            if(strUploadForShowImg.trim().length() > 0){
	                int iRd = (int)(Math.random()*11);
	                strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowAdd();setParamToInput();changeImgUrl('"+strImgDataStr+"');</script>";
	            }
	            if(strAddErrMsg.length() > 0){
	                strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowAdd();setParamToInput();alert('"+strAddErrMsg+"');</script>";
	            }
	            if(strAddSuccess.trim().length() > 0){
	                strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowList();clearContent();alert('添加成功');</script>";
	            }
	            try {
	    			// Lists seals newest first by ID. Each row embeds the image as a base64 hidden
	    			// input that showSealImg reads, and its delete and reset links carry ZSToken.
	    			List<Seal> seals = sealMgr.getQueryCollection(" order by ID desc");
	    	        if( seals.size() > 0){
	    	            hasData = true;
	    	            for(int i=0; i<seals.size(); i++){
	    	                String nameLink = "<a href=\"javascript:void(0);\" style=\"color:#3366CC;\" onclick=\"showSealImg(this,"+seals.get(i).getID()+")\">"+htmlEncode(seals.get(i).getSealName())+"</a>"+
	    	                        "<input type=\"hidden\" id=\"ipt_sealImgCode_"+seals.get(i).getID()+"\" "+
	    	                        "value=\"data:image/jpg;base64,"+Base64.encodeBase64String(seals.get(i).getSealImage())+"\" />";
	    	                String resetPwdOP = "<a href=\"adminseal.zz?op=resetpwd&signerid="+seals.get(i).getSignerID()+"&token="+request.getSession().getAttribute("ZSToken")+"\" "+
	    	                        "onclick=\"if(confirm('你确认要重置用户“"+htmlEncode(jsEncode(seals.get(i).getSignerName()))+"”的密码为“111111”吗？')) return true; return false;\" style=\"color:#3366CC\">重置密码</a>";
	    	                String delOP = "<a href=\"adminseal.zz?op=delete&id="+seals.get(i).getID()+"&token="+request.getSession().getAttribute("ZSToken")+"\" "+
	    	                        "onclick=\"if(confirm('你确认要删除编号为“"+seals.get(i).getID()+"”的印章吗？')) return true; return false;\" style=\"color:#3366CC\">删除</a>";
	    	                strRows.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
	    	                strRows.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+seals.get(i).getID()+"</td>\r\n");
	    	                strRows.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+nameLink+"</td>\r\n");
	    	                strRows.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+htmlEncode(seals.get(i).getSealType())+"</td>\r\n");
	    	                strRows.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+htmlEncode(seals.get(i).getDeptName())+"</td>\r\n");
	    	                strRows.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+seals.get(i).getStatus()+"</td>\r\n");
	    	                strRows.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+htmlEncode(seals.get(i).getSignerName())+"</td>\r\n");
	    	                strRows.append("<td style=\"text-align: center; height: 32px; color:#3366CC; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+resetPwdOP+" "+delOP+"</td>\r\n");
	    	                strRows.append("</tr>\r\n");
	    	            }
	    	        } else {
	    	            hasData = false;
	    	            strRows.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
	    	            strRows.append("<td colspan='7' style='text-align: center; color: #666666'>" + " 无印章。</td>");
	    	            strRows.append("</tr>\r\n");
	    	        }
	            }
	    		catch(Exception e)
	    		{
	                // When the query fails, only the stack trace is printed. The page still
	                // renders with any rows already appended, and hasData keeps its starting value
	                // of true.
	                e.printStackTrace();
	    		}
	            tableRows = strRows.toString();
	            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/EEEE");
	            String strTime = formatter.format(new Date());
	            // replaceFirst fills only the first occurrence of each placeholder.
	            // Matcher.quoteReplacement keeps a $ or backslash in the values from being read as
	            // group references, and the form values are HTML-escaped because they land in the
	            // page markup.
	            strPage = strPage.replaceFirst("<%=userName %>", objUserName.toString());
	            strPage = strPage.replaceFirst("<%=strNowDate %>", strTime);
	            strPage = strPage.replaceFirst("<%=flg %>", String.valueOf(hasData));
	            strPage = strPage.replaceFirst("<%=strTableRows %>", Matcher.quoteReplacement(tableRows));
	            strPage = strPage.replaceFirst("<%=errMsg %>", Matcher.quoteReplacement(strErrMsg));
	            strPage = strPage.replaceFirst("<%=strSealType %>", Matcher.quoteReplacement(htmlEncode(strSealType)));
	            strPage = strPage.replaceFirst("<%=strSealName %>", Matcher.quoteReplacement(htmlEncode(strSealName)));
	            strPage = strPage.replaceFirst("<%=strSingerName %>", Matcher.quoteReplacement(htmlEncode(strSingerName)));
	            strPage = strPage.replaceFirst("<%=strDeptName %>", Matcher.quoteReplacement(htmlEncode(strDeptName)));
	            strPage = strPage.replaceFirst("<%=strImageType %>", Matcher.quoteReplacement(htmlEncode(strImageType)));
	            strPage = strPage.replaceFirst("<%=strTmpPicPath %>", Matcher.quoteReplacement(htmlEncode(strTmpPicPath)));
				
				response.setContentType("text/html");
				PrintWriter printwriter = response.getWriter();
				printwriter.print(strPage);
				printwriter.close();
				return;
            }
	}

	/**
	 * Shows the login page and handles logout (op=exit) on the login URL. On the admin URL it runs
	 * delete and resetpwd only when the token matches, then renders the same admin page as doPost.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String url = request.getRequestURL().toString();
		charset = request.getSession().getServletContext().getInitParameter("adminseal-charset");
		if(charset == null){
			charset = "UTF-8";	
		}
		//----------------用户登录----------------
		if (url.endsWith("/loginseal.zz")) {
			String op = request.getParameter("op");
			if (op!=null && op.equalsIgnoreCase("exit")){
				// Logout blanks ZSUserName but leaves ZSToken in the session.
				request.getSession().setAttribute("ZSUserName", "");
			}
			//设置输出编码方式
			response.setCharacterEncoding(charset);
			
			String strPage = "";
			InputStream in = null;
			InputStreamReader fileReader=null;
			StringWriter fileWriter = new StringWriter();
			int len;
			char[] buf = new char[1024];
			try{
				in = this.getClass().getResourceAsStream("loginseal.dat");
				fileReader = new InputStreamReader(in, "utf-8");
				while ((len = fileReader.read(buf))>0)
				{ 
					for(int i=0; i<len; i++){
						fileWriter.write(buf[i]);
					}
				}
				fileReader.close();
				strPage = fileWriter.toString();
				strPage = strPage.replace("text/html; charset=UTF-8", "text/html; charset="+charset);
			} catch(Exception e) {
			}
			finally
			{
				try {
					fileWriter.close();
					in.close();
				} catch (IOException e) {
				}
			
			}
			
			response.setContentType("text/html");
			PrintWriter printwriter = response.getWriter();
			printwriter.print(strPage);
			printwriter.close();
			return;
		} else {
			//设置输出编码方式
			response.setCharacterEncoding(charset);
			String strPage = "";
			InputStream in = null;
			InputStreamReader fileReader=null;
			StringWriter fileWriter = new StringWriter();
			int len;
			char[] buf = new char[1024];
			try{
				in = this.getClass().getResourceAsStream("adminseal.dat");
				fileReader = new InputStreamReader(in, "utf-8");
				while ((len = fileReader.read(buf))>0)
				{ 
					for(int i=0; i<len; i++){
						fileWriter.write(buf[i]);
					}
				}
				fileReader.close();
				strPage = fileWriter.toString();
				strPage = strPage.replace("text/html; charset=UTF-8", "text/html; charset="+charset);
			} catch(Exception e) {
			}
			finally
			{
				try {
					fileWriter.close();
					in.close();
				} catch (IOException e) {
				}
			
			}
            Object objUserName = request.getSession().getAttribute("ZSUserName");
            if(objUserName!=null && objUserName.toString().length() > 0){
            } else {
				String refererUrl = request.getHeader("Referer");
				String loginSealUrl = "loginseal.zz"; 
				String adminSealUrl = "adminseal.zz";
				// Builds the login URL beside the referring admin page, in the same way as the
				// redirect in doPost.
				if(refererUrl != null && refererUrl.toLowerCase().endsWith(adminSealUrl)){
					loginSealUrl = refererUrl.substring(0, refererUrl.length()-adminSealUrl.length()) + loginSealUrl;
				}
				
				response.sendRedirect(loginSealUrl);
												
				return;
            }
            String tableRows = "";
            String strSealType = "";
            String strSealName = "";
            String strSingerName = "";
            String strDeptName = "";
            String strImageType = "";
            String strTmpPicPath = "";
            boolean hasData = true;
            String strErrMsg ="";
    		String successMsg = "";
            StringBuffer strRows = new StringBuffer();
            SealManager sealMgr = new SealManager(request);
            if(!this.dbPath.equals("")){
            	sealMgr.setPoSealDBPath(this.dbPath);
            }
            String op = request.getParameter("op");
            // The delete runs only when the token parameter equals the session's ZSToken. With no
            // match the request just lists the seals.
            if( op != null && op.equalsIgnoreCase("delete") && String.valueOf(request.getSession().getAttribute("ZSToken")).equals(request.getParameter("token"))){
            	String id = request.getParameter("id");
    			if(id != null && id.trim().length() > 0){
    				try
    				{
	        			// A non-numeric id throws NumberFormatException, which is reported through
	        			// the catch below. An id with no matching seal is skipped without any
	        			// message.
	        			int iItemID=Integer.parseInt(id);
	    				if(sealMgr.exists(iItemID))
	    				{
	    					sealMgr.Delete(iItemID);
	    					successMsg = "印章删除成功";
	    				}
    				}
    				catch(Exception e)
    				{
    					strErrMsg = "印章删除失败，失败原因：" + jsEncode(e.getMessage());
    				}
    			}
    			if(strErrMsg.trim().length() > 0) {
    	        	strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">alert('" + strErrMsg + "');</script>";
    			}
    			// When deletion succeeded this replaces any earlier script, switching to the list
    			// view with a success alert.
    			if(successMsg.trim().length() > 0){
    	        	strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowList();alert('删除成功');</script>";
    			}
            } else if( op != null && op.equalsIgnoreCase("resetpwd") && String.valueOf(request.getSession().getAttribute("ZSToken")).equals(request.getParameter("token")) ){
                    String signerid = request.getParameter("signerid");
                    if(signerid != null && signerid.trim().length() > 0){
                    	try
        				{
                    		int iSignerID=Integer.parseInt(signerid);
        					// The UserManager is created only for this operation, with the same
        					// dbPath rule as the SealManager. The boolean from resetUserPassword
        					// selects the success or failure alert.
        					UserManager userMgr = new UserManager(request);
        					if(!this.dbPath.equals("")){
        						userMgr.setPoSealDBPath(this.dbPath);
        					}
	                        if( userMgr.resetUserPassword(iSignerID) ){
	                        	strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowList();alert('密码重置成功。');</script>";
	                        } else {
	                        	strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowList();alert('密码重置失败！');</script>";
	                        }
        				}
        				catch(Exception e)
        				{
        					strErrMsg = "密码重置失败，失败原因：" + jsEncode(e.getMessage());
        		        	strErrMsg = "<script language=\"javascript\" type=\"text/javascript\">alert('" + strErrMsg + "');</script>";
        				}
                    }
                
            }
            try {
    			List<Seal> seals = sealMgr.getQueryCollection(" order by ID desc");
    	        if( seals.size() > 0){
    	            hasData = true;
    	            for(int i=0; i<seals.size(); i++){
    	                String nameLink = "<a href=\"javascript:void(0);\" style=\"color:#3366CC;\" onclick=\"showSealImg(this,"+seals.get(i).getID()+")\">"+htmlEncode(seals.get(i).getSealName())+"</a>"+
    	                        "<input type=\"hidden\" id=\"ipt_sealImgCode_"+seals.get(i).getID()+"\" "+
    	                        "value=\"data:image/jpg;base64,"+Base64.encodeBase64String(seals.get(i).getSealImage())+"\" />";
    	                String resetPwdOP = "<a href=\"adminseal.zz?op=resetpwd&signerid="+seals.get(i).getSignerID()+"&token="+request.getSession().getAttribute("ZSToken")+"\" "+
    	                        "onclick=\"if(confirm('你确认要重置用户“"+htmlEncode(jsEncode(seals.get(i).getSignerName()))+"”的密码为“111111”吗？')) return true; return false;\" style=\"color:#3366CC\">重置密码</a>";
    	                String delOP = "<a href=\"adminseal.zz?op=delete&id="+seals.get(i).getID()+"&token="+request.getSession().getAttribute("ZSToken")+"\" "+
    	                        "onclick=\"if(confirm('你确认要删除编号为“"+seals.get(i).getID()+"”的印章吗？')) return true; return false;\" style=\"color:#3366CC\">删除</a>";
    	                strRows.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
    	                strRows.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+seals.get(i).getID()+"</td>\r\n");
    	                strRows.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+nameLink+"</td>\r\n");
    	                strRows.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+htmlEncode(seals.get(i).getSealType())+"</td>\r\n");
    	                strRows.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+htmlEncode(seals.get(i).getDeptName())+"</td>\r\n");
    	                strRows.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+seals.get(i).getStatus()+"</td>\r\n");
    	                strRows.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+htmlEncode(seals.get(i).getSignerName())+"</td>\r\n");
    	                strRows.append("<td style=\"text-align: center; height: 32px; color:#3366CC; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"+resetPwdOP+" "+delOP+"</td>\r\n");
    	                strRows.append("</tr>\r\n");
    	            }
    	        } else {
    	            hasData = false;
    	            strRows.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
    	            strRows.append("<td colspan='7' style='text-align: center; color: #666666'>" + " 无印章。</td>");
    	            strRows.append("</tr>\r\n");
    	        }
            }
    		catch(Exception e)
    		{
                e.printStackTrace();
    		}
            tableRows = strRows.toString();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/EEEE");
            String strTime = formatter.format(new Date());
            // Fills the same placeholders as doPost. In doGet the form fields stay empty, so the
            // add form always starts blank.
            strPage = strPage.replaceFirst("<%=userName %>", objUserName.toString());
            strPage = strPage.replaceFirst("<%=strNowDate %>", strTime);
            strPage = strPage.replaceFirst("<%=flg %>", String.valueOf(hasData));
            strPage = strPage.replaceFirst("<%=strTableRows %>", Matcher.quoteReplacement(tableRows));
            strPage = strPage.replaceFirst("<%=errMsg %>", Matcher.quoteReplacement(strErrMsg));
            strPage = strPage.replaceFirst("<%=strSealType %>", Matcher.quoteReplacement(htmlEncode(strSealType)));
            strPage = strPage.replaceFirst("<%=strSealName %>", Matcher.quoteReplacement(htmlEncode(strSealName)));
            strPage = strPage.replaceFirst("<%=strSingerName %>", Matcher.quoteReplacement(htmlEncode(strSingerName)));
            strPage = strPage.replaceFirst("<%=strDeptName %>", Matcher.quoteReplacement(htmlEncode(strDeptName)));
            strPage = strPage.replaceFirst("<%=strImageType %>", Matcher.quoteReplacement(htmlEncode(strImageType)));
            strPage = strPage.replaceFirst("<%=strTmpPicPath %>", Matcher.quoteReplacement(htmlEncode(strTmpPicPath)));
			
			response.setContentType("text/html");
			PrintWriter printwriter = response.getWriter();
			printwriter.print(strPage);
			printwriter.close();
			return;
		}
	}

	/**
	 * Escapes the five HTML-significant characters and returns null for null. For example, a<b &
	 * "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String htmlEncode(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String jsEncode(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// A Referer of another host is not followed.
	private static boolean isSameHost(String url, HttpServletRequest request) {
		try {
			return request.getServerName().equalsIgnoreCase(new java.net.URI(url).getHost());
		} catch (Exception e) {
			return false;
		}
	}
}
