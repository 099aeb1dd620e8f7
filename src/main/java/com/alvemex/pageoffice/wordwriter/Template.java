/*
 * WordDocument.getTemplate creates one over its DOM on first use and caches it.
 */
package com.alvemex.pageoffice.wordwriter;

import org.w3c.dom.Document;

import com.alvemex.pageoffice.word.WordTemplate;

/**
 * 模板定义（与 WordTemplate 写出相同的 XML）
 */
public class Template extends WordTemplate {

	Template(Document document) {
		super(document);
	}
}
