/*
 * Builds the HTML fragment for a document-generation control on PHP-served pages. Setters store
 * settings in fields, and one of the fill or create methods appends a WebOpen element describing
 * the source document to a shared XML DOM. getHtml then adds the settings as elements, serializes
 * the DOM and places it in hidden inputs. setWriter supplies extra text, produced by a Word or
 * Excel writer object, that follows the encoded XML. Relative URLs and writer output are built
 * from phpScriptName, so setPHP_SCRIPT_NAME should come before setWriter, the fill and create
 * methods and getHtml; only the first successful open or create call adds a WebOpen element.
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
import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance builds up elements in a single DOM and never removes them, so its state is tied to
 * one rendered control.
 */
public class FileMakerCtrlPHP {

    private String caption;
    private String serverPage;
    private String fileTitle;
    private String saveFilePage;
    private String saveDataPage;
    private int openCount;
    private boolean dirty;
    private String httpBasicUserName;
    private String httpBasicPassword;
    /**
     * Defaults to AutoSelect, in which case no OfficeVendor element is written; any other value is
     * sent as its enum ordinal.
     */
    private OfficeVendorType officeVendor;
    private String userAgent;
    private String zoomSealServer;

    private String viewStateType;
    /**
     * Path of the PHP page that builds the control. resolveUrl takes its directory prefix to turn
     * relative URLs into root-relative ones, and setWriter passes it to the writer objects.
     */
    private String phpScriptName;
    /**
     * Host value, optionally with a port; appendSettings uses only the part after the first colon,
     * as the PHP_ServerPort element.
     */
    private String phpHttpHost;

    /**
     * Text from the most recent setWriter call, placed right after the encoded XML in the first
     * hidden input; it keeps its initial value if no writer is set.
     */
    private String viewStateData;
    /**
     * Set once a WebOpen element has been appended. It guards openDocument and createDocument so
     * the DOM holds at most one such element.
     */
    private boolean documentOpened;
    /**
     * DOM whose FileMakerCtrl root collects the WebOpen element and, on each buildHtml, the
     * setting elements; it stays null if the constructor's parse throws.
     */
    private Document xmlDocument;

