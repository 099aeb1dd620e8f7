/*
 * Holds one field's value and text for a reader table row, both starting empty; Table writes them
 * directly.
 */
package com.alvemex.pageoffice.excelreader;

/** 
 数据字段的数据读取者对象。
*/
@Deprecated
public class DataField {
	/** 
	 构造函数。
	*/
	DataField() {
		reset();
	}
	String value;
	String text;

	final void reset() {
		value = "";
		text = "";
	}

	/** 
	 获取当前数据字段的Value值。
	*/
	public String getValue() {
		return value;
	}
	/** 
	 获取当前数据字段的Text值。
	*/
	public String getText() {
		return text;
	}
}
