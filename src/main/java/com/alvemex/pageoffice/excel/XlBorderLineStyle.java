/*
 * Declares one border line style, xlContinuous, whose ordinal is 0.
 */
package com.alvemex.pageoffice.excel;

/**
 * 边框线条样式（写入的值为顺序加一）
 */
public enum XlBorderLineStyle {
	xlContinuous
}
