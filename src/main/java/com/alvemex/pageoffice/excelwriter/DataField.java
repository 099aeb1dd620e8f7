package com.alvemex.pageoffice.excelwriter;

import java.awt.Color;

/** 
 数据字段的数据写入者对象。
*/
public class DataField {
	/** 
	 构造函数。
	*/
	DataField() {
		reset();
		skipValue = true;
	}
	private String formula;
	Color foreColor;
	Color backColor;
	String value;
	boolean skipValue;

	/**
	 * Clears content and colors but leaves the skipValue flag as it was.
	 */
	final void reset() {
		formula = "";
		value = "";
		foreColor = null;
		backColor = null;
	}
	/** 
	 设置当前数据字段的Value值。
	*/
	public void setValue(String text) {
		// Any call, even with "", marks the field as not skipped; a null value throws at length().
		skipValue = false;
		if (text.length() > 0) {
			value = text;
			if (value.charAt(0) == '=') {
				//值以 = 开头时在前面加一个空格
				value = (new StringBuilder(" ")).append(value).toString();
			}
			// The quoting branch is skipped when a tab is present: "a\tb\nc" becomes "a b\nc"
			// without quotes.
			if (value.indexOf('\t') >= 0) {
				//将Tab符替换为空格
				value = value.replace('\t', ' ');
			} else if (value.indexOf("\r") >= 0 || value.indexOf("\n") >= 0) {
				//包含回车换行符时在字段值前后添加引号
				value = (new StringBuilder("\"")).append(value).append("\"").toString();
			}
		} else {
			value = "";
		}
	}

	/** 
	 设置当前数据字段的Formula值。
	*/
	public void setFormula(String text) {
		skipValue = false;
		this.formula = text;
		// "SUM(A1)" becomes "=SUM(A1)"; value and formula share value, so the later call
		// wins.
		if (this.formula.length() > 0) {
			value = this.formula;
			if (value.charAt(0) != '=') {
				value = (new StringBuilder("=")).append(value).toString();
			}
			if (value.indexOf('\t') >= 0) {
				//将Tab符替换为空格
				value = value.replace('\t', ' ');
			} else if (value.indexOf("\r") >= 0 || value.indexOf("\n") >= 0) {
				//包含回车换行符时在字段值前后添加引号
				value = (new StringBuilder("\" ")).append(value).append("\"").toString();
			}
		} else {
			value = "";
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
