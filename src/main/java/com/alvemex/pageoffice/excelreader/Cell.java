package com.alvemex.pageoffice.excelreader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** 
 单个单元格的数据读取者对象。
*/
@Deprecated
public class Cell {

	/** 
	 构造函数，用于读取表格中的单元格数据。
	 param Sheet 包含表格的Sheet对象。
	 param CellNode 当前单元格节点。
	 param SubmitName 当前单元格的SubmitName值。
	*/
	Cell(Sheet Sheet, Node CellNode, String SubmitName) {
		this.key = SubmitName;
		this.cellNode = CellNode;

		value = "";
		text = "";
		String CellName = ((Element)cellNode).getAttribute("Name");

		RangeAddress range;

		// With no range, value and text stay empty.
		if (Sheet.range != null) {
			range = new RangeAddress(CellName + ":" + CellName);
			// A cell outside range reads as empty here, whereas the address constructor
			// throws.
			if (range.startRow >= Sheet.range.startRow && range.startColumn >= Sheet.range.startColumn && range.startRow <= Sheet.range.endRow && range.startColumn <= Sheet.range.endColumn) {
				int intRow, intCol;
				// Row 5 against a range starting at row 3 gives array index 2; columns work
				// the same way.
				intRow = range.startRow - Sheet.range.startRow;
				intCol = range.startColumn - Sheet.range.startColumn;
				if (Sheet.values[intRow].equals("")) {
					value = "";
					text = "";
				} else {
					// Limit -1 keeps trailing empty columns so the column index still lines up;
					// "a\t\t" splits into three parts.
					value = Sheet.values[intRow].split("\t", -1)[intCol];
					text = Sheet.texts[intRow].split("\t", -1)[intCol];
				}
			}
		}
	}
	/** 
	 构造函数，用于读取表格中的单元格数据。
	 param Sheet 包含表格的Sheet对象。
	 param CellAddress 当前单元格地址。
	*/
	Cell(Sheet Sheet, String CellAddress) {
		key = "";
		value = "";
		text = "";
		String CellName = CellAddress;
		RangeAddress range;

		if (Sheet.range != null) {
			range = new RangeAddress(CellName + ":" + CellName);
			if (range.startRow >= Sheet.range.startRow && range.startColumn >= Sheet.range.startColumn && range.startRow <= Sheet.range.endRow && range.startColumn <= Sheet.range.endColumn) {
				int intRow, intCol;
				intRow = range.startRow - Sheet.range.startRow;
				intCol = range.startColumn - Sheet.range.startColumn;
				if (Sheet.values[intRow].equals("")) {
					value = "";
					text = "";
				} else {
					value = Sheet.values[intRow].split("\t", -1)[intCol];
					text = Sheet.texts[intRow].split("\t", -1)[intCol];
				}
			} else {
				throw sneakyThrow(new Exception("参数 cellAddress 已超出当前Sheet的实际值范围。"));
			}
		}
	}
	private String value;
	private String text;
	String key;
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
		return key;
	}

	// 抛出受检异常而无需在方法上声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so any Throwable, checked or not, escapes without a throws
		// clause.
		throw (T) thrown;
	}

}
