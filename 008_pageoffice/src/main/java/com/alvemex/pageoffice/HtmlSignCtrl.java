/*
 * Builds the HTML that embeds a browser seal-stamping control and stores it as a request attribute
 * for the page to render. The constructor starts an XML settings document with an empty root
 * element. setServerPage or setZoomSealServer must be called first. loadToPage may then add a
 * LoadToPage element, but only if it runs before setTagId, because setTagId serializes the
 * document into a hidden form field next to the object tag and an onload script. setTagId also
 * reads the control's version from the setup executable under WEB-INF/lib. Checked exceptions are
 * rethrown unwrapped through sneakyThrow.
 */
package com.alvemex.pageoffice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* HtmlSign对象适用于 HTML 网页盖章。
*/
public class HtmlSignCtrl {
    /**
     * Settings tree that setTagId serializes; loadToPage and appendSettings add children to its
     * root element.
     */
    private Document xmlDocument;
    private HttpServletRequest request;
    private String tagId;
    private String serverPage;
    /**
     * Set after the first successful loadToPage; later calls return early, so at most one
     * LoadToPage element is added.
     */
    private boolean pageLoaded;
    private String pageId;
    private String zoomSealServer;
    /**
     * Filled by setTagId from readVersion with any FREE suffix removed; it becomes "0,0,0,0" when
     * no version marker is found.
     */
    private String version = "";
    private boolean isFreeVersion = false;

    public HtmlSignCtrl(HttpServletRequest request) {
        this.request = request;
        this.tagId = "";
        this.serverPage = "";
        this.pageLoaded = false;
        this.pageId = "";
        this.zoomSealServer = "";

        try {
            // The document starts as a bare HtmlSignCtrl root; a parse failure is swallowed and
            // leaves xmlDocument null.
            ByteArrayInputStream xmlStream = new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><HtmlSignCtrl></HtmlSignCtrl>".getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            this.xmlDocument = factory.newDocumentBuilder().parse(xmlStream);
        } catch (Exception e) {
        }

    }

    /**
    * 从文件末尾的版本标记中读取控件版本号，"." 替换为 ","。
    */
    private static String readVersion(String filePath, long fileLength) throws IOException {
        // UTF-16LE 编码的版本标记
        byte[] marker = new byte[]{86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 58, 0, 32, 0, 66, 0, 117, 0, 105, 0, 108, 0, 100, 0, 32, 0};
        // Only the first byte of this array is compared; it ends the scan of version characters.
        byte[] terminator = new byte[]{-95, 32, -128, 30};
        String versionChars = "";
        String result = "";
        FileInputStream stream = new FileInputStream(filePath);
        // Only the file's tail is searched: the stream skips to 3000 bytes before the end, and at
        // most 2990 bytes are read.
        stream.skip((int)fileLength - 3000);
        byte[] buffer = new byte[3000];
        int count = stream.read(buffer, 0, 2990);
        int pos = 0;

        for(; pos < count; ++pos) {
            int matched = 0;
            boolean found = false;

            // Counts consecutive bytes that equal the marker while advancing pos; 29 matches mean
            // the marker was found, and pos then sits just past it.
            while(buffer[pos] == marker[matched]) {
                ++matched;
                ++pos;
                if (matched == 29) {
                    found = true;
                    break;
                }
            }

            if (found) {
                while(buffer[pos] != terminator[0]) {
                    // Spaces and zero bytes are dropped, so UTF-16LE text collapses to one char
                    // per byte; for example, bytes '4',0,'.',0,'1',0 yield "4.1".
                    if (buffer[pos] != 32 && buffer[pos] != 0) {
                        versionChars = versionChars + (char)buffer[pos];
                    }

                    ++pos;
                }

                result = versionChars;
                break;
            }
        }

        stream.close();
        return result.replace(".", ",");
    }

