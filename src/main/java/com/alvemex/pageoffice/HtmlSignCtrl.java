/*
 * Builds the HTML that places a ZoomSeal page-signing control in a page and passes it its
 * settings. setServerPage, setZoomSealServer and loadToPage store settings, and loadToPage adds a
 * LoadToPage element to an in-memory XML document rooted at HtmlSignCtrl. getHtmlCode reads a
 * version string from the bundled sealsetup.exe, adds ServerPage and ZoomSealServer elements,
 * encodes the serialized XML into a hidden field and returns the object and script markup for IE,
 * or a message for other browsers. loadToPage must therefore run before getHtmlCode for its
 * element and signature to reach the output.
 */
package com.alvemex.pageoffice;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Title: HtmlSignCtrl</p>
 *
 * <p>Description: 用于在网页中加载ZoomSeal网页签章息对象处理类</p>
 */
public class HtmlSignCtrl {

    /**
     * Collects the control settings; it starts as an empty HtmlSignCtrl root built in the
     * constructor.
     */
    private Document document;

    private HttpServletRequest request;
    private String controlId;
    private String serverPage; //ZoomSeal服务端程序地址
    /**
     * Set by loadToPage so that only the first call adds a LoadToPage element.
     */
    private boolean documentOpened;
    /**
     * Written unchanged into the ZSSIGNATURE hidden field.
     */
    private String signature;
    private String zoomSealServer;
    /**
     * Version read from the setup program in getHtmlCode, with commas as separators.
     */
    private String ocxVersion;
   
    public HtmlSignCtrl(HttpServletRequest req)
    {
        this.request = req;

        this.controlId = "";
        this.serverPage = "";
        this.documentOpened = false;
        this.signature = "";
        this.zoomSealServer="";
        this.ocxVersion="";
        // A parse failure is swallowed and leaves document null, so later calls that use it throw
        // a NullPointerException.
        try {
			// 定义控件主结点
			String xmlInfo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><HtmlSignCtrl></HtmlSignCtrl>";
			ByteArrayInputStream inputXml = new ByteArrayInputStream(
					xmlInfo.getBytes());
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			this.document = builder.parse(inputXml);

		} catch (Exception ex) {
		}
    }

