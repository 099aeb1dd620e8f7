/*
 * Builds an in-memory DOM whose root is an ExcelWriter element, hands out Sheet objects that share
 * it, and renders the tree as a hidden HTML input. The constructor must run first, because every
 * other member reads document. openSheet and createSheet look sheets up by their name encoded with
 * StringCodec.encodeBase64Utf8 and return an existing one, so each name yields one Sheet per
 * workbook. The three setters mirror their flags onto root attributes. toString serialises through
 * XmlWriter and StringCodec.scramble; the two-argument form first rewrites relative tagged paths
 * in cell values.
 */
package com.alvemex.pageoffice.excelwriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Workbook 
{
	private Document document;
	/**
	 * Sheets handed out so far, in creation order; both lookups search it from the end.
	 */
	private ArrayList sheets;
	private boolean disableSheetDoubleClick;
	private boolean disableSheetRightClick;
	private boolean disableSheetSelection;
	
	
	public Workbook()
	{
			sheets = new ArrayList();
			disableSheetDoubleClick = false;
			disableSheetRightClick = false;
			disableSheetSelection = false;

		// The root element comes from parsing a fixed string; any parse failure becomes an
		// Exception with a fixed message, which sneakyThrow rethrows although the constructor
		// declares no checked exception.
		try {
			try {
				String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<ExcelWriter></ExcelWriter>";

				ByteArrayInputStream xmlstream = new ByteArrayInputStream(xmlStr.getBytes());
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 禁止 DOCTYPE 声明，防止XXE漏洞
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				this.document = factory.newDocumentBuilder().parse(xmlstream);
			} catch (Exception e) {
				throw new Exception("Failed to create Workbook Object.");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}
	public void setDisableSheetDoubleClick(boolean disableSheetDoubleClick)
	{
		this.disableSheetDoubleClick = disableSheetDoubleClick;
		// The attribute is always written, as "true" or "false"; XmlWriter drops only empty
		// attribute values, so both states reach the output.
		document.getDocumentElement()
				.setAttribute(
						"DisableSheetDoubleClick",
						(this.disableSheetDoubleClick == true) ? "true" : "false");
	}
	public void setDisableSheetRightClick(boolean disableSheetRightClick)
	{
		this.disableSheetRightClick = disableSheetRightClick;
		document.getDocumentElement().setAttribute("DisableSheetRightClick",
				(this.disableSheetRightClick == true) ? "true" : "false");
	}
	public void setDisableSheetSelection(boolean disableSheetSelection)
	{
		this.disableSheetSelection = disableSheetSelection;
		document.getDocumentElement().setAttribute("DisableSheetSelection",
				(this.disableSheetSelection == true) ? "true" : "false");
	}
	/**
	 * Only an empty argument produces markup; any other value just returns the class name.
	 */
	public String toString(String s)
	{
		if (s.equals("")) 
		{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// Writing the Document node prints the XML declaration and then the root element, and
			// the writer flushes into outStream before its content is read.
			new XmlWriter(outStream).writeNode(this.document, null, 0);
			String xmlStr = outStream.toString();
			// 编码
			String base64str = StringCodec.scramble(xmlStr);
			return "<input type=\"hidden\" name=\"__VIEWSTATEPOXLS\" id=\"__VIEWSTATEPOXLS\" value=\""
					+ base64str + "";

		} 
		else 
		{
			return this.getClass().getName();
		}
	}
	/**
	 * 提供输出Excel文档写操作的内容对象的方法
	 * @param key 内部调用校验值
	 * @param requestPath 当前请求的URL路径，用于补全相对路径
	 * @return 返回写操作的HTML文本
	 */
	public String toString(String key, String requestPath)
	{
		// Paths are rewritten only for the empty key, and in place, so later calls see the
		// rewritten values.
		if (key.equals(""))
		{
			makeTaggedPathsAbsolute(this.document, requestPath);
		}
		return toString(key);
	}
	/**
	 * Makes the relative paths tagged in a workbook document's cell values absolute against the
	 * page's folder (both workbook writers use it).
	 */
	public static void makeTaggedPathsAbsolute(Document document, String requestPath)
	{
		// Every Cell element in the document is visited, whichever sheet it belongs to.
		NodeList cellNodes = document.getElementsByTagName("Cell");
		for (int i = 0; i < cellNodes.getLength(); i++)
		{
			Element cell = (Element) cellNodes.item(i);
			String value = StringCodec.decodeBase64Utf8(cell.getAttribute("Value"));
			String tag = StringCodec.extractTaggedContent(value);
			// Cells whose decoded value holds no tagged content are left untouched.
			if (tag.equals(""))
				continue;
			String lower = tag.toLowerCase();
			if (!(lower.startsWith("{poserverpage}") || lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("/")))
			{
				// Example: requestPath /app/doc/edit.jsp and tag img/a.png give
				// /app/doc/img/a.png. With no slash in requestPath, lastIndexOf gives -1, the
				// prefix is empty and the tag stays as it was. value.replace swaps every
				// occurrence of the tag in the decoded value before it is encoded again.
				String newURL = requestPath.substring(0, requestPath.lastIndexOf("/") + 1) + tag;
				cell.setAttribute("Value", StringCodec.encodeBase64Utf8(value.replace(tag, newURL)));
			}
		}
	}
	public Sheet openSheet( String s) 
	{
		try {
			// A null or empty name raises an Exception, which sneakyThrow passes on unchecked.
			if (s == null || s.length() <= 0)
				throw new Exception("sheetName 参数不能为空。");
			String sheetNameStr = StringCodec.encodeBase64Utf8(s);
			
			// Names are compared in encoded form, so asking twice for one name returns the same
			// Sheet.
			for (int i = this.sheets.size() - 1; i >= 0; i--) {
				Sheet tmpSheetObj = (Sheet) this.sheets.get(i);
				if (sheetNameStr.equals(tmpSheetObj.name)) {
					return tmpSheetObj;
				}
			}
			// A new Sheet gets the shared document and the encoded name, and is remembered for
			// later lookups.
			Sheet sheetObj = new Sheet(this.document, sheetNameStr);
			this.sheets.add(sheetObj);
			return sheetObj;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	public Sheet createSheet( String newSheetName,  SheetInsertType
	 insertPosition,  String relativeSheetName)
	{
		try {
			if (newSheetName == null || newSheetName.length() <= 0)
				throw new Exception("newSheetName 参数不能为空。");
			if (relativeSheetName == null || relativeSheetName.length() <= 0)
				throw new Exception("relativeSheetName 参数不能为空。");
			// The two names must differ; they are compared as given, before encoding.
			if (newSheetName.equals(relativeSheetName))
				throw new Exception("新建 Sheet 的名称不能和 relativeSheetName 相同。");

			String sheetNameStr = StringCodec.encodeBase64Utf8(newSheetName);
			
			for (int i = this.sheets.size() - 1; i >= 0; i--) {
				Sheet tmpSheetObj = (Sheet) this.sheets.get(i);
				// When the name already exists, the stored Sheet is returned and insertPosition
				// and relativeSheetName are ignored.
				if (sheetNameStr.equals(tmpSheetObj.name)) 
				{
					return tmpSheetObj;
				}
			}
			Sheet sheetObj = new Sheet(this.document, sheetNameStr);
			sheetObj.setInsertPosition(insertPosition, relativeSheetName);
			this.sheets.add(sheetObj);
			return sheetObj;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * Casting to the inferred type parameter lets a checked Throwable leave a method that does not
	 * declare it. The method never returns normally; callers write throw sneakyThrow(e) only so
	 * that Java's flow rules see the branch end.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
		throw (T)t;
	}
	
}
