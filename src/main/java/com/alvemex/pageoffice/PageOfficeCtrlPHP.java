/*
 * Produces the HTML fragment that a PHP page embeds to host a document-editing client control,
 * along with the control's XML configuration. Setters only store options in fields. webOpen,
 * webCreateNew, wordCompare and addCustomToolButton append elements directly to one persistent DOM
 * tree. getHtml deep-copies that tree, adds an element for each option that differs from its
 * default, serializes it and wraps it, with writer markup and a view type, in hidden inputs.
 * setPHP_SCRIPT_NAME and setPHP_HTTP_HOST must be called before any open method, and only the
 * first successful open call adds an element.
 */
package com.alvemex.pageoffice;

import java.nio.charset.StandardCharsets;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 PageOffice客户端控件的类（PHP页面使用），用于生成要插入网页中的PageOffice客户端控件相关的HTML代码。
*/
public class PageOfficeCtrlPHP 
{
	/**
	 * Persistent tree rooted at PageOfficeCtrl. Only the open methods and addCustomToolButton
	 * write into it; buildHtml works on a deep copy, so their elements appear in every later
	 * getHtml result while option elements are rebuilt each time.
	 */
	private Document xmlDocument;
	/**
	 * Created on the first addCustomToolButton call and reused after that, so all buttons share
	 * one CustomToolButtons element, in call order.
	 */
	private Element customToolButtons;
	/**
	 * The option fields from here on hold values until getHtml; applySettings emits an element for
	 * one only when it differs from its default, so defaults never reach the XML.
	 */
	private String caption;
	private String serverPage;
	private BorderStyleType borderStyle = BorderStyleType.BorderFlat;
	private Color borderColor = null;
	private ThemeType theme = ThemeType.Office2007;
	private boolean titlebar = true;
	private Color titlebarColor = null;
	private Color titlebarTextColor = null;
	private boolean menubar = false;
	private boolean customToolbar = true;
	private boolean officeToolbars = true;
	private boolean allowCopy = true;
	private boolean disableCopyOnly = false;
	private String fileTitle;
	private String saveFilePage;
	private String saveDataPage;
	private int saveFileMaxSize;
	private boolean compressDocument;
	private String httpBasicUserName;
	private String httpBasicPassword;
	private int timeSlice;
	private String jsFunctionAfterDocumentOpened;
	private String jsFunctionAfterDocumentClosed;
	private String jsFunctionAfterDocumentSaved;
	private String jsFunctionBeforeDocumentClosed;
	private String jsFunctionBeforeDocumentSaved;
	private String jsFunctionOnWordDataRegionClick;
	private String jsFunctionOnExcelCellClick;
	private String jsFunctionOnWordSelectionChange;
	private String customRibbon;
	private String protectPassword;
    private OfficeVendorType officeVendor;
	/**
	 * Set by the first webOpen, webCreateNew or wordCompare that reaches the append step; after
	 * that each of them returns without adding a second element.
	 */
	private boolean webOpened;
	/**
	 * Markup produced by setWriter. buildHtml inserts it unencoded between the two hidden inputs,
	 * and a later setWriter call replaces it.
	 */
	private String viewStateData;
	private String zoomSealServer;
	private boolean enableUserProtection;
	private RibbonToolbar ribbonToolbar;
	private String userAgent;
	/**
	 * Chosen by the open methods from the document family and emitted, encoded, as the second
	 * hidden input.
	 */
	private String viewType;
	/**
	 * Script path of the calling page. The open methods throw while it is empty, setWriter passes
	 * its current value to the writer, and resolveUrl uses its directory as the base for relative
	 * URLs.
	 */
	private String phpScriptName;
	/**
	 * Host value of the calling page; applySettings takes the text after the colon as the server
	 * port.
	 */
	private String phpHttpHost;
	public void setUserAgent(String userAgent)
	{
		this.userAgent=userAgent;
	}

    /** 
     获取要插入客户页面中的PageOffice客户端控件相关的HTML代码。 
     
     @param contextPath 未使用
     @return HTML代码 
     @deprecated 已过期。
    */
	@Deprecated
	public String getDocumentView(String contextPath)
	{
        return buildHtml();
	}
    
    /** 
     获取要插入客户页面中的PageOffice客户端控件相关的HTML代码。 
     
     @return HTML代码 
     @deprecated 已过期。
    */ 

    @Deprecated
	public String getDocumentView()
	{
		return buildHtml();
	}

	/**
	获取要插入客户页面中的PageOffice客户端控件相关的HTML代码。
	*/
	public String getHtml()
	{
		return buildHtml();
	}

