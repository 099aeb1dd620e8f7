/*
 * A cell border that adds nothing to ExcelBorder and only forwards the document and parent
 * element.
 */
package com.alvemex.pageoffice.excelwriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.excel.ExcelBorder;

/**
 * 单元格边框（与 ExcelBorder 写出相同的 XML）
 */
public class Border extends ExcelBorder {

	Border(Document doc, Element parent) {
		super(doc, parent);
	}
}
