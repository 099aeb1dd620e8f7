/*
 * Exposes WordFont in this package; its package-private constructor lets only classes here create
 * one for a parent element.
 */
package com.alvemex.pageoffice.wordwriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.word.WordFont;

/**
 * 字体属性（与 WordFont 写出相同的 XML）
 */
public class Font extends WordFont {

	Font(Document document, Element parentElement) {
		super(document, parentElement);
	}
}
