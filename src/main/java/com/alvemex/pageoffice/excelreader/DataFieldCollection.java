/*
 * Holds reader DataField objects, one per column and fixed in number at construction, plus the
 * current row's key value and empty flag. Table overwrites all of these in place for each row, and
 * clearFields empties the list so size() becomes 0.
 */
package com.alvemex.pageoffice.excelreader;

import java.util.ArrayList;

/** 
 数据字段集合的数据读取者对象。
*/
@Deprecated
public class DataFieldCollection {
	/** 
	 构造函数。
	 param intSize 字段数量。
	*/
	DataFieldCollection(int intSize) {
		for (int i = 0; i < intSize; i++) {
			fields.add(new DataField());
		}

		m_KeyValue = "";
		m_IsEmpty = true;
	}

	private ArrayList fields = new ArrayList();

	/** 
	 获取当前表格（Table）中字段的数量。
	*/
	public int size() {
		return fields.size();
	}

	/** 
	 获取指定位置的字段。
	 param Field 字段位置（从 0 开始）。
	*/
	public DataField get(int Field) {
		return (DataField)fields.get(Field);
	}

	final void clearFields() {
		fields.clear();
	}

	protected String m_KeyValue;
	/** 
	 获取当前数据行的KeyValue值。
	*/
	public String getKeyValue() {
		return m_KeyValue;
	}

	protected boolean m_IsEmpty;
	/** 
	 获取当前数据行是否为空。
	*/
	public boolean getIsEmpty() {
		return m_IsEmpty;
	}
}
