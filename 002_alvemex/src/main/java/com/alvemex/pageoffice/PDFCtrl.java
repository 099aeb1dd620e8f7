/*
 * Builds the settings for an embedded PDF control as a small XML document and turns them into the
 * HTML a page places where the control should appear. The constructor creates an empty root
 * element. Setters only store values in fields, while webOpen and addCustomToolButton append
 * elements to the shared document at once. setTagId calls getHtmlCode, which picks one of three
 * HTML builders from the User-Agent header; each builder appends all stored settings through
 * writeSettings, serializes the document and returns the markup. setServerPage must come before
 * setTagId, and documents and buttons must be added before it, since the XML is serialized at that
 * point.
 */
package com.alvemex.pageoffice;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 *定义 PageOffice 在您的Java WEB项目中嵌入PDF文档编辑控件的方法。
 */
public class PDFCtrl
{
	/**
	 * Settings document shared by every method; webOpen, addCustomToolButton and writeSettings
	 * append to its root in the order they are called.
	 */
	private Document doc;
	/**
	 * Container for toolbar buttons, created on the first addCustomToolButton call so every button
	 * lands under one element.
	 */
	private Element customToolButtons;
	/**
	 * Source of headers, cookies and the servlet context, and the place where setTagId stores the
	 * finished HTML.
	 */
	private HttpServletRequest request;

	private String tagId;
	private String caption;
	private String serverPage;
	private String saveFilePage;
	/**
	 * Written only when it differs from BorderFlat, as the enum's ordinal, so the number depends
	 * on the declaration order of BorderStyleType.
	 */
	private BorderStyleType borderStyle;
	private java.awt.Color borderColor;
	private ThemeType theme;
	private boolean titlebar;
	private java.awt.Color titlebarColor;
	private java.awt.Color titlebarTextColor;
	private boolean menubar;
	private java.awt.Color menubarColor;
	private java.awt.Color menubarTextColor;
	private boolean customToolbar;
	private boolean allowCopy;
	private String fileTitle;
	private String jsFunctionAfterDocumentOpened;
	private String customMenuCaption;
	/**
	 * Set once a WebOpen element has been appended; later openDocument calls still validate their
	 * argument but then return, so the first opened document is the one sent.
	 */
	private boolean webOpened;
	/**
	 * Filled by each HTML builder from the bundled setup resource just before writeSettings, which
	 * writes it as NewOCXVersion.
	 */
	private String ocxVersion;
	private String zoomSealServer;
	private String httpBasicUserName;
	private String httpBasicPassword;
	/**
	 * Markup placed inside the object element; when left empty, the Windows builder fills it with
	 * a default install link.
	 */
	private String setupTips;
	private String documentBH;
	/**
	 * 构造方法
	 * @param request HttpServletRequest
	 */
	public PDFCtrl(HttpServletRequest request)
	{
		// These defaults are exactly the values writeSettings treats as nothing to write: empty
		// strings, true flags, null colors and the BorderFlat and Office2007 choices.
		this.request = request;
		this.tagId = "";
		this.borderStyle = BorderStyleType.BorderFlat;
		this.borderColor = null;
		this.theme = ThemeType.Office2007;
		this.titlebar = true;
		this.titlebarColor = null;
		this.titlebarTextColor = null;
		this.menubar = true;
		this.menubarColor = null;
		this.menubarTextColor = null;
		this.customToolbar = true;
		this.allowCopy = true;
		this.caption = "";
		this.fileTitle = "";
		this.serverPage = "";
		this.saveFilePage = "";
		this.jsFunctionAfterDocumentOpened = "";
		this.customToolButtons = null;
		this.customMenuCaption = "";
		this.ocxVersion = "";
		this.zoomSealServer = "";
		this.httpBasicUserName = "";
		this.httpBasicPassword = "";
		this.setupTips = "";
		this.documentBH = "";
		this.webOpened = false;

		try
		{
			// The starting XML is a single empty PDFCtrl root; all content is added later as child
			// elements.
			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<PDFCtrl>");
			xml.append("</PDFCtrl>");
			byte[] xmlBytes = xml.toString().getBytes();
			InputStream is = new ByteArrayInputStream(xmlBytes);

			// 创建XML DOM 对象
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Rejects any DOCTYPE declaration while parsing; the fixed text here has none, so
			// parsing is unaffected.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			this.doc = builder.parse(is);

		}
		catch (Exception ex)
		{
		}
	}
	

