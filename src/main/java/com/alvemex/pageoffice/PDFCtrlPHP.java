/*
 * Builds the HTML snippet that embeds a PDF viewer control in a page served by PHP, carrying the
 * control's settings as an XML document encoded into a hidden form field. Callers set options
 * through the setters, may add toolbar buttons, call webOpen to name the PDF to show, then call
 * getHtml. Setters only store values in fields, and buildHtml copies the shared XML document on
 * each call and appends those values to the copy's PDFCtrl root. Toolbar buttons and the WebOpen
 * element go straight into the shared document, so they appear in every later render, in the order
 * they were added.
 */
package com.alvemex.pageoffice;

import java.nio.charset.StandardCharsets;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PDFCtrlPHP {
    /**
     * Holds the PDFCtrl root element; addCustomToolButton and webOpen append to it directly, while
     * buildHtml only changes clones of it.
     */
    private Document document;
    /**
     * Created on the first addCustomToolButton call and reused afterwards, so all buttons share
     * one CustomToolButtons element.
     */
    private Element customToolButtons = null;
    private String script = "";

    private String caption;
    private String serverPage;
    private String saveFilePage;
    private BorderStyleType borderStyle = BorderStyleType.BorderFlat;
    private Color borderColor = null;
    private ThemeType theme = ThemeType.Office2007;
    private boolean titlebar = true;
    private Color titlebarColor = null;
    private Color titlebarTextColor = null;
    private boolean menubar = false;
    private boolean customToolbar = true;
    private boolean allowCopy = true;
    private String fileTitle;
    private String jsFunctionAfterDocumentOpened;
    /**
     * Set by the first successful webOpen; later calls still run their checks but add no second
     * WebOpen element.
     */
    private boolean webOpened = false;
    private String zoomSealServer;
    private String httpBasicUserName;
    private String httpBasicPassword;
    private String userAgent;
    /**
     * Request path of the PHP page, whose directory part is the base for relative URLs in
     * resolveUrl; webOpen throws while it is empty.
     */
    private String phpScriptName;
    /**
     * Host value from PHP; the text after a colon becomes PHP_ServerPort, and webOpen throws while
     * it is empty.
     */
    private String phpHttpHost;

    /**
     * String settings start as empty strings because appendSettings calls equals on them, so a
     * null passed to their setters would throw a NullPointerException at render time.
     */
    public PDFCtrlPHP() {
        caption = "";
        fileTitle = "";
        serverPage = "poserver.zz";
        saveFilePage = "";
        jsFunctionAfterDocumentOpened = "";
        customToolButtons = null;
        zoomSealServer = "";
        httpBasicUserName = "";
        httpBasicPassword = "";
        userAgent = "";
        phpScriptName = "";
        phpHttpHost = "";
        webOpened = false;
        try {
            // The document starts as an empty PDFCtrl root parsed from a literal string.
            ByteArrayInputStream bais = new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PDFCtrl></PDFCtrl>".getBytes());
            DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();

            // With this feature on, the parser rejects any DOCTYPE declaration, so no DTD or
            // external entity is processed.
            domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            document = dombuilder.parse(bais);
        } catch (Exception ex) {

        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Deprecated
    public String getDocumentView(String name) {
        return buildHtml();
    }

    @Deprecated
    public String getDocumentView() {
        return buildHtml();
    }

    /**
     * Each call renders the current settings afresh, so it can be called again after further
     * setter calls.
     */
    public String getHtml() {
        return buildHtml();
    }

    private String buildHtml() {
        // the settings go into a copy, so that each call emits them once
        Document doc = (Document) document.cloneNode(true);
        // Settings are appended after any buttons and WebOpen already in the document, so they
        // come last under the root.
        appendSettings(doc);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        XmlWriter writer = new XmlWriter(o);
        writer.write(doc);
        // The serialized XML is read back as UTF-8 and passed through PoUtils.encodeParam, whose
        // Base64 output holds no quotes or angle brackets and can sit in the value attribute
        // unescaped.
        String docHtml = o.toString(StandardCharsets.UTF_8);
        String html = "<input type=\"hidden\" name=\"__VIEWSTATEPOCTRL\" id=\"__VIEWSTATEPOCTRL\" value=\"" + PoUtils.encodeParam(docHtml) + "\" />";
        String mimetype = "x-pdf";
        // A second hidden field carries the type string x-pdf, encoded the same way.
        html += "<input type=\"hidden\" name=\"__VIEWSTATEPOTYPE\" id=\"__VIEWSTATEPOTYPE\" value=\"" + PoUtils.encodeParam(mimetype) + "\" />\n\n";
        // The visible div holds only a commented-out poapi tag and a line with the server version
        // from PoSysInfo.
        html += "<div id=\"powebwps_div\" align=\"center\" style=\"background-color:white;width:100%; height:100%; padding:0px;margin:0px;border:1px solid #999;box-sizing:border-box;\">\n";
        html += "<!--<poapi id='popdfctrl' type='application/x-popdf'></poapi>--><br /><p>PageOffice PDF Control</p><p>Server-Version=" + PoSysInfo.getServerVersion() + "</p>";
        html += "</div>\n";
        return html;
    }

    public void setBorderStyle(BorderStyleType borderStyle) {
        this.borderStyle = borderStyle;
    }

    public void setBorderColor(Color color) {
        borderColor = color;
    }

    public void setTheme(ThemeType theme) {
        this.theme = theme;
    }

    public void setTitlebar(boolean val) {
        titlebar = val;
    }

    public void setTitlebarColor(Color titlebarColor) {
        this.titlebarColor = titlebarColor;
    }

    public void setTitlebarTextColor(Color color) {
        titlebarTextColor = color;
    }

    public void setCustomToolbar(boolean val) {
        customToolbar = val;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setAllowCopy(boolean allow) {
        allowCopy = allow;
    }

    public void setFileTitle(String title) {
        fileTitle = title;
    }

    public void setServerPage(String page) {
    }

    public void setPHP_SCRIPT_NAME(String val) {
        this.phpScriptName = val;
    }

    public void setPHP_HTTP_HOST(String val) {
        this.phpHttpHost = val;
    }

    public void setSaveFilePage(String page) {
        saveFilePage = page;
    }

    public void setZoomSealServer(String url) {
        zoomSealServer = url;
    }

    public void setHTTPBasic_UserName(String val) {
        httpBasicUserName = val;
    }

    public void setHTTPBasic_Password(String val) {
        httpBasicPassword = val;
    }

    public void setJsFunction_AfterDocumentOpened(String val) {
        jsFunctionAfterDocumentOpened = val;
    }

    private static int toRgb(Color clr) {
        // Packs the color with red in the low byte, green in the next and blue in the third,
        // ignoring alpha; for example, Color(10, 20, 30) gives 10 + 20*256 + 30*65536 = 1971210.
        return clr.getRed() + clr.getGreen() * 256 + clr.getBlue() * 65536;
    }

    /**
     * Writes each setting that differs from its default as a child element of the clone's root,
     * which keeps the XML short when defaults are kept; element order follows the order of the
     * blocks below.
     */
    private void appendSettings(Document doc) {
        Element root = doc.getDocumentElement();
        // Border Style:
        if (borderStyle != BorderStyleType.BorderFlat) {
            Element node = doc.createElement("BorderStyle");
            // The enum's ordinal is written, so reordering the BorderStyleType constants changes
            // the value sent.
            node.appendChild(doc.createTextNode(String.valueOf(borderStyle.ordinal())));
            root.appendChild(node);
        }
        // Border Color:
        if (borderColor != null) {
            int val = toRgb(borderColor);
            Element node = doc.createElement("BorderColor");
            node.appendChild(doc.createTextNode(String.valueOf(val)));
            root.appendChild(node);
        }
        // Theme:
        if (theme != ThemeType.Office2007) {
            // Office2007, the default, is excluded by the outer test; CustomStyle maps to 0,
            // Office2010 to 2, and any other constant keeps 1.
            String val = "1";
            switch (theme) {
                case CustomStyle:
                    val = "0";
                    break;
                case Office2007:
                    val = "1";
                    break;
                case Office2010:
                    val = "2";
                    break;
                default:
                    break;
            }
            Element node = doc.createElement("Theme");
            node.appendChild(doc.createTextNode(val));
            root.appendChild(node);
        }
        // Titlebar:
        if (!titlebar) {
            Element node = doc.createElement("Titlebar");
            node.appendChild(doc.createTextNode("0"));
            root.appendChild(node);
        }
        // Titlebar color:
        if (titlebarColor != null) {
            int val = toRgb(titlebarColor);
            Element node = doc.createElement("TitlebarColor");
            node.appendChild(doc.createTextNode(String.valueOf(val)));
            root.appendChild(node);
        }
        // Titlebar text color:
        if (titlebarTextColor != null) {
            int val = toRgb(titlebarTextColor);
            Element node = doc.createElement("TitlebarTextColor");
            node.appendChild(doc.createTextNode(String.valueOf(val)));
            root.appendChild(node);
        }
        // Menubar:
        boolean val = menubar;
        Element node = doc.createElement("Menubar");
        node.appendChild(doc.createTextNode("0"));
        root.appendChild(node);

        // Custom Toolbar:
        if (!customToolbar) {
            node = doc.createElement("CustomToolbar");
            node.appendChild(doc.createTextNode("0"));
            root.appendChild(node);
        }
        // Allow copy:
        if (!allowCopy) {
            node = doc.createElement("AllowCopy");
            node.appendChild(doc.createTextNode("0"));
            root.appendChild(node);
        }
        // Caption:
        if (!caption.equals("")) {
            node = doc.createElement("Caption");
            // Caption and FileTitle are Base64 encoded from UTF-8, so any characters arrive as
            // plain ASCII text.
            node.appendChild(doc.createTextNode(PoUtils.toBase64(caption)));
            root.appendChild(node);
        }
        // FileTitle:
        if (!fileTitle.equals("")) {
            node = doc.createElement("FileTitle");
            node.appendChild(doc.createTextNode(PoUtils.toBase64(fileTitle)));
            root.appendChild(node);
        }
        // Server page:
        if (!serverPage.equals("")) {
            node = doc.createElement("ServerPage");
            node.appendChild(doc.createTextNode(serverPage));
            root.appendChild(node);

            // ServerPage PHP:
            node = doc.createElement("ServerPagePHP");
            node.appendChild(doc.createTextNode("1"));
            root.appendChild(node);

            Element phpnode = doc.createElement("PHP_ServerPort");
            String serverPort = "";
            // The port is the text after the first colon of the host value, so localhost:8080
            // gives 8080; a host without a colon gives an empty port.
            if (this.phpHttpHost.contains(":")) {
                serverPort = this.phpHttpHost.split(":")[1];
            }

            phpnode.appendChild(doc.createTextNode(serverPort));
            root.appendChild(phpnode);
        }
        // Save file page:
        if (!saveFilePage.equals("")) {
            node = doc.createElement("SaveFilePage");
            // A relative save page is prefixed with the PHP script's directory; an http or https
            // URL throws here, during getHtml.
            node.appendChild(doc.createTextNode(this.resolveUrl(saveFilePage)));
            root.appendChild(node);
        }
        // ZoomSeal Server:
        if (!zoomSealServer.equals("")) {
            node = doc.createElement("ZoomSealServer");
            node.appendChild(doc.createTextNode(zoomSealServer));
            root.appendChild(node);
        }
        // Javascript function after document opened:
        if (!jsFunctionAfterDocumentOpened.equals("")) {
            node = doc.createElement("JsFunction_AfterDocumentOpened");
            node.appendChild(doc.createTextNode(jsFunctionAfterDocumentOpened));
            root.appendChild(node);
        }
        // HTTPBasic_UserName:
        if (!httpBasicUserName.equals("")) {
            node = doc.createElement("HTTPBasic_UserName");
            node.appendChild(doc.createTextNode(httpBasicUserName));
            root.appendChild(node);
        }
        // HTTPBasic_Password:
        if (!httpBasicPassword.equals("")) {
            node = doc.createElement("HTTPBasic_Password");
            node.appendChild(doc.createTextNode(httpBasicPassword));
            root.appendChild(node);
        }
    }

    /**
     * Appends one ButtonItem per call to the shared document, in call order: the caption Base64
     * encoded, the script as given (null becomes the text null) and the icon index as a decimal
     * number. Because these elements live in the original document, a button added once stays in
     * every later getHtml output.
     */
    public void addCustomToolButton(String caption, String script, int iconIndex) {
        if (customToolButtons == null) {
            customToolButtons = document.createElement("CustomToolButtons");
            document.getDocumentElement().appendChild(customToolButtons);
        }
        Element item = document.createElement("ButtonItem");
        item.setAttribute("Caption", PoUtils.toBase64(caption));
        item.setAttribute("JsFunction", String.valueOf(script));
        item.setAttribute("IconIndex", String.valueOf(iconIndex));
        customToolButtons.appendChild(item);
    }

    /**
     * Rejects http and https URLs, compared case-insensitively, and prefixes any URL not starting
     * with / with the directory of phpScriptName, so with /app/edit.php, save.php becomes
     * /app/save.php. If phpScriptName has no slash, lastIndexOf gives -1, the prefix is empty and
     * the URL comes back unchanged.
     */
    private String resolveUrl(String url) {
        String urlLower = url.toLowerCase();
        if (urlLower.startsWith("http://") || urlLower.startsWith("https://")) {
            // The message says only URLs starting with / or relative to the current page are
            // accepted.
            throw sneakyThrow(new Exception("PageOffice服务器端只支持“/”开头的相对于当前项目根的URL或者相对于当前服务器页面（action）的URL，不支持http开头的URL。请检查" + url + "。"));
        }
        if (!url.startsWith("/")) {
            return this.phpScriptName.substring(0, this.phpScriptName.lastIndexOf('/') + 1) + url;
        }
        return url;
    }

    /**
     * Adds a single WebOpen element naming the PDF to show; setPHP_SCRIPT_NAME and
     * setPHP_HTTP_HOST must be called first, and a repeated call only repeats the checks.
     */
    public void webOpen(String documentURL) {
        if (documentURL == null || documentURL.equals("")) {
            throw sneakyThrow(new Exception("documentURL 参数不能为空，必须传值。"));
        }

        if (this.phpScriptName.equals("")) {
            throw sneakyThrow(new Exception("您必须调用 setPHP_SCRIPT_NAME 方法设置 PHP_SCRIPT_NAME 属性。PHP的获取方法是：$_SERVER['SCRIPT_NAME'] "));
        }
        if (this.phpHttpHost.equals("")) {
            throw sneakyThrow(new Exception("您必须调用 setPHP_HTTP_HOST 方法设置 PHP_HTTP_HOST 属性。PHP的获取方法是：$_SERVER['HTTP_HOST'] "));
        }

        boolean isWebUrl = true;
        int index = documentURL.indexOf(":\\");
        if (index < 0) {
            index = documentURL.indexOf("file://");
        }

        if (index >= 0) {
            isWebUrl = false;
            String physicalPath = documentURL;
            index = documentURL.indexOf("file://");
            if (index >= 0) {
                physicalPath = physicalPath.substring(7);
            }
            java.io.File doc = new java.io.File(physicalPath);
            if (!doc.exists()) {
                throw sneakyThrow(new Exception("服务器磁盘文件 \"" + physicalPath + "\" 不存在。"));
            }

            String extension = PoUtils.getFileExtension(physicalPath);
            // The extension check ignores case, so REPORT.PDF passes.
            if (!extension.toLowerCase().equals(".pdf")) {
                throw sneakyThrow(new Exception("当前待打开的服务器磁盘文档\"" + documentURL + "\" 不是PDF文档。"));
            }
        }

        // The guard comes after the checks, so a repeated call with a bad path still throws.
        if (webOpened) {
            return;
        }

        Element item = document.createElement("WebOpen");
        if (isWebUrl) {
            // Web URLs go through resolveUrl, which throws for http or https addresses.
            item.setAttribute("FileName", resolveUrl(documentURL));
        } else {
            String filePath = documentURL;
            index = documentURL.indexOf("file://");
            if (index >= 0) {
                filePath = filePath.substring(7);
            }

            // The name starts after whichever separator, / or \, comes last, so D:\docs\report.pdf
            // gives report.pdf.
            index = filePath.lastIndexOf("/");
            int index2 = filePath.lastIndexOf("\\");
            if (index < index2) {
                index = index2;
            }
            String fileName = filePath.substring(index + 1);
            String tempFileName;
            try {
                // The disk file is copied into the shared temp folder; the request then carries
                // the temp file name and the display name, not the source path.
                tempFileName = PoUtils.copyToTempFile(filePath);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
            String param = "file=" + tempFileName + "&contenttype=application/pdf&filename=" + fileName;
            String idEnc = PoUtils.encodeParam(param);
            // Base64's +, / and = are replaced by -A, -S and -X so the value can sit in a query
            // string without percent-encoding.
            idEnc = idEnc.replace("+", "-A");
            idEnc = idEnc.replace("/", "-S");
            idEnc = idEnc.replace("=", "-X");
            idEnc = "/poserver.zz?pgop=opendiskdoc&id=" + idEnc;
            item.setAttribute("FileName", idEnc);
        }
        document.getDocumentElement().appendChild(item);
        webOpened = true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so the original exception is thrown
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...) to satisfy the compiler's flow checks.
        throw (T) thrown;
    }
}
