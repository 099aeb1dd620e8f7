/*
 * Does the same reading as the servlet variant, but takes the posted payload as a string and
 * returns the response markers from close instead of writing them. load parses that string as XML,
 * checks that it is a reader document, unscrambles the root's first text child and parses the
 * result. The region and form-field lookups then read that parsed document, so load must run
 * first.
 */
package com.alvemex.pageoffice.wordreader;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

@Deprecated
public class WordDocumentPHP {

	private org.w3c.dom.Document document;
	private ArrayList dataRegions = new ArrayList();
	private org.w3c.dom.NodeList formFields;
	private String customSaveResult;
	private int showSelfFirst = -1;
	private int showSelfSecond = -1;
	private int dataRegionCount;

	public void load(String PostData) {
		try {
			customSaveResult = "";
			InputStream in;
			in = new ByteArrayInputStream(PostData.getBytes(StandardCharsets.UTF_8));
			
            javax.xml.parsers.DocumentBuilderFactory factory;
            factory=javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // This feature makes the parser reject any DOCTYPE declaration in the posted text.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder builder=factory.newDocumentBuilder();
            org.w3c.dom.Document xmlDoc = builder.parse(in);
			in.close();

			// Other reader payloads are recognized by their tags, so the thrown message points to
			// the matching handler.
			if (xmlDoc.getElementsByTagName("WordReader").getLength() == 0) {
				if (xmlDoc.getElementsByTagName("ExcelReader").getLength() > 0) {
					Exception e = new Exception("当前是Excel文档，您应该创建 com.alvemex.pageoffice.ExcelReader.Workbook 对象获取数据。");
					throw e;
				} else if (xmlDoc.getElementsByTagName("File1").getLength() > 0) {
					Exception e = new Exception(
							"当前是保存文件操作，您应该创建 PageOffice.FileSaver 对象获取文件。");
					throw e;
				} else {
					Exception e = new Exception(
							"An unexpected error occurred.");
					throw e;
				}
			}
			org.w3c.dom.Node pt = xmlDoc.getDocumentElement()
					.getFirstChild();
			// A root with no children makes this throw a NullPointerException, which is rethrown
			// unchanged.
			String xmlstr = pt.getNodeValue();
			xmlstr = TextCodec.decodeScrambled(xmlstr);
			try {
				in = new ByteArrayInputStream(xmlstr.getBytes(StandardCharsets.UTF_8));               
	            factory=javax.xml.parsers.DocumentBuilderFactory.newInstance();
	            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	            builder=factory.newDocumentBuilder();
				document = builder.parse(in);
                                
                                formFields = document.getDocumentElement().getElementsByTagName("HTMLFields");
                                dataRegionCount = document.getDocumentElement().getElementsByTagName("DataRegion").getLength();
			} catch (Exception ex) {
				// Any parse failure of the unscrambled text becomes this generic message, and the
				// original cause is dropped.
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
		// The cache is rebuilt only while it holds fewer entries than the region count. Single
		// entries added by openDataRegion may therefore be cleared by a later call and replaced
		// with fresh objects for every DataRegion element at any depth.
		if (this.dataRegions.size() < this.dataRegionCount) {
			this.dataRegions.clear();
			org.w3c.dom.NodeList nd = this.document.getDocumentElement().getElementsByTagName("DataRegion");
			for (int i = 0; i < nd.getLength(); i++) {
				org.w3c.dom.Node pt = nd.item(i);
				// The Name attribute is handed over still encoded, which is what DataRegion
				// decodes.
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
				// With the prefix added, "Title" and "PO_Title" resolve to the same region.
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

			// Only the root's direct children are scanned, and any element with a matching Name
			// qualifies, unlike the descendant search in getDataRegions.
			while (pt != null) {
				if (pt.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					String aname = ((org.w3c.dom.Element) pt).getAttribute("Name");
					String sname = TextCodec.decode(aname);
					if (sname.toLowerCase().equals(dataRegionName.toLowerCase())) {
						// The cached name is re-encoded from the prefixed request, so its letter
						// case follows the caller, not the document.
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

	public String close() {
		String res = "";
		// The show-self marker appears only for a positive first value; both fields start at -1.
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
		return res;
	}

	public String getFormField(String name) {
		try {
			boolean bFound = false;
			// An Id or Name attribute matches only if it equals the Base64 of the upper-cased name
			// exactly.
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
								// URL decoding follows, so "a%20b" and "a+b" both yield "a b".
								sResult = java.net.URLDecoder.decode(sResult, "UTF-8");
								return sResult;
							} catch (Exception ex) {

							}
							// A matching field with missing or undecodable text stops the search,
							// and the method then returns an empty string rather than null.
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
