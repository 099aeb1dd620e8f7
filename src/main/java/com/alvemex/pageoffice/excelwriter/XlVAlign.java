/*
 * Lists the three vertical alignments: top, center and bottom.
 */
package com.alvemex.pageoffice.excelwriter;

/**
 * 垂直对齐方式
 */
public enum XlVAlign {
	xlVAlignTop,
	xlVAlignCenter,
	xlVAlignBottom
}
