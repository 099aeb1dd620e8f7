/*
 * Reads a posted reader payload from a servlet request and answers the client through the
 * response. The constructor parses the body as XML, rejects other payload kinds, unscrambles the
 * root's first text child and parses that as the working document, which every later method reads.
 * Data regions are cached in one list shared by getDataRegions and openDataRegion. Form fields are
 * matched by encoded id or name, and close writes the result markers.
 */
package com.alvemex.pageoffice.wordreader;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

@Deprecated
public class WordDocument {

	private javax.servlet.http.HttpServletRequest request;
	private javax.servlet.http.HttpServletResponse response;
	private org.w3c.dom.Document document;
	private ArrayList dataRegions = new ArrayList();
	private org.w3c.dom.NodeList formFields;
	private String customSaveResult;
	private int showSelfFirst;
	private int showSelfSecond;
	private int dataRegionCount;

	public WordDocument(javax.servlet.http.HttpServletRequest request,
			javax.servlet.http.HttpServletResponse response) {
		try {
			this.request = request;
			this.response = response;
			this.showSelfFirst = -1;
			this.showSelfSecond = -1;
			request.setCharacterEncoding("utf-8");
			customSaveResult = "";
			javax.servlet.ServletInputStream inputStream = this.request.getInputStream();

			javax.xml.parsers.DocumentBuilderFactory factory;
			javax.xml.parsers.DocumentBuilder builder;
			org.w3c.dom.Document xmlDoc;


		       factory=javax.xml.parsers.DocumentBuilderFactory.newInstance();
	        // With this feature set, the parser fails on any DOCTYPE declaration instead of
	        // processing it.
	        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        builder=factory.newDocumentBuilder();
			xmlDoc = builder.parse(inputStream);
			inputStream.close();

			// Payloads meant for other readers are told apart by their tags, so the thrown message
			// points to the matching handler.
			if (xmlDoc.getElementsByTagName("WordReader").getLength() == 0) {
				if (xmlDoc.getElementsByTagName("ExcelReader").getLength() > 0) {
					Exception e = new Exception("当前是Excel文档，您应该创建 com.alvemex.pageoffice.ExcelReader.Workbook 对象获取数据。");
					throw e;
				} else if(xmlDoc.getElementsByTagName("File1").getLength() > 0){
					Exception e = new Exception(
							"当前是保存文件操作，您应该创建 PageOffice.FileSaver 对象获取文件。");
					throw e;
				} else{
					Exception e = new Exception(
							"An unexpected error occurred.");
					throw e;
				}
			}
			// The root's first child must be a text node holding the scrambled inner document; a
			// root with no children throws a NullPointerException here, which is rethrown as is.
			org.w3c.dom.Node pt = xmlDoc.getDocumentElement()
					.getFirstChild();
			String xmlstr = pt.getNodeValue();
			xmlstr = TextCodec.decodeScrambled(xmlstr);
			InputStream in;
			try {
				in = new ByteArrayInputStream(xmlstr.getBytes(StandardCharsets.UTF_8));
				
		        factory=javax.xml.parsers.DocumentBuilderFactory.newInstance();
		        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        builder=factory.newDocumentBuilder();
				document = builder.parse(in);
                                
                                formFields = document.getDocumentElement().getElementsByTagName("HTMLFields");
                                dataRegionCount = document.getDocumentElement().getElementsByTagName("DataRegion").getLength();
			} catch (Exception ex) {
				Exception e = new Exception("Failed to decode data from WordDocument object.");
				throw e;
			}

		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public void setCustomSaveResult(String sValue) {
		this.customSaveResult = TextCodec.encode(sValue);
	}

	public ArrayList getDataRegions() {
		// The cache is rebuilt only while it holds fewer entries than the document's region count.
		// openDataRegion adds single entries, so a later call here may clear those and replace
		// them with fresh objects for every region at any depth.
		if (this.dataRegions.size() < this.dataRegionCount) {
			this.dataRegions.clear();
			org.w3c.dom.NodeList nd = this.document.getDocumentElement().getElementsByTagName("DataRegion");
			for (int i = 0; i < nd.getLength(); i++) {
				org.w3c.dom.Node pt = nd.item(i);
				// The Name attribute is passed still encoded, the form DataRegion decodes for its
				// name.
				String adecodedName = ((org.w3c.dom.Element) pt).getAttribute("Name");
				com.alvemex.pageoffice.wordreader.DataRegion dataRegion = new com.alvemex.pageoffice.wordreader.DataRegion(
						pt, adecodedName);
				dataRegions.add(dataRegion);
			}
		}
		return dataRegions;
	}

	public DataRegion openDataRegion(String dataRegionName) {
		try {
			Exception e;
			if (dataRegionName != null && dataRegionName.length() > 0) {
				// Names are matched with the prefix, so "Title" and "PO_Title" find the same
				// region.
				if (!dataRegionName.startsWith("PO_")) {
					dataRegionName = "PO_" + dataRegionName;
				}
			} else {
				e = new Exception("dataRegionName 参数不能为空。");
				throw e;
			}

			for (int i = this.dataRegions.size() - 1; i >= 0; i--) {
				com.alvemex.pageoffice.wordreader.DataRegion dataRegion = (com.alvemex.pageoffice.wordreader.DataRegion) this.dataRegions
						.get(i);
				String sname = TextCodec.decode(dataRegion.encodedName);
				if (sname.toLowerCase().equals(dataRegionName.toLowerCase())) {
					return dataRegion;
				}
			}

			org.w3c.dom.Node pt;
			pt = this.document.getDocumentElement().getFirstChild();

			// Only direct children of the root are scanned here, and any element with a matching
			// Name counts, unlike getDataRegions, which collects DataRegion elements at any depth.
			while (pt != null) {
				if (pt.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					String aname = ((org.w3c.dom.Element) pt).getAttribute("Name");
					String sname = TextCodec.decode(aname);
					if (sname.toLowerCase().equals(dataRegionName.toLowerCase())) {
						// The cached name is re-encoded from the prefixed request, so its letter
						// case follows the caller rather than the document.
						aname = TextCodec.encode(dataRegionName);
						com.alvemex.pageoffice.wordreader.DataRegion dataRegion = new com.alvemex.pageoffice.wordreader.DataRegion(
								pt, aname);
						this.dataRegions.add(dataRegion);
						return dataRegion;
					}
				}
				pt = pt.getNextSibling();
			}
			if (pt == null) {
				String info = "DataRegionName = \"" + dataRegionName
						+ "\" 的数据区域不存在。";
				e = new Exception(info);
				throw e;
			}
			return null;

		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public void close() {
		String res = "";
		// The show-self marker is added only for a positive first value; both fields start at -1.
		if (this.showSelfFirst > 0) {
			res += "<!--PageOffice_ServerPage_ShowSelf_8EA6_"
					+ String.valueOf(showSelfFirst) + "_"
					+ String.valueOf(showSelfSecond) + "-->";
		}
		res += "<!--PageOffice_ServerPage_SaveOK_6E93-->";

		if (this.customSaveResult.length() > 0) {
			res += "<!--PageOffice_CustomSaveResult_F03E" + this.customSaveResult
					+ "-->";
		}
		try {
			// If the writer cannot be obtained, for example because the output stream was already
			// taken, the same text is written as bytes in the platform default charset.
			PrintWriter out = this.response.getWriter();
			out.print(res);
		} catch (Exception e) {
			OutputStream outputStream;
			try {
				outputStream = this.response.getOutputStream();
				outputStream.write(res.getBytes());
			} catch (IOException e1) {
				throw sneakyThrow(e1);
			}

		}
	}

	public String getFormField(String name) {
		try {
			boolean bFound = false;
			// Matching compares encoded strings, so an Id or Name attribute matches only if it is
			// exactly the Base64 of the upper-cased name.
			String id = TextCodec.encode(name.toUpperCase());
			org.w3c.dom.Node nd;
			if (formFields == null) {
				Exception e = new Exception("名称为 \""
						+ name+"\" 的 Form 域不存在。");
				throw e;
			}
			if (formFields.getLength() > 0) {
				nd = formFields.item(0);
				nd = nd.getFirstChild();
				while (nd != null) {
					if (nd.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
						String aid = ((org.w3c.dom.Element) nd)
								.getAttribute("Id");
						String aname = ((org.w3c.dom.Element) nd)
								.getAttribute("Name");
						if (id.equals(aid) || id.equals(aname)) {
							try {
								bFound = true;
								String nodeValue = ((org.w3c.dom.Element) nd)
										.getFirstChild().getNodeValue();
								String sResult = TextCodec.decode(nodeValue);
								// The decoded text is also URL-decoded, so "a%20b" and "a+b" both
								// come back as "a b".
								sResult = java.net.URLDecoder.decode(sResult, "UTF-8");
								return sResult;
							} catch (Exception ex) {

							}
							// A matching field whose text is missing or cannot be decoded ends the
							// search, and the method then returns an empty string instead of null.
							break;
						}

					}
					nd = nd.getNextSibling();
				}

			}
			if (!bFound) {
				return null;
			}
			return "";
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
