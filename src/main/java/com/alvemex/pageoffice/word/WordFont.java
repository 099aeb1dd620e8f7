/*
 * Records font settings as attributes on a Font element, which the constructor creates and appends
 * to a parent element of the shared document. Each setter stores its value in a field and at once
 * writes one attribute, overwriting that attribute on repeat calls. The constructor's defaults,
 * including single underline, are not written, so a property that was never set has no attribute
 * at all.
 */
package com.alvemex.pageoffice.word;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordFont {

	private Document document;
	private Element fontElement;
	private String name;
	private String nameAscii;
	private Color color;
	private float size;
	private boolean bold;
	private boolean italic;
	private WdUnderline underline;
	private boolean strikeThrough;
	private boolean shadow;
    
    /** 
     * 字体名称
     * @param name 字体名称
     */
	public void setName(String name) {
		this.name = name;

		// The face name is Base64-encoded, while setNameAscii writes its value as plain text.
		fontElement.setAttribute("Name", EncodingUtil
				.encodeBase64(this.name));
	}

    /** 
     * 西文字体名称
     * @param nameAscii 西文字体名称
     */
	public void setNameAscii(String nameAscii) {
		this.nameAscii = nameAscii;
		fontElement.setAttribute("NameAscii",nameAscii);
	}

    /** 
     * 颜色
     * @param color 颜色
     */
	public void setColor(Color color) {
		this.color = color;
		// Packs the color as red + green*256 + blue*65536, with red in the low byte, and alpha is
		// dropped; for example Color(0, 128, 255) gives 0 + 32768 + 16711680 = 16744448.
		int colorValue = this.color.getRed() + this.color.getGreen()*256 + this.color.getBlue() * 65536;
		fontElement.setAttribute("Color", String.valueOf(colorValue));
	}

    /** 
     * 字号大小
     * @param size 字号大小
     */
	public void setSize(float size) {
		this.size = size;
		// Written in float text form, so 10.5 becomes "10.5" and 12 becomes "12.0".
		fontElement.setAttribute("Size", String.valueOf(this.size));
	}

    /** 
     * 是否加粗
     * @param bold 加粗
     */
	public void setBold(boolean bold) {
		this.bold = bold;
		// Boolean font flags are written as "1" or "0", whereas WordDocumentWriter's root flags
		// use "true" and "false".
		fontElement.setAttribute("Bold", this.bold ? "1" : "0");
	}

    /** 
     * 是否斜体
     * @param italic 斜体
     */
	public void setItalic(boolean italic) {
		this.italic = italic;
		fontElement.setAttribute("Italic", this.italic ? "1" : "0");
	}

    /** 
     * 下划线样式
     * @param underline 下划线样式
     */
	public void setUnderline(WdUnderline underline) {
		this.underline = underline;
		// Maps each underline style to a fixed numeric code. The codes are not consecutive (5 and
		// 8, among others, never appear), so the ordinal cannot be written as WordParagraphFormat
		// does, and any constant not listed falls to default and keeps "0".
		String wtu= "0";
		switch (this.underline) {
		case wdUnderlineNone:
			wtu = "0";
			break;
		case wdUnderlineSingle:
			wtu = "1";
			break;
		case wdUnderlineWords:
			wtu = "2";
			break;
		case wdUnderlineDouble:
			wtu = "3";
			break;
		case wdUnderlineDotted:
			wtu = "4";
			break;
		case wdUnderlineThick:
			wtu = "6";
			break;
		case wdUnderlineDash:
			wtu = "7";
			break;
		case wdUnderlineDotDash:
			wtu = "9";
			break;
		case wdUnderlineDotDotDash:
			wtu = "10";
			break;
		case wdUnderlineWavy:
			wtu = "11";
			break;
		case wdUnderlineDottedHeavy:
			wtu = "20";
			break;
		case wdUnderlineDashHeavy:
			wtu = "23";
			break;
		case wdUnderlineDotDashHeavy:
			wtu = "25";
			break;
		case wdUnderlineDotDotDashHeavy:
			wtu = "26";
			break;
		case wdUnderlineWavyHeavy:
			wtu = "27";
			break;
		case wdUnderlineDashLong:
			wtu = "39";
			break;
		case wdUnderlineWavyDouble:
			wtu = "43";
			break;
		case wdUnderlineDashLongHeavy:
			wtu = "55";
			break;
		default:
			break;
		}
		fontElement.setAttribute("Underline", wtu);
	}

    /** 
     * 是否带删除线
     * @param strikeThrough 是否带删除线
     */
	public void setStrikeThrough(boolean strikeThrough) {
		this.strikeThrough = strikeThrough;
		fontElement.setAttribute("StrikeThrough", this.strikeThrough ? "1" : "0");
	}
	
    /** 
     * 是否显示阴影
     * @param shadow 是否显示阴影
     */
	public void setShadow(boolean shadow) {
		this.shadow = shadow;
		fontElement.setAttribute("Shadow", this.shadow ? "1" : "0");
	}
	
	protected WordFont(Document document, Element parentElement) {
		this.document = document;
		this.name = "";
		this.nameAscii = "";
		this.color = null;
		this.size = 0;
		this.bold = false;
		this.italic = false;
		this.underline = WdUnderline.wdUnderlineSingle;
		this.strikeThrough = false;
		this.shadow = false;
		this.fontElement = this.document.createElement("Font");
		parentElement.appendChild(fontElement);
	}
}
