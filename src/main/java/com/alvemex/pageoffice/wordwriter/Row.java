/*
 * Exposes WordRowWriter here; Table.openRow creates one per index and caches it, so reopening an
 * index reuses that Row.
 */
package com.alvemex.pageoffice.wordwriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.word.WordRowWriter;

/**
 * 表格的行（与 WordRowWriter 写出相同的 XML）
 */
public class Row extends WordRowWriter {

	Row(Document document, Element tableElement, int index) {
		super(document, tableElement, index);
	}
}
