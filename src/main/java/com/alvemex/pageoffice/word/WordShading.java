/*
 * Creates a Shading element under a given parent element and writes a background color to it as
 * one packed integer.
 */
package com.alvemex.pageoffice.word;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordShading {

	private Document document;
	private Element shadingElement;
	private Color patternColor;
	

    /** 
     * 设置背景颜色
     * @param patternColor 背景颜色
     */
	public void setBackgroundPatternColor(Color patternColor) {
		this.patternColor = patternColor;
		// Uses the same packing as WordFont colors, so Color(255, 255, 0) gives 255 + 65280 =
		// 65535.
		int colorValue = this.patternColor.getRed() + this.patternColor.getGreen()*256 + this.patternColor.getBlue() * 65536;
		 shadingElement.setAttribute("BackgroundPatternColor", String.valueOf(colorValue));
	}
	
	 protected WordShading(Document document, Element parentElement) {
		 this.document = document;
		 this.patternColor = null;
		 this.shadingElement = this.document.createElement("Shading");
		 parentElement.appendChild(shadingElement);
	 }

}