	/**
	 * Every public getter delegates here, so all of them return the same markup for the same
	 * state. The fragment is built in a fixed order: a hidden input with the encoded control XML,
	 * the raw writer markup, a hidden input with the encoded viewType, and a placeholder div.
	 */
	private String buildHtml() 
	{
		// the settings go into a copy, so that each call emits them once
		Document doc = (Document) xmlDocument.cloneNode(true);
		// Option elements are appended after any WebOpen, WordCompare or CustomToolButtons
		// children already copied from the persistent tree.
		applySettings(doc);
		
		ByteArrayOutputStream byteos = new ByteArrayOutputStream();
		// XmlWriter writes the cloned tree into the byte buffer, which is then decoded as UTF-8
		// text.
		XmlWriter xmlWriter = new XmlWriter(byteos);
		xmlWriter.write(doc);
		String outString = byteos.toString(StandardCharsets.UTF_8);
		
		// The serialized XML goes through PoUtils.encodeParam before it is concatenated into the
		// value attribute.
		String tempStr = "<input type=\"hidden\" name=\"__VIEWSTATEPOCTRL\" id=\"__VIEWSTATEPOCTRL\" value=\"" + PoUtils.encodeParam(outString) + "";
		// Writer markup is appended as is, with no encoding step. It stays empty when setWriter
		// was never called.
		tempStr += viewStateData;
		tempStr += "<input type=\"hidden\" name=\"__VIEWSTATEPOTYPE\" id=\"__VIEWSTATEPOTYPE\" value=\"" + PoUtils.encodeParam(viewType) + "";
		tempStr += "<div id=\"powebwps_div\" align=\"center\" style=\"background-color:white;width:100%; height:100%; padding:0px;margin:0px;border:1px solid #999;box-sizing:border-box;\">\n";
		// The poapi element sits inside an HTML comment, so the browser renders only the
		// placeholder text and the version reported by PoSysInfo.
		tempStr += "<!--<poapi id='pageOfficectrl' type='application/x-pageoffice'></poapi>--><br /><p>PageOffice Control</p><p>Server-Version="+PoSysInfo.getServerVersion()+"</p></div>\n";
		return tempStr;
	}

	
/**
 * Every String option starts as an empty string, so the equals checks in applySettings work on the
 * defaults. A setter that stores null makes getHtml throw NullPointerException at that check.
 * serverPage is fixed here, and no setter changes it.
 */
public PageOfficeCtrlPHP()
{
    caption = "";
    fileTitle = "";
    this.serverPage = "poserver.zz";
    this.saveFilePage = "";
    this.saveDataPage = "";
    this.saveFileMaxSize = 0;
    this.compressDocument = false;
    this.httpBasicUserName = "";
    this.httpBasicPassword = "";
    this.timeSlice = 0;
    this.jsFunctionAfterDocumentOpened = "";
    this.jsFunctionAfterDocumentClosed = "";
    this.jsFunctionAfterDocumentSaved = "";
    this.jsFunctionBeforeDocumentClosed = "";
    this.jsFunctionBeforeDocumentSaved = "";
    this.jsFunctionOnWordDataRegionClick = "";
    this.jsFunctionOnExcelCellClick = "";
    this.jsFunctionOnWordSelectionChange = "";
    this.customToolButtons = null;
    this.officeVendor = OfficeVendorType.AutoSelect;
    this.customRibbon = "";
    this.protectPassword = "";
    this.zoomSealServer = "";
    this.enableUserProtection = false;
    this.ribbonToolbar = null;
    this.userAgent = "";
    this.viewType = "";
    this.webOpened = false;
    this.viewStateData = "";
    this.phpScriptName = "";
    this.phpHttpHost = "";
    ByteArrayInputStream bais;
    try
    {
        // Parses a minimal document with an empty PageOfficeCtrl root, which later receives the
        // open and button elements. The literal is plain ASCII, so the default charset used by
        // getBytes does not alter it.
        bais = new  ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PageOfficeCtrl></PageOfficeCtrl>".getBytes());
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Makes the parser reject any DOCTYPE declaration; the fixed input has none, so parsing is
        // unaffected.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        xmlDocument = dBuilder.parse(bais);
    }
    catch (Exception ex)
    {
        return;
    }
}

	
	/**
	设置打开文档窗口的边框风格
	*/	
	public void setBorderStyle(BorderStyleType borderStyle)
	{
		// BorderFlat, the default, produces no element; any other value is sent as its enum
		// ordinal.
		this.borderStyle = borderStyle;
	}
	
	/**
	设置边框颜色
	*/
	public void setBorderColor(Color borderColor)
	{
		// null, the default, sends nothing; a color is converted by toRgb before it is sent.
		this.borderColor = borderColor;
	}
	
	/**
	设置界面主题
	*/
    public void setTheme(ThemeType theme)
    {
    	this.theme = theme;
    }
    
    /**
    是否显示标题栏
    */
    public void setTitlebar(boolean titlebar) 
    {
        // Only false is sent, as a Titlebar element with text 0.
        this.titlebar = titlebar;
    }

    /**
    设置标题栏的颜色
    */
    public void setTitlebarColor(Color titlebarColor) 
    {
    	this.titlebarColor = titlebarColor;
    }
    
    /**
    设置标题栏文字颜色
    */
    public void setTitlebarTextColor(Color titlebarTextColor) 
    {
    	this.titlebarTextColor = titlebarTextColor;
    }
    
    /**
    是否显示自定义工具栏
    */
   	public void setCustomToolbar(boolean customToolbar) 
	{
	    // Only false is sent, as CustomToolbar 0.
	    this.customToolbar = customToolbar;
	}
	
	/**
	设置是否显示Office的默认工具栏
	*/
	public void setOfficeToolbars(boolean officeToolbars) 
	{
	    this.officeToolbars = officeToolbars;
	}
	
    /**
    标题栏的标题
    */
    public void setCaption(String caption) 
    {
        this.caption = caption;
    }
    
    /**
    是否允许复制
    */
	public void setAllowCopy(boolean allowCopy) 
	{
	    this.allowCopy = allowCopy;
	}
	
	/**
	是否只禁用复制
	*/
	public void setDisableCopyOnly(boolean disableCopyOnly) 
	{
	    // Sent as DisableCopyOnly 1 when true; applySettings handles it separately from allowCopy,
	    // so both elements can appear together.
	    this.disableCopyOnly = disableCopyOnly;
	}
	
    /**
    打开文档显示的标题。
    */
	public void setFileTitle(String fileTitle) 
	{
	    this.fileTitle = fileTitle;
	}
	
    /**
    服务器端Page的地址。此方法不生效，始终使用 poserver.zz。
    */
	public void setServerPage(String serverPage) 
	{
	}
	/**
	 * Must precede webOpen, webCreateNew, wordCompare and setWriter. setWriter reads the value at
	 * the moment it is called, while resolveUrl reads it again each time getHtml runs.
	 */
	public void setPHP_SCRIPT_NAME(String script_name) 
	{
	    this.phpScriptName = script_name;
	}
	/**
	 * Also required before the open methods. Of this value, only the port after a colon is used,
	 * in applySettings.
	 */
	public void setPHP_HTTP_HOST(String http_host) 
	{
	    this.phpHttpHost = http_host;
	}
	public void setSaveFilePage(String saveFilePage) 
	{
	    // A relative value is resolved against the script directory only when getHtml runs. An
	    // http or https value makes getHtml throw, not this setter.
	    this.saveFilePage = saveFilePage;
	}
	
	public void setSaveDataPage(String saveDataPage) 
	{
		 this.saveDataPage = saveDataPage;
	}
	
	public void setSaveFileMaxSize(int saveFileMaxSize) 
	{
		 // Zero or negative values produce no SaveFileMaxSize element.
		 this.saveFileMaxSize = saveFileMaxSize;
	}
	
	public void setCompressDocument(boolean compressDocument) 
	{
		 this.compressDocument = compressDocument;
	}
	
