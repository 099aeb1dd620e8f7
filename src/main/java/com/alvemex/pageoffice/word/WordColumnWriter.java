/*
 * Creates a Column element tagged with its index under the given parent at construction, then lets
 * callers set width attributes on it.
 */
package com.alvemex.pageoffice.word;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordColumnWriter {
	private Document document;
	private Element columnElement;
	protected int index;
	
	protected WordColumnWriter(Document document,Element parentElement, int index) {
		this.document = document;
		this.index = index;
		this.columnElement = this.document.createElement("Column");
		this.columnElement.setAttribute("Index", String.valueOf(index));
		parentElement.appendChild(columnElement);
	}
	
	public int getIndex() {
        return this.index;
    }
	
	public void setWidth(float width,WdRulerStyle rulerStyle) {
        this.columnElement.setAttribute("ColumnWidth", String.valueOf(width));
        // RulerStyle is written as the enum ordinal, so reordering WdRulerStyle constants changes
        // the stored numbers. The one-argument overload writes the ordinal of wdAdjustNone.
        this.columnElement.setAttribute("RulerStyle", String.valueOf(rulerStyle.ordinal()));
    }
	
	public void setWidth(float width) {
		this.columnElement.setAttribute("ColumnWidth", String.valueOf(width));
		this.columnElement.setAttribute("RulerStyle", String.valueOf(WdRulerStyle.wdAdjustNone.ordinal()));
	}
}
