/*
 * Exposes CellRange's parsing constructor and address checks to the reader package under
 * reader-side names, adding no logic of its own.
 */
package com.alvemex.pageoffice.excelreader;

import com.alvemex.pageoffice.excelwriter.CellRange;

/**
 * 单元格区域地址（即 CellRange，方法名为读取端所用）。
 */
@Deprecated
public class RangeAddress extends CellRange {

	RangeAddress(String s) {
		super(s);
	}

	static boolean isCellAddress(String s) {
		return hasColumnAndRow(s);
	}

	static boolean isValidCellAddress(String s) {
		return isValidCell(s);
	}

	static boolean isRangeAddress(String s) {
		return isValidRange(s);
	}
}