	public void setHTTPBasic_UserName(String httpBasicUserName) 
	{
		 // Written as plain text in the control XML whenever it is non-empty; the password setter
		 // below works the same way.
		 this.httpBasicUserName = httpBasicUserName;
	}
	
	public void setHTTPBasic_Password(String httpBasicPassword) 
	{
		 this.httpBasicPassword = httpBasicPassword;
	}
	
    /** 
     设置时间片（毫秒），大于0时才生效。
     */
	public void setTimeSlice(int timeSlice) 
	{
	    this.timeSlice = timeSlice;
	}
	
	/** 
	 编辑器载入完文档后，执行的JS函数名称
	*/
    public void setJsFunction_AfterDocumentOpened(String jsFunctionAfterDocumentOpened) {
        this.jsFunctionAfterDocumentOpened = jsFunctionAfterDocumentOpened;
    }

    /** 
     文档关闭后，执行的JS函数名称。
     */
    public void setJsFunction_AfterDocumentClosed(String jsFunctionAfterDocumentClosed) {
        this.jsFunctionAfterDocumentClosed = jsFunctionAfterDocumentClosed;
    }

    /** 
     文档保存后，执行的JS函数名称。
     */
    public void setJsFunction_AfterDocumentSaved(String jsFunctionAfterDocumentSaved) {
        this.jsFunctionAfterDocumentSaved = jsFunctionAfterDocumentSaved;
    }

    /** 
     当文档开始关闭时，执行的JS函数名称。
     */
    public void setJsFunction_BeforeDocumentClosed(String jsFunctionBeforeDocumentClosed) {
        this.jsFunctionBeforeDocumentClosed = jsFunctionBeforeDocumentClosed;
    }

    /** 
     当文档开始保存时，执行的JS函数名称。
     */
    public void setJsFunction_BeforeDocumentSaved(String jsFunctionBeforeDocumentSaved) {
        this.jsFunctionBeforeDocumentSaved = jsFunctionBeforeDocumentSaved;
    }

    /** 
     设置当点击Word文档中的数据域时触发的JS函数。
     */
    public void setJsFunction_OnWordDataRegionClick(String jsFunctionOnWordDataRegionClick) {
        this.jsFunctionOnWordDataRegionClick = jsFunctionOnWordDataRegionClick;
    }

    /** 
     设置当文档中的选区发生变化时触发的JS函数
     */
    public void setJsFunction_OnWordSelectionChange(String jsFunctionOnWordSelectionChange) {
        this.jsFunctionOnWordSelectionChange = jsFunctionOnWordSelectionChange;
    }

    /** 
     设置当用户单击Excel文档中的单元格时，调用的JS函数。
     */
    public void setJsFunction_OnExcelCellClick(String jsFunctionOnExcelCellClick) {
        this.jsFunctionOnExcelCellClick = jsFunctionOnExcelCellClick;
    }

    /** 
     设置文档保护的密码
     */
    public void setProtectPassword(String protectPassword) {
        // Written as plain text in the control XML when non-empty.
        this.protectPassword = protectPassword;
    }

    /** 
     设置编辑控件的渲染方式
    */
    public void setOfficeVendor(OfficeVendorType officeVendor) {
        // AutoSelect, the default, is not sent; any other vendor goes out as its enum ordinal.
        this.officeVendor = officeVendor;
    }
	
	/**
	 设置印章服务器地址
	*/
	public void setZoomSealServer(String zoomSealServer) 
	{
	    this.zoomSealServer = zoomSealServer;
	}

	/**
	 开启精细化用户保护。
	*/
	public void setEnableUserProtection(boolean enableUserProtection) 
	{
	    this.enableUserProtection = enableUserProtection;
	}
	
	/**
	 * Packs the channels with red in the low byte and blue in the high byte, and drops alpha.
	 * Example: Color(0x12,0x34,0x56) gives 18 + 52*256 + 86*65536 = 5649426, and pure blue gives
	 * 16711680.
	 */
	private static int toRgb(java.awt.Color color)
	{
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		return red + (green << 8) + (blue << 16);
	}
	
