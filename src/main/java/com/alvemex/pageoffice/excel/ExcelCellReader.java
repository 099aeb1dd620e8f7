/*
 * Looks up one cell's value and text in the sheet's tab-separated row strings, either for a
 * submitted cell node or for an address given by the caller. Both constructors turn the address
 * into a row and column offset inside the sheet's valueRange. When the sheet has no valueRange,
 * the cell reads as empty.
 */
package com.alvemex.pageoffice.excel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** 
 单个单元格的数据读取者对象。
*/
public class ExcelCellReader {

	/** 
	 构造函数，用于读取表格中的单元格数据。
	 param Sheet 包含表格的SheetReader对象。
	 param CellNode 当前单元格节点。
	 param SubmitName 当前单元格的SubmitName值。
	*/
	ExcelCellReader(SheetReader Sheet, Node CellNode, String SubmitName) {
		this.submitName = SubmitName;
		this.cellNode = CellNode;

		value = "";
		text = "";
		String CellName = ((Element)cellNode).getAttribute("Name");

		CellRange range;

		if (Sheet.valueRange != null) {
			// The single address becomes a one-cell range so its row and column can be compared
			// with valueRange.
			range = new CellRange(CellName + ":" + CellName);
			if (range.firstRow >= Sheet.valueRange.firstRow && range.firstColumn >= Sheet.valueRange.firstColumn && range.firstRow <= Sheet.valueRange.lastRow && range.firstColumn <= Sheet.valueRange.lastColumn) {
				int intRow, intCol;
				// Offsets are relative to valueRange: with valueRange firstRow 2 and firstColumn
				// 2, a cell at row 5, column 4 gives intRow 3 and intCol 2.
				intRow = range.firstRow - Sheet.valueRange.firstRow;
				intCol = range.firstColumn - Sheet.valueRange.firstColumn;
				if (Sheet.values[intRow].equals("")) {
					value = "";
					text = "";
				} else {
					// The -1 limit keeps trailing empty columns, so "a\t\t" still yields three
					// entries.
					value = Sheet.values[intRow].split("\t", -1)[intCol];
					text = Sheet.texts[intRow].split("\t", -1)[intCol];
				}
			}
		}
	}
	/** 
	 构造函数，用于读取表格中的单元格数据。
	 param Sheet 包含表格的SheetReader对象。
	 param CellAddress 当前单元格地址。
	*/
	ExcelCellReader(SheetReader Sheet, String CellAddress) {
		submitName = "";
		value = "";
		text = "";
		String CellName = CellAddress;
		CellRange range;

		if (Sheet.valueRange != null) {
			range = new CellRange(CellName + ":" + CellName);
			if (range.firstRow >= Sheet.valueRange.firstRow && range.firstColumn >= Sheet.valueRange.firstColumn && range.firstRow <= Sheet.valueRange.lastRow && range.firstColumn <= Sheet.valueRange.lastColumn) {
				int intRow, intCol;
				intRow = range.firstRow - Sheet.valueRange.firstRow;
				intCol = range.firstColumn - Sheet.valueRange.firstColumn;
				if (Sheet.values[intRow].equals("")) {
					value = "";
					text = "";
				} else {
					value = Sheet.values[intRow].split("\t", -1)[intCol];
					text = Sheet.texts[intRow].split("\t", -1)[intCol];
				}
			} else {
				// The node-based constructor leaves an out-of-range cell empty, but an explicit
				// address outside valueRange is an error.
				throw sneakyThrow(new Exception("参数 cellAddress 已超出当前Sheet的实际值范围。"));
			}
		}
	}
	private String value;
	private String text;
	String submitName;
	private Node cellNode;

	/** 
	 单元格的Value值。
	*/
	public String getValue() {
		return value;
	}

	/** 
	 单元格的Text值。
	*/
	public String getText() {
		return text;
	}

	/** 
	 当前单元格的SubmitName值。
	*/
	public String getSubmitName() {
		return submitName;
	}

	// 抛出受检异常而无需在方法上声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Rethrows any throwable unchecked; the return type only lets callers write "throw
		// sneakyThrow(...)".
		throw (T) thrown;
	}

}
