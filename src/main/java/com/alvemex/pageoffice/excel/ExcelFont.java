/*
 * Wraps one Font element appended to a cell's element. Each setter stores the value and writes it
 * as an attribute right away, so only properties that were set appear in the XML.
 */
package com.alvemex.pageoffice.excel;

import com.alvemex.pageoffice.excelwriter.StringCodec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 单元格文字。
*/
public class ExcelFont {
	private Document document;
	private Element fontElement;
	private String name;
	private float size;
	private boolean bold;
	private boolean italic;

	/** 
	 设置字体名称。
	*/
	public void setName(String value) {
		this.name = value;

		// Only the name is Base64-encoded; size and style flags are written as plain text.
		this.fontElement.setAttribute("Name", StringCodec.encodeBase64Utf8(this.name));
	}

	/** 
	 设置字号。
	*/
	public void setSize(float value) {
		this.size = value;
		// String.valueOf on a float writes size 12 as "12.0".
		this.fontElement.setAttribute("Size", String.valueOf(this.size));
	}

	/** 
	 设置字体是否粗体。
	*/
	public void setBold(boolean value) {
		this.bold = value;
		// Flags are written as "1" or "0", unlike the cell's ReadOnly, which uses "true" or
		// "false".
		this.fontElement.setAttribute("Bold", this.bold ? "1" : "0");
	}

	/** 
	 设置字体是否倾斜。
	*/
	public void setItalic(boolean value) {
		this.italic = value;
		this.fontElement.setAttribute("Italic", this.italic ? "1" : "0");
	}

	/** 
	 构造函数。
	 param doc 保存数据信息的Dom对象。
	 param parent 添加文字信息的父节点。
	*/
	protected ExcelFont(Document doc, Element parent) {
		this.document = doc;
		this.name = "";
		this.size = 0;
		this.bold = false;
		this.italic = false;
		this.fontElement = this.document.createElement("Font");
		//将节点添加到父节点中
		parent.appendChild(this.fontElement);
	}
}