	/**
	 * Renders the HTML immediately, so every setting must already be in place; for tagId
	 * "PDFCtrl1" the markup is stored under the request attribute "PO_PDFPDFCtrl1".
	 */
	public void setTagId(String tagId)
	{
		String htmlCode = getHtmlCode(tagId);
		String poTagID = "PO_PDF" + tagId;
		request.setAttribute(poTagID, htmlCode);
	}

	/**
	 * Chooses the builder from the User-Agent header; String.valueOf turns a missing header into
	 * "null", which matches neither test and leads to the Windows builder.
	 */
	public String getHtmlCode(String tagId)
	{
		String userAgent = String.valueOf(request.getHeader("User-Agent"));
		  // The viewer marker is matched anywhere in the header (index >= 0) and takes priority
		  // over the plain "linux" test.
		  if (userAgent.toLowerCase().indexOf("popdf viewer for linux")>=0)
		  {
		    return getHtmlCode_linux_viewer(tagId);
		  }
		  String result="";
		  // This test needs index > 0, so "linux" at the very start of the header does not count;
		  // "Mozilla/5.0 (X11; Linux x86_64)" does select the Linux builder.
		  if (userAgent.toLowerCase().indexOf("linux")>0)
		  {
			  result=getHtmlCode_linux(tagId);
		  }
		  else
		  {
			  result=getHtmlCode_windows(tagId);
		  }

		  return result;
	}
	/**
	 * Emits a hidden field carrying the encoded settings followed by an object element, or a red
	 * notice in place of the object when the page URL or the browser rules it out.
	 */
	public String getHtmlCode_windows(String tagId)
	{
		try
		{
		this.tagId = tagId;
		// ServerPage is required because it is also the base of the URL built for local disk files
		// in openDocument.
		if (this.serverPage.equals(""))
		{
			throw new Exception("在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
		}

		//读取posetup.exe的下载地址
		//如果没有设置，则使用本地的地址
		String posetup_downloadurl ="";
		String sv = request.getSession().getServletContext().getInitParameter("posetup_downloadurl");
		if(sv!=null && !sv.equals(""))
			posetup_downloadurl = sv;
		else
			posetup_downloadurl =request.getScheme()+"://"+ request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/posetup.exe";
		String contextPath = "poserver/posetup.exe";
		// The resource path is resolved relative to the package of PageOfficeCtrl; when it is
		// absent the method ends in the exception below.
		InputStream is = PageOfficeCtrl.class.getResourceAsStream(contextPath);
		if (is != null)
		{
			this.ocxVersion = h.a(is);
			is.close();
		    // An empty result is replaced by "0,0,0,0", so NewOCXVersion is always written.
		    if(this.ocxVersion.equals(""))
		    	this.ocxVersion ="0,0,0,0";

			// Each call appends a complete set of setting elements, so a second call on the same
			// instance would repeat every element.
			this.writeSettings(doc);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XmlWriter xmlWriter = new XmlWriter(bos);
			xmlWriter.write(doc);
			// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
			String xmlStr = bos.toString();

			String html= "<input type=\"hidden\" name=\"__VIEWSTATEPOPCTRL\" id=\"__VIEWSTATEPOPCTRL\" value=\"";
			html+= PoUtils.encodeParam(xmlStr)+"";

			// A request URL ending in "/" gets a warning instead of any object element.
			if (request.getRequestURL().toString().endsWith("/"))
			{
				html+="<div align=center style=\"color:red;\">为了能够正确显示 PDFCtrl 控件，当前页面的 URL 不能以 \"/\" 字符结尾。</div>\r\n";
			}
			else
			{
				int isWindows = 0;
				// Both substrings are tested with index > 0; a match selects the object element
				// that uses classid.
				if (String.valueOf(request.getHeader("User-Agent")).indexOf("MSIE") > 0  || String.valueOf(request.getHeader("User-Agent")).indexOf("Trident") > 0)
				{
					isWindows = 1;
				}
				else
				{
					isWindows =0;
				}

				// A default tip is generated only when setSetupTips was not called, and it is kept
				// in the field, so it stays in place for later calls on this instance.
				if (this.setupTips.equals(""))
				{
					if (isWindows == 1)
					{
						setupTips ="<div align=center style=\"color:red;font-size:14px;font-family:微软雅黑;\"><a href=\""+posetup_downloadurl+"\" style=\"text-decoration:none;height: 30px;padding-top: 0px;border: 1px solid #AECDE7;border-top: 1px solid #AECDE7;border-left: 1px solid #AECDE7;background-color: #EEEEEE;\">&nbsp;&nbsp;请点此安装 PageOffice 控件&nbsp;&nbsp;</a><br />安装完毕后请重启浏览器浏览本页即可。如果出现黄色提示条，请点击允许运行。</div>";
					}
					else
					{
						setupTips ="<div align=center style=\"color:red;font-size:14px;font-family:微软雅黑;\"><a href=\""+posetup_downloadurl+"";
					}
				}
				else
				{
					// Only the exact text <a href="posetup.exe"> is rewritten to the download URL;
					// any other form of the link is left unchanged.
					setupTips = setupTips.replace("<a href=\"posetup.exe\">", "<a href=\"" + posetup_downloadurl + "\">");
				}

				if (isWindows == 1)
				{
					// Content inside an object element is HTML fallback content, so the tip shows
					// only when the control cannot be loaded.
					html+="<object id=\"" + this.tagId + "\" height=\"100%\" width=\"100%\" classid=\"clsid:DBAAE511-A315-4eac-956D-824DD0EBF846\">"+ setupTips+"\r\n";
					// An HTML comment that carries the server version and the bundled version for
					// inspection in the page source.
					html+="<!--Server-Version="+PoSysInfo.getServerVersion()+" OCX-Version="+this.ocxVersion+"-->";
					html+="</object>\r\n";
				}
				else
				{
					// isEdge ends up true whenever any of the three notices is written, not only
					// for the "edge/" case, and it suppresses the object element.
					boolean isFirefox = false;
					boolean isChrome = false;
					boolean isEdge = false;
					String userAgent = String.valueOf(request.getHeader("User-Agent"));
					if (userAgent.toLowerCase().indexOf("chrome") > 0)
					{
						// The version is read after "chrome/" (7 characters):
						// "Chrome/58.0.3029.110" gives "58.0.3029.110", then the text before the
						// first '.' gives 58, which is at least 44.
						String version = userAgent.substring(userAgent.toLowerCase().indexOf("chrome/") + 7);
						// A non-numeric version throws NumberFormatException, which the catch
						// below rethrows to the caller.
						int chromeMajorVersion = Integer.parseInt(version.substring(0, version.indexOf('.')));
						if (chromeMajorVersion >= 44)
						{
							isChrome = true;
						}
						if (isChrome)
						{
							String str = userAgent;
							if (str.toLowerCase().indexOf("edge/") > 0)
							{
								isEdge = true;
								html += "<p style='color:#FF0000;'>加载PageOffice PDF控件失败。<br/>当前浏览器是Edge浏览器，建议采用POBrowser技术打开PageOffice即可。</p>";
							}
							else if (userAgent.substring(userAgent.toLowerCase().indexOf("safari/")).indexOf(" ") < 0)
							{
								isEdge = true;
								html += "<p style='color:#FF0000;'>加载PageOffice PDF控件失败。<br/>当前浏览器是42版本以上的谷歌浏览器，建议采用POBrowser技术打开PageOffice即可。</p>";
							}
						}

					}

					if (userAgent.toLowerCase().indexOf("firefox") > 0)
					{
						// Same parsing after "firefox/" (8 characters): "Firefox/60.0" gives 60,
						// which is at least 52 and so yields the notice.
						String version = userAgent.substring(userAgent.toLowerCase().indexOf("firefox/") + 8);
						int firefoxMajorVersion = Integer.parseInt(version.substring(0, version.indexOf('.')));
						if (firefoxMajorVersion >= 52)
						{
							isFirefox = true;
						}
						if (isFirefox)
						{
							isEdge = true;
							html += "<p style='color:#FF0000;'>加载PageOffice PDF控件失败。<br/>当前浏览器是Firefox浏览器，建议采用POBrowser技术打开PageOffice即可。</p>";
						}

					}
					if (!isEdge)
					{
						// Non-IE browsers get a typed plugin object, with the same fallback tip
						// and version comment as the IE form.
						html += "<object id=\"" + this.tagId + "\" height=\"100%\" width=\"100%\" type=\"application/x-pageoffice-plugin\" clsid=\"{DBAAE511-A315-4eac-956D-824DD0EBF846}\">" + setupTips + "\r\n";
						html += "<!--Server-Version=" + PoSysInfo.getServerVersion() + " OCX-Version=" + this.ocxVersion + "-->";
						html += "</object>\r\n";
					}

				}

			}

			return html+"";
		}
		else
		{
			throw new Exception("文件 posetup.exe不存在，PageOffice 无法运行。请确保jar文件没有被破坏。");
		}
		}
		catch (Throwable t)
		{
			// rethrow lets checked exceptions such as those thrown above leave this method without
			// a throws clause, keeping their original type.
			throw rethrow(t);
		}
	}
	/**
	 * Runs the same checks and settings steps as the Windows builder, but its output is only a
	 * script that sends the browser to the opened document's URL.
	 */
	public String getHtmlCode_linux(String tagId)
	{
		try
		{
		this.tagId = tagId;
		if (this.serverPage.equals(""))
		{
			throw new Exception("在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
		}

		//读取posetup.exe的下载地址
		//如果没有设置，则使用本地的地址
		String posetup_downloadurl ="";
		String sv = request.getSession().getServletContext().getInitParameter("posetup_downloadurl");
		if(sv!=null && !sv.equals(""))
			posetup_downloadurl = sv;
		else
			posetup_downloadurl =request.getScheme()+"://"+ request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/posetup.exe";
		String contextPath = "poserver/posetup.exe";
		InputStream is = PageOfficeCtrl.class.getResourceAsStream(contextPath);
		if (is != null)
		{
			this.ocxVersion = h.a(is);
			is.close();
		    if(this.ocxVersion.equals(""))
		    	this.ocxVersion ="0,0,0,0";

			this.writeSettings(doc);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XmlWriter xmlWriter = new XmlWriter(bos);
			xmlWriter.write(doc);
			String xmlStr = bos.toString();

			String html="";


			// Reads the WebOpen element added by webOpen; without an earlier webOpen call, item(0)
			// returns null.
			Element settingsEl = doc.getDocumentElement();
			Element webOpen = (Element)settingsEl.getElementsByTagName("WebOpen").item(0);
            String fileName = webOpen.getAttribute("FileName");
			// The FileName is either the caller's URL or the ServerPage URL built for a local disk
			// file, placed unchanged between single quotes.
			html+="<script type=\"text/javascript\">location.href='"+fileName+"';</script>\n";

			return html+"";
		}
		else
		{
			throw new Exception("文件 posetup.exe不存在，PageOffice 无法运行。请确保jar文件没有被破坏。");
		}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	/**
	 * Like the Windows builder but with one fixed object type and no browser or URL checks; it
	 * never generates a default tip, so the fallback content is empty unless setSetupTips was
	 * called.
	 */
	public String getHtmlCode_linux_viewer(String tagId)
	{
		try
		{
		this.tagId = tagId;
		if (this.serverPage.equals(""))
		{
			throw new Exception("在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
		}

		//读取posetup.exe的下载地址
		//如果没有设置，则使用本地的地址
		String posetup_downloadurl ="";
		String sv = request.getSession().getServletContext().getInitParameter("posetup_downloadurl");
		if(sv!=null && !sv.equals(""))
			posetup_downloadurl = sv;
		else
			posetup_downloadurl =request.getScheme()+"://"+ request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/posetup.exe";
		String contextPath = "poserver/posetup.exe";
		InputStream is = PageOfficeCtrl.class.getResourceAsStream(contextPath);
		if (is != null)
		{
			this.ocxVersion = h.a(is);
			is.close();
		    if(this.ocxVersion.equals(""))
		    	this.ocxVersion ="0,0,0,0";

			this.writeSettings(doc);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XmlWriter xmlWriter = new XmlWriter(bos);
			xmlWriter.write(doc);
			String xmlStr = bos.toString();

			String html= "<input type=\"hidden\" name=\"__VIEWSTATEPOPCTRL\" id=\"__VIEWSTATEPOPCTRL\" value=\"";
			html+= PoUtils.encodeParam(xmlStr)+"";


			html+="<object id=\"" + this.tagId + "\" height=\"100%\" width=\"100%\" type='application/x-pageoffice' >"+ setupTips+"\r\n";
			html+="<!--Server-Version="+PoSysInfo.getServerVersion()+" OCX-Version="+this.ocxVersion+"-->";
			html+="</object>\r\n";

			return html+"";
		}
		else
		{
			throw new Exception("文件 posetup.exe不存在，PageOffice 无法运行。请确保jar文件没有被破坏。");
		}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * 定义PDF控件中文档的边框显示样式
	 * @param style
	 */
	public void setBorderStyle(BorderStyleType style)
	{
		this.borderStyle = style;
	}

	/**
	 * 设置PDF控件中文档的边框的颜色
	 * @param color
	 */
	public void setBorderColor(java.awt.Color color)
	{
		this.borderColor = color;
	}

	/**
	 * 设置PDF控件中功能区的样式
	 * @param theme
	 */
	public void setTheme(ThemeType theme)
	{
		this.theme = theme;
	}

	/**
	 * 设置PDF控件中标题栏是否显示
	 * @param titlebar
	 */
	public void setTitlebar(boolean titlebar)
	{
		this.titlebar = titlebar;
	}

	/**
	 * 设置PDF控件中标题栏的背景色
	 * @param color
	 */
	public void setTitlebarColor(java.awt.Color color)
	{
		this.titlebarColor = color;
	}

	/**
	 * 设置PDF控件中标题栏的文字颜色
	 * @param color
	 */
	public void setTitlebarTextColor(java.awt.Color color)
	{
		this.titlebarTextColor = color;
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
	 * 设置功能区的背景颜色
	 * @param color
	 */
	public void setMenubarColor(java.awt.Color color)
	{
		this.menubarColor = color;
	}

	/**
	 * 设置功能区的文字颜色
	 * @param color
	 */
	public void setMenubarTextColor(java.awt.Color color)
	{
		this.menubarTextColor = color;
	}

	/**
	 * 设置自定义工具栏是否显示
	 * @param customToolbar
	 */
	public void setCustomToolbar(boolean customToolbar)
	{
		this.customToolbar = customToolbar;
	}

	/**
	 * 设置title值
	 * @param caption
	 */
	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	/**
	 * 设置是否允许复制
	 * @param allowCopy
	 */
	public void setAllowCopy(boolean allowCopy)
	{
		this.allowCopy = allowCopy;
	}

	/**
	 * 设置PDF控件的标题栏名称和状态名称
	 * @param fileTitle
	 */
	public void setFileTitle(String fileTitle)
	{
		this.fileTitle = fileTitle;
	}

	/**
	 * 设置文档的 DocumentBH 值
	 * @param documentBH
	 */
	public void setDocumentBH(String documentBH)
	{
		this.documentBH = documentBH;
	}

	/**
	 * 指示PDF控件中PDF文档所在的子页面
	 * @param serverPage
	 */
	public void setServerPage(String serverPage)
	{
		this.serverPage = serverPage;
	}

	/**
	 * 指示PDF控件中保存修改时所处理的页面
	 * @param saveFilePage
	 */
	public void setSaveFilePage(String saveFilePage)
	{
		this.saveFilePage = saveFilePage;
	}

	/**
	 * 指示PDF控件的印章页面
	 * @param zoomSealServer
	 */
	public void setZoomSealServer(String zoomSealServer)
	{
		this.zoomSealServer = zoomSealServer;
	}

	/**
	 * HTTPBasic 验证用户名
	 * @param value
	 */
	public void setHTTPBasic_UserName(String value)
	{
		this.httpBasicUserName = value;
	}

	/**
	 * HTTPBasic 验证密码
	 * @param value
	 */
	public void setHTTPBasic_Password(String value)
	{
		this.httpBasicPassword = value;
	}

	/**
	 * OCX控件打开文件后执行的JS函数
	 * @param value
	 */
	public void setJsFunction_AfterDocumentOpened(String value)
	{
		this.jsFunctionAfterDocumentOpened = value;
	}

	/**
	 * PageOffice控件未安装时显示的信息
	 * @param value
	 */
	public void setSetupTips(String value)
	{
		this.setupTips = value;
	}

	/**
	 * Packs red into the lowest byte and blue into the highest: Color(18, 52, 86) gives 18 +
	 * 256*52 + 65536*86 = 5649426, and pure blue gives 16711680.
	 */
	private static int colorToInt(java.awt.Color color)
	{
		return (color.getRed() + 256 * color.getGreen() + 65536 * color.getBlue());
	}

	/**
	 *把所有的设置项写入到 XML 文档中。
	 * @param document
	 */
	private void writeSettings(Document document)
	{

		// Each setting is written only when it differs from its constructor default; boolean
		// options appear only when false, with the text "0".
		Element rootElement = document.getDocumentElement();

		if (this.borderStyle != BorderStyleType.BorderFlat)
		{
			Element el = document.createElement("BorderStyle");
			el.appendChild(document.createTextNode(String.valueOf(this.borderStyle.ordinal())));
			rootElement.appendChild(el);
		}

		if (this.borderColor != null)
		{
			int value = colorToInt(this.borderColor);
			Element el = document.createElement("BorderColor");
			el.appendChild(document.createTextNode(String.valueOf(value)));
			rootElement.appendChild(el);
		}

		if (this.theme != ThemeType.Office2007)
		{
			String value = "";

			switch (this.theme)
			{
			case Office2007:
				value = "";
				break;
			case Office2010:
				value = "";
				break;
			case CustomStyle:
				value = "";
				break;
			default:
				break;
			}

			Element el = document.createElement("Theme");
			el.appendChild(document.createTextNode(value));
			rootElement.appendChild(el);
		}

		if (!this.titlebar)
		{
			Element el = document.createElement("Titlebar");
			el.appendChild(document.createTextNode("0"));
			rootElement.appendChild(el);
		}

		if (this.titlebarColor != null)
		{
			int value = colorToInt(this.titlebarColor);
			Element el = document.createElement("TitlebarColor");
			el.appendChild(document.createTextNode(String.valueOf(value)));
			rootElement.appendChild(el);
		}

		if (this.titlebarTextColor != null)
		{
			int value = colorToInt(this.titlebarTextColor);
			Element el = document.createElement("TitlebarTextColor");
			el.appendChild(document.createTextNode(String.valueOf(value)));
			rootElement.appendChild(el);
		}

		if (!this.menubar)
		{
			Element el = document.createElement("Menubar");
			el.appendChild(document.createTextNode("0"));
			rootElement.appendChild(el);
		}

		if (this.menubarColor != null)
		{
			int value = colorToInt(this.menubarColor);
			Element el = document.createElement("MenubarColor");
			el.appendChild(document.createTextNode(String.valueOf(value)));
			rootElement.appendChild(el);
		}

		if (this.menubarTextColor != null)
		{
			int value = colorToInt(this.menubarTextColor);
			Element el = document.createElement("MenubarTextColor");
			el.appendChild(document.createTextNode(String.valueOf(value)));
			rootElement.appendChild(el);
		}

		if (!this.customToolbar)
		{
			Element el = document.createElement("CustomToolbar");
			el.appendChild(document.createTextNode("0"));
			rootElement.appendChild(el);
		}


		if (!this.allowCopy)
		{
			Element el = document.createElement("AllowCopy");
			el.appendChild(document.createTextNode("0"));
			rootElement.appendChild(el);
		}

		// Free-text values are Base64 encoded with PoUtils.toBase64, while page addresses, the
		// script function name and the HTTP Basic credentials are written as plain text.
		if (!this.caption.equals(""))
		{
			Element el = document.createElement("Caption");
			el.appendChild(document.createTextNode(PoUtils.toBase64(this.caption)));
			rootElement.appendChild(el);
		}

		if (!this.fileTitle.equals(""))
		{
			Element el = document.createElement("FileTitle");
			el.appendChild(document.createTextNode(PoUtils.toBase64(this.fileTitle)));
			rootElement.appendChild(el);
		}
		
		if (!this.documentBH.equals(""))
		{
			Element el = document.createElement("DocumentBH");
			el.appendChild(document.createTextNode(PoUtils.toBase64(this.documentBH)));
			rootElement.appendChild(el);
		}

		if (!this.serverPage.equals(""))
		{
			Element el = document.createElement("ServerPage");
			el.appendChild(document.createTextNode(this.serverPage));
			rootElement.appendChild(el);
		}

		if (!this.saveFilePage.equals(""))
		{
			Element el = document.createElement("SaveFilePage");
			el.appendChild(document.createTextNode(this.saveFilePage));
			rootElement.appendChild(el);
		}

		if (!this.zoomSealServer.equals(""))
		{
			Element el = document.createElement("ZoomSealServer");
			el.appendChild(document.createTextNode(this.zoomSealServer));
			rootElement.appendChild(el);
		}

		if (!this.jsFunctionAfterDocumentOpened.equals(""))
		{
			Element el = document.createElement("JsFunction_AfterDocumentOpened");
			el.appendChild(document.createTextNode(this.jsFunctionAfterDocumentOpened));
			rootElement.appendChild(el);
		}

		if (!this.customMenuCaption.equals(""))
		{
			Element el = document.createElement("CustomMenuCaption");
			el.appendChild(document.createTextNode(PoUtils.toBase64(this.customMenuCaption)));
			rootElement.appendChild(el);
		}

		// The builders always set ocxVersion to a non-empty value before calling this method, so
		// this element is present in every output.
		if (!this.ocxVersion.equals(""))
		{
			Element el = document.createElement("NewOCXVersion");
			el.appendChild(document.createTextNode(this.ocxVersion));
			rootElement.appendChild(el);
		}

		if (!this.httpBasicUserName.equals(""))
		{
			Element el = document.createElement("HTTPBasic_UserName");
			el.appendChild(document.createTextNode(this.httpBasicUserName));
			rootElement.appendChild(el);
		}

		if (!this.httpBasicPassword.equals(""))
		{
			Element el = document.createElement("HTTPBasic_Password");
			el.appendChild(document.createTextNode(this.httpBasicPassword));
			rootElement.appendChild(el);
		}

		//把Cookie加入到设置中
		if (this.request != null)
		{
		    // Cookies are joined as name=value; pairs, e.g. a=1 and b=2 give "a=1;b=2;", and the
		    // whole string is Base64 encoded under CookiesHttpOnly.
		    Cookie[] cookies=request.getCookies();
		    if (cookies!=null)
		    {
		        String val="";
		        for (int i = 0; i < cookies.length; i++)
		        {
		        	Cookie cookie= cookies[i];
		        	val+=cookie.getName()+"="+cookie.getValue()+";";
		        }
		        if (val !="")
		        {
		            String value= PoUtils.toBase64(val)+"";
					Element el = document.createElement("CookiesHttpOnly");
					el.appendChild(document.createTextNode(value));
					rootElement.appendChild(el);
		        }
		    }
		}
		//把其他的header加入到设置中，传递给API。
		//这主要是令牌，是应用系统去获取令牌存入到session后，PageOffice的API端也需要获取令牌
		//所以特殊处理了令牌
		if (this.request != null)
		{
		    // Takes the first header whose name contains "token", or whose name contains "auth"
		    // while its value lacks "basic"; the scan stops at the first match, so with several
		    // candidates the container's header order decides.
		    Enumeration enumeration = request.getHeaderNames() ;
		    String value= "";
		    while(enumeration.hasMoreElements())
		    {
		        String key=(String)enumeration.nextElement();
		        String keyLower=key.toLowerCase();
		        //这里不处理基础认证
		        if (keyLower.indexOf("token")>=0)
		        {
		            value =key+":"+request.getHeader(key);
		            break;
		        }
		        else if (keyLower.indexOf("auth")>=0)
		        {
		        	if (request.getHeader(key).toLowerCase().indexOf("basic")<0)
		        	{
		        		// For "Authorization: Bearer abc" the stored text is "Authorization:Bearer
		        		// abc", which is Base64 encoded below as HeaderToken.
		        		value =key+":"+request.getHeader(key);
		            break;
		        	}
		        }
		    }
		    if (value != "")
		    {
		        value = PoUtils.toBase64(value);
				Element el = document.createElement("HeaderToken");
				el.appendChild(document.createTextNode(value));
				rootElement.appendChild(el);
		    }
		}


	}

	/**
	 * 向PDF控件的自定义工具栏添加一个调用JavaScript方法的按钮。
	 * @param caption 按钮名称
	 * @param scriptCode js代码
	 * @param iconIndex 图标索引值
	 */
	public void addCustomToolButton(String caption, String scriptCode, int iconIndex)
	{
		// The container is appended to the root on the first call, so it precedes any elements
		// writeSettings appends later.
		if (this.customToolButtons == null)
		{
			this.customToolButtons = doc.createElement("CustomToolButtons");
			doc.getDocumentElement().appendChild(this.customToolButtons);
		}

		Element el = doc.createElement("ButtonItem");
		// Only the caption is Base64 encoded; the script code is stored as given, and
		// String.valueOf turns a null script into the text "null".
		el.setAttribute("Caption", PoUtils.toBase64(caption));
		el.setAttribute("JsFunction", String.valueOf(scriptCode));
		el.setAttribute("IconIndex", String.valueOf(iconIndex));
		this.customToolButtons.appendChild(el);

	}

	/**
	 * 打开文档
	 * @param documentURL 文档路径
	 * @param isPdfWrite 当前版本不起作用
	 */
	private void openDocument(String documentURL, PDFOpenModeType isPdfWrite)
	{
		try
		{

		if (documentURL == null || documentURL.equals(""))
		{
			throw new Exception("documentURL 参数不能为空，必须传值。");
		}

		if (this.serverPage.equals(""))
		{
			throw new Exception("在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
		}

		int i = documentURL.indexOf(":\\");
		if (i < 0)
		{
			i = documentURL.indexOf("file://");
		}
		boolean isURL = true;
		if (i >= 0)
		{
			isURL = false;
			String strPath=documentURL;

			int p= strPath.indexOf("file://");
			if (p>=0)
			{
				strPath = strPath.substring(7);
			}

			File f = new File(strPath);
			// Disk paths are checked for existence before anything is appended, so a missing file
			// throws without changing the document.
			if (!f.exists())
			{
				throw new Exception("服务器磁盘文件 \"" + strPath + "");
			}
			else
			{
				String extName = PoUtils.getFileExtension(strPath);
				extName = extName.toLowerCase();

			}
		}

		// Placed after validation, so a second call still throws for a bad argument but otherwise
		// leaves the first WebOpen element in place.
		if(webOpened){
			return;
		}

		Element webOpenNode = this.doc.createElement("WebOpen");
		if (isURL)
		{
			webOpenNode.setAttribute("FileName", documentURL);
		}
		else
		{
			String strPath=documentURL;
			int p= strPath.indexOf("file://");
			if (p>=0)
			{
				strPath = strPath.substring(7);
			}

			// The file name is whatever follows the last '/' or '\', whichever comes later:
			// D:\docs\a.pdf gives "a.pdf".
			int pos1 = strPath.lastIndexOf("/");
			int pos2 = strPath.lastIndexOf("\\");
			if (pos1 < pos2)
			{
				pos1 = pos2;
			}

			String fileName = strPath.substring(pos1 + 1);
			// The control receives a copy of the file, not its original path; the copy's full path
			// goes into the encoded query content.
			String fullPath=PoUtils.copyToTempFile(strPath);
			String content= "file="+fullPath+"&contenttype=application/pdf&filename="+fileName;
			String queryString =PoUtils.encodeParam(content);
			// Every '+', '/' and '=' is removed from the encoded text, so the id added to the
			// ServerPage URL contains none of them.
			String id = queryString.replace("+", "");
			id = id.replace("/", "");
			id = id.replace("=", "");
			String url =this.serverPage + "?pgop=opendiskdoc&id=" +id;
			webOpenNode.setAttribute("FileName", url);

		}

		doc.getDocumentElement().appendChild(webOpenNode);
		webOpened=true;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * 在PageOffice控件中显示不可编辑的PDF文件
	 * @param documentURL 文档路径
	 */
	public void webOpen(String documentURL)
	{
		// Passes pdfViewOnly; openDocument does not read its mode argument.
		openDocument(documentURL, PDFOpenModeType.pdfViewOnly);
	}
	/**
	 * 在PageOffice控件中显示不可编辑的PDF文件
	 * @param documentURL 文档路径
	 * @param isPdfWrite 当前版本不起作用
	 */
	public void webOpen(String documentURL, PDFOpenModeType isPdfWrite)
	{
		openDocument(documentURL, isPdfWrite);
	}

	// 不经声明地重新抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original throwable is thrown as is;
		// callers write "throw rethrow(t)" so the compiler sees that path end.
		throw (T) thrown;
	}
}
