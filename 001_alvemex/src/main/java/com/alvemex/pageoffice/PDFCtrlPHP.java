/*
 * Collects settings for a PDF viewer control and renders them as an XML state string inside hidden
 * HTML inputs. The constructor parses a bare PDFCtrl root into a DOM document that all later steps
 * share. addCustomToolButton and webOpen append their elements to that document as soon as they
 * are called. getDocumentView appends one element per non-default setting at render time and then
 * serializes the whole tree. webOpen throws unless setPHP_SCRIPT_NAME and setPHP_HTTP_HOST were
 * called first, and relative URLs for the opened document and the save page are resolved against
 * the directory of that script name.
 */
package com.alvemex.pageoffice;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;


public class PDFCtrlPHP {
	/**
	 * Root DOM shared by addCustomToolButton, webOpen and buildView; every element appended here
	 * ends up in the serialized view state.
	 */
	private Document document;
	/**
	 * Null until the first addCustomToolButton call, which creates it and attaches it to the root
	 * once; later buttons are added under the same element.
	 */
	private Element customToolButtons;
	private String caption;
	private String serverPage;
	private String saveFilePage;
	/**
	 * Each setting below has a default that buildView leaves out of the XML, so only changed
	 * values produce elements.
	 */
	private BorderStyleType borderStyle = BorderStyleType.BorderFlat;
	/**
	 * A null colour means no BorderColor element is written; the same holds for the two title bar
	 * colours.
	 */
	private Color borderColor = null;
	private ThemeType theme = ThemeType.Office2007;
	private boolean titlebar = true;
	private Color titlebarColor = null;
	private Color titlebarTextColor = null;
	private boolean reserved = false;
	private boolean customToolbar = true;
	private boolean allowCopy = true;
	private String fileTitle;
	private String jsFunction;
	/**
	 * Set after the first successful webOpen; later calls still run their argument checks but
	 * return before adding a second WebOpen element.
	 */
	private boolean webOpened;
	private String zoomSealServer;
	private String userName;
	private String password;
	/**
	 * Script path that resolveUrl cuts down to its directory; webOpen throws while it is empty.
	 */
	private String phpScriptName;
	/**
	 * Host value in "host" or "host:port" form; buildView reads only the part after the colon.
	 */
	private String phpHttpHost;