	// 应用设置
	private void applySettings(Document xmlDoc)
	{
		// Options are written in this fixed order, whatever order the setters were called in.
		// Numbers are written as decimal text and flags as 0 or 1.
		Element root = xmlDoc.getDocumentElement();
		Element ele;
		
		if(borderStyle != BorderStyleType.BorderFlat){
			// Sending the ordinal means reordering the BorderStyleType constants changes the
			// number the client receives.
			int borderStyleOrdinal = borderStyle.ordinal();
			ele = xmlDoc.createElement("BorderStyle");
			ele.appendChild(xmlDoc.createTextNode(String.valueOf(borderStyleOrdinal)));
			root.appendChild(ele);
		}
		
		if (borderColor != null) 
		{
			int intColor = toRgb(borderColor);
			ele = xmlDoc.createElement("BorderColor");
			ele.appendChild(xmlDoc.createTextNode(String.valueOf(intColor)));
			root.appendChild(ele);
		}
		
		// A Theme element is added only for a theme other than Office2007.
		if (theme != ThemeType.Office2007) {
			String theme_str = "";
			switch (theme) {
			case CustomStyle:
				theme_str = "";
				break;
			case Office2007:
				theme_str = "";
				break;
			case Office2010:
				theme_str = "";
				break;
			default:
				break;
			}
			ele = xmlDoc.createElement("Theme");
			ele.appendChild(xmlDoc.createTextNode(theme_str));
			root.appendChild(ele);
		}

		if (!titlebar) {
			ele = xmlDoc.createElement("Titlebar");
			ele.appendChild(xmlDoc.createTextNode("0"));
			root.appendChild(ele);
		}

		if (titlebarColor != null) 
		{
			int colorValue = toRgb(titlebarColor);
			ele = xmlDoc.createElement("TitlebarColor");
			ele.appendChild(xmlDoc.createTextNode(String.valueOf(colorValue)));
			root.appendChild(ele);
		}

		if (titlebarTextColor != null) 
		{
			int colorValue = toRgb(titlebarTextColor);
			ele = xmlDoc.createElement("TitlebarTextColor");
			ele.appendChild(xmlDoc.createTextNode(String.valueOf(colorValue)));
			root.appendChild(ele);
		}

		// menubar has no setter and stays false, so the else branch runs and Menubar 0 is written
		// on every call.
		if (menubar) {
		    ele = xmlDoc.createElement("Menubar");
        } else {
		    ele = xmlDoc.createElement("Menubar"); 
		    ele.appendChild(xmlDoc.createTextNode("0"));
		    root.appendChild(ele);
        }

		if (!customToolbar) {
			ele = xmlDoc.createElement("CustomToolbar");
			ele.appendChild(xmlDoc.createTextNode("0"));
			root.appendChild(ele);
		}

		if (!officeToolbars) {
			ele = xmlDoc.createElement("OfficeToolbars");
			ele.appendChild(xmlDoc.createTextNode("0"));
			root.appendChild(ele);
		}

		if (!allowCopy) {
			ele = xmlDoc.createElement("AllowCopy");
			ele.appendChild(xmlDoc.createTextNode("0"));
			root.appendChild(ele);
		}

		if (disableCopyOnly) {
			ele = xmlDoc.createElement("DisableCopyOnly");
			ele.appendChild(xmlDoc.createTextNode("1"));
			root.appendChild(ele);
		}

		// Caption, FileTitle and CustomRibbon are passed through PoUtils.toBase64, while most
		// other text options are written raw.
		if (!caption.equals("")) {
			ele = xmlDoc.createElement("Caption");
			ele.appendChild(xmlDoc.createTextNode(PoUtils.toBase64(caption)));
			root.appendChild(ele);
		}

		if (!fileTitle.equals("")) {
			ele = xmlDoc.createElement("FileTitle");
			ele.appendChild(xmlDoc.createTextNode(PoUtils.toBase64(fileTitle)));
			root.appendChild(ele);
		}

		// setServerPage ignores its argument, so serverPage keeps its constructor value and this
		// branch runs on every call, adding ServerPage, ServerPagePHP and PHP_ServerPort.
		if (!serverPage.equals("")) {
			ele = xmlDoc.createElement("ServerPage");
			ele.appendChild(xmlDoc.createTextNode(serverPage));
			root.appendChild(ele);
			ele = xmlDoc.createElement("ServerPagePHP");
			ele.appendChild(xmlDoc.createTextNode("1"));
			root.appendChild(ele);
			ele = xmlDoc.createElement("PHP_ServerPort");
			// The port is the second piece after splitting on colons. For example, host:8080
			// yields 8080, and a host without a colon yields an empty PHP_ServerPort element.
			String httpport="";
			if(this.phpHttpHost.contains(":"))
			{
				String[] httpSplits=this.phpHttpHost.split(":");
				httpport=httpSplits[1]; 
			}
			ele.appendChild(xmlDoc.createTextNode(httpport));
			root.appendChild(ele);
		}

		if (!saveFilePage.equals("")) {
			ele = xmlDoc.createElement("SaveFilePage");
			// resolveUrl can throw here, so a bad save URL surfaces only when getHtml is called.
			ele.appendChild(xmlDoc.createTextNode(resolveUrl(saveFilePage)));
			root.appendChild(ele);
		}

		if (!saveDataPage.equals("")) {
			ele = xmlDoc.createElement("SaveDataPage");
			ele.appendChild(xmlDoc.createTextNode(resolveUrl(saveDataPage)));
			root.appendChild(ele);
		}

		if (saveFileMaxSize > 0) {
			ele = xmlDoc.createElement("SaveFileMaxSize");
			ele.appendChild(xmlDoc.createTextNode(String.valueOf(saveFileMaxSize)));
			root.appendChild(ele);
		}

		if (compressDocument) {
			ele = xmlDoc.createElement("CompressDocument");
			ele.appendChild(xmlDoc.createTextNode("1"));
			root.appendChild(ele);
		}

		if (!httpBasicUserName.equals("")) {
			ele = xmlDoc.createElement("HTTPBasic_UserName");
			ele.appendChild(xmlDoc.createTextNode(httpBasicUserName));
			root.appendChild(ele);
		}

		if (!httpBasicPassword.equals("")) {
			ele = xmlDoc.createElement("HTTPBasic_Password");
			ele.appendChild(xmlDoc.createTextNode(httpBasicPassword));
			root.appendChild(ele);
		}

		if (timeSlice > 0) {
			ele = xmlDoc.createElement("TimeSlice");
			ele.appendChild(xmlDoc.createTextNode(String.valueOf(timeSlice)));
			root.appendChild(ele);
		}

		// Each callback name is copied verbatim into its own element when non-empty.
		if (!jsFunctionAfterDocumentOpened.equals("")) {
			ele = xmlDoc.createElement("JsFunction_AfterDocumentOpened");
			ele.appendChild(xmlDoc.createTextNode(jsFunctionAfterDocumentOpened));
			root.appendChild(ele);
		}

		if (!jsFunctionAfterDocumentClosed.equals("")) {
			ele = xmlDoc.createElement("JsFunction_AfterDocumentClosed");
			ele.appendChild(xmlDoc.createTextNode(jsFunctionAfterDocumentClosed));
			root.appendChild(ele);
		}

		if (!jsFunctionAfterDocumentSaved.equals("")) {
			ele = xmlDoc.createElement("JsFunction_AfterDocumentSaved");
			ele.appendChild(xmlDoc.createTextNode(jsFunctionAfterDocumentSaved));
			root.appendChild(ele);
		}

		if (!jsFunctionBeforeDocumentClosed.equals("")) {
			ele = xmlDoc.createElement("JsFunction_BeforeDocumentClosed");
			ele.appendChild(xmlDoc.createTextNode(jsFunctionBeforeDocumentClosed));
			root.appendChild(ele);
		}

		if (!jsFunctionBeforeDocumentSaved.equals("")) {
			ele = xmlDoc.createElement("JsFunction_BeforeDocumentSaved");
			ele.appendChild(xmlDoc.createTextNode(jsFunctionBeforeDocumentSaved));
			root.appendChild(ele);
		}

		if (!jsFunctionOnWordDataRegionClick.equals("")) {
			ele = xmlDoc.createElement("JsFunction_OnWordDataRegionClick");
			ele.appendChild(xmlDoc.createTextNode(jsFunctionOnWordDataRegionClick));
			root.appendChild(ele);
		}

		if (!jsFunctionOnWordSelectionChange.equals("")) {
			ele = xmlDoc.createElement("JsFunction_OnWordSelectionChange");
			ele.appendChild(xmlDoc.createTextNode(jsFunctionOnWordSelectionChange));
			root.appendChild(ele);
		}

		if (!jsFunctionOnExcelCellClick.equals("")) {
			ele = xmlDoc.createElement("JsFunction_OnExcelCellClick");
			ele.appendChild(xmlDoc.createTextNode(jsFunctionOnExcelCellClick));
			root.appendChild(ele);
		}

		if (!customRibbon.equals("")) {
			ele = xmlDoc.createElement("CustomRibbon");
			ele.appendChild(xmlDoc.createTextNode(PoUtils.toBase64(customRibbon)));
			root.appendChild(ele);
		}

		if (!protectPassword.equals("")) {
			ele = xmlDoc.createElement("ProtectPassword");
			ele.appendChild(xmlDoc.createTextNode(protectPassword));
			root.appendChild(ele);
		}

		if (officeVendor != OfficeVendorType.AutoSelect) {
			ele = xmlDoc.createElement("OfficeVendor");
			// As with the border style, reordering the OfficeVendorType constants changes this
			// number.
			ele.appendChild(xmlDoc.createTextNode(String.valueOf(officeVendor.ordinal())));
			root.appendChild(ele);
		}

		if (!zoomSealServer.equals("")) {
			ele = xmlDoc.createElement("ZoomSealServer");
			ele.appendChild(xmlDoc.createTextNode(zoomSealServer));
			root.appendChild(ele);
		}
		
		if (enableUserProtection) {
			ele = xmlDoc.createElement("EnableUserProtection");
			ele.appendChild(xmlDoc.createTextNode("1"));
			root.appendChild(ele);
		}
	}

