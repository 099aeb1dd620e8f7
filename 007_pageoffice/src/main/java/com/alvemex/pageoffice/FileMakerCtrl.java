/*
 * Collects settings for a browser-side document-making control and turns them into page markup for
 * the current request. Callers set properties, may attach writer XML through setWriter, and
 * register one document to open or create through the fill and create methods, which add a single
 * WebOpen element to a shared in-memory XML document. setTagId runs after those calls: it reads a
 * version string from the setup executable under WEB-INF/lib, appends the remaining settings to
 * the same XML, Base64-encodes it into a hidden input, and stores that input with an object tag or
 * a notice as a request attribute named by the tag id. setServerPage must be called first, because
 * setTagId and every open or create path reject an empty server page.
 */
package com.alvemex.pageoffice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * 该类是文档制作控件。
 */
public class FileMakerCtrl {
	/**
	 * 构造函数
	 * @param request HttpServletRequest对象
	 */
	public FileMakerCtrl(HttpServletRequest request) {
		// The request is kept to locate the web application root, read cookies and build the
		// object tag's base URL.
		this.request = request;
		// Empty strings mean "not set": appendSettings writes an element only for non-empty
		// values, so these defaults produce no XML.
		this.tagId = "";
		this.fileTitle = "";
		this.serverPage = "";
		this.saveFilePage = "";
		this.saveDataPage = "";
		this.retryCount = 0;
		this.compatMode = false;
		this.httpBasicUserName = "";
		this.httpBasicPassword = "";
		this.jsAfterDocumentOpened = "";
		this.jsOnProgressComplete = "";
		// With the MSOffice default, appendSettings writes no OfficeVendor element.
		this.officeVendor = OfficeVendorType.MSOffice;
		this.ocxVersion = "";
		this.webOpenAdded = false;
		this.writerXml = "";
		// Parsing a fixed one-element XML gives a Document whose FileMakerCtrl root collects every
		// setting and the WebOpen element.
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><FileMakerCtrl></FileMakerCtrl>"
							.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			this.xmlDocument = builder.parse(inputStream);
		} catch (Exception e) {
			// 应该永远不会进入这个catch
		}
	}

	/**
	 * 在服务器物理路径下，根据 posetup.exe 文件后面的二进制信息获取它的版本号并返回。
	 * 
	 * @param ocxFilePath
	 *            传入文件的全路径名
	 * @param ocxFileSize
	 *            传入文件的大小
	 * @return 返回ocx版本号
	 * @throws IOException
	 *            读取文件失败时抛出
	 */
	private static String readOcxVersion(String ocxFilePath, long ocxFileSize)
			throws IOException {
		// The scan reads only the trailing window of the file, matches a fixed byte pattern, and
		// takes the text after the match as the version.
		byte[] patternBytes = new byte[] {};
		byte[] blankBytes = new byte[] {};

		String ocxVersion = "";
		// The window starts 3000 bytes before the end, so a 500000-byte file is skipped to offset
		// 497000.
		int offset = (int) ocxFileSize - 3000;
		try (InputStream fis = new FileInputStream(ocxFilePath)) {
			fis.skip(offset);
			int fileFlag = 0;
			final int fileBufSize = 3000;
			final int patternBufSize = 2990;
			byte[] fileBytes = new byte[fileBufSize];
			// At most 2990 bytes are read into the 3000-byte buffer, leaving the last ten zero;
			// totalBytes bounds the scan, and -1 at end of stream means the loop never runs.
			int totalBytes = fis.read(fileBytes, 0, patternBufSize);
			int patternCount, fileByteCount = 0;
			for (fileByteCount = 0; fileByteCount < totalBytes; fileByteCount++) {
				patternCount = 0;
				// The inner loop advances both counters together, so after a partial match the
				// outer loop resumes past the bytes already compared.
				while (fileBytes[fileByteCount] == patternBytes[patternCount]) {
					patternCount++;
					fileByteCount++;
					// Twenty-nine consecutive matching bytes count as a full match of the pattern.
					if (patternCount == 29) {
						// Bytes after the match are copied until the terminator byte, dropping
						// spaces (32) and zero bytes.
						while (fileBytes[fileByteCount] != blankBytes[0]) {
							if (fileBytes[fileByteCount] != 32
									&& fileBytes[fileByteCount] != 0) {
								ocxVersion = ocxVersion
										+ (char) fileBytes[fileByteCount];
							}
							fileByteCount++;
						}
						// Only the first match is used; the flag breaks the outer loop as well.
						fileFlag = 1;
						break;
					}
				}
				if (fileFlag == 1) {
					break;
				}
			}
		}
		return ocxVersion.replace(".", ",");
	}
	
	/**
	 * Shared by the open and create methods, which add WebOpen, and by setTagId, which adds the
	 * settings and serializes it.
	 */
	private Document xmlDocument;// xml文档对象
	private HttpServletRequest request;// HttpServletRequest
	private String tagId;//页面上的id
	private String serverPage;// ServerPage属性
	private String fileTitle;// FileTitle属性
	private String saveFilePage;// SaveFilePage属性
	private String saveDataPage;// SaveDataPage属性
	private int retryCount;
	private boolean compatMode;
	private String httpBasicUserName;// HTTPBasic_UserName属性
	private String httpBasicPassword;// HTTPBasic_Password属性
	private String jsAfterDocumentOpened;// JsFunction_AfterDocumentOpened属性
	private String jsOnProgressComplete;// JsFunction_OnProgressComplete属性
	private OfficeVendorType officeVendor;// OfficeVendor属性
	/**
	 * Set after the first successful open or create call; later calls then add nothing.
	 */
	private boolean webOpenAdded;//是否已经添加WebOpen
	/**
	 * Set by setWriter and written unchanged right after the encoded settings in the hidden input.
	 */
	private String writerXml;//报表资源内容
	/**
	 * Empty until setTagId reads it; setTagId falls back to "0,0,0,0" when nothing is found.
	 */
	private String ocxVersion;//OCX版本号
	
	/**
	 * 设置要加载的文档编辑控件
	 * @param tagId 要加载的文档编辑控件Id
	 */
	public void setTagId(String tagId) {
		try {
			this.tagId = tagId;
			// The server page is required before markup can be generated; the tag id above is
			// already stored even when this throws.
			if (this.serverPage.equals("")) {
				throw new Exception(
						"在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。 ");
			}

			// 把xmlDoc的内容持久化到字节流中
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			String absPath = this.getOcxAbsPath();// 得到ocxFile绝对路径
			File file = new File(absPath);// 把ocx文件作为一个file读进来
			// A missing executable aborts the call, so no request attribute is set.
			if (file.exists()) {
				this.ocxVersion = FileMakerCtrl.readOcxVersion(absPath,
						file.length());
				if (this.ocxVersion.equals("")) {
					this.ocxVersion = "0,0,0,0";
				}
			} else {
				throw new Exception(
						""
								+ absPath
								+ "\" 不存在，PageOffice 无法运行。请拷贝 posetup.exe 到此文件夹下。");
			}

			// Settings are appended at this point, so setters called after setTagId never reach
			// the page, and a second setTagId call appends every element again.
			this.appendSettings(xmlDocument);
			ViewStateEncoder encoder = new ViewStateEncoder(os);
			encoder.write(xmlDocument);

			String objXml = os.toString();
			String settingVal = "";

			// 生成ViewState
			String viewStateId = "__VIEWSTATEPOCTRL";
			if (settingVal.equals("")) {
				// The hidden field carries the Base64 form of the serialized settings XML, with
				// any writer XML placed right after it.
				settingVal = "<input type=\"hidden\" name=\""
						+ viewStateId
						+ "\" id=\""
						+ viewStateId
						+ "\" value=\""
						+ ViewStateEncoder.encodeBase64(objXml)
						+ "" + writerXml + "\r\n\r\n";
			} else {
				settingVal = settingVal
						+ "<input type=\"hidden\" name=\""
						+ viewStateId
						+ "\" id=\""
						+ viewStateId
						+ "\" value=\""
						+ ViewStateEncoder.encodeBase64(objXml)
						+ "" + writerXml + "\r\n\r\n";
			}
			String serverVer = "2.0.2.22";
			String objectStr = "";
			String server = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";
			// A request URL ending in "/" gets only a red notice instead of the control.
			if (request.getRequestURL().toString().endsWith("/")) {
				objectStr = "<div align=center style=\"color:red;\">为了能够正确显示 FileMakerCtrl 控件，当前页面的 URL 不能以 \"/\" 字符结尾。</div>\r\n";
			} else if (request.getHeader("User-Agent").indexOf("MSIE") > 0
					|| request.getHeader("User-Agent").indexOf("Trident") > 0) {// IE内核的浏览器
				// Browsers whose User-Agent contains MSIE or Trident after its first character get
				// a classid object whose fallback content is an install link to the setup
				// executable, plus a comment with both version strings.
				objectStr = "<object id=\"" + this.tagId + "\" style=\"width:0;height:0;\" classid=\"clsid:EC852C85-C2FC-4c86-8D6B-E4E97C92F821\">" +
						"<div align=center style=\"color:red;font-size:14px;font-family:微软雅黑;\"><a href=\"" + server + "posetup.exe\" " +
						"style=\"text-decoration:none;height: 30px;padding-top: 0px;border: 1px solid #AECDE7;border-top: 1px solid #AECDE7;border-left: 1px solid #AECDE7;background-color: #EEEEEE;\">" +
						"&nbsp;&nbsp;请点此安装 PageOffice 控件&nbsp;&nbsp;</a><br />安装完毕后请重启浏览器浏览本页即可。如果出现黄色提示条，请点击允许运行。</div>\r\n";
				objectStr= objectStr + "<!--Server-Version=" + serverVer + " OCX-Version=" + this.ocxVersion + "-->";
				objectStr= objectStr + "</object>\r\n";
				// On a win64 platform the page shows an alert asking for a 32-bit browser or a
				// newer version.
				objectStr += "<script language=javascript>if(window.navigator.platform.toLowerCase()=='win64') alert('您用的是64位IE浏览器，请使用32位IE浏览器查看此页面或者直接升级您的IE到IE10即可。');</script>\r\n";
			} else {
				// Other browsers get an object typed as a plugin MIME type, also carrying the
				// version comment.
				objectStr = "<object id=\"" + this.tagId + "\" style=\"width:0;height:0;\" type=\"application/x-pageoffice-plugin\" clsid=\"{EC852C85-C2FC-4c86-8D6B-E4E97C92F821}\">" +
						"<div align=center style=\"color:red;font-size:14px;font-family:微软雅黑;\"><a href=\"" + server + "";
				objectStr= objectStr + "<!--Server-Version=" + serverVer + " OCX-Version=" + this.ocxVersion + "-->";
				objectStr= objectStr + "</object>\r\n";
			}
			
			// The hidden input comes before the object markup in the stored string.
			objectStr = settingVal + objectStr;
			// Stored in request scope under the tag id, so each control on a page needs its own
			// id.
			this.request.setAttribute(tagId + "", objectStr);//放在RequestScope中
		} catch (Throwable t) {
			// The original Throwable is rethrown as is, checked or not, without a wrapper.
			throw sneakyThrow(t);
		}
	}

	/**
	 * 设置文档标题
	 * @param fileTitle 传入文档标题
	 */
	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	/**
	 * 设置用来保存和显示文档的页面。
	 * @param serverPage 保存和显示文档页面文件的路径
	 */
	public void setServerPage(String serverPage) {
		this.serverPage = serverPage;
	}

	/**
	 * 设置保存文档的页面
	 * @param saveFilePage 保存文档页面文件的路径
	 */
	public void setSaveFilePage(String saveFilePage) {
		this.saveFilePage = saveFilePage;
	}

	/**
	 * 设置 HTTP Basic 认证的用户名
	 * @param httpBasicUserName 传入用户名
	 */
	public void setHTTPBasic_UserName(String httpBasicUserName) {
		this.httpBasicUserName = httpBasicUserName;
	}

	/**
	 * 设置 HTTP Basic 认证的密码
	 * @param httpBasicPassword 传入密码
	 */
	public void setHTTPBasic_Password(String httpBasicPassword) {
		this.httpBasicPassword = httpBasicPassword;
	}

	/**
	 * 设置文档打开后触发的JavaScript函数。
	 * @param jsAfterDocumentOpened JavaScript函数名
	 */
	public void setJsFunction_AfterDocumentOpened(String jsAfterDocumentOpened) {
		this.jsAfterDocumentOpened = jsAfterDocumentOpened;
	}

	/**
	 * 创建文档完毕后的JS回调函数。
	 * @param jsOnProgressComplete JavaScript函数名
	 */
	public void setJsFunction_OnProgressComplete(String jsOnProgressComplete) {
		this.jsOnProgressComplete = jsOnProgressComplete;
	}

	/**
	 * 控件使用的Office组件类型
	 * @param officeVendor 组件类型
	 */
	public void setOfficeVendor(OfficeVendorType officeVendor) {
		this.officeVendor = officeVendor;
	}

	/**
	 * 获得ocx文件绝对路径
	 * @return ocx绝对路径
	 */
	private String getOcxAbsPath() {
		// getSession() creates a session if the request has none; getRealPath returns null when
		// the context is not on the file system, hence the fallback.
		String contextAbsPath = request.getSession().getServletContext()
				.getRealPath("/");
		if (contextAbsPath == null)// 获得Web工程的绝对路径
		{
			try {
				contextAbsPath = request.getSession().getServletContext()
						.getResource("/").getPath();
			} catch (MalformedURLException e) {
				// do nothing
			}
		}
		// A trailing slash is ensured, so "/srv/app" and "/srv/app/" both give
		// "/srv/app/WEB-INF/lib/posetup.exe".
		if (!contextAbsPath.endsWith("/")) {
			contextAbsPath += "/";
		}
		return contextAbsPath + "WEB-INF/lib/posetup.exe";
	}

	/**
	 * 新增xml节点，并将这些节点加入到整个xml文档树上
	 * @param doc xml文档对象
	 */
	private void appendSettings(Document doc) {
		// Each optional setting becomes a child of the root in this fixed order, and only when
		// non-empty.
		Element root = doc.getDocumentElement();
		Element element;
		Text text;
		if (!fileTitle.equals("")) {
			element = doc.createElement("FileTitle");
			// Only the title passes through encodeText; the other values are stored as given.
			text = doc.createTextNode(ViewStateEncoder.encodeText(fileTitle));// 对文件名进行合法字符编码
			element.appendChild(text);
			root.appendChild(element);
		}
		if (!serverPage.equals("")) {
			element = doc.createElement("ServerPage");
			text = doc.createTextNode(serverPage);
			element.appendChild(text);
			root.appendChild(element);
		}
		if (!saveFilePage.equals("")) {
			element = doc.createElement("SaveFilePage");
			text = doc.createTextNode(saveFilePage);
			element.appendChild(text);
			root.appendChild(element);
		}
		if (!saveDataPage.equals("")) {
			element = doc.createElement("SaveDataPage");
			text = doc.createTextNode(saveDataPage);
			element.appendChild(text);
			root.appendChild(element);
		}
		if (!httpBasicUserName.equals("")) {
			element = doc.createElement("HTTPBasic_UserName");
			text = doc.createTextNode(httpBasicUserName);
			element.appendChild(text);
			root.appendChild(element);
		}
		if (!httpBasicPassword.equals("")) {
			element = doc.createElement("HTTPBasic_Password");
			text = doc.createTextNode(httpBasicPassword);
			element.appendChild(text);
			root.appendChild(element);
		}
		if (!jsAfterDocumentOpened.equals("")) {
			element = doc.createElement("JsFunction_AfterDocumentOpened");
			text = doc.createTextNode(jsAfterDocumentOpened);
			element.appendChild(text);
			root.appendChild(element);
		}
		if (!jsOnProgressComplete.equals("")) {
			element = doc.createElement("JsFunction_OnProgressComplete");
			text = doc.createTextNode(jsOnProgressComplete);
			element.appendChild(text);
			root.appendChild(element);
		}
		// The vendor is written as its ordinal, so reordering the enum changes the value sent.
		if (officeVendor != OfficeVendorType.MSOffice) {
			element = doc.createElement("OfficeVendor");
			text = doc.createTextNode("" + officeVendor.ordinal());
			element.appendChild(text);
			root.appendChild(element);
		}
		// 保存控件标志位
		element = doc.createElement("FileMaker");
		// The FileMaker flag "1" is written on every call.
		element.appendChild(doc.createTextNode("1"));
		root.appendChild(element);
		
		if (!this.ocxVersion.equals("")) {
			element = doc.createElement("NewOCXVersion");
			element.appendChild(doc.createTextNode(ocxVersion));
			root.appendChild(element);
		}

		//保存Cookie
		Cookie[] cookies;
		// Cookies are joined as name=value pairs each followed by ";", e.g. a=1 and b=2 give
		// "a=1;b=2;".
		if (this.request != null && (cookies = this.request.getCookies()) != null) {
			String cookieString = "";
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				cookieString = cookieString + cookie.getName() + "=" + cookie.getValue() + ";";
			}
			// With an empty cookie array the string stays the initial literal and no element is
			// added.
			if (cookieString != "") {
				element = doc.createElement("CookiesHttpOnly");
				text = doc.createTextNode(cookieString);
				element.appendChild(text);
				root.appendChild(element);
			}
		}
	}
	
	/**
	 * 设置报表文件数据。可以设置的文件类型：com.alvemex.pageoffice.excelwriter.Workbook 和 com.alvemex.pageoffice.wordwriter.WordDocument对象
	 * @param writerFileObj 报表对象
	 */
	public void setWriter(Object writerFileObj) {
		try {
			// Dispatch is on the exact class name, so a subclass of either writer type falls to
			// the exception; a null argument fails at getClass.
			String objName = writerFileObj.getClass().getName();
			if(objName.equals("com.alvemex.pageoffice.excelwriter.Workbook")){			
				this.writerXml = ((com.alvemex.pageoffice.excelwriter.Workbook)writerFileObj).toString("");
			}else if(objName.equals("com.alvemex.pageoffice.wordwriter.WordDocument")){
				this.writerXml =  ((com.alvemex.pageoffice.wordwriter.WordDocument)writerFileObj).toString("");
			}else 
				throw new Exception(writerFileObj.getClass().getName() + "");
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * 打开模板文件
	 * @param fileName 模板的URL或服务器磁盘路径
	 * @param docType 文档类型，请见 DocumentOpenType 说明。
	 * @param makeType 生成的文件类型
	 * @param destFileName 保存时的文件名称
	 */
	private void openDocument(String fileName, DocumentOpenType docType,
			MakeType makeType, String destFileName) {
		try {
			// Arguments are checked before the webOpenAdded test, so later calls can still throw
			// even though they would be ignored.
			if (fileName == null || fileName.equals("")) {
				throw new Exception("documentURL 参数不能为空，必须传值。");
			}
			if (destFileName == null || destFileName.equals("")) {
				throw new Exception("destFileName 参数不能为空，必须传值。");
			}

			if (this.serverPage.equals("")) {
				throw new Exception(
						"在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
			}

			boolean isUrl = true;
			// A name containing ":\" is a server disk path such as "D:\tpl\a.doc"; anything else
			// is used as a URL.
			if (fileName.indexOf(":\\") >= 0) {// 服务器磁盘路径
				isUrl = false;
				File file = new File(fileName);
				if (!file.exists()) {
					throw new Exception("服务器磁盘文件 \"" + fileName + "");
				}

				// A disk file's extension must be in the accepted list, compared in lower case, or
				// the call throws.
				String fileNameExt = ViewStateEncoder.getFileExtension(fileName);
				String lowerExt = fileNameExt.toLowerCase();
				if (!lowerExt.equals(".doc") && !lowerExt.equals("")
						&& !lowerExt.equals("")
						&& !lowerExt.equals("")
						&& !lowerExt.equals("")
						&& !lowerExt.equals("")
						&& !lowerExt.equals("")
						&& !lowerExt.equals("")
						&& !lowerExt.equals("") && !lowerExt.equals(".xml")) {
					throw new Exception("当前待打开的服务器磁盘文档\"" + fileName
							+ "\" 的文件扩展名尚不支持。");
				}
			}

			String userName = "";
			OpenModeType openMode = OpenModeType.docNormalEdit;
			if (fileName.toLowerCase().endsWith(".doc")
					|| fileName.toLowerCase().endsWith("")
					|| fileName.toLowerCase().endsWith("")
					|| fileName.toLowerCase().endsWith("")) {
				if (!(docType == DocumentOpenType.Word)) {
					throw new Exception(""+ fileName + "\" 的文档类型完全一致。");
				}
				openMode = OpenModeType.docNormalEdit;
			} else if (fileName.toLowerCase().endsWith("")
					|| fileName.toLowerCase().endsWith("")
					|| fileName.toLowerCase().endsWith("")) {
				if (!(docType == DocumentOpenType.Excel)) {
					throw new Exception("" + fileName + "\" 的文档类型完全一致。");
				}
				openMode = OpenModeType.xlsNormalEdit;
			} else if (fileName.toLowerCase().endsWith("")
					|| fileName.toLowerCase().endsWith("")) {
				if (!(docType == DocumentOpenType.PowerPoint)) {
					throw new Exception("" + fileName + "\" 的文档类型完全一致。");
				}
				openMode = OpenModeType.pptNormalEdit;
			}

			// Only the first successful open or create call adds WebOpen; later calls return here.
			if (webOpenAdded == true) {
				return;
			}

			Element doc = xmlDocument.createElement("WebOpen");

			String docUrl = "";
			if (isUrl == true) {
				doc.setAttribute("FileName", fileName);
			} else {
				// The short name is the text after the last backslash, e.g. "D:\tpl\a.doc" gives
				// "a.doc".
				String shortName = fileName.substring(fileName.lastIndexOf("\\") + 1);
				// For that example the parameter is
				// "file=D:\tpl\a.doc&contenttype=application/octet-stream&filename=a.doc" before
				// encoding.
				String param = "file=" + fileName + "&contenttype="
						+ "application/octet-stream" + "&filename=" + shortName;
				param = ViewStateEncoder.encodeBase64(param);
				// '+', '/' and '=' are stripped from the Base64 text rather than escaped, so the
				// id holds only letters and digits.
				param = param.replace("+", "");
				param = param.replace("/", "");
				param = param.replace("=", "");
				docUrl = this.serverPage + "?pgop=opendiskdoc&id=" + param;

				doc.setAttribute("FileName", docUrl);
			}

			// OpenMode and MakeType are written as the enum constant names.
			doc.setAttribute("OpenMode", String.valueOf(openMode));

			doc.setAttribute("UserName", ViewStateEncoder.encodeText(userName));

			// URL-encoded as UTF-8, so "a b.doc" becomes "a+b.doc" and non-ASCII characters become
			// percent escapes.
			destFileName = URLEncoder.encode(destFileName, "UTF-8");
			doc.setAttribute("DestFileName", destFileName);

			doc.setAttribute("MakeType", String.valueOf(makeType));

			Element root = xmlDocument.getDocumentElement();
			root.appendChild(doc);

			// 已经添加了WebOpen节点
			this.webOpenAdded = true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * 创建并打开文档
	 * @param docVersion 版本
	 * @param makeType 生成的文件类型
	 * @param destFileName 保存时的文件名称
	 */
	private void createDocument(DocumentVersion docVersion, MakeType makeType,
			String destFileName) {
		try {
			if (destFileName == null || destFileName.equals("")) {
				throw new Exception("destFileName 参数不能为空，必须传值。");
			}
			if (this.serverPage.equals("")) {
				throw new Exception(
						"在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
			}

			// Unlike openDocument, the already-added check comes before any other work here.
			if (webOpenAdded == true) {
				return;
			}

			// New documents always carry this fixed user name, while openDocument writes an empty
			// one.
			String userName = "POFileMaker";

			Element doc = xmlDocument.createElement("WebOpen");

			String docType = "";
			OpenModeType openMode = OpenModeType.docNormalEdit;
			String IMG = "";
			String formatString = "";
			// The open mode follows the family: Word versions use docNormalEdit, Excel
			// xlsNormalEdit, PowerPoint pptNormalEdit; any other version keeps docNormalEdit.
			switch (docVersion) {
			case Word2003:
				docType = "";
				openMode = OpenModeType.docNormalEdit;
				IMG = "";
				formatString = "";
				break;
			case Excel2003:
				docType = "";
				openMode = OpenModeType.xlsNormalEdit;
				IMG = "";
				formatString = "";
				break;
			case PowerPoint2003:
				docType = "";
				openMode = OpenModeType.pptNormalEdit;
				IMG = "";
				formatString = "";
				break;
			case Word2007:
				docType = "";
				openMode = OpenModeType.docNormalEdit;
				IMG = "";
				formatString = "";
				break;
			case Excel2007:
				docType = "";
				openMode = OpenModeType.xlsNormalEdit;
				IMG = "";
				formatString = "";
				break;
			case PowerPoint2007:
				docType = "";
				openMode = OpenModeType.pptNormalEdit;
				IMG = "";
				formatString = "";
				break;
			default:
				break;
			}

			// The parameter is Base64-encoded and stripped of '+', '/' and '=' as in openDocument,
			// then sent with pgop=createnewdoc.
			String param = "file=" + IMG + "&contenttype=" + docType + "&"
					+ "filename=" + formatString;
			param = ViewStateEncoder.encodeBase64(param);
			param = param.replace("+", "");
			param = param.replace("/", "");
			param = param.replace("=", "");
			String docUrl = this.serverPage + "?pgop=" + "createnewdoc" + "&id="
					+ param;

			doc.setAttribute("FileName", docUrl);

			doc.setAttribute("OpenMode", String.valueOf(openMode));

			doc.setAttribute("UserName", ViewStateEncoder.encodeText(userName));

			destFileName = URLEncoder.encode(destFileName, "UTF-8");
			doc.setAttribute("DestFileName", destFileName);

			doc.setAttribute("MakeType", String.valueOf(makeType));

			Element root = xmlDocument.getDocumentElement();
			root.appendChild(doc);
			this.webOpenAdded = true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * 打开模板文件
	 * @param fileName 模板的URL或服务器磁盘路径
	 * @param docType 文档类型，请见 DocumentOpenType 说明。
	 */
	public void fillDocument(String fileName, DocumentOpenType docType) {
		// The save name is the text after the last "/" and then after the last "\", e.g.
		// "docs/tpl/a.doc" gives "a.doc"; a null fileName fails here before openDocument's own
		// check.
		String destFileName = fileName;
		int pos = fileName.lastIndexOf("/");
		if (pos >= 0) {
			destFileName = destFileName.substring(pos + 1);
		}
		pos = destFileName.lastIndexOf("\\");

		if (pos >= 0) {
			destFileName = destFileName.substring(pos + 1);
		}

		this.openDocument(fileName, docType, MakeType.Office, destFileName);
	}

	/**
	 * 打开模板文件，并将保存时的文件改名为destFileName
	 * @param fileName 模板的URL或服务器磁盘路径
	 * @param docType 文档类型，请见 DocumentOpenType 说明。
	 * @param destFileName 保存时的文件名称。
	 */
	public void fillDocumentAs(String fileName, DocumentOpenType docType,
			String destFileName) {
		// Same as fillDocument, except the caller chooses the save name.
		this.openDocument(fileName, docType, MakeType.Office, destFileName);
	}

	/**
	 * 打开模板文件，并将保存时的 PDF 文件改名为 pdfDestFileName。
	 * @param fileName 模板的URL或服务器磁盘路径
	 * @param docType 文档类型，请见 DocumentOpenType 说明。
	 * @param pdfDestFileName 保存时的pdf文件名称。
	 */
	public void fillDocumentAsPDF(String fileName, DocumentOpenType docType,
			String pdfDestFileName) {
		// MakeType.PDF asks for the result to be saved as PDF under the given name.
		this.openDocument(fileName, docType, MakeType.PDF, pdfDestFileName);
	}

	/**
	 * 创建新文档，并将保存时的文件改名为destFileName
	 * @param docType 文件类型，取值请见 DocumentVersion 说明。
	 * @param destFileName 保存时的文件名称。
	 */
	public void createDocumentAs(DocumentVersion docType, String destFileName) {
		// New Office documents always use MakeType.Office.
		this.createDocument(docType, MakeType.Office, destFileName);
	}

	/**
	 * 创建新 PDF 文档，并将保存时的文件改名为destFileName。
	 * @param docType 文件类型，取值请见 DocumentOpenType 说明。
	 * @param destFileName 保存时的pdf文件名称。
	 */
	public void createDocumentAsPDF(DocumentOpenType docType,
			String destFileName) {
		try {
			// Word maps to Word2003 and Excel to Excel2003; PowerPoint throws, and any other
			// value, including null, adds nothing without an error.
			if (docType == DocumentOpenType.Word) {
				this.createDocument(DocumentVersion.Word2003, MakeType.PDF,
						destFileName);
			} else if (docType == DocumentOpenType.Excel) {
				this.createDocument(DocumentVersion.Excel2003, MakeType.PDF,
						destFileName);
			} else if (docType == DocumentOpenType.PowerPoint) {
				throw new Exception("目前不支持新建PowerPoint文档。");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// 不声明 throws 也能原样抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so any Throwable passes through
		// unchanged; the method never returns, which lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