    public FileMakerCtrlPHP() {
        this.caption = "";
        this.serverPage = "poserver.zz";
        this.fileTitle = "";
        this.saveFilePage = "";
        this.saveDataPage = "";
        this.openCount = 0;
        this.dirty = false;
        this.httpBasicUserName = "";
        this.httpBasicPassword = "";
        this.officeVendor = OfficeVendorType.AutoSelect;
        this.userAgent = "";
        this.zoomSealServer = "";
        this.viewStateType = "";
        this.documentOpened = false;
        this.viewStateData = "";
        this.phpScriptName = "";
        this.phpHttpHost = "";
        // Parses a fixed skeleton holding only the empty FileMakerCtrl root, so later methods can
        // create elements and append them to it.
        try {
            InputStream is = new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FileMakerCtrl></FileMakerCtrl>")
                    .getBytes());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Enables the Xerces feature that makes the parser reject any input containing a
            // DOCTYPE declaration.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            xmlDocument = builder.parse(is);
        } catch (Exception ex) {
        }
    }

    public void setUserAgent(String value) {
        this.userAgent = value;
    }

    /**
     * @return FileMaker对象的脚本代码。
     */
    @Deprecated
    public String getDocumentView(String statusFile) {
        return buildHtml();
    }

    /**
     * @return FileMaker对象的脚本代码。
     */
    @Deprecated
    public String getDocumentView() {
        return buildHtml();
    }

	/**
     * @return FileMaker对象的脚本代码。
     */
    public String getHtml() {
        return buildHtml();
    }

    /**
     * 构造FileMaker对象脚本
     */
    private String buildHtml() {

        // Settings are appended to the same DOM on every call, after any WebOpen element already
        // present. An open or create call made after this one is therefore missing from the
        // returned markup, and a second call writes the setting elements twice.
        appendSettings(xmlDocument);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XmlWriter writer = new XmlWriter(outputStream);
        writer.write(xmlDocument);

        String xml = outputStream.toString(StandardCharsets.UTF_8);
        String html = "";
        // The whole serialized DOM goes through PoUtils.encodeParam into __VIEWSTATEPOCTRL, and
        // viewStateData follows it without further encoding.
        html += "<input type=\"hidden\" name=\"__VIEWSTATEPOCTRL\" id=\"__VIEWSTATEPOCTRL\" value=\""
                + PoUtils.encodeParam(xml) + ""
                + viewStateData;
        // viewStateType is assigned by openDocument or createDocument; before either runs it still
        // holds the constructor's initial value.
        html += "<input type=\"hidden\" name=\"__VIEWSTATEPOTYPE\" id=\"__VIEWSTATEPOTYPE\" value=\""
                + PoUtils.encodeParam(viewStateType) + "";
        html += "<div id=\"powebwps_div\" align=\"center\" style=\"background-color:white;width:100%; height:100%; padding:0px;margin:0px;border:1px solid #999;box-sizing:border-box;\">\n";
        // The visible part is a bordered div holding a placeholder paragraph and the server
        // version from PoSysInfo.
        html += "<!--<poapi id='filemakerctrl' type='application/x-pageoffice'></poapi>-->" + "<br />" + "<p>FileMaker Control" + "</p>"
                + "<p>Server-Version="
                + PoSysInfo.getServerVersion() + "</p></div>\n";
        return html;
    }

    /**
     * 保留的接口，设置不起作用。
     */
    public void setServerPage(String value) {
    }

    /**
     * 设置服务器端页面的php脚本文件路径。
     */
    public void setPHP_SCRIPT_NAME(String value) {
        this.phpScriptName = value;
    }

    /**
     * 设置PHP_HTTP_HOST（包含端口号）。
     */
    public void setPHP_HTTP_HOST(String value) {
        this.phpHttpHost = value;
    }

    /**
     * 设置保存文档的页面。
     */
    public void setSaveFilePage(String value) {
        // Stored as given; it is resolved and checked only when getHtml runs, so an unsupported
        // URL fails there and not here.
        this.saveFilePage = value;
    }

    /**
     * 当使用HTTP Basic模式访问当前网页时，设置访问浏览器的用户名。
     */
    public void setHTTPBasic_UserName(String value) {
        this.httpBasicUserName = value;
    }

    /**
     * 当使用HTTP Basic模式访问当前网页时，设置访问浏览器的用户密码。
     */
    public void setHTTPBasic_Password(String value) {
        this.httpBasicPassword = value;
    }

    /**
     * 设置使用的Office软件厂商，默认为AutoSelect。
     */
    public void setOfficeVendor(OfficeVendorType value) {
        this.officeVendor = value;
    }

    /**
     * 设置印章服务器地址。
     */
    public void setZoomSealServer(String value) {
        this.zoomSealServer = value;
    }

    /**
     * Adds one child element to the root for each setting that differs from its constructor
     * default, in a fixed order, and always adds FileMaker=1.
     */
    private void appendSettings(Document xmlDoc) {
        Element root = xmlDoc.getDocumentElement();
        if (!fileTitle.equals("")) {
            Element ImageWidthElement = xmlDoc.createElement("FileTitle");
            ImageWidthElement
                    .appendChild(xmlDoc.createTextNode(PoUtils.toBase64(fileTitle)));
            root.appendChild(ImageWidthElement);
        }
        // setServerPage ignores its argument, so serverPage keeps "poserver.zz" and this block
        // always runs, which also marks the page as PHP with ServerPagePHP=1.
        if (!serverPage.equals("")) {
            Element ServerPageElement = xmlDoc.createElement("ServerPage");
            ServerPageElement.appendChild(xmlDoc.createTextNode(serverPage));
            root.appendChild(ServerPageElement);
            Element ServerPagePHPElement = xmlDoc.createElement("ServerPagePHP");
            ServerPagePHPElement.appendChild(xmlDoc.createTextNode("1"));
            root.appendChild(ServerPagePHPElement);
            Element PHPServerPortElement = xmlDoc.createElement("PHP_ServerPort");
            String port = "";
            // The port is the text after the first colon: "example.com:8080" splits into
            // ["example.com", "8080"] and gives "8080". A host without a colon yields an empty
            // PHP_ServerPort element.
            if (this.phpHttpHost.contains(":")) {
                String[] arr = phpHttpHost.split(":");
                port = arr[1];
            }
            PHPServerPortElement.appendChild(xmlDoc.createTextNode(port));
            root.appendChild(PHPServerPortElement);
        }
        // The save page goes through resolveUrl here, so an absolute http or https URL makes
        // getHtml throw, and a relative path depends on phpScriptName already being set.
        if (!saveFilePage.equals("")) {
            Element SaveFilePageElement = xmlDoc.createElement("SaveFilePage");
            SaveFilePageElement.appendChild(xmlDoc
                    .createTextNode(resolveUrl(saveFilePage)));
            root.appendChild(SaveFilePageElement);
        }
        if (!saveDataPage.equals("")) {
            Element SaveDataPageElement = xmlDoc.createElement("SaveDataPage");
            SaveDataPageElement.appendChild(xmlDoc
                    .createTextNode(resolveUrl(saveDataPage)));
            root.appendChild(SaveDataPageElement);
        }
        {
            int count = openCount;
            boolean isDirty = dirty;
        }
        // The user name and password are written as plain element text, each only when non-empty.
        if (!httpBasicUserName.equals("")) {
            Element HTTPBasic_UserNameElement = xmlDoc
                    .createElement("HTTPBasic_UserName");
            HTTPBasic_UserNameElement.appendChild(xmlDoc
                    .createTextNode(httpBasicUserName));
            root.appendChild(HTTPBasic_UserNameElement);
        }
        if (!httpBasicPassword.equals("")) {
            Element HTTPBasic_PasswordElement = xmlDoc
                    .createElement("HTTPBasic_Password");
            HTTPBasic_PasswordElement.appendChild(xmlDoc
                    .createTextNode(httpBasicPassword));
            root.appendChild(HTTPBasic_PasswordElement);
        }

        // Writes the ordinal, so the value sent depends on the order of the constants in
        // OfficeVendorType.
        if (officeVendor != OfficeVendorType.AutoSelect) {
            Element OfficeVendorElement = xmlDoc.createElement("OfficeVendor");
            OfficeVendorElement.appendChild(xmlDoc
                    .createTextNode(String.valueOf(officeVendor.ordinal())));
            root.appendChild(OfficeVendorElement);
        }
        // Added whatever the other settings are, so every serialized DOM carries FileMaker=1.
        Element FileMakerElement = xmlDoc.createElement("FileMaker");
        FileMakerElement.appendChild(xmlDoc.createTextNode("1"));
        root.appendChild(FileMakerElement);

        if (!zoomSealServer.equals("")) {
            Element ZoomSealServerElement = xmlDoc.createElement("ZoomSealServer");
            ZoomSealServerElement.appendChild(xmlDoc
                    .createTextNode(zoomSealServer));
            root.appendChild(ZoomSealServerElement);
        }
    }

    /**
     * 设置用于提交数据的Writer组件对象（包括Word，Excel，PowerPoint的Writer对象）
     */
    public void setWriter(Object theWriter) {
        try {
            // Dispatches on the exact runtime class name, so a subclass of a supported writer does
            // not match and falls through to the exception. Each supported writer renders through
            // toString("", phpScriptName), and the result replaces any earlier viewStateData. A
            // null argument fails with NullPointerException at getClass.
            String className = theWriter.getClass().getName();
            if (className.equals("com.alvemex.pageoffice.excelwriter.Workbook")) {
                Workbook writer = (Workbook) theWriter;
                viewStateData = writer.toString("", this.phpScriptName);
            } else if (className.equals("com.alvemex.pageoffice.wordwriter.WordDocument")) {
                WordDocument writer = (WordDocument) theWriter;
                viewStateData = writer.toString("", 
                        this.phpScriptName);
            } else if (className.equals("com.alvemex.pageoffice.excel.WorkbookWriter")) {
                WorkbookWriter writer = (WorkbookWriter) theWriter;
                viewStateData = writer.toString("", 
                        this.phpScriptName);
            } else if (className.equals("com.alvemex.pageoffice.word.WordDocumentWriter")) {
                WordDocumentWriter writer = (WordDocumentWriter) theWriter;
                viewStateData = writer.toString("", this.phpScriptName);
            } else {
                // The message is only the rejected class name; rethrow passes it on unchecked.
                throw new Exception("" + theWriter.getClass().getName() + "");
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Maps a page URL to a root-relative one. A value starting with "/" is kept; any other
     * relative value gets the directory of phpScriptName as a prefix. With phpScriptName
     * "/app/edit.php", lastIndexOf gives 4, so "save.php" becomes "/app/save.php". If
     * phpScriptName has no "/", lastIndexOf gives -1, the prefix is empty and the value comes back
     * unchanged.
     */
    private String resolveUrl(String value) {

        try {
            String lowerValue = value.toLowerCase();
            if (lowerValue.startsWith("http://") || lowerValue.startsWith("https://")) {
                throw new Exception("PageOffice服务器端只支持“/”开头的相对于当前项目根的URL或者相对于当前服务器页面（action）的URL，不支持http开头的URL。请检查" + value + "");
            } else {
                if (value.startsWith("/")) {
                    return value;
                } else {
                    return phpScriptName.substring(0, phpScriptName.lastIndexOf('/') + 1) + value;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Checks the arguments, picks an open mode and view-state type, and, unless a document is
     * already set, appends a WebOpen element. Its FileName points either at a temporary copy of a
     * server disk file or at a resolved relative URL.
     */
    private void openDocument(String fileUrl, DocumentOpenType docType, ControlType makeType, String saveFileName) {
        try {
            if (fileUrl == null || fileUrl.equals("")) {
                throw new Exception("documentURL 参数不能为空，必须传值。");
            }
            if (saveFileName == null || saveFileName.equals("")) {
                throw new Exception("destFileName 参数不能为空，必须传值。");
            }
            int isServerdisk = fileUrl.indexOf(":\\");
            if (isServerdisk < 0) {
                isServerdisk = fileUrl.indexOf("file://");
            }
            boolean isRemoteFile = isServerdisk < 0 ? true : false;
            if (!isRemoteFile) {
                String diskPath = fileUrl;
                int fi = fileUrl.indexOf("file://");
                if (fi >= 0) {
                    diskPath = diskPath.substring(7);
                }
                File FileA = new File(diskPath);
                // A missing disk file fails here, before the DOM or viewStateType is touched.
                if (!FileA.exists()) {
                    throw new Exception("服务器磁盘文件 \"" + diskPath + "");
                }
                // The extension is lowercased, so ".DOC" compares equal to ".doc"; an extension
                // outside the accepted list throws.
                String fileExt = PoUtils.getFileExtension(diskPath);
                fileExt = fileExt.toLowerCase();
                if (!(fileExt.equals(".doc") || fileExt.equals("") || fileExt.equals(".docm")
                        || fileExt.equals(".dot") || fileExt.equals(".dotx") || fileExt.equals(".dotm")
                        || fileExt.equals("") || fileExt.equals("") || fileExt.equals("") || fileExt.equals("") || fileExt.equals("") || fileExt.equals("") || fileExt.equals("") || fileExt.equals(".xml"))) {
                    throw new Exception("当前待打开的服务器磁盘文档\"" + fileUrl + "\" 的文件扩展名尚不支持。");
                }
            }
            OpenModeType openMode = OpenModeType.docNormalEdit;
            if (fileUrl.toLowerCase().endsWith(".doc") || fileUrl.toLowerCase().endsWith("")
                    || fileUrl.toLowerCase().endsWith(".docm") || fileUrl.toLowerCase().endsWith(".dot")
                    || fileUrl.toLowerCase().endsWith(".dotx") || fileUrl.toLowerCase().endsWith(".dotm")
                    || fileUrl.toLowerCase().endsWith("") || fileUrl.toLowerCase().endsWith("")) {
                if (docType != DocumentOpenType.Word) {
                    throw new Exception("" + fileUrl + "\" 的文档类型完全一致。");
                }
                openMode = OpenModeType.docNormalEdit;
            } else if (fileUrl.toLowerCase().endsWith("") || fileUrl.toLowerCase().endsWith("")
                    || fileUrl.toLowerCase().endsWith("")) {
                if (docType != DocumentOpenType.Excel) {
                    throw new Exception("" + fileUrl + "\" 的文档类型完全一致。");
                }
                openMode = OpenModeType.xlsNormalEdit;
            } else if (fileUrl.toLowerCase().endsWith("") || fileUrl.toLowerCase().endsWith("")) {
                if (docType != DocumentOpenType.PowerPoint) {
                    throw new Exception("" + fileUrl + "\" 的文档类型完全一致。");
                }
                openMode = OpenModeType.pptNormalEdit;
            } else {
                switch (docType) {
                    case Word:
                        openMode = OpenModeType.docNormalEdit;
                        break;
                    case Excel:
                        openMode = OpenModeType.xlsNormalEdit;
                        break;
                    case PowerPoint:
                        openMode = OpenModeType.pptNormalEdit;
                        break;
                }
            }

            //赋值viewStateType
            switch (openMode) {
                case docNormalEdit:
                case docReadOnly:
                case docRevisionOnly:
                case docAdmin:
                case docCommentOnly:
                case docSubmitForm:
                case docHandwritingOnly:
                    viewStateType = "";
                    break;
                case xlsNormalEdit:
                case xlsReadOnly:
                case xlsSubmitForm:
                    viewStateType = "";
                    break;
                case pptNormalEdit:
                case pptReadOnly:
                    viewStateType = "";
                    break;
            }

            // This check follows the validation and the viewStateType assignment. A repeated call
            // therefore still checks its arguments and updates viewStateType, but it adds no
            // second WebOpen element.
            if (documentOpened) {
                return;
            }
            String userName = "";
            Element newElement = xmlDocument.createElement("WebOpen");
            if (!isRemoteFile) {
                String localFilePath = fileUrl;
                int fi = fileUrl.indexOf("file://");
                if (fi >= 0) {
                    localFilePath = localFilePath.substring(7);
                }
                String localFileName = "";
                // The name is taken after whichever separator comes last, so both "c:\docs\a.doc"
                // and "/srv/docs/a.doc" yield "a.doc".
                int separatorPos = localFilePath.lastIndexOf("/");
                int backslashPos = localFilePath.lastIndexOf("\\");
                if (separatorPos < backslashPos) {
                    separatorPos = backslashPos;
                }
                localFileName = localFilePath.substring(separatorPos + 1);

                // The id refers to a temporary copy made by PoUtils.copyToTempFile, not to the
                // original path, together with the original file name.
                String tempFileName = PoUtils
                        .copyToTempFile(localFilePath);
                String params = "file=" + tempFileName + "";
                params += "&contenttype=application/octet-stream&filename=";
                params += localFileName;
                params = PoUtils.encodeParam(params);
                params = params.replace("+", "").replace("/", "").replace("=", "");
                newElement.setAttribute("FileName",
                        "/poserver.zz?pgop=opendiskdoc&id=" + params);
            } else {
                newElement.setAttribute("FileName", resolveUrl(fileUrl));
            }

            // String.valueOf on an enum gives the constant's name, such as "docNormalEdit";
            // MakeType likewise becomes "Office" or "PDF".
            newElement.setAttribute("OpenMode", String.valueOf(openMode));
            // userName keeps its initial value here, while createDocument sends "POFileMaker"
            // through the same Base64 step.
            newElement.setAttribute("UserName", PoUtils.toBase64(userName));
            // The destination name is form-encoded as UTF-8, so "my report.doc" becomes
            // "my+report.doc" and each non-ASCII character becomes %XX byte escapes.
            newElement.setAttribute("DestFileName", URLEncoder.encode(saveFileName, "UTF-8"));
            newElement.setAttribute("MakeType", String.valueOf(makeType));
            xmlDocument.getDocumentElement().appendChild(newElement);
            documentOpened = true;
            return;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Appends a WebOpen element that asks the server, through pgop=createnewdoc, for a new
     * document of the given version, using the same one-document guard as openDocument. Unlike
     * openDocument, it returns before changing viewStateType when a document is already set.
     */
    private void createDocument(DocumentVersion versionType, ControlType makeType, String saveFileName) {
        try {
            if (saveFileName == null || saveFileName.equals("")) {
                throw new Exception("destFileName 参数不能为空，必须传值。");
            }
            if (documentOpened) {
                return;
            }
            String userName = "POFileMaker";
            Element newElement = xmlDocument.createElement("WebOpen");
            String fileContent = "";
            OpenModeType openMode = OpenModeType.docNormalEdit;
            String fileName = "";
            String contentType = "";

            // A null versionType throws NullPointerException at this switch, which rethrow passes
            // on.
            switch (versionType) {
                case Word2003:
                    viewStateType = "";
                    fileContent = "";
                    openMode = OpenModeType.docNormalEdit;
                    fileName = "";
                    contentType = "";
                    break;
                case Excel2003:
                    viewStateType = "";
                    fileContent = "";
                    openMode = OpenModeType.xlsNormalEdit;
                    fileName = "";
                    contentType = "";
                    break;
                case PowerPoint2003:
                    viewStateType = "";
                    fileContent = "";
                    openMode = OpenModeType.pptNormalEdit;
                    fileName = "";
                    contentType = "";
                    break;
                case Word2007:
                    viewStateType = "";
                    fileContent = "";
                    openMode = OpenModeType.docNormalEdit;
                    fileName = "";
                    contentType = "";
                    break;
                case Excel2007:
                    viewStateType = "";
                    fileContent = "";
                    openMode = OpenModeType.xlsNormalEdit;
                    fileName = "";
                    contentType = "";
                    break;
                case PowerPoint2007:
                    viewStateType = "";
                    fileContent = "";
                    openMode = OpenModeType.pptNormalEdit;
                    fileName = "";
                    contentType = "";
                    break;
            }
            String params = "file=" + fileContent + "";
            params += "&contenttype=" + contentType + "";
            params += "&filename=";
            params += fileName;
            params = PoUtils.encodeParam(params);
            params = params.replace("+", "").replace("/", "").replace("=", "");
            newElement.setAttribute("FileName",
                    "/poserver.zz?pgop=createnewdoc&id=" + params);

            newElement.setAttribute("OpenMode", String.valueOf(openMode));
            newElement.setAttribute("UserName", PoUtils.toBase64(userName));
            newElement.setAttribute("DestFileName", URLEncoder.encode(saveFileName, "UTF-8"));
            newElement.setAttribute("MakeType", String.valueOf(makeType));
            xmlDocument.getDocumentElement().appendChild(newElement);
            documentOpened = true;
            return;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * 在线填充文书的接口
     *
     * @param templateURL templateURL为文书套打模板（.doc类型）所在的服务器上的路径（请使用服务器上的文件绝对路径）。
     *
     * PageOffice会根据templateURL到指定的服务器磁盘上加载模板文档。例如在Windows的C盘WebRoot目录下，有个文书模板docs/请假申请.doc，则templateURL 值为：c:\WebRoot\docs\请假申请.doc
     * @param docType docType为在线显示的文档的类型。
     */
    public void fillDocument(String templateURL, DocumentOpenType docType) {
        // Derives the client-side file name from the template path by cutting after the last "/"
        // and then after the last "\", so "c:\WebRoot\docs\a.doc" gives "a.doc". A null
        // templateURL fails here with NullPointerException, before openDocument's own check.
        String destFileName = templateURL;

        int slashPos = destFileName.lastIndexOf("/");
        if (slashPos >= 0) {
            destFileName = destFileName.substring(slashPos + 1);
        }
        int backslashPos = destFileName.lastIndexOf("\\");
        if (backslashPos >= 0) {
            destFileName = destFileName.substring(backslashPos + 1);
        }
        openDocument(templateURL, docType, ControlType.Office, destFileName);
    }

    /**
     * 在线填充文书的接口
     *
     * @param templateURL templateURL为文书套打模板（.doc类型）所在的服务器上的路径（请使用服务器上的文件绝对路径）。
     *
     * PageOffice会根据templateURL到指定的服务器磁盘上加载模板文档。例如在Windows的C盘WebRoot目录下，有个文书模板docs/请假申请.doc，则templateURL 值为：c:\WebRoot\docs\请假申请.doc
     * @param docType docType为在线显示的文档的类型。
     * @param destFileName destFileName为填充数据后的文档在客户端另存的文件名。
     */
    public void fillDocumentAs(String templateURL, DocumentOpenType docType, String destFileName) {
        // Unlike fillDocument, the caller chooses the save name, and openDocument rejects a null
        // or empty one.
        openDocument(templateURL, docType, ControlType.Office, destFileName);
    }

    /**
     * 在线填充文书的接口
     *
     * @param templateURL templateURL为文书套打模板（.doc类型）所在的服务器上的路径（请使用服务器上的文件绝对路径）。
     *
     * PageOffice会根据templateURL到指定的服务器磁盘上加载模板文档。例如在Windows的C盘WebRoot目录下，有个文书模板docs/请假申请.doc，则templateURL 值为：c:\WebRoot\docs\请假申请.doc
     * @param docType docType为在线显示的文档的类型。
     * @param destFileName destFileName为填充数据后的文档在客户端另存为PDF的文件名。
     */
    public void fillDocumentAsPDF(String templateURL, DocumentOpenType docType, String destFileName) {
        // Follows the same path as fillDocumentAs but passes ControlType.PDF, which reaches the
        // WebOpen element as MakeType "PDF".
        openDocument(templateURL, docType, ControlType.PDF, destFileName);
    }

    /**
     * 在线新建文档的接口
     *
     * @param fileVersion fileVersion为数据模板（.doc或.docx类型）的Office版本。
     * @param destFileName destFileName为填充数据后的文档在客户端另存的文件名。
     */
    public void createDocumentAs(DocumentVersion fileVersion, String destFileName) {
        // Passes the version straight through with ControlType.Office, so every DocumentVersion
        // value handled by createDocument's switch is accepted, the 2007 ones included.
        createDocument(fileVersion, ControlType.Office, destFileName);
    }

    /**
     * 在线新建文档的接口
     *
     * @param docType docType为在线显示的文档的类型。只支持Word与Excel类型进行PDF的另存，所以docType的值为DocumentOpenType.Word或DocumentOpenType.Excel。
     * @param destFileName destFileName为填充数据后的文档在客户端另存的文件名。
     */
    public void createDocumentAsPDF(DocumentOpenType docType, String destFileName) {
        try {
            // Word and Excel map to their 2003 versions for PDF output. A docType that matches
            // none of the three branches, such as null, leaves the control unchanged without an
            // error.
            if (docType == DocumentOpenType.Word) {
                createDocument(DocumentVersion.Word2003, ControlType.PDF, destFileName);
            } else if (docType == DocumentOpenType.Excel) {
                createDocument(DocumentVersion.Excel2003, ControlType.PDF, destFileName);
            } else if (docType == DocumentOpenType.PowerPoint) {
                throw new Exception("目前不支持新建PowerPoint文档。");
            }

        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each "throw rethrow(ex)" site, T is inferred as RuntimeException, so the unchecked
        // cast lets the original throwable, checked or not, propagate as it is. The
        // RuntimeException return type lets callers write "throw", so the compiler sees that
        // branch end.
        throw (T) thrown;
    }
}