    /** 
     添加自定义工具栏按钮。
     @param caption 自定义按钮的标题
     @param jsFunction 点击按钮时执行的JS函数
     @param iconIndex 按钮图标的索引
    */    

    public void addCustomToolButton(String caption, String jsFunction, int iconIndex) 
	{
	    // The container is created lazily and attached once, so repeated calls add buttons to the
	    // same element.
	    if (customToolButtons == null) {
            customToolButtons = xmlDocument.createElement("CustomToolButtons");
            xmlDocument.getDocumentElement().appendChild(customToolButtons);
        }
	    Element itemEle = xmlDocument.createElement("ButtonItem");
	    // The caption is encoded with PoUtils.toBase64. String.valueOf turns a null jsFunction
	    // into the text null, and the icon index is written in decimal.
	    itemEle.setAttribute("Caption", PoUtils.toBase64(caption));
	    itemEle.setAttribute("JsFunction", String.valueOf(jsFunction));
	    itemEle.setAttribute("IconIndex", String.valueOf(iconIndex));
	    // Buttons live in the persistent tree, so they appear in every getHtml result, and no
	    // method in this class removes them.
	    customToolButtons.appendChild(itemEle);
	}
	
    /** 
     *  设置要发送到浏览器的编辑对象。
     * @param writerObject 写入器对象。例如：Workbook,WordDocument,WorkbookWriter,WordDocumentWriter。
    */
	@SneakyThrows
	public void setWriter(Object writerObject)
	{
	    // The writer type is matched on the exact class name, so a subclass of an accepted type
	    // falls into the else branch. A null argument throws NullPointerException here.
	    // @SneakyThrows lets the checked Exception escape without a throws clause.
	    String classFullName = writerObject.getClass().getName();
	    if (classFullName.equals("com.alvemex.pageoffice.excelwriter.Workbook"))
	    {
	        com.alvemex.pageoffice.excelwriter.Workbook writer = (com.alvemex.pageoffice.excelwriter.Workbook)writerObject;
	        // phpScriptName is read now, so setPHP_SCRIPT_NAME must be called before setWriter to
	        // take effect in the generated markup.
	        this.viewStateData = writer.toString("", this.phpScriptName);
	    }
	    else if (classFullName.equals("com.alvemex.pageoffice.wordwriter.WordDocument"))
	    {
	    	com.alvemex.pageoffice.wordwriter.WordDocument writer = (com.alvemex.pageoffice.wordwriter.WordDocument)writerObject;
	        this.viewStateData = writer.toString("", this.phpScriptName);
	    }
	    else if (classFullName.equals("com.alvemex.pageoffice.excel.WorkbookWriter"))
	    {
	    	com.alvemex.pageoffice.excel.WorkbookWriter writer = (com.alvemex.pageoffice.excel.WorkbookWriter)writerObject;
	        this.viewStateData = writer.toString("", this.phpScriptName);
	    }
	    else if (classFullName.equals("com.alvemex.pageoffice.word.WordDocumentWriter"))
	    {
	    	com.alvemex.pageoffice.word.WordDocumentWriter writer = (com.alvemex.pageoffice.word.WordDocumentWriter)writerObject;
	        this.viewStateData = writer.toString("", this.phpScriptName);
	    }
	    else
	    {
	        // Any other type throws, with its class name in the message, and viewStateData is left
	        // unchanged.
	        Exception exception = new Exception("" + writerObject.getClass().getName() + "");
	        throw exception;
	    }
	}
	
	@SneakyThrows
	private String resolveUrl(String s)
	{
		String lowercase=s.toLowerCase();
		if(lowercase.startsWith("http://") || lowercase.startsWith("https://")){
			Exception exception = new Exception("PageOffice服务器端只支持“/”开头的相对于当前项目根的URL或者相对于当前服务器页面（action）的URL，不支持http开头的URL。请检查" + s + "");
			throw exception;
		}
		String retval="";
		if (s.startsWith("/"))
		{
			retval = s;
		}
		else
		{
			//获取相对路径
			int last=this.phpScriptName.lastIndexOf('/');
			// Example: with phpScriptName /app/edit.php, last is 4, the prefix is /app/, and
			// save.php becomes /app/save.php. If phpScriptName has no slash, last is -1 and s is
			// returned unchanged.
			String ppath=this.phpScriptName.substring(0,last+1);
			retval=ppath+s;
		}
		return retval;
	}

