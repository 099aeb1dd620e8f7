/*
 * Adds an empty Border element on construction and sets no attributes on it here.
 */
package com.alvemex.pageoffice.word;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 边框：构造时向父节点追加一个 "Border" 元素。
 */
public class WordBorder {
	private Document document;
	private Element borderElement;

	protected WordBorder(Document document, Element parentElement) {
		this.document = document;
		this.borderElement = this.document.createElement("Border");
		// parentElement must belong to document, or appendChild throws a DOMException.
		parentElement.appendChild(borderElement);
	}
}
