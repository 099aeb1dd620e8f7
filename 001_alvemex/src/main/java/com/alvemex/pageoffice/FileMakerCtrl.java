/*
 * Produces the HTML markup that configures a client-side document-making control. The constructor
 * seeds an XML settings tree that holds only an empty root. The fill and create methods validate
 * their arguments and append at most one WebOpen element to that tree, guarded by the opened flag.
 * Setters store values that buildHtmlCode copies into a clone of the tree, together with request
 * cookies and one auth-like header, before serializing it into hidden inputs. Options and the
 * document should therefore be set before getHtmlCode is called, and helper failures surface as
 * unchecked exceptions through sneakyThrow.
 */
package com.alvemex.pageoffice;

import com.alvemex.pageoffice.excelwriter.Workbook;
import com.alvemex.pageoffice.wordwriter.WordDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileMakerCtrl {

	/**
	 * Shared settings tree: openDocument and createDocument append WebOpen to it, and
	 * buildHtmlCode clones it on every call.
	 */
	private Document document;
	private HttpServletRequest request;
	private String serverPage;
	private String fileTitle;
	private String saveFilePage;
	private String saveDataPage;
	private int index;
	private boolean enabled;
	private String httpBasicUserName;
	private String httpBasicPassword;
	private OfficeVendorType officeVendor;
	/**
	 * Set once a WebOpen element has been appended; later fill or create calls still validate
	 * their arguments but leave the tree unchanged.
	 */
	private boolean opened;
	/**
	 * Markup produced by setWriter, placed right after the settings input in buildHtmlCode.
	 */
	private String writerHtml;
	private String zoomSealServer;
	private String viewStateType;

	public FileMakerCtrl(HttpServletRequest request) {

		this.request = request;
		this.fileTitle = "";
		this.serverPage =	request.getScheme() + "://" + request.getServerName()+ ":" 
				+ request.getServerPort()+request.getContextPath()
				+ "/poserver.zz";
		this.saveFilePage = "";
		this.saveDataPage = "";
		this.index = 0;
		this.enabled = false;
		this.httpBasicUserName = "";
		this.httpBasicPassword = "";
		this.officeVendor = OfficeVendorType.MSOffice;
		this.zoomSealServer = "";
		this.viewStateType = "";
		this.opened = false;
		this.writerHtml = "";

		try {
			// The parsed tree holds only the FileMakerCtrl root, and every later element is
			// appended under it.
			ByteArrayInputStream stream = new ByteArrayInputStream(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><FileMakerCtrl></FileMakerCtrl>".getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			//为防止XXE攻击，设置setFeature为true
			String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
			factory.setFeature(FEATURE, true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			this.document = builder.parse(stream);

		} catch (Exception e) {
		}

	}

	public void setTagId(String tagId) {
	}

	/**
	 * Optional settings become child elements only when non-empty, or for the vendor only when it
	 * differs from the default; FileMaker is always added, then cookies and one header from the
	 * request, and the result is serialized into the returned markup.
	 */
	private String buildHtmlCode() {
		// the settings go into a copy, so that each call emits them once
		Document doc = (Document) this.document.cloneNode(true);
		Element root = doc.getDocumentElement();
		Element element;
		// The title is Base64-encoded, unlike the page URLs that follow.
		if (!this.fileTitle.equals("")) {
			element = doc.createElement("FileTitle");
			element.appendChild(doc
					.createTextNode(PoUtils.toBase64(this.fileTitle)));
			root.appendChild(element);
		}

		if (!this.serverPage.equals("")) {
			element = doc.createElement("ServerPage");
			element.appendChild(doc.createTextNode(this.serverPage));
			root.appendChild(element);
		}

		// Save pages go through resolvePath, so a relative name gets the servlet directory
		// prefixed and an http or https URL makes this call throw.
		if (!this.saveFilePage.equals("")) {
			element = doc.createElement("SaveFilePage");
			element.appendChild(doc.createTextNode(this
					.resolvePath(this.saveFilePage)));
			root.appendChild(element);
		}

		if (!this.saveDataPage.equals("")) {
			element = doc.createElement("SaveDataPage");
			element.appendChild(doc.createTextNode(this
					.resolvePath(this.saveDataPage)));
			root.appendChild(element);
		}

		if (!this.httpBasicUserName.equals("")) {
			element = doc.createElement("HTTPBasic_UserName");
			element.appendChild(doc.createTextNode(this.httpBasicUserName));
			root.appendChild(element);
		}

		if (!this.httpBasicPassword.equals("")) {
			element = doc.createElement("HTTPBasic_Password");
			element.appendChild(doc.createTextNode(this.httpBasicPassword));
			root.appendChild(element);
		}

		// The vendor is written as its enum ordinal, not its name.
		if (this.officeVendor != OfficeVendorType.MSOffice) {
			element = doc.createElement("OfficeVendor");
			element.appendChild(doc.createTextNode(String
					.valueOf(this.officeVendor.ordinal())));
			root.appendChild(element);
		}
		// Emitted on every call, unlike the optional settings around it.
		element = doc.createElement("FileMaker");
		element.appendChild(doc.createTextNode("1"));
		root.appendChild(element);
		if (!this.zoomSealServer.equals("")) {
			element = doc.createElement("ZoomSealServer");
			element.appendChild(doc.createTextNode(this.zoomSealServer));
			root.appendChild(element);
		}

		String text;
		if (this.request != null) {
			Cookie[] cookies = this.request.getCookies();
			if (cookies != null) {
				text = "";

				// Cookies are joined as name=value; pairs, for example a=1 and b=2 give a=1;b=2;,
				// and the whole string is Base64-encoded into CookiesHttpOnly.
				for (int i = 0; i < cookies.length; ++i) {
					Cookie cookie = cookies[i];
					text = text + cookie.getName() + "="
							+ cookie.getValue() + ";";
				}

				if (text != "") {
					text = "" + PoUtils.toBase64(text);
					element = doc.createElement("CookiesHttpOnly");
					element.appendChild(doc.createTextNode(text));
					root.appendChild(element);
				}
			}

			Enumeration headerNames = this.request.getHeaderNames();
			text = "";

			// forward the first token or non-basic authorization header
			while (headerNames.hasMoreElements()) {
				String headerName = (String) headerNames.nextElement();
				String lowerName = headerName.toLowerCase();
				// A header whose lowercased name contains token wins as soon as it is met in
				// enumeration order; name and value are joined with a colon.
				if (lowerName.indexOf("token") >= 0) {
					text = headerName + ":" + this.request.getHeader(headerName);
					break;
				}

				// An auth-like header counts only if its value does not contain basic in any
				// letter case, so Basic credentials are not forwarded as HeaderToken.
				if (lowerName.indexOf("auth") >= 0
						&& this.request.getHeader(headerName).toLowerCase()
								.indexOf("basic") < 0) {
					text = headerName + ":" + this.request.getHeader(headerName);
					break;
				}
			}

			if (text != "") {
				text = PoUtils.toBase64(text);
				element = doc.createElement("HeaderToken");
				element.appendChild(doc.createTextNode(text));
				root.appendChild(element);
			}
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		XmlWriter writer = new XmlWriter(stream);

		writer.write(doc);
		// ByteArrayOutputStream.toString decodes with the platform default charset.
		text = stream.toString();
		// The serialized settings pass through PoUtils.encodeParam into the __VIEWSTATEPOCTRL
		// input, and any writer markup follows directly.
		text = "<input type=\"hidden\" name=\"__VIEWSTATEPOCTRL\" id=\"__VIEWSTATEPOCTRL\" value=\""
				+ PoUtils.encodeParam(text) + "" + this.writerHtml;
		text = text
				+ "<input type=\"hidden\" name=\"__VIEWSTATEPOTYPE\" id=\"__VIEWSTATEPOTYPE\" value=\""
				+ PoUtils.encodeParam(this.viewStateType) + "";
		// A bordered placeholder div showing the server version follows the hidden inputs.
		text = text
				+ "<div id=\"powebwps_div\" align=\"center\" style=\"background-color:white;width:100%; height:100%; padding:0px;margin:0px;border:1px solid #999\">\n";
		text += "<!--<poapi id='filemakerctrl' type='application/x-pageoffice'></poapi>-->";
		text = text
				+ "<br /><p>FileMaker Control" + "</p><p>Server-Version=" + PoSysInfo.getServerVersion()
				+ "</p></div>\n";
		return text;
	}

	/**
	 * The tag id is ignored, so both overloads return the same markup.
	 */
	public String getHtmlCode(String tagId) {
		return this.buildHtmlCode();
	}

	public String getHtmlCode() {
		return this.buildHtmlCode();
	}

	public void setServerPage(String serverPage) {
	}

	public void setSaveFilePage(String saveFilePage) {
		this.saveFilePage = saveFilePage;
	}

	
	public void setHTTPBasic_UserName(String userName) {
		this.httpBasicUserName = userName;
	}

	public void setHTTPBasic_Password(String password) {
		this.httpBasicPassword = password;
	}
	
	public void setOfficeVendor(OfficeVendorType officeVendor) {
		this.officeVendor = officeVendor;
	}

	public void setZoomSealServer(String zoomSealServer) {
		this.zoomSealServer = zoomSealServer;
	}

	/**
	 * Only the two writer classes are accepted, matched by exact class name, so subclasses are
	 * rejected; their toString gets an empty string and the servlet path. Any other type throws
	 * with its class name, and a null writer fails at getClass; both are rethrown unchecked.
	 */
	public void setWriter(Object writer) {
		try {
			String className = writer.getClass().getName();
			if (className.equals("com.alvemex.pageoffice.excelwriter.Workbook")) {
				this.writerHtml = ((Workbook) writer).toString("",
						this.request.getServletPath());
			} else if (className.equals("com.alvemex.pageoffice.wordwriter.WordDocument")) {
				this.writerHtml = ((WordDocument) writer).toString("",
						this.request.getServletPath());
			} else {
				throw new Exception("" + writer.getClass().getName() + "");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}

	/**
	 * Rejects http or https URLs case-insensitively, keeps paths starting with / unchanged, and
	 * prefixes any other path with the servlet path up to its last slash; for example servlet path
	 * /doc/edit.do and save.jsp give /doc/save.jsp.
	 */
	private String resolvePath(String path) {
		try {
			String lowerPath = path.toLowerCase();
			if (lowerPath.startsWith("http://")
					|| lowerPath.startsWith("https://")) {
				throw new Exception(
						"PageOffice\u670d\u52a1\u5668\u7aef\u53ea\u652f\u6301\u201c/\u201d\u5f00\u5934\u7684\u76f8\u5bf9\u4e8e\u5f53\u524d\u9879\u76ee\u6839\u7684URL\u6216\u8005\u76f8\u5bf9\u4e8e\u5f53\u524d\u670d\u52a1\u5668\u9875\u9762\uff08action\uff09\u7684URL\uff0c\u4e0d\u652f\u6301http\u5f00\u5934\u7684URL\u3002\u8bf7\u68c0\u67e5"
								+ path + "");
			}

			if (!path.startsWith("/")) {
				String servletPath = this.request.getServletPath();
				// 47 is the char code of the slash; if the servlet path has no slash, lastIndexOf
				// returns -1 and the prefix becomes empty.
				servletPath = servletPath.substring(0, servletPath.lastIndexOf(47) + 1);
				path = servletPath + path;
			}
			return path;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}

	/**
	 * Checks the URL and destination name, classifies the URL as a server disk path or a web path,
	 * picks an open mode from the extension and the requested type, and on the first successful
	 * call appends a WebOpen element to the shared tree.
	 */
	private void openDocument(String documentUrl, DocumentOpenType openType, a makeType,
			String destFileName) {
		OpenModeType openMode;

		try {
			// A null or empty URL or destination name raises an exception, rethrown unchecked.
			if (documentUrl != null && !documentUrl.equals("")) {
				if (destFileName != null && !destFileName.equals("")) {
					int webFile = -1;
					int pos = documentUrl.indexOf(":\\");
					if (pos < 0) {
						pos = documentUrl.indexOf("file://");
					}

					if (pos >= 0) {
						webFile = 0;
						String diskPath = documentUrl;
						pos = documentUrl.indexOf("file://");
						if (pos >= 0) {
							diskPath = documentUrl.substring(7);
						}

						// A disk file must exist and have an accepted extension before anything is
						// added to the tree.
						File diskFile = new File(diskPath);
						if (!diskFile.exists()) {
							throw new Exception(
									"\u670d\u52a1\u5668\u78c1\u76d8\u6587\u4ef6 \"" + diskPath + "");
						}

						String extension = PoUtils.getFileExtension(diskPath);
						extension = extension.toLowerCase();
						if (!extension.equals(".doc") && !extension.equals("") && !extension.equals(".docm") && !extension.equals(".dot") && !extension.equals(".dotx") && !extension.equals(".dotm") && !extension.equals("") && !extension.equals("") && !extension.equals("") && !extension.equals("") && !extension.equals("") && !extension.equals("") && !extension.equals("") && !extension.equals(".xml")) {
							throw new Exception("\u5f53\u524d\u5f85\u6253\u5f00\u7684\u670d\u52a1\u5668\u78c1\u76d8\u6587\u6863\"" + documentUrl
									+ "\" \u7684\u6587\u4ef6\u6269\u5c55\u540d\u5c1a\u4e0d\u652f\u6301\u3002");
						}
					} else {
						webFile = 1;
					}

					openMode = OpenModeType.docNormalEdit;
					if (documentUrl.toLowerCase().endsWith(".doc")
							|| documentUrl.toLowerCase().endsWith("")
							|| documentUrl.toLowerCase().endsWith(".docm")
							|| documentUrl.toLowerCase().endsWith(".dot")
							|| documentUrl.toLowerCase().endsWith(".dotx")
							|| documentUrl.toLowerCase().endsWith(".dotm")
							|| documentUrl.toLowerCase().endsWith("")
							|| documentUrl.toLowerCase().endsWith("")) {
						if (openType != DocumentOpenType.Word) {
							throw new Exception("" + documentUrl
									+ "\" \u7684\u6587\u6863\u7c7b\u578b\u5b8c\u5168\u4e00\u81f4\u3002");
						}

						openMode = OpenModeType.docNormalEdit;
					} else if (!documentUrl.toLowerCase().endsWith("")
							&& !documentUrl.toLowerCase().endsWith("")
							&& !documentUrl.toLowerCase().endsWith("")) {
						if (documentUrl.toLowerCase().endsWith("")
								|| documentUrl.toLowerCase().endsWith("")) {
							if (openType != DocumentOpenType.PowerPoint) {
								throw new Exception("" + documentUrl
										+ "\" \u7684\u6587\u6863\u7c7b\u578b\u5b8c\u5168\u4e00\u81f4\u3002");
							}

							openMode = OpenModeType.pptNormalEdit;
						} else {
							// unknown extension: take the mode from the requested document type
							switch (openType) {
							case Word:
								openMode = OpenModeType.docNormalEdit;
								break;
							case Excel:
								openMode = OpenModeType.xlsNormalEdit;
								break;
							case PowerPoint:
								openMode = OpenModeType.pptNormalEdit;
								break;
							default:
								break;
							}
						}
					} else {
						if (openType != DocumentOpenType.Excel) {
							throw new Exception("" + documentUrl
									+ "\" \u7684\u6587\u6863\u7c7b\u578b\u5b8c\u5168\u4e00\u81f4\u3002");
						}

						openMode = OpenModeType.xlsNormalEdit;
					}

					switch (openMode) {
					case xlsNormalEdit:
					case xlsReadOnly:
					case xlsSubmitForm:
						this.viewStateType = "";
						break;
					case pptNormalEdit:
					case pptReadOnly:
						this.viewStateType = "";
						break;
					case docAdmin:
					case docCommentOnly:
					case docHandwritingOnly:
					case docNormalEdit:
					case docReadOnly:
					case docRevisionOnly:
					case docSubmitForm:
						this.viewStateType = "";
						break;
					default:
						break;
					}

					// Only the first successful open appends WebOpen; the checks above have
					// already run, so bad input still throws after a document was set.
					if (!this.opened) {
						String userName = "";
						Element webOpen = this.document
								.createElement("WebOpen");
						// Web paths are resolved against the servlet directory, while disk files
						// are copied to a temp file and referenced through a poserver.zz
						// opendiskdoc URL.
						if (webFile != 0) {
							webOpen.setAttribute("FileName",
									this.resolvePath(documentUrl));
						} else {
							String filePath = documentUrl;
							pos = documentUrl.indexOf("file://");
							if (pos >= 0) {
								filePath = documentUrl.substring(7);
							}

							// The name is whatever follows the later of the last / and the last \,
							// so mixed separators work; for example D:\docs/a\b.doc yields b.doc.
							pos = filePath.lastIndexOf("/");
							int backslashPos = filePath.lastIndexOf("\\");
							if (pos < backslashPos) {
								pos = backslashPos;
							}

							String fileName = filePath.substring(pos + 1);
							// The id packs the temp file, content type and original name as a
							// query-like string, then encodes it and deletes every +, / and = from
							// the encoded form.
							String fileId = "file=" + PoUtils.copyToTempFile(filePath)
									+ "&contenttype=application/octet-stream&" + "filename=" + fileName;
							fileId = PoUtils.encodeParam(fileId);
							fileId = fileId.replace("+", "").replace("/", "").replace("=", "");
							webOpen.setAttribute("FileName",
									("/poserver.zz" + "?" + "pgop=" + "opendiskdoc" + "&id=" + fileId));
						}

						// OpenMode and MakeType are written via String.valueOf, and DestFileName
						// is URL-encoded as UTF-8, so for example a space becomes +.
						webOpen.setAttribute("OpenMode", String.valueOf(openMode));
						webOpen.setAttribute("UserName", PoUtils.toBase64(userName));
						webOpen.setAttribute("DestFileName",
								URLEncoder.encode(destFileName, "UTF-8"));
						webOpen.setAttribute("MakeType", String.valueOf(makeType));
						this.document.getDocumentElement().appendChild(webOpen);
						this.opened = true;
						return;
					}
				} else {
					throw new Exception("destFileName"
							+ " \u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u5fc5\u987b\u4f20\u503c\u3002");
				}
			} else {
				throw new Exception("documentURL"
						+ " \u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u5fc5\u987b\u4f20\u503c\u3002");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}

	/**
	 * Works like openDocument but for a new blank document: the version picks a doc, xls or ppt
	 * edit mode, and FileName points at a poserver.zz createnewdoc URL. The destination name is
	 * checked before the opened flag, so a missing name throws even after a document was set.
	 */
	private void createDocument(DocumentVersion version, a makeType,
			String destFileName) {

		try {
			if (destFileName == null || destFileName.equals("")) {
				throw new Exception("destFileName"
						+ " \u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u5fc5\u987b\u4f20\u503c\u3002");
			}

			if (this.opened) {
				return;
			}

			// Created documents always carry this fixed user name, Base64-encoded below.
			String userName = "POFileMaker";
			Element webOpen = this.document.createElement("WebOpen");
			// Stays the Word edit mode for any version the switch does not match.
			OpenModeType openMode = OpenModeType.docNormalEdit;
			String file = "";
			String contentType = "";
			String fileName = "";
			switch (version) {
			case Word2003:
				this.viewStateType = "";
				openMode = OpenModeType.docNormalEdit;
				file = "";
				fileName = "";
				contentType = "";
				break;
			case Excel2003:
				this.viewStateType = "";
				openMode = OpenModeType.xlsNormalEdit;
				file = "";
				fileName = "";
				contentType = "";
				break;
			case PowerPoint2003:
				this.viewStateType = "";
				openMode = OpenModeType.pptNormalEdit;
				file = "";
				fileName = "";
				contentType = "";
				break;
			case Word2007:
				this.viewStateType = "";
				openMode = OpenModeType.docNormalEdit;
				file = "";
				fileName = "";
				contentType = "";
				break;
			case Excel2007:
				this.viewStateType = "";
				openMode = OpenModeType.xlsNormalEdit;
				file = "";
				fileName = "";
				contentType = "";
				break;
			case PowerPoint2007:
				this.viewStateType = "";
				openMode = OpenModeType.pptNormalEdit;
				file = "";
				fileName = "";
				contentType = "";
				break;
			default:
				break;
			}

			// Same id scheme as for disk files: fields joined, encoded, then stripped of every +,
			// / and =.
			String fileId = "file=" + file + "&contenttype=" + contentType + "&filename=" + fileName;
			fileId = PoUtils.encodeParam(fileId);
			fileId = fileId.replace("+", "").replace("/", "").replace("=", "");
			webOpen.setAttribute("FileName",
					("/poserver.zz" + "?" + "pgop=" + "createnewdoc" + "&id=" + fileId));
			webOpen.setAttribute("OpenMode", String.valueOf(openMode));
			webOpen.setAttribute("UserName", PoUtils.toBase64(userName));
			webOpen.setAttribute("DestFileName",
					URLEncoder.encode(destFileName, "UTF-8"));
			webOpen.setAttribute("MakeType", String.valueOf(makeType));
			this.document.getDocumentElement().appendChild(webOpen);
			this.opened = true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}

	/**
	 * The destination name is the last segment after both / and \, for example /docs/tpl/a.doc
	 * gives a.doc, and the open uses a.Office as the make type.
	 */
	public void fillDocument(String documentUrl, DocumentOpenType openType) {
		int pos = 0;
		String fileName = documentUrl;
		pos = documentUrl.lastIndexOf("/");
		if (pos >= 0) {
			fileName = fileName.substring(pos + 1);
		}

		pos = fileName.lastIndexOf("\\");
		if (pos >= 0) {
			fileName = fileName.substring(pos + 1);
		}

		this.openDocument(documentUrl, openType, a.Office, fileName);
	}

	/**
	 * Same as fillDocument, but the caller chooses the destination name.
	 */
	public void fillDocumentAs(String documentUrl, DocumentOpenType openType,
			String destFileName) {
		this.openDocument(documentUrl, openType, a.Office, destFileName);
	}

	/**
	 * Passes a.PDF instead of a.Office as the make type.
	 */
	public void fillDocumentAsPDF(String documentUrl, DocumentOpenType openType,
			String destFileName) {
		this.openDocument(documentUrl, openType, a.PDF, destFileName);
	}

	public void createDocumentAs(DocumentVersion version, String destFileName) {
		this.createDocument(version, a.Office, destFileName);
	}

	/**
	 * Word maps to Word2003 and Excel to Excel2003, and PowerPoint throws; any other value, null
	 * included, does nothing.
	 */
	public void createDocumentAsPDF(DocumentOpenType openType, String destFileName) {
		try {
			if (openType == DocumentOpenType.Word) {
				this.createDocument(DocumentVersion.Word2003, a.PDF, destFileName);
			} else if (openType == DocumentOpenType.Excel) {
				this.createDocument(DocumentVersion.Excel2003, a.PDF, destFileName);
			} else if (openType == DocumentOpenType.PowerPoint) {
				throw new Exception("\u76ee\u524d\u4e0d\u652f\u6301\u65b0\u5efaPowerPoint\u6587\u6863\u3002");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable propagates unchanged; the RuntimeException
		// return type only lets callers write throw sneakyThrow(t), and no value is ever returned.
		throw (T) thrown;
	}
}
