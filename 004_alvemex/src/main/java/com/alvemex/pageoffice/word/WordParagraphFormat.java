/*
 * Records paragraph formatting as attributes on a ParagraphFormat element, which the
 * package-private constructor creates and appends to a given parent element of the shared DOM
 * document. The constructor sets default field values but writes no attributes, so an attribute
 * appears only once its setter is called. Enum settings are stored as their ordinal, so reordering
 * the enum constants changes the numbers written.
 */
package com.alvemex.pageoffice.word;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordParagraphFormat {

	private Document document;
	private Element paragraphElement;
	private WdLineSpacing lineSpacingRule;
	private float firstLineIndent;
	private WdParagraphAlignment alignment;

    /** 
     * 行间距
     * @param lineSpacingRule 行间距
     */
	public void setLineSpacingRule(WdLineSpacing lineSpacingRule) {
		this.lineSpacingRule = lineSpacingRule;
		paragraphElement.setAttribute("LineSpacingRule", String.valueOf(this.lineSpacingRule.ordinal()));
	}

    /** 
     * 首行距离左边界距离
     * @param firstLineIndent 首行距离
     */
	public void setFirstLineIndent(float firstLineIndent) {
		this.firstLineIndent = firstLineIndent;
		// String.valueOf on a float always includes a decimal part, so an indent of 2 is written
		// as "2.0".
		paragraphElement.setAttribute("FirstLineIndent",  String.valueOf(this.firstLineIndent));
	}

    /** 
     * 段落式样
     * @param alignment 段落式样
     */
	public void setAlignment(WdParagraphAlignment alignment) {
		this.alignment = alignment;
		paragraphElement.setAttribute("Alignment", String.valueOf(this.alignment.ordinal()));
	}

	WordParagraphFormat(Document document, Element parentElement) {
		this.document = document;
		this.lineSpacingRule = WdLineSpacing.wdLineSpaceSingle;
		this.firstLineIndent = 0;
		this.alignment = WdParagraphAlignment.wdAlignParagraphLeft;
		paragraphElement = this.document.createElement("ParagraphFormat");
		parentElement.appendChild(paragraphElement);
	}
		
}
