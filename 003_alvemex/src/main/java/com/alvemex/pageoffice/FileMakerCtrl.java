/*
 * Produces the HTML for an invisible browser control that fills or creates an Office or PDF file
 * from a server document, carrying its settings to the client as Base64 XML. Setters and the
 * fill/create methods record settings in fields or append a WebOpen element to one shared DOM
 * document, xmlDoc. getHtmlCode then reads the control version from posetup.exe, appends every
 * recorded setting, serializes and encodes the document, and wraps it in a hidden input followed
 * by an object tag. setServerPage must come before getHtmlCode and the fill/create methods, and
 * setWriter and the fill/create calls must come before getHtmlCode, because the XML is serialized
 * at that moment. Failures surface as unchecked rethrows of the original exception.
 */
package com.alvemex.pageoffice;

import com.alvemex.pageoffice.excelwriter.Workbook;
import com.alvemex.pageoffice.wordwriter.WordDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileMakerCtrl
{
	private HttpServletRequest request;
	/**
	 * Root of the settings XML; WebOpen is appended by the fill/create methods and the remaining
	 * settings by appendSettings, all under the FileMakerCtrl root.
	 */
	private Document xmlDoc;
	private String tagId;
	private String serverPage;
	private String fileTitle;
	private String saveFilePage;
	private String saveDataPage;
	private int counter;
	private boolean flag;
	private String httpBasicUserName;
	private String httpBasicPassword;
	private String jsAfterDocumentOpened;
	private String jsOnProgressComplete;
	/**
	 * Comma-separated version read from posetup.exe in getHtmlCode, or "0,0,0,0" when no version
	 * text is found.
	 */
	private String ocxVersion;
	/**
	 * Set when the version text ends in FREE; getHtmlCode then refuses to render.
	 */
	private boolean isFreeVersion;
	/**
	 * Guards the single WebOpen element: once set, openDocument and createDocument validate their
	 * arguments but append nothing more.
	 */
	private boolean documentOpened;
	/**
	 * Markup from setWriter, emitted right after the hidden input in getHtmlCode.
	 */
	private String writerXml;
	/**
	 * Defaults to MSOffice, which appendSettings leaves out of the XML; any other value is written
	 * as its ordinal.
	 */
	private OfficeVendorType officeVendor;

	public FileMakerCtrl(HttpServletRequest request)
	{
		this.request = request;
		this.tagId = "";
		this.fileTitle = "";
		this.serverPage = "";
		this.saveFilePage = "";
		this.saveDataPage = "";
		this.counter = 0;
		this.flag = false;
		this.httpBasicUserName = "";
		this.httpBasicPassword = "";
		this.jsAfterDocumentOpened = "";
		this.jsOnProgressComplete = "";
		this.officeVendor = OfficeVendorType.MSOffice;

		this.ocxVersion = "";
		this.isFreeVersion = false;

		this.documentOpened = false;
		this.writerXml = "";

		try
		{
			// Starts from an empty FileMakerCtrl root so that later elements can be appended
			// without a separate creation step.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<FileMakerCtrl></FileMakerCtrl>";
			ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml.getBytes());
			DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			this.xmlDoc = dombuilder.parse(xmlStream);
		}
		catch (Exception e)
		{
		}
	}

	// Scans the tail of the setup executable for the version marker and returns the version text.
	private static String readOcxVersion(String strFileName, long lFileLen) throws IOException
	{
		byte[] keyword_begin = new byte[] {};
		byte[] keyword_end = new byte[] {};

		String ocxVersion = "";

		InputStream inS = new FileInputStream(strFileName);
		// Positions the stream near the end of the file; for a 100000-byte file it skips 94000
		// bytes and then reads at most 5990 of the remaining 6000.
		inS.skip((int) lFileLen - 5 * 1200);

		boolean find = false;
		byte[] reader = new byte[5 * 1200];
		int size = inS.read(reader, 0, 5 * 1200 - 10);
		for (int i = 0; i < size; i++)
		{
			int j = 0;
			// Advances i and j together while bytes match the begin marker; once the whole marker
			// matches, bytes up to the first end-marker byte are taken as the version, with spaces
			// (32) and NULs dropped.
			while (reader[i] == keyword_begin[j])
			{
				j++;
				i++;
				if (j == 29)
				{
					while (reader[i] != keyword_end[0])
					{
						if (reader[i] != 32 && reader[i] != 0)
						{
							ocxVersion += (char) reader[i];
						}
						i++;
					}
					find = true;
					break;
				}
			}
			if (find == true)
			{
				break;
			}
		}
		if (inS != null)
		{
			inS.close();
		}
		return ocxVersion.replace(".", ",");
	}

	public void setTagId(String tagId)
	{
		// Publishes the generated HTML as a request attribute named after the tag id, so the page
		// can print it where the control belongs.
		request.setAttribute("" + tagId, getHtmlCode(tagId));
	}

	public String getHtmlCode(String tagId)
	{
		try
		{
			// Stored for the object tag's id attribute below.
			this.tagId = tagId;
			if (this.serverPage.equals(""))
			{
				throw new Exception("在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。 ");
			}
			String action = request.getSession().getServletContext().getInitParameter("poserver_address");
			String posServerAddr = null;
			if ((action != null) && (!action.equals("")))
			{
				posServerAddr = request.getScheme() + "://" + action + request.getContextPath() + "/";
			}
			else
			{
				posServerAddr = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";
			}
			String sLocalFilePath = request.getSession().getServletContext().getRealPath("/");
			// getRealPath returns null when the web application is not expanded on disk; the
			// fallback takes the path of the root resource URL instead.
			if (sLocalFilePath == null)
			{
				URL rootUrl = null;
				try
				{
					rootUrl = request.getSession().getServletContext().getResource("/");
					sLocalFilePath = rootUrl.getPath();
				}
				catch (MalformedURLException e)
				{
				}
			}
			if (!sLocalFilePath.endsWith("/"))
			{
				sLocalFilePath += "/";
			}
			String strFullName = sLocalFilePath + "WEB-INF/lib/posetup.exe";
			File exeF = new File(strFullName);
			if (exeF.exists())
			{
				long lFileLen = exeF.length();
				this.ocxVersion = readOcxVersion(strFullName, lFileLen);
				// A trailing FREE marks the free edition; the four characters are cut so that, for
				// example, "4,0,0,1FREE" becomes "4,0,0,1" before the check below throws.
				if (this.ocxVersion.endsWith("FREE"))
				{
					this.ocxVersion = this.ocxVersion.substring(0, this.ocxVersion.length() - 4);
					this.isFreeVersion = true;
				}
				if (this.ocxVersion.equals(""))
				{
					this.ocxVersion = "0,0,0,0";
				}
				if (this.isFreeVersion)
				{
					throw new Exception("PageOffice免费版不支持FileMaker对象。请联系卓正软件购买PageOffice专业版或以上版本。");
				}
				// Each call appends another full set of setting elements to the same xmlDoc, so
				// the output reflects every call made so far.
				appendSettings(this.xmlDoc);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DocumentSerializer xmlSer = new DocumentSerializer(os);
				xmlSer.write(this.xmlDoc);
				String inStr = os.toString();
				// The serialized XML is Base64-encoded so it can sit inside an HTML attribute
				// value.
				String inStr64 = DocumentSerializer.toBase64(inStr);
				String htmlStr = "<input type=\"hidden\" name=\"__VIEWSTATEPOCTRL\" id=\"__VIEWSTATEPOCTRL\" value=\"" + inStr64 + "";
				htmlStr = htmlStr + this.writerXml + "\r\n\r\n";
				// A request URL ending in "/" gets the hidden input and a red warning but no
				// object tag.
				if (request.getRequestURL().toString().endsWith("/"))
					return htmlStr + "<div align=center style=\"color:red;\">为了能够正确显示 FileMakerCtrl 控件，当前页面的 URL 不能以 \"/\" 字符结尾。</div>\r\n" + "";
				// User-Agent strings containing MSIE or Trident at an index above 0 get the
				// ActiveX classid form with an install link; every other browser gets the plugin
				// MIME type form with the same clsid.
				if ((request.getHeader("User-Agent").indexOf("MSIE") > 0) || (request.getHeader("User-Agent").indexOf("Trident") > 0))
				{
					action = htmlStr + "<";
					action = action + "object id=\"" + this.tagId + "\" style=\"width:0;height:0;\" classid=\"clsid:F2852C85-C2FC-4c86-8D6B-E4E97C92F821\">";
					action = action
							+ "<div align=center style=\"color:red;font-size:14px;font-family:微软雅黑;\"><a href=\""
							+ posServerAddr
							+ "posetup.exe\" style=\"text-decoration:none;height: 30px;padding-top: 0px;border: 1px solid #AECDE7;border-top: 1px solid #AECDE7;border-left: 1px solid #AECDE7;background-color: #EEEEEE;\">&nbsp;&nbsp;请点此安装 PageOffice 控件&nbsp;&nbsp;</a><br />安装完毕后请重启浏览器浏览本页即可。如果出现黄色提示条，请点击允许运行。</div>\r\n";
					// The HTML comment records server and control versions for inspection in page
					// source.
					action = action + "<!--Server-Version=" + PoInfo.m_ServerVersion + " OCX-Version=" + this.ocxVersion + "-->";
					htmlStr = action + "</object>\r\n";
				}
				else
				{
					action = htmlStr + "<object id=\"" + this.tagId + "\" style=\"width:0;height:0;\" type=\"application/x-pageoffice-plugin\" clsid=\"{F2852C85-C2FC-4c86-8D6B-E4E97C92F821}\">";

					action = action + "<" + "div align=center style=\"color:red;font-size:14px;font-family:微软雅黑;\"><a href=\"" + posServerAddr + "";
					action = action + "<!--Server-Version=" + PoInfo.m_ServerVersion + " OCX-Version=" + this.ocxVersion + "-->";
					htmlStr = action + "</object>\r\n";
				}
				return htmlStr + "";
			}
			// Reached only when posetup.exe is absent from WEB-INF/lib under the resolved web
			// root.
			throw new Exception("" + strFullName + "\" 不存在，PageOffice 无法运行。请拷贝 posetup.exe 到此文件夹下。");
		}
		catch (Throwable t)
		{
			// Rethrows the caught throwable unchanged, checked exceptions included, although the
			// method declares none.
			throw sneakyThrow(t);
		}
	}

	public void setFileTitle(String fileTitle)
	{
		this.fileTitle = fileTitle;
	}

	public void setServerPage(String serverPage)
	{
		this.serverPage = serverPage;
	}

	public void setSaveFilePage(String saveFilePage)
	{
		this.saveFilePage = saveFilePage;
	}

	public void setHTTPBasic_UserName(String userName)
	{
		this.httpBasicUserName = userName;
	}

	public void setHTTPBasic_Password(String password)
	{
		this.httpBasicPassword = password;
	}

	public void setJsFunction_AfterDocumentOpened(String functionName)
	{
		this.jsAfterDocumentOpened = functionName;
	}

	public void setJsFunction_OnProgressComplete(String functionName)
	{
		this.jsOnProgressComplete = functionName;
	}

	public void setOfficeVendor(OfficeVendorType officeVendor)
	{
		this.officeVendor = officeVendor;
	}

	/**
	 * Appends one element per non-empty string setting, so unset values are simply absent from the
	 * XML the client reads.
	 */
	private void appendSettings(Document xmlDoc)
	{
		Element root = xmlDoc.getDocumentElement();

		if (!this.fileTitle.equals(""))
		{
			Element xmlObject = xmlDoc.createElement("FileTitle");
			// Only the title passes through encodeText; the other string settings are inserted as
			// plain text nodes.
			xmlObject.appendChild(xmlDoc.createTextNode(DocumentSerializer.encodeText(this.fileTitle)));
			root.appendChild(xmlObject);
		}
		if (!this.serverPage.equals(""))
		{
			Element xmlObject = xmlDoc.createElement("ServerPage");
			xmlObject.appendChild(xmlDoc.createTextNode(this.serverPage));
			root.appendChild(xmlObject);
		}
		if (!this.saveFilePage.equals(""))
		{
			Element xmlObject = xmlDoc.createElement("SaveFilePage");
			xmlObject.appendChild(xmlDoc.createTextNode(this.saveFilePage));
			root.appendChild(xmlObject);
		}
		if (!this.saveDataPage.equals(""))
		{
			Element xmlObject = xmlDoc.createElement("SaveDataPage");
			xmlObject.appendChild(xmlDoc.createTextNode(this.saveDataPage));
			root.appendChild(xmlObject);
		}

		if (!this.httpBasicUserName.equals(""))
		{
			Element xmlObject = xmlDoc.createElement("HTTPBasic_UserName");
			xmlObject.appendChild(xmlDoc.createTextNode(this.httpBasicUserName));
			root.appendChild(xmlObject);
		}
		if (!this.httpBasicPassword.equals(""))
		{
			Element xmlObject = xmlDoc.createElement("HTTPBasic_Password");
			xmlObject.appendChild(xmlDoc.createTextNode(this.httpBasicPassword));
			root.appendChild(xmlObject);
		}

		if (!this.jsAfterDocumentOpened.equals(""))
		{
			Element xmlObject = xmlDoc.createElement("JsFunction_AfterDocumentOpened");
			xmlObject.appendChild(xmlDoc.createTextNode(this.jsAfterDocumentOpened));
			root.appendChild(xmlObject);
		}
		if (!this.jsOnProgressComplete.equals(""))
		{
			Element xmlObject = xmlDoc.createElement("JsFunction_OnProgressComplete");
			xmlObject.appendChild(xmlDoc.createTextNode(this.jsOnProgressComplete));
			root.appendChild(xmlObject);
		}

		if (this.officeVendor != OfficeVendorType.MSOffice)
		{
			Element xmlObject = xmlDoc.createElement("OfficeVendor");
			xmlObject.appendChild(xmlDoc.createTextNode(String.valueOf(this.officeVendor.ordinal())));
			root.appendChild(xmlObject);
		}

		// FileMaker=1 is written unconditionally, marking this XML as coming from this control
		// rather than another one.
		Element xmlObject = xmlDoc.createElement("FileMaker");
		xmlObject.appendChild(xmlDoc.createTextNode("1"));
		root.appendChild(xmlObject);

		if (!this.ocxVersion.equals(""))
		{
			xmlObject = xmlDoc.createElement("NewOCXVersion");
			xmlObject.appendChild(xmlDoc.createTextNode(this.ocxVersion));
			root.appendChild(xmlObject);
		}

		if (request != null)
		{
			// Concatenates every request cookie as name=value; pairs, such as "a=1;b=2;", and
			// hands them to the control under CookiesHttpOnly.
			Cookie[] cookies = request.getCookies();
			if (cookies != null)
			{
				String cookiesStr = "";
				for (int i = 0; i < cookies.length; i++)
				{
					Cookie cook = cookies[i];
					cookiesStr = cookiesStr + cook.getName() + "=" + cook.getValue() + ";";
				}
				if (cookiesStr != "")
				{
					xmlObject = xmlDoc.createElement("CookiesHttpOnly");
					xmlObject.appendChild(xmlDoc.createTextNode(cookiesStr));
					root.appendChild(xmlObject);
				}
			}
		}
	}

	/**
	 * Accepts only the two writer classes, matched by exact class name, so subclasses are
	 * rejected; the writer's markup is captured now and emitted later by getHtmlCode.
	 */
	public void setWriter(Object writer)
	{
		try
		{
			String className = writer.getClass().getName();
			if (className.equals("com.alvemex.pageoffice.excelwriter.Workbook"))
				this.writerXml = ((Workbook) writer).toString("");
			else if (className.equals("com.alvemex.pageoffice.wordwriter.WordDocument"))
				this.writerXml = ((WordDocument) writer).toString("");
			else
				throw new Exception("" + writer.getClass().getName() + "");
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Validates the arguments, classifies the source as local or remote, picks an edit mode and
	 * appends the single WebOpen element telling the control what to open and how to produce
	 * destFileName.
	 */
	private void openDocument(String strServerFile, DocumentOpenType openType, MakeType makeType, String destFileName)
	{
		try
		{
			if ((strServerFile == null) || (strServerFile.equals("")))
			{
				throw new Exception("documentURL 参数不能为空，必须传值。");
			}
			if ((destFileName == null) || (destFileName.equals("")))
			{
				throw new Exception("destFileName 参数不能为空，必须传值。");
			}
			if (this.serverPage.equals(""))
			{
				throw new Exception("在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
			}
			int pos = strServerFile.indexOf(":\\");
			if (pos < 0)
			{
				pos = strServerFile.indexOf("file://");
			}
			boolean isRemoteFile = pos < 0;
			if (!isRemoteFile)
			{
				String strFullFileName = strServerFile;
				int filePrefixPos = strServerFile.indexOf("file://");
				if (filePrefixPos >= 0)
				{
					strFullFileName = strFullFileName.substring(7);
				}
				File f = new File(strFullFileName);
				if (!f.exists())
				{
					throw new Exception("服务器磁盘文件 \"" + strFullFileName + "");
				}
				String fileType = DocumentSerializer.getFileExtension(strFullFileName);
				String fileTypeL = fileType.toLowerCase();
				// Local files must carry an extension on the accepted list, .doc and .xml among
				// them, compared case-insensitively.
				if ((!fileTypeL.equals(".doc")) && (!fileTypeL.equals("")) && (!fileTypeL.equals("")) && (!fileTypeL.equals("")) && (!fileTypeL.equals("")) && (!fileTypeL.equals("")) && (!fileTypeL.equals("")) && (!fileTypeL.equals("")) && (!fileTypeL.equals("")) && (!fileTypeL.equals(".xml")))
				{
					throw new Exception("当前待打开的服务器磁盘文档\"" + strServerFile + "\" 的文件扩展名尚不支持。");
				}
			}
			OpenModeType oMode = OpenModeType.docNormalEdit;
			// Extension groups choose the edit mode and throw when openType names a different kind
			// of document; the switch is the fallback that takes the mode from openType alone.
			if ((strServerFile.toLowerCase().endsWith(".doc")) || (strServerFile.toLowerCase().endsWith("")) || (strServerFile.toLowerCase().endsWith("")) || (strServerFile.toLowerCase().endsWith("")))
			{
				if (openType != DocumentOpenType.Word)
				{
					throw new Exception("" + strServerFile + "\" 的文档类型完全一致。");
				}
				oMode = OpenModeType.docNormalEdit;
			}
			else if ((strServerFile.toLowerCase().endsWith("")) || (strServerFile.toLowerCase().endsWith("")) || (strServerFile.toLowerCase().endsWith("")))
			{
				if (openType != DocumentOpenType.Excel)
				{
					throw new Exception("" + strServerFile + "\" 的文档类型完全一致。");
				}
				oMode = OpenModeType.xlsNormalEdit;
			}
			else if ((strServerFile.toLowerCase().endsWith("")) || (strServerFile.toLowerCase().endsWith("")))
			{
				if (openType != DocumentOpenType.PowerPoint)
				{
					throw new Exception("" + strServerFile + "\" 的文档类型完全一致。");
				}
				oMode = OpenModeType.pptNormalEdit;
			}
			else
			{
				switch (openType)
				{
				case Word:
					oMode = OpenModeType.docNormalEdit;
					break;
				case Excel:
					oMode = OpenModeType.xlsNormalEdit;
					break;
				case PowerPoint:
					oMode = OpenModeType.pptNormalEdit;
				}
			}
			// Placed after the validation, so a second fill or create call still throws on bad
			// arguments but cannot add a second WebOpen.
			if (this.documentOpened)
			{
				return;
			}
			String strUser = "";

			Element xmlObject = this.xmlDoc.createElement("WebOpen");
			if (isRemoteFile)
			{
				xmlObject.setAttribute("FileName", strServerFile);
			}
			else
			{
				String strFullFileName = strServerFile;
				String name = strFullFileName;
				int filePrefixPos = strServerFile.indexOf("file://");
				if (filePrefixPos >= 0)
				{
					strFullFileName = strFullFileName.substring(7);
					int xiegang2Pos = strFullFileName.lastIndexOf("/");
					name = strFullFileName.substring(xiegang2Pos + 1);
				}
				else
				{
					int xiegangPos = strServerFile.lastIndexOf("\\");
					name = strServerFile.substring(xiegangPos + 1);
				}
				// Local files are not sent to the browser directly; the path and name are
				// Base64-encoded into an id that serverPage receives with pgop=opendiskdoc.
				String id = DocumentSerializer.toBase64("file=" + strFullFileName + "&contenttype=application/octet-stream&filename=" + name);
				// Stripping +, / and = keeps the id usable in a query string without further
				// escaping.
				id = id.replace("+", "");
				id = id.replace("/", "");
				id = id.replace("=", "");

				xmlObject.setAttribute("FileName", this.serverPage + "?pgop=opendiskdoc&id=" + id);
			}
			xmlObject.setAttribute("OpenMode", String.valueOf(oMode));
			xmlObject.setAttribute("UserName", DocumentSerializer.encodeText(strUser));
			// URL-encoded with UTF-8, so a name such as "a b.doc" is sent as "a+b.doc".
			xmlObject.setAttribute("DestFileName", URLEncoder.encode(destFileName, "UTF-8"));
			xmlObject.setAttribute("MakeType", String.valueOf(makeType));

			this.xmlDoc.getDocumentElement().appendChild(xmlObject);

			this.documentOpened = true;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Like openDocument but with no source file: serverPage is asked with pgop=createnewdoc to
	 * supply a blank document of the chosen kind, and the user name is fixed to POFileMaker.
	 */
	private void createDocument(DocumentVersion docVersion, MakeType makeType, String destFileName)
	{
		try
		{
			if ((destFileName == null) || (destFileName.equals("")))
			{
				throw new Exception("destFileName 参数不能为空，必须传值。");
			}
			if (this.serverPage.equals(""))
			{
				throw new Exception("在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
			}
			if (this.documentOpened)
			{
				return;
			}
			String strUser = "POFileMaker";

			Element xmlObject = this.xmlDoc.createElement("WebOpen");

			OpenModeType oMode = OpenModeType.docNormalEdit;
			String strPath = "";
			String strFileName = "";
			String strContentType = "";
			// Each document version sets the edit mode of its kind, Word, Excel or PowerPoint,
			// plus the path, file name and content type encoded into the id below.
			switch (docVersion)
			{
			case Word2003:
				oMode = OpenModeType.docNormalEdit;
				strPath = "";
				strFileName = "";
				strContentType = "";
				break;
			case Excel2003:
				oMode = OpenModeType.xlsNormalEdit;
				strPath = "";
				strFileName = "";
				strContentType = "";
				break;
			case PowerPoint2003:
				oMode = OpenModeType.pptNormalEdit;
				strPath = "";
				strFileName = "";
				strContentType = "";
				break;
			case Word2007:
				oMode = OpenModeType.docNormalEdit;
				strPath = "";
				strFileName = "";
				strContentType = "";
				break;
			case Excel2007:
				oMode = OpenModeType.xlsNormalEdit;
				strPath = "";
				strFileName = "";
				strContentType = "";
				break;
			case PowerPoint2007:
				oMode = OpenModeType.pptNormalEdit;
				strPath = "";
				strFileName = "";
				strContentType = "";
			}
			String id = DocumentSerializer.toBase64("file=" + strPath + "&contenttype=" + strContentType + "&filename=" + strFileName);
			id = id.replace("+", "");
			id = id.replace("/", "");
			id = id.replace("=", "");

			xmlObject.setAttribute("FileName", this.serverPage + "?pgop=createnewdoc&id=" + id);

			xmlObject.setAttribute("OpenMode", String.valueOf(oMode));
			xmlObject.setAttribute("UserName", DocumentSerializer.encodeText(strUser));
			xmlObject.setAttribute("DestFileName", URLEncoder.encode(destFileName, "UTF-8"));
			xmlObject.setAttribute("MakeType", String.valueOf(makeType));

			this.xmlDoc.getDocumentElement().appendChild(xmlObject);

			this.documentOpened = true;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public void fillDocument(String strServerFile, DocumentOpenType openType)
	{
		String destFileName = strServerFile;
		int xiegangPos = strServerFile.lastIndexOf("/");
		if (xiegangPos >= 0)
		{
			destFileName = destFileName.substring(xiegangPos + 1);
		}
		xiegangPos = destFileName.lastIndexOf("\\");
		if (xiegangPos >= 0)
		{
			destFileName = destFileName.substring(xiegangPos + 1);
		}
		openDocument(strServerFile, openType, MakeType.Office, destFileName);
	}

	public void fillDocumentAs(String strServerFile, DocumentOpenType openType, String destFileName)
	{
		openDocument(strServerFile, openType, MakeType.Office, destFileName);
	}

	/**
	 * Same source handling as fillDocumentAs, but the control is told to produce PDF instead of an
	 * Office file.
	 */
	public void fillDocumentAsPDF(String strServerFile, DocumentOpenType openType, String destFileName)
	{
		openDocument(strServerFile, openType, MakeType.PDF, destFileName);
	}

	public void createDocumentAs(DocumentVersion docVersion, String destFileName)
	{
		createDocument(docVersion, MakeType.Office, destFileName);
	}

	/**
	 * Word and Excel map to their 2003 versions for the blank source; PowerPoint throws, and any
	 * other value appends nothing.
	 */
	public void createDocumentAsPDF(DocumentOpenType openType, String destFileName)
	{
		try
		{
			if (openType == DocumentOpenType.Word)
				createDocument(DocumentVersion.Word2003, MakeType.PDF, destFileName);
			else if (openType == DocumentOpenType.Excel)
				createDocument(DocumentVersion.Excel2003, MakeType.PDF, destFileName);
			else if (openType == DocumentOpenType.PowerPoint)
				throw new Exception("目前不支持新建PowerPoint文档。");
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to the unchecked type parameter lets the compiler accept throwing a checked
		// exception; callers write "throw sneakyThrow(t)" so their code still ends in a throw.
		throw (T) thrown;
	}
}
