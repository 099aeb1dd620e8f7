/*
 * Represents one table row as a Row element appended to the given table element, carrying the
 * index it was created with. Both setHeight overloads write RowHeight plus a HeightRule ordinal,
 * and the one-argument form always uses the auto rule.
 */
package com.alvemex.pageoffice.word;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordRowWriter {
	private Document document;
	private Element rowElement;
	protected int index;

	protected WordRowWriter(Document document, Element tableElement, int index) {
		this.document = document;
		this.index = index;
		rowElement = this.document.createElement("Row");
		// The Index attribute is written only here, so a later change to the protected index field
		// does not update the element.
		rowElement.setAttribute("Index",String.valueOf(index));
		tableElement.appendChild(rowElement);
	}
    
    /** 
     * 获取行索引：例如, 若当前行为表格第一行，其索引值为1。
     * @return 返回行索引
     */	
	public int getIndex() {
		return index;
	}

    /** 
     * 设置当前行的行高和行高类型
     * @param heightValue 行高值
     * @param defaultHeight 行高类型
     */	
	public void setHeight(float heightValue, WdRowHeightRule defaultHeight) {
		rowElement.setAttribute("RowHeight", String.valueOf(heightValue));
		rowElement.setAttribute("HeightRule", String.valueOf(defaultHeight.ordinal()));
	}

    /** 
     * 设置当前行的行高
     * @param heightValue 行高值
     */	
	public void setHeight(float heightValue){
		rowElement.setAttribute("RowHeight", String.valueOf(heightValue));
		rowElement.setAttribute("HeightRule", String.valueOf(WdRowHeightRule.wdRowHeightAuto.ordinal()));
	}
}
