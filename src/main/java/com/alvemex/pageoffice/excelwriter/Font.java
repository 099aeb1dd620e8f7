/*
 * Reuses ExcelFont's XML writing unchanged; the package-private constructor means only this
 * package's code, such as Table.getFont, creates one.
 */
package com.alvemex.pageoffice.excelwriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.excel.ExcelFont;

/**
 * 单元格文字（与 ExcelFont 写出相同的 XML）
 */
public class Font extends ExcelFont {

	Font(Document doc, Element parent) {
		super(doc, parent);
	}
}