    /**
    * 用于添加HtmlSign控件到网页上。
    * 
    * @param tagId 要显示的PageOffice控件在网页上的id
    */
    public void setTagId(String tagId) {
        // Any failure below, including the checks for missing settings, a missing file or a free
        // edition, leaves the request attribute unset.
        try {
            this.tagId = tagId;
            // 验证必须设置serverPage
            if (this.serverPage.equals("") && this.zoomSealServer.equals("")) {
                // 在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置ServerPage属性。
                throw new Exception("在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
            }
            // 获取应用程序地址
            String appUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";
            // getRealPath can return null when the application is not unpacked on disk; the code
            // then falls back to the path of the root resource URL.
            String controlPath = request.getSession().getServletContext().getRealPath("/");
            if (controlPath == null) {
                try {
                    URL url = request.getSession().getServletContext().getResource("/");
                    controlPath = url.getPath();
                } catch (MalformedURLException ignored) {
                }
            }

            // Adds a separator so that the relative WEB-INF path joins correctly.
            if (!controlPath.endsWith("/")) {
                controlPath = controlPath + "/";
            }

            controlPath = controlPath + "WEB-INF/lib/posetup.exe";
            // 先判断posetup.exe文件是否存在
            File file = new File(controlPath);

            // The setup executable must exist: it supplies the version and is the download link
            // offered in the fallback text.
            if (file.exists()) {
                // 确定HTML控件的版本
                this.version = readVersion(controlPath, file.length());

                // A trailing FREE marks the free edition; for example, "4,0,0,1FREE" becomes
                // "4,0,0,1", sets isFreeVersion, and then aborts below.
                if (this.version.endsWith("FREE")) {
                    this.version = this.version.substring(0, this.version.length() - 4);
                    this.isFreeVersion = true;
                }

                if (this.version.equals("")) {
                    this.version = "0,0,0,0";
                }

                if (this.isFreeVersion) {
                    throw new Exception("PageOffice免费版不支持HtmlSign对象。请联系明远科技购买PageOffice专业版或以上版本。");

                }

                // The settings are appended now, so they follow any LoadToPage element that
                // loadToPage has already added.
                this.appendSettings(this.xmlDocument);
                ByteArrayOutputStream xmlOutput = new ByteArrayOutputStream();
                SignXmlWriter writer = new SignXmlWriter(xmlOutput);
                writer.write(this.xmlDocument);
                String xmlText = xmlOutput.toString();
                String html = "<input type=\"hidden\"";
                html = html + " name=\"__VIEWSTATEHSCTRL\"";
                html = html + " id=\"__VIEWSTATEHSCTRL\"";
                // The whole serialized XML passes through SignXmlWriter.encode before it goes into
                // the value attribute; the page-id field starts empty.
                html = html + " value=\"" + SignXmlWriter.encode(xmlText) + "\" />\r\n\r\n";
                html = html + "<input type=\"hidden\"";
                html = html + " name=\"ZSHTMLSIGN_PageID\"";
                html = html + " id=\"ZSHTMLSIGN_PageID\"";
                html = html + " value=\"\" />";
                StringBuffer sb = new StringBuffer(html);

                // For a URL ending in "/", a warning replaces the object's opening tag; the
                // closing tag is appended in both branches.
                if (request.getRequestURL().toString().endsWith("/")) {
                    sb.append("<div align=center style=\"color:red;\">为了能够正确显示 HtmlSignCtrl 控件，当前页面的 URL 不能以 \"/\" 字符结尾。</div>\r\n");
                } else {
                    sb.append("<object");
                    sb.append(" id=\"" + tagId + "\"");
                    sb.append(" style=\"width:0;height:0;\"");
                    sb.append(" classid=\"clsid:CD987137-B28B-42AE-B64A-1B8F8782A9EE\"");
                    sb.append(">");
                    sb.append("<div align=center style=\"color:red;\">");
                    sb.append("您的浏览器尚未安装 PageOffice HtmlSign control。直接点击黄色提示条“安装”；如果黄色提示条没有出现，请立即<a href=\"" + appUrl + "posetup.exe\">下载安装</a>，安装完毕后请重启浏览器浏览本页，点击黄色提示条的“安装”即可。</div>\r\n");
                }
                sb.append("</object>\r\n");

                // String.valueOf turns a missing header into "null" instead of throwing. A
                // User-Agent containing MSIE after its first character gets attachEvent; other
                // browsers get addEventListener. Both call LoadSeal 200 ms after load.
                if (String.valueOf(request.getHeader("User-Agent")).indexOf("MSIE") > 0) {
                    sb.append("<script>");
                    sb.append("window.attachEvent(\"onload\", function() { ");
                    sb.append("setTimeout('document.getElementById(\"" + tagId + "\").LoadSeal(); ', 200); ");
                    sb.append("});</script>\r\n");
                } else {
                    sb.append("<script>");
                    sb.append("window.addEventListener(\"load\", function() { ");
                    sb.append("setTimeout('document.getElementById(\"" + tagId + "\").LoadSeal(); ', 200); ");
                    sb.append("}, false);</script>\r\n");
                }

                // The markup is stored under the key "PO_HS" plus tagId, so tagId "sign1" is
                // stored as "PO_HSsign1".
                request.setAttribute("PO_HS" + tagId, sb.toString());
            } else {
                throw new Exception("文件 \"" + controlPath + "\" 不存在，HtmlSignCtrl 无法运行。请拷贝 posetup.exe 到此文件夹下。");
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unchanged, even checked ones, although the method
            // declares none.
            throw sneakyThrow(thrown);
        }

    }

    /**
    * 用于设置服务器页面的路径。
    * 
    * @param serverPage 服务器页面的路径
    */
    public void setServerPage(String serverPage) {
        // Either this value or zoomSealServer must be non-empty before setTagId or loadToPage, or
        // both throw.
        this.serverPage = serverPage;
    }

    public void setZoomSealServer(String zoomSealServer) {
        this.zoomSealServer = zoomSealServer;
    }

    /**
     * Adds ServerPage and ZoomSealServer elements only when they are non-empty. Request cookies go
     * in a CookiesHttpOnly element.
     */
    private void appendSettings(Document xmlDocument) {
        Element rootElement = xmlDocument.getDocumentElement();

        // 服务器页面
        if (!this.serverPage.equals("")) {
            Element serverPageElement = xmlDocument.createElement("ServerPage");
            serverPageElement.appendChild(xmlDocument.createTextNode(this.serverPage));
            rootElement.appendChild(serverPageElement);
        }

        if (request != null) {
            // 保存Cookies
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                String strCookies = "";
                for (int i = 0; i < cookies.length; i++) {
                    Cookie cookie = cookies[i];
                    // For cookies a=1 and b=2, the text becomes "a=1;b=2;".
                    strCookies += cookie.getName() + "=" + cookie.getValue() + ";";
                }
                if (strCookies != "") {
                    Element cookiesElement = xmlDocument.createElement("CookiesHttpOnly");
                    cookiesElement.appendChild(xmlDocument.createTextNode(strCookies));
                    rootElement.appendChild(cookiesElement);
                }
            }
        }

        // zoomSealServer
        if (!this.zoomSealServer.equals("")) {
            Element zoomSealServerElement = xmlDocument.createElement("ZoomSealServer");
            zoomSealServerElement.appendChild(xmlDocument.createTextNode(this.zoomSealServer));
            rootElement.appendChild(zoomSealServerElement);
        }
    }

    /**
    * 用于加载印章到的页面。
    * 
    * @param pageId 要加载印章到页面的id
    * @param signMode 加载印章的时候的签名模式
    * @param userName 当前操作用户的名字
    */
    public void loadToPage(String pageId, HtmlSignMode signMode, String userName) {
        try {
            // A null pageId is treated as empty, but userName must be non-empty.
            if (pageId == null) {
                pageId = "";
            }
            if (userName == null || userName.equals("")) {
                throw new Exception("userName 参数不能为空，必须传值。");
            }
            // 验证必须设置serverPage
            if (this.serverPage.equals("") && this.zoomSealServer.equals("")) {
                // 在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置ServerPage属性。
                throw new Exception("在调用 setTagId 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
            }

            // Later calls leave pageId and the document unchanged once a page has been loaded.
            if (this.pageLoaded)
                return;

            Element xmlElement = xmlDocument.createElement("LoadToPage");
            this.pageId = pageId;
            xmlElement.setAttribute("PageID", pageId);

            // Signer maps to "0" and Admin to "1"; any other mode, including null, omits the
            // SignMode attribute.
            if (signMode == HtmlSignMode.Signer) {
                xmlElement.setAttribute("SignMode", "0");
            } else if (signMode == HtmlSignMode.Admin) {
                xmlElement.setAttribute("SignMode", "1");
            }

            // userName is encoded here, and it is encoded again when setTagId encodes the whole
            // XML.
            xmlElement.setAttribute("UserName", SignXmlWriter.encode(userName));
            xmlDocument.getDocumentElement().appendChild(xmlElement);
            this.pageLoaded = true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // 不声明即可抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast a no-op, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" so the compiler
        // sees that the method ends.
        throw (T) thrown;
    }
}
