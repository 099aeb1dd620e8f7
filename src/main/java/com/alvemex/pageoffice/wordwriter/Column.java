/*
 * Subclass of WordColumnWriter that adds no behavior of its own.
 */
package com.alvemex.pageoffice.wordwriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.word.WordColumnWriter;

/**
 * 表格的列（与 WordColumnWriter 写出相同的 XML）
 */
public class Column extends WordColumnWriter {

	/**
	 * Package-private, so only this package creates columns; arguments pass through unchanged.
	 */
	Column(Document document, Element parentElement, int index) {
		super(document, parentElement, index);
	}
}
