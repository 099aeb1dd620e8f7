/*
 * Ordinals run from 0 for top to 2 for bottom.
 */
package com.alvemex.pageoffice.word;

/**
 * 单元格的垂直对齐方式
 */
public enum WdCellVerticalAlignment {
	wdCellAlignVerticalTop,
	wdCellAlignVerticalCenter,
	wdCellAlignVerticalBottom
}
