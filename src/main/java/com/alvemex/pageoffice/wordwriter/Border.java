/*
 * Subclass of WordBorder that adds no behavior; its constructor passes both arguments straight
 * through.
 */
package com.alvemex.pageoffice.wordwriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.word.WordBorder;

/**
 * 边框（与 WordBorder 写出相同的 XML）
 */
public class Border extends WordBorder {

	Border(Document document, Element parentElement) {
		super(document, parentElement);
	}
}