	/**
	 * String settings start as empty strings rather than null, because buildView tests each one
	 * with equals("") and would fail on null.
	 */
	public PDFCtrlPHP() {
		caption = "";
		fileTitle = "";
		serverPage = "poserver.zz";
		saveFilePage = "";
		jsFunction = "";
		customToolButtons = null;
		zoomSealServer = "";
		userName = "";
		password = "";
		phpScriptName = "";
		phpHttpHost = "";

		webOpened = false;
		try {
			String xmlForImportNode = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PDFCtrl></PDFCtrl>";
			InputStream inImportNode = new ByteArrayInputStream(xmlForImportNode.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The parser refuses any DOCTYPE declaration; the parsed text is the fixed literal
			// above.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dbForImportNode = dbf.newDocumentBuilder();
			document = dbForImportNode.parse(inImportNode);
		} catch (Exception e) {
		}
	}

	public void setUserAgent(String userAgent) {
		;
	}


	public String getDocumentView(String documentUrl) throws Exception {
		return buildView();
	}

	public String getDocumentView() throws Exception {
		return buildView();
	}
	
	/**
	 * Appends the setting elements to the shared root in a fixed order, serializes the whole
	 * document, including earlier buttons and any WebOpen element, and wraps it in two hidden
	 * inputs plus a placeholder div.
	 */
	private String buildView() throws Exception {
		Document xDoc = document;
		Element pdfCtrlNode = xDoc.getDocumentElement();
		{
			Element customXDocXmlElement = null;
			// BorderStyle is written as the enum ordinal, unlike Theme below, which uses fixed
			// codes.
			if (this.borderStyle != BorderStyleType.BorderFlat) {
				customXDocXmlElement = xDoc.createElement("BorderStyle");
				customXDocXmlElement.appendChild(xDoc.createTextNode(String.valueOf(this.borderStyle.ordinal())));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (this.borderColor != null) {
				// Packed by colorToInt; for example, Color(255, 0, 0) gives 255 and Color(0, 0,
				// 255) gives 16711680.
				int borderClrValue = colorToInt(this.borderColor);
				customXDocXmlElement = xDoc.createElement("BorderColor");
				customXDocXmlElement.appendChild(xDoc.createTextNode(String.valueOf(borderClrValue)));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (this.theme != ThemeType.Office2007) {
				String themeValue = "1";
				// CustomStyle maps to "0" and Office2010 to "2"; any constant not named in the
				// switch keeps the initial "1".
				switch (this.theme) {
				case CustomStyle:
					themeValue = "0";
					break;
				case Office2007:
					themeValue = "1";
					break;
				case Office2010:
					themeValue = "2";
					break;
				}
				customXDocXmlElement = xDoc.createElement("Theme");
				customXDocXmlElement.appendChild(xDoc.createTextNode(themeValue));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			// Boolean flags emit "0" only when switched off; when the element is absent, the flag
			// is on.
			if (!this.titlebar) {
				customXDocXmlElement = xDoc.createElement("Titlebar");
				customXDocXmlElement.appendChild(xDoc.createTextNode("0"));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (this.titlebarColor != null) {
				int titlebarClrValue = colorToInt(this.titlebarColor);
				customXDocXmlElement = xDoc.createElement("TitlebarColor");
				customXDocXmlElement.appendChild(xDoc.createTextNode(String.valueOf(titlebarClrValue)));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (this.titlebarTextColor != null) {
				int titlebarClrTextValue = colorToInt(this.titlebarTextColor);
				customXDocXmlElement = xDoc.createElement("TitlebarTextColor");
				customXDocXmlElement.appendChild(xDoc.createTextNode(String.valueOf(titlebarClrTextValue)));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
				// Menubar is written with "0" on every call, whatever the other settings are.
				customXDocXmlElement = xDoc.createElement("Menubar");
				customXDocXmlElement.appendChild(xDoc.createTextNode("0"));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			if (!this.customToolbar) {
				customXDocXmlElement = xDoc.createElement("CustomToolbar");
				customXDocXmlElement.appendChild(xDoc.createTextNode("0"));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (!this.allowCopy) {
				customXDocXmlElement = xDoc.createElement("AllowCopy");
				customXDocXmlElement.appendChild(xDoc.createTextNode("0"));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (!this.caption.equals("")) {
				customXDocXmlElement = xDoc.createElement("Caption");
				// Caption and FileTitle go through PoUtils.toBase64; the other string settings are
				// inserted as they are.
				customXDocXmlElement.appendChild(xDoc.createTextNode(PoUtils.toBase64(this.caption)));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}

			if (!this.fileTitle.equals("")) {
				customXDocXmlElement = xDoc.createElement("FileTitle");
				customXDocXmlElement.appendChild(xDoc.createTextNode(PoUtils.toBase64(this.fileTitle)));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (!this.serverPage.equals("")) {
				customXDocXmlElement = xDoc.createElement("ServerPage");
				customXDocXmlElement.appendChild(xDoc.createTextNode(this.serverPage));
				pdfCtrlNode.appendChild(customXDocXmlElement);

				// A non-empty server page also produces ServerPagePHP and PHP_ServerPort, so these
				// three elements appear together.
				customXDocXmlElement = xDoc.createElement("ServerPagePHP");
				customXDocXmlElement.appendChild(xDoc.createTextNode("1"));
				pdfCtrlNode.appendChild(customXDocXmlElement);

				// port part of the "host:port" HTTP_HOST value, empty when none is given
				customXDocXmlElement = xDoc.createElement("PHP_ServerPort");
				String ServerPort = "";
				if (this.phpHttpHost.contains(":")) {
					// For "host:8080" the split gives ["host", "8080"] and the port is "8080"; a
					// host without a colon leaves the port empty.
					String[] strSplit = this.phpHttpHost.split(":");
					ServerPort = strSplit[1];
				}
				customXDocXmlElement.appendChild(xDoc.createTextNode(ServerPort));
				pdfCtrlNode.appendChild(customXDocXmlElement);

			}
			if (!this.saveFilePage.equals("")) {
				customXDocXmlElement = xDoc.createElement("SaveFilePage");
				// resolveUrl throws for http or https addresses, so such a save page makes the
				// whole render fail with that exception.
				customXDocXmlElement.appendChild(xDoc.createTextNode(this.resolveUrl(this.saveFilePage)));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (!this.zoomSealServer.equals("")) {
				customXDocXmlElement = xDoc.createElement("ZoomSealServer");
				customXDocXmlElement.appendChild(xDoc.createTextNode(this.zoomSealServer));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (!this.jsFunction.equals("")) {
				customXDocXmlElement = xDoc.createElement("JsFunction_AfterDocumentOpened");
				customXDocXmlElement.appendChild(xDoc.createTextNode(this.jsFunction));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}

			if (!this.userName.equals("")) {
				// Credentials are written as plain text node values, unencoded.
				customXDocXmlElement = xDoc.createElement("HTTPBasic_UserName");
				customXDocXmlElement.appendChild(xDoc.createTextNode(this.userName));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
			if (!this.password.equals("")) {
				customXDocXmlElement = xDoc.createElement("HTTPBasic_Password");
				customXDocXmlElement.appendChild(xDoc.createTextNode(this.password));
				pdfCtrlNode.appendChild(customXDocXmlElement);
			}
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		XmlWriter writer = new XmlWriter(outputStream);
		writer.write(this.document);
		// ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
		String xmlString = outputStream.toString();

		String htmlCode = "";
		// The serialized XML goes through PoUtils.encodeParam before it is placed in the value
		// attribute; the second input marks the content type as "x-pdf".
		htmlCode += "<input type=\"hidden\" name=\"__VIEWSTATEPOCTRL\" id=\"__VIEWSTATEPOCTRL\" value=\"" + PoUtils.encodeParam(xmlString) + "\" />";
		htmlCode += "<input type=\"hidden\" name=\"__VIEWSTATEPOTYPE\" id=\"__VIEWSTATEPOTYPE\" value=\"" + PoUtils.encodeParam("x-pdf") + "\" />\n\n";
		htmlCode += "<div id=\"powebwps_div\" align=\"center\" style=\"background-color:white;width:100%; height:100%; padding:0px;margin:0px;border:1px solid #999\">\n";
		htmlCode += "<!--<poapi id='popdfctrl' type='application/x-popdf'></poapi>--><br /><p>PageOffice PDF Control</p><p>Server-Version="
				+ PoSysInfo.getServerVersion() + "</p>";
		htmlCode += "</div>\n";

		return htmlCode;

	}

	public void setBorderStyle(BorderStyleType borderStyle) {
		this.borderStyle = borderStyle;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void setTheme(ThemeType theme) {
		this.theme = theme;
	}

	public void setTitlebar(boolean titlebar) {
		this.titlebar = titlebar;
	}

	public void setTitlebarColor(Color titlebarColor) {
		this.titlebarColor = titlebarColor;
	}

	public void setTitlebarTextColor(Color titlebarTextColor) {
		this.titlebarTextColor = titlebarTextColor;
	}

	public void setCustomToolbar(boolean customToolbar) {
		this.customToolbar = customToolbar;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setAllowCopy(boolean allowCopy) {
		this.allowCopy = allowCopy;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}
	public void setServerPage(String serverPage) {
		;
	}

	public void setPHP_SCRIPT_NAME(String SCRIPT_NAME) {
		this.phpScriptName = SCRIPT_NAME;
	}

	public void setPHP_HTTP_HOST(String HTTP_HOST) {
		this.phpHttpHost = HTTP_HOST;
	}

	public void setSaveFilePage(String saveFilePage) {
		this.saveFilePage = saveFilePage;
	}

	public void setZoomSealServer(String zoomSealServer) {
		this.zoomSealServer = zoomSealServer;
	}

	public void setHTTPBasic_UserName(String userName) {

		this.userName = userName;
	}

	public void setHTTPBasic_Password(String password) {
		this.password = password;
	}

	public void setJsFunction_AfterDocumentOpened(String jsFunction) {
		this.jsFunction = jsFunction;
	}

	/**
	 * Packs the colour as red + 256 * green + 65536 * blue and ignores alpha; for example,
	 * Color(1, 2, 3) gives 1 + 512 + 196608 = 197121.
	 */
	private static int colorToInt(Color c) {
		return c.getRed() + 256 * c.getGreen() + 65536 * c.getBlue();
	}

	/**
	 * Buttons appear in call order under one CustomToolButtons element. The caption is
	 * Base64-encoded, the icon index is written in decimal, and String.valueOf turns a null
	 * jsFunction into the text "null".
	 */
	public void addCustomToolButton(String caption, String jsFunction, int iconIndex) {
		if (customToolButtons == null) {
			customToolButtons = document.createElement("CustomToolButtons");
			document.getDocumentElement().appendChild(customToolButtons);
		}
		Element button = document.createElement("ButtonItem");
		button.setAttribute("Caption", PoUtils.toBase64(caption));
		button.setAttribute("JsFunction", String.valueOf(jsFunction));
		button.setAttribute("IconIndex", String.valueOf(iconIndex));
		customToolButtons.appendChild(button);
	}


	
	private String resolveUrl(String url) throws Exception {
		if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
			throw new Exception(
					"PageOffice服务器端只支持“/”开头的相对于当前项目根的URL或者相对于当前服务器页面（action）的URL，不支持http开头的URL。请检查"
							+ url + "。");
		}

		if (url.startsWith("/")) return url;

		String parentDirectory = phpScriptName.substring(0, phpScriptName.lastIndexOf('/') + 1);
		return parentDirectory + url;
	}

	public void webOpen(String documentUrl) throws Exception {
		if (documentUrl == null || documentUrl.equals("")) {
			throw new Exception("documentURL 参数不能为空，必须传值。");
		}
		if(phpScriptName.equals("")) {
			throw new Exception("您必须调用 setPHP_SCRIPT_NAME 方法设置 PHP_SCRIPT_NAME 属性。PHP的获取方法是：$_SERVER['SCRIPT_NAME'] ");
		}
		if(phpHttpHost.equals("")) {
			throw new Exception("您必须调用 setPHP_HTTP_HOST 方法设置 PHP_HTTP_HOST 属性。PHP的获取方法是：$_SERVER['HTTP_HOST'] ");
		}			

		int physicalPathIndex = documentUrl.indexOf(":\\");
		if(physicalPathIndex < 0) {
			 physicalPathIndex = documentUrl.indexOf("file://");
		}
		
		boolean isRelativePath = true;
		if (physicalPathIndex >= 0) {
                isRelativePath = false;
                String physicalPath = documentUrl;
                if (documentUrl.indexOf("file://") >= 0)
                {
                    physicalPath = physicalPath.substring(7);
                }
                File file = new File(physicalPath);
                if (!file.exists())
                {
                    throw new Exception("服务器磁盘文件 \"" + physicalPath + "\" 不存在。");
                }

				// A disk file must exist and its lowercased extension from
				// PoUtils.getFileExtension must equal ".pdf"; otherwise an exception is thrown
				// before anything is appended.
				String suffix = PoUtils.getFileExtension(physicalPath).toLowerCase();
				if (!suffix.equals(".pdf"))
				{
					throw new Exception("当前待打开的服务器磁盘文档\"" + documentUrl + "\" 不是PDF文档。");
				}

            }

		// This return comes after validation, so a repeated call can still throw but never adds
		// another element.
		if (webOpened) {
            return;
		}
		
		Element openXmlElement = document.createElement("WebOpen");
		if (isRelativePath) {
			String fullPath = resolveUrl(documentUrl);
			openXmlElement.setAttribute("FileName", fullPath);
		} else {
            String physicalPath = documentUrl;
            if (documentUrl.indexOf("file://") >= 0)
            {
                physicalPath = physicalPath.substring(7);
            }
			// Takes whichever separator kind occurs last. For "C:\docs\report.pdf", "/" is absent
			// (-1) and the last "\" is at 7, so fileName is "report.pdf".
			int slashPos = physicalPath.lastIndexOf("/");
			int backslashPos = physicalPath.lastIndexOf("\\");
			int separatorPos = slashPos;
			if (separatorPos < backslashPos) {
				separatorPos = backslashPos;
			}

			String fileName = physicalPath.substring(separatorPos + 1);

			// The file is copied with PoUtils.copyToTempFile, and the returned value, the PDF
			// content type and the bare file name form the query that is encoded into the id.
			String id = PoUtils.encodeParam("file=" + PoUtils.copyToTempFile(physicalPath) 
			+ "&contenttype=application/pdf" 
			+ "&filename=" +fileName);
			// make the encoded id safe to pass as a URL query value
			id = id.replace("+", "-A");
			// Each replacement writes only "-" and a letter, so no later replacement rewrites the
			// output of an earlier one.
			id = id.replace("/", "-S");
			id = id.replace("=", "-X");

			openXmlElement.setAttribute("FileName",
						"/poserver.zz?pgop=opendiskdoc&id=" + id);
			
		}
		
		document.getDocumentElement().appendChild(openXmlElement);

		webOpened = true;
	}

}
