/*
 * Builds the HTML that embeds a PDF viewer control in a page, carrying its settings as an XML
 * description inside a hidden form field. The constructor sets defaults and creates a template
 * document with an empty PDFCtrl root. addCustomToolButton and webOpen write straight into that
 * shared template, while the setters only store fields. getHtml deep-copies the template, appends
 * each setting that differs from its default plus the request's cookies, serializes the copy, and
 * wraps it in hidden inputs and a placeholder div. Buttons and the document to open must be added
 * before getHtml is called to appear in its output.
 */
package com.alvemex.pageoffice;

import java.nio.charset.StandardCharsets;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PDFCtrl
{
	/* 
	 * 请把一些不常用的属性的setter/getter方法放在文件后面指定的region中，
	 * 从而可以把常用的拿出来写，有助于缩短文件长度
	 */

	private Document document;
	/**
	 * Holds the ButtonItem elements. It is null until the first addCustomToolButton call, which
	 * creates it and attaches it to the template exactly once.
	 */
	private Element customToolButtons;
	/**
	 * The request supplies the default server URL, the cookies forwarded by buildHtml, and the
	 * servlet path that resolveServerUrl uses for relative URLs.
	 */
	private HttpServletRequest request;
	private String tagId;// PDF阅读控件id
	private String caption;// PDF阅读器标签头标题
	private String serverPage;// PageOffice服务器端的位置
	private String saveFilePage;// 保存PDF的地址
	private BorderStyleType borderStyle;
	private Color borderColor;
	private ThemeType theme;
	private boolean titlebar;
	private Color titlebarColor;
	private Color titlebarTextColor;
	private boolean menubar;
	private boolean customToolbar;
	private boolean allowCopy;
	private String fileTitle;	
	private String jsFunctionAfterDocumentOpened;
	/**
	 * Set by the first openDocument call that gets past validation. Every later call returns
	 * before adding a second WebOpen element.
	 */
	private boolean webOpened;
	private String zoomSealServer;
	private String httpBasicUserName;
	private String httpBasicPassword;	
	private PDFOpenModeType openMode;
	private String setupTips;
	private String documentBH;//文档编号属性
	//region 构造函数		
	public PDFCtrl(HttpServletRequest request)
	{
		this.request = request;
		this.tagId = "";
		// buildHtml compares against these defaults: a setting still equal to its default is left
		// out of the XML, except Menubar, which is always written.
		this.borderStyle = BorderStyleType.BorderFlat;
		this.borderColor = null;
		this.theme = ThemeType.Office2007;
		this.titlebar = true;
		this.titlebarColor = null;
		this.titlebarTextColor = null;
		this.menubar = false;
		this.customToolbar = true;
		this.allowCopy = true;
		this.caption = "";
		this.fileTitle = "";
		this.serverPage = request.getScheme() + "://"+request.getServerName()+":"+request.getServerPort()+request.getContextPath()+"/poserver.zz";
		this.saveFilePage = "";
		this.jsFunctionAfterDocumentOpened = "";
		this.customToolButtons = null;
		this.zoomSealServer = "";
		this.httpBasicUserName = "";
		this.httpBasicPassword = "";
		this.openMode = PDFOpenModeType.pdfViewOnly;
		this.setupTips = "";
		this.documentBH = "";
		this.webOpened = false;
		try
		{			
			ByteArrayInputStream is = new ByteArrayInputStream(
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?><PDFCtrl></PDFCtrl>"
					.getBytes());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Makes the parser reject any DOCTYPE declaration. The fixed markup below has none, so
			// parsing is unaffected.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// After parsing, the template holds only the empty PDFCtrl root. addCustomToolButton,
			// openDocument and buildHtml all rely on it being set.
			document = db.parse(is);
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * The argument is not stored, so tagId keeps its empty default.
	 */
	public void setTagId(String tagId)
	{
	}
	//endregion 构造函数

	//region 方法

	private String buildHtml()
	{
		try
		{
			if (this.serverPage.equals(""))
			{
				// This checked Exception reaches the catch below and is passed on unchanged
				// through sneakyThrow.
				throw new Exception("在调用 getHtmlCode 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。 ");
			}

			// the settings go into a copy, so that each call emits them once
			Document doc = (Document) this.document.cloneNode(true);
			// Each setting is appended after anything already in the template, so
			// CustomToolButtons and WebOpen come before the setting elements in the output.
			Element rootElement = doc.getDocumentElement();

			// <BorderStyle 属性>
			// 缺省为BorderFlat，不处理
			if (this.borderStyle != BorderStyleType.BorderFlat)
			{
				// The value written is the constant's ordinal, so reordering the BorderStyleType
				// constants changes what the control receives. A null borderStyle passes the test
				// above and then throws on ordinal().
				Element elBorderStyle = doc.createElement("BorderStyle");
				elBorderStyle.appendChild(doc.createTextNode(
						String.valueOf(this.borderStyle.ordinal())));
				rootElement.appendChild(elBorderStyle);
			}
			// </BorderStyle 属性>
			// <BorderColor 属性>
			// 缺省不进行处理，交由控件自己处理缺省情况的
			if (this.borderColor != null)
			{
				// colorToInt packs the colour as red + 256*green + 65536*blue. Pure blue therefore
				// becomes 16711680.
				int bgColor = colorToInt(this.borderColor);
				Element elBorderColor = doc.createElement("BorderColor");
				elBorderColor.appendChild(doc
						.createTextNode(String.valueOf(bgColor)));
				rootElement.appendChild(elBorderColor);
			}
			// </BorderColor 属性>
			// <ThemeType 属性>
			// 缺省值：Office2007
			if (this.theme != ThemeType.Office2007)
			{
				String s = "1";
				// Maps CustomStyle to 0 and Office2010 to 2. The Office2007 case is never reached
				// because of the guard, any unlisted constant keeps the initial "1", and a null
				// theme makes the switch throw NullPointerException.
				switch (this.theme)
				{
					case CustomStyle:
						s = "0";
						break;
					case Office2007:
						s = "1";
						break;
					case Office2010:
						s = "2";
						break;
				}
				Element elTheme = doc.createElement("Theme");
				elTheme.appendChild(doc.createTextNode(s));
				rootElement.appendChild(elTheme);
			}
			// </ThemeType 属性>
			// <Titlebar 属性>
			// 缺省值：true（有标题栏）
			// 把值传送到浏览器上
			if (!this.titlebar)
			{
				// Only false is sent, as "0". When the element is absent, the control keeps its
				// title bar.
				Element elTitlebar = doc.createElement("Titlebar");
				elTitlebar.appendChild(doc.createTextNode("0"));
				rootElement.appendChild(elTitlebar);
			}
			// </Titlebar 属性>
			// <TitlebarColor 属性>
			// 缺省不进行处理，交由控件自己处理缺省情况的
			if (this.titlebarColor != null)
			{
				int bgColor = colorToInt(this.titlebarColor);
				Element elTitlebarColor = doc.createElement("TitlebarColor");
				elTitlebarColor.appendChild(doc.createTextNode(String
								.valueOf(bgColor)));
				rootElement.appendChild(elTitlebarColor);
			}
			// </TitlebarColor 属性>
			// <TitlebarTextColor 属性>
			// 缺省不进行处理，交由控件自己处理缺省情况的
			if (this.titlebarTextColor != null)
			{
				int bgColor = colorToInt(this.titlebarTextColor);
				Element elTitlebarTextColor = doc.createElement("TitlebarTextColor");
				elTitlebarTextColor.appendChild(doc.createTextNode(String
								.valueOf(bgColor)));
				rootElement.appendChild(elTitlebarTextColor);
			}
			// </TitlebarTextColor 属性>
			// <Menubar 属性>
			// 缺省为false（不显示菜单栏）
			// 把值传送到浏览器上		
			{
				// Unlike the other flags, Menubar is written on every call, as "1" or "0".
				boolean temValue =  this.menubar;
				String menubarValue = temValue ? "1" : "0";
				Element elMenubar = doc.createElement("Menubar");
				elMenubar.appendChild(doc.createTextNode(menubarValue));
				rootElement.appendChild(elMenubar);
			}
			// </Menubar 属性>
			// <CustomToolbar 属性>
			// 缺省为True（显示自定义工具条）
			// 把值传送到浏览器上
			if (!this.customToolbar)
			{
				Element elCustomToolbar = doc.createElement("CustomToolbar");
				elCustomToolbar.appendChild(doc.createTextNode("0"));
				rootElement.appendChild(elCustomToolbar);
			}
			// </CustomToolbar 属性>
			// <AllowCopy 属性>
			// 缺省为True（允许拷贝）
			// 把值传送到浏览器上
			if (!this.allowCopy)
			{
				Element elAllowCopy = doc.createElement("AllowCopy");
				elAllowCopy.appendChild(doc.createTextNode("0"));
				rootElement.appendChild(elAllowCopy);
			}
			// </AllowCopy 属性>
			// <Caption 属性>
			// 缺省为 ""（空字符串）
			if (!this.caption.equals(""))
			{
				// Caption, FileTitle and DocumentBH go through PoUtils.toBase64. Each string field
				// is tested with equals, so a null passed to its setter makes buildHtml throw
				// NullPointerException.
				Element elCaption = doc.createElement("Caption");
				elCaption
						.appendChild(doc.createTextNode(PoUtils.toBase64(this.caption)));
				rootElement.appendChild(elCaption);
			}
			// </Caption 属性>
			// <FileTitle 属性>
			// 缺省为 ""（空字符串）
			if (!this.fileTitle.equals(""))
			{
				Element elFileTitle = doc.createElement("FileTitle");
				elFileTitle.appendChild(doc.createTextNode(PoUtils.toBase64(this.fileTitle)));
				rootElement.appendChild(elFileTitle);
			}
			// </FileTitle 属性>		
			// <DocumentBH 属性>
			// 缺省为 ""（空字符串）
			if (!this.documentBH.equals(""))
			{
				Element elDocumentBH = doc.createElement("DocumentBH");
				elDocumentBH.appendChild(doc.createTextNode(PoUtils.toBase64(this.documentBH)));
				rootElement.appendChild(elDocumentBH);
			}
			// </DocumentBH 属性>
			// <ServerPage 属性>
			// 缺省为当前项目下的 /poserver.zz
			if (!this.serverPage.equals(""))
			{
				// Written exactly as the constructor built it.
				Element elServerPage = doc.createElement("ServerPage");
				elServerPage.appendChild(doc.createTextNode(this.serverPage));
				rootElement.appendChild(elServerPage);
			}
			// </ServerPage 属性>
			// <SaveFilePage 属性>
			// 缺省为 ""（空字符串）
			if (!this.saveFilePage.equals(""))
			{
				Element elSaveFilePage = doc.createElement("SaveFilePage");
				// A relative path is resolved against the current servlet path. An http or https
				// URL is rejected here, when the HTML is built, not when setSaveFilePage stores
				// it.
				elSaveFilePage.appendChild(doc.createTextNode(resolveServerUrl(this.saveFilePage)));
				rootElement.appendChild(elSaveFilePage);
			}
			// </SaveFilePage 属性>	
			// <ZoomSealServer 属性>
			// 缺省为 ""（空字符串）
			if (!this.zoomSealServer.equals(""))
			{
				Element elZoomSealServer = doc.createElement("ZoomSealServer");
				elZoomSealServer.appendChild(doc.createTextNode(this.zoomSealServer));
				rootElement.appendChild(elZoomSealServer);
			}
			// </ZoomSealServer 属性>		
			// <JsFunction_AfterDocumentOpened 属性>
			// 缺省为 ""（空字符串）
			if (!this.jsFunctionAfterDocumentOpened.equals(""))
			{
				Element elJsFunctionAfterDocumentOpened = doc.createElement("JsFunction_AfterDocumentOpened");
				// Only the function name is passed on, without the toBase64 step used for
				// captions.
				elJsFunctionAfterDocumentOpened.appendChild(doc.createTextNode(this.jsFunctionAfterDocumentOpened));
				rootElement.appendChild(elJsFunctionAfterDocumentOpened);
			}
			// </JsFunction_AfterDocumentOpened 属性>		
			// <HTTPBasic_UserName 属性>
			// 缺省为 ""（空字符串）
			if (!this.httpBasicUserName.equals(""))
			{
				Element elHTTPBasicUserName = doc.createElement("HTTPBasic_UserName");
				elHTTPBasicUserName.appendChild(doc.createTextNode(this.httpBasicUserName));
				rootElement.appendChild(elHTTPBasicUserName);
			}
			// </HTTPBasic_UserName 属性>		
			// <HTTPBasic_Password 属性>
			// 缺省为 ""（空字符串）
			if (!this.httpBasicPassword.equals(""))
			{
				Element elHTTPBasicPassword = doc.createElement("HTTPBasic_Password");
				elHTTPBasicPassword.appendChild(doc.createTextNode(this.httpBasicPassword));
				rootElement.appendChild(elHTTPBasicPassword);
			}
			// </HTTPBasic_Password 属性>	
			if(this.request !=null){
				// getCookies returns null when the request carries no cookies, so that case adds
				// no element.
				Cookie[] cookies = this.request.getCookies();
				if (cookies != null) {
					String cookiesString = "";
					for (int i = 0; i < cookies.length; i++) {
						Cookie cookie = cookies[i];
						// For cookies a=1 and b=2 this builds "a=1;b=2;".
						cookiesString += cookie.getName() + "=" + cookie.getValue()
								+ ";";
					}
					// The string is still the literal "" only when the cookie array is empty. Any
					// pass through the loop makes a new non-empty string, so the element is
					// skipped only for an empty array.
					if (cookiesString != "") {
						// The joined cookies are encoded with PoUtils.toBase64 and tagged with the
						// "$UTF8$" prefix.
						String code = "$UTF8$" + PoUtils.toBase64(cookiesString);
						Element elScreenVisibility = doc.createElement("CookiesHttpOnly");
						elScreenVisibility.appendChild(doc.createTextNode(code));
						rootElement.appendChild(elScreenVisibility);
					}

				}
			}		
			// 把doc转换为xml字符串
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XmlWriter xmlWriter = new XmlWriter(bos);
			xmlWriter.write(doc);
			// The bytes produced by XmlWriter are decoded as UTF-8 into the string placed in the
			// hidden field.
			String xml = bos.toString(StandardCharsets.UTF_8);

			// 写隐藏域

			String ret1 = "<input type=\"hidden\" name=\"__VIEWSTATEPOCTRL\" id=\"__VIEWSTATEPOCTRL\" value=\"" + PoUtils.encodeParam(xml) + "\" />";
			// Both hidden values pass through PoUtils.encodeParam before being placed in a value
			// attribute. The second field marks the content type as x-pdf.
			String ret2 = ret1 + "<input type=\"hidden\" name=\"__VIEWSTATEPOTYPE\" id=\"__VIEWSTATEPOTYPE\" value=\"" + PoUtils.encodeParam("x-pdf") + "\" />\n\n";

			String ret3 = ret2 + "<div id=\"powebwps_div\" align=\"center\" style=\"background-color:white;width:100%; height:100%; padding:0px;margin:0px;border:1px solid #999;box-sizing:border-box;\">\n";
			// Closes the placeholder div, whose text reports PoSysInfo.getServerVersion().
			return ret3 + "<!--<poapi id='popdfctrl' type='application/x-popdf'></poapi>--><br /><p>PageOffice PDF Control</p><p>Server-Version=" + PoSysInfo.getServerVersion() + "</p></div>\n";
		}
		catch (Throwable thrown)
		{
			// Any Throwable, checked or not, leaves buildHtml unwrapped.
			throw sneakyThrow(thrown);
		}
	}

	@Deprecated
	public String getHtmlCode(String id)
	{
		// The id argument is ignored, so all three entry points return the same output.
		return buildHtml();
	}

	@Deprecated
	public String getHtmlCode()
	{
		return buildHtml();
	}

	public String getHtml(){
		return buildHtml();
	}

	//endregion 方法


	//注意：下面内容是get/set属性方法区域
	//region 属性

	public void setBorderStyle(BorderStyleType value)
	{
		this.borderStyle = value;
	}

	/**
	 * 设置边框颜色
	 * @param borderColor 边框颜色
	 */
	public void setBorderColor(Color borderColor)
	{
		this.borderColor = borderColor;
	}

	/**
	 * 设置阅读器的样式
	 */
	public void setTheme(ThemeType theme)
	{
		this.theme = theme;
	}

	/**
	 * 设置阅读器是否有标题栏
	 * @param titlebar 是否有标题栏，默认为true
	 */
	public void setTitlebar(boolean titlebar)
	{
		this.titlebar = titlebar;
	}

	/**
	 * 设置阅读器标题栏颜色
	 * @param titlebarColor 标题栏颜色
	 */
	public void setTitlebarColor(Color titlebarColor)
	{
		this.titlebarColor = titlebarColor;
	}

	/**
	 * 设置标题栏标题字体颜色
	 * @param titlebarTextColor 标题栏字体的颜色
	 */
	public void setTitlebarTextColor(Color titlebarTextColor)
	{
		this.titlebarTextColor = titlebarTextColor;
	}

	/**
	 * 设置PDF控件中功能区是否显示
	 * @param menubar
	 */
	public void setMenubar(boolean menubar)
	{
		this.menubar = menubar;
	}

	/**
	 * 设置是否显示阅读器的自定义工具栏。
	 * @param customToolbar 是否显示自定义工具栏
	 */
	public void setCustomToolbar(boolean customToolbar)
	{
		this.customToolbar = customToolbar;
	}

	/**
	 * 设置阅读器标签头标题。
	 * @param caption 阅读器标签头标题。
	 */
	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	/**
	 * 设置是否允许拷贝。
	 * @param allowCopy 是否允许拷贝，默认为true
	 */
	public void setAllowCopy(boolean allowCopy)
	{
		this.allowCopy = allowCopy;
	}

	/**
	 * 设置文件标题。
	 * @param fileTitle 文件标题。
	 */
	public void setFileTitle(String fileTitle)
	{
		this.fileTitle = fileTitle;
	}

	/**
	 * 设置文件编号。
	 * @param documentBH 文件编号。
	 */
	public void setDocumentBH(String documentBH)
	{
		this.documentBH = documentBH;
	}

	/**
	 * 保留的接口，传入的值不做任何处理。
	 * @param serverPage PageOffice服务器页面的URL地址。
	 */
	public void setServerPage(String serverPage)
	{
	}

	/**
	 * 设置保存PDF文件的页面地址
	 * @param saveFilePage 保存文档的页面地址
	 */
	public void setSaveFilePage(String saveFilePage)
	{
		this.saveFilePage = saveFilePage;
	}

	/**
	 * 设置印章验证接口
	 * @param zoomSealServer 盖章接口地址。
	 */
	public void setZoomSealServer(String zoomSealServer)
	{
		this.zoomSealServer = zoomSealServer;
	}

	/**
	 * 设置HTTP Basic Auth认证的用户名。
	 * @param httpBasicUserName 用户名
	 */
	public void setHTTPBasic_UserName(String httpBasicUserName)
	{
		this.httpBasicUserName = httpBasicUserName;
	}

	/**
	 * 设置HTTP Basic Auth认证的密码。
	 * @param httpBasicPassword 密码
	 */
	public void setHTTPBasic_Password(String httpBasicPassword)
	{
		this.httpBasicPassword = httpBasicPassword;
	}

	/**
	 * 设置在打开文档后在浏览器中执行的JS函数名称。
	 * @param name JS函数名称。
	 */
	public void setJsFunction_AfterDocumentOpened(String name)
	{
		this.jsFunctionAfterDocumentOpened = name;
	}

	public void setSetupTips(String setupTips)
	{
		this.setupTips = setupTips;
	}
	//endregion 属性

	private static int colorToInt(Color c)
	{
		// Red fills the low byte, green the next and blue the third, and alpha is dropped. For
		// example, Color(255, 128, 0) gives 255 + 256*128 = 33023.
		return c.getRed() + 256 * c.getGreen() + 65536 * c.getBlue();
	}

	public void addCustomToolButton(String caption, String jsFunction,int index)
	{
		//region 代码实现:设置一个自定义按钮

		if (customToolButtons == null)
		{
			// The container goes into the template rather than a copy, so the buttons appear in
			// every later getHtml result.
			customToolButtons = this.document.createElement("CustomToolButtons");
			document.getDocumentElement().appendChild(customToolButtons);

		}

		Element xmlItem = document.createElement("ButtonItem");
		// The caption is stored through PoUtils.toBase64, like the other caption text.
		xmlItem.setAttribute("Caption", PoUtils.toBase64(caption));
		// String.valueOf turns a null jsFunction into the text "null".
		xmlItem.setAttribute("JsFunction", String.valueOf(jsFunction));
		xmlItem.setAttribute("IconIndex", String.valueOf(index));

		// Buttons keep the order of the calls. IconIndex is the index written as decimal text.
		customToolButtons.appendChild(xmlItem);
		//endregion 代码实现:设置一个自定义按钮
	}

	//region webopen
	private String resolveServerUrl(String serverUrl)
	{
		try
		{
			String url = serverUrl;
			String lowerUrl = url.toLowerCase();
			if (lowerUrl.startsWith("http://")||lowerUrl.startsWith("https://"))
			{
				throw new Exception("PageOffice服务器端只支持“/”开头的相对于当前项目根的URL或者相对于当前服务器页面（action）的URL，不支持http开头的URL。请检查"
						+ url + "。");
			}

			String result = "";
			if (url.startsWith("/"))
			{
				// A path starting with "/" is taken as relative to the project root and kept
				// unchanged.
				result = url;
			}
			else
			{
				String urlPath = request.getServletPath();
				int pos = urlPath.lastIndexOf('/');
				String urlprefer = urlPath.substring(0, pos + 1);
				// For servlet path "/pdf/view.do" and url "save.do", the prefix is "/pdf/" and the
				// result is "/pdf/save.do". With no '/' in the servlet path, the prefix is empty.
				result = urlprefer + url;
			}
			return result;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	private void openDocument(String recordID, PDFOpenModeType openMode)
	{
		try
		{
			if (recordID == null || recordID.equals(""))
			{
				// The throw goes through the catch at the end, which rethrows it unchanged.
				throw new Exception("documentURL 参数不能为空，必须传值。");
			}
			boolean isUrl = true;
			int pos = recordID.indexOf(":\\");
			if (pos < 0)
				pos = recordID.indexOf("file://");
			if (pos >= 0)
			{
				isUrl = false;
				String path = recordID;
				pos = recordID.indexOf("file://");
				if (pos >= 0)
				{
					path = path.substring(7);
				}
				File file = new File(path);
				// The existence check runs before the webOpened test, so even a repeated call
				// fails for a missing file.
				if (!file.exists())
					throw new Exception("服务器磁盘文件 \"" + path + "\" 不存在。");
				String extName = PoUtils.getFileExtension(path);
				extName = extName.toLowerCase();
			}
			// Only the first successful call adds a WebOpen element and sets the mode. Later calls
			// change nothing.
			if (this.webOpened)
				return;
			Element elWebOpen = document.createElement("WebOpen");
			if (isUrl)
			{
				// URLs get the same resolution as SaveFilePage, so an absolute http or https URL
				// throws.
				elWebOpen.setAttribute("FileName", resolveServerUrl(recordID));
			}
			else
			{
				// 文件本地路径 处理
				String path = recordID;
				pos = recordID.indexOf("file://");
				if (pos >= 0)
				{
					path = path.substring(7);
				}
				pos = path.lastIndexOf("/");
				int backslashPos = path.lastIndexOf("\\");
				if(pos < backslashPos){
					// Whichever separator comes last wins. "D:\docs/sub\a.pdf" yields "a.pdf".
					pos = backslashPos;
				}
				String fileName = path.substring(pos + 1);									

				String urlFile = "file=" + PoUtils.copyToTempFile(path);
				String urlWithType = urlFile + "&contenttype=application/pdf";
				// The resulting query is "file=<PoUtils.copyToTempFile
				// result>&contenttype=application/pdf&filename=a.pdf".
				String webUrl = urlWithType + "&filename=" + fileName;
				String encoded = PoUtils.encodeParam(webUrl);
				// 把编码结果中的 + / = 替换为可放入URL的字符
				String pID = encoded.replace("+", "-A").replace("/", "-S").replace("=", "-X");

				// The encoded id is passed to poserver.zz with pgop=opendiskdoc.
				elWebOpen.setAttribute("FileName", "/poserver.zz?pgop=opendiskdoc&id=" + pID);
			}
			// This runs only on the first call that gets this far.
			this.openMode =  openMode;
			
			document.getDocumentElement().appendChild(elWebOpen);
			this.webOpened = true;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	public void webOpen(String recordID)
	{
		// Opens in the pdfViewOnly mode, which is also the constructor's default.
		openDocument(recordID, PDFOpenModeType.pdfViewOnly);
	}

	public void webOpen(String recordID,PDFOpenModeType openMode)
	{
		openDocument(recordID, openMode);
	}
	//endregion webopen

	// 不经声明地重新抛出受检异常
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the original throwable propagates unchanged. The
		// RuntimeException return type lets callers write throw, which ends the branch for the
		// compiler.
		throw (T) thrown;
	}

}
