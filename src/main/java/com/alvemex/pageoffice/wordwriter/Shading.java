/*
 * Exposes WordShading in this package; its package-private constructor keeps creation within this
 * package's own classes.
 */
package com.alvemex.pageoffice.wordwriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.word.WordShading;

/**
 * 底纹属性（与 WordShading 写出相同的 XML）
 */
public class Shading extends WordShading {

	Shading(Document document, Element parentElement) {
		super(document, parentElement);
	}
}
