/*
 * Does the same parsing and lookups as the servlet-based reader, but takes the posted XML as a
 * string through load and returns the closing markers from close instead of writing them. load
 * must run before any other method, since document, formFields and customSaveResult stay unset
 * until it succeeds. A second load replaces both documents but leaves earlier cached data regions
 * in the list.
 */
package com.alvemex.pageoffice.word;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WordDocumentReaderPHP {
	private NodeList formFields;
	private Document document;
	private ArrayList dataRegions = new ArrayList();

	private String customSaveResult;
	private int showSelfFirst = -1;
	private int showSelfSecond = -1;
	private int dataRegionCount;
	
	/**
	 * 从php页面获取数据
	 * @param recvData 接收的数据
	 */
    public void load(String recvData) {
		// customSaveResult is reset to empty first, so each load also clears any result set before
		// it.
		try {
			customSaveResult = "";
			InputStream is = new ByteArrayInputStream(recvData.getBytes(StandardCharsets.UTF_8));

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// DOCTYPE declarations are rejected in both the outer and the decoded document.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document docRequest = db.parse(is);

			is.close();

			NodeList nodeList = docRequest.getElementsByTagName("WordReader");
			// When WordReader is absent, ExcelReader and then File1 are checked so the message
			// names the reader that fits the data.
			if (nodeList.getLength() == 0) {
				nodeList = docRequest.getElementsByTagName("ExcelReader");
				if (nodeList.getLength() > 0) {
					throw new Exception("当前是Excel文档，您应该创建 com.alvemex.pageoffice.excel.WorkbookReader 对象获取数据。");
				}

				nodeList = docRequest.getElementsByTagName("File1");
				if (nodeList.getLength() > 0) {
					throw new Exception("当前是保存文件操作，您应该创建 PageOffice.FileSaver 对象获取文件。");
				}

				throw new Exception("An unexpected error occurred.");
			}

			Node node = docRequest.getDocumentElement();
			// The encoded payload is taken from the root's first child, which must be a text node
			// for getNodeValue to return it.
			node = node.getFirstChild();
			// 取得加密数据
			String docXml = node.getNodeValue();
			//解密
			docXml = EncodingUtil.decodeShifted(docXml);
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(
						docXml.getBytes(StandardCharsets.UTF_8));


				DocumentBuilderFactory dbf1 = DocumentBuilderFactory
						.newInstance();
				dbf1.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db1 = dbf1.newDocumentBuilder();
				document = db1.parse(bis);

				formFields = document.getDocumentElement().
						getElementsByTagName("HTMLFields");
				dataRegionCount = document.getDocumentElement().
						getElementsByTagName("DataRegion").getLength();

			} catch (Exception e) {

				// Parse failures of the decoded text all surface as this one message, without the
				// original cause.
				throw new Exception("Failed to decode data from WordDocument object.");

			}

		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}


	public void setCustomSaveResult(String customSaveResult) {
		this.customSaveResult = EncodingUtil.encodeBase64(customSaveResult);
	}


	public ArrayList getDataRegions() {
		// A cache smaller than the DataRegion count is cleared and rebuilt, so readers cached by
		// openDataRegion are replaced. Names are stored still Base64-encoded, as openDataRegion
		// expects.
		if (dataRegions.size() < this.dataRegionCount) {
			dataRegions.clear();
			NodeList nodeRangeList = document.getDocumentElement()
					.getElementsByTagName("DataRegion");
			Node regionNode;
			String drName;
			DataRegionReader dataRegion;
			for (int i = 0; i < nodeRangeList.getLength(); i++) {
				regionNode = nodeRangeList.item(i);
				drName = ((Element) regionNode).getAttribute("Name");
				dataRegion = new DataRegionReader(regionNode, drName);
				dataRegions.add(dataRegion);
			}
		}
		return dataRegions;
	}


	public DataRegionReader openDataRegion(String dataRegionName) {
		try {
			if (dataRegionName == null || dataRegionName.length() <= 0)
				throw new Exception("dataRegionName 参数不能为空。");
			// The PO_ prefix is added when absent, and the cache is then checked newest first with
			// a case-insensitive comparison.
			if (!dataRegionName.startsWith("PO_"))
				dataRegionName = "PO_" + dataRegionName;

			DataRegionReader dr;
			//查找内存中数据区域
			for (int i = dataRegions.size() - 1; i >= 0; i--) {
				dr = (DataRegionReader) dataRegions.get(i);
				if (EncodingUtil.decodeBase64(dr.name).toLowerCase()
						.equals(dataRegionName.toLowerCase()))
					return dr;
			}

			//遍历xml节点查找
			Node regionNode = null;
			// Only the root's direct element children are compared here. A match is cached under
			// the caller's prefixed name, Base64-encoded; if no child matches, the loop ends with
			// regionNode null and the method throws.
			for (regionNode = document.getDocumentElement().getFirstChild(); regionNode
					!= null; regionNode
							= regionNode.getNextSibling()) {

				if (regionNode.getNodeType() == Node.ELEMENT_NODE) {
					String drName = ((Element) regionNode).getAttribute("Name");
					String dataRegionName2 = EncodingUtil.decodeBase64(drName);
					if (dataRegionName2.toLowerCase().
							equals(dataRegionName.toLowerCase())) {
						dr = new DataRegionReader(regionNode, EncodingUtil.encodeBase64(dataRegionName));
						dataRegions.add(dr);
						return dr;
					}
				}
			}

			if (regionNode == null)
				throw new Exception("DataRegionName = \"" + dataRegionName + "\" 的数据区域不存在。");
			else
				return null;

		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public String close() {
		String strResult = "";
		// Both showSelf fields start at -1, so unless showSelfFirst becomes positive, only the
		// SaveOK marker and an optional custom result appear.
		if (showSelfFirst > 0) {

			String showSelfSecond1 = String.valueOf(showSelfFirst) + "_" + String.valueOf(showSelfSecond);
			strResult += "<!--PageOffice_ServerPage_ShowSelf_8EA6_" + showSelfSecond1 + "-->";

		}

		strResult += "<!--PageOffice_ServerPage_SaveOK_6E93-->";
		if (customSaveResult.length() > 0)
			strResult += "<!--PageOffice_CustomSaveResult_F03E" + customSaveResult + "-->";
		// Nothing is written here; the returned text is the whole reply.
		return strResult;
	}

	public String getFormField(String name) {
		try {
			Boolean find=false;
			// For example, "city" is looked up as the Base64 form of "CITY", against the Id or
			// Name of children of the first HTMLFields element.
			String fieldName = EncodingUtil.encodeBase64(name.toUpperCase());
			if (formFields == null)
				throw new Exception("名称为 \"" + name + "\" 的 Form 域不存在。");
			Node htmlFFieldsNode;
			Node node;
			NodeList htmlFieldList = formFields;
			if (htmlFieldList.getLength() > 0) {
				htmlFFieldsNode = htmlFieldList.item(0);
				for (node = htmlFFieldsNode.getFirstChild(); node
						!= null; node
								= node.getNextSibling()) {

					if (node.getNodeType() == Node.ELEMENT_NODE) {
						String id = ((Element) node).getAttribute("Id");
						String Name = ((Element) node).getAttribute("Name");
						if (fieldName.equals(id) || fieldName.equals(Name)) {
							find=true;
							try {
								// The value is Base64-decoded and then URL-decoded. If the element
								// has no child or decoding fails, the loop breaks with find true
								// and the method returns an empty string; an unmatched name gives
								// null.
								String formFieldValue = ((Element) node).getFirstChild().getNodeValue();
								//对接收的数据进行编码解码
								formFieldValue = EncodingUtil.decodeBase64(formFieldValue);

								formFieldValue = URLDecoder.decode(formFieldValue, "UTF-8");
								return formFieldValue;
							} catch (Exception ex) {
								break;
							}
						}
					}
				}
			}
			if(find==false)
				return null;

			return "";
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
