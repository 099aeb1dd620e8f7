/*
 * Wraps one Border element created under a parent node. Each setter stores its value and
 * immediately writes a matching attribute, so only properties that were actually set appear in the
 * XML; the constructor's defaults stay in fields only.
 */
package com.alvemex.pageoffice.excel;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 单元格边框。
*/
public class ExcelBorder {
	/** 
	 构造函数。
	 param doc 保存数据信息的Dom对象。
	 param parent 添加边框信息的父节点。
	*/
	protected ExcelBorder(Document doc, Element parent) {
		this.borderType = XlBorderType.xlFullGrid;
		this.lineStyle = XlBorderLineStyle.xlContinuous;
		this.weight = XlBorderWeight.xlThin;
		borderElement = doc.createElement("Border");
		parent.appendChild(borderElement);
	}

	private Element borderElement;
	private XlBorderType borderType;
	private XlBorderLineStyle lineStyle;
	private XlBorderWeight weight;
	private Color lineColor;

	/** 
	 设置边框类型。
	*/
	public void setBorderType(XlBorderType value) {
		borderType = value;
		borderElement.setAttribute("Type", String.valueOf(borderType.ordinal()));
	}

	/** 
	 设置线条的样式（无、单线、点划线等）。
	*/
	public void setLineStyle(XlBorderLineStyle value) {
		lineStyle = value;
		// Writes the ordinal plus one, so the enum's first constant is written as 1; Type above
		// uses the raw ordinal.
		borderElement.setAttribute("LineStyle", String.valueOf(lineStyle.ordinal() + 1));
	}

	/** 
	 设置线条的宽窄。
	*/
	public void setWeight(XlBorderWeight value) {
		weight = value;
		borderElement.setAttribute("Weight", String.valueOf(weight.ordinal() + 1));
	}

	/** 
	 设置线条颜色。
	*/
	public void setLineColor(Color value) {
		lineColor = value;
		// Packs the color with red lowest: pure red gives 255, and pure blue gives 255 × 65536 =
		// 16711680.
		borderElement.setAttribute("Color", String.valueOf(lineColor.getRed() + lineColor.getGreen() * 256 + lineColor.getBlue() * 65536));
	}

}
