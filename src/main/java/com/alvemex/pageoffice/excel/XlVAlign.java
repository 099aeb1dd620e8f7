/*
 * Three vertical alignments, with ordinals 0 top, 1 center and 2 bottom.
 */
package com.alvemex.pageoffice.excel;

/**
 * 垂直对齐方式
 */
public enum XlVAlign {
	xlVAlignTop,
	xlVAlignCenter,
	xlVAlignBottom
}
