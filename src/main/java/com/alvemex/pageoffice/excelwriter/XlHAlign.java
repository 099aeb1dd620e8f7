/*
 * Lists the three horizontal alignments: left, center and right.
 */
package com.alvemex.pageoffice.excelwriter;

/**
 * 水平对齐方式
 */
public enum XlHAlign {
	xlHAlignLeft,
	xlHAlignCenter,
	xlHAlignRight
}
