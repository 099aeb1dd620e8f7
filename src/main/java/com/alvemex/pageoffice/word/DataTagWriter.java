/*
 * Each construction appends its own element, so two writers with the same name leave two DataTag
 * elements.
 */
package com.alvemex.pageoffice.word;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 数据标签：构造时向文档根节点追加一个 "DataTag" 元素，Name 为编码后的名称。
 */
public class DataTagWriter {

	/** 数据标签名称（编码后） */
	protected String name;
	private Document document;
	private Element element;

	DataTagWriter(Document document, String name) {
		this.name = name;
		this.document = document;
		this.element = this.document.createElement("DataTag");
		this.element.setAttribute("Name", name);
		// Needs an existing root element, because getDocumentElement() returns null without one
		// and this line then throws.
		this.document.getDocumentElement().appendChild(this.element);
	}
}
