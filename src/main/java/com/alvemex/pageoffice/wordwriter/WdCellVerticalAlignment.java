/*
 * The three vertical cell alignments, in order: top, center, bottom.
 */
package com.alvemex.pageoffice.wordwriter;

/**
 * 单元格的垂直对齐方式
 */
public enum WdCellVerticalAlignment {
	wdCellAlignVerticalTop,
	wdCellAlignVerticalCenter,
	wdCellAlignVerticalBottom
}
