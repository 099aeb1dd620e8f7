/*
 * Builds the HTML fragment that embeds a document-making client control in a page: setters collect
 * options, one open or create call records a WebOpen element in an in-memory XML document, and
 * getHtml serializes that XML into a hidden input. The constructor derives the server page from
 * the request and creates the XML root, and every later step appends to that same root. The open
 * and create paths share the documentCreated flag, so only the first of them adds a WebOpen
 * element. Setters, setWriter and the open or create call must all run before getHtml, which reads
 * the fields at that moment.
 */
package com.alvemex.pageoffice;

import java.nio.charset.StandardCharsets;
import com.alvemex.pageoffice.excel.WorkbookWriter;
import com.alvemex.pageoffice.excelwriter.Workbook;
import com.alvemex.pageoffice.word.WordDocumentWriter;
import com.alvemex.pageoffice.wordwriter.WordDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileMakerCtrl {
    /**
     * Root holds a single FileMakerCtrl element; the open and create paths add WebOpen to it and
     * buildHtml adds the option elements before serializing it.
     */
    private Document xmlDocument;
    private HttpServletRequest request;
    private String tagId;
    private String serverPage;
    private String fileTitle;
    private String saveFilePage;
    private String saveDataPage;
    private int tagIndex;
    private boolean pendingFlag;
    private String httpBasicUserName;
    private String httpBasicPassword;
    private OfficeVendorType officeVendor;
    /**
     * Set once a WebOpen element has been appended; every later open or create call then returns
     * early, so only the first document request takes effect.
     */
    private boolean documentCreated;
    /**
     * HTML produced by setWriter, inserted between the two hidden inputs in buildHtml; stays empty
     * when no writer is set.
     */
    private String writerHtml;
    private String zoomSealServer;
    /**
     * Chosen by the open or create path from the document family and emitted as the
     * __VIEWSTATEPOTYPE hidden input.
     */
    private String viewStateType;
    /**
     * the FileMakerCtrl struction
     * @param request the HttpServletRequest parameter
     */
    public FileMakerCtrl(HttpServletRequest request) {
        this.request = request;
        this.tagId = "";
        this.fileTitle = "";
        // Always non-empty, so buildHtml always writes a ServerPage element; it is the request's
        // scheme, host, port and context path followed by the fixed endpoint path.
        this.serverPage = request.getScheme() + "://" + request.getServerName() + ":"
        				  + request.getServerPort() + request.getContextPath() + "/poserver.zz"; 
        this.saveFilePage = "";
        this.saveDataPage = "";       
        this.tagIndex = 0;
        this.pendingFlag = false;
        this.httpBasicUserName = "";
        this.httpBasicPassword = "";
        this.officeVendor = OfficeVendorType.AutoSelect;
        this.zoomSealServer="";
        this.viewStateType="";
        // Must follow the field defaults because it also resets documentCreated and writerHtml and
        // creates the XML root every other method appends to.
        initialDocument();
    }

    /**
     * init the xmlbody document
     */
	private void initialDocument() {
        this.documentCreated = false;
        this.writerHtml = "";
        try {
            String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FileMakerCtrl></FileMakerCtrl>";
            ByteArrayInputStream inputStream = new ByteArrayInputStream(s.getBytes());
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations make the parser reject the input; the fixed string has none, so
            // parsing proceeds normally.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            xmlDocument = builder.parse(inputStream);
        } catch (Exception e) {
            // 解析失败时 xmlDocument 保持为 null
        }
    }
    
    public void setTagId(String newVal) {
    }
   
    /**
     * Appends option elements to the shared XML document, serializes it, and wraps it with the
     * writer HTML in hidden inputs followed by a placeholder div; each call appends again to the
     * same root, so the XML also carries any WebOpen added earlier.
     */
    private String buildHtml() {
        Document document = xmlDocument;
        Element xmlRoot = document.getDocumentElement();// 返回文档的根元素
        Element xmlElement;

        // Empty string options are omitted entirely; the title is Base64-encoded, while most other
        // values below go in as plain text.
        if (!this.fileTitle.equals("")) {
            xmlElement = document.createElement("FileTitle");
            xmlElement.appendChild(document.createTextNode(PoUtils.toBase64(this.fileTitle)));
            xmlRoot.appendChild(xmlElement);
        }

        if (!this.serverPage.equals("")) {
            xmlElement = document.createElement("ServerPage");
            xmlElement.appendChild(document.createTextNode(this.serverPage));
            xmlRoot.appendChild(xmlElement);
        }
        
        if (!this.saveFilePage.equals("")) {
            xmlElement = document.createElement("SaveFilePage");
            // Relative save pages are resolved against the current servlet path only now, at build
            // time, so the request's path decides the result.
            xmlElement.appendChild(document.createTextNode(resolvePath(this.saveFilePage)));
            xmlRoot.appendChild(xmlElement);
        }

        if (!this.saveDataPage.equals("")) {
            xmlElement = document.createElement("SaveDataPage");
            xmlElement.appendChild(document.createTextNode(resolvePath(this.saveDataPage)));
            xmlRoot.appendChild(xmlElement);
        }

        // Credentials are only added when non-empty and are written as plain text nodes inside the
        // XML.
        if (!this.httpBasicUserName.equals("")) {
            xmlElement = document.createElement("HTTPBasic_UserName");
            xmlElement.appendChild(document.createTextNode(this.httpBasicUserName));
            xmlRoot.appendChild(xmlElement);
        }

        if (!this.httpBasicPassword.equals("")) {
            xmlElement = document.createElement("HTTPBasic_Password");
            xmlElement.appendChild(document.createTextNode(this.httpBasicPassword));
            xmlRoot.appendChild(xmlElement);
        }

        if (this.officeVendor != OfficeVendorType.AutoSelect) {
            xmlElement = document.createElement("OfficeVendor");
            // The vendor is sent as the enum ordinal, so reordering OfficeVendorType constants
            // changes the value the client receives; AutoSelect sends nothing.
            xmlElement.appendChild(document.createTextNode(String.valueOf(this.officeVendor.ordinal())));
            xmlRoot.appendChild(xmlElement);
        }

        // Added unconditionally, so every build marks the XML as coming from this control.
        xmlElement = document.createElement("FileMaker");
        xmlElement.appendChild(document.createTextNode("1"));
        xmlRoot.appendChild(xmlElement);
 
        if(!this.zoomSealServer.equals("")){
            xmlElement = document.createElement("ZoomSealServer");
            xmlElement.appendChild(document.createTextNode(this.zoomSealServer));
            xmlRoot.appendChild(xmlElement);
        }

        //cookies httponly
        if(request!=null)
        {
            // Every request cookie is concatenated as name=value; and the whole string is
            // Base64-encoded into CookiesHttpOnly, passing cookies the page script cannot read on
            // to the client control.
            Cookie[] cs=request.getCookies();
            if(cs!=null)
            {
                String cookies="";
                String temp;
                for(int i=0;i<cs.length;i++)
                {
                    Cookie c=cs[i];
                    temp = c.getName()+"=" + c.getValue()+";"; 
                    cookies += temp;
                }
                if(cookies!="")
                {
                    String cookieString=PoUtils.toBase64(cookies)+"";
                    xmlElement = document.createElement("CookiesHttpOnly");
                    xmlElement.appendChild(document.createTextNode(cookieString));
                    xmlRoot.appendChild(xmlElement);
                }
            }
            
        }
        
        // The XML is written to a byte stream and decoded as UTF-8, so the serialized form must be
        // UTF-8 for non-ASCII titles or paths to survive.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XmlWriter writer = new XmlWriter(os);
        writer.write(xmlDocument);
        String xmlString = os.toString(StandardCharsets.UTF_8);
        
        // The XML goes through PoUtils.encodeParam before being placed in the value attribute of
        // the __VIEWSTATEPOCTRL input.
        String zzhtml = "<input type=\"hidden\" name=\"__VIEWSTATEPOCTRL\" id=\"__VIEWSTATEPOCTRL\" value=\""
            + PoUtils.encodeParam(xmlString)
            + "";
        
        // Writer HTML sits between the two hidden inputs, so setWriter must be called before
        // getHtml for its output to appear.
        zzhtml += writerHtml;
        
        zzhtml+="<input type=\"hidden\" name=\"__VIEWSTATEPOTYPE\" id=\"__VIEWSTATEPOTYPE\" value=\""
            + PoUtils.encodeParam(viewStateType)
            + "";
        
        zzhtml+="<div id=\"powebwps_div\" align=\"center\" style=\"background-color:white;width:100%; height:100%; padding:0px;margin:0px;border:1px solid #999;box-sizing:border-box;\">\n";
        
        // The placeholder text reports the server version from PoSysInfo inside the container div.
        zzhtml+="<!--<poapi id='filemakerctrl' type='application/x-pageoffice'></poapi>--><br /><p>FileMaker Control</p><p>Server-Version="+PoSysInfo.getServerVersion()+"</p></div>\n";

        return zzhtml;
    }

    /**
     * Method getHtmlCode: get the Html String
     * @param contextPath contextPath
     * @return String
     */
    @Deprecated
    public String getHtmlCode(String contextPath) {

        // The contextPath argument is ignored; output matches getHtml.
        return buildHtml();
    }

    /**
     * Method getHtmlCode: get the HtmlCode String(Obsolete)
     * @return String
     */
    @Deprecated
    public String getHtmlCode() {
        return buildHtml();
    }

    /**
     * Method getHtml: get the Html String
     * @return String
     */
    public String getHtml() {

        // Each call appends another set of option elements to the shared XML, so calling it once
        // per control gives a single set.
        return buildHtml();
    }

    /**
     * 设置文档标题
     * @param fileTitle 传入文档标题
     */
    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    /**
     * Has no effect; the server page is built from the request.
     * @param newVal 与前端通信的服务器端页面
     * */
    public void setServerPage(String newVal) {
    }

    /**
     * The SaveFilePage property can be set to the server page
     * @param newVal 文档存盘的服务器端Action地址。
     * */
    public void setSaveFilePage(String newVal) {
        // Stored as given; a path not starting with "/" is later resolved relative to the servlet
        // path, and an absolute http or https URL makes buildHtml throw.
        this.saveFilePage = newVal;
    }
    
    /**
     * The HTTPBasic_UserName property can be set to the username for Http Basic Authentication
     * @param newVal HTTP Basic 认证的用户名。
     * */
    public void setHTTPBasic_UserName(String newVal) {
        this.httpBasicUserName = newVal;
    }

    /**
     * The HTTPBasic_Password property can be set to the Password for Http Basic Authentication
     * @param newVal HTTP Basic 认证的密码。
     * */
    public void setHTTPBasic_Password(String newVal) {
    	this.httpBasicPassword = newVal;
    }
    
    /**
     * The OfficeVendor property can set the office component to use
     * @param officeVendorType 参见<code>OfficeVendorType</code>说明
     * */
    public void setOfficeVendor(OfficeVendorType officeVendorType) {
    	this.officeVendor = officeVendorType;
    }
    
    /**
     * The ZoomSealServer property can be set to the zoomseal server address
     * @param newVal ZoomSeal服务器的完整地址
     * */
    public void setZoomSealServer(String newVal)
    {
    	zoomSealServer=newVal;
    }
    
    /**
     * Sets the writer whose HTML is appended to the control's output.
     * @param newVal
     */
    public void setWriter(Object newVal)
    {
        try
        {
            // Dispatch is by exact class name, so a subclass of any listed writer type reaches the
            // else branch and fails; a null argument fails at getClass and is rethrown unchanged.
            String className=newVal.getClass().getName();
            if(className.equals("com.alvemex.pageoffice.excelwriter.Workbook"))
            {
                writerHtml = ((Workbook) newVal).toString("",request.getServletPath());
            }
            else if(className.equals("com.alvemex.pageoffice.wordwriter.WordDocument"))
            {
                writerHtml = ((WordDocument) newVal).toString("",request.getServletPath());
            }
            else if (className.equals("com.alvemex.pageoffice.excel.WorkbookWriter"))
            {
            	writerHtml = ((WorkbookWriter) newVal).toString("",request.getServletPath());
            }
            else if (className.equals("com.alvemex.pageoffice.word.WordDocumentWriter"))
            {
            	writerHtml = ((WordDocumentWriter) newVal).toString("",request.getServletPath());
            }
            else
            {
                // The exception message is the unsupported class name, and the catch rethrows it
                // unwrapped; each accepted call replaces any earlier writerHtml.
                throw new Exception(newVal.getClass().getName()+"");
            }
        }
        catch(Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Turns a save or open URL into a path under the application: "/save" stays "/save", while
     * "save.jsp" with servlet path "/app/edit.jsp" becomes "/app/save.jsp".
     */
    private String resolvePath(String url) {
       
        try {
            String urllow = url.toLowerCase();

            if (urllow.startsWith("http://")
                    || urllow.startsWith("https://")) {
                throw new Exception("PageOffice服务器端只支持“/”开头的相对于当前项目根的URL或者相对于当前服务器页面（action）的URL，不支持http开头的URL。请检查"
                        + url + "");
            } else { //以"/"开头或者一般路径
                if (url.startsWith("/")) { //以"/"开头的相对于项目路径

                    return url;
                } else { //一般路径

                    String action = request.getServletPath();
                    // Keeps everything up to and including the last "/"; a servlet path with no
                    // "/" yields an empty prefix and the URL is returned unchanged.
                    action = action.substring(0, action.lastIndexOf('/') + 1);
                    return action + url;
                }
            }
        } catch (Throwable ex) {
        	throw sneakyThrow(ex);
        }
    }

    /**
     * Validates the URL and file name, picks an open mode and view state type, then, only for the
     * first document request, appends a WebOpen element that points either to a relative URL or to
     * a temp copy of a disk file.
     */
    private void openDocument(String documentURL, DocumentOpenType documentType, ControlType controlType, String destFileName) {
        
        try {
            // Null and empty are both rejected here, before any path parsing.
            if (documentURL == null || documentURL.equals("")) {
                throw new Exception("documentURL 参数不能为空，必须传值。");
            }
            if (destFileName == null || destFileName.equals("")) {
                throw new Exception("destFileName 参数不能为空，必须传值。");
            }

            int headIndex = documentURL.indexOf(":\\");
            if (headIndex < 0) {
                headIndex = documentURL.indexOf("file://");
            }
            boolean isRelative = false;
            if (headIndex >= 0) //C:\xxx\xx.xls 的情形
            {
                String fileName = documentURL;
                headIndex = documentURL.indexOf("file://");
                if (headIndex >= 0) { //file:///  的情形
                    fileName = fileName.substring(7);
                }
                File file = new File(fileName);
                // Only disk files are checked for existence here; relative URLs are not checked on
                // the server.
                if (!file.exists()) {
                    throw new Exception("服务器磁盘文件 \"" + fileName + "");
                }
                String ext = PoUtils.getFileExtension(fileName);
                String extLow = ext.toLowerCase();
                // The disk file's extension must be one of the listed ones, otherwise the method
                // throws with the original URL.
                if (extLow.equals(".doc")||extLow.equals("")
                		||extLow.equals(".docm")||extLow.equals(".dot")||extLow.equals(".dotx")
                		||extLow.equals(".dotm")||extLow.equals("")||extLow.equals("")
                		||extLow.equals("")||extLow.equals("")||extLow.equals("")
                		||extLow.equals("")||extLow.equals("")||extLow.equals(".xml")){
                  // 扩展名受支持
                }
                else {
                	throw new Exception("当前待打开的服务器磁盘文档\"" +documentURL+ "\" 的文件扩展名尚不支持。");
                }
            } else {
                isRelative = true;
            }
           
            // Matching a group of suffixes requires documentType to agree with that group, or an
            // exception carrying the URL is thrown; when no group matches, the mode comes from
            // documentType alone.
            OpenModeType openModeValue = OpenModeType.docNormalEdit;

            // 根据扩展名确定打开模式
            String extLow = documentURL.toLowerCase();
            if (extLow.endsWith(".doc")
            		||extLow.endsWith("")
            		||extLow.endsWith(".docm")
                    || extLow.endsWith(".dot")||extLow.endsWith(".dotx")
                    ||extLow.endsWith(".dotm")||extLow.endsWith("")||extLow.endsWith("")) {
                if (documentType == DocumentOpenType.Word)
                {
                	openModeValue = OpenModeType.docNormalEdit;
                }
                else {
                    throw new Exception("" + documentURL + "\" 的文档类型完全一致。");
                }
            } else if (extLow.endsWith("")||extLow.endsWith("")
            		||extLow.endsWith("")) {
                if (documentType == DocumentOpenType.Excel)
                {
                	openModeValue = OpenModeType.xlsNormalEdit;
                }
                else {
                    throw new Exception("" + documentURL + "\" 的文档类型完全一致。");
                }
            } else if (extLow.endsWith("")||extLow.endsWith("")) {
                if (documentType == DocumentOpenType.PowerPoint)
                {
                	openModeValue = OpenModeType.pptNormalEdit;
                }
                else {
                    throw new Exception("" + documentURL + "\" 的文档类型完全一致。");
                }
            } else {

                switch (documentType) {
                    case Word:
                        openModeValue = OpenModeType.docNormalEdit;
                        break;
                    case Excel:
                        openModeValue = OpenModeType.xlsNormalEdit;
                        break;
                    case PowerPoint:
                        openModeValue = OpenModeType.pptNormalEdit;
                        break;
                }
            }

            // Runs before the documentCreated check, so even an ignored second call still replaces
            // viewStateType.
            switch (openModeValue) {
                case docAdmin:
                case docNormalEdit:
                case docReadOnly:
                case docRevisionOnly:
                case docCommentOnly:
                case docSubmitForm:
                case docHandwritingOnly:
                	this.viewStateType = "";
                    break;
                case xlsNormalEdit:
                case xlsReadOnly:
                case xlsSubmitForm:
                	this.viewStateType = "";
                    break;
                case pptNormalEdit:
                case pptReadOnly:
                	this.viewStateType = "";
                    break;
            }

            // A second open or create request returns here without adding another WebOpen element.
            if (documentCreated) {
                return;
            }
                        
            String userName="";
            
            Element xmlElement = xmlDocument.createElement("WebOpen");
            // Relative URLs are resolved against the servlet path; disk files are instead copied
            // to a temp file and served through an opendiskdoc request.
            if (isRelative) { //相对路径的文档，提供URL，只需要设置服务器文档相对路径
                String fileName = resolvePath(documentURL);
                xmlElement.setAttribute("FileName", fileName);
            } else { //服务器磁盘文件
                String path=documentURL;
                int fileIndex = documentURL.indexOf("file://");
                if (fileIndex >= 0) { //file:///  的情形
                    path = path.substring(7);
                }
                // Uses whichever separator occurs last, so "C:\a/b\c.doc" has "/" at 4 and "\" at
                // 6, giving the name "c.doc".
                int index0 = path.lastIndexOf("/");
                int index1 = path.lastIndexOf("\\");
                if (index0 < index1) {
                    index0 = index1;
                }
                String fileName = path.substring(index0 + 1);
                // The encoded parameter string has every '+', '/' and '=' removed so that it can
                // stand as the id query value without further escaping.
                String paramString = "file=" + PoUtils.copyToTempFile(path) + "&contenttype=application/octet-stream&filename=" + fileName;
                paramString = PoUtils.encodeParam(paramString);
                paramString = paramString.replace("+", "");
                paramString = paramString.replace("/", "");
                paramString = paramString.replace("=", "");
                String fullUrl = "/poserver.zz?pgop=opendiskdoc&id=" + paramString;
                xmlElement.setAttribute("FileName", fullUrl);
            }
            // OpenMode and MakeType carry enum constant names, so renaming constants changes what
            // the client receives.
            xmlElement.setAttribute("OpenMode", String.valueOf(openModeValue));
            xmlElement.setAttribute("UserName", PoUtils.toBase64(userName));
            // The destination name is URL-encoded as UTF-8 so spaces and non-ASCII characters
            // survive as an attribute value.
            xmlElement.setAttribute("DestFileName", URLEncoder.encode(destFileName, "UTF-8"));
            xmlElement.setAttribute("MakeType", String.valueOf(controlType));
            
            // Setting the flag only after the append means a failure above leaves no WebOpen
            // element and allows a later retry.
            xmlDocument.getDocumentElement().appendChild(xmlElement);
            documentCreated = true;

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Builds a WebOpen element that asks the server endpoint to create a new blank document of the
     * given version, with a fixed user name.
     */
    private void createDocument(DocumentVersion documentVersion, ControlType controlType, String destFileName) {
      
        try {
            if (destFileName == null || destFileName.equals("")) {
                throw new Exception("destFileName 参数不能为空，必须传值。");
            }

            // Unlike the open path, an ignored repeat call returns before touching viewStateType.
            if (documentCreated) {
                return;
            }
                        
            // New documents always carry this fixed user name, Base64-encoded like the open path's
            // name.
            String userName = "POFileMaker";
                        
            Element xmlElement = xmlDocument.createElement("WebOpen");
            String fileName = "";
            OpenModeType openModeValue = OpenModeType.docNormalEdit;
            String paramString = "";
            String contentType = "";

            // Each version family sets the view state type, content type and matching edit mode;
            // the 2003 and 2007 cases differ only in the branch taken for viewStateType.
            switch (documentVersion) {
                case Word2003:
                case Word2007:
                    if (documentVersion == DocumentVersion.Word2003) {
                    	this.viewStateType = "";
                    } else //Word2007
                    {
                    	this.viewStateType = ""; 
                    }
                    contentType = "";
                    openModeValue = OpenModeType.docNormalEdit;
                    break;

                case Excel2003:
                case Excel2007:
                    fileName = "";
                    if (documentVersion == DocumentVersion.Excel2003) {
                    	this.viewStateType = "";
                    } else //Excel2007
                    {
                    	this.viewStateType = "";
                    }
                    contentType = "";
                    openModeValue = OpenModeType.xlsNormalEdit;
                    break;
                case PowerPoint2003:
                case PowerPoint2007:
                    fileName = "";
                    if (documentVersion == DocumentVersion.PowerPoint2003) {
                    	this.viewStateType = "";
                    } else //PowerPoint2007
                    {
                    	this.viewStateType = "";
                    }
                    contentType = "";
                    openModeValue = OpenModeType.pptNormalEdit;
                    break;
            }
            
            // Same encoding as the open path: the parameter string is encoded and stripped of '+',
            // '/' and '=' before forming the createnewdoc id.
            String paramStr = "file=" + paramString + "&contenttype=" + contentType + "&filename=" + fileName;
            paramStr = PoUtils.encodeParam(paramStr);
            paramStr = paramStr.replace("+", "");
            paramStr = paramStr.replace("/", "");
            paramStr = paramStr.replace("=", "");
            
            String webOpenPara = "/poserver.zz?pgop=createnewdoc&id=" + paramStr;                        
            xmlElement.setAttribute("FileName", webOpenPara);
            xmlElement.setAttribute("OpenMode", String.valueOf(openModeValue));
            xmlElement.setAttribute("UserName", PoUtils.toBase64(userName));
            xmlElement.setAttribute("DestFileName", URLEncoder.encode(destFileName, "UTF-8"));
            xmlElement.setAttribute("MakeType", String.valueOf(controlType));

            xmlDocument.getDocumentElement().appendChild(xmlElement);
            // From here on any open or create call on this control returns without effect.
            documentCreated = true;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Opens the document; the destination file name is the last path segment of the URL.
     * @param documentURL the real server path that is include the file extension.
     * @param documentType the current document type.
     */
    public void fillDocument(String documentURL, DocumentOpenType documentType) {
        // Strips the last "/" segment and then the last "\" segment, so "/files/b.doc" and
        // "C:\docs\b.doc" both give "b.doc" as the destination name.
        String path = documentURL;
        int fileIndex1 = path.lastIndexOf("/");
        if (fileIndex1 >= 0) {
            path = path.substring(fileIndex1 + 1);
        }
        int fileIndex2 = path.lastIndexOf("\\");
        if (fileIndex2 >= 0) {
            path = path.substring(fileIndex2 + 1);
        }

        openDocument(documentURL, documentType, ControlType.Office, path);
    }

    /**
     * Using the office component to display the document that is opened from
     * webpage
     * @param documentURL the real server path that is include the file extension.
     * @param documentType  It should be the value in the type of
     * DocumentOpenType according the current document type. 
     * @param destFileName the filename include extension that is defined by yourself
     */    
    public void fillDocumentAs(String documentURL, DocumentOpenType documentType, String destFileName) {
        // The caller supplies the destination name instead of taking it from the URL; the control
        // type is Office.
        openDocument(documentURL, documentType, ControlType.Office, destFileName);
    }

    /**
     * Convert the new opened document to PDF document.
     * @param documentURL the real server path that is include the file extension.
     * @param documentType  It should be the value in the type of
     * DocumentOpenType according the current document type. 
     * @param destFileName the filename include extension that is defined by yourself
     */
    public void fillDocumentAsPDF(String documentURL, DocumentOpenType documentType, String destFileName) {
        // Same open path as fillDocumentAs, but MakeType is PDF so the client is asked to produce
        // a PDF.
        openDocument(documentURL, documentType, ControlType.PDF, destFileName);
    }

    /**
     * Create a new document.
     * @param documentVersion Indicate the document's version.
     * @param destFileName  the filename include extension that is defined by yourself.
     */
    public void createDocumentAs(DocumentVersion documentVersion, String destFileName) {
        // Passes the version straight through with the Office control type; only the first create
        // or open call on this control has effect.
        createDocument(documentVersion, ControlType.Office, destFileName);
    }
    
    /**
     * Convert the new created document to PDF document.
     * @param documentType Indicate the document's type. 
     * @param destFileName  the filename include extension that is defined by yourself.
     */
    public void createDocumentAsPDF(DocumentOpenType documentType, String destFileName) {
        // Word and Excel map to their 2003 versions with PDF output; PowerPoint throws, and any
        // other value, including null, does nothing.
        try {
            if (documentType == DocumentOpenType.Word) {
                createDocument(DocumentVersion.Word2003, ControlType.PDF, destFileName);
            } else if (documentType == DocumentOpenType.Excel) {
                createDocument(DocumentVersion.Excel2003, ControlType.PDF, destFileName);
            } else if (documentType == DocumentOpenType.PowerPoint) {
                throw new Exception("目前不支持新建PowerPoint文档。");
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass the compiler as T; the RuntimeException
        // return type lets callers write "throw sneakyThrow(ex)" so the compiler sees the branch
        // end, though the method itself never returns.
        throw (T) thrown;
    }
}
