/*
 * Declares one border weight, xlThin, whose ordinal is 0.
 */
package com.alvemex.pageoffice.excel;

/**
 * 边框线条宽窄（写入的值为顺序加一）
 */
public enum XlBorderWeight {
	xlThin
}
