/*
 * Three horizontal alignments, with ordinals 0 left, 1 center and 2 right.
 */
package com.alvemex.pageoffice.excel;

/**
 * 水平对齐方式
 */
public enum XlHAlign {
	xlHAlignLeft,
	xlHAlignCenter,
	xlHAlignRight
}