    /** 
     使用PageOffice客户端控件打开指定的文档。
    */ 
	@SneakyThrows
	public void webOpen( String documentUrl,  OpenModeType openMode,  String userName)
	{
		// Validation happens first: an empty URL and missing PHP script name or host each throw
		// before anything else is touched.
		if (documentUrl == null || documentUrl.equals(""))
	    {
	        Exception exception = new Exception("documentURL 参数不能为空，必须传值。");
	        throw exception;
	    }
	    if (this.phpScriptName.equals(""))
	    {
	        Exception exception = new Exception("您必须调用 setPHP_SCRIPT_NAME 方法设置 PHP_SCRIPT_NAME 属性。PHP的获取方法是：$_SERVER['SCRIPT_NAME'] ");
	        throw exception;
	    }
	    if (this.phpHttpHost.equals(""))
	    {
	        Exception exception = new Exception("您必须调用 setPHP_HTTP_HOST 方法设置 PHP_HTTP_HOST 属性。PHP的获取方法是：$_SERVER['HTTP_HOST'] ");
	        throw exception;
	    }
	    //设置filePath属性
	    boolean filePath_flag = true;
	    Exception exp = null;
	    int pos = documentUrl.indexOf(":\\");
	    if (pos < 0)
	    {
	        pos = documentUrl.indexOf("file://");
	    }
	    if (pos >= 0)
	    {
	        filePath_flag = false;
	        String filePath = documentUrl;
	        int pos1 = documentUrl.indexOf("file://");
	        if (pos1 >= 0)
	        {
	            filePath = filePath.substring(7);
	        }
	        File temp = new File(filePath);
	        // A disk path that does not exist throws, and nothing is recorded.
	        if (temp.exists() == false)
	        {
	        	Exception exception = new Exception("服务器磁盘文件 \"" + filePath + "");
	        	throw exception;  
	        }
	        String extension = PoUtils.getFileExtension(filePath);
	        String docType = extension.toLowerCase();
	        // A disk file must carry one of the listed extensions, compared in lower case;
	        // anything else throws.
	        if (docType.equals(".doc") || docType.equals("") || docType.equals(".docm")
	            || docType.equals(".dot") || docType.equals(".dotx") || docType.equals(".dotm")
	            || docType.equals("") || docType.equals("") || docType.equals("") || docType.equals("")
	            || docType.equals("") || docType.equals("") || docType.equals("") || docType.equals("")
	            || docType.equals(".xml") || docType.equals("") || docType.equals("")
	        )
	        {
	            //扩展名受支持。
	        }
	        else
	        {
	            exp = new Exception("当前待打开的服务器磁盘文档\"" + filePath + "\" 的文件扩展名尚不支持。");
	            throw exp;
	        }
	    }
	    //判断OpenModeType是否与文档类型一致
	    if (documentUrl.toLowerCase().endsWith(".doc") || documentUrl.toLowerCase().endsWith("")
	    || documentUrl.toLowerCase().endsWith(".docm") || documentUrl.toLowerCase().endsWith(".dot") 
	    || documentUrl.toLowerCase().endsWith(".dotx") || documentUrl.toLowerCase().endsWith(".dotm") 
	    || documentUrl.toLowerCase().endsWith("") || documentUrl.toLowerCase().endsWith(""))
	    {
	        // Each branch pairs a group of URL suffixes with the open modes allowed for them. A
	        // mode from the wrong family throws, and a URL matching no group skips this check.
	        if (openMode == OpenModeType.docAdmin || openMode == OpenModeType.docRevisionOnly 
	            || openMode == OpenModeType.docCommentOnly || openMode == OpenModeType.docNormalEdit 
	            || openMode == OpenModeType.docReadOnly || openMode == OpenModeType.docSubmitForm 
	            || openMode == OpenModeType.docHandwritingOnly
	        )
	            ;
	        else
	        {
	            Exception exception = new Exception("" + documentUrl + "\" 的文档类型完全一致。");
	            throw exception;
	        }
	    }
	    else if (documentUrl.toLowerCase().endsWith("") || documentUrl.toLowerCase().endsWith("")
	    || documentUrl.toLowerCase().endsWith("") || documentUrl.toLowerCase().endsWith(""))
	    {
	        if (openMode == OpenModeType.xlsNormalEdit || openMode == OpenModeType.xlsReadOnly 
	        || openMode == OpenModeType.xlsSubmitForm
	        )
	            ;
	        else
	        {
	            Exception exception = new Exception("" + documentUrl + "\" 的文档类型完全一致。");
	            throw exception;
	        }
	    }
	    else if (documentUrl.toLowerCase().endsWith("") || documentUrl.toLowerCase().endsWith(""))
	    {
	        if (openMode == OpenModeType.pptNormalEdit || openMode == OpenModeType.pptReadOnly)
	            ;
	        else
	        {
	            Exception exception = new Exception("" + documentUrl + "\" 的文档类型完全一致。");
	            throw exception;
	        }
	    }
	    else if (documentUrl.toLowerCase().endsWith(""))
	    {
	        if (openMode == OpenModeType.vsdNormalEdit)
	            ;
	        else
	        {
	            Exception exception = new Exception("" + documentUrl + "\" 的文档类型完全一致。");
	            throw exception;
	        }
	    }
	    else if (documentUrl.toLowerCase().endsWith(""))
	    {
	        if (openMode == OpenModeType.mppNormalEdit)
	            ;
	        else
	        {
	            Exception exception = new Exception("" + documentUrl + "\" 的文档类型完全一致。");
	            throw exception;
	        }
	    }
	    // viewType is updated even when webOpened is already true, because the guard comes after
	    // this switch; unlisted modes leave it as it was.
	    switch (openMode)
	    {
	        case docAdmin:
	        case docNormalEdit:
	        case docReadOnly:
	        case docSubmitForm:
	        case docRevisionOnly:
	        case docCommentOnly:
	        case docHandwritingOnly:
	            viewType = "";
	            break;
	        case xlsNormalEdit:
	        case xlsReadOnly:
	        case xlsSubmitForm:
	            viewType = "";
	            break;
	        case pptNormalEdit:
	        case pptReadOnly:
	            viewType = "";
	            break;
	        default:
	            break;
	    }
	    // Only the first successful open call adds an element, and later calls return silently
	    // after validation.
	    if (webOpened)
	        return;
	    Element ele = xmlDocument.createElement("WebOpen");
	    if (filePath_flag)
	    {
	        // A web path is resolved now against the current phpScriptName.
	        ele.setAttribute("FileName", this.resolveUrl(documentUrl));
	    }
	    else
	    {
	        String filePath = documentUrl;
	        int pos1 = documentUrl.indexOf("file://");
	        if (pos1 >= 0)
	        {
	            filePath = filePath.substring(7);
	        }
	        // Takes the text after whichever separator occurs last, / or backslash. Example:
	        // C:\docs\a.doc gives a.doc.
	        int separatorPos = filePath.lastIndexOf("/");
	        int backslashPos = filePath.lastIndexOf("\\");
	        if (separatorPos < backslashPos)
	        {
	            separatorPos = backslashPos;
	        }
	        String fileName = filePath.substring(separatorPos + 1);
	        
	        // The disk file is first handed to PoUtils.copyToTempFile, and its result becomes the
	        // file parameter instead of the original path.
	        String str=PoUtils.copyToTempFile(filePath);
	        String fileParamsStr = "file=" + str + "&contenttype=application/octet-stream&filename=" + fileName;
	       
	        String fileParamsEncode = PoUtils.encodeParam(fileParamsStr);
	        
		    // The characters +, / and = are deleted from the encoded parameters before they are
		    // placed in the id query value.
		    fileParamsEncode=fileParamsEncode.replace("+", "");
		    fileParamsEncode=fileParamsEncode.replace("/", "");
		    fileParamsEncode=fileParamsEncode.replace("=", "");
	        String fileName_hide = "/poserver.zz?pgop=opendiskdoc&id=" + fileParamsEncode;
	        ele.setAttribute("FileName", fileName_hide);
	    }
	    // String.valueOf on the enum writes the constant name, for example docNormalEdit, so
	    // renaming a constant changes what the client receives.
	    ele.setAttribute("OpenMode", String.valueOf(openMode));
	    ele.setAttribute("UserName", PoUtils.toBase64(userName));
	    xmlDocument.getDocumentElement().appendChild(ele);
	    webOpened = true;
	}

