/*
 * Exposes WordParagraphFormat in this package; only classes here can build one, passing the
 * section element it belongs to.
 */
package com.alvemex.pageoffice.wordwriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.word.WordParagraphFormat;

/**
 * 段落属性（与 WordParagraphFormat 写出相同的 XML）
 */
public class ParagraphFormat extends WordParagraphFormat {

	ParagraphFormat(Document document, Element section) {
		super(document, section);
	}
}
