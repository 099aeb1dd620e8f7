/*
 * Records one output field's value or formula and derives a tab-free display string from whichever
 * of the two was set last. Colors are stored as given.
 */
package com.alvemex.pageoffice.excel;

import java.awt.Color;

/** 
 数据字段的数据写入者对象。
*/
public class DataFieldWriter {
	/** 
	 构造函数。
	*/
	DataFieldWriter() {
		reset();
		// Only setValue and setFormula clear this flag; reset leaves it untouched.
		empty = true;
	}
	private String value;
	private String formula;
	Color foreColor;
	Color backColor;
	String displayText;
	boolean empty;

	final void reset() {
		this.value = "";
		formula = "";
		displayText = "";
		foreColor = null;
		backColor = null;
	}
	/** 
	 设置当前数据字段的Value值。
	*/
	public void setValue(String value) {
		// A null argument throws NullPointerException at the length check.
		empty = false;
		this.value = value;
		if (this.value.length() > 0) {
			displayText = this.value;
			if (displayText.charAt(0) == '=') {
				//值以 = 开头时在前面加一个空格
				displayText = (new StringBuilder(" ")).append(displayText).toString();
			}
			// The two checks are exclusive: text with both a tab and a line break gets its tabs
			// replaced but is not quoted.
			if (displayText.indexOf('\t') >= 0) {
				//将Tab符替换为空格
				displayText = displayText.replace('\t', ' ');
			} else if (displayText.indexOf("\r") >= 0 || displayText.indexOf("\n") >= 0) {
				//包含回车换行符时在字段值前后添加引号
				displayText = (new StringBuilder("\"")).append(displayText).append("\"").toString();
			}
		} else {
			displayText = "";
		}
	}

	/** 
	 设置当前数据字段的Formula值。
	*/
	public void setFormula(String value) {
		empty = false;
		this.formula = value;
		if (this.formula.length() > 0) {
			displayText = this.formula;
			// A missing leading equals sign is added, so "SUM(A1)" becomes "=SUM(A1)".
			if (displayText.charAt(0) != '=') {
				displayText = (new StringBuilder("=")).append(displayText).toString();
			}
			// Multi-line formulas are wrapped with a leading quote plus a space, whereas setValue
			// wraps with a bare quote.
			if (displayText.indexOf('\t') >= 0) {
				//将Tab符替换为空格
				displayText = displayText.replace('\t', ' ');
			} else if (displayText.indexOf("\r") >= 0 || displayText.indexOf("\n") >= 0) {
				//包含回车换行符时在字段值前后添加引号
				displayText = (new StringBuilder("\" ")).append(displayText).append("\"").toString();
			}
		} else {
			displayText = "";
		}
	}

	/** 
	 设置当前数据字段的BackColor值。
	*/
	public void setBackColor(Color value) {
		backColor = value;
	}

	/** 
	 设置当前数据字段的ForeColor值。
	*/
	public void setForeColor(Color value) {
		foreColor = value;
	}
}