    /** 
     使用PageOffice客户端控件创建指定类型的新文档。
    */
    @SneakyThrows
    public void webCreateNew(String userName, DocumentVersion version) {
        // Unlike webOpen, this method checks webOpened first, so a second call changes nothing,
        // not even viewType.
        if (webOpened)
            return;
        if (this.phpScriptName.equals(""))
        {
            Exception exception = new Exception("您必须调用 setPHP_SCRIPT_NAME 方法设置 PHP_SCRIPT_NAME 属性。PHP的获取方法是：$_SERVER['SCRIPT_NAME'] ");
            throw exception;
        }
        if (this.phpHttpHost.equals(""))
        {
            Exception exception = new Exception("您必须调用 setPHP_HTTP_HOST 方法设置 PHP_HTTP_HOST 属性。PHP的获取方法是：$_SERVER['HTTP_HOST'] ");
            throw exception;
        }
        Element ele = xmlDocument.createElement("WebOpen");
        String fileParamsStr = "";
        OpenModeType openMode = OpenModeType.docNormalEdit;
        String toFileName = "";
        String toTitle = "";
        String contentType = "";
        // The version selects the file, title, content type, open mode and viewType together; an
        // unlisted version keeps docNormalEdit and the initial empty values.
        switch (version)
        {
            case Word2003:
                toFileName = "";
                toTitle = "";
                contentType = "";
                openMode = OpenModeType.docNormalEdit;
                viewType = "";
                break;
            case Excel2003:
               toFileName = "";
               toTitle = "";
               contentType = "";
               openMode = OpenModeType.xlsNormalEdit;
               viewType = "";
               break;
            case PowerPoint2003:
                toFileName = "";
                toTitle = "";
                contentType = "";
                openMode = OpenModeType.pptNormalEdit;
                viewType = "";
                break;
            case Word2007:
                toFileName = "";
                toTitle = "";
                contentType = "";
                openMode = OpenModeType.docNormalEdit;
                viewType = "";
                break;
            case Excel2007:
                toFileName = "";
                toTitle = "";
                contentType = "";
                openMode = OpenModeType.xlsNormalEdit;
                viewType = "";
                break;
            case PowerPoint2007:
                toFileName = "";
                toTitle = "";
                contentType = "";
                openMode = OpenModeType.pptNormalEdit;
                viewType = "";
                break;
            default:
                break;
        }
        // The parameters are encoded and stripped exactly as for a disk document in webOpen, but
        // they target the createnewdoc operation.
        fileParamsStr = "file=" + toFileName + "&contenttype=" + contentType + "&filename=" + toTitle;
        String fileParamsEncode = PoUtils.encodeParam(fileParamsStr);
        fileParamsEncode=fileParamsEncode.replace("+", "");
        fileParamsEncode=fileParamsEncode.replace("/", "");
        fileParamsEncode=fileParamsEncode.replace("=", "");
        String filenameWithoutSession = "/poserver.zz?pgop=createnewdoc&id=" + fileParamsEncode;
        ele.setAttribute("FileName", filenameWithoutSession);
        ele.setAttribute("OpenMode", String.valueOf(openMode));
        ele.setAttribute("UserName", PoUtils.toBase64(userName));
        xmlDocument.getDocumentElement().appendChild(ele);
        webOpened = true;
    }

