/*
 * Output counterpart of the reader collection: a fixed number of field writers created up front,
 * plus a key value that stays empty until setKeyValue is called.
 */
package com.alvemex.pageoffice.excel;

import java.util.ArrayList;

/** 
 数据字段集合的数据写入者对象。
*/
public class DataFieldCollectionWriter {
	/** 
	 构造函数。
	 param intSize 字段数量。
	*/
	DataFieldCollectionWriter(int intSize) {
		for (int i = 0; i < intSize; i++) {
			fields.add(new DataFieldWriter());
		}

		m_KeyValue = "";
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
	public DataFieldWriter get(int Field) {
		return (DataFieldWriter)fields.get(Field);
	}

	/**
	 * Empties the list, after which size() is 0 and every get() throws.
	 */
	final void clearFields() {
		fields.clear();
	}

	protected String m_KeyValue;
	/** 
	 设置当前数据行的KeyValue值。
	*/
	public void setKeyValue(String value) {
		m_KeyValue = value;
	}
}
