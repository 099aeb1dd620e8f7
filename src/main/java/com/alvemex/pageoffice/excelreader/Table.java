/*
 * Reads a rectangular block of sheet data as a row cursor. Either constructor fixes range, the
 * column count and rowCount, builds one DataFieldCollection that is reused for every row, then
 * loads row 0 or sets eof when there are no rows. loadRow maps a table row onto the Sheet's
 * tab-separated values and texts arrays and fills the fields in place. nextRow and gotoRow move
 * the cursor, and once close runs every call to getDataFields, nextRow, gotoRow or close throws.
 */
package com.alvemex.pageoffice.excelreader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 用于指定位置的表格的数据读取者对象。
*/
@Deprecated
public class Table {

	/** 
	 构造函数，用于读取表格中的单元格数据。
	 param Sheet 包含表格的Sheet对象。
	 param TableNode 当前表格节点。
	 param SubmitName 当前表格的SubmitName值。
	*/
	Table(Sheet Sheet, Node TableNode, String SubmitName) {
		this.key = SubmitName;
		this.tableNode = TableNode;
		this.sheet = Sheet;

		keyValues = null;
		eof = false;
		rowIndex = 0;

		range = new RangeAddress(((Element)this.tableNode).getAttribute("RangeAddress"));
		// A range spanning columns 2 to 4 gives 3 fields.
		int colCount = range.endColumn - range.startColumn + 1;
		// RowsCount is read from the XML rather than from range; a non-numeric attribute makes
		// parseInt throw NumberFormatException.
		rowCount = Integer.parseInt(((Element)this.tableNode).getAttribute("RowsCount"));

		NodeList elements = ((Element)this.tableNode).getElementsByTagName("KeyField");
		if (elements.getLength() > 0) {
			Node element = elements.item(0);
			// Only the first KeyField element is read, and split with -1 keeps trailing empty
			// keys, so "a\t\t" gives three entries.
			keyValues = element.getFirstChild().getNodeValue().split("\t", -1);
		}

		//'为各个字段生成对象
		dataFields = new DataFieldCollection(colCount);

		closed = false;

		if (rowCount > 0) {
			loadRow(0);
		} else {
			eof = true;
		}
	}
	/** 
	 构造函数，用于读取表格中的单元格数据。
	 param Sheet 包含表格的Sheet对象。
	 param RangeAddress 当前表格的RangeAddress值。
	*/
	Table(Sheet Sheet, String RangeAddress) {
		this.sheet = Sheet;
		this.tableNode = null;
		keyValues = null;
		eof = false;
		key = "";
		rowIndex = 0;

		RangeAddress range2;
		if (Sheet.range != null) {
			range2 = new RangeAddress(RangeAddress);
			// The whole range must lie inside range.
			if (range2.startRow < Sheet.range.startRow || range2.startColumn < Sheet.range.startColumn || range2.endRow > Sheet.range.endRow || range2.endColumn > Sheet.range.endColumn) {
				throw sneakyThrow(new Exception("参数 rangeAddress 已超出当前Sheet的实际值范围。"));
			}
		}

		range = new RangeAddress(RangeAddress);
		int colCount = range.endColumn - range.startColumn + 1;
		// Rows 3 to 7 give rowCount 5; keyValues stays null in this constructor, so every row's
		// KeyValue is empty.
		rowCount = range.endRow - range.startRow + 1;

		//'为各个字段生成对象
		dataFields = new DataFieldCollection(colCount);

		dataFields.m_KeyValue = "";
		dataFields.m_IsEmpty = true;

		closed = false;

		if (rowCount > 0) {
			loadRow(0);
		} else {
			eof = true;
		}
	}
	private int rowIndex;
	private DataFieldCollection dataFields;
	private Sheet sheet;
	private String[] keyValues;
	private int rowCount;
	String key;
	private RangeAddress range;
	private boolean eof;
	private Node tableNode;
	private boolean closed;

	/** 
	 当前表格的SubmitName值。
	*/
	public String getSubmitName() {
		return key;
	}

	/** 
	 当前表格包含的数据行总数。
	*/
	public int getRowCount() {
		return rowCount;
	}