    /** 
     使用PageOffice客户端控件同时打开两个Word文档，用于比较两个文档的差异
    */
    @SneakyThrows
    public void wordCompare(String documentUrl, String documentUrl2, OpenModeType openMode, String userName) {
        // Both URLs must be non-empty, and only docAdmin or docReadOnly is accepted, before the
        // PHP script name and host are checked.
        if (documentUrl == null || documentUrl.equals(""))
        {
            Exception exception = new Exception("documentURL 参数不能为空，必须传值。");
            throw exception;
        }
        if (documentUrl2 == null || documentUrl2.equals(""))
        {
            Exception exception = new Exception("documentURL2 参数不能为空，必须传值。");
            throw exception;
        }
        if (openMode != OpenModeType.docAdmin && openMode != OpenModeType.docReadOnly)
        {
            Exception exception = new Exception("这里的 openMode 只有 docAdmin 和 docReadOnly 有效。并且请确保要打开的文档是Word文档。");
            throw exception;
        }
        if (this.phpScriptName.equals(""))
        {
            Exception exception = new Exception("您必须调用 setPHP_SCRIPT_NAME 方法设置 PHP_SCRIPT_NAME 属性。PHP的获取方法是：$_SERVER['SCRIPT_NAME'] ");
            throw exception;
        }
        if (this.phpHttpHost.equals(""))
        {
            Exception exception = new Exception("您必须调用 setPHP_HTTP_HOST 方法设置 PHP_HTTP_HOST 属性。PHP的获取方法是：$_SERVER['HTTP_HOST'] ");
            throw exception;
        }
        // viewType is set before the webOpened guard, so it changes even when the call returns
        // early.
        viewType = "";
        boolean filePath_flag = true;
        Exception exp = null;
        // The first document is detected and validated as in webOpen, against a shorter list of
        // accepted extensions.
        int pos = documentUrl.indexOf(":\\");
        if (pos < 0)
        {
            pos = documentUrl.indexOf("file://");
        }
        if (pos >= 0)
        {
            filePath_flag = false;
            String filePath = documentUrl;
            int pos1 = documentUrl.indexOf("file://");
            if (pos1 >= 0)
            {
                filePath = filePath.substring(7);
            }
            File temp = new File(filePath);
            if (temp.exists() == false)
            {
            	Exception exception = new Exception("服务器磁盘文件 \"" + filePath + "");
	        	throw exception;  
            }
            String extension = PoUtils.getFileExtension(filePath);
            String docType = extension.toLowerCase();
            if (docType.equals(".doc") || docType.equals("") || docType.equals(".docm") || docType.equals(".dotx"))
            {
                //确保是WORD类型。
            }
            else
            {
                exp = new Exception("当前待打开的服务器磁盘文档\"" + filePath + "\" 的文件扩展名不是Word类型。");
                throw exp;
            }
        }
        // The second document goes through the same detection, existence check and extension check
        // independently, so either one may be a web path or a disk path.
        boolean filePath2_flag = true;
        int pos2 = documentUrl2.indexOf(":\\");
        if (pos2 < 0)
        {
            pos2 = documentUrl2.indexOf("file://");
        }
        if (pos2 >= 0)
        {
            filePath2_flag = false;
            String filePath = documentUrl2;
            int pos1 = documentUrl2.indexOf("file://");
            if (pos1 >= 0)
            {
                filePath = filePath.substring(7);
            }
            File temp = new File(filePath);
            if (temp.exists() == false)
            {
            	Exception exception = new Exception("服务器磁盘文件 \"" + filePath + "");
	        	throw exception;  
            }
            String extension = PoUtils.getFileExtension(filePath);
            String docType = extension.toLowerCase();
            if (docType.equals(".doc") || docType.equals("") || docType.equals(".docm") || docType.equals(".dotx"))
            {
                //确保是WORD类型。
            }
            else
            {
                exp = new Exception("当前待打开的服务器磁盘文档\"" + filePath + "\" 的文件扩展名不是Word类型。");
                throw exp;
            }
        }
        // All validation, including the disk checks, runs before this guard, so a second call can
        // still throw.
        if (webOpened)
            return;
        // A WordCompare element replaces WebOpen and carries both documents, one in FileName and
        // one in FileName2, each built the same way as in webOpen.
        Element ele = xmlDocument.createElement("WordCompare");
        if (filePath_flag)
        {
            ele.setAttribute("FileName", this.resolveUrl(documentUrl));
        }
        else
        {
            String filePath = documentUrl;
            int pos1 = documentUrl.indexOf("file://");
            if (pos1 >= 0)
            {
                filePath = filePath.substring(7);
            }
            int separatorPos = filePath.lastIndexOf("/");
            int backslashPos = filePath.lastIndexOf("\\");
            if (separatorPos < backslashPos)
            {
                separatorPos = backslashPos;
            }
            String fileName = filePath.substring(separatorPos + 1);
            
            String str=PoUtils.copyToTempFile(filePath);
            String fileParamsStr = "file=" + str + "&contenttype=application/octet-stream&filename=" + fileName;
           
            String fileParamsEncode = PoUtils.encodeParam(fileParamsStr);
            
    	    fileParamsEncode=fileParamsEncode.replace("+", "");
    	    fileParamsEncode=fileParamsEncode.replace("/", "");
    	    fileParamsEncode=fileParamsEncode.replace("=", "");
            String fileName_hide = "/poserver.zz?pgop=opendiskdoc&id=" + fileParamsEncode;
            ele.setAttribute("FileName", fileName_hide);
        }
        if (filePath2_flag)
        {
            ele.setAttribute("FileName2", this.resolveUrl(documentUrl2));
        }
        else
        {
            String filePath = documentUrl2;
            int pos1 = documentUrl2.indexOf("file://");
            if (pos1 >= 0)
            {
                filePath = filePath.substring(7);
            }
            int separatorPos = filePath.lastIndexOf("/");
            int backslashPos = filePath.lastIndexOf("\\");
            if (separatorPos < backslashPos)
            {
                separatorPos = backslashPos;
            }
            String fileName = filePath.substring(separatorPos + 1);
           
            String str=PoUtils.copyToTempFile(filePath);
            String fileParamsStr = "file=" + str + "&contenttype=application/octet-stream&filename=" + fileName;
           
            String fileParamsEncode = PoUtils.encodeParam(fileParamsStr);
            
    	    fileParamsEncode=fileParamsEncode.replace("+", "");
    	    fileParamsEncode=fileParamsEncode.replace("/", "");
    	    fileParamsEncode=fileParamsEncode.replace("=", "");
            String fileName_hide = "/poserver.zz?pgop=opendiskdoc&id=" + fileParamsEncode;
            ele.setAttribute("FileName2", fileName_hide);
        }
        // The mode is written by constant name and the user name by PoUtils.toBase64, as in the
        // other open methods.
        ele.setAttribute("OpenMode", String.valueOf(openMode));
        ele.setAttribute("UserName", PoUtils.toBase64(userName));
        xmlDocument.getDocumentElement().appendChild(ele);
        webOpened = true;
    }
}