    /**
     * 获取ZoomSeal网页签章控件在网页中的处理代码。
     *
     * @param id String
     * @return String
     */
    public String getHtmlCode(String id) {
    	String actiVexHtml = "";
    	String downloadUrl="";
		try {
			this.controlId = id;

			// At least one of the server page or the ZoomSeal server address must be set.
			if (this.serverPage.equals("") && this.zoomSealServer.equals("")) {
				throw new Exception(
						"在调用 getHtmlCode 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
			}
			String dlUrl= this.request.getSession().getServletContext().getInitParameter("sealsetup_downloadurl");
			if(dlUrl!=null && !dlUrl.equals("")){
				downloadUrl = dlUrl;
			}else{
				if(!this.zoomSealServer.equals("")){
					downloadUrl=this.zoomSealServer.substring(0,this.zoomSealServer.lastIndexOf('/'))+"/sealsetup.exe";
				}else{
					downloadUrl= this.request.getScheme()+"://"+this.request.getServerName()+":"+this.request.getServerPort()+this.request.getContextPath()+"/sealsetup.exe";
				}
			}

			// 读取sealsetup版本号
			java.io.InputStream exefile = PageOfficeCtrl.class.getResourceAsStream("poserver/sealsetup.exe");
			if (exefile != null) {
				final byte marker[] = { 0x56, 0x00, 0x65, 0x00, 0x72, 0x00, 0x73,
						0x00, 0x69, 0x00, 0x6F, 0x00, 0x6E, 0x00, 0x3A, 0x00,
						0x20, 0x00, 0x42, 0x00, 0x75, 0x00, 0x69, 0x00, 0x6C,
						0x00, 0x64, 0x00, 0x20, 0x00 };
				final byte terminator[] = new byte[] { (byte) 0xA1, 0x20,
						(byte) 0x80, 0x1E };
				byte[] b = new byte[] {};
				String version="";
				// Skips ahead so that reading covers about the last 6000 bytes, by the length that
				// available() reports.
				exefile.skip(exefile.available() - 6000);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096]; // 4K
				int n = 0;
				while (-1 != (n = exefile.read(buffer))) {
					baos.write(buffer, 0, n);
				}
				b = baos.toByteArray();
				byte[] buffer1 = b;
				int size = buffer1.length;
				boolean found = false;
				// 查找版本信息标记，之后的字符直到结束标记即为版本号
				for (int i = 0; i < size; i++) {
					int k = 0;
					while (buffer1[i] == marker[k]) {
						k++;
						i++;
						if (k != (marker.length-1)) {
							continue;
						}
						String tempStr = "";
						for (; buffer1[i] != terminator[0]; i++) {
							if(buffer1[i]!=32 && buffer1[i]!=0)
								tempStr += (char) buffer1[i];
						}
						version = tempStr;
						found = true;
						break;
					}
					if (found)
						break;
				}
				ocxVersion = version.replace(".", ",");
				exefile.close();
			} else {
				throw new Exception("文件 sealsetup.exe不存在，PageOffice 无法运行。请确保jar文件没有被破坏。");
			}
			if (ocxVersion.equals(""))
				ocxVersion = "0,0,0,0";
			
			Document doc = this.document;
			Element elm = this.document.getDocumentElement();

			// These elements are appended on every call, so calling getHtmlCode twice repeats them
			// in the hidden state.
			if (!this.serverPage.equals("")) {
				Element serverPageElm = doc.createElement("ServerPage");
				serverPageElm.appendChild(doc.createTextNode(this.serverPage));
				elm.appendChild(serverPageElm);
			}
			
			if (!this.zoomSealServer.equals("")) {
				Element zoomSealServerPageElm = doc.createElement("ZoomSealServer");
				zoomSealServerPageElm.appendChild(doc.createTextNode(this.zoomSealServer));
				elm.appendChild(zoomSealServerPageElm);
			}
			
			// 将所有控件信息保存起来，后面再作响应处理
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			XmlWriter xmlWriter = new XmlWriter(outputStream);
			xmlWriter.write(this.document);
			
			// The serialized settings go through PoUtils.encodeParam into the __VIEWSTATEHSCTRL
			// field.
			String controlInfoStr = outputStream.toString(StandardCharsets.UTF_8);
		
			String hidden = "<input type=\"hidden\" name=\"__VIEWSTATEHSCTRL\" id=\"__VIEWSTATEHSCTRL\" value=\""
					+ PoUtils.encodeParam(controlInfoStr) + "\" />\r\n\r\n";			
			hidden = hidden
					+ "<input type=\"hidden\" name=\"ZSSIGNATURE\" id=\"ZSSIGNATURE\" value=\""
					+ this.signature + "\" />";

			// A page URL that ends with '/' gets a warning in place of the control.
			if (this.request.getRequestURL().toString().endsWith("/")) {
				actiVexHtml = hidden
						+ "<div align=center style=\"color:red;\">为了能够正确显示 HtmlSignCtrl 控件，当前页面的 URL 不能以 \"/\" 字符结尾。</div>\r\n";
			} else {

				// IE is detected by MSIE or Trident in the User-Agent header; a missing header
				// becomes the text null and counts as non-IE.
				boolean isIE = (String.valueOf(this.request.getHeader("User-Agent")).indexOf(
						"MSIE") > 0 ? true : false)
						|| (String.valueOf(this.request.getHeader("User-Agent")).indexOf(
								"Trident") > 0 ? true : false);
				if (isIE) {
					actiVexHtml = hidden
							+ "<object id=\""
							+ this.controlId
							+ "\" style=\"width:0;height:0;\" classid=\"clsid:A0755FD2-8DC2-4A4F-9227-F693D63934E8\"></object>\r\n";
					actiVexHtml = actiVexHtml + "<!--Server-Version=" + PoSysInfo.getServerVersion()
							+ " OCX-Version=" + ocxVersion + "-->";
					// The load handler looks up the control object; if it is absent, the page
					// redirects to downloadUrl, otherwise it calls LoadSeal.
					actiVexHtml = actiVexHtml
							+ "<script language=javascript>function ZSHtmlSign_Load(){var hsCtrlObj = document.getElementById('"
							+ this.controlId + "').object;if(hsCtrlObj==null){alert('本机尚未安装印章客户端程序，请先安装完印章客户端后再访问本页。');location.href='"
							+ downloadUrl
							+ "';}else{document.getElementById('"
							+ this.controlId + "').LoadSeal();}}</script>\r\n";
					// attachEvent covers old IE and addEventListener covers the rest, and both
					// delay the load by 200 ms.
					actiVexHtml = actiVexHtml
							+ "<script language=javascript>if(window.attachEvent){window.attachEvent(\"onload\", function() { setTimeout('ZSHtmlSign_Load();', 200); });}else{window.addEventListener(\"load\", function() { setTimeout('ZSHtmlSign_Load();', 200); }, false);};</script>\r\n";
				}else {
					actiVexHtml = hidden + "<p style='color:#FF0000;'>加载ZoomSeal网页签章控件失败。<br/>当前浏览器不是IE浏览器，建议采用POBrowser技术打开网页签章即可。</p>";
				}
			}
			// Every branch that returns HTML ends with a non-breaking space.
			actiVexHtml += "&nbsp;";

		} catch (Exception ex) {
			throw rethrow(ex);
		}

		return actiVexHtml;
    }