	/** 
	 是否已经到达末尾。
	*/
	public boolean getEOF() {
		return eof;
	}

	/** 
	当前数据行的数据字段集合。
	*/
	public DataFieldCollection getDataFields() {
		// The same collection comes back for every row and its fields are overwritten in place, so
		// a reference kept from an earlier row shows the current row.
		if (closed) {
			throw sneakyThrow(new Exception("表格已被关闭。"));
		}
		return dataFields;
	}

	private void loadRow(int RowIndex) {
		rowIndex = RowIndex;
		int intRow = 0, intCol = 0;
		// Table row 2 of a range starting at sheet row 4, with range from row 3, maps to
		// array index 3.
		if (sheet.range != null) {
			intRow = range.startRow - sheet.range.startRow + rowIndex;
			intCol = range.startColumn - sheet.range.startColumn;
		}

		// A blank row in texts, or a sheet without values, clears every field without splitting.
		if (sheet.range == null || sheet.texts[intRow].equals("")) {
			//'将全部字段置空
			DataField itemField;
			int n1;
			for (n1 = 0; n1 < dataFields.size(); n1++) {
				itemField = dataFields.get(n1);
				itemField.value = "";
				itemField.text = "";
			}
			dataFields.m_IsEmpty = true;
		} else {
			boolean isEmpty = true;
			String[] strValues, strTexts;
			// Splitting with -1 keeps empty trailing cells, so intCol + n1 points at the same
			// column in both arrays.
			strValues = sheet.values[intRow].split("\t", -1);
			strTexts = sheet.texts[intRow].split("\t", -1);

			DataField itemField;
			int n1;
			for (n1 = 0; n1 < dataFields.size(); n1++) {
				itemField = dataFields.get(n1);
				itemField.value = strValues[intCol + n1];
				itemField.text = strTexts[intCol + n1];
				// Emptiness is judged from texts only, so a row whose values are set but whose
				// texts are all blank still counts as empty.
				if (!itemField.text.equals("")) {
					isEmpty = false;
				}
			}
			if (isEmpty) {
				dataFields.m_IsEmpty = true;
			} else {
				dataFields.m_IsEmpty = false;
			}
		}
		if (keyValues == null || RowIndex >= keyValues.length) {
			dataFields.m_KeyValue = "";
		} else {
			dataFields.m_KeyValue = keyValues[RowIndex];
		}
	}

	/** 
	 移至下一数据行。
	*/
	public void nextRow() {
		if (closed) {
			throw sneakyThrow(new Exception("表格已被关闭。"));
		}
		// Calls after the end keep raising rowIndex and clearing the fields; eof stays true until
		// gotoRow runs.
		rowIndex++;
		if (rowIndex >= rowCount) {
			//'处于末尾
			eof = true;
			//'将所有字段置空
			DataField itemField;
			int n1;
			for (n1 = 0; n1 < dataFields.size(); n1++) {
				itemField = dataFields.get(n1);
				itemField.reset();
			}
			dataFields.m_KeyValue = "";
			dataFields.m_IsEmpty = true;
		} else {
			loadRow(rowIndex);
		}
	}

	/** 
	 定位到指定的数据行。
	*/
	public void gotoRow(int RowIndex) {
		if (closed) {
			throw sneakyThrow(new Exception("表格已被关闭。"));
		}
		// Valid rows are 0 to rowCount - 1, so when rowCount is 0 every index throws.
		if (RowIndex >= rowCount || RowIndex < 0) {
			throw sneakyThrow(new Exception((new StringBuilder("RowIndex = ")).append(String.valueOf(RowIndex)).append(" 的数据行不存在。RowIndex 超出了有效范围。").toString()));
		}

		// Clearing eof lets a caller return to a row after nextRow has reached the end.
		eof = false;
		loadRow(RowIndex);

	}

	/** 
	 关闭指定位置的表格。
	*/
	public void close() {
		if (closed) {
			throw sneakyThrow(new Exception("表格已被关闭。"));
		}
		// Emptying the fields makes size() 0 for any collection reference a caller still holds.
		closed = true;
		eof = true;
		dataFields.clearFields();
	}

	// 抛出受检异常而无需在方法上声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
