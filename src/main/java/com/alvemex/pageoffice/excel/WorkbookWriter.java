/*
 * Builds an in-memory XML document whose root is ExcelWriter and renders it as a scrambled value
 * inside hidden-input markup. The three setters mirror their flags as "true" or "false" attributes
 * on that root. openSheet and createSheet share the sheets list, so asking twice for the same name
 * returns the same SheetWriter. Names are encoded before they are stored or compared. The
 * two-argument toString rewrites tagged relative paths against the request path, then delegates to
 * the one-argument form, which serializes only when the key is empty.
 */
package com.alvemex.pageoffice.excel;

import java.nio.charset.StandardCharsets;
import com.alvemex.pageoffice.excelwriter.StringCodec;
import com.alvemex.pageoffice.excelwriter.Workbook;
import com.alvemex.pageoffice.excelwriter.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class WorkbookWriter 
{
	private Document document;
	private ArrayList sheets;
	private boolean disableSheetDoubleClick;
	private boolean disableSheetRightClick;
	private boolean disableSheetSelection;
	
	
	public WorkbookWriter()
	{
			sheets = new ArrayList();
			disableSheetDoubleClick = false;
			disableSheetRightClick = false;
			disableSheetSelection = false;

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
				// Any parser or configuration failure, including an unsupported feature, is
				// replaced by this fixed message and the cause is dropped.
				throw new Exception("Failed to create WorkbookWriter Object.");
			}
		} catch (Throwable e) {
			// Rethrows unchanged so the constructor can throw a checked exception without
			// declaring it.
			throw sneakyThrow(e);
		}

	}
	public void setDisableSheetDoubleClick(boolean disableSheetDoubleClick)
	{
		this.disableSheetDoubleClick = disableSheetDoubleClick;
		// Each call overwrites the attribute, so the last setting wins in the serialized XML.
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
	public String toString(String s)
	{
		// Only the empty key serializes the document; any other key returns the class name.
		if (s.equals("")) 
		{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			new XmlWriter(outStream).writeNode(this.document, null, 0);
			String xmlStr = outStream.toString(StandardCharsets.UTF_8);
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
		// Path rewriting changes the shared document, so it persists into later serializations.
		if (key.equals(""))
		{
			Workbook.makeTaggedPathsAbsolute(this.document, requestPath);
		}
		return toString(key);
	}
	public SheetWriter openSheet( String s) 
	{
		try {
			if (s == null || s.length() <= 0)
				throw new Exception("sheetName 参数不能为空。");
			String sheetNameStr = StringCodec.encodeBase64Utf8(s);
			
			// Scans from the newest entry; an existing encoded name returns the cached writer
			// instead of adding a duplicate.
			for (int i = this.sheets.size() - 1; i >= 0; i--) {
				SheetWriter tmpSheetObj = (SheetWriter) this.sheets.get(i);
				if (sheetNameStr.equals(tmpSheetObj.name)) {
					return tmpSheetObj;
				}
			}
			SheetWriter sheetObj = new SheetWriter(this.document, sheetNameStr);
			this.sheets.add(sheetObj);
			return sheetObj;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	public SheetWriter createSheet( String newSheetName,  SheetInsertType
	 insertPosition,  String relativeSheetName)
	{
		try {
			if (newSheetName == null || newSheetName.length() <= 0)
				throw new Exception("newSheetName 参数不能为空。");
			if (relativeSheetName == null || relativeSheetName.length() <= 0)
				throw new Exception("relativeSheetName 参数不能为空。");
			// Compares the raw names case-sensitively, so "Sheet1" and "sheet1" pass this check.
			if (newSheetName.equals(relativeSheetName))
				throw new Exception("新建 SheetWriter 的名称不能和 relativeSheetName 相同。");

			String sheetNameStr = StringCodec.encodeBase64Utf8(newSheetName);
			
			for (int i = this.sheets.size() - 1; i >= 0; i--) {
				SheetWriter tmpSheetObj = (SheetWriter) this.sheets.get(i);
				if (sheetNameStr.equals(tmpSheetObj.name)) 
				{
					// An existing sheet is returned as is, so the new insertPosition and
					// relativeSheetName are not applied.
					return tmpSheetObj;
				}
			}
			SheetWriter sheetObj = new SheetWriter(this.document, sheetNameStr);
			sheetObj.setInsertPosition(insertPosition, relativeSheetName);
			this.sheets.add(sheetObj);
			return sheetObj;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * T is inferred at each call site, so the unchecked cast lets any Throwable escape undeclared.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
		throw (T)t;
	}
	
}