    /**
     * 设置ZoomSeal网页签章服务端程序HTTP地址。
     *
     * @param serverPage String
     */
    public void setServerPage(String serverPage) {
        this.serverPage = serverPage;
    }
    
    /**
	 * 设置 ZoomSeal 网页签章服务端程序URL地址。
	 *
	 * @param zoomSealServer
	 *            String
	 */
	public void setZoomSealServer(String zoomSealServer) {
		this.zoomSealServer = zoomSealServer;
	}

    /**
     * 加载印章的动作，将印章保存的数据（如印章图片信息）加载到网页中显示。
     *
     * @param signature String 印章图片信息。
     * @param signMode HtmlSignMode 设置信任模式，0：盖章信任模式，1：管理员覆盖模式。
     * @param userName String 用户名称
     */
    public void loadToPage(String signature, HtmlSignMode signMode,
                           String userName) {
        try {
            // A null signature is stored as empty, while userName is required.
            if (signature == null) {
                signature = "";
            }
            if (userName == null || userName.equals("")) {
                throw new Exception("userName 参数不能为空，必须传值。");
            }

            if (this.serverPage.equals("") && this.zoomSealServer.equals("")) {
        		throw new Exception(
        				"在调用 loadToPage 方法之前，您必须调用 setServerPage 方法设置 ServerPage 属性。");
            }
            // Only the first successful call records anything; later calls return silently.
            if (this.documentOpened) {
                return;
            }

            Document doc = this.document;
            Element elm = doc.createElement("LoadToPage");

            this.signature = signature;

            // SignMode is written as 0 for Signer and 1 for Admin; any other mode leaves the
            // attribute out.
            if (signMode == HtmlSignMode.Signer) {
                elm.setAttribute("SignMode", "0");
            } else if (signMode == HtmlSignMode.Admin) {
                elm.setAttribute("SignMode", "1");
            }
            // The user name is stored base64-encoded.
            elm.setAttribute("UserName", PoUtils.toBase64(userName));
            doc.getDocumentElement().appendChild(elm);
            this.documentOpened = true;
        } catch (Exception ex) {
            throw rethrow(ex);
        }
    }

    // 不声明受检异常地重新抛出异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the erased type T lets checked exceptions pass through undeclared.
        throw (T) thrown;
    }
}
